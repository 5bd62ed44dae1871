/*
 * Shared integer constants: two spinner type codes, a socket timeout in milliseconds with a retry
 * count, and an activity request code.
 */
package net.talrolor.panic.statewide.interfaces;

public interface NetWorkRequestConfig {
    int SPINNER_TYPE_REFRESH = 1010;
    int SPINNER_TYPE_PROGRESS = 1020;

    int MY_SOCKET_TIMEOUT_MS = 30000;
    int DEFAULT_MAX_RETRIES = 5;

    int START_SHARE_ACTIVITY = 1020;
}
