/*
 * A single callback that carries the new orientation as an int.
 */
package com.evtezo.luaplayer.listener;

/**
 * Told by BaseActivity when the screen's orientation changes.
 */
public interface OrientationListener {

    void onOrientationChanged(int orientation);
}
