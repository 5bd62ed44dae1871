// Stand-in for Play services' PendingResult: the stand-in answers at once, so the result is already there.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Calls back at once on the caller's thread, not later on the main thread as Play services
        // does.
        callback.onResult(result);
    }
}
