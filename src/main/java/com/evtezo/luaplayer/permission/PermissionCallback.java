/*
 * The two outcomes of a request, granted or denied, with no data.
 */
package com.evtezo.luaplayer.permission;

/**
 * Answer to a runtime permission request made through VideoUtils.
 */
public interface PermissionCallback {

    void onPermissionGranted();

    void onPermissionDenied();
}
