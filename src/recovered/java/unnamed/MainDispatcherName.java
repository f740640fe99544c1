/*
 * Names a dispatcher by identity. It compares this object with the instance returned by o30.c()
 * and with that instance's immediate variant.
 */
package unnamed;

public abstract class MainDispatcherName extends fq {

    /**
     * Returns "Dispatchers.Main" if this is o30.c() itself, and "Dispatchers.Main.immediate" if
     * this is that object's immediate variant. Otherwise it returns null. An
     * UnsupportedOperationException from getImmediate counts as having no immediate variant.
     */
    public final String dispatcherName() {
        String result;
        MainDispatcherName main;
        result = null;
        main = o30.c();
        if (this != main) {
            MainDispatcherName immediate;
            try {
                immediate = main.getImmediate();
            }
            catch (UnsupportedOperationException ignored) {
                immediate = null;
            }
            if (this == immediate) {
                return "Dispatchers.Main.immediate";
            }
        } else {
            return "Dispatchers.Main";
        }
        return result;
    }

    public abstract MainDispatcherName getImmediate();
}
