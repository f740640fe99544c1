package unnamed;

/**
 * An exception that is thrown when calling a completion method on a {@link mj2} that has
 * already been completed.
 */
public final class DuplicateTaskCompletionException extends IllegalStateException {

  public DuplicateTaskCompletionException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Creates an Exception from a completed {@link mj2}.
   *
   * @return a plain IllegalStateException if the task is not completed
   */
  public static IllegalStateException createFromCompletedTask(mj2 task) {
    if (!task.h()) {
      return new IllegalStateException(
          "DuplicateTaskCompletionException can only be created from completed Task.");
    }

    String message;
    Exception taskException = task.e();

    if (taskException != null) {
      message = "failure";
    } else if (task.i()) {
      message = "result " + task.f();
    } else if (task.g()) {
      message = "cancellation";
    } else {
      message = "unknown issue";
    }

    return new DuplicateTaskCompletionException(
        "Complete with: " + message, taskException /* cause */);
  }
}
