package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Play services ads (not served here): a banner view that loads no ad. Each load
 * tells the listener, on the main thread, that no ad was filled.
 */
public class AdView extends FrameLayout {
	/** The error code Play services ads uses for "no fill". */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * The request is ignored and every load reports no fill, whereas Play services fetches an ad.
	 */
	public void loadAd(AdRequest request) {
		AdLoads.failLater(adListener);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
		adListener = null;
	}

	/** Reports "no fill" to a listener after the current message, as a real load answers later. */
	static final class AdLoads {
		static void failLater(final AdListener listener) {
			if (listener == null) {
				return;
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			});
		}
	}
}
