package unnamed;

/**
 * A markup format with per-stage formatting hooks. Every hook has a no-op default.
 */
public interface MarkupFormatter {

    /**
     * Returns a label for this format.
     *
     * @return A short, human-readable label.
     */
    String getLabel(ChatRequest request);

    /**
     * Returns the formatter name.
     */
    String getFormatName();

    /**
     * Returns the formatting options for the given request.
     *
     * @param request The active request.
     * @return {@link FormatOptions#DEFAULT} unless overridden.
     */
    default FormatOptions getOptions(ChatRequest request) {
        return FormatOptions.DEFAULT;
    }

    /**
     * Appends opening content.
     *
     * @param builder The output buffer.
     * @param request The active request.
     */
    default void appendStart(StringBuilder builder, ChatRequest request) {
    }

    /**
     * Appends closing content.
     *
     * @param builder The output buffer.
     * @param request The active request.
     */
    default void appendEnd(StringBuilder builder, ChatRequest request) {
    }

    /**
     * Appends opening tag content for a node.
     */
    default void appendOpen(StringBuilder builder, ChatRequest request) {
    }

    /**
     * Appends closing tag content for a node.
     */
    default void appendClose(StringBuilder builder, ChatRequest request) {
    }

    /**
     * Returns the markup tag name for this node, or null when no tag is needed.
     */
    default String getTagName(ChatRequest request) {
        return null;
    }

    /**
     * Returns the link URL, if any.
     */
    default String getLinkUrl(ChatRequest request) {
        return null;
    }

    /**
     * The game's own answer, or null when it has none and the question goes on to the LLM.
     */
    default String localReply(ChatRequest request) {
        return getLabel(request);
    }

    /**
     * A reply that stands in for the question (asking back when it is unclear), or null.
     */
    default String replyOverride(ChatRequest request) {
        return formatLinkPlaceholder(request);
    }

    default String formatLinkPlaceholder(ChatRequest request) {
        return null;
    }

    /**
     * The reply for when the cloud fails, or null.
     */
    default String getFallbackReply(ChatRequest request) {
        return getTagName(request);
    }

    /**
     * Formats a link with explicit URL and text segments.
     *
     * @return formatted link or null to fall back to default formatting.
     */
    default String formatLink(String url, String trimmedInner, String innerNoPlaceholders) {
        return null;
    }

    /**
     * Escapes text.
     *
     * @return escaped text or null to use default escaping.
     */
    default String escapeText(String text) {
        return null;
    }

    /**
     * Unescapes text.
     *
     * @return unescaped text or null to use default handling.
     */
    default String unescapeText(String text) {
        return null;
    }

    /**
     * Appends formatter-specific content for line breaks.
     *
     * @param builder The output buffer.
     * @param request The active request.
     */
    default void appendBreak(StringBuilder builder, ChatRequest request) {
    }

    /**
     * Appends formatter-specific content for list items.
     *
     * @param builder The output buffer.
     * @param request The active request.
     */
    default void appendItem(StringBuilder builder, ChatRequest request) {
    }

    /**
     * Returns true when consecutive tags with the same URL should merge.
     *
     * @param firstUrl The URL for the preceding tag or link.
     * @param lastUrl  The URL for the tag or link to append.
     * @return true by default.
     */
    default boolean isSameTarget(String firstUrl, String lastUrl) {
        return true;
    }

    /**
     * Immutable formatting options.
     */
    final class FormatOptions {
        public static final FormatOptions DEFAULT =
            new FormatOptions(false, false, false, false, false);

        public final boolean includeGameContext;
        public final boolean includeDomainKnowledge;
        public final boolean includeChoiceCandidates;
        public final boolean includeLatestShortMemory;
        public final boolean includeRecentDialog;

        public FormatOptions(
            boolean includeGameContext,
            boolean includeDomainKnowledge,
            boolean includeChoiceCandidates,
            boolean includeLatestShortMemory,
            boolean includeRecentDialog
        ) {
            this.includeGameContext = includeGameContext;
            this.includeDomainKnowledge = includeDomainKnowledge;
            this.includeChoiceCandidates = includeChoiceCandidates;
            this.includeLatestShortMemory = includeLatestShortMemory;
            this.includeRecentDialog = includeRecentDialog;
        }
    }
}
