// Stand-in for Wear's MessageApi: a message reaches a connected node.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class MessageApi {
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    MessageApi() {
    }

    public static class SendMessageResult {
        private final Status status;

        SendMessageResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    /**
     * The path and bytes go nowhere here; a matching connected node only yields a success status.
     */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        synchronized (Wearable.NodeApi) {
            for (Node node : Wearable.NodeApi.nodes) {
                if (node.getId().equals(nodeId) && client.isConnected()) {
                    return new PendingResult<>(new SendMessageResult(new Status(0, null)));
                }
            }
        }
        return new PendingResult<>(new SendMessageResult(new Status(TARGET_NODE_NOT_CONNECTED, null)));
    }
}
