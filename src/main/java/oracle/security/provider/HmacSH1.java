/*
 * Configures the inherited HmacBase with the digest name "SHA1" and adds nothing else.
 */
package oracle.security.provider;

public final class HmacSH1
  extends HmacBase
{
  public HmacSH1()
  {
    super("SHA1");
  }
}
