// Stand-in for the Vdopia SDK's VDOView (com.vdopia.client.android), the banner view. It shows
// nothing.
package com.vdopia.client.android;

import android.content.Context;
import android.view.View;

public class VDOView extends View {
	public VDOView(Context context) {
		super(context);
	}

	public void rotateBanners(boolean rotate) {
	}
}
