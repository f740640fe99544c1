/*
 * Three shared ch2 markers, each built from its own name string.
 */
package unnamed;

public abstract class StateConstants {
    public static final ch2 NULL_STATE = new ch2("NULL");
    public static final ch2 UNINITIALIZED_STATE = new ch2("UNINITIALIZED");
    public static final ch2 DONE_STATE = new ch2("DONE");
}
