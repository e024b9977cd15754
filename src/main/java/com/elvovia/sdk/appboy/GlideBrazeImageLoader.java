/*
 * Lets Braze hand its image work to Glide. The two view methods start an asynchronous load of the
 * URL into the given ImageView, and the two bitmap methods block on a Glide bitmap request. Every
 * load applies the one RequestOptions field, which setOffline replaces, so requests started after
 * that call follow the new setting. The message, card, push extras and view bounds that Braze
 * passes are ignored, so every image is loaded the same way whatever it is for.
 */
package com.elvovia.sdk.appboy;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.braze.enums.BrazeViewBounds;
import com.braze.images.IBrazeImageLoader;
import com.braze.models.cards.Card;
import com.braze.models.inappmessage.IInAppMessage;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

// Braze's images (in-app messages, cards, push) loaded and cached by Glide.
public class GlideBrazeImageLoader implements IBrazeImageLoader {
    private static final String TAG = "GlideBrazeImageLoader";
    /**
     * Read when each request starts, so a request already running keeps the options it began with.
     */
    private RequestOptions requestOptions = new RequestOptions();

    @Override
    public void renderUrlIntoInAppMessageView(Context context, IInAppMessage inAppMessage, String imageUrl, ImageView imageView, BrazeViewBounds viewBounds) {
        renderUrlIntoView(context, imageUrl, imageView);
    }

    @Override
    public void renderUrlIntoCardView(Context context, Card card, String imageUrl, ImageView imageView, BrazeViewBounds viewBounds) {
        renderUrlIntoView(context, imageUrl, imageView);
    }

    @Override
    public Bitmap getPushBitmapFromUrl(Context context, Bundle extras, String imageUrl, BrazeViewBounds viewBounds) {
        return getBitmapFromUrl(context, imageUrl);
    }

    @Override
    public Bitmap getInAppMessageBitmapFromUrl(Context context, IInAppMessage inAppMessage, String imageUrl, BrazeViewBounds viewBounds) {
        return getBitmapFromUrl(context, imageUrl);
    }

    // Offline, images come from Glide's cache alone.
    @Override
    public void setOffline(boolean isOffline) {
        requestOptions = requestOptions.onlyRetrieveFromCache(isOffline);
    }

    private void renderUrlIntoView(Context context, String imageUrl, ImageView imageView) {
        // Returns at once; Glide sets the image on the view once the load finishes.
        Glide.with(context).load(imageUrl).apply(requestOptions).into(imageView);
    }

    // Braze asks for bitmaps off the main thread, so this waits for Glide; null when none loads.
    private Bitmap getBitmapFromUrl(Context context, String imageUrl) {
        try {
            // submit() starts the load on Glide's threads and get() waits for the bitmap. Any
            // failure, including an interrupted wait, lands in the catch below.
            return Glide.with(context).asBitmap().apply(requestOptions).load(imageUrl).submit().get();
        } catch (Exception e) {
            Log.e(TAG, "No bitmap from " + imageUrl, e);
            return null;
        }
    }
}
