// Stand-in for AndEngine GLES2's RenderSurfaceView: the game's view. It renders nothing (no GL); it
// reports its surface (its size, once laid out) and hands its touches to the engine.
package org.andengine.opengl.view;

import org.andengine.engine.Engine;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class RenderSurfaceView extends View {
	public static interface IRendererListener {
		/**
		 * These take no GLState here; AndEngine's listener receives one with each call on the GL
		 * thread, whereas this view posts its calls to the UI thread.
		 */
		public void onSurfaceCreated();
		public void onSurfaceChanged(final int pWidth, final int pHeight);
	}

	private Engine mEngine;
	private IRendererListener mRendererListener;
	private boolean mSurfaceCreated;

	public RenderSurfaceView(final Context pContext) {
		super(pContext);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}

	public void setRenderer(final Engine pEngine, final IRendererListener pRendererListener) {
		this.mEngine = pEngine;
		this.mRendererListener = pRendererListener;
	}

	@Override
	protected void onSizeChanged(final int pWidth, final int pHeight, final int pOldWidth, final int pOldHeight) {
		super.onSizeChanged(pWidth, pHeight, pOldWidth, pOldHeight);
		/* Like a GL surface, it comes up after the layout pass, not inside it. */
		this.post(new Runnable() {
			@Override
			public void run() {
				final IRendererListener listener = RenderSurfaceView.this.mRendererListener;
				if(listener == null) {
					return;
				}
				if(!RenderSurfaceView.this.mSurfaceCreated) {
					RenderSurfaceView.this.mSurfaceCreated = true;
					listener.onSurfaceCreated();
				}
				listener.onSurfaceChanged(pWidth, pHeight);
			}
		});
	}

	@Override
	public boolean onTouchEvent(final MotionEvent pMotionEvent) {
		return this.mEngine != null && this.mEngine.onTouch(pMotionEvent);
	}
}
