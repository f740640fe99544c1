package unnamed;

public abstract class ResourceIds {
    /**
     * Public and non-final, so any code can reassign it at runtime.
     */
    public static int resourceId = 2131230929;
}
