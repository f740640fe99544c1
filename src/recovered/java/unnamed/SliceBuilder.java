/*
 * Chained policy and limit setters plus byte reading, a description and a size.
 */
package unnamed;

public interface SliceBuilder {
    byte[] readBytes(int count, boolean flag);

    SliceBuilder withPolicy(Policy policy);

    String describe();

    SliceBuilder withLimit(Limit limit);

    int getSize();
}
