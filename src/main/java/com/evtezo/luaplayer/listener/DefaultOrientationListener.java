/*
 * An OrientationListener whose callback ignores the orientation value it receives.
 */
package com.evtezo.luaplayer.listener;

/**
 * The screens' listener: a change of orientation needs nothing more than the layout Android does.
 */
public class DefaultOrientationListener implements OrientationListener {

    @Override
    public void onOrientationChanged(int orientation) {
    }
}
