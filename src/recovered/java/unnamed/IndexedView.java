/*
 * View over an IndexedMap whose valueAt builds a new TableEntry for the given index on each call.
 */
package unnamed;

public final class IndexedView extends MapIteratorBase {
  public final IndexedMap multimap;

  public IndexedView(IndexedMap multimap) {
    super(multimap, null);
    this.multimap = multimap;
  }

  @Override
  public final Object valueAt(int i) {
    return new TableEntry(this.multimap, i);
  }
}
