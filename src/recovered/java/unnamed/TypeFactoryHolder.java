/*
 * Holds a shared Factory that makes a new wrapper of the same kind as a sample object. A
 * PrimitiveWrapper sample gives a new PrimitiveWrapper and a MapWrapper sample gives a new
 * MapWrapper, each built from the given exception and string. Any other sample, null included,
 * throws TypeException, and the static create method delegates to a given factory.
 */
package unnamed;

public abstract class TypeFactoryHolder {
  public static final Factory FACTORY = new Factory();
  public static final class Factory {
    public Factory() {}

    public static final Object create(Factory factory, CredentialException credentialException, String str, Object obj) throws TypeException {
      return factory.createField(credentialException, str, obj);
    }

    public final Object createField(CredentialException credentialException, String str, Object obj) throws TypeException {
      if (obj instanceof PrimitiveWrapper) {
        return new PrimitiveWrapper(credentialException, str);
      } else if (obj instanceof MapWrapper) {
        return new MapWrapper(credentialException, str);
      } else {
        throw new TypeException();
      }
    }
  }
}
