package unnamed;

/** Decides whether a range of text runs right-to-left. */
public interface ok2 {
    boolean isRtl(CharSequence text, int start, int length);
}
