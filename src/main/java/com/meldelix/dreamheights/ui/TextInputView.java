/*
 * Places a native text field over the activity in a separate full-screen transparent window so
 * text can be typed with the soft keyboard. The constructor sizes and positions the field by
 * dividing game coordinates by TowerView.sRatio. show adds the window, toggles the keyboard and
 * focuses the field. close removes the window and hands the typed text to the delegate; it runs on
 * Enter, on a touch outside the field, or when the window grows back as the keyboard hides.
 */
package com.meldelix.dreamheights.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.meldelix.dreamheights.view.TowerView;

public class TextInputView {
	public interface ITextInputViewDelegate {
		public void onEditInput(String text);
	}
	
	private class TowerEditText extends EditText {

		public TowerEditText(android.content.Context context) {
			super(context);
		}
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			boolean result = true;
			// Enter is acted on at key release and consumed; its key-down and every other key go
			// to the normal EditText handling.
			if (event.getAction()==KeyEvent.ACTION_UP && event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
				close();
			} else {
				result = super.dispatchKeyEvent(event);
			}
			return result;
		};
	}
	
	private class DecorLayout extends FrameLayout {
		public DecorLayout(final Context context) {
			super(context);
		}
		
		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			boolean result = false;
			// Touch coordinates are relative to the full-screen overlay, the same space as
			// mEditRect, which was built from the field's top-left margins.
			if (event.getAction()==MotionEvent.ACTION_DOWN && !mEditRect.contains(event.getX(), event.getY())) {
				close();
			} else {
				result = super.onTouchEvent(event);
			}
			return result;
		}
		
		@Override
		protected void onSizeChanged(final int w, final int h,
				final int oldw, final int oldh) {
			
			// An oldh of 0 is the first layout and is skipped; with SOFT_INPUT_ADJUST_RESIZE the
			// window shrinks while the keyboard is up, so a later growth in height means it was
			// hidden.
			if (oldh!=0 && h>oldh) {
				// keyboard is hide
				close();
			}
			super.onSizeChanged(w, h, oldw, oldh);
		}
	}
	
	private static final String TAG = TextInputView.class.getSimpleName();
	/**
	 * Passing -1 as maxLength leaves the field without a length filter; any other value is used as
	 * an InputFilter.LengthFilter cap.
	 */
	private static final int UNLIMITED_LENGTH = -1;

	private Activity mActivity;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mContentLayoutParam;
	private FrameLayout mContentLayout;
	
	private EditText mEditText;
	private FrameLayout.LayoutParams mEditLayoutParam;
	private ITextInputViewDelegate mDelegate;
	
	private RectF mEditRect;
	
	public TextInputView(final Activity activity, final float textX, final float textY, final float textWidth, final float textHeight, final int maxLength) {
		mActivity = activity;
		
		mWindowManager = activity.getWindowManager();
		mContentLayoutParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT
				, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSPARENT);
		// Resize mode makes the window change height with the keyboard, which
		// DecorLayout.onSizeChanged relies on to close.
		mContentLayoutParam.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		mContentLayout = new DecorLayout(activity);
		mEditText = new TowerEditText(activity);
		int editWidth = (int) ((1f * textWidth) / TowerView.sRatio);
		int editHeight = (int) ((1f * textHeight) / TowerView.sRatio);
		
		mEditLayoutParam = new FrameLayout.LayoutParams(editWidth, editHeight, Gravity.TOP | Gravity.LEFT);
		mEditText.setLayoutParams(mEditLayoutParam);
		
		mEditText.setSingleLine();
		mEditText.setBackgroundDrawable(null);
		mEditText.setTextSize(12);
		mEditText.setTypeface(mEditText.getTypeface(), Typeface.BOLD);
		if (maxLength!=UNLIMITED_LENGTH) {
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(maxLength);
			mEditText.setFilters(filterArray);
		}
		mEditLayoutParam.leftMargin = (int) ((1f * textX) / TowerView.sRatio);
		// Example with an sRatio of 2: textX 300 gives a left margin of 150, and textY 100 gives a
		// top margin of 49 after the 2-unit upward shift; the casts truncate.
		mEditLayoutParam.topMargin = (int) (((1f * textY) - 2) / TowerView.sRatio);
		
		// record Edit rect for clicking other space to close keyboard
		mEditRect = new RectF(mEditLayoutParam.leftMargin,
				mEditLayoutParam.topMargin,
				mEditLayoutParam.leftMargin + editWidth,
				mEditLayoutParam.topMargin + editHeight);
		mContentLayout.addView(mEditText);
	}
	
	public void setDelegate(final ITextInputViewDelegate delegate) {
		mDelegate = delegate;
	}
	
	public void setText(final String text) {
		mEditText.setText(text);
	}

	/**
	 * Show the text input box, capitalizing either all characters or only the first letter of each word.
	 * @param capsLockAllowed If all characters are capitalized.
	 */
	public void show(boolean capsLockAllowed) {
		if (capsLockAllowed) {
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		} else {
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		}

		mWindowManager.addView(mContentLayout, mContentLayoutParam);
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state, showing it when it is hidden.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		mEditText.requestFocus();
	}
	
	public void close() {
		// A null layout marks the input as closed, so when Enter, an outside touch and a resize
		// all fire, the text is reported only once.
		if (mContentLayout != null) {
			// remove the input overlay
			mWindowManager.removeView(mContentLayout);
			mContentLayout = null;
			
			if (mDelegate != null) {
				mDelegate.onEditInput(mEditText.getText().toString());
			}
		}
	}
}
