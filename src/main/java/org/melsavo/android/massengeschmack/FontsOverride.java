package org.melsavo.android.massengeschmack;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's default faces with a font from the assets, so every view that uses
 * that face shows the app's font.
 */
public final class FontsOverride {
	private static final String TAG = FontsOverride.class.getSimpleName();

	public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
		try {
			final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			staticField.setAccessible(true);
			staticField.set(null, regular);
		} catch (NoSuchFieldException e) {
			Log.e(TAG, "no such typeface: " + staticTypefaceFieldName, e);
		} catch (IllegalAccessException e) {
			Log.e(TAG, "cannot replace typeface: " + staticTypefaceFieldName, e);
		}
	}

	private FontsOverride() {
	}
}
