/*
 * Loads the avatar skin definitions once from a Smile-encoded asset and turns each of the four
 * avatar sets (male and female, VIP and normal) into a map from component name to a list of style
 * options. Jackson fills the public fields of Fixed, Avatar and StyleSheet from the file.
 * parseAvatarConfig and parseAvatarStyleConfig then convert each StyleSheet's "mesh:image" strings
 * and "0xRRGGBB" strings into MeshPair and Color objects. Every public static getter calls
 * loadConfig first, so the first caller triggers the read and later callers get the cached maps.
 */
package com.meldelix.dreamheights.model;

import android.util.Log;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.AvatarSkinIDParser.Gender;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class AvatarSkinIDConfig {
	
	/**
	 * VIPCount is a count marker rather than a VIP; passing it to getVipGender or getVIPSkinID
	 * reaches their default branch and logs an error.
	 */
	public static enum VIPType{
		VIP_GrandpaJoe,
		VIP_Shopaholic,
		VIP_Recruiter,
		VIP_Architect,
		VIP_Courier,
		VIP_Constructor,
		
		VIPCount
	}
	
	/**
	 * Jackson matches these public field names to JSON keys; VIPType.VIP_Constructor is read from
	 * the field named Constructor, not VIP_Constructor.
	 */
	public static class Fixed
	{
		public String VIP_Shopaholic;
		public String VIP_Recruiter;
		public String VIP_GrandpaJoe;
		public String VIP_Architect;
		public String VIP_Courier;
		public String Constructor;
	}
	
	public static class Avatar
	{
		/**
		 * Matches the seven component lists below and serves as the initial capacity of the map
		 * built by parseAvatarConfig.
		 */
		public static int COMPONENT_COUNT = 7;
		
		public ArrayList<StyleSheet> body;
		public ArrayList<StyleSheet> expression;
		public ArrayList<StyleSheet> hat;
		public ArrayList<StyleSheet> hair;
		public ArrayList<StyleSheet> glasses;
		public ArrayList<StyleSheet> jacket;
		public ArrayList<StyleSheet> pants;
	}
	
	/**
	 * Raw JSON form of one style option: style holds "mesh:image" strings and colors holds
	 * "0xRRGGBB" strings, both parsed by parseAvatarStyleConfig.
	 */
	public static class StyleSheet
	{
		public ArrayList<String> style;
		public ArrayList<String> colors;
	}
	
	public static class Color
	{
		public int redColor;
		public int greenColor;
		public int blueColor;
		
		public
		Color()
		{
			super();
			this.redColor = 0;
			this.greenColor = 0;
			this.blueColor = 0;
		}
		
	}
	
	public static class MeshPair
	{
		public MeshPair(String meshName, String imageName)
		{
			this.meshName = meshName;
			this.imageName = imageName;
		}
		
		public String meshName;
		public String imageName;
	}
	
	/**
	 * Parsed form of one StyleSheet; a skin ID stores the position of a StyleConfig in its
	 * component list and the position of a Color in colors.
	 */
	public static class StyleConfig
	{
		public ArrayList<MeshPair> meshPairs;
		public ArrayList<Color> colors;
	}
	
	public Fixed fixed;
	public Avatar maleVIP;
	public Avatar femaleVIP;
	public Avatar male;
	public Avatar female;
	
	private static final String SKIN_CONFIG_FILE = "config/model/skinConfig.json";
	private static AvatarSkinIDConfig sConfig = null;
	/**
	 * Set before the read starts, so a load that throws is not tried again and the parsed maps
	 * stay null.
	 */
	private static boolean sConfigLoaded = false;
	
	private static HashMap<String, ArrayList<StyleConfig>> sMaleVIPAvatarConfig;
	private static HashMap<String, ArrayList<StyleConfig>> sFemaleVIPAvatarConfig;
	private static HashMap<String, ArrayList<StyleConfig>> sMaleNormalAvatarConfig;
	private static HashMap<String, ArrayList<StyleConfig>> sFemaleNormalAvatarConfig;
	
	public static HashMap<String, ArrayList<StyleConfig>> getMaleVIPAvatarConfig() { loadConfig(); return sMaleVIPAvatarConfig; }
	public static HashMap<String, ArrayList<StyleConfig>> getFemaleVIPAvatarConfig() { loadConfig(); return sFemaleVIPAvatarConfig; }
	public static HashMap<String, ArrayList<StyleConfig>> getMaleNormalAvatarConfig() { loadConfig(); return sMaleNormalAvatarConfig; }
	public static HashMap<String, ArrayList<StyleConfig>> getFemaleNormalAvatarConfig() { loadConfig(); return sFemaleNormalAvatarConfig; }

	/**
	 * Gender comes from this fixed table, not from the loaded file: the two female-listed types
	 * return female and every other value returns male.
	 */
	public static Gender getVipGender(VIPType vipType) {
		Gender vipGender = Gender.male;
		switch(vipType) {
			case VIP_Shopaholic:
				vipGender = Gender.female;
				break;
			case VIP_Recruiter:
				vipGender = Gender.female;
				break;
			case VIP_GrandpaJoe:
				vipGender = Gender.male;
				break;
			case VIP_Architect:
				vipGender = Gender.male;
				break;
			case VIP_Courier:
				vipGender = Gender.male;
				break;
			case VIP_Constructor:
				vipGender = Gender.male;
				break;
				
			default:
				vipGender = Gender.male;
				Log.e("AvatarSKinIDConfig::getVIPSkinID", "this vip type does not exist!! type: " + vipType);
				break;
		}
		
		return vipGender;
	}
	
	/**
	 * Returns the preset skin ID for a VIP type from the fixed section, or null for VIPCount; it
	 * dereferences sConfig, so the file must have loaded.
	 */
	public static String getVIPSkinID(VIPType vipType) {
		loadConfig();
		String vipSkinID = null;
		switch(vipType) {
			case VIP_Shopaholic:
				vipSkinID = sConfig.fixed.VIP_Shopaholic;
				break;
			case VIP_Recruiter:
				vipSkinID = sConfig.fixed.VIP_Recruiter;
				break;
			case VIP_GrandpaJoe:
				vipSkinID = sConfig.fixed.VIP_GrandpaJoe;
				break;
			case VIP_Architect:
				vipSkinID = sConfig.fixed.VIP_Architect;
				break;
			case VIP_Courier:
				vipSkinID = sConfig.fixed.VIP_Courier;
				break;
			case VIP_Constructor:
				vipSkinID = sConfig.fixed.Constructor;
				break;
			default:
				vipSkinID = null;
				Log.e("AvatarSKinIDConfig::getVIPSkinID", "this vip type does not exist!! type: " + vipType);
				break;
		}
		
		return vipSkinID;
	}
	
	/**
	 * Keys match AvatarSkinIDParser.sComponentStrings, which is how the generator and the parser
	 * look components up.
	 */
	private static HashMap<String, ArrayList<StyleConfig>> parseAvatarConfig(Avatar avatarStyleSheet) {
		HashMap<String, ArrayList<StyleConfig>> styleMap = new HashMap<String, ArrayList<StyleConfig>>(Avatar.COMPONENT_COUNT);
		styleMap.put("body", parseAvatarStyleConfig(avatarStyleSheet.body));
		styleMap.put("expression", parseAvatarStyleConfig(avatarStyleSheet.expression));
		styleMap.put("hat", parseAvatarStyleConfig(avatarStyleSheet.hat));
		styleMap.put("hair", parseAvatarStyleConfig(avatarStyleSheet.hair));
		styleMap.put("glasses", parseAvatarStyleConfig(avatarStyleSheet.glasses));
		styleMap.put("jacket", parseAvatarStyleConfig(avatarStyleSheet.jacket));
		styleMap.put("pants", parseAvatarStyleConfig(avatarStyleSheet.pants));
		
		return styleMap;
	}

	/**
	 * List order is kept because skin IDs refer to styles and colors by position.
	 */
	private static ArrayList<StyleConfig> parseAvatarStyleConfig(ArrayList<StyleSheet> styleSheetList) {
		ArrayList<StyleConfig> styleConfigArray = new ArrayList<StyleConfig>(styleSheetList.size());
		
		for (int index = 0; index < styleSheetList.size(); index++) {
			StyleSheet sheet = styleSheetList.get(index);
			StyleConfig config = new StyleConfig();
			config.meshPairs = new ArrayList<MeshPair>(sheet.style.size());
			config.colors = new ArrayList<Color>(sheet.colors.size());
			
			for (int idx = 0; idx < sheet.style.size(); idx++) {
				String meshPairString = sheet.style.get(idx);
				// "hat01:hatTex" gives mesh hat01 and image hatTex; text after a second colon is
				// dropped, and an entry without a colon throws, ending the whole load.
				String[] pairs = meshPairString.split(":");
				MeshPair meshPair = new MeshPair(pairs[0], pairs[1]);
				config.meshPairs.add(meshPair);
			}
			
			for (int idx = 0; idx < sheet.colors.size(); idx++) {
				String colorString = sheet.colors.get(idx);
				String hexChar = colorString.substring(0, 2);
				// Entries without the 0x prefix are skipped, which shifts later color indices
				// down; "0xFF8000" yields red 255, green 128 and blue 0 from characters 2-3, 4-5
				// and 6-7.
				if (hexChar.equals("0x")) {
					Color color = new Color();
					String red = colorString.substring(2, 4);
					String green = colorString.substring(4, 6);
					String blue = colorString.substring(6, 8);					
					color.redColor = Integer.valueOf(red, 16);
					color.greenColor = Integer.valueOf(green, 16);
					color.blueColor = Integer.valueOf(blue, 16);
					config.colors.add(color);
				}
			}
			styleConfigArray.add(config);
		}
		return styleConfigArray;
	}
	
	public static void loadConfig() {
		if (!sConfigLoaded) {
			sConfigLoaded = true;
			try {	
				ConfigMapper.startTracking(SKIN_CONFIG_FILE);
				ObjectMapper objMapper = ConfigMapper.getSmileMapper();

				InputStream inputStream = DreamheightsApplication.getContext().getAssets().open(
						ConfigMapper.mapDataPath(objMapper, SKIN_CONFIG_FILE));
				
				// configure changes the shared mapper from ConfigMapper.getSmileMapper, so
				// ignoring unknown keys also applies to its other users.
				objMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				sConfig = objMapper.readValue(inputStream, AvatarSkinIDConfig.class);
				
				// If an avatar set is missing from the file, parseAvatarConfig throws on it; the
				// exception is only printed, and the maps after it stay null.
				sMaleVIPAvatarConfig = parseAvatarConfig(sConfig.maleVIP);
				sFemaleVIPAvatarConfig = parseAvatarConfig(sConfig.femaleVIP);
				sMaleNormalAvatarConfig = parseAvatarConfig(sConfig.male);
				sFemaleNormalAvatarConfig = parseAvatarConfig(sConfig.female);
				
				inputStream.close();

				ConfigMapper.stopTracking(SKIN_CONFIG_FILE);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

}
