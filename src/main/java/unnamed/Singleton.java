/*
 * Holds one lazily created shared instance.
 */
package unnamed;

public final class Singleton {
  public static Singleton instance;

  /**
   * Synchronized, so concurrent first calls still create only one object.
   */
  public static synchronized Singleton getInstance() {
    if (instance==null) {
      instance = new Singleton();
    }
    return instance;
  }
}
