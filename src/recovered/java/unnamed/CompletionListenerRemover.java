/*
 * When called with a task, removes this token from the collection returned by g63.b for the owner;
 * the task argument is not used.
 */
package unnamed;

public final class CompletionListenerRemover implements ke1 {

  public final g63 owner;
  public final oj2 token;

  public CompletionListenerRemover(
      g63 owner, oj2 token) {
    this.owner = owner;
    this.token = token;
  }

  @Override
  public final void a(mj2 task) {
    g63.b(this.owner).remove(this.token);
  }
}
