/*
 * Immutable holder of three results copied from a ResultBundleBuilder through its static accessors
 * when constructed; the getters return those fields unchanged.
 */
package unnamed;

public final class ResultBundle {
    public final ParsedConfig2 primary;
    public final EventCode secondary;
    public final ResultPart tertiary;

    public ResultBundle(ResultBundleBuilder builder, ResultBundleToken overlay) {
        this.primary = ResultBundleBuilder.primaryOf(builder);
        this.secondary = ResultBundleBuilder.secondaryOf(builder);
        this.tertiary = ResultBundleBuilder.tertiaryOf(builder);
    }

    public final ResultPart getTertiary() {
        return this.tertiary;
    }

    public final EventCode getSecondary() {
        return this.secondary;
    }

    public final ParsedConfig2 getPrimary() {
        return this.primary;
    }
}
