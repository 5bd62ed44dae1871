/*
 * Static holder of the latest responder distance string, readable from any class.
 */
package net.talrolor.panic.statewide.async;

/**
 * Holds the responder distance of the last responder_notify reply (set by ResponderPanicTask).
 */
public class ResponderDistanceTask {

    public static String distance;
}
