/*
 * BaseOptions subtype constructed over the result of ThreadPools.create().
 */
package unnamed;

public final class SchedulerAdapter extends BaseOptions implements Marker {
  public SchedulerAdapter(SchedulerConfig config) {
    super(ThreadPools.create());
  }
}
