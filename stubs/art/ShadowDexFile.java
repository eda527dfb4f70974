package art;

import dalvik.system.DexFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device runtime (ART) that defines a plugin's classes from its package, which
 * Robolectric lacks: a shadow of dalvik.system.DexFile that reads the package as a zip of plain
 * .class entries. It serves DexClassLoader and DexFile.loadDex alike.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

    @RealObject
    private DexFile realDexFile;

    /** The names of the classes in the package. */
    @Implementation
    protected Enumeration<String> entries() {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(realDexFile.getName())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                String entry = e.nextElement().getName();
                if (entry.endsWith(".class")) {
                    names.add(entry.substring(0, entry.length() - ".class".length()).replace('/', '.'));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Collections.enumeration(names);
    }

    /**
     * Defines the class from the package's .class entry in the given loader; a class that loader
     * already holds is returned as it is, and null if the package has no such class.
     */
    @Implementation
    protected static Class<?> defineClassNative(String name, ClassLoader loader, Object cookie, DexFile dexFile)
            throws ClassNotFoundException {
        String className = name.replace('/', '.');
        try (ZipFile zip = new ZipFile(dexFile.getName())) {
            ZipEntry entry = zip.getEntry(className.replace('.', '/') + ".class");
            if (entry == null) {
                return null;
            }
            byte[] bytes = zip.getInputStream(entry).readAllBytes();
            synchronized (loader) {
                Method findLoaded = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
                findLoaded.setAccessible(true);
                Class<?> loaded = (Class<?>) findLoaded.invoke(loader, className);
                if (loaded != null) {
                    return loaded;
                }
                Method define = ClassLoader.class.getDeclaredMethod("defineClass",
                        String.class, byte[].class, int.class, int.class);
                define.setAccessible(true);
                return (Class<?>) define.invoke(loader, className, bytes, 0, bytes.length);
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new ClassNotFoundException(className, e);
        }
    }
}
