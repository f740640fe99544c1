/*
 * Rejects a parallelism level below 1 through ArgumentErrors.fail; 1 and above pass.
 */
package unnamed;

public abstract class ParallelismChecks {
   public static final void checkParallelism(int parallelism) {
      if (parallelism < 1) {
         ArgumentErrors.fail("Expected positive parallelism level, but got ", parallelism);
      }
   }
}
