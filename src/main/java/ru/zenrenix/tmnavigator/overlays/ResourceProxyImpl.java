/*
 * Supplies osmdroid overlays with strings and images, preferring the app's own resources and
 * falling back to osmdroid's defaults. getString reflects on R.string for a field named like the
 * requested enum constant and falls back to the superclass on any failure. The person and
 * direction_arrow images are replaced by the app's driver and direction_arrow drawables.
 */
package ru.zenrenix.tmnavigator.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

import ru.zenrenix.www.R;

/**
 * Предоставляет картинки для слоев
 */
public class ResourceProxyImpl extends DefaultResourceProxyImpl {

	private Resources resources;

	public ResourceProxyImpl(Context pContext) {
		super(pContext);
		resources = pContext.getResources();
	}

	@Override
	public String getString(ResourceProxy.string pResId) {
		try {
			// The field is static, so getInt gets null as its instance; if no such field exists,
			// an exception sends control to the fallback.
			int id = R.string.class.getDeclaredField(pResId.name()).getInt(null);
			return resources.getString(id);
		} catch (Exception e) {
			return super.getString(pResId);
		}
	}

	@Override
	public Bitmap getBitmap(ResourceProxy.bitmap pResId) {
		switch (pResId) {
		case person:
			// Each call decodes a new Bitmap from the resource.
			return BitmapFactory.decodeResource(resources, R.drawable.driver);
		case direction_arrow:
			return BitmapFactory.decodeResource(resources, R.drawable.direction_arrow);
		default:
			return super.getBitmap(pResId);
		}
	}

	@Override
	public Drawable getDrawable(ResourceProxy.bitmap aResId) {
		switch (aResId) {
		case person:
			return resources.getDrawable(R.drawable.driver);
		case direction_arrow:
			return resources.getDrawable(R.drawable.direction_arrow);
		default:
			return super.getDrawable(aResId);
		}
	}
}
