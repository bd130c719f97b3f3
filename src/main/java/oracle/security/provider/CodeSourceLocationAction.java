/*
 * Returns the code source location from the given class's protection domain, run as a privileged
 * action.
 */
package oracle.security.provider;

import java.security.PrivilegedAction;

final class CodeSourceLocationAction implements PrivilegedAction {
    private final Class clazz;

    public Object run() {
	return clazz.getProtectionDomain().getCodeSource().getLocation();
    }

    CodeSourceLocationAction(Class clazz) {
	this.clazz = clazz;
    }
}
