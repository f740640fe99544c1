/*
 * Three status colours; all returns a new array of them in declaration order.
 */
package unnamed;

public enum StatusColor {
    GREEN,
    RED,
    NONE;

    public static StatusColor[] all() {
        return new StatusColor[]{GREEN, RED, NONE};
    }
}
