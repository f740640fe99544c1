/*
 * Joins the sequences with the separator between neighbours, so ["a","b","c"] with "," gives
 * "a,b,c". An empty array gives an empty string, and a null element is appended as "null".
 */
package unnamed;

public abstract class StringJoiner {
    public static String join(CharSequence charSequence, CharSequence[] charSequenceArr) {
        StringBuilder sb = new StringBuilder();
        if (charSequenceArr.length > 0) {
            sb.append(charSequenceArr[0]);
            for (int i = 1; i < charSequenceArr.length; i++) {
                sb.append(charSequence);
                sb.append(charSequenceArr[i]);
            }
        }
        return sb.toString();
    }
}
