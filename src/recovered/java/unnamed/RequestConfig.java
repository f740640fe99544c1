/*
 * Carries a request name and an enabled flag. They are copied from save-dialog options, or left as
 * null and false by the no-argument constructor.
 */
package unnamed;

public final class RequestConfig {
    public String name;
    public Boolean enabled = false;

    public RequestConfig(SaveDialogOptions options) {
        SaveDialogOptions.getConsumerPackage(options);
        this.enabled = SaveDialogOptions.getForceSaveDialog(options);
        this.name = SaveDialogOptions.getLogSessionId(options);
    }

    public final RequestConfig withName(String name) {
        this.name = name;
        // Returns this so calls can be chained.
        return this;
    }

    public RequestConfig() {}
}
