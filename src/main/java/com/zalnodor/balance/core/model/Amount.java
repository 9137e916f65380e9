/*
 * Mutable holder for one balance row: label, time, status, a numeric value with its unit and
 * display settings or a text value, and two seven-slot arrays of minus and plus deltas. The double
 * constructors leave the type at 0, the String constructors set it to 1, and setType can change it
 * later. Identity rests on the row id alone.
 */
package com.zalnodor.balance.core.model;

/**
 * One balance of an account. A balance is numeric (type 0, value and unit) or text
 * (type 1, text value). It holds the minus and plus deltas 1 to 7.
 */
public class Amount {
    private int id;
    private String balanceId;
    private String label;          // balance_name
    private long timestamp;        // balance_update_time
    private int status;            // 2 = stale
    private int type;              // 0 numeric, 1 text
    private double value;          // balance_value_double
    private String textValue;
    /**
     * Defaults to an empty string, so a text balance has "" here rather than null unless a setter
     * passes null.
     */
    private String unit = "";      // balance_units
    private int unitsOrientation;
    private String format;
    private boolean fractional;
    private int color;
    /**
     * Slots are indexed from 0, and reading or writing an index outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    private final double[] minusDeltas = new double[7];
    private final double[] plusDeltas = new double[7];

    public Amount() {
    }

    public Amount(double value) {
        this.value = value;
    }

    public Amount(double value, String unit) {
        this(value, unit, false);
    }

    public Amount(double value, String unit, boolean fractional) {
        this.value = value;
        this.unit = unit;
        this.fractional = fractional;
    }

    public Amount(Double value, String unit, boolean fractional, int color) {
        this(value, unit, fractional);
        this.color = color;
    }

    public Amount(String textValue) {
        // A text balance keeps value 0 and the empty unit.
        this.type = 1;
        this.textValue = textValue;
    }

    public Amount(String textValue, int color) {
        this(textValue);
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBalanceId() {
        return balanceId;
    }

    public void setBalanceId(String balanceId) {
        this.balanceId = balanceId;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getUnitsOrientation() {
        return unitsOrientation;
    }

    public void setUnitsOrientation(int unitsOrientation) {
        this.unitsOrientation = unitsOrientation;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public boolean isFractional() {
        return fractional;
    }

    public void setFractional(boolean fractional) {
        this.fractional = fractional;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public double getMinusDelta(int index) {
        return minusDeltas[index];
    }

    public void setMinusDelta(int index, double value) {
        minusDeltas[index] = value;
    }

    public double getPlusDelta(int index) {
        return plusDeltas[index];
    }

    public void setPlusDelta(int index, double value) {
        plusDeltas[index] = value;
    }

    /** Balances are the same row when their ids match (the balance config dialog relies on it). */
    @Override
    public boolean equals(Object o) {
        // Only ids are compared, and label, value and deltas are ignored, so two unsaved balances
        // that both still have id 0 are equal.
        return o instanceof Amount && ((Amount) o).id == id;
    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes, which keeps hashCode consistent with equals.
        return id;
    }
}
