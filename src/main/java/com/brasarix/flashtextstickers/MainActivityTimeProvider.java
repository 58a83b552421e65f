/*
 * Adapts a MainActivity to OverlayView.TimeProvider by passing the held activity to a static
 * MainActivity method.
 */
package com.brasarix.flashtextstickers;

public final class MainActivityTimeProvider implements OverlayView.TimeProvider {
    public final MainActivity activity;

    public MainActivityTimeProvider(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final long currentTimeMs() {
        return MainActivity.videoPositionMs(activity);
    }
}
