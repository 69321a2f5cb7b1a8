/*
 * Data holder for one event: its id, type, sender id, stage data list, class name and payload.
 */
package com.meldelix.dreamheights.social;

import java.util.ArrayList;

public class ZMCEvent
{
    public String id;
    public int eventType;
    public long fromZID;
    public ArrayList<ZMCStageData> stageData;
    public String eventClass;
    public ZMCEventData eventData;
    
}
