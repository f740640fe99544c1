/*
 * Final BaseSetBuilder with a static factory; add defers unchanged to the base class.
 */
package unnamed;

public final class DefaultSetBuilder extends BaseSetBuilder {

    public static DefaultSetBuilder create() {
        return new DefaultSetBuilder();
    }

    @Override
    public boolean add(Object element) {
        return super.add(element);
    }
}
