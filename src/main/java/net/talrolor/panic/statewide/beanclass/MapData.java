/*
 * Inner "data" holder. success is a string, and data is an array that stays null when the reply
 * has no such key.
 */
package net.talrolor.panic.statewide.beanclass;

/**
 * The "data" object of the get_crimes reply: success flag and the crimes.
 */
public class MapData {

    private String success;
    private Data[] data;

    public String getSuccess() {
        return success;
    }

    public Data[] getData() {
        return data;
    }
}
