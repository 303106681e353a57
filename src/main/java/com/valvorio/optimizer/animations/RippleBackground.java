/*
 * Draws concentric circles centred in this layout that grow and fade out in a loop, staggered so a
 * new ring starts while earlier ones are still spreading. Everything is set up once in init from
 * XML attributes: the paint, one child view per ring, and three looping animators per ring
 * gathered into one AnimatorSet. startRipples makes the rings visible and starts that set. The
 * inner circle view draws with the shared paint and strokeWidth. Errors during setup or start are
 * swallowed.
 */
package com.valvorio.optimizer.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.valvorio.optimizer.R;

import java.util.ArrayList;

public class RippleBackground extends RelativeLayout {
    private int rippleColor,duration;
    private float rippleRadius,strokeWidth ,maxScale;
    private Paint paint;
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * delay is the spacing between ring start times: duration divided by rippleCount.
     */
    private int rippleCount, delay,style;
    private AnimatorSet animatorSet;
    private ArrayList<Animator> animators;
    /**
     * Guards startRipples so the set is not started twice; nothing here sets it back to false.
     */
    private boolean animating = false;
    private ArrayList<RippleCircle> ripples = new ArrayList<>();

    public RippleBackground(Context context) {
        // Skips init, so this instance gets no paint, rings or animators, and startRipples leaves
        // it idle.
        super(context);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        try {
            // In the layout editor no rings or animators are built.
            if (!isInEditMode()) {

                if (attrs == null)
                    throw new IllegalArgumentException("Attributes should be provided to this view,");


                final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RippleBackground);
                rippleColor = typedArray.getColor(R.styleable.RippleBackground_rb_color, getResources().getColor(R.color.rippelColor));
                strokeWidth = typedArray.getDimension(R.styleable.RippleBackground_rb_strokeWidth, getResources().getDimension(R.dimen.rippleStrokeWidth));
                rippleRadius = typedArray.getDimension(R.styleable.RippleBackground_rb_radius, getResources().getDimension(R.dimen.rippleRadius));
                duration = typedArray.getInt(R.styleable.RippleBackground_rb_duration, 3000);
                rippleCount = typedArray.getInt(R.styleable.RippleBackground_rb_rippleAmount, 6);
                maxScale = typedArray.getFloat(R.styleable.RippleBackground_rb_scale, 6);
                // The attribute is compared with Paint.Style ordinals; any value other than FILL's
                // ordinal gives a stroked outline.
                style = typedArray.getInt(R.styleable.RippleBackground_rb_type, Paint.Style.FILL.ordinal());
                typedArray.recycle();
                // The defaults of 3000 ms over 6 rings give 500 ms, so ring i starts at i×500 ms
                // and the rings spread evenly over one cycle. A rippleCount of 0 throws here, and
                // the catch leaves the view without rings.
                delay = duration / rippleCount;
                paint = new Paint();
                paint.setAntiAlias(true);
                if (style == Paint.Style.FILL.ordinal()) {
                    // Filled circles need no room for a stroke, so the box size and draw radius
                    // below use the plain radius.
                    strokeWidth = 0;
                    paint.setStyle(Paint.Style.FILL);
                } else
                    paint.setStyle(Paint.Style.STROKE);
                paint.setColor(rippleColor);

                // Each ring's box fits the radius plus the stroke on both sides: a 64 px radius
                // and a 4 px stroke give a 136 px square.
                final int rippleDiameter = (int) (2 * (rippleRadius + strokeWidth));
                layoutParams = new RelativeLayout.LayoutParams(rippleDiameter, rippleDiameter);
                layoutParams.addRule(CENTER_IN_PARENT, TRUE);

                // Below this API level no rings are created at all, and startRipples only sets the
                // flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                    animatorSet = new AnimatorSet();
                    animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

                    animators = new ArrayList<Animator>();

                    for (int i = 0; i < rippleCount; i++) {
                        final RippleCircle rippleCircle = new RippleCircle(getContext());
                        addView(rippleCircle, layoutParams);
                        ripples.add(rippleCircle);

                        // The ring grows about its centre to maxScale times its box size; the
                        // default is 6.
                        final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleCircle, "ScaleX", 1f, maxScale);
                        scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                        scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
                        // The start delay applies only to the first run; later repeats have no
                        // delay, so the offsets between rings stay fixed.
                        scaleXAnimator.setStartDelay(i * delay);
                        scaleXAnimator.setDuration(duration);
                        animators.add(scaleXAnimator);

                        final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleCircle, "ScaleY", 1f, maxScale);
                        scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                        scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
                        scaleYAnimator.setStartDelay(i * delay);
                        scaleYAnimator.setDuration(duration);
                        animators.add(scaleYAnimator);

                        // Alpha falls over the same duration as the scaling, so each ring fades
                        // out as it reaches its largest size.
                        final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleCircle, "Alpha", 1f, 0f);
                        alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                        alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
                        alphaAnimator.setStartDelay(i * delay);
                        alphaAnimator.setDuration(duration);
                        animators.add(alphaAnimator);

                    }



                    // Playing everything together lets each animator's own start delay set the
                    // stagger.
                    animatorSet.playTogether(animators);
                }
            }
        } catch (Exception e) {

        }
    }

    public void startRipples() {
        try {
            if (!isAnimating()) {
                // Rings are created invisible and stay hidden until this point.
                for (RippleCircle rippleCircle : ripples)
                    rippleCircle.setVisibility(VISIBLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    animatorSet.start();
                animating = true;
            }
        } catch (Exception e) {
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    private class RippleCircle extends View {
        public RippleCircle(Context context) {
            super(context);
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Using the smaller side keeps the circle inside a non-square box, centred at (radius,
            // radius).
            final int radius = Math.min(getWidth(), getHeight()) / 2;
            // Subtracting strokeWidth keeps a stroked outline inside the bounds: a 136 px box with
            // a 4 px stroke draws a circle of radius 64.
            canvas.drawCircle(radius, radius, radius - strokeWidth, paint);
        }
    }
}
