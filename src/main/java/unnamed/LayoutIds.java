package unnamed;

public abstract class LayoutIds {
    public static int layoutId = 2130968911;
}
