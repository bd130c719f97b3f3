package oracle.security.provider;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

/**
 * The checks an engine runs when it is built: the JCE framework must be found, and the engine
 * class must come from the same code source as the provider.
 */
final class ProviderCheck {

    private ProviderCheck() {
    }

    static void checkProvider() {
        ClassLoader loader = ProviderCheck.class.getClassLoader();
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        URL url = (URL) AccessController.doPrivileged(new CipherResourceAction(loader));
        if (url == null) {
            throw new SecurityException("Cannot find the JCE framework");
        }
        // Only a jar: URL is opened; the JDK's own image (jrt:) is taken as it is.
        if (url.getProtocol().equals("jar")) {
            requireEntry(new JarFileFetchAction(url), "javax/crypto/Cipher.class");
        }
    }

    static void checkClass(Class clazz) {
        URL location = location(clazz);
        if (location == null || !location.equals(location(ProviderCheck.class))) {
            throw new SecurityException(clazz.getName() + " is not from this provider");
        }
        // A directory of classes needs nothing more; a jar must hold the class.
        if (!location.getPath().endsWith("/")) {
            try {
                requireEntry(new JarFileAction(new URL("jar:" + location + "!/")),
                        clazz.getName().replace('.', '/') + ".class");
            } catch (MalformedURLException e) {
                throw new SecurityException("Cannot read " + location);
            }
        }
    }

    private static URL location(Class clazz) {
        try {
            return (URL) AccessController.doPrivileged(new CodeSourceLocationAction(clazz));
        } catch (NullPointerException e) { // no code source
            return null;
        }
    }

    private static void requireEntry(PrivilegedExceptionAction action, String entry) {
        try {
            JarFile jar = (JarFile) AccessController.doPrivileged(action);
            if (jar.getJarEntry(entry) == null) {
                throw new SecurityException(entry + " is missing from " + jar.getName());
            }
        } catch (PrivilegedActionException e) {
            throw new SecurityException("Cannot read the jar: " + e.getException());
        }
    }
}
