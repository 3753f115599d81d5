package com.jaltatec.library.view.wheel;

/**
 * The items a WheelView shows, one string each.
 */
public class StringWheelAdapter {

    private final String[] items;

    public StringWheelAdapter(String[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.length;
    }

    /** null for an index outside the items */
    public String getItem(int index) {
        return index >= 0 && index < items.length ? items[index] : null;
    }
}
