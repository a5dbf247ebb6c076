package com.alibaba.blink.store.client;

/**
 * One typed value of a row: a String is a string cell, an Integer an int32 cell.
 */
public class Cell {
    private final Object value;

    public Cell(Object value) {
        this.value = value;
    }

    public String getString() {
        // Any value that is not a String, null included, gives null rather than throwing.
        return value instanceof String ? (String) value : null;
    }

    public Integer getInt32() {
        return value instanceof Integer ? (Integer) value : null;
    }
}
