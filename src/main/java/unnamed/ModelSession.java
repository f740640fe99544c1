/*
 * Describes one supported game by its package name, display title, frame plugin class and overlay
 * panel class. It can be built directly or through the Builder, whose chained setters collect the
 * same four values. build passes them straight to the constructor. The session's fields are final,
 * so a built session never changes.
 */
package unnamed;

/**
 * One supported game: its package, the title shown for it, the plugin that reads its frames and the
 * overlay panel shown over it. Built once per package in App.registerGameProfiles.
 */
public final class ModelSession {
    public final String packageName;
    public final String title;
    public final Class pluginClass;
    public final Class panelClass;

    public ModelSession(String packageName, String title, Class pluginClass, Class panelClass) {
        this.packageName = packageName;
        this.title = title;
        this.pluginClass = pluginClass;
        this.panelClass = panelClass;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDisplayName() {
        return title;
    }

    public Class getPluginClass() {
        return pluginClass;
    }

    public Class getPanelClass() {
        return panelClass;
    }

    /**
     * Builder fields are public and can be changed between builds. Each build makes a new session
     * from the current values, so one builder can produce several sessions.
     */
    public static final class Builder {
        public String packageName;
        public String title;
        public Class pluginClass;
        public Class panelClass;

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPluginClass(Class pluginClass) {
            this.pluginClass = pluginClass;
            return this;
        }

        public Builder setPanelClass(Class panelClass) {
            this.panelClass = panelClass;
            return this;
        }

        /**
         * No field is required: any setter not called leaves that field null in the session.
         */
        public ModelSession build() {
            return new ModelSession(packageName, title, pluginClass, panelClass);
        }
    }
}
