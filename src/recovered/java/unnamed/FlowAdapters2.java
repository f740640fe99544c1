/*
 * Wraps a publisher or observable source in its adapter type; a null source throws
 * NullPointerException and no adapter is created.
 */
package unnamed;

public abstract class FlowAdapters2 {

    public static final Flow asFlow(PublisherSource publisherSource) {
        if (publisherSource != null) {
            return new PublisherAdapter(publisherSource);
        }
        throw new NullPointerException();
    }

    public static final Observable asObservable(ObservableSource observableSource) {
        if (observableSource != null) {
            return new ObservableAdapter(observableSource);
        }
        throw new NullPointerException();
    }
}
