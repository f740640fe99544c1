/*
 * Passes e04.F() to the AbstractBinding constructor and adds no members.
 */
package unnamed;

public final class ConfigBackedClient extends AbstractBinding implements uh4 {
   public ConfigBackedClient(c04 accessor) {
      super(e04.F());
   }
}
