/*
 * Shows an animated GIF by decoding a raw resource into an android.graphics.Movie and drawing the
 * current frame centred in the view. setGifResource loads the movie and resets the start time.
 * onDraw picks the frame from the time elapsed modulo the movie's duration, then invalidates the
 * view so frames keep coming. prepare() must be called first, because Movie needs a software
 * layer.
 */
package com.geetest.sdk.Bind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Plays a GIF from a raw resource by drawing android.graphics.Movie frames.
 */
public class GT3GifView extends View {

    private Movie movie;
    private long startTime;

    public GT3GifView(Context context) {
        super(context);
    }

    public GT3GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepare() {
        // Movie can only be drawn on a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setGifResource(int id) {
        InputStream in = null;
        try {
            in = getResources().openRawResource(id);
            movie = Movie.decodeStream(in);
        } catch (Exception e) {
            // If decoding fails there is no movie, so onDraw draws nothing.
            movie = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null) {
            return;
        }
        int duration = movie.duration();
        if (duration <= 0) {
            return;
        }
        // For example, 2500 ms after the start a 1000 ms movie shows its frame at 500 ms.
        movie.setTime((int) ((SystemClock.uptimeMillis() - startTime) % duration));
        float left = (getWidth() - movie.width()) / 2f;
        float top = (getHeight() - movie.height()) / 2f;
        movie.draw(canvas, left, top);
        // Requesting another draw straight away keeps the animation running for as long as the
        // view is drawn.
        invalidate();
    }
}
