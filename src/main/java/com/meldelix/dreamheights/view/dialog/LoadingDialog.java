/*
 * A loading spinner dialog that can either block the UI behind a full-size transparent rectangle
 * or float the bare spinner without taking input. The nested TimerManager singleton closes loading
 * dialogs after a delay through one-shot engine timers. It keeps the live timers in a list so they
 * can all be paused and resumed together.
 */
package com.meldelix.dreamheights.view.dialog;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.view.HardKeyManager;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.widget.LoadingSprite;

import java.util.ArrayList;
import java.util.List;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.primitive.Rectangle;

public class LoadingDialog extends PopupDialog
{
	/**
	 * When true, the spinner sits in a full-size transparent rectangle and the dialog keeps touch
	 * and back-key handling; when false, only the spinner is attached.
	 */
	private boolean mShoudBlockUI;
	private LoadingSprite mSpinner;
	Rectangle mContainer;

	/**
	 * Create a transparent waiting dialog with a spinner
	 * @param maxWidth
	 * @param maxHeight
	 * @param shouldBlockUI
	 */
	public LoadingDialog(float maxWidth, float maxHeight, boolean shouldBlockUI) 
	{
		super(maxWidth, maxHeight);

		mShoudBlockUI = shouldBlockUI;
		mContainer = new Rectangle(0, 0, maxWidth, maxHeight,
				DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		mContainer.setColor(ResourceLocator.TransparentColor);
		init();
	}

	private void init()
	{
		float midWidth = mMaxWidth / 2;
		float midHeight = mMaxHeight / 2;
		// The spinner is placed at the middle of the dialog size, e.g. 800 by 480 gives (400,
		// 240).
		mSpinner = new LoadingSprite(midWidth, midHeight);
	}

	public void show()
	{
		TowerView.instance().showDialog(this);
	}

	@Override
	public void onAttached()
	{
		super.onAttached();

		if (!mShoudBlockUI)
		{
			// In non-blocking mode this dialog is taken out of the popup touch layer and the
			// hard-key listeners, so touches and the back key are not handled by it.
			TouchEventDispatcher.getInstance().removeFromLayer(TouchEventDispatcher.POPUP_TOUCH_LAYER, this);

			HardKeyManager.getInstance().unRegisterHardKeyListener(this);
			this.attachChild(mSpinner);
		}
		else
		{
			this.attachChild(mContainer);
			mContainer.attachChild(mSpinner);
		}
	}

	@Override
	public void onDetached()
	{
		super.onDetached();
		// Leaves the spinner and container without a parent, so onAttached can attach them again
		// if the same dialog is shown once more.
		this.detachChildren();
	}

	@Override
	public boolean onBackKeyPressed()
	{
		boolean isHandled = false;

		if (mShoudBlockUI)
		{
			// In blocking mode the back key is consumed and this dialog is registered again as a
			// hard-key listener.
			HardKeyManager.getInstance().registerHardKeyListener(this);
			isHandled = true;
		}

		return isHandled;
	}

	public static class TimerManager
	{
		private static volatile TimerManager mInstance;

		/**
		 * Handlers that are registered and have not fired yet; each access is guarded by the
		 * TimerManager class lock, the same lock getInstance uses.
		 */
		List<TimerHandler> mTimerList = new ArrayList<TimerHandler>();

		private TimerManager()
		{

		}

		public static TimerManager getInstance()
		{
			if (mInstance == null)
			{
				synchronized (TimerManager.class)
				{
					if (mInstance == null)
					{
						mInstance = new TimerManager();
					}
				}
			}
			return mInstance;
		}

		public void setTimerForLoadingDialog(float delayInSecond, final LoadingDialog dialog)
		{
			ITimerCallback callback = new ITimerCallback() {

				@Override
				public void onTimePassed(final TimerHandler pTimerHandler)
				{
					if(dialog != null)
					{
						dialog.closeDialog();
					}

					// A fired one-shot handler is unregistered and dropped from the list, so later
					// pause and resume calls no longer touch it.
					TowerView.instance().getEngine().unregisterUpdateHandler(pTimerHandler);

					synchronized (TimerManager.class)
					{
						mTimerList.remove(pTimerHandler);
					}
				}

			};

			final TimerHandler t = new TimerHandler(delayInSecond, false, callback);
			TowerView.instance().getEngine().registerUpdateHandler(t);

			synchronized (TimerManager.class)
			{
				mTimerList.add(t);
			}
		}

		public void pauseAllTimer()
		{
			synchronized (TimerManager.class)
			{
				for(TimerHandler t: mTimerList)
				{

					TowerView.instance().getEngine().unregisterUpdateHandler(t);
					// reset clears the elapsed time, so after resumeAllTimer each timer waits its
					// full delay again instead of the time that was left.
					t.reset();
				}
			}
		}

		public void resumeAllTimer()
		{
			synchronized (TimerManager.class)
			{
				for(TimerHandler t: mTimerList)
				{
					TowerView.instance().getEngine().registerUpdateHandler(t);
				}
			}
		}
	}
}
