/*
 * Opens the URL's connection and returns its jar file as a privileged action, so a caller can run
 * it under AccessController.doPrivileged.
 */
package oracle.security.provider;

import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivilegedExceptionAction;

final class JarFileAction
  implements PrivilegedExceptionAction
{
  private final URL url;
  
  public Object run()
    throws Exception
  {
    URLConnection uc = url.openConnection();

    return ((JarURLConnection)uc).getJarFile();
  }

  public JarFileAction(URL url) {
    this.url = url;
  }
}
