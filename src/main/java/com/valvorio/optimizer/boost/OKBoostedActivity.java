/*
 * Shows the result screen after an optimizer operation and surrounds it with ads. onCreate reads
 * the "ops" code and the "boosted" flag from the launching Intent. It then places either a
 * medium-rectangle banner or a screen-width native ad, depending on stored preferences, and
 * requests an interstitial into a static field. Last, it fills the result panels and sets up the
 * follow-up buttons according to the operation code. The interstitial is shown only when the user
 * leaves through goBack or the back key, gated by the "ads" preference and the process-wide
 * counter in OptimizerSettings, and the lifecycle methods pause, resume and destroy the ad views
 * created in onCreate.
 */
package com.valvorio.optimizer.boost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.valvorio.optimizer.AppCacheListActivity;
import com.valvorio.optimizer.AppManagerListActivity;
import com.valvorio.optimizer.AppMemListActivity;
import com.valvorio.optimizer.CpuCoolDownActivity;
import com.valvorio.optimizer.OptimizeActivity;
import com.valvorio.optimizer.OptimizerSettings;
import com.valvorio.optimizer.OptimizerUtils;
import com.valvorio.optimizer.R;
import com.valvorio.optimizer.animations.FadeAnimBuilder;

/**
 * Holds per-screen state: the operation code and flag taken from the Intent, the ad views created
 * for this instance, and the animations attached to the result panels.
 */
@SuppressLint("NewApi")
public class OKBoostedActivity extends Activity {

    /**
     * Assigned only on branches that write into textView4, the text inside rlayout2.
     */
    private TextView summaryText;
    private RelativeLayout rootLayout;

    /**
     * Made visible while the native ad loads, and hidden by the load or failure callback of either
     * ad view.
     */
    private ProgressBar progressBar;

    /**
     * Loaded once in onCreate and attached with setAnimation to whichever panels the chosen branch
     * reveals.
     */
    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;
    private Animation slideInDownAnimation;

    /**
     * Static, so a loaded interstitial survives across instances of this screen and can be shown
     * by a later one. It holds the application Context, not this screen.
     */
    public static InterstitialAd interstitialAd;
    /**
     * Set only on the banner path and null otherwise; onResume, onPause and onDestroy check it
     * before use.
     */
    private AdView bannerAdView;

    /**
     * Operation code from the "ops" extra, 0 when absent. 1 selects the memory-boost result, 2 the
     * hibernate text, and 3 and 4 the junk-clean result shown after a delay. Every other value
     * falls through to the memory-boost text.
     */
    private int operationType;
    /**
     * Read only for operation 1: true reveals rlayout2 with the "released" text, false reveals
     * rlayout22 with the memory total from AppMemListActivity.
     */
    private boolean boosted;


    /**
     * Set only when ads are on and no banner condition matched. It is never paused or resumed,
     * only destroyed.
     */
    private NativeExpressAdView nativeAdView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.boost_memory_ok);

        rootLayout = (RelativeLayout) findViewById(R.id.layout01);

        fadeOutAnimation = AnimationUtils.loadAnimation(this,
                R.anim.fade_out_2);
        fadeInAnimation = AnimationUtils.loadAnimation(this,
                R.anim.fade_in);
        slideInDownAnimation = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_down);

        // Declared final outside the try so the delayed Runnable for operations 3 and 4 can
        // capture them. Because the catch returns, both are assigned whenever later code runs.
        final LinearLayout layout3;
        final LinearLayout layout7;
        try {
            progressBar = (ProgressBar) findViewById(R.id.progress_loader);

            layout3 = (LinearLayout) findViewById(R.id.layout3);
            layout7 = (LinearLayout) findViewById(R.id.layout7);


            // Without extras both fields keep their defaults, operationType 0 and boosted false,
            // which lead to the memory-boost text in the final else branch.
            if (getIntent().getExtras() != null) {
                operationType = getIntent().getExtras().getInt(
                        "ops", 0);
                boosted = getIntent().getExtras().getBoolean(
                        "boosted", false);
            }
        } catch (Exception e) {
            // A failed lookup or cast here ends onCreate early, so no ads, result panels or button
            // listeners are set up for this screen.
            return;
        }

        try {
            ScrollView scroll = (ScrollView) findViewById(R.id.layout5);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setHorizontalScrollBarEnabled(false);

            // Banner ad
            if (OptimizerUtils.getBooleanPreference(this, "ads", true) && (((OptimizerUtils.getStringPreference(this, "ad_type", "-1").contentEquals("0") && operationType == 1) || (OptimizerUtils.getStringPreference(this, "ad_type_2", "-1").contentEquals("0") && operationType == 3) || (OptimizerUtils.getStringPreference(this, "ad_type_3", "-1").contentEquals("0") && operationType == 4)))) {
                // Reached when ads are on and the ad-type preference for the current operation
                // equals "0": ad_type for operation 1, ad_type_2 for 3, ad_type_3 for 4. For
                // example, operation 3 with ad_type_2 set to "0" gets this banner, while operation
                // 2 never does, because no key is checked for it.
                bannerAdView = new AdView(this);
                bannerAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);

                bannerAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/RECTANGLE_AD_UNIT_ID");
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.rectangleAd);
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // The progress bar is hidden whether the banner loads or fails, and on failure the
                // empty banner view is hidden too. Each step has its own try, so a failure in one
                // does not skip the other.
                bannerAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        try {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {

                        }
                        try {
                            if (bannerAdView != null) {
                                bannerAdView.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        try {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                        }
                    }
                });

                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layout.addView(bannerAdView, params);
                // The listener is set and the view attached before loadAd, so the callbacks reach
                // a view that is already in the layout.
                bannerAdView.loadAd(OptimizerUtils.buildAdRequest());

            } else if (OptimizerUtils.getBooleanPreference(this, "ads", true)) {
                // Native ad sized to the screen width in dp
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                float density = this.getResources().getDisplayMetrics().density;
                // Converts the screen width from pixels to dp. For example, 1080 px at density 3.0
                // gives 360 dp, and the ad below is then requested at 350 by 300.
                int adWidthInDp = (int) (displayMetrics.widthPixels / density);
                RelativeLayout nativeAdLayout = (RelativeLayout) findViewById(R.id.place_for_nativead_boost_memory);
                nativeAdLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                nativeAdView = new NativeExpressAdView(this);
                // The width is 10 dp less than the computed screen width, and the height is fixed.
                nativeAdView.setAdSize(new com.google.android.gms.ads.AdSize(adWidthInDp - 10, 300));
                nativeAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/NATIVE_AD_UNIT_ID");
                // Unlike the banner path, this path shows the progress bar explicitly. Either
                // callback below hides it again.
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                nativeAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        try {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);

                        try {
                            if (nativeAdView != null) {
                                nativeAdView.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                        }

                        try {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                        }

                    }


                });
                nativeAdLayout.addView(nativeAdView, params);
                nativeAdView.loadAd(OptimizerUtils.buildAdRequest());
            }

        } catch (Exception e) {
            // Any exception during ad setup hides whichever ad view already exists. onCreate then
            // continues with the interstitial and the result panels.
            try {
                if (bannerAdView != null) {
                    bannerAdView.setVisibility(View.GONE);
                }
            } catch (Exception ee) {

            }
            try {
                if (nativeAdView != null) {
                    nativeAdView.setVisibility(View.GONE);
                }
            } catch (Exception ee) {

            }
        }

        try {
            if (OptimizerUtils.getBooleanPreference(this, "ads", true)) {
                // Interstitials are capped per process through the shared interstitialsShown. A new one is
                // only requested while fewer than two have been shown. An ad that is already
                // loaded is kept rather than replaced, so each new screen does not throw away a
                // ready ad.
                if (OptimizerSettings.interstitialsShown < 2) {
                    // isLoaded is false both while a request is still in flight and after one
                    // failed, so either case starts a fresh request from this screen.
                    if ((interstitialAd == null)
                            || (interstitialAd != null && !interstitialAd
                            .isLoaded())) {
                        interstitialAd = new InterstitialAd(getApplicationContext());
                        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID");
                        interstitialAd.loadAd(OptimizerUtils
                                .buildAdRequest());
                    }
                }
            }

        } catch (Exception e) {

        }

        try {


            final RelativeLayout boostLayout = (RelativeLayout) findViewById(R.id.rlayout2);
            final RelativeLayout altLayout = (RelativeLayout) findViewById(R.id.rlayout22);

            // Operation 1 shows one of two result panels, chosen by boosted, and both reveal
            // layout3 and layout7 immediately.
            if (operationType == 1) {
                layout3.setVisibility(View.VISIBLE);
                layout3.setAnimation(fadeInAnimation);
                ((TextView) findViewById(R.id.titletext))
                        .setText(R.string.memory_bost);
                if (boosted) {
                    summaryText = (TextView) findViewById(R.id.textView4);
                    summaryText.setText("RAM " + getString(R.string.released));
                    boostLayout.setVisibility(View.VISIBLE);
                    boostLayout.setAnimation(slideInDownAnimation);
                    ImageView resultIcon = (ImageView) findViewById(R.id.imageView1);
                    // The same 800 ms fade with one repeat runs on the result icon in every
                    // branch.
                    FadeAnimBuilder.create().setView(resultIcon).setDuration(800).setRepeatCount(1).start();

                } else {
                    boostLayout.setVisibility(View.GONE);
                    altLayout.setVisibility(View.VISIBLE);
                    altLayout.setAnimation(slideInDownAnimation);
                    ImageView resultIcon = (ImageView) findViewById(R.id.imageView11);
                    TextView amountText = (TextView) findViewById(R.id.textView41);
                    // The total is rounded to the nearest whole number before " MB" is appended;
                    // for example, 512.6 becomes "513 MB".
                    amountText.setText((int) Math.round(AppMemListActivity.totalMemory) + " MB");
                    ((TextView) findViewById(R.id.textView51)).setText(R.string.released);
                    FadeAnimBuilder.create().setView(resultIcon).setDuration(800).setRepeatCount(1).start();

                }

                layout7.setVisibility(View.VISIBLE);
                layout7.setAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.slide_in_up));

            } else if (operationType == 3 || operationType == 4) {

                // A Handler created in onCreate is bound to the main thread's looper, so the
                // Runnable runs on the UI thread 3200 ms later. Until then the panels keep the
                // visibility set in the layout file.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layout3.setVisibility(View.VISIBLE);
                        layout3.setAnimation(fadeInAnimation);
                        boostLayout.setVisibility(View.GONE);
                        altLayout.setVisibility(View.VISIBLE);
                        altLayout.setAnimation(slideInDownAnimation);
                        layout7.setVisibility(View.VISIBLE);
                        layout7.setAnimation(AnimationUtils.loadAnimation(
                                OKBoostedActivity.this, R.anim.slide_in_up));
                        ((TextView) findViewById(R.id.titletext))
                                .setText(R.string.clean_junk_files);
                        ImageView resultIcon = (ImageView) findViewById(R.id.imageView11);
                        TextView amountText = (TextView) findViewById(R.id.textView41);
                        // formatSize receives 1024 times the stored selectedSize. The value is
                        // read when the Runnable runs, not when it was posted.
                        amountText.setText(OptimizerUtils.formatSize(OptimizeActivity.selectedSize * 1024L));
                        ((TextView) findViewById(R.id.textView51)).setText(R.string.released);
                        FadeAnimBuilder.create().setView(resultIcon).setDuration(800).setRepeatCount(1).start();


                    }
                }, 3200);
            } else {
                // Covers operation 2 and any code other than 1, 3 and 4. Only the title and
                // summary text differ between the two cases.
                summaryText = (TextView) findViewById(R.id.textView4);
                layout3.setVisibility(View.VISIBLE);
                layout3.setAnimation(fadeInAnimation);

                if (operationType == 2) {
                    ((TextView) findViewById(R.id.titletext))
                            .setText(R.string.hibernate);
                    summaryText.setText(R.string.battery_life_extended);
                } else {
                    ((TextView) findViewById(R.id.titletext))
                            .setText(R.string.memory_bost);
                    summaryText.setText("RAM " + getString(R.string.released));
                }

                boostLayout.setVisibility(View.VISIBLE);
                boostLayout.setAnimation(slideInDownAnimation);
                ImageView resultIcon = (ImageView) findViewById(R.id.imageView1);
                FadeAnimBuilder.create().setView(resultIcon).setDuration(800).setRepeatCount(1).start();

                layout7.setVisibility(View.VISIBLE);
                layout7.setAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.slide_in_up));
            }


            ((RelativeLayout) findViewById(R.id.rlayout3))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(OKBoostedActivity.this,
                                    CpuCoolDownActivity.class));
                            overridePendingTransition(R.anim.slide_in_left,
                                    R.anim.slide_out_left);
                        }
                    });
            ((RelativeLayout) findViewById(R.id.rlayout31))
                    .setOnClickListener(new View.OnClickListener() {
                        @SuppressLint({"StringFormatMatches", "StringFormatInvalid"})
                        @Override
                        public void onClick(View v) {
                            // The default message is used for every operation except 3 and 4 with
                            // a large enough selection.
                            String defaultMessage = getString(R.string.delete_junk_free_space);
                            if (operationType == 1) {
                                OptimizerUtils.shareToSocialApps(OKBoostedActivity.this, defaultMessage);
                            } else if (operationType == 3 || operationType == 4) {
                                // The size-specific message is used only when selectedSize exceeds
                                // 256000. For example, 300000 is formatted from 307200000 and
                                // inserted into cleared_junk_files, while 1000 falls back to the
                                // default message.
                                if (OptimizeActivity.selectedSize > 256000L) {
                                    String sizeText = OptimizerUtils.formatSize(OptimizeActivity.selectedSize * 1024L);
                                    String message = OKBoostedActivity.this.getString(R.string.cleared_junk_files, sizeText);
                                    OptimizerUtils.shareToSocialApps(OKBoostedActivity.this, message);

                                } else {
                                    OptimizerUtils.shareToSocialApps(OKBoostedActivity.this, defaultMessage);
                                }
                            } else {
                                OptimizerUtils.shareToSocialApps(OKBoostedActivity.this, defaultMessage);
                            }
                        }
                    });
            // The cache-list shortcut is made visible only when operationType is not 3, so a type
            // 3 run leaves rlayout4 as the layout defines it.
            if (operationType != 3) {
                RelativeLayout layout4 = (RelativeLayout) findViewById(R.id.rlayout4);
                layout4.setVisibility(View.VISIBLE);
                layout4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(OKBoostedActivity.this, AppCacheListActivity.class));
                        overridePendingTransition(R.anim.slide_in_left,
                                R.anim.slide_out_left);
                    }
                });
            }

            ((RelativeLayout) findViewById(R.id.rlayout6))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(OKBoostedActivity.this,
                                    AppManagerListActivity.class));
                            overridePendingTransition(R.anim.slide_in_left,
                                    R.anim.slide_out_left);
                        }
                    });

        } catch (Exception e) {

        }
    }

    /**
     * Shows a ready interstitial before closing and counts it toward the cap of two. The counter
     * rises only when show() is actually called, and finish() runs whether or not an ad was shown
     * or the ad code threw.
     */
    public void goBack(View v) {
        try {
            if (OptimizerUtils.getBooleanPreference(this, "ads", true)) {
                if (OptimizerSettings.interstitialsShown < 2) {
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        OptimizerSettings.interstitialsShown++;
                    }
                }
            }
        } catch (Exception e) {

        }
        finish();
        // Set right after finish() so the closing uses these animations instead of the default
        // transition.
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);

    }

    /**
     * Shares the store listing address for this package together with the app name.
     */
    public void shareApp(View v) {
        String url = "https://play.google.com/store/apps/details?id=com.valvorio.optimizer";
        OptimizerUtils.shareApp(this, url, this.getString(R.string.app_name));
    }

    /**
     * Applies the same interstitial check and counter as goBack, then falls through to the default
     * back handling, which finishes this screen.
     */
    @Override
    public void onBackPressed() {
        try {

            if (OptimizerUtils.getBooleanPreference(this, "ads", true)) {
                if (OptimizerSettings.interstitialsShown < 2) {
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        OptimizerSettings.interstitialsShown++;
                    }
                }
            }
        } catch (Exception e) {

        }
        super.onBackPressed();

        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Only the rectangle banner is paused and resumed. The native ad view is only
            // destroyed, in onDestroy.
            if (bannerAdView != null) {
                bannerAdView.resume();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause() {

        try {
            // The banner is paused before super.onPause(), while onResume resumes it only after
            // super.onResume() has run.
            if (bannerAdView != null) {
                bannerAdView.pause();
            }
        } catch (Exception e) {

        }
        super.onPause();
    }

    @Override
    public void onDestroy() {

        try {
            if (bannerAdView != null) {
                // The ads are released before super.onDestroy(). Each view is null when its
                // path or no ads were used.
                bannerAdView.destroy();
            }
            // Separate null checks let either view, both or neither exist. An exception from the
            // banner's destroy skips the native view's destroy.
            if (nativeAdView != null) {
                nativeAdView.destroy();
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }
}
