// Stand-in for Wear's NodeApi: the connected watches (none here).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {
    final List<Node> nodes = new ArrayList<>();

    NodeApi() {
    }

    public static class GetConnectedNodesResult {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        /**
         * Always reports success here, while Play services reports the actual status.
         */
        public Status getStatus() {
            return new Status(0, null);
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    public synchronized PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<>(new GetConnectedNodesResult(new ArrayList<>(nodes)));
    }
}
