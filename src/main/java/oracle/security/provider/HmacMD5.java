/*
 * Configures the inherited HmacBase with the digest name "MD5" and adds nothing else.
 */
package oracle.security.provider;

public final class HmacMD5
  extends HmacBase
{
  public HmacMD5()
  {
    super("MD5");
  }
}
