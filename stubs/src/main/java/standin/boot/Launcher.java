/*
 * Stand-in host launcher (not NeoForge's): does what NeoForge's loader and Minecraft's main do for
 * this mod and no more. It bootstraps Mixin with StandinMixinService, then starts the game host in
 * a fresh TransformingClassLoader so the mod's mixins are applied to the stand-in classes.
 */
package standin.boot;

import java.io.InputStream;
import java.nio.file.Path;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {
    private static final String MIXIN_CONFIG = "ivrenderfix.mixins.json";
    private static MixinEnvironment.Side bootedSide;
    private static IMixinTransformer transformer;

    private Launcher() {
    }

    /**
     * Arguments: {@code client|server [runDir] [--iv=VERSION|--iv=absent]}.
     */
    public static void main(String[] args) throws Exception {
        String side = args.length > 0 ? args[0] : "client";
        Path runDir = Path.of("run");
        String ivVersion = "25.0.0";
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--iv=")) {
                ivVersion = args[i].substring("--iv=".length());
            } else {
                runDir = Path.of(args[i]);
            }
        }
        run(side, runDir, ivVersion, System.in);
    }

    /**
     * Starts one game on its own class loader and returns when its input ends or says quit. The
     * side is fixed for the JVM once Mixin is booted.
     */
    public static synchronized void run(String side, Path runDir, String ivVersion, InputStream input) throws Exception {
        boolean client = !"server".equals(side);
        boot(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        TransformingClassLoader loader = new TransformingClassLoader(Launcher.class.getClassLoader(), transformer);
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Class<?> host = Class.forName("standin.game.GameHost", true, loader);
            host.getMethod("run", boolean.class, Path.class, String.class, InputStream.class)
                    .invoke(null, client, runDir.toAbsolutePath(), ivVersion, input);
        } catch (java.lang.reflect.InvocationTargetException exception) {
            throw exception.getCause() instanceof Exception cause ? cause : exception;
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static void boot(MixinEnvironment.Side side) {
        if (bootedSide != null) {
            if (bootedSide != side) {
                throw new IllegalStateException("Mixin is already booted for side " + bootedSide + " in this JVM");
            }
            return;
        }
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(side);
        Mixins.addConfiguration(MIXIN_CONFIG);
        StandinMixinService.enterDefaultPhase();
        transformer = StandinMixinService.createTransformer();
        bootedSide = side;
    }
}
