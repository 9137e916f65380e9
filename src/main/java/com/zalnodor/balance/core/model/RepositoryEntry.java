/*
 * Mutable holder for one catalog entry, either a category or a provider. It keeps the parent,
 * repository, XML file name, icon, order, flag, timestamp and source location. Every field stays
 * at its Java default until it is set, so type is null on a new entry.
 */
package com.zalnodor.balance.core.model;

/**
 * A repository entry: a category or a provider, as the repository table and catalog XML hold it.
 */
public class RepositoryEntry {

    /** Where a provider's XML comes from. */
    public enum Location {
        /**
         * Constant names are lowercase, so Location.valueOf accepts only the lowercase text, such
         * as "sd".
         */
        internal, assets, xml, sd
    }

    private String id;
    private String name;
    private String md5;
    private String parentId;
    private String repoId;
    private String xml;            // file name
    private String icon;
    private int order;
    private int flag;              // 1 = SD override
    private long timestamp;
    private Location type;

    public RepositoryEntry() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getRepoId() {
        return repoId;
    }

    public void setRepoId(String repoId) {
        this.repoId = repoId;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Null until setType is called.
     */
    public Location getType() {
        return type;
    }

    public void setType(Location type) {
        this.type = type;
    }
}
