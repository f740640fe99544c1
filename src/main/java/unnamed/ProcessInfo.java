package unnamed;

import android.app.Application;

/** Returns information about the current process. */
public final class ProcessInfo {

  public static final ProcessInfo INSTANCE = new ProcessInfo();

  /** Returns the name of the current process. */
  public final String getProcessName() {
    String name = Application.getProcessName();
    return name;
  }
}
