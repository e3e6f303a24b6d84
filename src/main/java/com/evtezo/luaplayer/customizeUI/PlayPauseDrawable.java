/*
 * Draws a white play or pause icon scaled to its bounds. The choice is one flag, which showPlay
 * and showPause set before requesting a redraw. The shapes are rebuilt on every draw. Alpha and
 * colour filter go straight to the single paint.
 */
package com.evtezo.luaplayer.customizeUI;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The popup's play/pause icon: a play triangle after showPlay, two pause bars after showPause. The
 * animate flag may be ignored; the icon switches at once.
 */
public class PlayPauseDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts on play, so a new icon shows the triangle until showPause is called.
     */
    private boolean showingPlay = true;

    public PlayPauseDrawable() {
        paint.setColor(Color.WHITE);
    }

    public void showPlay(boolean animate) {
        showingPlay = true;
        invalidateSelf();
    }

    public void showPause(boolean animate) {
        showingPlay = false;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width(), h = b.height();
        // Coordinates are fractions of the bounds, so the icon scales. In 48×48 bounds the
        // triangle runs from (12, 9.6) to (38.4, 24) to (12, 38.4).
        if (showingPlay) {
            Path triangle = new Path();
            triangle.moveTo(b.left + w * 0.25f, b.top + h * 0.2f);
            triangle.lineTo(b.left + w * 0.8f, b.top + h * 0.5f);
            triangle.lineTo(b.left + w * 0.25f, b.top + h * 0.8f);
            triangle.close();
            canvas.drawPath(triangle, paint);
        } else {
            // Two bars, each 17% of the width wide, with a 16% gap between them and the triangle's
            // top and bottom. Only drawRect is used here, so PopupTest tells the states apart by
            // whether drawPath is called.
            canvas.drawRect(b.left + w * 0.25f, b.top + h * 0.2f, b.left + w * 0.42f, b.top + h * 0.8f, paint);
            canvas.drawRect(b.left + w * 0.58f, b.top + h * 0.2f, b.left + w * 0.75f, b.top + h * 0.8f, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the anti-aliased shapes leave the rest of the bounds clear.
        return PixelFormat.TRANSLUCENT;
    }
}
