/*
 * Pairs a request code with its permissions and callback so that a result can be routed back. The
 * constructor that takes only a code builds a lookup key. equals and hashCode use the code alone,
 * so that key finds the stored request in a hash set or map.
 */
package com.evtezo.luaplayer.permission;

import java.util.ArrayList;

/**
 * A runtime permission request waiting for its answer. Requests are equal when their request codes
 * are, so a request built from a code alone finds the waiting one.
 */
public class PermissionRequest {
    /**
     * New requests count up from here, above the fixed codes the screens use.
     */
    private static int lastRequestCode = 1000;
    private final int requestCode;
    private ArrayList<String> permissions;
    private PermissionCallback callback;

    public PermissionRequest(int requestCode) {
        this.requestCode = requestCode;
    }

    public PermissionRequest(ArrayList<String> permissions, PermissionCallback callback) {
        // The static counter is pre-incremented, so the first generated code is 1001 and the next
        // is 1002.
        this.requestCode = ++lastRequestCode;
        this.permissions = permissions;
        this.callback = callback;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public PermissionCallback getCallback() {
        return callback;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PermissionRequest && ((PermissionRequest) o).requestCode == requestCode;
    }

    @Override
    public int hashCode() {
        return requestCode;
    }
}
