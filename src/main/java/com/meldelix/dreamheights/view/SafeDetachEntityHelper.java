/*
 * Removes an entity from the scene graph one update pass later instead of at once, hiding it and
 * stopping its own updates in the meantime.
 */
package com.meldelix.dreamheights.view;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.IEntity;

public class SafeDetachEntityHelper {
    
    public static void safelyDetachSelf(final IEntity entity){
        entity.setVisible(false);
        final IUpdateHandler updateHandler = new IUpdateHandler(){
            @Override
            public void reset() {
            }

            @Override
            public void onUpdate(float pSecondsElapsed) {
                // The handler unregisters itself first, so it runs only once.
                entity.getParent().unregisterUpdateHandler(this);
                entity.detachSelf();
            }
            
        };
        entity.getParent().registerUpdateHandler(updateHandler);
        entity.setIgnoreUpdate(true);
    }

}
