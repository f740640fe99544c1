/*
 * Call subtype that keeps the delegate passed to its constructor.
 */
package unnamed;

public abstract class DelegatingBase extends Call {
  public final Delegate delegate;
  
  public DelegatingBase(Delegate delegate) {
    this.delegate = delegate;
  }
}
