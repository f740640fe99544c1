package unnamed;

/**
 * {@code IndexedCollectionView} creates an indexed view of a collection. The view does not create a
 * copy of the collection but operates on the provided one.
 */
public final class IndexedCollectionView extends z44 {

  public final g54 source;

  /**
   * Create an indexed view on the provided collection.
   *
   * @param source Collection wrapped by the view.
   */
  public IndexedCollectionView(g54 source, int offset) {
    super(source.size(), offset);
    this.source = source;
  }

  @Override
  public final Object a(int index) {
    return source.get(index);
  }
}
