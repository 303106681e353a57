/*
 * Holds three share items and a cancel button inflated from a layout, and reveals the items one
 * after another. show() makes all three visible at once, then triggers each item's own show() 100
 * ms apart. hide() calls each item's hide() immediately. The cancel button only reports to the
 * registered ShareCallback, leaving any hiding to the caller. The expanded flag records whether
 * show or hide ran last.
 */
package com.valvorio.optimizer.animations.ShareDemo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvorio.optimizer.R;

public class ShareContainer extends LinearLayout {
    /**
     * Set as soon as show or hide is called, before the delayed item animations have run.
     */
    public boolean expanded;
    private ShareItemView facebookItem, twitterItem, googlePlusItem;
    private ImageView cancelButton;
    /**
     * May be null, in which case a cancel click is ignored.
     */
    private ShareCallback callback;

    public interface ShareCallback {
        public void onCancel();
    }

    public void setShareCallback(ShareCallback callback) {
        this.callback = callback;
    }

    public ShareContainer(final Context context) {
        this(context, null);
    }

    public ShareContainer(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareContainer(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // If inflation or a lookup fails, the exception is swallowed and the fields stay null.
        // Later show and hide calls then fail inside their own catch and do nothing.
        try {

            final LayoutInflater inflater = LayoutInflater.from(context);

            // attachToRoot true places the layout's views inside this container, which is why
            // findViewById below finds them among its children.
            inflater.inflate(R.layout.share_container_layout, this, true);
            facebookItem = (ShareItemView) findViewById(R.id.item_facebook);
            twitterItem = (ShareItemView) findViewById(R.id.item_twitter);
            googlePlusItem = (ShareItemView) findViewById(R.id.item_google);
            cancelButton = (ImageView) findViewById(R.id.img_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (callback != null)
                        callback.onCancel();
                }
            });
        } catch (Exception e) {

        }
    }

    public void show() {
        try {
            facebookItem.setVisibility(View.VISIBLE);
            twitterItem.setVisibility(View.VISIBLE);
            googlePlusItem.setVisibility(View.VISIBLE);
            // staggered appearance of the share items
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    facebookItem.show();
                }
            }, 100);
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    twitterItem.show();
                }
            }, 200);
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    googlePlusItem.show();
                }
            }, 300);
            expanded = true;
        } catch (Exception e) {

        }

    }

    public void hide() {
        try {
            // There is no delay here, and runnables still pending from show are not removed. If
            // hide is called within 300 ms of show, the later items still run their show
            // afterwards.
            facebookItem.hide();
            twitterItem.hide();
            googlePlusItem.hide();
            expanded = false;
        } catch (Exception e) {

        }

    }

    public ShareItemView getFaceBookItem() {
        return facebookItem;
    }

    public ShareItemView getTwitterItem() {
        return twitterItem;
    }

    public ShareItemView getGooglePlusItem() {
        return googlePlusItem;
    }
}
