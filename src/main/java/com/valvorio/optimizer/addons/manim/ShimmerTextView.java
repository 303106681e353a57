package com.valvorio.optimizer.addons.manim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text can shimmer: a light band, drawn as a gradient shader over the text,
 * sweeps across it. ShimmerAnimator moves the band through gradientX.
 */
public class ShimmerTextView extends TextView {

	private float gradientX;
	private boolean shimmering;
	private LinearGradient gradient;
	private final Matrix gradientMatrix = new Matrix();

	public ShimmerTextView(Context context) {
		super(context);
	}

	public ShimmerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShimmerTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Position of the band, 0 (left of the text) to 1 (past its right edge). */
	public void setGradientX(float gradientX) {
		this.gradientX = gradientX;
		invalidate();
	}

	public void setShimmering(boolean shimmering) {
		this.shimmering = shimmering;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The text colour is read once, here. The gradient keeps it until the view changes size
		// again.
		int textColor = getCurrentTextColor();
		// The band is one text width wide and starts just left of the text.
		gradient = new LinearGradient(-w, 0, 0, 0,
				new int[] {textColor, Color.WHITE, textColor},
				new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (shimmering && gradient != null) {
			// Shifts the band by twice the width as gradientX goes from 0 to 1. With w = 100: at 0
			// the band spans -100..0, at 0.5 it spans 0..100 with its white centre on 50, and at 1
			// it spans 100..200, past the text. CLAMP paints plain text colour outside the band.
			gradientMatrix.setTranslate(2 * gradientX * getWidth(), 0);
			gradient.setLocalMatrix(gradientMatrix);
			getPaint().setShader(gradient);
		} else {
			// Clearing the shader keeps the plain text colour when not shimmering.
			getPaint().setShader(null);
		}
		super.onDraw(canvas);
	}
}
