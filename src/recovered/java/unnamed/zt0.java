/*
 * Container mapping property names to wt0 values in an lx0 map. A null value is never stored; the
 * shared yt0.a placeholder goes in instead. The typed setters wrap strings, booleans and numbers
 * in cu0 and then go through v. f copies deeply by calling f on each child, and equality and hash
 * code depend only on the map.
 */
package unnamed;

import java.util.Map;
import java.util.Set;

public final class zt0 extends wt0 {
  public final lx0 a = new lx0(false);

  public void C(String property, String value) {
    v(property, value == null ? yt0.a : new cu0(value));
  }

  @Override public zt0 f() {
    zt0 result = new zt0();
    for (Map.Entry entry : (Set<Map.Entry>) a.entrySet()) {
      result.v((String) entry.getKey(), ((wt0) entry.getValue()).f());
    }
    return result;
  }

  public Set F() {
    return a.entrySet();
  }

  public wt0 G(String property) {
    return (wt0) a.get(property);
  }

  public rt0 I(String property) {
    return (rt0) a.get(property);
  }

  public zt0 K(String property) {
    return (zt0) a.get(property);
  }

  public boolean L(String property) {
    return a.containsKey(property);
  }

  public wt0 N(String property) {
    return (wt0) a.remove(property);
  }

  @Override public boolean equals(Object object) {
    return (object == this) || (object instanceof zt0
        && ((zt0) object).a.equals(a));
  }

  @Override public int hashCode() {
    return a.hashCode();
  }

  public void v(String property, wt0 value) {
    a.put(property, value == null ? yt0.a : value);
  }

  public void x(String property, Boolean value) {
    v(property, value == null ? yt0.a : new cu0(value));
  }

  public void z(String property, Number value) {
    v(property, value == null ? yt0.a : new cu0(value));
  }
}
