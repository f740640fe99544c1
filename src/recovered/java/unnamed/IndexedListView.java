/*
 * Reads elements from source by index; source's size at construction and the offset go to the nj5
 * constructor.
 */
package unnamed;

public final class IndexedListView extends nj5 {

  public final x66 source;

  public IndexedListView(x66 source, int offset) {
    super(source.size(), offset);
    this.source = source;
  }

  @Override
  public final Object a(int index) {
    return source.get(index);
  }
}
