/*
 * Single-method callback that receives a uuid string together with an sc0 result.
 */
package unnamed;

public interface ResultCallback4 {
   void onResult(String uuid, sc0 result);
}
