/*
 * Describes a numbered, comparable field with a descriptor and flags for being enabled and having
 * a value.
 */
package unnamed;

public interface ProtoField extends Comparable {

  int getNumber();

  boolean isEnabled();

  ProtoDescriptor getDescriptor();

  boolean hasValue();
}
