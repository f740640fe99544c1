/*
 * Abstract writer of long and object values into a target, with two shared subclass instances.
 * getFallbackInstance returns the unmodifiable-list one, and getUnsafeInstance returns the
 * reusable-list one.
 */
package unnamed;

public abstract class FieldAccessor {

  public static final FieldAccessor enumMutableField = new UnmodifiableListFieldSchema(null);
  public static final FieldAccessor enumReusableField = new ReusableListFieldSchema(null);

  public static FieldAccessor getFallbackInstance() {
    return enumMutableField;
  }

  public static FieldAccessor getUnsafeInstance() {
    return enumReusableField;
  }

  public FieldAccessor() {}

  // Constructor reached by subclasses through a marker argument.
  public FieldAccessor(FieldAccessorTag tag) {
    // The tag is ignored, so this builds the same object as the no-argument constructor.
    this();
  }

  public abstract void putLong(Object target, long value);

  public abstract void putObject(Object target, Object value, long offset);
}
