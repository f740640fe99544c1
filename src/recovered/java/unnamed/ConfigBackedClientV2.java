/*
 * Passes e14.F() to the AbstractBinding constructor and adds no members.
 */
package unnamed;

public final class ConfigBackedClientV2 extends AbstractBinding implements uh4 {
   public ConfigBackedClientV2(c14 accessor) {
      super(e14.F());
   }
}
