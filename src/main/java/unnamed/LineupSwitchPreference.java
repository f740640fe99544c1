/*
 * Holds an optional carry hero and an optional trait for a lineup switch, with each value trimmed
 * and blank text turned into null. The factory returns no object at all when both values are
 * blank, while the constructor always builds one, even with both fields null.
 */
package unnamed;

/**
 * Lineup switch preference with an optional carry hero and an optional trait.
 *
 * <p>Blank values are normalized to null; null means "no side-specific requirement".
 */
public final class LineupSwitchPreference {

    public final String carryHero;
    public final String trait;

    public LineupSwitchPreference(String carryHero, String trait) {
        this.carryHero = normalize(carryHero);
        this.trait = normalize(trait);
    }

    /**
     * Returns null when both values are blank. For example, of("  ", null) is null, and of(" Jinx
     * ", "") has carryHero "Jinx" and trait null.
     */
    public static LineupSwitchPreference of(String carryHero, String trait) {
        String carry = normalize(carryHero);
        String preferredTrait = normalize(trait);
        if (carry == null && preferredTrait == null) {
            return null;
        }
        return new LineupSwitchPreference(carry, preferredTrait);
    }

    /**
     * Null, empty and whitespace-only input all give null; any other input is returned trimmed.
     */
    public static String normalize(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public boolean hasCarryHero() {
        return carryHero != null;
    }

    public boolean hasTrait() {
        return trait != null;
    }

    @Override
    public String toString() {
        return "LineupSwitchPreference{carryHero=" + (carryHero == null ? "-" : carryHero)
                + ", trait=" + (trait == null ? "-" : trait) + '}';
    }
}
