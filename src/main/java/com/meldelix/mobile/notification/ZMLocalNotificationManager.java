/*
 * A template: scheduleAllNotifications runs the steps in a fixed order, and subclasses override
 * only buildAllNotifications and enforceDoNotDisturb. The context and activity name given at
 * construction are kept for every run. The do-not-disturb filter sees the list after the activity
 * is stamped but before sorting.
 */
package com.meldelix.mobile.notification;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Schedules the game's local notifications: a subclass builds them, this class stamps the
 * activity to launch, drops those the do-not-disturb rules forbid, orders them by fire time and
 * hands them to NotificationUtility, which persists them and sets the alarm for the first.
 */
public class ZMLocalNotificationManager {

    protected Context mContext;
    protected String mActivityClassName;

    /**
     * Compares the long fields directly; the difference cast to int could wrap. Equal times give
     * 0, and Collections.sort is stable, so those keep their built order.
     */
    private static final Comparator<ZMNotification> sFireTimeComparator = new Comparator<ZMNotification>() {
        @Override
        public int compare(ZMNotification lhs, ZMNotification rhs) {
            return (lhs._fireWhenSeconds < rhs._fireWhenSeconds) ? -1 : ((lhs._fireWhenSeconds == rhs._fireWhenSeconds) ? 0 : 1);
        }
    };

    public ZMLocalNotificationManager(Context context, String activityClassName) {
        mContext = context;
        mActivityClassName = activityClassName;
    }

    /**
     * @return the notifications to schedule; none by default
     */
    protected ArrayList<ZMNotification> buildAllNotifications() {
        // A fresh empty list, so by default every run hands on an empty schedule.
        return new ArrayList<ZMNotification>();
    }

    /**
     * Removes, in place, the notifications that must not fire; keeps all by default.
     */
    protected void enforceDoNotDisturb(ArrayList<ZMNotification> notifs) {
    }

    /**
     * Replaces whatever was scheduled before with the notifications built now. The built list is
     * emptied once they are handed on, so the next call starts afresh.
     */
    public void scheduleAllNotifications() {
        // A null result counts as empty. The builder's own list is copied and then cleared.
        ArrayList<ZMNotification> built = buildAllNotifications();
        ArrayList<ZMNotification> notifs = new ArrayList<ZMNotification>();
        if (built != null) {
            notifs.addAll(built);
            built.clear();
        }
        for (ZMNotification notification : notifs) {
            // Overwrites any activity the builder set, so all notifications open the same
            // activity.
            notification._activity = mActivityClassName;
        }
        enforceDoNotDisturb(notifs);
        // Earliest fire time first, as the scheduler expects.
        Collections.sort(notifs, sFireTimeComparator);
        NotificationUtility.scheduleNotificationAlarm(mContext, notifs);
    }
}
