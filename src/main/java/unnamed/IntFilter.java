package unnamed;

/**
 * Decides whether an integer is accepted.
 */
public interface IntFilter {

    boolean accepts(int integer);
}
