/*
 * Holds an account group's fixed row id and its changeable name. toString returns the name, so an
 * adapter that prints the object shows the name.
 */
package com.zalnodor.balance.core.model;

/**
 * An account group: its row id and its name.
 */
public class Category {
    private final int id;
    private String name;

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
