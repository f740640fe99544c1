/*
 * getValue returns the constructor's int on every call, and dispose releases nothing.
 */
package unnamed;

/**
 * 固定值的 IntValueProvider 实现
 */
public final class FixedValue implements IntValueProvider {
  public final int value;

  public FixedValue(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  @Override
  public void dispose() {
  }
}
