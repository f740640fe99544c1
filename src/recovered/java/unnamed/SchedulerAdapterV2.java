/*
 * BaseOptions subtype constructed over the result of ThreadPoolsV2.create().
 */
package unnamed;

public final class SchedulerAdapterV2 extends BaseOptions implements Marker {
  public SchedulerAdapterV2(SchedulerConfigV2 config) {
    super(ThreadPoolsV2.create());
  }
}
