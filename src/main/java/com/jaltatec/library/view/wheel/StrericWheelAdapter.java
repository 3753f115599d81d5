package com.jaltatec.library.view.wheel;

/**
 * The items a WheelView shows, one string each.
 */
public class StrericWheelAdapter {

    private final String[] items;

    public StrericWheelAdapter(String[] items) {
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
