package unnamed;

public final class StateChecks {
  public static void failWith(String str, Object obj) {
    StringBuilder sb = new StringBuilder(str);
    sb.append(obj);
    throw new IllegalStateException(sb.toString());
  }
}
