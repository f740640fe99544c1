/*
 * Holds a non-null byte array as a resource whose size is the array length.
 */
package unnamed;

/**
 * A {@link unnamed.Resource} wrapping a byte array.
 */
public class ByteArrayResource implements Resource {
  public final byte[] data;

  public ByteArrayResource(byte[] data) {
    this.data = Checks2.requireNonNull(data);
  }

  @Override
  public Class getResourceClass() {
    return byte[].class;
  }

  @Override
  public byte[] get() {
    return data;
  }

  @Override
  public int getSize() {
    return data.length;
  }

  @Override
  public void recycle() {
    // Do nothing.
  }
}
