package com.valvorio.optimizer.animations.ShareDemo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * Grows a ShareContainer out of its trigger button (mode 0) or shrinks it back into the button
 * (mode 1). The container is a panel in the primary-to-secondary colour gradient, placed in the
 * activity's content above or below the trigger, whichever half of the screen has the room.
 */
public class ShareAnimationBuilder {

    public interface ShareAnimatorListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationProgress(int progress);
    }

    /**
     * The length of both expand and collapse, in milliseconds.
     */
    private static final int DURATION = 300;

    private Activity activity;
    private ImageButton triggerButton;
    private int primaryColor = 0xFF0988C3, secondaryColor = 0xFF2086D9;
    private int animationMode = 0;
    private ShareContainer container;
    private ShareAnimatorListener listener;
    private ValueAnimator animator;

    public ShareAnimationBuilder(Activity activity) {
        this.activity = activity;
    }

    public ShareAnimationBuilder setTriggerButton(ImageButton triggerButton) {
        this.triggerButton = triggerButton;
        return this;
    }

    public ShareAnimationBuilder setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
        return this;
    }

    public ShareAnimationBuilder setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
        return this;
    }

    // 0 expands, 1 collapses: the direction start() runs in.
    public ShareAnimationBuilder setAnimationMode(int animationMode) {
        this.animationMode = animationMode;
        return this;
    }

    // The container to grow on start(); the listener hears the start, progress (0-100) and end.
    public ShareAnimationBuilder expandContainer(ShareContainer container, ShareAnimatorListener listener) {
        this.container = container;
        this.listener = listener;
        return this;
    }

    // The container to shrink on start(); it is gone once the animation ends.
    public ShareAnimationBuilder collapseContainer(ShareContainer container) {
        this.container = container;
        this.listener = null;
        return this;
    }

    /**
     * Runs the set mode on the set container. Does nothing without a container. Collapse also does
     * nothing when the container is not attached or not visible.
     */
    public void start() {
        if (container == null)
            return;
        // A new run replaces a running one. The cancelled run's end work is skipped through its
        // cancelled flag.
        if (animator != null)
            animator.cancel();
        // Copies taken now, so builder calls made while the animation runs do not change it.
        final ShareContainer target = container;
        final ShareAnimatorListener callback = listener;
        final boolean expand = animationMode == 0;

        // Only the first expand attaches the container; later runs reuse it where it is.
        if (expand) {
            if (target.getParent() == null)
                attach(target);
            target.setVisibility(View.VISIBLE);
        } else if (target.getParent() == null || target.getVisibility() != View.VISIBLE) {
            return;
        }

        // Starts from the current scale, so a collapse that interrupts an expand shrinks from
        // wherever the expand had got to.
        animator = ValueAnimator.ofFloat(target.getScaleX(), expand ? 1f : 0f);
        animator.setDuration(DURATION);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // The pivot is recomputed each frame, because the trigger or the panel can move
                // while it runs.
                updatePivot(target);
                target.setScaleX(value);
                target.setScaleY(value);
                target.setAlpha(value);
                // Progress follows elapsed time, not scale, so a collapse also reports 0 up to
                // 100.
                if (callback != null)
                    callback.onAnimationProgress((int) (animation.getAnimatedFraction() * 100));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Cancel is followed by onAnimationEnd. This flag keeps a cancelled collapse from
            // hiding a panel that a newer expand is showing.
            private boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animation) {
                if (callback != null)
                    callback.onAnimationStart();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled)
                    return;
                if (!expand)
                    target.setVisibility(View.GONE);
                if (callback != null)
                    callback.onAnimationEnd();
            }
        });
        animator.start();
    }

    // Adds the container to the activity's content, next to the trigger button.
    private void attach(ShareContainer target) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{primaryColor, secondaryColor});
        // Corner radius of 8dp, converted to pixels.
        background.setCornerRadius(8 * activity.getResources().getDisplayMetrics().density);
        target.setBackgroundDrawable(background);
        // Starts at nothing, so the first expand grows from zero.
        target.setScaleX(0f);
        target.setScaleY(0f);
        target.setAlpha(0f);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        if (triggerButton != null) {
            int[] trigger = new int[2];
            int[] root = new int[2];
            triggerButton.getLocationInWindow(trigger);
            content.getLocationInWindow(root);
            int top = trigger[1] - root[1];
            // The panel goes on the side with more room. If the trigger's centre is in the lower
            // half, the panel sits above the trigger; otherwise it sits below.
            if (top + triggerButton.getHeight() / 2 > content.getHeight() / 2) {
                params.gravity = Gravity.BOTTOM;
                // The panel's bottom meets the trigger's top. Example: content 1000 px tall and
                // trigger top at 700 gives a bottom margin of 300.
                params.bottomMargin = Math.max(0, content.getHeight() - top);
            } else {
                // The panel's top sits just under the trigger.
                params.topMargin = top + triggerButton.getHeight();
            }
        }
        content.addView(target, params);
    }

    // Puts the scaling pivot on the centre of the trigger button, so the panel grows out of it.
    private void updatePivot(ShareContainer target) {
        if (triggerButton == null || !(target.getParent() instanceof View))
            return;
        int[] trigger = new int[2];
        int[] parent = new int[2];
        triggerButton.getLocationInWindow(trigger);
        ((View) target.getParent()).getLocationInWindow(parent);
        // Converts the trigger's centre from window coordinates to the panel's own coordinates,
        // because pivots are relative to the view itself.
        target.setPivotX(trigger[0] + triggerButton.getWidth() / 2 - parent[0] - target.getLeft());
        target.setPivotY(trigger[1] + triggerButton.getHeight() / 2 - parent[1] - target.getTop());
    }
}
