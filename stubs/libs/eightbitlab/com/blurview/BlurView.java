// Stand-in for the BlurView library (eightbitlab.com.blurview): a FrameLayout. setupWith returns
// the settings chain the app calls; no real blur is drawn here, the view shows the window
// background given to windowBackground as its own background.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
	private ViewGroup rootView;
	private RenderScriptBlur blurAlgorithm;
	private float blurRadius;

	public BlurView(Context context) {
		super(context);
	}

	public BlurView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** rootView: the content whose blurred image this view would show. */
	public ControllerSettings setupWith(ViewGroup rootView) {
		this.rootView = rootView;
		return new ControllerSettings();
	}

	public class ControllerSettings {
		public ControllerSettings windowBackground(Drawable windowBackground) {
			Drawable.ConstantState state = windowBackground == null ? null : windowBackground.getConstantState();
			setBackground(state != null ? state.newDrawable(getResources()) : windowBackground);
			return this;
		}

		public ControllerSettings blurAlgorithm(RenderScriptBlur algorithm) {
			blurAlgorithm = algorithm;
			return this;
		}

		public ControllerSettings blurRadius(float radius) {
			blurRadius = radius;
			return this;
		}
	}
}
