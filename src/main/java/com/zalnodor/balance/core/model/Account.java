/*
 * Mutable holder for one account row: identity, provider, login data, refresh settings, group and
 * order, last error, its balances and a map of string extras. The getters return the stored lists
 * and map themselves, so changes made through them change the account. Two balance lists are kept
 * apart: getItems returns items, while getItem reads slots from itemsCache.
 */
package com.zalnodor.balance.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An account at a provider, as the accounts table holds it, with its balances and properties.
 * Field defaults follow the table's column defaults.
 */
public class Account {
    private int id;
    private String providerType;
    private int status;            // account_status
    private String name;
    private String tariffPlan;
    /**
     * These times are nullable, but the setters take a primitive long, so once a time is set, this
     * class never makes it null again.
     */
    private Long updateTime;
    private Long realUpdateTime;
    private Long nextUpdateTime;
    private String iconId;
    private String login;
    private String password;
    private int refreshInterval = -1; // seconds
    private int refreshIntervalAfterCall = -1; // seconds
    private int refreshIntervalAfterSms = -1;
    /**
     * Example: hours 0 and 2 give 1 | 4 = 5.
     */
    private int refreshHours;      // bit i = hour i
    private int networkStatus;     // 2 Wi-Fi, 1 3G
    private int parentId = -1;     // -1 = root
    private String subAccountId;
    /**
     * A new account starts in group 1.
     */
    private int groupId = 1;
    private int orderIndex;
    private String errorMessage;
    private String repositoryParentId;
    /**
     * Both lists start empty, and their setters replace them by reference without copying.
     */
    private List<Amount> items = new ArrayList<Amount>();
    private List<Amount> itemsCache = new ArrayList<Amount>();
    /**
     * Maps string keys to string values; putExtra overwrites a key that is already present.
     */
    private Map<String, String> extras = new HashMap<String, String>();

    public Account() {
    }

    /** True when the last update ended with an error message. */
    public boolean hasError() {
        // A null message and an empty message both mean no error.
        return errorMessage != null && errorMessage.length() > 0;
    }

    /** True when the account has never been updated. */
    public boolean isNew() {
        // A null time and a time of 0 both count as never updated.
        return updateTime == null || updateTime == 0;
    }

    /** The balance linked to slot {@code index}, or null when the slot is empty. */
    public Amount getItem(int index) {
        // An index out of range, negative ones included, gives null instead of throwing. Example:
        // with two cached slots, getItem(2) is null.
        return index >= 0 && index < itemsCache.size() ? itemsCache.get(index) : null;
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProviderType() {
        return providerType;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTariffPlan() {
        return tariffPlan;
    }

    public void setTariffPlan(String tariffPlan) {
        this.tariffPlan = tariffPlan;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public Long getRealUpdateTime() {
        return realUpdateTime;
    }

    public void setRealUpdateTime(long realUpdateTime) {
        this.realUpdateTime = realUpdateTime;
    }

    public Long getNextUpdateTime() {
        return nextUpdateTime;
    }

    public void setNextUpdateTime(long nextUpdateTime) {
        this.nextUpdateTime = nextUpdateTime;
    }

    public String getIconId() {
        return iconId;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public int getRefreshIntervalAfterCall() {
        return refreshIntervalAfterCall;
    }

    public void setRefreshIntervalAfterCall(int refreshIntervalAfterCall) {
        this.refreshIntervalAfterCall = refreshIntervalAfterCall;
    }

    public int getRefreshIntervalAfterSms() {
        return refreshIntervalAfterSms;
    }

    public void setRefreshIntervalAfterSms(int refreshIntervalAfterSms) {
        this.refreshIntervalAfterSms = refreshIntervalAfterSms;
    }

    public int getRefreshHours() {
        return refreshHours;
    }

    public void setRefreshHours(int refreshHours) {
        this.refreshHours = refreshHours;
    }

    public int getNetworkStatus() {
        return networkStatus;
    }

    public void setNetworkStatus(int networkStatus) {
        this.networkStatus = networkStatus;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getSubAccountId() {
        return subAccountId;
    }

    public void setSubAccountId(String subAccountId) {
        this.subAccountId = subAccountId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setRepositoryParentId(String repositoryParentId) {
        this.repositoryParentId = repositoryParentId;
    }

    public List<Amount> getItems() {
        return items;
    }

    /**
     * Stores the given list itself, so later changes to that list show in the account.
     */
    public void setItems(List<Amount> items) {
        this.items = items;
    }

    public void setItemsCache(List<Amount> itemsCache) {
        this.itemsCache = itemsCache;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }
}
