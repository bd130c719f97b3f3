/*
 * Looks up the Cipher class file as a resource of the given class loader, inside a privileged
 * block.
 */
package oracle.security.provider;

import java.security.PrivilegedAction;

final class CipherResourceAction implements PrivilegedAction {
    private final ClassLoader loader;

    public Object run() {
	return loader.getResource("javax/crypto/Cipher.class");
    }

    CipherResourceAction(ClassLoader loader) {
	this.loader = loader;
    }
}
