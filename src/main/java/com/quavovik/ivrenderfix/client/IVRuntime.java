/*
 * Reads Immersive Vehicles (MTS) objects on the client through reflection, by class, field and
 * method names, and reports versions, installed content packs and per-vehicle render state as
 * text. Content-pack data comes from two sources: IV's PackParser registry, and a scan of the jars
 * in the mods folder that the registry readers use when a pack's source jar must be found.
 * Rendering works in two ways: the frame's pose stack, buffers, projection and camera offset are
 * written into InterfaceRender's static fields and its render call is invoked, or each vehicle and
 * part is rendered through its own render(boolean, float) method. Most lookups return "unknown",
 * -1, null or an empty result instead of throwing. The only shared state is two static fields: the
 * time of the last forced solid pass and a flag that makes one warning log only once.
 */
package com.quavovik.ivrenderfix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.quavovik.ivrenderfix.IVRenderFixMod;
import com.quavovik.ivrenderfix.config.IVRenderFixConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Matrix4f;

/**
 * Reflection and compatibility helpers for MTS/Immersive Vehicles.
 *
 * IV classes are looked up by name at runtime.
 */
public final class IVRuntime {
    /**
     * Wall-clock millis from the latest noteForcedSolidPass call; 0 means no pass has been noted,
     * and millisSinceForcedSolidPass reports that case as -1.
     */
    private static long lastForcedSolidPassMillis;
    /**
     * Set the first time setPoint falls back to writing fields, so its warning logs once per class
     * load.
     */
    private static boolean warnedPointSetFailure;

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private IVRuntime() {
    }

    // ===== Client loaders =====

    public static boolean isImmersiveVehiclesLoaded() {
        // "mts" is the mod id that every IV presence and version check in this class uses.
        return ModList.get().isLoaded("mts");
    }

    public static String getMinecraftVersion() {
        return SharedConstants.getCurrentVersion().name();
    }

    public static String getNeoForgeVersion() {
        return getModVersion("neoforge");
    }

    public static String getIvRenderFixVersion() {
        return getModVersion(IVRenderFixMod.MOD_ID);
    }

    /**
     * Returns the version text from the container's mod info, or the literal "not installed" when
     * no container has this id.
     */
    public static String getModVersion(String modId) {
        return ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("not installed");
    }

    public static String getImmersiveVehiclesVersion() {
        return getModVersion("mts");
    }

    /**
     * Inclusive lower bound, exclusive upper bound. "not installed" has no digits, so it parses to
     * [-1, 0, 0] and falls below any minimum whose first part is zero or more.
     */
    public static boolean isSupportedImmersiveVehiclesVersion() {
        String version = getImmersiveVehiclesVersion();
        return compareVersion(version, IVRenderFixMod.MIN_IV_VERSION) >= 0
                && compareVersion(version, IVRenderFixMod.MAX_IV_VERSION_EXCLUSIVE) < 0;
    }

    /**
     * The jar scan runs first so the registry reader can use it to find each pack's source jar. If
     * the registry yields nothing, because IV is not loaded or reflection failed, the descriptions
     * come from the raw jar scan instead.
     */
    public static List<String> getDetectedContentPackDescriptions() {
        Map<String, List<String>> localJarSources = scanLocalContentPackSources();
        List<ContentPackInfo> loadedPacks = getLoadedContentPacks(localJarSources);
        List<String> descriptions = new ArrayList<>();
        if (!loadedPacks.isEmpty()) {
            for (ContentPackInfo pack : loadedPacks) {
                descriptions.add(pack.description());
            }
        } else {
            // Raw scan form: an ID found in a.jar and b.jar becomes "abc from a.jar/b.jar".
            for (Map.Entry<String, List<String>> entry : localJarSources.entrySet()) {
                descriptions.add(entry.getKey() + " from " + String.join("/", entry.getValue()));
            }
        }
        // Sorting ignores case, so the order is stable whatever order the registry or the
        // directory listing returned.
        descriptions.sort(String.CASE_INSENSITIVE_ORDER);
        return descriptions;
    }

    public static String describeDetectedContentPacks() {
        List<String> descriptions = getDetectedContentPackDescriptions();
        return descriptions.isEmpty() ? "none detected" : String.join(", ", descriptions);
    }

    /**
     * Unlike getDetectedContentPackDescriptions there is no jar-scan fallback: only packs read
     * from IV's registry produce lines.
     */
    public static List<String> getDetectedContentPackDiagnosticLines() {
        Map<String, List<String>> localJarSources = scanLocalContentPackSources();
        List<ContentPackInfo> loadedPacks = getLoadedContentPacks(localJarSources);
        List<String> lines = new ArrayList<>();
        if (loadedPacks.isEmpty()) {
            lines.add("detected MTS addon/content pack: none detected");
            return lines;
        }

        for (ContentPackInfo pack : loadedPacks) {
            // The pack ID is printed as is, while name, version and source go through safeText, so
            // null or blank values show as "unknown".
            lines.add("detected MTS addon/content pack: packID=" + pack.packId()
                    + ", name=" + safeText(pack.packName())
                    + ", version=" + safeText(pack.version())
                    + ", source=" + safeText(pack.source())
                    + ", loaded items=" + pack.itemCount());
        }
        return lines;
    }

    public static boolean hasUnsupportedOrMismatchedLocalVersions() {
        // Depends on the exact sentinel text from unsupportedOrMismatchedVersionDetails; both
        // strings must change together.
        return !unsupportedOrMismatchedVersionDetails().equals("none detected locally");
    }

    public static String unsupportedOrMismatchedVersionDetails() {
        List<String> issues = new ArrayList<>();

        // The version is checked only when IV is loaded, so at most one of these two issues is
        // reported.
        if (!isImmersiveVehiclesLoaded()) {
            issues.add("Immersive Vehicles/MTS is not installed on this client");
        } else if (!isSupportedImmersiveVehiclesVersion()) {
            issues.add("unsupported IV/MTS version " + getImmersiveVehiclesVersion() + " (supported " + IVRenderFixMod.SUPPORTED_IV_VERSION_RANGE + ")");
        }

        // Duplicates come from the mods-folder scan alone, so they are reported even when IV
        // itself is missing.
        List<String> duplicateContentPacks = getDuplicateLocalContentPackDescriptions();
        if (!duplicateContentPacks.isEmpty()) {
            issues.add("duplicate local IV content pack IDs: " + String.join(", ", duplicateContentPacks));
        }

        return issues.isEmpty() ? "none detected locally" : String.join("; ", issues);
    }

    public static boolean isEmbeddiumLoaded() {
        return ModList.get().isLoaded("embeddium");
    }

    public static boolean isOculusLoaded() {
        return ModList.get().isLoaded("oculus");
    }

    /**
     * True only when a player exists and the entity it rides is an IV linked-seat wrapper.
     */
    public static boolean isLocalPlayerRidingIvSeat() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && isIvLinkedSeat(minecraft.player.getVehicle());
    }

    // ===== Entity classification =====

    public static boolean isIvLinkedSeat(Entity entity) {
        // Matches the exact runtime class name, so no IV class has to be loaded; a subclass with a
        // different name does not match.
        return entity != null && "mcinterface261.BuilderEntityLinkedSeat".equals(entity.getClass().getName());
    }

    public static boolean isIvExistingBuilder(Entity entity) {
        return entity != null && "mcinterface261.BuilderEntityExisting".equals(entity.getClass().getName());
    }

    public static boolean isIvRenderForwarder(Entity entity) {
        return entity != null && "mcinterface261.BuilderEntityRenderForwarder".equals(entity.getClass().getName());
    }

    /**
     * Covers the render forwarder, existing builder and linked seat wrappers, matched by exact
     * class name.
     */
    public static boolean isIvBuilderEntity(Entity entity) {
        if (entity == null) {
            return false;
        }

        String className = entity.getClass().getName();
        return className.equals("mcinterface261.BuilderEntityRenderForwarder")
                || className.equals("mcinterface261.BuilderEntityExisting")
                || className.equals("mcinterface261.BuilderEntityLinkedSeat");
    }

    // ===== IV internals =====

    public static Object getInternalEntityFromWrapper(Entity wrapper) {
        // Only existing builders and linked seats are unwrapped here; render forwarders and any
        // other entity give null without any reflection.
        if (!isIvExistingBuilder(wrapper) && !isIvLinkedSeat(wrapper)) {
            return null;
        }
        // A missing field, a null value and an access failure all give null.
        return getFieldValue(wrapper, "entity").orElse(null);
    }

    /**
     * For seats, the seat's vehicle links are tried first; when none are set, normalizeIvVehicle
     * runs the same chain and falls back to the seat object itself.
     */
    public static Object getVehicleFromWrapper(Entity wrapper) {
        Object internal = getInternalEntityFromWrapper(wrapper);
        if (isIvLinkedSeat(wrapper)) {
            Object vehicle = getVehicleFromSeat(internal);
            return vehicle != null ? vehicle : normalizeIvVehicle(internal);
        }
        return normalizeIvVehicle(internal);
    }

    public static String getIvUuid(Object ivEntity) {
        // valueString gives "unknown" for a null entity, a missing field or a null value, and all
        // three are shown here as "none".
        String uuid = valueString(ivEntity, "uniqueUUID");
        return "unknown".equals(uuid) ? "none" : uuid;
    }

    public static String getClientDimensionId() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return "no client level";
        }
        // Without a client level a placeholder text is returned instead of a dimension ID.
        return minecraft.level.dimension().identifier().toString();
    }

    public static int entityChunkX(Entity entity) {
        // Shifting right by 4 turns a block coordinate into a chunk coordinate and floors
        // negatives: block 17 gives chunk 1, block -1 gives chunk -1. Integer.MIN_VALUE marks a
        // null entity.
        return entity == null ? Integer.MIN_VALUE : entity.blockPosition().getX() >> 4;
    }

    public static int entityChunkZ(Entity entity) {
        return entity == null ? Integer.MIN_VALUE : entity.blockPosition().getZ() >> 4;
    }

    /**
     * Integer.MIN_VALUE marks the case where no local player exists, matching the entity chunk
     * helpers.
     */
    public static int currentPlayerChunkX() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null ? Integer.MIN_VALUE : minecraft.player.blockPosition().getX() >> 4;
    }

    public static int currentPlayerChunkZ() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null ? Integer.MIN_VALUE : minecraft.player.blockPosition().getZ() >> 4;
    }

    /**
     * The MIN_VALUE sentinels from the chunk helpers are rejected before the chunk source is
     * asked.
     */
    public static boolean isClientChunkLoaded(int chunkX, int chunkZ) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level != null
                && chunkX != Integer.MIN_VALUE
                && chunkZ != Integer.MIN_VALUE
                && minecraft.level.getChunkSource().hasChunk(chunkX, chunkZ);
    }

    /**
     * Returns a new list each call, empty when there is no level, with the wrappers in the order
     * entitiesForRendering yields them.
     */
    public static List<Entity> getLoadedIvBuilderEntities() {
        Minecraft minecraft = Minecraft.getInstance();
        List<Entity> entities = new ArrayList<>();
        if (minecraft.level == null) {
            return entities;
        }

        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (isIvBuilderEntity(entity)) {
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Returns IV's internal seat object held by the wrapper, not the Minecraft entity, or null
     * when the player is absent or not in an IV seat.
     */
    public static Object getCurrentSeat() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return null;
        }

        Entity vehicle = minecraft.player.getVehicle();
        if (!isIvLinkedSeat(vehicle)) {
            return null;
        }

        return getFieldValue(vehicle, "entity").orElse(null);
    }

    /**
     * The first non-null of vehicleOn, masterEntity and entityOn wins, in that order; null when
     * all three are missing or unset.
     */
    public static Object getVehicleFromSeat(Object seat) {
        if (seat == null) {
            return null;
        }

        Object vehicle = getFieldValue(seat, "vehicleOn").orElse(null);
        if (vehicle != null) {
            return vehicle;
        }

        vehicle = getFieldValue(seat, "masterEntity").orElse(null);
        if (vehicle != null) {
            return vehicle;
        }

        return getFieldValue(seat, "entityOn").orElse(null);
    }

    /**
     * Each public call starts a fresh identity set, so the recursion visits every object once per
     * call. The result counts reflective calls that completed.
     */
    public static int refreshIvRenderState(Object vehicle, boolean refreshMultipart, boolean refreshBoundingBox) {
        return refreshIvRenderState(vehicle, refreshMultipart, refreshBoundingBox, new HashSet<>());
    }

    /**
     * Prefers the size of partsInSlots, whether a collection or a map, over parts. A partsInSlots
     * map with 4 entries gives 4 even if parts holds 6. -1 means neither is a collection or map.
     */
    public static int expectedAttachedPartCount(Object vehicle) {
        if (vehicle == null) {
            return -1;
        }

        int slotCount = collectionSize(getFieldValue(vehicle, "partsInSlots").orElse(null));
        if (slotCount >= 0) {
            return slotCount;
        }

        int directPartCount = collectionSize(getFieldValue(vehicle, "parts").orElse(null));
        return directPartCount >= 0 ? directPartCount : -1;
    }

    /**
     * Prefers allParts over parts; -1 when neither is a collection or map.
     */
    public static int linkedAttachedPartCount(Object vehicle) {
        if (vehicle == null) {
            return -1;
        }

        int allPartCount = collectionSize(getFieldValue(vehicle, "allParts").orElse(null));
        if (allPartCount >= 0) {
            return allPartCount;
        }

        int directPartCount = collectionSize(getFieldValue(vehicle, "parts").orElse(null));
        return directPartCount >= 0 ? directPartCount : -1;
    }

    /**
     * Expected 4 and linked 4 gives "ready (4/4 linked)"; expected 4 and linked 2 gives
     * "incomplete (2/4 linked)"; expected -1 and linked 3 gives "linked parts available (3)".
     */
    public static String multipartInitState(Object vehicle) {
        if (vehicle == null) {
            return "waiting for IV entity";
        }

        int expected = expectedAttachedPartCount(vehicle);
        int linked = linkedAttachedPartCount(vehicle);
        if (expected < 0 && linked < 0) {
            return "not multipart or part lists unavailable";
        }

        if (expected >= 0 && linked >= expected) {
            return "ready (" + linked + "/" + expected + " linked)";
        }

        if (expected < 0) {
            return "linked parts available (" + linked + ")";
        }

        // Math.max hides an unknown linked count: expected 4 and linked -1 print as "incomplete
        // (0/4 linked)".
        return "incomplete (" + Math.max(linked, 0) + "/" + expected + " linked)";
    }

    /**
     * Checks run in order: definition, then a case-insensitive modelType NONE, then whether
     * objectList is a collection. A missing rendering section gives "unknown", which is not NONE,
     * so the check goes on to objectList.
     */
    public static String modelInitState(Object vehicle) {
        if (vehicle == null) {
            return "waiting for IV entity";
        }

        Object definition = getFieldValue(vehicle, "definition").orElse(null);
        if (definition == null) {
            return "missing definition";
        }

        Object rendering = getFieldValue(definition, "rendering").orElse(null);
        String modelType = valueString(rendering, "modelType");
        if ("NONE".equalsIgnoreCase(modelType)) {
            return "disabled by pack modelType NONE";
        }

        Object objectList = getFieldValue(vehicle, "objectList").orElse(null);
        if (objectList instanceof Collection<?> collection) {
            return "ready (" + collection.size() + " model objects)";
        }

        return "not built yet; will rebuild on next IV render";
    }

    /**
     * A missing rendering section or modelType counts as renderable here, because "unknown" is not
     * NONE.
     */
    public static boolean hasRenderableIvData(Object vehicle) {
        if (vehicle == null) {
            return false;
        }

        Object definition = getFieldValue(vehicle, "definition").orElse(null);
        if (definition == null) {
            return false;
        }

        Object rendering = getFieldValue(definition, "rendering").orElse(null);
        return !"NONE".equalsIgnoreCase(valueString(rendering, "modelType"));
    }

    /**
     * Short hex label from the identity hash, "none" for null.
     */
    public static String identityString(Object target) {
        return target == null ? "none" : Integer.toHexString(System.identityHashCode(target));
    }

    /**
     * Stops at the first vehicle that has a renderable without a registry entry. A builder and
     * each of its seats resolve separately, so the same vehicle can be checked more than once.
     */
    public static boolean hasLoadedIvVehicleMissingRenderableRegistry() {
        for (Entity wrapper : getLoadedIvBuilderEntities()) {
            if (!isIvExistingBuilder(wrapper) && !isIvLinkedSeat(wrapper)) {
                continue;
            }

            Object vehicle = getVehicleFromWrapper(wrapper);
            if (vehicle != null && hasRenderableIvData(vehicle) && hasMissingRenderableRegistryEntry(vehicle)) {
                return true;
            }
        }

        return false;
    }

    /**
     * includeRegistered is passed as false, so only renderables absent from IV's
     * renderableEntities are drawn in this pass.
     */
    public static int renderLoadedIvVehiclesMissingFromRegistry(boolean blendingEnabled, float partialTicks, Set<Integer> renderedIdentities) {
        // The caller's identity set spans its passes, so a vehicle reached through several
        // wrappers or passes, such as its builder and each of its seats, renders at most once.
        int rendered = 0;

        for (Entity wrapper : getLoadedIvBuilderEntities()) {
            if (!isIvExistingBuilder(wrapper) && !isIvLinkedSeat(wrapper)) {
                continue;
            }

            Object vehicle = getVehicleFromWrapper(wrapper);
            rendered += renderVehicleRenderables(vehicle, false, blendingEnabled, partialTicks, renderedIdentities);
        }

        return rendered;
    }

    public static int renderLoadedIvVehiclesByUuid(
            Set<String> vehicleUuids,
            boolean includeRegistered,
            boolean blendingEnabled,
            float partialTicks,
            Set<Integer> renderedIdentities
    ) {
        // A null or empty UUID set returns 0 before any entity is scanned.
        if (vehicleUuids == null || vehicleUuids.isEmpty()) {
            return 0;
        }

        // Shared across all matching wrappers and with the unfiltered pass: each vehicle or part
        // renders at most once per failover.
        int rendered = 0;

        for (Entity wrapper : getLoadedIvBuilderEntities()) {
            if (!isIvExistingBuilder(wrapper) && !isIvLinkedSeat(wrapper)) {
                continue;
            }

            Object vehicle = getVehicleFromWrapper(wrapper);
            // Matches on the text from getIvUuid, so a vehicle without a UUID field is compared as
            // "none".
            if (vehicle != null && vehicleUuids.contains(getIvUuid(vehicle))) {
                rendered += renderVehicleRenderables(vehicle, includeRegistered, blendingEnabled, partialTicks, renderedIdentities);
            }
        }

        return rendered;
    }

    /**
     * Every object from vehicleAndParts is counted in the total, including ones with no render
     * method. A vehicle with 3 parts where the vehicle and 2 parts are registered gives "3/4 ...".
     */
    public static String renderableRegistryState(Object vehicle) {
        if (vehicle == null) {
            return "unknown; no IV vehicle";
        }

        int total = 0;
        int registered = 0;
        for (Object renderable : vehicleAndParts(vehicle)) {
            total++;
            if (isInRenderableRegistry(renderable)) {
                registered++;
            }
        }

        return registered + "/" + total + " vehicle/part renderables in IV world renderableEntities";
    }

    /**
     * Returns early with short placeholder lines when there is no vehicle or no definition yet.
     * After that, each missing value prints as "unknown", and each count that is not a collection
     * or map also prints as "unknown" through countText.
     */
    public static List<String> describeVehicleContent(Object vehicle) {
        List<String> lines = new ArrayList<>();
        lines.add("vehicle content-pack diagnostics:");

        if (vehicle == null) {
            lines.add("vehicle content owner: unknown; no inspected IV vehicle is available");
            return lines;
        }

        Object definition = getFieldValue(vehicle, "definition").orElse(null);
        Object subDefinition = getFieldValue(vehicle, "subDefinition").orElse(null);
        if (definition == null) {
            lines.add("vehicle content owner: unknown; IV entity has no definition yet");
            lines.add("standard MTS render pipeline: unknown");
            lines.add("unusual or unsupported render behaviour: definition not available yet");
            return lines;
        }

        String packId = valueString(definition, "packID");
        String systemName = valueString(definition, "systemName");
        // The source pack can differ from packID when an addon supplies a variant; the two are
        // compared near the end.
        String sourcePackId = findDefinitionSourcePackId(definition, subDefinition);
        // Each call rescans the mods folder and rereads IV's registry.
        ContentPackInfo packInfo = getLoadedContentPackInfo(packId);
        boolean packDetected = packInfo != null;
        String packName = packInfo != null ? packInfo.packName() : "unknown";
        String packVersion = packInfo != null ? packInfo.version() : "unknown";
        String packSource = packInfo != null ? packInfo.source() : "unknown";
        String classification = valueString(definition, "classification");
        String prefixFolders = valueString(definition, "prefixFolders");

        Object rendering = getFieldValue(definition, "rendering").orElse(null);
        String modelSource = modelSource(definition, subDefinition);
        int partDefinitionCount = collectionSize(getFieldValue(definition, "parts").orElse(null));
        int cameraDefinitionCount = collectionSize(getFieldValue(rendering, "cameraObjects").orElse(null));
        int animatedObjectCount = collectionSize(getFieldValue(rendering, "animatedObjects").orElse(null));
        int textObjectCount = collectionSize(getFieldValue(rendering, "textObjects").orElse(null));
        int guiTextObjectCount = collectionSize(getFieldValue(rendering, "guiTextObjects").orElse(null));
        int customVariableCount = collectionSize(getFieldValue(rendering, "customVariables").orElse(null));

        lines.add("vehicle content owner pack ID: " + packId);
        lines.add("vehicle content owner pack name: " + packName);
        lines.add("vehicle content owner pack version: " + packVersion);
        lines.add("vehicle content owner source: " + packSource);
        lines.add("vehicle system name: " + systemName);
        lines.add("vehicle definition source pack ID: " + sourcePackId);
        lines.add("vehicle definition classification: " + classification);
        // prefixFolders is left out when unknown: packID "abc", classification "vehicle" and
        // systemName "car" give "assets/abc/vehicle/car.json".
        lines.add("vehicle definition source: assets/" + packId + "/" + ("unknown".equals(prefixFolders) ? "" : prefixFolders)
                + classification + "/" + systemName + ".json");
        lines.add("vehicle model source: " + modelSource);
        lines.add("part definitions: " + countText(partDefinitionCount));
        lines.add("custom camera definitions: " + countText(cameraDefinitionCount));
        lines.add("animated visibility/model objects: " + countText(animatedObjectCount));
        lines.add("custom dashboard/text objects: text=" + countText(textObjectCount)
                + ", gui=" + countText(guiTextObjectCount));
        lines.add("custom variables: " + countText(customVariableCount));
        lines.add("IV renderable registry state: " + renderableRegistryState(vehicle));
        lines.add("standard MTS render pipeline: " + usesStandardMtsRenderPipeline(vehicle, definition, rendering));
        lines.add("unusual or unsupported render behaviour: " + unsupportedRenderBehaviour(definition, rendering, packDetected));
        // The warning is added only when the definition names a pack ID and no loaded pack has
        // that exact ID.
        if (!packDetected && !"unknown".equals(packId)) {
            lines.add("[IV Render Fix] Vehicle definition references content pack '" + packId + "', but this pack was not detected on the local client.");
        }
        // Only shown when PackParser reported a real source pack that differs from the
        // definition's packID.
        if (!sourcePackId.equals(packId) && !"unknown".equals(sourcePackId)) {
            lines.add("addon/skin source pack: " + sourcePackId + " supplies or generated this definition variant");
        }

        return lines;
    }

    // ===== IV render bridge =====

    public static void setInterfaceRenderFrameState(
            PoseStack poseStack,
            MultiBufferSource.BufferSource buffer,
            Matrix4f projection,
            Vec3 cameraPosition
    ) throws ReflectiveOperationException {
        // The class is resolved by name on every call; ClassNotFoundException and the other
        // reflective exceptions propagate to the caller.
        Class<?> interfaceRender = Class.forName("mcinterface261.InterfaceRender");
        // getDeclaredField only sees fields declared on InterfaceRender itself, not on
        // superclasses.
        setStaticField(interfaceRender, "matrixStack", poseStack);
        setStaticField(interfaceRender, "renderBuffer", buffer);
        setStaticField(interfaceRender, "projectionMatrix", projection);

        // The existing camera offset object is updated in place rather than replaced; if it is
        // null, setPoint returns without writing.
        Object renderCameraOffset = getStaticField(interfaceRender, "renderCameraOffset");
        setPoint(renderCameraOffset, cameraPosition.x, cameraPosition.y, cameraPosition.z);
    }

    public static void invokeInterfaceRender(boolean blendingEnabled, float partialTicks)
            throws ReflectiveOperationException {
        Class<?> interfaceRender = Class.forName("mcinterface261.InterfaceRender");
        // Looked up by the exact (boolean, float) signature and invoked as a static method; an
        // exception thrown inside the render call arrives wrapped in InvocationTargetException.
        Method doRenderCall = interfaceRender.getDeclaredMethod("doRenderCall", boolean.class, float.class);
        doRenderCall.setAccessible(true);
        doRenderCall.invoke(null, blendingEnabled, partialTicks);
    }

    public static void noteForcedSolidPass() {
        lastForcedSolidPassMillis = System.currentTimeMillis();
    }

    public static long millisSinceForcedSolidPass() {
        // -1 means no forced solid pass has been noted; otherwise the elapsed milliseconds.
        return lastForcedSolidPassMillis == 0L ? -1L : System.currentTimeMillis() - lastForcedSolidPassMillis;
    }

    // ===== Reflection helpers =====

    public static Optional<Object> getFieldValue(Object target, String fieldName) {
        // A null target, a missing field, a null value and an access failure all give an empty
        // Optional, so callers cannot tell these cases apart.
        if (target == null) {
            return Optional.empty();
        }

        // The search walks up the superclass chain, so inherited private fields are found too.
        Field field = findField(target.getClass(), fieldName);
        if (field == null) {
            return Optional.empty();
        }

        try {
            field.setAccessible(true);
            return Optional.ofNullable(field.get(target));
        } catch (IllegalAccessException exception) {
            return Optional.empty();
        }
    }

    /**
     * Uses the first zero-parameter method with this name, starting from the most derived class; a
     * null return value also gives an empty Optional.
     */
    public static Optional<Object> invokeNoArg(Object target, String methodName) {
        if (target == null) {
            return Optional.empty();
        }

        Method method = findMethod(target.getClass(), methodName);
        if (method == null) {
            return Optional.empty();
        }

        try {
            method.setAccessible(true);
            return Optional.ofNullable(method.invoke(target));
        } catch (ReflectiveOperationException exception) {
            return Optional.empty();
        }
    }

    /**
     * Reports only whether the call completed; the method's own return value is ignored. A missing
     * method or a thrown exception gives false.
     */
    public static boolean callNoArg(Object target, String methodName) {
        if (target == null) {
            return false;
        }

        Method method = findMethod(target.getClass(), methodName);
        if (method == null) {
            return false;
        }

        try {
            method.setAccessible(true);
            method.invoke(target);
            return true;
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }

    /**
     * A field whose text is literally "unknown" cannot be told apart from a missing field.
     */
    public static String valueString(Object target, String fieldName) {
        return getFieldValue(target, fieldName).map(String::valueOf).orElse("unknown");
    }

    /**
     * Missing or non-numeric coordinates print as 0.000, because doubleField defaults them to
     * zero.
     */
    public static String pointString(Object point) {
        if (point == null) {
            return "unknown";
        }

        return formatTriple(
                doubleField(point, "x"),
                doubleField(point, "y"),
                doubleField(point, "z")
        );
    }

    /**
     * Center plus or minus each radius: center (10, 64, -5) with radii 2, 1 and 3 gives [8 63 -8]
     * -> [12 65 -2]. Missing radii become 0, which gives a zero-size box.
     */
    public static AABB boundingBoxToAabb(Object boundingBox) {
        if (boundingBox == null) {
            return null;
        }

        Object center = getFieldValue(boundingBox, "globalCenter").orElse(null);
        if (center == null) {
            return null;
        }

        double x = doubleField(center, "x");
        double y = doubleField(center, "y");
        double z = doubleField(center, "z");
        double width = doubleField(boundingBox, "widthRadius");
        double height = doubleField(boundingBox, "heightRadius");
        double depth = doubleField(boundingBox, "depthRadius");

        return new AABB(x - width, y - height, z - depth, x + width, y + height, z + depth);
    }

    public static String aabbString(AABB box) {
        if (box == null) {
            return "unknown";
        }

        // String.format without a locale uses the default locale, so the decimal separator follows
        // the system settings.
        return String.format(
                "[%.2f %.2f %.2f] -> [%.2f %.2f %.2f]",
                box.minX,
                box.minY,
                box.minZ,
                box.maxX,
                box.maxY,
                box.maxZ
        );
    }

    public static AABB correctedAabb(AABB original) {
        if (original == null) {
            return null;
        }

        // inflate adds the configured padding on every side, so a padding of 0.5 makes a 4-wide
        // box 5 wide.
        return original.inflate(IVRenderFixConfig.boundedPadding());
    }

    /**
     * -1 marks anything that is neither a collection nor a map, null included; countText prints it
     * as "unknown".
     */
    public static int collectionSize(Object value) {
        if (value instanceof Collection<?> collection) {
            return collection.size();
        }
        if (value instanceof Map<?, ?> map) {
            return map.size();
        }
        return -1;
    }

    /**
     * A missing field, a null value or a non-numeric value all give 0.0, the same as a real zero.
     */
    public static double doubleField(Object target, String fieldName) {
        return getFieldValue(target, fieldName)
                .filter(Number.class::isInstance)
                .map(Number.class::cast)
                .map(Number::doubleValue)
                .orElse(0.0D);
    }

    /**
     * Walks the same three links as getVehicleFromSeat, but returns the object itself when none is
     * set, so an entity that rides nothing counts as its own vehicle.
     */
    private static Object normalizeIvVehicle(Object internal) {
        if (internal == null) {
            return null;
        }

        Object vehicle = getFieldValue(internal, "vehicleOn").orElse(null);
        if (vehicle != null) {
            return vehicle;
        }

        Object masterEntity = getFieldValue(internal, "masterEntity").orElse(null);
        if (masterEntity != null) {
            return masterEntity;
        }

        Object entityOn = getFieldValue(internal, "entityOn").orElse(null);
        return entityOn != null ? entityOn : internal;
    }

    /**
     * Blank and "unknown" IDs return null without scanning. Otherwise the full jar scan and
     * registry read run, and the ID must match exactly, case included.
     */
    private static ContentPackInfo getLoadedContentPackInfo(String packId) {
        if (packId == null || packId.isBlank() || "unknown".equals(packId)) {
            return null;
        }

        Map<String, List<String>> localJarSources = scanLocalContentPackSources();
        for (ContentPackInfo info : getLoadedContentPacks(localJarSources)) {
            if (info.packId().equals(packId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * subName "unknown" is passed as an empty string. The definition's own packID is returned
     * whenever the item or its sourcePackID is missing or the reflective call fails.
     */
    private static String findDefinitionSourcePackId(Object definition, Object subDefinition) {
        String packId = valueString(definition, "packID");
        String systemName = valueString(definition, "systemName");
        String subName = valueString(subDefinition, "subName");
        if ("unknown".equals(packId) || "unknown".equals(systemName)) {
            return "unknown";
        }

        try {
            Class<?> packParser = Class.forName("minecrafttransportsimulator.packloading.PackParser");
            // getMethod only finds public methods, unlike the declared-method searches used
            // elsewhere in this class.
            Method getItem = packParser.getMethod("getItem", String.class, String.class, String.class);
            Object item = getItem.invoke(null, packId, systemName, "unknown".equals(subName) ? "" : subName);
            if (item == null) {
                return packId;
            }

            Object sourcePackId = getFieldValue(item, "sourcePackID").orElse(null);
            if (sourcePackId == null) {
                return packId;
            }
            return String.valueOf(sourcePackId);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            ClientInit.LOGGER.debug("Could not determine MTS definition source pack for {}:{}.", packId, systemName, exception);
            return packId;
        }
    }

    /**
     * First tries the definition's one-argument getModelLocation with the sub-definition. If that
     * is missing, throws or returns null, the conventional path is built: packID "abc",
     * classification "vehicle" and no modelName give "assets/abc/objmodels/vehicle/car.obj" when
     * systemName is "car".
     */
    private static String modelSource(Object definition, Object subDefinition) {
        if (definition == null) {
            return "unknown";
        }

        Method method = findOneArgMethod(definition.getClass(), "getModelLocation");
        if (method != null && subDefinition != null) {
            try {
                method.setAccessible(true);
                Object result = method.invoke(definition, subDefinition);
                if (result != null) {
                    return String.valueOf(result);
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                ClientInit.LOGGER.debug("Could not invoke MTS getModelLocation reflectively.", exception);
            }
        }

        String packId = valueString(definition, "packID");
        String systemName = valueString(definition, "systemName");
        String prefixFolders = valueString(definition, "prefixFolders");
        String classification = valueString(definition, "classification");
        String modelName = valueString(subDefinition, "modelName");
        if ("unknown".equals(modelName)) {
            modelName = systemName;
        }
        return "assets/" + packId + "/" + ("unknown".equals(prefixFolders) ? "" : prefixFolders)
                + "objmodels/" + classification + "/" + modelName + ".obj";
    }

    /**
     * True only if the class is in the minecrafttransportsimulator.entities package tree, the
     * vehicle's definition field holds this same definition object, and modelType is OBJ,
     * LITTLETILES or NONE. These matches are case-sensitive, unlike the NONE checks above.
     */
    private static String usesStandardMtsRenderPipeline(Object vehicle, Object definition, Object rendering) {
        if (vehicle == null || definition == null || rendering == null) {
            return "unknown";
        }

        boolean mtsEntity = vehicle.getClass().getName().startsWith("minecrafttransportsimulator.entities.");
        boolean hasDefinition = getFieldValue(vehicle, "definition").orElse(null) == definition;
        String modelType = valueString(rendering, "modelType");
        boolean standardModelType = "OBJ".equals(modelType)
                || "LITTLETILES".equals(modelType)
                || "NONE".equals(modelType);
        return String.valueOf(mtsEntity && hasDefinition && standardModelType);
    }

    /**
     * The first failing check wins, in this order: definition, detected pack, rendering section,
     * modelType.
     */
    private static String unsupportedRenderBehaviour(Object definition, Object rendering, boolean packDetected) {
        if (definition == null) {
            return "definition missing; waiting for IV/MTS client sync";
        }
        if (!packDetected) {
            return "owner content pack was not detected locally";
        }
        if (rendering == null) {
            return "rendering section missing";
        }

        String modelType = valueString(rendering, "modelType");
        if ("NONE".equals(modelType)) {
            return "pack modelType NONE; no normal model render is expected";
        }
        if (!"OBJ".equals(modelType) && !"LITTLETILES".equals(modelType)) {
            return "unknown modelType " + modelType;
        }
        return "none detected; normal MTS render pipeline";
    }

    /**
     * Only objects with a render(boolean, float) method count, so parts without one never report a
     * missing entry.
     */
    public static boolean hasMissingRenderableRegistryEntry(Object vehicle) {
        for (Object renderable : vehicleAndParts(vehicle)) {
            if (isRenderableEntity(renderable) && !isInRenderableRegistry(renderable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A vehicle whose modelType is NONE renders nothing here. The result counts renderables whose
     * render call completed.
     */
    private static int renderVehicleRenderables(
            Object vehicle,
            boolean includeRegistered,
            boolean blendingEnabled,
            float partialTicks,
            Set<Integer> renderedIdentities
    ) {
        if (vehicle == null || !hasRenderableIvData(vehicle)) {
            return 0;
        }

        int rendered = 0;
        for (Object renderable : vehicleAndParts(vehicle)) {
            int identity = System.identityHashCode(renderable);
            // The identity is recorded before the render-method and registry checks, so an object
            // skipped here as non-renderable or already registered stays marked and later passes
            // sharing the set skip it too.
            if (!renderedIdentities.add(identity) || !isRenderableEntity(renderable)) {
                continue;
            }
            if (!includeRegistered && isInRenderableRegistry(renderable)) {
                continue;
            }

            if (renderIvRenderable(renderable, blendingEnabled, partialTicks)) {
                rendered++;
            }
        }

        return rendered;
    }

    /**
     * The vehicle comes first, then allParts in that collection's order; when allParts is not a
     * collection, only the vehicle is returned.
     */
    private static List<Object> vehicleAndParts(Object vehicle) {
        List<Object> renderables = new ArrayList<>();
        if (vehicle == null) {
            return renderables;
        }

        renderables.add(vehicle);
        Object allParts = getFieldValue(vehicle, "allParts").orElse(null);
        if (allParts instanceof Collection<?> collection) {
            renderables.addAll(collection);
        }
        return renderables;
    }

    private static boolean isRenderableEntity(Object target) {
        return target != null && findRenderMethod(target.getClass()) != null;
    }

    /**
     * Follows target.world.renderableEntities and compares entries by reference in a linear scan;
     * any missing link gives false.
     */
    private static boolean isInRenderableRegistry(Object target) {
        if (target == null) {
            return false;
        }

        Object world = getFieldValue(target, "world").orElse(null);
        Object renderableEntities = getFieldValue(world, "renderableEntities").orElse(null);
        if (renderableEntities instanceof Collection<?> collection) {
            for (Object renderable : collection) {
                if (renderable == target) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A failing render is logged at debug level and reported as false, so the caller's loop moves
     * on to the next renderable.
     */
    private static boolean renderIvRenderable(Object target, boolean blendingEnabled, float partialTicks) {
        Method method = findRenderMethod(target.getClass());
        if (method == null) {
            return false;
        }

        try {
            method.setAccessible(true);
            method.invoke(target, blendingEnabled, partialTicks);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            ClientInit.LOGGER.debug("Could not directly render IV/MTS renderable {}.", target.getClass().getName(), exception);
            return false;
        }
    }

    private static String countText(int count) {
        return count < 0 ? "unknown" : String.valueOf(count);
    }

    /**
     * Null and blank both print as "unknown".
     */
    private static String safeText(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }

    /**
     * Each object runs resetModelsAndAnimations, then the two part-list updates, then the
     * collision and encompassing box updates, and only then recurses into allParts. Each call that
     * completes adds 1, so a vehicle with 2 parts, both flags set and all five methods present
     * returns 15.
     */
    private static int refreshIvRenderState(
            Object vehicle,
            boolean refreshMultipart,
            boolean refreshBoundingBox,
            Set<Integer> seenIdentities
    ) {
        // The identity set stops cycles, such as a part whose allParts leads back to the vehicle,
        // and keeps shared parts from being refreshed twice.
        if (vehicle == null || !seenIdentities.add(System.identityHashCode(vehicle))) {
            return 0;
        }

        int operations = 0;
        if (callNoArg(vehicle, "resetModelsAndAnimations")) {
            operations++;
        }

        if (refreshMultipart) {
            if (callNoArg(vehicle, "updateAllpartList")) {
                operations++;
            }
            if (callNoArg(vehicle, "updatePartList")) {
                operations++;
            }
        }

        if (refreshBoundingBox) {
            // updateCollisionBoxes is called with false.
            if (callBooleanArg(vehicle, "updateCollisionBoxes", false)) {
                operations++;
            }
            if (callNoArg(vehicle, "updateEncompassingBox")) {
                operations++;
            }
        }

        // allParts is read after the list updates above, so the recursion walks the refreshed
        // list.
        Object allParts = getFieldValue(vehicle, "allParts").orElse(null);
        if (allParts instanceof Collection<?> collection) {
            for (Object part : collection) {
                operations += refreshIvRenderState(part, refreshMultipart, refreshBoundingBox, seenIdentities);
            }
        }

        return operations;
    }

    /**
     * Accepts a single parameter of either boolean or Boolean; the result says only whether the
     * invocation completed.
     */
    private static boolean callBooleanArg(Object target, String methodName, boolean value) {
        if (target == null) {
            return false;
        }

        Method method = findBooleanMethod(target.getClass(), methodName);
        if (method == null) {
            return false;
        }

        try {
            method.setAccessible(true);
            method.invoke(target, value);
            return true;
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }

    /**
     * Returns an empty list when IV is not loaded. Any reflective failure, including a missing
     * packMap or packJarMap field, stops the loop and keeps the packs collected so far.
     */
    private static List<ContentPackInfo> getLoadedContentPacks(Map<String, List<String>> localJarSources) {
        List<ContentPackInfo> packs = new ArrayList<>();
        if (!isImmersiveVehiclesLoaded()) {
            return packs;
        }

        try {
            Class<?> packParser = Class.forName("minecrafttransportsimulator.packloading.PackParser");
            // A case-insensitive TreeSet sorts the IDs and merges IDs that differ only in case.
            Set<String> packIds = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

            Object packMap = getStaticField(packParser, "packMap");
            if (packMap instanceof Map<?, ?> map) {
                for (Object packId : map.keySet()) {
                    packIds.add(String.valueOf(packId));
                }
            }

            // getAllPackIDs is asked only when packMap gave no IDs, for example when it is not a
            // map.
            if (packIds.isEmpty()) {
                Method getAllPackIds = packParser.getMethod("getAllPackIDs");
                Object publicPackIds = getAllPackIds.invoke(null);
                if (publicPackIds instanceof Collection<?> collection) {
                    for (Object packId : collection) {
                        packIds.add(String.valueOf(packId));
                    }
                }
            }

            Method getPackConfiguration = packParser.getMethod("getPackConfiguration", String.class);
            Method getAllItemsForPack = packParser.getMethod("getAllItemsForPack", String.class, boolean.class);
            Object packJarMap = getStaticField(packParser, "packJarMap");

            for (String packId : packIds) {
                if (isCoreIvPackId(packId)) {
                    continue;
                }

                Object configuration = getPackConfiguration.invoke(null, packId);
                String packName = valueString(configuration, "packName");
                // packJarMap's File wins; otherwise the first scanned jar with that ID is used, if
                // it is a regular file in the mods folder.
                File sourceFile = findPackSourceFile(packId, packJarMap, localJarSources);
                // With no file, findPackSource returns the scanned jar names joined by "/", or an
                // empty string, which description() then leaves out.
                String source = sourceFile != null
                        ? sourceFile.getName()
                        : findPackSource(packId, packJarMap, localJarSources);
                String version = findPackVersion(packId, configuration, sourceFile);
                int itemCount = 0;

                // The item count stays 0 when getAllItemsForPack does not return a collection.
                Object packItems = getAllItemsForPack.invoke(null, packId, false);
                if (packItems instanceof Collection<?> collection) {
                    itemCount = collection.size();
                }

                packs.add(new ContentPackInfo(packId, packName, version, source, itemCount));
            }
        } catch (ReflectiveOperationException exception) {
            ClientInit.LOGGER.debug("Could not read IV content pack registry reflectively.", exception);
        }

        return packs;
    }

    private static String findPackSource(String packId, Object packJarMap, Map<String, List<String>> localJarSources) {
        if (packJarMap instanceof Map<?, ?> map) {
            Object source = map.get(packId);
            if (source instanceof File file) {
                return file.getName();
            }
        }

        List<String> scannedSources = localJarSources.get(packId);
        if (scannedSources != null && !scannedSources.isEmpty()) {
            return String.join("/", scannedSources);
        }
        return "";
    }

    private static File findPackSourceFile(String packId, Object packJarMap, Map<String, List<String>> localJarSources) {
        if (packJarMap instanceof Map<?, ?> map) {
            Object source = map.get(packId);
            if (source instanceof File file) {
                return file;
            }
        }

        List<String> scannedSources = localJarSources.get(packId);
        if (scannedSources != null && !scannedSources.isEmpty()) {
            Path modsPath = FMLPaths.MODSDIR.get();
            // Only the first jar listed for the ID is used, resolved against the mods folder.
            Path sourcePath = modsPath.resolve(scannedSources.get(0));
            if (Files.isRegularFile(sourcePath)) {
                return sourcePath.toFile();
            }
        }

        return null;
    }

    /**
     * Sources are tried in order: packVersion and then version from the pack configuration, a
     * matching packdefinition.json, the manifest's Implementation-Version and then
     * Specification-Version, and finally a version line in mods.toml. Read errors are logged at
     * debug level and give "unknown".
     */
    private static String findPackVersion(String packId, Object configuration, File sourceFile) {
        String configuredVersion = valueString(configuration, "packVersion");
        if (!"unknown".equals(configuredVersion)) {
            return configuredVersion;
        }

        configuredVersion = valueString(configuration, "version");
        if (!"unknown".equals(configuredVersion)) {
            return configuredVersion;
        }

        if (sourceFile == null || !sourceFile.isFile()) {
            return "unknown";
        }

        try (ZipFile jarFile = new ZipFile(sourceFile)) {
            String packDefinitionVersion = readPackDefinitionVersion(jarFile, packId);
            if (!"unknown".equals(packDefinitionVersion)) {
                return packDefinitionVersion;
            }

            ZipEntry manifestEntry = jarFile.getEntry("META-INF/MANIFEST.MF");
            if (manifestEntry != null) {
                Manifest manifest = new Manifest(jarFile.getInputStream(manifestEntry));
                Attributes attributes = manifest.getMainAttributes();
                String version = attributes.getValue("Implementation-Version");
                if (version == null || version.isBlank()) {
                    version = attributes.getValue("Specification-Version");
                }
                if (version != null && !version.isBlank()) {
                    return version;
                }
            }

            ZipEntry modsToml = jarFile.getEntry("META-INF/mods.toml");
            if (modsToml != null) {
                String text = new String(jarFile.getInputStream(modsToml).readAllBytes(), StandardCharsets.UTF_8);
                // \R splits on any line break sequence, so files with CRLF and LF both parse.
                for (String line : text.split("\\R")) {
                    String trimmed = line.trim();
                    // "version" must be followed directly by "=" or by " =", so lines such as
                    // versionRange do not match. version = "1.2" gives 1.2 once the quotes are
                    // removed.
                    if (trimmed.startsWith("version=") || trimmed.startsWith("version =")) {
                        return trimmed.substring(trimmed.indexOf('=') + 1).replace("\"", "").trim();
                    }
                }
            }
        } catch (IOException | RuntimeException exception) {
            ClientInit.LOGGER.debug("Could not inspect version metadata for MTS pack {}.", packId, exception);
        }

        return "unknown";
    }

    /**
     * Scans every packdefinition.json in the jar and uses only the one whose packID matches
     * exactly. A blank packVersion falls through to version; otherwise the result is "unknown".
     */
    private static String readPackDefinitionVersion(ZipFile jarFile, String packId) throws IOException {
        Enumeration<? extends ZipEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }

            String entryName = entry.getName();
            if (entryName.equals("packdefinition.json") || entryName.endsWith("/packdefinition.json")) {
                JsonElement element = JsonParser.parseReader(
                        new InputStreamReader(jarFile.getInputStream(entry), StandardCharsets.UTF_8)
                );
                if (element != null && element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    String discoveredPackId = jsonString(object, "packID");
                    if (packId.equals(discoveredPackId)) {
                        String version = jsonString(object, "packVersion");
                        if (!version.isBlank()) {
                            return version;
                        }
                        version = jsonString(object, "version");
                        if (!version.isBlank()) {
                            return version;
                        }
                    }
                }
            }
        }
        return "unknown";
    }

    /**
     * An ID counts as a duplicate when more than one jar declares it; "abc" in a.jar and b.jar
     * gives "abc in a.jar/b.jar".
     */
    private static List<String> getDuplicateLocalContentPackDescriptions() {
        List<String> duplicates = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : scanLocalContentPackSources().entrySet()) {
            if (entry.getValue().size() > 1) {
                duplicates.add(entry.getKey() + " in " + String.join("/", entry.getValue()));
            }
        }

        duplicates.sort(String.CASE_INSENSITIVE_ORDER);
        return duplicates;
    }

    /**
     * LinkedHashMap keeps IDs in first-seen order, which follows the Files.list order. A missing
     * mods folder gives an empty map, and a listing failure is logged while the IDs found so far
     * are kept.
     */
    private static Map<String, List<String>> scanLocalContentPackSources() {
        Map<String, List<String>> packSources = new LinkedHashMap<>();
        Path modsPath = FMLPaths.MODSDIR.get();
        if (!Files.isDirectory(modsPath)) {
            return packSources;
        }

        try (Stream<Path> paths = Files.list(modsPath)) {
            paths.filter(IVRuntime::isJarPath)
                    .forEach(path -> collectContentPackIds(path, packSources));
        } catch (IOException exception) {
            ClientInit.LOGGER.debug("Could not scan local mods folder for IV content packs.", exception);
        }

        return packSources;
    }

    private static boolean isJarPath(Path path) {
        // The extension test ignores case, so ".JAR" files are scanned too.
        return Files.isRegularFile(path) && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar");
    }

    /**
     * Every packdefinition.json and every entry ending in MTSPackLoader.class adds this jar's name
     * under its ID, at most once, so only a second jar declaring an ID makes it a duplicate.
     */
    private static void collectContentPackIds(Path jarPath, Map<String, List<String>> packSources) {
        String jarName = jarPath.getFileName().toString();
        // A jar that cannot be opened or read is logged at debug level and skipped; IDs found
        // before the failure stay in the map.
        try (ZipFile jarFile = new ZipFile(jarPath.toFile())) {
            Enumeration<? extends ZipEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                String entryName = entry.getName();
                // The empty default means that no ID was found; isCoreIvPackId treats it as core,
                // so such entries are dropped.
                String packId = "";
                if (entryName.equals("packdefinition.json") || entryName.endsWith("/packdefinition.json")) {
                    packId = readPackId(jarFile, entry);
                } else if (entryName.endsWith("MTSPackLoader.class")) {
                    packId = oldStylePackId(entryName);
                }

                if (!isCoreIvPackId(packId)) {
                    List<String> sources = packSources.computeIfAbsent(packId, ignored -> new ArrayList<>());
                    if (!sources.contains(jarName)) {
                        sources.add(jarName);
                    }
                }
            }
        } catch (IOException | RuntimeException exception) {
            ClientInit.LOGGER.debug("Could not inspect {} for IV content pack metadata.", jarPath.getFileName(), exception);
        }
    }

    /**
     * Returns an empty string for non-object JSON, a missing or null packID, or any read or parse
     * error, so the caller drops the entry.
     */
    private static String readPackId(ZipFile jarFile, ZipEntry entry) {
        try (InputStreamReader reader = new InputStreamReader(jarFile.getInputStream(entry), StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (element == null || !element.isJsonObject()) {
                return "";
            }

            JsonObject object = element.getAsJsonObject();
            return jsonString(object, "packID");
        } catch (IOException | RuntimeException exception) {
            ClientInit.LOGGER.debug("Could not read IV content pack definition {}.", entry.getName(), exception);
            return "";
        }
    }

    /**
     * A missing key and a JSON null both give an empty string; otherwise the value's string form,
     * so the number 5 gives "5".
     */
    private static String jsonString(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return "";
        }
        return object.get(key).getAsString();
    }

    /**
     * The directory just above the class file is taken as the ID:
     * "com/example/abc/MTSPackLoader.class" gives "abc", and a top-level entry gives "".
     */
    private static String oldStylePackId(String entryName) {
        String[] pathComponents = entryName.split("/");
        return pathComponents.length >= 2 ? pathComponents[pathComponents.length - 2] : "";
    }

    /**
     * Null, blank, "mts" and "minecrafttransportsimulator" count as core after trimming and
     * lowercasing, so " MTS " is core too.
     */
    private static boolean isCoreIvPackId(String packId) {
        if (packId == null) {
            return true;
        }

        String normalized = packId.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty()
                || normalized.equals("mts")
                || normalized.equals("minecrafttransportsimulator");
    }

    /**
     * Holds one registry pack's ID, name, version, source text and item count for the description
     * and diagnostic lines.
     */
    private record ContentPackInfo(String packId, String packName, String version, String source, int itemCount) {
        /**
         * The name appears only when it is meaningful and differs from the ID: ("abc", "Abc Pack",
         * "1.0", "abc.jar", 12) gives "abc (Abc Pack) version 1.0 from abc.jar items=12".
         */
        private String description() {
            StringBuilder builder = new StringBuilder(packId);
            if (packName != null && !packName.isBlank() && !"unknown".equals(packName) && !packName.equals(packId)) {
                builder.append(" (").append(packName).append(")");
            }
            if (version != null && !version.isBlank() && !"unknown".equals(version)) {
                builder.append(" version ").append(version);
            }
            if (source != null && !source.isBlank()) {
                builder.append(" from ").append(source);
            }
            builder.append(" items=").append(itemCount);
            return builder.toString();
        }
    }

    private static String formatTriple(double x, double y, double z) {
        // Three decimals, using the default locale like aabbString.
        return String.format("%.3f, %.3f, %.3f", x, y, z);
    }

    private static int compareVersion(String actual, String expected) {
        int[] actualParts = numericVersionParts(actual);
        int[] expectedParts = numericVersionParts(expected);

        for (int index = 0; index < 3; index++) {
            int comparison = Integer.compare(actualParts[index], expectedParts[index]);
            if (comparison != 0) {
                return comparison;
            }
        }

        return 0;
    }

    /**
     * Splits on runs of non-digits and skips empty pieces, so "v1.2-beta3" gives [1, 2, 3]. No
     * digits leaves [-1, 0, 0], and a piece too large for an int becomes -1 in its slot.
     */
    private static int[] numericVersionParts(String version) {
        int[] parts = new int[]{-1, 0, 0};
        if (version == null) {
            return parts;
        }

        String[] pieces = version.split("[^0-9]+");
        int outputIndex = 0;
        for (String piece : pieces) {
            if (piece.isEmpty()) {
                continue;
            }

            try {
                parts[outputIndex] = Integer.parseInt(piece);
            } catch (NumberFormatException exception) {
                parts[outputIndex] = -1;
            }

            outputIndex++;
            if (outputIndex == parts.length) {
                break;
            }
        }

        return parts;
    }

    /**
     * Searches from the runtime class upward and stops before Object, so a subclass field hides a
     * superclass field of the same name.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Returns the first zero-parameter method with this name, starting from the most derived
     * class.
     */
    private static Method findMethod(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Accepts a single parameter of either primitive boolean or boxed Boolean.
     */
    private static Method findBooleanMethod(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name)
                        && method.getParameterCount() == 1
                        && (method.getParameterTypes()[0] == boolean.class || method.getParameterTypes()[0] == Boolean.class)) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Requires exactly (boolean, float) as primitive types, so boxed or reordered signatures do
     * not match.
     */
    private static Method findRenderMethod(Class<?> type) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals("render")
                        && method.getParameterCount() == 2
                        && method.getParameterTypes()[0] == boolean.class
                        && method.getParameterTypes()[1] == float.class) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Any single parameter type matches; with overloads, whichever getDeclaredMethods lists first
     * is returned.
     */
    private static Method findOneArgMethod(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 1) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Only fields declared on the given class are searched, and the field is read as static with a
     * null target.
     */
    private static Object getStaticField(Class<?> type, String fieldName) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStaticField(Class<?> type, String fieldName, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * getMethods covers public inherited methods, and the first public set with three parameters
     * is used. Without one, the x, y and z fields are written directly, and NoSuchFieldException
     * is thrown if any of them is missing.
     */
    private static void setPoint(Object point, double x, double y, double z) throws ReflectiveOperationException {
        if (point == null) {
            return;
        }

        Method setMethod = null;
        for (Method method : point.getClass().getMethods()) {
            if (method.getName().equals("set") && method.getParameterCount() == 3) {
                setMethod = method;
                break;
            }
        }

        if (setMethod != null) {
            setMethod.invoke(point, x, y, z);
            return;
        }

        if (!warnedPointSetFailure) {
            warnedPointSetFailure = true;
            ClientInit.LOGGER.warn("Could not find IV Point3D#set(double,double,double); falling back to direct field writes.");
        }

        setNumberField(point, "x", x);
        setNumberField(point, "y", y);
        setNumberField(point, "z", z);
    }

    /**
     * Walks superclasses through findField and writes a primitive double.
     */
    private static void setNumberField(Object target, String fieldName, double value) throws ReflectiveOperationException {
        Field field = findField(target.getClass(), fieldName);
        if (field == null) {
            throw new NoSuchFieldException(fieldName);
        }

        field.setAccessible(true);
        field.setDouble(target, value);
    }
}
