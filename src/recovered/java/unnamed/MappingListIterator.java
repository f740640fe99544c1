/*
 * A list iterator over a wrapped iterator whose mapElement applies the owning
 * RandomAccessTransformList's function to an element.
 */
package unnamed;

import java.util.ListIterator;

public final class MappingListIterator extends TransformingListIterator {
    public final RandomAccessTransformList mapper;

    public MappingListIterator(RandomAccessTransformList list, ListIterator wrapped) {
        super(wrapped);
        this.mapper = list;
    }

    @Override
    public final Object mapElement(Object object) {
        return mapper.function.apply(object);
    }
}
