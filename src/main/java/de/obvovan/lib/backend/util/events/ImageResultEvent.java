/*
 * Carries the result of an image load over the event bus: a success flag, the image URL, the
 * target ImageView and the Bitmap. The view is held only through a WeakReference, so an event that
 * is still waiting does not keep the view, or the screen that owns it, in memory. Because of that,
 * receivers must expect getImageView to return null.
 */
package de.obvovan.lib.backend.util.events;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ImageResultEvent {

    //------------------------------------------------------------------------------------
    // ***** Fields ****
    //------------------------------------------------------------------------------------

    private boolean mSuccess;
    private String mUrl;
    private WeakReference<ImageView> mImageView;
    private Bitmap mBitmap;

    //------------------------------------------------------------------------------------
    // ***** Constructor(s) ****
    //------------------------------------------------------------------------------------

    public ImageResultEvent(final boolean _success, final String _url, final ImageView _iv, final Bitmap _b) {
        mSuccess = _success;
        mUrl = _url;
        // A null view is still wrapped, and get() then returns null.
        mImageView = new WeakReference<ImageView>(_iv);
        mBitmap = _b;
    }

    //------------------------------------------------------------------------------------
    // ***** Getter/Setter ****
    //------------------------------------------------------------------------------------

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(final boolean _success) {
        mSuccess = _success;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(final String _url) {
        mUrl = _url;
    }

    /**
     * Returns null once the view has been garbage-collected, or if null was passed in. Check the
     * result before using it.
     */
    public ImageView getImageView() {
        return mImageView.get();
    }

    /**
     * Replaces the reference instead of storing the view strongly, so the weak hold stays in
     * place.
     */
    public void setImageView(final ImageView _imageView) {
        mImageView = new WeakReference<ImageView>(_imageView);
    }

    /**
     * The bitmap is held strongly, unlike the view.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
