/*
 * Plain holder for one stage of an event, filled field by field in ZMCManager's parser.
 */
package com.meldelix.dreamheights.social;

public class ZMCStageData {
    public int failNextStageIndex;
    public int successNextStageIndex;
    public String bodyText;
    public String buttonText;
    public String actionKey;
    public String primaryImage;
    public String secondaryImage;
    public String cooldownClass;

}
