package com.zalnodor.balance.core.model;

/**
 * One balance of an account. A balance is numeric (position 0, value and unit) or text
 * (position 1, title). The monthly and daily values hold the minus and plus deltas 1 to 7.
 */
public class Amount {
    private int id;
    private String caption;        // balance_id
    private String label;          // balance_name
    private long timestamp;        // balance_update_time
    private int level;             // balance_status (2 = stale)
    private int position;          // balance_type (0 numeric, 1 text)
    private double value;          // balance_value_double
    private String title;          // balance_value_string
    private String unit = "";      // balance_units
    private int index;             // balance_units_orientation
    private String name;           // balance_format
    private boolean positive;      // balance_fractional
    private int groupId;           // balance_color
    private final double[] monthlyValues = new double[7];
    private final double[] dailyValues = new double[7];

    public Amount() {
    }

    public Amount(double value) {
        this.value = value;
    }

    public Amount(double value, String unit) {
        this(value, unit, false);
    }

    public Amount(double value, String unit, boolean positive) {
        this.value = value;
        this.unit = unit;
        this.positive = positive;
    }

    public Amount(Double value, String unit, boolean positive, int groupId) {
        this(value, unit, positive);
        this.groupId = groupId;
    }

    public Amount(String title) {
        this.position = 1;
        this.title = title;
    }

    public Amount(String title, int groupId) {
        this(title);
        this.groupId = groupId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPositive() {
        return positive;
    }

    public void setPositive(boolean positive) {
        this.positive = positive;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public double getMonthlyValue(int index) {
        return monthlyValues[index];
    }

    public void setMonthlyValue(int index, double value) {
        monthlyValues[index] = value;
    }

    public double getDailyValue(int index) {
        return dailyValues[index];
    }

    public void setDailyValue(int index, double value) {
        dailyValues[index] = value;
    }

    /** Balances are the same row when their ids match (the balance config dialog relies on it). */
    @Override
    public boolean equals(Object o) {
        return o instanceof Amount && ((Amount) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
