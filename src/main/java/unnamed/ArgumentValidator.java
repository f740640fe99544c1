/*
 * Throws IllegalArgumentException whose message is the template, then the argument, then a closing
 * double quote.
 */
package unnamed;

/**
 * Utilities for argument validation.
 */
public final class ArgumentValidator {
    public static void throwIllegalArgument(String illegalArgExcTemplate, Object argument) {
        throw new IllegalArgumentException(
                new StringBuilder(illegalArgExcTemplate).append(argument).append('"').toString());
    }
}
