/*
 * Abstract mapper with a test for whether an object is accepted and a method that extracts
 * Disposable items from an item.
 */
package unnamed;

public abstract class ResultMapper {
    public abstract boolean accepts(Object obj);

    public abstract Disposable[] extract(Object item);
}
