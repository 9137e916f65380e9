package com.zalnodor.balance.core.model;

/**
 * A repository entry: a category or a provider, as the repository table and catalog XML hold it.
 */
public class Settings2 {

    /** Where a provider's XML comes from. */
    public enum Location2 {
        internal, assets, xml, sd
    }

    private String name;           // repository_id
    private String iconPath;       // repository_name (display name)
    private String displayName;    // repository_md5
    private String path;           // repository_parent_id
    private String url;            // repository_repo_id
    private String summary;        // repository_xml (file name)
    private String description;    // repository_icon
    private int priority;          // repository_order
    private int sortOrder;         // repository_flag (1 = SD override)
    private long timestamp;
    private Location2 account;     // repository_type

    public Settings2() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Location2 getAccount() {
        return account;
    }

    public void setAccount(Location2 account) {
        this.account = account;
    }
}
