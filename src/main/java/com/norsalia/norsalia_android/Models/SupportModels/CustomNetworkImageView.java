package com.norsalia.norsalia_android.Models.SupportModels;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that can also show a bitmap picked on the device. NetworkImageView reloads
 * its URL, or its default image, on every layout; once a local bitmap is set, layout shows that
 * bitmap instead.
 */
public class CustomNetworkImageView extends NetworkImageView {

    private Bitmap localBitmap;

    public CustomNetworkImageView(Context context) {
        super(context);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The bitmap is kept so that later layouts keep showing it instead of the URL or the default
     * image. Passing null hands the view back to NetworkImageView's own loading.
     */
    public void setLocalImageBitmap(Bitmap bitmap) {
        localBitmap = bitmap;
        setImageBitmap(bitmap);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Skipping super.onLayout here also skips NetworkImageView's URL load for this pass.
        if (localBitmap != null) {
            setImageBitmap(localBitmap);
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
    }
}
