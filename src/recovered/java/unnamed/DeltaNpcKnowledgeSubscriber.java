/*
 * Starts its BaseOptions state from the default instance of DetectionOptions.
 */
package unnamed;

public final class DeltaNpcKnowledgeSubscriber extends BaseOptions
        implements BaseOptionsOrBuilder {

    public DeltaNpcKnowledgeSubscriber(DetectionOptionsAccess access) {
        super(DetectionOptions.getDefaultInstance());
    }
}
