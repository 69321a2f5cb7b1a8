/*
 * Loads rider settings from a bundled asset into a list of ConfigInfo entries. Each entry has an
 * interval range, rider and VIP probability values, and an fid threshold. instance loads the asset
 * on the first call and reuses the result afterwards. getConfigInfoByTotalFloorNum then picks the
 * entry whose fid band contains a given floor count.
 */
package com.meldelix.dreamheights.model;

import com.meldelix.dreamheights.DreamheightsApplication;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class RiderConfig {
	public static class VipProbability {
		public float light;
		public float medium;
		public float heavy;
		public float creazy;
	}

	public static class RiderProbability {
		public float business;
		public float apartment;
	}

	public static class ConfigInfo {
		public int maxInterval;
		public int minInterval;
		public int fid;
		public RiderProbability rider;
		public VipProbability vip;
	}

	private static final String sConfigString = "riderCfg";
	private static final String sConfigFileString = "config/model/riderConfig.json";
	private static RiderConfig sInstance = null;
	private ArrayList<ConfigInfo> mRiderConfigInfos;

	/**
	 * The load runs only once; if it fails, later calls reuse an instance whose list is null.
	 */
	public static RiderConfig instance() {
		if (sInstance == null) {
			sInstance = new RiderConfig();
			sInstance.load();
		}
		return sInstance;
	}

	private void load() {
		ObjectMapper smileMapper = null;
		InputStream inputStream = null;

		try {

			ConfigMapper.startTracking(sConfigFileString);
			smileMapper = ConfigMapper.getSmileMapper();
			inputStream = DreamheightsApplication.getContext().getAssets().open(ConfigMapper.mapDataPath(smileMapper,sConfigFileString));

			// Unknown JSON fields are ignored instead of failing the whole load.
			smileMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			Map<String, JsonNode> config =
				smileMapper.readValue(inputStream, new TypeReference<Map<String, JsonNode>>(){});

			// iter it.
			Iterator<Map.Entry<String, JsonNode> > it = config.entrySet().iterator();
			// Only the riderCfg entry is used and other top-level keys are skipped; if riderCfg is
			// absent, the list stays null.
			while (it.hasNext())
			{
				Map.Entry<String, JsonNode> entity = it.next();

				String key = entity.getKey();
				JsonNode v = entity.getValue();

				if ( key.equals(sConfigString) )
				{
					ArrayList<JsonNode> ts = smileMapper.readValue(v, new TypeReference<ArrayList<JsonNode>>(){});
					mRiderConfigInfos = new ArrayList<ConfigInfo>(ts.size());

					for ( int i = 0; i < ts.size(); i++ )
					{
						JsonNode ev = ts.get(i);
						ConfigInfo c = smileMapper.readValue(ev, ConfigInfo.class);
						mRiderConfigInfos.add(c);
					}
				}
			}

			ConfigMapper.stopTracking(sConfigFileString);

		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Expects entries sorted by ascending fid and returns the last entry whose fid is at most
	 * floorNum. Example: with fids 0, 10 and 20, a floorNum of 15 stops at fid 20 and returns the
	 * fid 10 entry. When floorNum is not below any fid, the loop finishes and null is returned.
	 */
	public ConfigInfo getConfigInfoByTotalFloorNum(int floorNum) {
		ConfigInfo ci = null;
		for (int i = 0; i < mRiderConfigInfos.size(); i++) {
			int border = mRiderConfigInfos.get(i).fid;
			if (floorNum < border) {
				ci = mRiderConfigInfos.get(i-1);
				break;
			}
		}
		return ci;
	}
}
