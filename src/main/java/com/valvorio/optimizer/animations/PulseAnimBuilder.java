/*
 * Grows a view's horizontal and vertical scale together from their current value to a target
 * scale, repeating forever by default. It is configured by chaining setters after create().
 * start() reads them once, starts the animator and returns it so the caller can keep a handle to
 * it. Any exception inside start(), including the one for a missing view, is swallowed, and null
 * is returned instead.
 */
package com.valvorio.optimizer.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

public class PulseAnimBuilder {
    private View view;
    /**
     * RESTART makes each cycle jump back to the starting scale instead of shrinking back smoothly
     * as REVERSE would.
     */
    private int duration=310 , repeatMode=ValueAnimator.RESTART, repeatCount=ValueAnimator.INFINITE;
    /**
     * Target for both axes: 1.3 makes the view 30% larger than its normal size.
     */
    private float scale=1.3f;
    private int repeatDelay = 0;

    public PulseAnimBuilder setView(View view) {
        this.view = view;
        return this;
    }

    public static PulseAnimBuilder create(){
        return new PulseAnimBuilder();
    }

    public ObjectAnimator start() {

        ObjectAnimator pulse = null;
        try {

            if (view == null)
                throw new NullPointerException("View cant be null!");

            // Only end values are given, so the animator takes the view's scaleX and scaleY at
            // start time as the starting values.
            pulse = ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat("scaleX", scale),
                    PropertyValuesHolder.ofFloat("scaleY", scale));
            pulse.setDuration(duration);
            pulse.setRepeatMode(repeatMode);
            pulse.setRepeatCount(repeatCount);
            // Zero or a negative value adds no listener, so cycles follow each other with no gap.
            if (repeatDelay > 0) {
                // Holds each repeat for repeatDelay ms before the next pulse runs.
                final ObjectAnimator animator = pulse;
                pulse.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // The pause happens at the cycle boundary and the resume is posted to this
                        // view's message queue. For example, with repeatDelay 500 the view rests
                        // for half a second between pulses.
                        animator.pause();
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animator.resume();
                            }
                        }, repeatDelay);
                    }
                });
            }
            pulse.start();
        }catch (Exception e){}

        // Null when the view was missing or building failed, so callers must check before using
        // it.
        return pulse;
    }

    public PulseAnimBuilder setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public PulseAnimBuilder setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PulseAnimBuilder setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public PulseAnimBuilder setScale(float scale) {
        this.scale = scale;
        return this;
    }

    // Pause in milliseconds between one pulse and the next.
    public PulseAnimBuilder setRepeatDelay(int repeatDelay) {
        this.repeatDelay = repeatDelay;
        return this;
    }
}
