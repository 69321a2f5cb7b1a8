/*
 * Keeps the client's list of incoming social events in step with the server. getEvent queues a
 * ZMCTransaction, and a successful reply is parsed into a fresh list of ZMCEvent objects that is
 * handed to the delegate. acceptNeighbor and removeEvent queue transactions whose parameters name
 * one event; once the server confirms, succeededWithResult drops that event from the local list
 * and reports the new count. startTimer registers an engine timer that repeats the fetch. The
 * single shared instance owns the list, the delegate and the timer, so every caller sees the same
 * state.
 */
package com.meldelix.dreamheights.social;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.network.DreamheightsTransactionManager;
import com.meldelix.dreamheights.network.transaction.NeighborAcceptTransaction;
import com.meldelix.dreamheights.network.transaction.ZMCRemoveEventTransaction;
import com.meldelix.dreamheights.network.transaction.ZMCTransaction;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZMCManager implements ZMTransactionListener {
    private static final String TAG = ZMCManager.class.getSimpleName();
    
    private TimerHandler mTimerHandler;
    private IZMCManagerDelegate mDelegate;
    /**
     * Null until the first reply that contains an events object; each such reply replaces the
     * whole list instead of merging into it.
     */
    private ArrayList<ZMCEvent> mZMCEvents;
    
    /**
     * Both callbacks run from succeededWithResult: onEventReceived gets the live list after a full
     * parse, and onEventNumberChanged gets the list size after a confirmed removal.
     */
    public static interface IZMCManagerDelegate {
        public void onEventReceived(ArrayList<ZMCEvent> events);
        public void onEventNumberChanged(int number);
    }
    
    /**
     * Created eagerly and the constructor is private, so getInstance always returns this same
     * object.
     */
    private static ZMCManager sInstance = new ZMCManager();
    
    private ZMCManager() {}
    
    public static ZMCManager getInstance() {
        return sInstance;
    }
    
    @Override
    public void succeededWithResult(JSONObject result, ZMTransaction transaction) {
        // Dispatches on the concrete transaction type, because one listener serves all three
        // requests this class sends.
        if (transaction instanceof ZMCTransaction) {
            parseEventResult(result);
        }
        else if (transaction instanceof NeighborAcceptTransaction) {
            // The event to drop is read back from the request's own parameters, not from the
            // server reply; a missing key yields null and removeMessage then does nothing.
            JSONObject param = transaction.getParameters();
            String eventId = null;
            if (param != null) {
                eventId = param.optString("eventKey", null);
                removeMessage(eventId);
            }      
        }
        else if (transaction instanceof ZMCRemoveEventTransaction) {
            JSONObject param = transaction.getParameters();
            String eventId = null;
            if (param != null) {
                // removeEvent stores the id under eventId, unlike acceptNeighbor, which uses
                // eventKey.
                eventId = param.optString("eventId", null);
                removeMessage(eventId);
            }      
        }
    }

    /**
     * Failures and exhausted retries leave mZMCEvents untouched, so the event stays in the list.
     */
    @Override
    public void failedWithResult(JSONObject result, ZMTransaction transaction) {
        
    }

    @Override
    public void maxRetriesReached(ZMTransaction transaction) {
        
    }
    
    public void getEvent(boolean sendNow) {
        // The request carries no parameters; sendNow is passed straight to the transaction
        // manager.
        ZMCTransaction zmt = new ZMCTransaction(null, this, 0);
        DreamheightsTransactionManager.getManager().addTransaction(zmt,sendNow);
    }
    
    public void startTimer() {
        // Only the first call builds the handler; later calls reuse it.
        if(mTimerHandler == null) {
            ITimerCallback timerCallback = new ITimerCallback(){
                @Override
                public void onTimePassed(TimerHandler pTimerHandler) {
                    getEvent(true);
                }
            };
    
            // AndEngine timers count seconds, so this fires every 120 seconds; auto-reset makes it
            // repeat instead of firing once.
            mTimerHandler = new TimerHandler(120, timerCallback);
            mTimerHandler.setAutoReset(true);
        }
        else {
            // Unregistering before reset makes a repeated call restart the 120-second countdown
            // rather than register the same handler twice.
            DreamheightsActivity.getInstance().getEngine().unregisterUpdateHandler(mTimerHandler);
            mTimerHandler.reset();
        }
        DreamheightsActivity.getInstance().getEngine().registerUpdateHandler(mTimerHandler);
    }
    
    public void setDelegate(IZMCManagerDelegate delegate) {
        mDelegate = delegate;
    }
    
    /**
     * Returns the live list, not a copy, and null before any fetch has succeeded.
     */
    public ArrayList<ZMCEvent> getReceivedEvent() {
        return mZMCEvents;
    }
    
    public void acceptNeighbor(String eventKey, long neighborId) {
        JSONObject params = new JSONObject();
        try {
            // The key has to be the event's id, since removeMessage later compares it with
            // ZMCEvent.id, which holds the key from the events object.
            params.put("eventKey", eventKey);
            params.put("neighborId", neighborId);
            NeighborAcceptTransaction nat = new NeighborAcceptTransaction(params, this);
            DreamheightsTransactionManager.getManager().addTransaction(nat, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void removeEvent(String eventId) {
        JSONObject params = new JSONObject();
        try {
            params.put("eventId", eventId);
            ZMCRemoveEventTransaction zret = new ZMCRemoveEventTransaction(params, this);
            DreamheightsTransactionManager.getManager().addTransaction(zret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public int getMessageNumber(){
        // Returns 0 before the first successful fetch.
        return (mZMCEvents == null)?(0):(mZMCEvents.size());
    }
    
    private void removeMessage(String id) {
        if(id != null) {
            // The loop stops right after the removal, since carrying on with a for-each after
            // removing would make the iterator throw ConcurrentModificationException; ids are
            // object keys, so at most one event matches.
            for(ZMCEvent ze : mZMCEvents) {
                if(ze.id != null && ze.id.equals(id)){
                    mZMCEvents.remove(ze);
                    break;
                }
            }
            // The new size is reported even when no event matched the id.
            if(mDelegate != null) {
                mDelegate.onEventNumberChanged(mZMCEvents.size());
            }
        }
    }
    
    private void parseEventResult(JSONObject result) {
        try {
            result.optJSONObject("eventTypes");
            JSONObject events = result.optJSONObject("events");
            if(events != null) {
                // Building a new list means any event absent from this reply disappears locally.
                mZMCEvents = new ArrayList<ZMCEvent>();
                Iterator<?> it = events.keys();
                while(it.hasNext()) {
                    ZMCEvent zme = new ZMCEvent();
                    String key = (String) it.next();
                    zme.id = key;
                    
                    JSONObject event = events.getJSONObject(key);
                    
                    // getLong, getString and getInt throw when a key is missing, as does a missing
                    // eventData object; the catch below then ends the parse, leaving mZMCEvents
                    // with only the events built so far and skipping the delegate call.
                    zme.fromZID = event.getLong("fromZID");
                    zme.eventClass = event.getString("eventClass");
                    zme.eventType = event.getInt("eventType");
                    
                    // stages
                    JSONArray stageDatas = event.optJSONArray("stageData");
                    // Without a stageData array, stageData stays null rather than empty.
                    if(stageDatas != null) {
                        zme.stageData = new ArrayList<ZMCStageData>();
                        int count = stageDatas.length();
                        for(int i = 0; i < count; i++) { 
                            ZMCStageData zsd = new ZMCStageData();
                            JSONObject stageData = stageDatas.optJSONObject(i);
                            // optInt and optString fall back to 0 and an empty string, so absent
                            // stage fields never abort the parse.
                            zsd.failNextStageIndex = stageData.optInt("failNextStageIndex");
                            zsd.successNextStageIndex = stageData.optInt("successNextStageIndex");
                            zsd.bodyText = stageData.optString("bodyText");
                            zsd.buttonText = stageData.optString("buttonText");
                            zsd.actionKey = stageData.optString("actionKey");
                            zsd.primaryImage = stageData.optString("primaryImage");
                            zsd.secondaryImage = stageData.optString("secondaryImage");
                            zsd.cooldownClass = stageData.optString("cooldownClass");
                            zme.stageData.add(zsd);
                        }
                    }                    
                   
                    // event data
                    JSONObject e = event.getJSONObject("eventData");
                    ZMCEventData data = new ZMCEventData();
                    data.sex = e.optString("sex");
                    data.picSmall = e.optString("pic_small");
                    data.locale = e.optString("locale");
                    data.pic = e.optString("pic");
                    data.lastLogin = e.optString("last_login");
                    data.firstName = e.optString("first_name");;
                    data.picBig = e.optString("pic_big");
                    data.picNormal = e.optString("pic_normal");
                    data.zid = e.optLong("zid");
                    data.name = e.optString("name");
                    data.birthdayDate = e.optString("birthday_date");   
                    data.lastName = e.optString("last_name");
                    data.giftId = e.optInt("giftId");
                    data.fbId = e.optString("fbid");   
                    data.picSquare = e.optString("pic_square");
                    zme.eventData = data;
                    mZMCEvents.add(zme);
                }
                // The delegate is told only when the reply held an events object.
                if(mDelegate != null) {
                    mDelegate.onEventReceived(mZMCEvents);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
