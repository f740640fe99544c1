/*
 * Declares a predicate that tests an object against a marker-typed token.
 */
package unnamed;

public interface Filter {
  boolean accepts(Object context, Token encoding);

  interface Token {}
}
