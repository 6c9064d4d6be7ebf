// Stand-in for the CustomType library (in.raveesh.customtype): loads a typeface from the app's
// assets by path (the callers pass e.g. "fonts/Roboto.ttf") and caches it by that path.
package in.raveesh.customtype;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public final class CustomType {
	private static final Map<String, Typeface> CACHE = new HashMap<>();

	private CustomType() {
	}

	/** Null for a null path (the default family); throws if the asset cannot be loaded. */
	public static Typeface getTypeface(Context context, String fontPath) {
		if (fontPath == null) {
			return null;
		}
		synchronized (CACHE) {
			Typeface typeface = CACHE.get(fontPath);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
				CACHE.put(fontPath, typeface);
			}
			return typeface;
		}
	}
}
