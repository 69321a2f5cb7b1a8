// Stand-in for the Vdopia SDK's VDOActivity (com.vdopia.client.android), the full-screen video ad.
// With no ad to play it closes at once.
package com.vdopia.client.android;

import android.app.Activity;
import android.os.Bundle;

public class VDOActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
