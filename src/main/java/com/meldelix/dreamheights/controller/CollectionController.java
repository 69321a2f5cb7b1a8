/*
 * Keeps the player's three active collections and a map from each goods id to the config index of
 * the collection that lists it. Construction loads the saved collections or draws three distinct
 * random ones, then builds the map. updateCurrentCollectionData records newly obtained goods and
 * reports per slot which goods are new and whether the slot is complete. onCollectionDone replaces
 * a finished slot with a collection none of the slots currently holds and rebuilds the map.
 */
package com.meldelix.dreamheights.controller;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.CollectionConfig;
import com.meldelix.dreamheights.model.CollectionModel;
import com.meldelix.dreamheights.view.menu.CollectionsContentView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CollectionController {
    /**
     * The same array object as the player model's collections, so replacing an entry here also
     * changes the saved data.
     */
    private CollectionModel[] mCollectionModel;
    private ArrayList<String> mGoodList;
    /**
     * Built from the three current collections; a goods id listed by two of them keeps the index
     * of the later one.
     */
    private Map<String, Integer> mGoodsCollectionMap;
    /**
     * Created when the class loads, so the game controller and its model must be ready before the
     * first getInstance call.
     */
    private static CollectionController sInstance = new CollectionController();
    
    public static CollectionController getInstance() {
        return sInstance;
    }
    
    private CollectionController() {
        //create the collection model for a player with no collection yet
        checkCollectionInModel();
        generateGoodsCollectionMap();
    }
    
    /**
     * One list is reused and refilled on each call, so a caller's earlier result changes on the
     * next call.
     */
    public List<String> getCollectionGoodList() {
        if (mGoodList == null) {
            mGoodList = new ArrayList<String>();
        }
        mGoodList.clear();
        mGoodList.addAll(mGoodsCollectionMap.keySet());
        return mGoodList;
    }
    
    public CollectionsContentView.CollectionItemData[] getCurrentCollectionData() {
        CollectionsContentView.CollectionItemData[] dataList = new CollectionsContentView.CollectionItemData[3];
        for (int k = 0; k < dataList.length; k++) {
            dataList[k] = getItemDataFromModel(mCollectionModel[k]);
        }
        return dataList;
    }
    
    /**
     * Every goods id passed in must be a key of the goods map, since unboxing a missing key
     * throws. Goods are recorded once per collection, and a flag is set only for newly recorded
     * goods, e.g. goods listed second in the collection held in slot 1 sets
     * dataList[1].goodsFlags[1].
     */
    public CollectionsContentView.CollectionUpdateData[] updateCurrentCollectionData(List<String> goodsList) {
        //fresh update data for each collection
        CollectionsContentView.CollectionUpdateData[] dataList = new CollectionsContentView.CollectionUpdateData[3];
        for (int k = 0; k < dataList.length; k++) {
            dataList[k] = new CollectionsContentView.CollectionUpdateData();
            dataList[k].index = mCollectionModel[k].i;
        }
        for (String goods : goodsList) {
            int index = mGoodsCollectionMap.get(goods);
            
            for (int k = 0; k < mCollectionModel.length; k++) {
                //current category
                if (mCollectionModel[k].d == null) {
                    mCollectionModel[k].d = new ArrayList<String>();
                }
                
                if (mCollectionModel[k].i == index) {
                    if (!mCollectionModel[k].d.contains(goods)) {
                        mCollectionModel[k].d.add(goods);
                        //update goodsFlag
                        CollectionConfig.CollectionInfo info = CollectionConfig.getInstance().getCollectionInfoByIndex(index);
                        for (int j = 0; j < 3; j++) {
                            if (info.items.get(j).equals(goods)) {
                                dataList[k].goodsFlags[j] = true;
                            }
                        }
                    }
                } 
            }
            
        }
        
        for (int k = 0; k < dataList.length; k++) {
            // A slot is complete once three distinct goods are recorded.
            dataList[k].completed = mCollectionModel[k].d.size() == 3;
        }
        return dataList;
    }
    
    public CollectionsContentView.CollectionItemData onCollectionDone(int index) {
        //update collection model
        ArrayList<Integer> chosen = new ArrayList<Integer>();
        // All three current indices, including the finished one, are excluded, so the replacement
        // differs from every slot.
        for (CollectionModel collection : mCollectionModel) {
            chosen.add(collection.i);
        }
        mCollectionModel[index] = new CollectionModel();
        mCollectionModel[index].i = getRandomCollection(chosen);
        mCollectionModel[index].d = new ArrayList<String>();
        // The reward is fixed from the floor count at the moment of replacement.
        mCollectionModel[index].c = getCollectionItemCoins();
        // The goods map is rebuilt, so the market offers the new collection's goods.
        mGoodsCollectionMap.clear();
        generateGoodsCollectionMap();
        
        return getItemDataFromModel(mCollectionModel[index]);
    }
    
    private CollectionsContentView.CollectionItemData getItemDataFromModel(CollectionModel model) {
        CollectionsContentView.CollectionItemData data = new CollectionsContentView.CollectionItemData();
        data.goodsIds = new String[3];
        data.goodsFlags = new boolean[3];
        data.index = model.i;
        CollectionConfig.CollectionInfo info = CollectionConfig.getInstance().getCollectionInfoByIndex(data.index);
        data.title = CollectionConfig.getInstance().getCollectionDescription(info.title);
        // A stored reward of zero or less falls back to the current floor-based amount.
        data.coins = model.c > 0 ? model.c : getCollectionItemCoins();
        
        for (int j = 0; j < 3; j++) {
            data.goodsIds[j] = info.items.get(j);
            data.goodsFlags[j] = (model.d != null && model.d.contains(data.goodsIds[j]));
        }
        return data;
    }
    
    private int getRandomCollection(ArrayList<Integer> chosen) {
        CollectionConfig config = CollectionConfig.getInstance();
        int count = config.getCollectionCount();
        Random random = new Random();
        // Rerolls until the pick is not already chosen, so it finishes only when the config has
        // more collections than the entries in chosen.
        int select = random.nextInt(count);
        while (chosen.contains(select)) {
            select = random.nextInt(count);
        }
        return select;
    }
    
    private void checkCollectionInModel() {
        mGoodsCollectionMap = new HashMap<String, Integer>();
        DreamheightsController control = DreamheightsApplication.getController();
        CollectionModel[] collectionModel = control.getModel().mPlayer.collections;
        if (collectionModel == null || collectionModel.length == 0) {
            //3 collections for each player initially
            ArrayList<Integer> chose = new ArrayList<Integer>();
            // Each draw excludes earlier picks, giving three distinct indices.
            do {
                chose.add(getRandomCollection(chose));
            } while (chose.size() < 3);
            CollectionModel[] choseCollection = new CollectionModel[3];
            for (int i = 0; i < 3; i++) {
                choseCollection[i] = new CollectionModel();
                choseCollection[i].i = chose.get(i);
                choseCollection[i].d = new ArrayList<String>();
                choseCollection[i].c = getCollectionItemCoins();
            }
            //save into model
            control.getModel().mPlayer.collections = choseCollection;
            mCollectionModel = choseCollection;
        } else {
            mCollectionModel = collectionModel;
        }
    }
    
    private void generateGoodsCollectionMap() {
        for (CollectionModel model : mCollectionModel) {
            CollectionConfig.CollectionInfo info = CollectionConfig.getInstance().getCollectionInfoByIndex(model.i);
            for (String goods : info.items) {
                mGoodsCollectionMap.put(goods, model.i);
            }
        }
    }
    
    private int getCollectionItemCoins() {
        //500 coins per floor, at least 3000 coins
        return Math.max(3000, DreamheightsApplication.getController().getTotalFloorNum() * 500);
    }
    
}
