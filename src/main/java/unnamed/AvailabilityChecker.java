/*
 * Single-method contract reporting, as a boolean, whether something is available.
 */
package unnamed;

public interface AvailabilityChecker {
    boolean isAvailable();
}
