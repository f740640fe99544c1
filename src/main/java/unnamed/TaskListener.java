/*
 * Callback contract with three no-argument lifecycle hooks: start, stop and dispose.
 */
package unnamed;

public interface TaskListener {
   void start();

   void dispose();

   void stop();
}
