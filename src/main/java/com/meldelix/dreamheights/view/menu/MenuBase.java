/*
 * Base for popup menus: an entity that, while attached, sits on the popup touch layer and listens
 * for hardware keys, swallowing every touch by default. close detaches it and tells registered
 * observers; subclasses supply content through getContentRect and addContentView, which do nothing
 * here.
 */
package com.meldelix.dreamheights.view.menu;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.view.HardKeyManager;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.widget.ClipRectangle;

import java.util.ArrayList;

import org.andengine.entity.IEntity;
import org.andengine.input.touch.TouchEvent;

public class MenuBase extends ClipRectangle implements TouchEventDispatcher.ITouchEventListener,
        HardKeyManager.IHardKeyListener {
    public interface IMenuObserver {
        public void onMenuClose(MenuBase menu);
    }

    /**
     * Observers are unique, because addMenuObserver skips one already present.
     */
    protected ArrayList<IMenuObserver> mObserverList = new ArrayList<IMenuObserver>();

    public MenuBase(float pX, float pY, float pWidth, float pHeight) {
        super(pX, pY, pWidth, pHeight);
    }

    @Override
    public boolean onTouch(TouchEvent event) {
        // By default, all the touch will be consumed
        return true;
    }

    @Override
    public GestureDetector.OnGestureListener getGestureListener() {
        return null;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getDoubleTapListener() {
        return null;
    }

    @Override
    public Rect[] getTouchRegion() {
        return null;
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // Registration is tied to attachment, and onDetached undoes both before calling super.
        TouchEventDispatcher.getInstance().addToLyaer(TouchEventDispatcher.POPUP_TOUCH_LAYER, this);
        HardKeyManager.getInstance().registerHardKeyListener(this);
    }

    @Override
    public void onDetached() {
        TouchEventDispatcher.getInstance().removeFromLayer(TouchEventDispatcher.POPUP_TOUCH_LAYER, this);
        HardKeyManager.getInstance().unRegisterHardKeyListener(this);
        super.onDetached();
    }

    public void addMenuObserver(IMenuObserver observer) {
        if (!mObserverList.contains(observer)) {
            mObserverList.add(observer);
        }
    }

    public void removeMenuObserver(IMenuObserver observer) {
        mObserverList.remove(observer);
    }

    public void close() {
        detachSelf();
        // Detaches first, then notifies from the end of the list backward, so an observer that
        // removes itself during onMenuClose does not make the loop skip another; null entries are
        // skipped.
        for (int i = mObserverList.size() - 1; i >= 0; i--) {
            IMenuObserver observer = mObserverList.get(i);
            if (observer != null) {
                observer.onMenuClose(this);
            }
        }
    }

    public RectF getContentRect() {
        return null;
    }

    public void addContentView(IEntity view) {
    }

    @Override
    public boolean onBackKeyPressed() {
        // Close runs later on the engine's update thread, while the key is reported handled at
        // once.
        DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
        return true;
    }
}
