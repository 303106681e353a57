package com.valvorio.optimizer.animations.ShareDemo;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

/**
 * One share target inside ShareContainer (its label and icon come from the layout). It starts
 * transparent; show() lets it rise and fade in, hide() takes it away at once.
 */
public class ShareItemView extends TextView {
    private ObjectAnimator showAnimator;

    public ShareItemView(Context context) {
        this(context, null);
    }

    public ShareItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stays invisible by alpha until show() is called, while still taking its place in the
        // layout.
        setAlpha(0f);
    }

    public void show() {
        // Restarting mid-show begins again from transparent and 24dp down.
        if (showAnimator != null)
            showAnimator.cancel();
        setVisibility(View.VISIBLE);
        // Rises from 24dp below its place while fading in.
        float offset = 24 * getResources().getDisplayMetrics().density;
        showAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("alpha", 0f, 1f),
                PropertyValuesHolder.ofFloat("translationY", offset, 0f));
        showAnimator.setDuration(250);
        // Overshoot lets the item pass its place slightly before settling.
        showAnimator.setInterpolator(new OvershootInterpolator());
        showAnimator.start();
    }

    public void hide() {
        // Stops a running show, so it cannot fade the item back in after hide().
        if (showAnimator != null)
            showAnimator.cancel();
        setAlpha(0f);
        setTranslationY(0f);
        // INVISIBLE keeps the item's space, so the other items do not move.
        setVisibility(View.INVISIBLE);
    }
}
