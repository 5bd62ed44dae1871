// Stand-in for Wear's DataEvent: a data item that changed or was deleted.
package com.google.android.gms.wearable;

public class DataEvent {
    public static final int TYPE_CHANGED = 1;
    public static final int TYPE_DELETED = 2;

    private final int type;
    private final DataItem item;

    public DataEvent(int type, DataItem item) {
        this.type = type;
        this.item = item;
    }

    public int getType() {
        return type;
    }

    public DataItem getDataItem() {
        return item;
    }

    @Override
    public String toString() {
        return "DataEvent{type=" + type + ", uri=" + item.getUri() + "}";
    }
}
