/*
 * Always throws an OrtException whose message is the three parts joined with no separators.
 */
package unnamed;

import ai.onnxruntime.OrtException;

public final class OnnxErrors {
  public static void fail(String message, Object object1, Object object2) throws OrtException {
    throw new OrtException((new StringBuilder(message))
        .append(object1)
        .append(object2)
        .toString());
  }
}
