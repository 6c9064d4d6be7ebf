// Stand-in for the BlurView library (eightbitlab.com.blurview): the blur algorithm object handed
// to BlurView's settings; it only carries the context, since the stand-in BlurView draws no blur.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur {
	private final Context context;

	public RenderScriptBlur(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
