package unnamed;

/** Joins the string form of each item with a separator (String.join for lists of any element type). */
public final class ListJoiner {
    private ListJoiner() {
    }

    public static String join(CharSequence separator, Iterable<?> items) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                builder.append(separator);
            }
            builder.append(item);
            first = false;
        }
        return builder.toString();
    }
}
