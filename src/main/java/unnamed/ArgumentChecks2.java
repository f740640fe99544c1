/*
 * checkArgument always throws IllegalArgumentException; its message is the template with the
 * argument appended, not substituted into it.
 */
package unnamed;

public final class ArgumentChecks2 {
    public static void checkArgument(String errorMessageTemplate, Object errorMessageArg) {
        String message = new StringBuilder(errorMessageTemplate).append(errorMessageArg).toString();
        throw new IllegalArgumentException(message);
    }
}
