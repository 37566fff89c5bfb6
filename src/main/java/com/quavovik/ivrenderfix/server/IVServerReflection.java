/*
 * Reads the state of another mod's vehicle objects by reflection, using only class and field names
 * given as strings. A Minecraft wrapper entity's "entity" field leads to an internal object, and
 * resolveVehicle follows link fields from there to the vehicle. The boolean, numeric and key
 * helpers then read fields of that vehicle and its parts through fieldValue. fieldValue resolves
 * fields via findField, which caches each lookup, found or not, in the shared concurrent
 * FIELD_CACHE. A missing or unreadable field never throws: it yields an empty Optional, and
 * callers fall back to "unknown", "none", 0 or false.
 */
package com.quavovik.ivrenderfix.server;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class IVServerReflection {
	/**
	 * Keys are "runtimeClassName#fieldName". A miss is stored as an empty Optional, so a field
	 * absent from a class is not searched for again.
	 */
	private static final ConcurrentMap<String, Optional<Field>> FIELD_CACHE = new ConcurrentHashMap<>();
	/**
	 * This is a squared length, so it matches a plain speed of 0.01; isFallingOrInWater takes its
	 * square root to get that 0.01 back.
	 */
	private static final double MOTION_EPSILON_SQR = 0.0001D;

	private IVServerReflection() {
	}

	/**
	 * The class name must match exactly, so a subclass of the wrapper does not count.
	 */
	public static boolean isIvExistingBuilder(Entity entity) {
		return entity != null && "mcinterface261.BuilderEntityExisting".equals(entity.getClass().getName());
	}

	public static boolean isIvLinkedSeat(Entity entity) {
		return entity != null && "mcinterface261.BuilderEntityLinkedSeat".equals(entity.getClass().getName());
	}

	public static Object getInternalEntityFromWrapper(Entity wrapper) {
		return fieldValue(wrapper, "entity").orElse(null);
	}

	public static Object getVehicleFromWrapper(Entity wrapper) {
		return resolveVehicle(getInternalEntityFromWrapper(wrapper));
	}

	/**
	 * Each step tries vehicleOn, then masterEntity, then entityOn, for at most six steps. For
	 * example, a part whose masterEntity is a vehicle fails the check at step 0, moves to the
	 * vehicle, and returns it at step 1. Revisiting an object returns null instead of looping, and
	 * so does running out of steps.
	 */
	public static Object resolveVehicle(Object candidate) {
		Set<Integer> visited = new HashSet<>();
		Object current = candidate;
		for (int i = 0; i < 6 && current != null; i++) {
			// Objects are tracked by identity hash, so a class whose equals or hashCode is
			// overridden cannot confuse the cycle check.
			if (!visited.add(System.identityHashCode(current))) {
				return null;
			}
			if (isVehicleLike(current)) {
				return current;
			}
			Object next = fieldValue(current, "vehicleOn").orElse(null);
			if (next == null) {
				next = fieldValue(current, "masterEntity").orElse(null);
			}
			if (next == null) {
				next = fieldValue(current, "entityOn").orElse(null);
			}
			current = next;
		}
		return null;
	}

	public static boolean isVehicleLike(Object candidate) {
		return candidate != null && candidate.getClass().getName().startsWith("minecrafttransportsimulator.entities.instances.EntityVehicle");
	}

	/**
	 * The id falls back from the vehicle's uniqueUUID, to the internal entity's, to "wrapper:"
	 * plus the Minecraft UUID. It is then prefixed with the dimension, giving for example
	 * "minecraft:overworld:<id>". This keeps keys for equal ids in different dimensions apart.
	 */
	public static String vehicleKey(Entity wrapper, Object vehicle) {
		String uuid = getIvUuid(vehicle);
		if ("none".equals(uuid)) {
			uuid = getIvUuid(getInternalEntityFromWrapper(wrapper));
		}
		if ("none".equals(uuid)) {
			uuid = "wrapper:" + wrapper.getUUID();
		}
		return dimensionKey(wrapper.level()) + ":" + uuid;
	}

	public static String dimensionKey(Level level) {
		return level.dimension().identifier().toString();
	}

	/**
	 * Returns "none" when the field is missing or null. A non-UUID value is stringified as is.
	 */
	public static String getIvUuid(Object object) {
		Object value = fieldValue(object, "uniqueUUID").orElse(null);
		if (value instanceof UUID uuid) {
			return uuid.toString();
		}
		return value == null ? "none" : String.valueOf(value);
	}

	/**
	 * For example, pack "p", system "car" and name "Red Car" give "p:car (Red Car)". A name of
	 * "unknown", or one equal to the system name, gives just "p:car".
	 */
	public static String getVehicleTypeKey(Object vehicle) {
		String pack = getPackId(vehicle);
		String system = getSystemName(vehicle);
		String name = getDisplayName(vehicle);
		if ("unknown".equals(name) || name.equals(system)) {
			return pack + ":" + system;
		}
		return pack + ":" + system + " (" + name + ")";
	}

	public static String getPackId(Object vehicle) {
		Object definition = fieldValue(vehicle, "definition").orElse(null);
		String pack = valueString(definition, "packID");
		return "unknown".equals(pack) ? "unknown-pack" : pack;
	}

	public static String getSystemName(Object vehicle) {
		Object definition = fieldValue(vehicle, "definition").orElse(null);
		String system = valueString(definition, "systemName");
		// When no systemName is readable, the vehicle's simple class name stands in, so the type
		// key still tells classes apart.
		return "unknown".equals(system) ? simpleName(vehicle) : system;
	}

	/**
	 * Prefers the subDefinition name, then definition.general.name, and yields "unknown" if
	 * neither can be read.
	 */
	public static String getDisplayName(Object vehicle) {
		Object subDefinition = fieldValue(vehicle, "subDefinition").orElse(null);
		String subName = valueString(subDefinition, "name");
		if (!"unknown".equals(subName)) {
			return subName;
		}

		Object definition = fieldValue(vehicle, "definition").orElse(null);
		Object general = fieldValue(definition, "general").orElse(null);
		return valueString(general, "name");
	}

	public static int attachedPartCount(Object vehicle) {
		Object allParts = fieldValue(vehicle, "allParts").orElse(null);
		return allParts instanceof Collection<?> collection ? collection.size() : 0;
	}

	public static boolean isValid(Object internalEntity) {
		// A missing or null field counts as valid. A field holding anything other than
		// Boolean.TRUE counts as invalid.
		return fieldValue(internalEntity, "isValid").map(Boolean.TRUE::equals).orElse(Boolean.TRUE);
	}

	/**
	 * Checks Minecraft passengers first, then the vehicle's own rider, then the rider of each part
	 * in allParts. The first one found returns true.
	 */
	public static boolean isOccupied(Entity wrapper, Object vehicle) {
		if (wrapper != null && !wrapper.getPassengers().isEmpty()) {
			return true;
		}
		if (fieldValue(vehicle, "rider").orElse(null) != null) {
			return true;
		}
		Object allParts = fieldValue(vehicle, "allParts").orElse(null);
		if (allParts instanceof Collection<?> parts) {
			for (Object part : parts) {
				if (fieldValue(part, "rider").orElse(null) != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Vector motion is compared by squared length against 0.0001. The scalar velocity and
	 * axialVelocity are compared by absolute value against 0.01, so both thresholds mean the same
	 * speed.
	 */
	public static boolean isMoving(Entity wrapper, Object vehicle) {
		if (wrapper != null && wrapper.getDeltaMovement().lengthSqr() > MOTION_EPSILON_SQR) {
			return true;
		}
		if (pointLengthSqr(fieldValue(vehicle, "motion").orElse(null)) > MOTION_EPSILON_SQR) {
			return true;
		}
		if (Math.abs(numberValue(fieldValue(vehicle, "velocity").orElse(null))) > 0.01D) {
			return true;
		}
		return Math.abs(numberValue(fieldValue(vehicle, "axialVelocity").orElse(null))) > 0.01D;
	}

	public static boolean isFallingOrInWater(Entity wrapper) {
		if (wrapper == null) {
			return false;
		}
		// An airborne wrapper counts as falling once its vertical speed exceeds 0.01, even while
		// fallDistance is still 0.
		return wrapper.fallDistance > 0.05F || wrapper.isInWater() || (!wrapper.onGround() && Math.abs(wrapper.getDeltaMovement().y) > Math.sqrt(MOTION_EPSILON_SQR));
	}

	/**
	 * The vehicle-wide enginesRunning flag is checked first. After that, only parts whose class
	 * name ends in ".PartEngine" are inspected; each counts if its running flag is set or its rpm
	 * is above 50.
	 */
	public static boolean hasRunningEngine(Object vehicle) {
		if (fieldValue(vehicle, "enginesRunning").map(Boolean.TRUE::equals).orElse(Boolean.FALSE)) {
			return true;
		}
		Object allParts = fieldValue(vehicle, "allParts").orElse(null);
		if (allParts instanceof Collection<?> parts) {
			for (Object part : parts) {
				if (part == null) {
					continue;
				}
				if (!part.getClass().getName().endsWith(".PartEngine")) {
					continue;
				}
				if (fieldValue(part, "running").map(Boolean.TRUE::equals).orElse(Boolean.FALSE)) {
					return true;
				}
				if (numberValue(fieldValue(part, "rpm").orElse(null)) > 50.0D) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True if the vehicle is being towed, or if any of the three towing collections holds at least
	 * one entry.
	 */
	public static boolean hasTowing(Object vehicle) {
		if (fieldValue(vehicle, "towedByConnection").orElse(null) != null) {
			return true;
		}
		if (nonEmptyCollection(vehicle, "towingConnections")) {
			return true;
		}
		if (nonEmptyCollection(vehicle, "savedTowingConnections")) {
			return true;
		}
		return nonEmptyCollection(vehicle, "savedDisconnectedTowingConnections");
	}

	public static boolean hasActiveTransferOrConnectionRequest(Object vehicle) {
		if (isComputedVariableActive(fieldValue(vehicle, "towingConnectionVar").orElse(null))) {
			return true;
		}
		Object allParts = fieldValue(vehicle, "allParts").orElse(null);
		if (allParts instanceof Collection<?> parts) {
			for (Object part : parts) {
				if (isComputedVariableActive(fieldValue(part, "towingConnectionVar").orElse(null))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Spectators are skipped. A non-server level returns 0, as if a player were on top of the
	 * wrapper. With no players the result is Double.MAX_VALUE. The loop returns as soon as any
	 * player is within maxScanDistance, so that result is an in-range distance rather than the
	 * true minimum.
	 */
	public static double nearestPlayerDistanceSqr(Entity wrapper, double maxScanDistance) {
		if (!(wrapper.level() instanceof ServerLevel level)) {
			return 0.0D;
		}
		double maxSqr = maxScanDistance * maxScanDistance;
		double nearest = Double.MAX_VALUE;
		for (ServerPlayer player : level.players()) {
			if (player.isSpectator()) {
				continue;
			}
			double distance = player.distanceToSqr(wrapper);
			if (distance < nearest) {
				nearest = distance;
			}
			if (distance <= maxSqr) {
				return distance;
			}
		}
		return nearest;
	}

	/**
	 * Position, rotation and motion are rounded to thousandths, and damage to hundredths. This way
	 * small float jitter does not change the string, while any real change in pose, parts, damage,
	 * engines or towing does.
	 */
	public static String stabilitySignature(Entity wrapper, Object vehicle) {
		return round(wrapper.getX()) + "," + round(wrapper.getY()) + "," + round(wrapper.getZ())
				+ "|" + round(wrapper.getYRot()) + "," + round(wrapper.getXRot())
				+ "|" + motionSignature(vehicle)
				+ "|" + attachedPartCount(vehicle)
				+ "|" + Math.round(numberValue(fieldValue(fieldValue(vehicle, "damageVar").orElse(null), "currentValue").orElse(null)) * 100.0D)
				+ "|" + hasRunningEngine(vehicle)
				+ "|" + hasTowing(vehicle);
	}

	/**
	 * Empty covers a null target or name, a field not found, a failed read, and a field holding
	 * null, so callers cannot tell these cases apart.
	 */
	public static Optional<Object> fieldValue(Object target, String fieldName) {
		if (target == null || fieldName == null) {
			return Optional.empty();
		}
		Optional<Field> field = findField(target.getClass(), fieldName);
		if (field.isEmpty()) {
			return Optional.empty();
		}
		try {
			return Optional.ofNullable(field.get().get(target));
		} catch (IllegalAccessException | RuntimeException ignored) {
			return Optional.empty();
		}
	}

	public static String valueString(Object target, String fieldName) {
		// A missing field becomes "unknown", which looks the same as a field really holding that
		// text.
		return fieldValue(target, fieldName).map(String::valueOf).orElse("unknown");
	}

	public static double pointLengthSqr(Object point) {
		if (point == null) {
			return 0.0D;
		}
		double x = numberValue(fieldValue(point, "x").orElse(null));
		double y = numberValue(fieldValue(point, "y").orElse(null));
		double z = numberValue(fieldValue(point, "z").orElse(null));
		return x * x + y * y + z * z;
	}

	/**
	 * Booleans map to 1 or 0. Any other non-number, null included, maps to 0.
	 */
	public static double numberValue(Object value) {
		if (value instanceof Number number) {
			return number.doubleValue();
		}
		if (value instanceof Boolean bool) {
			return bool ? 1.0D : 0.0D;
		}
		return 0.0D;
	}

	/**
	 * Walks from the runtime class up the superclasses, stopping before Object. A RuntimeException
	 * from setAccessible also ends the search as empty, and that result is cached as well.
	 */
	private static Optional<Field> findField(Class<?> type, String fieldName) {
		String key = type.getName() + '#' + fieldName;
		return FIELD_CACHE.computeIfAbsent(key, ignored -> {
			Class<?> current = type;
			while (current != null && current != Object.class) {
				try {
					Field field = current.getDeclaredField(fieldName);
					field.setAccessible(true);
					return Optional.of(field);
				} catch (NoSuchFieldException ignoredMissing) {
					current = current.getSuperclass();
				} catch (RuntimeException ignoredInaccessible) {
					return Optional.empty();
				}
			}
			return Optional.empty();
		});
	}

	private static boolean nonEmptyCollection(Object target, String fieldName) {
		Object value = fieldValue(target, fieldName).orElse(null);
		return value instanceof Collection<?> collection && !collection.isEmpty();
	}

	private static boolean isComputedVariableActive(Object variable) {
		// Active if isActive is true, or if currentValue differs from zero by more than 0.0001.
		return fieldValue(variable, "isActive").map(Boolean.TRUE::equals).orElse(Boolean.FALSE)
				|| Math.abs(numberValue(fieldValue(variable, "currentValue").orElse(null))) > MOTION_EPSILON_SQR;
	}

	private static String motionSignature(Object vehicle) {
		Object motion = fieldValue(vehicle, "motion").orElse(null);
		return round(numberValue(fieldValue(motion, "x").orElse(null))) + ","
				+ round(numberValue(fieldValue(motion, "y").orElse(null))) + ","
				+ round(numberValue(fieldValue(motion, "z").orElse(null))) + ","
				+ round(numberValue(fieldValue(vehicle, "velocity").orElse(null))) + ","
				+ round(numberValue(fieldValue(vehicle, "axialVelocity").orElse(null)));
	}

	/**
	 * Scales to thousandths before rounding, so 2.0016 becomes 2002.
	 */
	private static long round(double value) {
		return Math.round(value * 1000.0D);
	}

	private static String simpleName(Object object) {
		return object == null ? "unknown" : object.getClass().getSimpleName();
	}
}
