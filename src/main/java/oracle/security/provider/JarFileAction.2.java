package oracle.security.provider;

import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

final class JarFileAction implements PrivilegedExceptionAction {
    private final URL url;
 
    public Object run() throws Exception {
        return ((JarURLConnection)url.openConnection()).getJarFile();
    }   
 
    JarFileAction(URL url) {
        this.url = url;
    }
}
