/*
 * Holds one floor's state: its catalogue id, its number, its construction state and timing, its
 * goods and residents, and the coins it has earned. Type and subtype lookups pass the id to the
 * FloorConfig singleton. Goods move between stocking and selling: updateGoodsState compares
 * elapsed minutes with the goods data times and calls the restock-done or sell-done transitions,
 * which let only one item stock at a time and need enough residents for each goods slot.
 */
package com.meldelix.dreamheights.model;

import java.util.ArrayList;
import java.util.List;

public class FloorModel {
    
    public static final int SUBTYPEID_CRAFT = 0;
    public static final int SUBTYPEID_RETAIL = 1;
    public static final int SUBTYPEID_SERVICE = 2;
    public static final int SUBTYPEID_FOOD = 3;
    public static final int SUBTYPEID_ENTERTAINMENT = 4;
    
    public static final String APARTMENT = "apartment";
    public static final String BUSINESS = "business";
    public static final String SKYBRIDGE = "skybridge";
    
    /**
     * Set once the state and the finish time have each been assigned; the ready-to-open check runs
     * in whichever setter is called second, so the order of the two calls does not matter.
     */
    private boolean mStateRead;
    private boolean mFinishTimeRead;
    
    /**
     * Cached result of getFloorSubTypeId, null until its first call.
     */
    private Integer mSubTypeId = null;
    
    public String i; // floor id
    public int n; // floor number
    public int s; // floor state
    public double f; // construction finish time, in seconds
    public List<GoodsModel> g; // goods
    public double v;
    public int d;
    public int c; // coins
    
    private List<ResidentModel> residents;
    
    public enum EFloorState {
        FloorStateConstructing , 
        FloorStateReadyToOpen , 
        FloorStateOpen ,
    } ;
    
    
    public FloorModel() {
        this.s = EFloorState.FloorStateOpen.ordinal();
        // The size is only a capacity hint; the goods list starts empty.
        this.g = new ArrayList<GoodsModel>(GoodsModel.MAX_GOODS_PER_FLOOR);
        this.residents = new ArrayList<ResidentModel>();
    }

    public String getType() {
        return FloorConfig.getInstance().getFloorType(this.i);
    }

    public int getSubClass() {
        return FloorConfig.getInstance().getFloorClass(this.i);
    }
    
    public String getFloorSubType() {
        return FloorConfig.getInstance().getFloorSubType(this.i);
    }
    
    public int getFloorSubTypeId() {
        
        if (this.mSubTypeId != null)
            return this.mSubTypeId;
        
        // -1 is cached first, so a missing or unknown subtype also returns -1; the cache is never
        // cleared, so changing i afterwards keeps the old result.
        this.mSubTypeId = new Integer(-1);
        
        String type = getFloorSubType();
        if(type == null) {
            return this.mSubTypeId;
        }
        if(type.equals(FloorConfig.FLOOR_SUBTYPE_CRAFT)) {
            this.mSubTypeId = SUBTYPEID_CRAFT;
        } else if (type.equals(FloorConfig.FLOOR_SUBTYPE_RETAIL)) {
            this.mSubTypeId = SUBTYPEID_RETAIL;
        } else if (type.equals(FloorConfig.FLOOR_SUBTYPE_SERVICE)) {
            this.mSubTypeId = SUBTYPEID_SERVICE;
        } else if (type.equals(FloorConfig.FLOOR_SUBTYPE_FOOD)) {
            this.mSubTypeId = SUBTYPEID_FOOD;
        } else if (type.equals(FloorConfig.FLOOR_SUBTYPE_EMTERTAINMENT)) {
            this.mSubTypeId = SUBTYPEID_ENTERTAINMENT;
        }
        return this.mSubTypeId;
    }
    
    public int getFloorGoodsUnlockCost() {
        // Returns the index of the first step above n: n = 15 passes 0, 7 and 12 and stops at 16,
        // giving 3; n of 142 or more gives 8, and n below 0 gives 0.
        final int[] FLOOR_COST_TIME_STEP = {0, 7, 12, 16, 22, 41, 76, 142};
        for (int i = 0; i < FLOOR_COST_TIME_STEP.length; i++)
            if (n < FLOOR_COST_TIME_STEP[i])
                return i;

        return FLOOR_COST_TIME_STEP.length;
    }
    
    public final boolean isBusinessFloor() {
        return getType() == null ? false: getType().equals(BUSINESS);        
    }
    
    public final boolean isApartmentFloor() {
        return getType() == null ? false : getType().equals(APARTMENT);
    }
    
    public final boolean isSkybridgeFloor() {
        return getType() == null ? false: getType().equals(SKYBRIDGE); 
    }

    public boolean isFloorOpened() {
        return this.s == EFloorState.FloorStateOpen.ordinal();
    }

    public void setCurrentState(int currentFloorState) {
        // f is in seconds, hence the scaling by 1000 to compare with milliseconds; a constructing
        // floor whose finish time has passed becomes ready to open.
        this.s = currentFloorState;
        if (this.mFinishTimeRead) {
            if (this.s == EFloorState.FloorStateConstructing.ordinal()
                    && (long)(this.f * 1000) < System.currentTimeMillis())
                this.s = EFloorState.FloorStateReadyToOpen.ordinal();
        }
        this.mStateRead = true;
    }
    
    public void setConstructionFinishTime(double backportTime) {
        this.f = backportTime;
        if (this.mStateRead) {
            if (this.s == EFloorState.FloorStateConstructing.ordinal()
                    && (long)(1000 * this.f) < System.currentTimeMillis())
                this.s = EFloorState.FloorStateReadyToOpen.ordinal();
        }
        this.mFinishTimeRead = true;
    }

    public void calcFinishConstructionTime(){
        // Finish time is the current epoch seconds plus getConstructionTime, e.g. floor 10 adds
        // 2400 seconds.
        setConstructionFinishTime(System.currentTimeMillis() / 1000.0 + getConstructionTime());
    }
    
    // construction time in seconds: floors up to 6 take 1 minute,
    // higher floors 10 minutes per floor above 6, capped at 1380 minutes
    public long getConstructionTime() {
        // E.g. n = 10 gives 40 minutes, and from n = 144 upward the 1380-minute cap applies.
        long constructionTime = n <= 6 ? 1 : Math.min((n - 6) * 10, 1380);
        return constructionTime * 60;
    }

    public int getConstructionCash() {
        // Remaining time in hours rounded up, with the current time truncated to whole seconds,
        // e.g. 5400 seconds left gives 1.5 and so 2; the result is zero or negative once the
        // finish time has passed.
        return (int) Math.ceil((this.f - System.currentTimeMillis()/1000L) / 60.0 / 60.0);
    }
    
    public void addResident(ResidentModel residentModel) {
        // A resident whose i equals that of one already present is not added again.
        for (int i = 0; i < residents.size(); i++)
            if (residents.get(i).i.equals(residentModel.i))
                return;
        
        residents.add(residentModel);
    }
    
    public List<ResidentModel> getFloorResidents() {
        return this.residents;
    }

    public GoodsModel getRestockingGoods() {
        // Only business floors are searched; returns the first goods item in the stocking state,
        // or null if there is none.
        if (isBusinessFloor())
            for (GoodsModel goodsModel: this.g) {
                if (goodsModel.s == GoodsModel.GoodsState.GoodStateIsStocking.ordinal())
                    return goodsModel;
            }
        return null;
    }

    public void updateGoodsState() {
        long now = System.currentTimeMillis() / 1000;

        // Handle finished restocking/selling operation first.
        for (int i = 0; i< GoodsModel.MAX_GOODS_PER_FLOOR; i++){
            GoodsModel goodsModel = g.get(i);

            // elapsed minutes are kept in GoodsModel.e
            if (goodsModel.s == GoodsModel.GoodsState.GoodStateIsStocking.ordinal()) {
                // Elapsed time is clamped at zero when t is ahead of now; e.g. 630 seconds gives e
                // = 10, which completes a restock whose stockTime is 10.
                goodsModel.setElapsedTimeInSeconds(Math.max(now - goodsModel.t, 0.0));
                goodsModel.e = Math.max((int)goodsModel.getElapsedTimeInSeconds() / 60, 0);
                if (goodsModel.e >= goodsModel.getGoodsData().stockTime)
                    updateGoodsStateAfterRestockDone(i);
            }
            else if (goodsModel.s == GoodsModel.GoodsState.GoodStateIsSelling.ordinal()){
                goodsModel.setElapsedTimeInSeconds(Math.max(now - goodsModel.t, 0.0));
                goodsModel.e = Math.max((int)goodsModel.getElapsedTimeInSeconds() / 60, 0);
                if(goodsModel.e >= goodsModel.getGoodsData().sellTime)
                    updateGoodsStateAfterSellDone(i);
            }
        }
    }

    public void updateGoodsStateAfterRestockDone(int goodsIndex) {
        GoodsModel goodsModel = g.get(goodsIndex);
        // Resetting e, t and the elapsed time leaves the slot with no timer running.
        goodsModel.e = 0;
        goodsModel.t = 0.0;
        goodsModel.s = GoodsModel.GoodsState.GoodStateStocked.ordinal();
        goodsModel.setElapsedTimeInSeconds(0.0);

        // reactivate restocking on other unstocked goods
        for (int i=0; i< GoodsModel.MAX_GOODS_PER_FLOOR; i++)
            if (g.get(i).s == GoodsModel.GoodsState.GoodStateToStockBlocked.ordinal())
                g.get(i).s = GoodsModel.GoodsState.GoodStateToStock.ordinal();
    }

    public void updateGoodsStateAfterSellDone(int goodsIndex) {
        GoodsModel goodsModel = g.get(goodsIndex);
        // The goods data's coins are added to the floor's total c.
        c += goodsModel.getGoodsData().coins;

        goodsModel.e = 0;
        goodsModel.t = 0.0;
        goodsModel.setElapsedTimeInSeconds(0.0);

        // Slot k needs more than k residents, e.g. slot 2 with 2 residents goes to the no-employee
        // state.
        if (residents.size() <= goodsIndex)
            goodsModel.s = GoodsModel.GoodsState.GoodStateNoEmployee.ordinal();
        else
            setGoodsStateToStock(goodsModel);
    }

    /**
     * Only one item stocks at a time: if any slot is already stocking, this one is blocked until
     * updateGoodsStateAfterRestockDone unblocks it.
     */
    public void setGoodsStateToStock(GoodsModel goodsModel) {
        // check if other goods is stocking
        goodsModel.s = GoodsModel.GoodsState.GoodStateToStock.ordinal();
        for (int i=0; i< GoodsModel.MAX_GOODS_PER_FLOOR; i++)
            if (g.get(i).s == GoodsModel.GoodsState.GoodStateIsStocking.ordinal()) {
                goodsModel.s = GoodsModel.GoodsState.GoodStateToStockBlocked.ordinal();
                return;
            }
    }
}
