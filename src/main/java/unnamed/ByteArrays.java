/*
 * Joins any number of byte arrays, in argument order, into one newly allocated array.
 */
package unnamed;

public abstract class ByteArrays {

  public static byte[] concat(byte[]... arrays) {
    // The first pass sums the lengths so the result is sized exactly before any copying.
    int i = 0;
    for (int j = 0; j < arrays.length; j++)
      i += arrays[j].length; 
    byte[] result = new byte[i];
    int k = 0;
    for (int m = 0; m < arrays.length; m++) {
      byte[] array = arrays[m];
      int count = array.length;
      System.arraycopy(array, 0, result, k, count);
      // k is the write offset; it advances by each array's length, so inputs land back to back.
      k += count;
    } 
    return result;
  }
}
