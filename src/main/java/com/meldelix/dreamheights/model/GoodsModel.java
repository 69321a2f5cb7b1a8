/*
 * Computes and holds the stock, sell, shelf and price figures for one goods slot of a floor, along
 * with its state and timing fields. setGoodsData builds the GoodsData from a floor class and a
 * goods index, and every getter that reads mData depends on it, so it must run before them. The
 * state field s stores a GoodsState ordinal, which isGoodsLocked compares against.
 */
package com.meldelix.dreamheights.model;

import com.meldelix.dreamheights.controller.LocalizationManager;

public class GoodsModel {
	
	public enum GoodsState {
		GoodStateToStock,
		GoodStateIsStocking,
		GoodStateStocked,
		GoodStateIsSelling,
		GoodStateToStockBlocked,
		GoodStateNoEmployee,
		GoodStateLock,
		GoodStateServingVisitor
	}

	public static final int MAX_GOODS_PER_FLOOR = 3;
	
	public static class GoodsData {
		public String name;
		public int stockTime;
		public int sellTime;
		public int quantity;
		public int unitPrice;
		public int coins;
	}

	public int s;
	public int e;
	public double t;

	private GoodsData mData;
	
	private double elapsedTimeInSeconds = 0.0;
	
	public void setGoodsData(String floorId, int floorClass, int goodrseq) {
		//{stockTime, sellTime, quantity, price}
		
		// *********** Base Stock    : 5  | 10 | 15 | 20 | 30 | 45 | 60 | 90 | 120 | 180
		// *********** Goods         : 1  | 2  | 4 
		//				Stock Time = Base Stock*Goods 
		//			Profit (sell Time) = 2* Stock Time
		//			Shelf (quantity)   = 50
		// 			Price = int(Stock Time*0.4)
		int[] baseStock = {5, 10, 15, 20, 30, 45, 60, 90, 120, 180};
		int[] goodsCoeff = {1, 2, 4};
		
		// Clamps to 1..10 so the value can index baseStock: 0 becomes 1 and 12 becomes 10.
		// goodrseq is not clamped and must be 0..2.
		floorClass = Math.max(1, Math.min(floorClass, 10));
		
		mData = new GoodsData();
		// Example: floorClass 3 and goodrseq 2 give 15*4 = 60 stock time, 120 sell time, a unit
		// price of (int)(60*0.4) = 24 and 50*24 = 1200 coins.
		mData.stockTime = baseStock[floorClass - 1] * goodsCoeff[goodrseq];
		mData.sellTime = 2 * mData.stockTime;
		
		mData.quantity = 50;
		mData.unitPrice = (int)(mData.stockTime * 0.4f);
		mData.coins = mData.quantity * mData.unitPrice;
		
		mData.name = String.format("%s-%d", floorId, goodrseq);
	}

	public GoodsData getGoodsData() {
		return mData;
	}
	
	public String getGoodsName() {
		return LocalizationManager.getInstance().getGoodsPluralNameById(mData.name);
	}

	/**
	 * Rounds the remaining span up to whole units of 60. For example, stockTime 60 with e 1 gives
	 * ceil(59/60) = 1.
	 */
	public int getRestockCashNum() {
		return (int)Math.ceil((float)(getGoodsData().stockTime - e) / 60f);
	}
	
	public int getSellCashNum() {
		return (int)Math.ceil((float)(getGoodsData().sellTime - e) / 60f);
	}
	
	
	public double getElapsedTimeInSeconds() {
		return elapsedTimeInSeconds;
	}
	
	public void setElapsedTimeInSeconds(double t) {
		elapsedTimeInSeconds = t;
	}
	
	public boolean isGoodsLocked() {
		// This depends on enum order, since s holds ordinals; reordering GoodsState changes which
		// stored value counts as locked.
		return (s == GoodsState.GoodStateLock.ordinal());
	}
	
}
