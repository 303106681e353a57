/*
 * Spins a view one full turn around its vertical axis, repeating forever by default with an
 * ease-in-ease-out curve. Settings are chained through the setters on an instance from create().
 * start() reads them only when it builds the animator, so setters called afterwards do not change
 * a spin already running.
 */
package com.valvorio.optimizer.animations;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class FadeAnimBuilder {
    private View view;
    /**
     * Length of one full turn in milliseconds, applied to every repetition.
     */
    private int duration=3600;
    private int repeatCount = ObjectAnimator.INFINITE;
    private int startDelay = 0;

    public FadeAnimBuilder setView(View view) {
        this.view = view;
        return this;
    }

    public static FadeAnimBuilder create(){
        return new FadeAnimBuilder();
    }

    public void start() {

        // setView must be called before start; otherwise start throws here and no animator is
        // built.
        if (view == null)
            throw new NullPointerException("View cant be null!");

        // Runs from 0 to 360 degrees, and 360 looks the same as 0, so each restart joins the
        // previous turn without a visible jump.
        ObjectAnimator spinAnim = ObjectAnimator.ofFloat(view, "rotationY", 0.0f, 360f);
        spinAnim.setDuration(duration);
        spinAnim.setRepeatCount(repeatCount);
        spinAnim.setStartDelay(startDelay);
        spinAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        spinAnim.start();

    }

    public FadeAnimBuilder setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public FadeAnimBuilder setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    // Milliseconds to wait after start() before the first turn.
    public FadeAnimBuilder setStartDelay(int startDelay) {
        this.startDelay = startDelay;
        return this;
    }
}
