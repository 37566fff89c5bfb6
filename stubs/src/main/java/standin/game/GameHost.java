/*
 * Stand-in for Minecraft's game loop (not its code): single player (a client and an integrated
 * server on one bus) or a dedicated server, driven by lines on standard input. It prints what the
 * game would show: command feedback, the log, and what each frame drew.
 */
package standin.game;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mcinterface261.BuilderEntityExisting;
import mcinterface261.BuilderEntityLinkedSeat;
import mcinterface261.BuilderEntityRenderForwarder;
import mcinterface261.InterfacePacket;
import mcinterface261.InterfaceRender;
import mcinterface261.WrapperWorld;
import minecrafttransportsimulator.baseclasses.EntityManager;
import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.instances.APart;
import minecrafttransportsimulator.entities.instances.EntityVehicle;
import minecrafttransportsimulator.entities.instances.PartEngine;
import minecrafttransportsimulator.entities.instances.PartSeat;
import minecrafttransportsimulator.jsondefs.JSONVehicle;
import minecrafttransportsimulator.packloading.PackParser;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Matrix4f;

/**
 * Nothing here runs by time: ticks, frames, chunk loads and dimension changes happen only when an
 * input line asks. Minecraft, by contrast, ticks its server on a fixed schedule and draws client
 * frames continuously.
 */
public final class GameHost {
    private static final String OVERWORLD = "minecraft:overworld";
    private static final double EYE_HEIGHT = 1.62D;
    /**
     * One fixed reach serves both the culling cube and the projection's far plane, whereas
     * Minecraft takes its view distance from the render distance option.
     */
    private static final double VIEW_DISTANCE = 192.0D;

    private final boolean client;
    private final boolean ivInstalled;
    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> serverCommands = new CommandDispatcher<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final List<Vehicle> vehicles = new ArrayList<>();
    private Minecraft minecraft;
    private ServerPlayer serverPlayer;
    private BuilderEntityRenderForwarder forwarder;

    /**
     * One vehicle as IV placed it: its server copy and, in single player, its client copy.
     */
    private static final class Vehicle {
        private final int number;
        private final JSONVehicle definition;
        private final UUID uuid;
        private Placed server;
        private Placed client;
        private boolean unloaded;

        private Vehicle(int number, JSONVehicle definition, UUID uuid) {
            this.number = number;
            this.definition = definition;
            this.uuid = uuid;
        }
    }

    private record Placed(EntityVehicle vehicle, BuilderEntityExisting builder, BuilderEntityLinkedSeat seat) {
    }

    private GameHost(boolean client, String ivVersion) {
        this.client = client;
        this.ivInstalled = !"absent".equals(ivVersion);
        this.server = new MinecraftServer();
    }

    public static void run(boolean client, Path runDir, String ivVersion, InputStream input) throws Exception {
        Files.createDirectories(runDir.resolve("mods"));
        Files.createDirectories(runDir.resolve("config"));
        FMLPaths.setGameDir(runDir);
        FMLLoader.start(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        GameHost host = new GameHost(client, ivVersion);
        if (host.ivInstalled) {
            PackParser.addPacksFromDirectory(FMLPaths.MODSDIR.get());
        }
        ModLoading.loadMods(GameHost.class.getClassLoader(), ivVersion);
        host.start();
        host.readLines(input);
    }

    private void start() {
        if (client) {
            minecraft = new Minecraft();
        }
        ServerLevel overworld = server.getLevel(OVERWORLD);
        post(new LevelEvent.Load(overworld));
        // Fired once per run here, whereas NeoForge fires RegisterCommandsEvent again whenever the
        // server rebuilds its commands, as on a data pack reload.
        post(new RegisterCommandsEvent(serverCommands));
        if (!client) {
            say("Dedicated server started; type commands, or quit.");
            return;
        }
        post(new RegisterClientCommandsEvent(clientCommands));
        serverPlayer = new ServerPlayer();
        serverPlayer.setPos(0.0D, 64.0D, 0.0D);
        overworld.addFreshEntity(serverPlayer);
        joinClientLevel(OVERWORLD);
        post(new ClientPlayerNetworkEvent.LoggingIn());
        say("Single player started at 0 64 0; type commands, or quit.");
    }

    /**
     * The client's level for a dimension, with the local player and IV's render forwarder in it.
     */
    private void joinClientLevel(String dimension) {
        ClientLevel level = new ClientLevel(new ResourceKey<>(Identifier.parse(dimension)));
        LocalPlayer player = new LocalPlayer();
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        minecraft.level = level;
        minecraft.player = player;
        post(new LevelEvent.Load(level));
        level.addFreshEntity(player);
        if (ivInstalled) {
            forwarder = new BuilderEntityRenderForwarder();
            forwarder.setPos(player.getX(), player.getY(), player.getZ());
            level.addFreshEntity(forwarder);
        }
    }

    private void readLines(InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            say("> " + line);
            if ("quit".equals(line)) {
                break;
            }
            try {
                act(line);
            } catch (RuntimeException exception) {
                say("Could not do that: " + exception);
            }
        }
        post(new ServerStoppingEvent());
        say("Stopped.");
    }

    private void act(String line) {
        if (line.startsWith("/")) {
            command(line.substring(1));
            return;
        }
        String[] words = line.split("\\s+");
        boolean needsClient = List.of("ride", "dismount", "move", "look", "camera", "frame", "dimension").contains(words[0]);
        if (needsClient && !client) {
            say("There is no player on a dedicated server.");
            return;
        }
        switch (words[0]) {
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "spawn" -> spawn(words);
            case "ride" -> ride(vehicle(words[1]));
            case "dismount" -> dismount();
            case "move" -> move(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            case "look" -> look(vehicle(words[1]));
            case "camera" -> camera(words[1]);
            case "frame" -> frame();
            case "engine" -> engine(vehicle(words[1]), "on".equals(words[2]));
            case "hurt" -> say("Hurt returned " + vehicle(words[1]).server.builder().hurt(new DamageSource(serverPlayer), 1.0F));
            case "place" -> place(BlockPos.containing(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3])));
            case "unload" -> unload(new ChunkPos(Integer.parseInt(words[1]), Integer.parseInt(words[2])));
            case "load" -> load(new ChunkPos(Integer.parseInt(words[1]), Integer.parseInt(words[2])));
            case "dimension" -> changeDimension(words[1]);
            default -> say("Unknown action: " + words[0]);
        }
    }

    /**
     * Single player tries the client's commands first, then the server's as an operator; a
     * dedicated server runs them as its console.
     */
    private void command(String text) {
        if (client) {
            try {
                say("Command returned " + clientCommands.execute(text, new CommandSourceStack(0, this::say)));
                return;
            } catch (CommandSyntaxException notAClientCommand) {
                // Falls through to the server, as the chat does.
            }
        }
        try {
            say("Command returned " + serverCommands.execute(text, new CommandSourceStack(4, this::say)));
        } catch (CommandSyntaxException exception) {
            say(exception.getMessage());
        }
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            post(new ServerTickEvent.Pre(server));
            for (ServerLevel level : server.getAllLevels()) {
                level.advanceTime();
            }
            EntityManager.doTick();
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    entity.tick();
                }
            }
            post(new ServerTickEvent.Post(server));
            // Client entities are never ticked here and no ClientTickEvent.Pre is posted; the
            // client side only advances its level time and posts Post, where Minecraft's client
            // tick does both.
            if (client) {
                minecraft.level.advanceTime();
                post(new ClientTickEvent.Post());
            }
        }
        say("Ticked " + count + ".");
    }

    private void spawn(String[] words) {
        if (!ivInstalled) {
            say("Immersive Vehicles is not installed.");
            return;
        }
        JSONVehicle definition = new JSONVehicle();
        definition.packID = words[1];
        definition.systemName = words[2];
        definition.general.name = words[2];
        if (words.length > 6) {
            definition.rendering.modelType = words[6];
        }
        Vehicle vehicle = new Vehicle(vehicles.size() + 1, definition, UUID.randomUUID());
        Vec3 position = new Vec3(Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
        vehicles.add(vehicle);
        placeVehicle(vehicle, position, true);
        say("Spawned vehicle " + vehicle.number + " " + definition.packID + ":" + definition.systemName + " " + vehicle.uuid);
    }

    /**
     * A client copy that IV makes again after a chunk reload is not yet listed among its world's
     * renderables: the case the mod's reload recovery and direct render exist for.
     */
    private void placeVehicle(Vehicle vehicle, Vec3 position, boolean listRenderable) {
        vehicle.server = placeIn(server.getLevel(OVERWORLD), vehicle, position);
        placeClientCopy(vehicle, listRenderable);
    }

    /**
     * The client copy stands where the server copy is.
     */
    private void placeClientCopy(Vehicle vehicle, boolean listRenderable) {
        if (client && minecraft.level.dimension().identifier().toString().equals(OVERWORLD)) {
            Point3D at = vehicle.server.vehicle().position;
            vehicle.client = placeIn(minecraft.level, vehicle, new Vec3(at.x, at.y, at.z));
            if (listRenderable) {
                vehicle.client.vehicle().world.renderableEntities.add(vehicle.client.vehicle());
            }
        }
    }

    private static Placed placeIn(Level level, Vehicle vehicle, Vec3 position) {
        EntityVehicle ivVehicle = new EntityVehicle(WrapperWorld.getWrapperFor(level), vehicle.uuid,
                new Point3D(position.x, position.y, position.z), vehicle.definition);
        BuilderEntityExisting builder = new BuilderEntityExisting(ivVehicle);
        BuilderEntityLinkedSeat seat = new BuilderEntityLinkedSeat((PartSeat) ivVehicle.parts.get(0));
        level.addFreshEntity(builder);
        level.addFreshEntity(seat);
        return new Placed(ivVehicle, builder, seat);
    }

    private Vehicle vehicle(String number) {
        return vehicles.get(Integer.parseInt(number) - 1);
    }

    private void ride(Vehicle vehicle) {
        dismount();
        // Both sides are set directly, with no packets between them, and the IV seat's rider field
        // is assigned by hand on each side.
        serverPlayer.startRiding(vehicle.server.seat());
        ((PartSeat) vehicle.server.seat().entity).rider = serverPlayer;
        minecraft.player.startRiding(vehicle.client.seat());
        ((PartSeat) vehicle.client.seat().entity).rider = minecraft.player;
        InterfacePacket.sendToAllClients("rider " + vehicle.uuid);
        say("Riding vehicle " + vehicle.number + ".");
    }

    private void dismount() {
        for (Player player : List.of(serverPlayer, minecraft.player)) {
            Entity seat = player.getVehicle();
            if (seat instanceof BuilderEntityLinkedSeat linkedSeat) {
                ((PartSeat) linkedSeat.entity).rider = null;
            }
            player.stopRiding();
        }
    }

    private void move(double x, double y, double z) {
        dismount();
        // Minecraft recomputes the crosshair target every frame; here it is only set by look and
        // cleared by move.
        minecraft.hitResult = null;
        serverPlayer.setPos(x, y, z);
        minecraft.player.setPos(x, y, z);
        if (forwarder != null) {
            forwarder.setPos(x, y, z);
        }
        say("Player at " + x + " " + y + " " + z + ".");
    }

    /**
     * The crosshair rests on the vehicle's client builder until the player moves.
     */
    private void look(Vehicle vehicle) {
        minecraft.hitResult = new EntityHitResult(vehicle.client.builder());
        say("Looking at vehicle " + vehicle.number + ".");
    }

    /**
     * first and third are Minecraft's cameras and leave IV's off; any other name becomes the
     * active IV camera of the ridden seat.
     */
    private void camera(String name) {
        boolean minecraftCamera = "first".equals(name) || "third".equals(name);
        if (minecraftCamera) {
            minecraft.options.setCameraType("third".equals(name) ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);
        }
        if (minecraft.player.getVehicle() instanceof BuilderEntityLinkedSeat seat) {
            ((PartSeat) seat.entity).activeCamera = minecraftCamera ? null : name;
        }
    }

    private void engine(Vehicle vehicle, boolean running) {
        for (APart part : vehicle.server.vehicle().parts) {
            if (part instanceof PartEngine engine) {
                engine.running = running;
            }
        }
        say("Engine of vehicle " + vehicle.number + (running ? " on." : " off."));
    }

    private void place(BlockPos pos) {
        // Only the two events fire: no block is set in either level and no placing entity is
        // passed with them.
        ServerLevel level = (ServerLevel) (client ? serverPlayer.level() : server.getLevel(OVERWORLD));
        post(new BlockEvent.EntityPlaceEvent(level, pos));
        post(new BlockEvent.NeighborNotifyEvent(level, pos));
        say("Placed a block at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ".");
    }

    /**
     * The chunk's IV wrappers leave both levels, then the chunk unloads on each side.
     */
    private void unload(ChunkPos pos) {
        for (Vehicle vehicle : vehicles) {
            // Only IV's builder and seat leave; any other entity in the chunk stays in its level,
            // unlike Minecraft, which unloads a chunk's non-player entities with it.
            if (!vehicle.unloaded && vehicle.server.builder().chunkPosition().equals(pos)) {
                vehicle.unloaded = true;
                leave(vehicle.server);
                if (vehicle.client != null) {
                    leave(vehicle.client);
                }
            }
        }
        for (Level level : levels()) {
            level.setChunkLoaded(pos, false);
            post(new ChunkEvent.Unload(level, new LevelChunk(pos)));
        }
        say("Unloaded chunk " + pos.x() + " " + pos.z() + ".");
    }

    private static void leave(Placed placed) {
        placed.seat().level().removeEntity(placed.seat());
        placed.builder().level().removeEntity(placed.builder());
    }

    /**
     * The chunk loads on each side and its vehicles come back as new objects.
     */
    private void load(ChunkPos pos) {
        for (Level level : levels()) {
            level.setChunkLoaded(pos, true);
            post(new ChunkEvent.Load(level, new LevelChunk(pos)));
        }
        for (Vehicle vehicle : vehicles) {
            if (vehicle.unloaded && vehicle.server.builder().chunkPosition().equals(pos)) {
                vehicle.unloaded = false;
                Point3D at = vehicle.server.vehicle().position;
                placeVehicle(vehicle, new Vec3(at.x, at.y, at.z), false);
            }
        }
        say("Loaded chunk " + pos.x() + " " + pos.z() + ".");
    }

    private List<Level> levels() {
        List<Level> levels = new ArrayList<>();
        server.getAllLevels().forEach(levels::add);
        if (client) {
            levels.add(minecraft.level);
        }
        return levels;
    }

    /**
     * The player moves to another dimension: the server moves its player, and the client drops its
     * level for a new one, into which the server sends new client copies of its loaded vehicles.
     */
    private void changeDimension(String dimension) {
        String id = Identifier.parse(dimension).toString();
        dismount();
        serverPlayer.level().removeEntity(serverPlayer);
        // Only the overworld gets LevelEvent.Load at start, so another dimension gets it on first
        // entry here. A Minecraft server loads every dimension, and fires the event for each, when
        // it starts.
        boolean newLevel = levels().stream().noneMatch(level -> level.dimension().identifier().toString().equals(id));
        ServerLevel target = server.getLevel(id);
        if (newLevel) {
            post(new LevelEvent.Load(target));
        }
        target.addFreshEntity(serverPlayer);
        post(new LevelEvent.Unload(minecraft.level));
        post(new ClientPlayerNetworkEvent.Clone());
        joinClientLevel(id);
        for (Vehicle vehicle : vehicles) {
            if (!vehicle.unloaded) {
                placeClientCopy(vehicle, false);
            }
        }
        say("Now in " + id + ".");
    }

    /**
     * Minecraft's part of a frame: each entity's culling box and distance check (an IV forwarder
     * that passes both makes IV draw), then the after-opaque stage event, then what was drawn.
     */
    private void frame() {
        LocalPlayer player = minecraft.player;
        boolean firstPerson = minecraft.options.getCameraType() == CameraType.FIRST_PERSON;
        // The third-person camera sits 4 blocks toward positive z whichever way the player faces,
        // whereas Minecraft pulls it back along the view direction and shortens it at walls.
        Vec3 camera = new Vec3(player.getX(), player.getY() + EYE_HEIGHT, player.getZ() + (firstPerson ? 0.0D : 4.0D));
        minecraft.gameRenderer.getMainCamera().setPosition(camera);
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = camera;
        // A fixed 70-degree field of view and 16:9 aspect, where Minecraft uses the FOV option and
        // the window's shape.
        state.cameraRenderState.projectionMatrix = new Matrix4f().perspective((float) Math.toRadians(70.0D), 16.0F / 9.0F, 0.05F, (float) VIEW_DISTANCE);
        PoseStack poseStack = new PoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Culling tests a cube reaching VIEW_DISTANCE around the camera rather than a view frustum
        // as Minecraft does, so entities behind the camera still pass.
        AABB view = new AABB(camera.x, camera.y, camera.z, camera.x, camera.y, camera.z).inflate(VIEW_DISTANCE);

        for (Entity entity : minecraft.level.entitiesForRendering()) {
            AABB box = entity.getBoundingBoxForCulling();
            boolean inView = box.intersects(view);
            boolean inDistance = entity.shouldRenderAtSqrDistance(entity.position().distanceToSqr(camera));
            if (entity instanceof BuilderEntityRenderForwarder || entity instanceof BuilderEntityExisting || entity instanceof BuilderEntityLinkedSeat) {
                say("culling " + entity.getClass().getSimpleName() + " #" + entity.getId() + " box " + box
                        + " in view " + inView + ", distance check " + (inDistance ? "passed" : "failed"));
            }
            if (entity instanceof BuilderEntityRenderForwarder && inView && inDistance) {
                InterfaceRender.renderForwarder(poseStack, buffers, partialTick);
            }
        }
        // Posted once, after the entity pass, with a fresh pose stack; apart from IV's forwarder,
        // no entity draws anything here.
        post(new RenderLevelStageEvent.AfterOpaqueFeatures(poseStack, state));
        buffers.endBatch();
        List<String> drawn = buffers.takeDrawn();
        say(drawn.isEmpty() ? "frame drew nothing" : "frame drew " + drawn.size() + ":");
        drawn.forEach(line -> say("  " + line));
    }

    private static void post(Event event) {
        NeoForge.EVENT_BUS.post(event);
    }

    private void say(String line) {
        System.out.println(line);
    }
}
