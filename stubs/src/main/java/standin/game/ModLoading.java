/*
 * Stand-in for FML's mod loading (not its code): reads neoforge.mods.toml, fills ModList, finds the
 * @Mod class and constructs it with its mod bus and container.
 */
package standin.game;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModInfo;
import net.neoforged.fml.ModList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

final class ModLoading {
    /**
     * These versions are fixed here rather than taken from the installed NeoForge and Minecraft.
     */
    static final String NEOFORGE_VERSION = "26.1.0.1";
    static final String MINECRAFT_VERSION = "26.1";
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private ModLoading() {
    }

    /**
     * IV counts as installed unless its version is "absent".
     */
    static void loadMods(ClassLoader loader, String ivVersion) throws Exception {
        URL toml = loader.getResource(MODS_TOML);
        Config mod;
        try (InputStream stream = toml.openStream()) {
            Config config = TomlFormat.instance().createParser().parse(new InputStreamReader(stream, StandardCharsets.UTF_8));
            List<Config> mods = config.get("mods");
            // Only the first mods entry is read. FML loads every mod that a mods.toml declares.
            mod = mods.get(0);
        }
        String modId = mod.get("modId");
        ModContainer container = new ModContainer(new ModInfo(modId, mod.get("version")));
        List<ModContainer> containers = new ArrayList<>(List.of(container,
                new ModContainer(new ModInfo("neoforge", NEOFORGE_VERSION)),
                new ModContainer(new ModInfo("minecraft", MINECRAFT_VERSION))));
        if (!"absent".equals(ivVersion)) {
            containers.add(new ModContainer(new ModInfo("mts", ivVersion)));
        }
        ModList.set(containers);

        Class<?> modClass = Class.forName(findModClass(toml, modId), true, loader);
        IEventBus modBus = BusBuilder.builder().build();
        // Only a constructor taking exactly (IEventBus, ModContainer) in that order is looked up.
        // FML also accepts other parameter sets and orders.
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
    }

    /**
     * Looks through the classes beside the mods.toml, in a folder or a jar, for @Mod(modId).
     */
    private static String findModClass(URL toml, String modId) throws Exception {
        URI uri = toml.toURI();
        Path root;
        if ("jar".equals(uri.getScheme())) {
            try {
                root = FileSystems.getFileSystem(uri).getPath("/");
            } catch (FileSystemNotFoundException notOpen) {
                root = FileSystems.newFileSystem(uri, Map.of()).getPath("/");
            }
        } else {
            root = Path.of(uri).getParent().getParent();
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String found = modIdOf(Files.readAllBytes(file));
                if (modId.equals(found)) {
                    return root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                }
            }
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class found");
    }

    private static String modIdOf(byte[] bytes) {
        String[] modId = new String[1];
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!"Lnet/neoforged/fml/common/Mod;".equals(descriptor)) {
                    return null;
                }
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        modId[0] = String.valueOf(value);
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        return modId[0];
    }
}
