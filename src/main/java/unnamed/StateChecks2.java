/*
 * checkState always throws IllegalStateException; its message is the template followed directly by
 * both arguments, with no placeholder substitution.
 */
package unnamed;

public final class StateChecks2 {

    public static void checkState(String errorMessageTemplate, Object errorMessageArg1, Object errorMessageArg2) {
        String throwable = new StringBuilder(errorMessageTemplate)
                .append(errorMessageArg1)
                .append(errorMessageArg2)
                .toString();
        throw new IllegalStateException(throwable);
    }
}
