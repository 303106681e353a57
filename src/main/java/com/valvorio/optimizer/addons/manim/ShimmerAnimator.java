package com.valvorio.optimizer.addons.manim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

/**
 * Runs the shimmer of a ShimmerTextView: after the start delay the light band sweeps across the
 * text once per duration, repeating until the view's animation is cancelled.
 */
public class ShimmerAnimator {

	private long duration = 1000;
	private long startDelay = 0;

	public ShimmerAnimator setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	public ShimmerAnimator setStartDelay(long startDelay) {
		this.startDelay = startDelay;
		return this;
	}

	public ObjectAnimator start(final ShimmerTextView view) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "gradientX", 0f, 1f);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setDuration(duration);
		animator.setStartDelay(startDelay);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				view.setShimmering(true);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				view.setShimmering(false);
			}
		});
		animator.start();
		return animator;
	}
}
