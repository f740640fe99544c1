package unnamed;

/**
 * Single-method interface mapping a ModelResult to a MappedResult.
 */
public interface ResultMapper2 {
    MappedResult map(ModelResult modelResult);
}
