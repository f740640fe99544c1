/*
 * Writes the items of an iterator into a StringBuilder, with a fixed separator of a comma, a
 * newline and two spaces between them.
 */
package unnamed;

import java.util.Iterator;
import java.util.Objects;

public final class Joiner {
    public final String separator;

    // The separator is fixed; the argument is ignored.
    public Joiner(String separator) {
        this.separator = ",\n  ";
    }

    public static Joiner of(String separator) {
        return new Joiner(",\n  ");
    }

    public static String separatorOf(Joiner joiner) {
        return joiner.separator;
    }

    public static final CharSequence toCharSequence(Object value) {
        Objects.requireNonNull(value);
        return value instanceof CharSequence ? (CharSequence) value : value.toString();
    }


    /**
     * Items a, b and c give "a,\n  b,\n  c". An empty iterator leaves sb unchanged, and a null
     * item makes requireNonNull throw after the earlier items were already appended.
     */
    public final StringBuilder appendTo(StringBuilder sb, Iterator<?> it) {
        if (it.hasNext()) {
            sb.append(toCharSequence(it.next()));
            while (it.hasNext()) {
                sb.append((CharSequence) separator);
                sb.append(toCharSequence(it.next()));
            }
        }
        return sb;
    }



}
