/*
 * Exposes one static int, texttitle, which is set to a fixed value when the class loads.
 */
package unnamed;

public abstract class DimenIds {
  public static int texttitle;

  static {
    DimenIds.texttitle = 2131296458;
  }
}
