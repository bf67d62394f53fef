/*
 * Supplies osmdroid with resources from the default proxy, except the person icon. For that icon
 * it returns the app's driver image as both a bitmap and a drawable, so the map's position marker
 * shows the driver picture.
 */
package ru.zenrenix.tmnavigator.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

import ru.zenrenix.www.R;

public class ResourceProxyEx extends DefaultResourceProxyImpl {
    private final Context mContext;

    public ResourceProxyEx(Context pContext) {
        super(pContext);
        mContext = pContext;
    }

    @Override
    public String getString(ResourceProxy.string pResId) {
        return super.getString(pResId);
    }

    @Override
    public Bitmap getBitmap(ResourceProxy.bitmap pResId) {
        // Only the person id is redirected, and each call decodes R.drawable.driver into a new
        // Bitmap. Every other id goes to DefaultResourceProxyImpl.
        switch (pResId) {
            case person:
                return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.driver);
            default:
                return super.getBitmap(pResId);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public Drawable getDrawable(ResourceProxy.bitmap pResId) {
            // Same redirection as getBitmap, for overlays that ask for a Drawable instead of a
            // Bitmap.
            switch (pResId) {
                case person:
                    return mContext.getResources().getDrawable(R.drawable.driver);
                default:
                    return super.getDrawable(pResId);
            }
    }
}
