/*
 * Stand-in for the mod launcher's transforming class loader: loads the mod and every stand-in
 * class itself, passing each through Mixin, and leaves libraries and the boot package to its
 * parent. A new loader per start gives the mod fresh static state.
 */
package standin.boot;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class TransformingClassLoader extends ClassLoader {
    /**
     * Names with these prefixes come from the parent loader, so each such class and its static
     * state is shared by every run in the JVM; other classes, mixins aside, are defined anew by
     * each loader.
     */
    private static final String[] PARENT_PREFIXES = {
            "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.", "org.spongepowered.", "org.objectweb.asm.", "com.google.",
            "org.apache.logging.", "net.neoforged.bus.", "net.jodah.", "org.junit.", "com.electronwill.",
            "org.joml.", "standin.boot."
    };
    private static final String MIXIN_PACKAGE = "com.quavovik.ivrenderfix.mixin.";

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("ivrenderfix-game", parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_PREFIXES) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        if (name.startsWith(MIXIN_PACKAGE)) {
            throw new ClassNotFoundException("Mixin classes are never loaded directly: " + name);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                loaded = defineTransformed(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private Class<?> defineTransformed(String name) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream stream = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (stream == null) {
                throw new ClassNotFoundException(name);
            }
            bytes = stream.readAllBytes();
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
        bytes = transformer.transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }
}
