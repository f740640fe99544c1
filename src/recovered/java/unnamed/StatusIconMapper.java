/*
 * Maps an authentication status to the array of icons shown for it, keyed on the status code.
 */
package unnamed;

public abstract class StatusIconMapper {

    public static StatusIcon[] iconsFor(AuthStatus status) {
        // An empty status returns the shared StatusIcons.EMPTY; every other case builds a new
        // one-element array.
        if (status.isEmpty()) {
            return StatusIcons.EMPTY;
        }
        switch (status.getCode()) {
            case 2:
                return new StatusIcon[]{StatusIcons.AS_TWO};
            case 3:
                return new StatusIcon[]{StatusIcons.AS_THREE};
            case 4:
                return new StatusIcon[]{StatusIcons.AS_FOUR};
            case 5:
                return new StatusIcon[]{StatusIcons.AS_FIVE};
            // Codes 6, 7 and 8 all share the INCOMPLETE icon; codes outside 2–8, such as 0 or 9,
            // get DEFAULT.
            case 6:
            case 7:
            case 8:
                return new StatusIcon[]{StatusIcons.INCOMPLETE};
            default:
                return new StatusIcon[]{StatusIcons.DEFAULT};
        }
    }
}
