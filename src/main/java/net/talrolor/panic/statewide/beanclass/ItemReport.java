/*
 * Top-level holder of the get_crimes reply, filled by field mapping and read through its two
 * getters.
 */
package net.talrolor.panic.statewide.beanclass;

/**
 * The get_crimes reply: {"data": {...}, "message": "..."}.
 */
public class ItemReport {

    private MapData data;
    private String message;

    public MapData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
