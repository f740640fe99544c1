package unnamed;

import java.util.concurrent.Executor;

public class DirectExecutor implements Executor {

    /* Executes a runnable directly on the current thread. */

    @Override
    public void execute(Runnable r) {
        r.run();
    }
}
