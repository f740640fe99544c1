/*
 * Holds one mutable static string resource id.
 */
package unnamed;

public abstract class StringResourceIds {
   public static int stringResourceId = 2131755038;
}
