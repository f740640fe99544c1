package unnamed;

public abstract class ViewIds {
    public static int toolbarId = 2131296543;
    public static int contentId = 2131296864;
    public static int footerId = 2131297045;
}
