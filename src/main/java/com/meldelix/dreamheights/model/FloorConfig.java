/*
 * Loads the floor catalogue once into a singleton, keyed by floor id, and tracks which catalogue
 * entries the current tower already uses. Loading splits the entries into three pools: apartment
 * class numbers from 1 to the highest class, skybridge class numbers, and every other id as a free
 * business id. init replays the saved floors through addToExisted, which moves each floor from its
 * free pool into an existing set, and records each floor's number. getNewFloor then draws new
 * floors from the pools, so the pools only reflect the saved tower once init has run.
 */
package com.meldelix.dreamheights.model;

import com.meldelix.dreamheights.DreamheightsApplication;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class FloorConfig {
    
    private static final String FLOOR_CONFIG_FILE = "config/model/floorConfig.json";
    public static final String FLOOR_TYPE_BUSINESS = "business";
    public static final String FLOOR_TYPE_APARTMENT = "apartment";
    public static final String FLOOR_TYPE_CONSTRUCTION = "construction";
    public static final String FLOOR_SUBTYPE_RETAIL = "retail";
    public static final String FLOOR_SUBTYPE_CRAFT = "craft";
    public static final String FLOOR_SUBTYPE_SERVICE = "service";
    public static final String FLOOR_SUBTYPE_FOOD = "food";
    public static final String FLOOR_SUBTYPE_EMTERTAINMENT = "entertainment";
    public static final String FLOOR_SUBTYPE_SKYBRIDGE = "skybridge";
    
    private static final String APARTMENT_ID_PATTERN = "apartment-%d";
    private static final String SKYBRIDGE_ID_PATTERN = "skybridge-%d";
    
    private static final int BUSINESS_FLOOR_MOD = 10;
    private static final int BUSINESS_FLOOR_LEVEL = 2;
    
    public static final int CONSTRUCTION_FLOOR_NUMBER = 998;
  
    /**
     * Created eagerly when the class loads, so the constructor's loadConfigData has run once
     * before any getInstance caller sees the instance.
     */
    private static final FloorConfig mInstance = new FloorConfig();
    
    private static Random sRandom = new Random();
    
    /**
     * Catalogue entries keyed by floor id, assigned only by loadConfigData.
     */
    private Map<String, FloorConfigInfo> mFloorConfig;
    private Set<String> mApartmentExisted = new HashSet<String>();
    private Set<String> mBusinessExisted = new HashSet<String>();
    private Set<String> mSkybridgeExisted = new HashSet<String>();  
    private Set<String> mFreeBusinessId = new HashSet<String>();
    /**
     * Apartment class numbers not yet used, built as the full range 1..mApartmentTotalCount after
     * the catalogue is read, so every number in that range is listed even if the catalogue skips
     * one.
     */
    private List<Integer> mFreeApartmentId;
    /**
     * Skybridge class numbers taken directly from the catalogue, one per skybridge entry.
     */
    private List<Integer> mFreeSkybridgeId = new LinkedList<Integer>();
    /**
     * Subtypes for which getNewStore found no free id; once a subtype is added, that branch
     * returns null for it without searching again.
     */
    private Set<String> mTypeOut = new HashSet<String>();
    private int mApartmentTotalCount;
    /**
     * Incremented for each business id passed to addToExisted or handed out by getNewStore,
     * repeats included, unlike mBusinessExisted; getNewStore uses it to pick the next level.
     */
    private int mBusinessFloorCount;
    /**
     * Floor id to floor number, filled by init and getNewFloor and read by getFloorNum and
     * getAllSkybridges.
     */
    private Map<String, Integer> mFloorIdMap = new HashMap<String, Integer>();
    
    private int mSkybridgeTotalCount;
    
    private FloorConfig() {
        loadConfigData(); 
    }
    
    public static FloorConfig getInstance() {
        return mInstance;
    }
    
    public String getFloorType(String Id) {
        FloorConfigInfo info = mFloorConfig.get(Id);
        return info == null ? null : info.type;
    }
    
    public String getFloorSubType(String Id) {
        FloorConfigInfo info = mFloorConfig.get(Id);
        return info == null ? null : info.subtype;
    }
    
    public String getFloorId(String Id) {
        FloorConfigInfo info = mFloorConfig.get(Id);
        return info == null ? null : info.ID;
    }
    
    @Deprecated
    public String getFloorName(String Id) {
        FloorConfigInfo info = mFloorConfig.get(Id);
        return info == null ? null : info.name;        
    }
    
    public int getFloorClass(String Id) {
        FloorConfigInfo info = mFloorConfig.get(Id);
        return info == null ? 0 : info.sclass;        
    }
    
    public int getFloorNum(String floorName) {
        // note: throws if the id has no floor number
        return this.mFloorIdMap.get(floorName);
    }
    
    public int getApartmentCount() {
        return this.mApartmentExisted.size();
    }
    
    public int getBusinessFloorCount() {
        return this.mBusinessExisted.size();
    }
    
    public int getSkyBridgeFloorCount() {
        return this.mSkybridgeExisted.size();
    }
    
    /**
     * Counts existing business ids that begin with the given text, e.g. existing ids "food-3-0"
     * and "food-7-1" give 2 for "food".
     */
    public int getBusinessFloorSubTypeCount(String type) {
        int number = 0;
        Iterator<String> it = this.mBusinessExisted.iterator();
        while (it.hasNext()) {
            String name = it.next();
            if(name.startsWith(type)) {
                number++;
            }
        }
        return number;
    }
    
    /**
     * Floor numbers come out in the set's iteration order, which is unspecified; each id must
     * already be in mFloorIdMap, through init or getNewFloor.
     */
    public List<Integer> getAllSkybridges() {
        List<Integer> list = new ArrayList<Integer>();
        Iterator<String> it = this.mSkybridgeExisted.iterator();
        while (it.hasNext()) {
            String name = it.next();
            list.add(getFloorNum(name));
        }
        return list;
    }
    
    public void loadConfigData() {
        try {
            ConfigMapper.startTracking(FLOOR_CONFIG_FILE);
            ObjectMapper m = ConfigMapper.getSmileMapper();
            // Opens the catalogue from the app assets at the path ConfigMapper maps for this file
            // and mapper, then reads it with the Smile mapper.
            InputStream fstream = DreamheightsApplication.getContext().getAssets().open(ConfigMapper.mapDataPath(m, FLOOR_CONFIG_FILE));
            mFloorConfig = m.readValue(fstream, new TypeReference<Map<String, FloorConfigInfo>>(){});
            Iterator<Map.Entry<String, FloorConfigInfo>> it = mFloorConfig.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, FloorConfigInfo> entry = it.next();
                String floorId = entry.getKey();
                FloorConfigInfo info = entry.getValue();
                // Apartment and skybridge entries only raise the highest class seen, and skybridge
                // classes are also queued as free; any other type, construction included, becomes
                // a free business id.
                if(info.type.equals(FLOOR_TYPE_APARTMENT)) {
                    if(info.sclass > mApartmentTotalCount) {
                        mApartmentTotalCount = info.sclass;
                    }
                } else if(info.type.equals(FLOOR_SUBTYPE_SKYBRIDGE)){
                    if(info.sclass > mSkybridgeTotalCount) {
                        mSkybridgeTotalCount = info.sclass;
                    }
                    mFreeSkybridgeId.add(info.sclass);
                } else {
                    mFreeBusinessId.add(floorId);
                }
            }
            // Free apartment classes form a contiguous range, e.g. a highest class of 4 gives [1,
            // 2, 3, 4].
            mFreeApartmentId = new LinkedList<Integer>();
            for (int i = 1; i <= mApartmentTotalCount; i++) {
                mFreeApartmentId.add(i);
            }
            ConfigMapper.stopTracking(FLOOR_CONFIG_FILE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final class FloorConfigInfo {
        public String ID;
        public String name;
        public int sclass;
        public String type;
        public String subtype;
    }
    
    private static class FloorModelComparator implements Comparator<FloorModel> {
        public int compare(FloorModel lhs, FloorModel rhs) {
            return lhs.n - rhs.n;
        }
    }
    
    public void init(List<FloorModel> mfloors)
    {
        // Sorts the caller's own list in place, so floors are registered from the lowest number
        // upward.
        Collections.sort(mfloors, new FloorModelComparator());
        Iterator<FloorModel> it = mfloors.iterator();
        while (it.hasNext()) {
            FloorModel model = it.next();
            addToExisted(model.i);
            this.mFloorIdMap.put(model.i, model.n);
        }
    }
    
    /**
     * Unknown ids and entries without a type are ignored, and exceptions are printed rather than
     * thrown.
     */
    public void addToExisted(String Id) {
        try {
            FloorConfigInfo info = mFloorConfig.get(Id);
            if(info == null || info.type == null) {
                return;
            }
            if(info.type.equals(FLOOR_TYPE_BUSINESS)) {
                mBusinessFloorCount++;
                mBusinessExisted.add(Id);
                mFreeBusinessId.remove(Id);
            } else if(info.type.equals(FLOOR_TYPE_APARTMENT)) {
                mApartmentExisted.add(Id);
                // Removes only the first free entry equal to the class; if the class is no longer
                // free, nothing is removed.
                for(int i = 0; i < this.mFreeApartmentId.size(); i++) {
                    if(mFreeApartmentId.get(i) == info.sclass) {
                        mFreeApartmentId.remove(i);
                        break;
                    }
                }
                
            } else if(info.type.equals(FLOOR_SUBTYPE_SKYBRIDGE)) {
                mSkybridgeExisted.add(Id);
                for(int i = 0; i < this.mFreeSkybridgeId.size(); i++) {
                    if(mFreeSkybridgeId.get(i) == info.sclass) {
                        mFreeSkybridgeId.remove(i);
                        break;
                    }
                }
           }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Apartment and skybridge types draw from their pools; any other type is treated as a business
     * subtype. The floor number is recorded only for a non-null id, so an exhausted pool leaves
     * mFloorIdMap unchanged.
     */
    public String getNewFloor(int floorNum, String type) {
        
        String Id = null;
        if(type.equals(FLOOR_TYPE_APARTMENT)) {
            Id = getNewApartment();
        } else if (type.equals(FLOOR_SUBTYPE_SKYBRIDGE)) {
            Id = getNewSkyBridge();
        } else {
            Id = getNewStore(type);
        }
        if(Id != null) {
            mFloorIdMap.put(Id, floorNum);
        }
        return Id;
    }
    
    /**
     * Tries random ids of the form subtype-mod-level with mod 1..10 and level 0..1, e.g.
     * "retail-4-1", repeating until the catalogue has that key.
     */
    public String getRandomFloorBySubType(String subType) {
        String randomFloorId;
        do {
            int mod = sRandom.nextInt(BUSINESS_FLOOR_MOD)+ 1;
            int level = sRandom.nextInt(BUSINESS_FLOOR_LEVEL);
            randomFloorId = String.format("%s-%d-%d", subType, mod, level);
        }while(!mFloorConfig.containsKey(randomFloorId));
        return randomFloorId;        
    }
    
    private String getNewApartment() {
        String ApartmentId = null;
        // Returns null once the number of existing apartments reaches the highest class number.
        if(mApartmentExisted.size() >= this.mApartmentTotalCount) {
            return null;
        }
        
        // Picks a random free class and removes it so it cannot be handed out twice, e.g. free [2,
        // 5] with index 1 gives "apartment-5".
        int freeIndex = sRandom.nextInt(mFreeApartmentId.size());
        int apartmentClass = mFreeApartmentId.get(freeIndex);
        ApartmentId = String.format(APARTMENT_ID_PATTERN, apartmentClass);
        mFreeApartmentId.remove(freeIndex);
        mApartmentExisted.add(ApartmentId);
        return ApartmentId;
    }
    
    private String getNewSkyBridge() {
        String SkybridgeId = null;
        if(mSkybridgeExisted.size() >= this.mSkybridgeTotalCount) {
            return null;
        }
        
        // Same draw as for apartments, producing "skybridge-<class>".
        int freeIndex = sRandom.nextInt(mFreeSkybridgeId.size());
        int skybridgeClass = mFreeSkybridgeId.get(freeIndex);
        SkybridgeId = String.format(SKYBRIDGE_ID_PATTERN, skybridgeClass);
        mFreeSkybridgeId.remove(freeIndex);
        mSkybridgeExisted.add(SkybridgeId);
        return SkybridgeId;
    }
    
    private String getNewStore(String subtype) {
        // The level cycles through 1..10 with the business count, e.g. a count of 13 gives 13 % 10
        // + 1 = 4 and the prefix "food-4" for subtype food.
        int level = (mBusinessFloorCount % BUSINESS_FLOOR_MOD) + 1;
        String Id = subtype + "-" + level;
        boolean findInExisted = false;
        String keys = "";
        Iterator<String> it = mBusinessExisted.iterator();
        while (it.hasNext()) {
            String etype = it.next();
            // This is a substring match, so the prefix "food-1" also matches an id such as
            // "food-10-0".
            if(etype.contains(Id)) {
                findInExisted = true;
                break;
            }
        }
        // When no existing floor uses the prefix, the first catalogue key containing it, in map
        // order, is claimed; if no key contains it, the method falls through to null.
        if(!findInExisted) {
            keys = "";
            it = mFloorConfig.keySet().iterator();
            while (it.hasNext()) {
                String etype = it.next();
                if(etype.contains(Id)) {
                    keys = etype;
                    break;
                }
            }
            if(!keys.equals("")) {
                mBusinessExisted.add(keys);
                mFreeBusinessId.remove(keys);
                mBusinessFloorCount++;
                return keys;
            }
        } else {
            // When the prefix is already in use, any free business id containing the subtype is
            // taken, in set order; if there is none, the subtype is remembered in mTypeOut.
            if(mTypeOut.contains(subtype)) {
                return null;
            }
            it = mFreeBusinessId.iterator();
            while (it.hasNext()) {
                String etype = it.next();
                if(etype.contains(subtype)) {
                    mBusinessExisted.add(etype);
                    mBusinessFloorCount++;
                    mFreeBusinessId.remove(etype);
                    return etype;
                }
            }
            mTypeOut.add(subtype);
        }
        return null;
    }
}
