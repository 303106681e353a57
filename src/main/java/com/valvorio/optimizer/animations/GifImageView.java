package com.valvorio.optimizer.animations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * View that plays an animated GIF stored as a drawable resource, frame by frame with
 * android.graphics.Movie, looping and scaled to fit the view. A resource that can not be
 * decoded as a movie is shown as a still background instead.
 */
public class GifImageView extends View {
    private Movie movie;
    /**
     * A value of 0 means no frame has been drawn yet; onDraw sets the clock on the first one.
     */
    private long movieStart;

    public GifImageView(Context context) {
        super(context);
        init();
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Movie draws only on a software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setGifImageResource(int resId) {
        movie = null;
        // A new resource plays from its first frame, not from the old one's clock.
        movieStart = 0;
        InputStream stream = null;
        try {
            stream = getResources().openRawResource(resId);
            movie = Movie.decodeStream(stream);
        } catch (Throwable t) {
            movie = null;
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception e) {
            }
        }
        // A resource that does not decode, or decodes with no size, falls back to a plain
        // background. The zero-size check also keeps the scale in onDraw from dividing by zero.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            movie = null;
            setBackgroundResource(resId);
        } else {
            setBackgroundDrawable(null);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            // The movie's own pixel size is the wanted size, within what the parent allows.
            setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec),
                    resolveSize(movie.height(), heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null)
            return;
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0)
            movieStart = now;
        // A GIF without timing info is shown as its first frame.
        int duration = movie.duration();
        // Loops by taking elapsed time modulo the duration. With 2500 ms elapsed and a 1000 ms
        // GIF, frame time 500 is shown.
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
        // Fits the whole frame while keeping its aspect. In a 200x100 view a 100x100 GIF gets
        // scale 1 and is moved 50 px right to centre it.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Redraws every frame only while there is something to animate; a still frame is drawn
        // once.
        if (duration > 0)
            postInvalidateOnAnimation();
    }
}
