// Stand-in for Wear's Wearable entry point.
package com.google.android.gms.wearable;

public final class Wearable {
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();

    private Wearable() {
    }
}
