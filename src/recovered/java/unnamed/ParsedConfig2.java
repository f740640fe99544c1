/*
 * Snapshot of eleven settings read once from a ConfigBuilder2 through its static accessors when
 * the object is constructed.
 */
package unnamed;

public final class ParsedConfig2 {
    public final String status;
    public final String enabled;
    public final String flagged;
    public final String visible;
    public final ConfigStatus priority;
    public final String limit;
    public final Boolean name;
    public final Boolean title;
    public final Boolean subtitle;
    public final Integer summary;
    public final Integer description;

    /**
     * Each field is filled from the ConfigBuilder2 accessor of the same name, in declaration
     * order.
     */
    public ParsedConfig2(ConfigBuilder2 builder, ConfigContext context) {
        this.status = ConfigBuilder2.statusOf(builder);
        this.enabled = ConfigBuilder2.enabledOf(builder);
        this.flagged = ConfigBuilder2.flaggedOf(builder);
        this.visible = ConfigBuilder2.visibleOf(builder);
        this.priority = ConfigBuilder2.priorityOf(builder);
        this.limit = ConfigBuilder2.limitOf(builder);
        this.name = ConfigBuilder2.nameOf(builder);
        this.title = ConfigBuilder2.titleOf(builder);
        this.subtitle = ConfigBuilder2.subtitleOf(builder);
        this.summary = ConfigBuilder2.summaryOf(builder);
        this.description = ConfigBuilder2.descriptionOf(builder);
    }

    /**
     * Getter names differ from the fields they return: getName gives status, getTitle enabled,
     * getSubtitle limit, getSummary flagged, getDescription visible, getEnabled name, getVisible
     * title, getFlagged subtitle, getStatus priority, getPriority summary and getLimit
     * description.
     */
    public final String getName() { return status; }
    public final String getTitle() { return enabled; }
    public final String getSubtitle() { return limit; }
    public final String getSummary() { return flagged; }
    public final String getDescription() { return visible; }
    public final Boolean getEnabled() { return name; }
    public final Boolean getVisible() { return title; }
    public final Boolean getFlagged() { return subtitle; }
    public final ConfigStatus getStatus() { return priority; }
    public final Integer getPriority() { return summary; }
    public final Integer getLimit() { return description; }
}
