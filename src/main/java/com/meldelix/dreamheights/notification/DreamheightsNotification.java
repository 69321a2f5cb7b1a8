/*
 * Extends the base notification with vibration and sound settings. serialize appends these after
 * the base fields, separated by pipes, and deserialize reads them back.
 */
package com.meldelix.dreamheights.notification;

import com.meldelix.mobile.notification.ZMNotification;

public class DreamheightsNotification extends ZMNotification {

    public boolean mNeedVibration;
    public int mSoundResID;

    private final static String DELIMITER = "|";
    
    //////////////////////////////////
    //    ZMNotification Methods    //
    //////////////////////////////////
    
    @Override
    public void serialize(StringBuilder buf) {
        super.serialize(buf);
        buf.append(DELIMITER);
        buf.append(mNeedVibration);
        buf.append(DELIMITER);
        buf.append(mSoundResID);
    }
    
    @Override
    public ZMNotification deserialize(String str) {
        super.deserialize(str);
        
        // The pipe is a regex metacharacter, so it is escaped. The extras are read at indexes 14
        // and 15, which holds only if the base writes exactly 14 fields.
        String[] s = str.split("\\"+DELIMITER);
        
        mNeedVibration = Boolean.valueOf(s[14]);
        mSoundResID = Integer.valueOf(s[15]);

        return this;
    }
}
