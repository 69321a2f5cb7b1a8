/*
 * Turns a skin ID string back into a flat list of meshes, each with its image and color. It picks
 * one of the four component maps from AvatarSkinIDConfig by gender and VIP flag. For each
 * component in sComponentStrings order it reads a style index and a color index, and emits one
 * MeshInfo per mesh pair of the chosen style.
 */
package com.meldelix.dreamheights.model;

import android.util.Log;

import com.meldelix.dreamheights.model.AvatarSkinIDConfig.Color;
import com.meldelix.dreamheights.model.AvatarSkinIDConfig.StyleConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class AvatarSkinIDParser {

	public static enum Gender {
		female		,
		male;
	}
	
	public static class MeshInfo {
		public Color color;
		public String meshName;
		public String imageName;
	}
	
	/**
	 * This order fixes the layout of skin IDs for both the generator and the parser; reordering it
	 * changes the meaning of every stored ID.
	 */
	public static String[] sComponentStrings =  {
		"body",
		"expression",
		"hat",
		"hair",
		"glasses",
		"jacket",
		"pants"
	};
	
	private static AvatarSkinIDParser sInstance = null;
	
	public static AvatarSkinIDParser instance() {
		if (sInstance == null) {
			sInstance = new AvatarSkinIDParser();
			AvatarSkinIDConfig.loadConfig();
		}
			
		return sInstance;
	}
	
	/**
	 * Reads two characters at offset as a decimal number, so "s0312..." at offset 1 gives 3; a
	 * short ID or non-digit characters throw.
	 */
	private int getIndexFromStringID(String skinID, int offset) {
		String indexString = skinID.substring(offset, offset + 2);
		return Integer.valueOf(indexString);
	}
	
	public ArrayList<MeshInfo> parseSkinID(String skinID, Gender gender, boolean isVIP) {
		
		ArrayList<MeshInfo> meshInfoList = new ArrayList<MeshInfo>(10);
		HashMap<String, ArrayList<StyleConfig>> configMap = null;
		
		if (gender == Gender.male) {
			if (isVIP)
				configMap = AvatarSkinIDConfig.getMaleVIPAvatarConfig();
			else
				configMap = AvatarSkinIDConfig.getMaleNormalAvatarConfig();
		}
		else {
			if (isVIP)
				configMap = AvatarSkinIDConfig.getFemaleVIPAvatarConfig();
			else
				configMap = AvatarSkinIDConfig.getFemaleNormalAvatarConfig();
		}
			
		
		// the skin ID is "s" followed by a two-digit style and two-digit color index per component
		int offset = 1;
		for (int index = 0; index < sComponentStrings.length; index++) {
			String component = sComponentStrings[index];
			// offset advances by four per component even when the component is skipped below, so
			// later fields stay aligned.
			int styleID = getIndexFromStringID(skinID, offset);
			offset += 2;
			int colorID = getIndexFromStringID(skinID, offset);
			offset += 2;
			
			ArrayList<StyleConfig> styleArray = configMap.get(component);

			if (styleArray == null) {
				continue;
			}
			
			// An out-of-range index skips the component; the error is logged only when the list is
			// non-empty, so components with no options drop out silently.
			if (styleID >= styleArray.size()) 
			{
				if (styleArray.size() > 0) {
					Log.e("AvatarSkinIDParser::parseSkinID", "Wrong style id!! exceed the boundary!! skin id is " + skinID + " and compoent is " + sComponentStrings[index]);
				}
				continue;
			}
			
			StyleConfig style = styleArray.get(styleID);
			
			if (style == null) 
			{
				continue;
			}
			
			if (colorID >= style.colors.size())
			{
				if (style.colors.size() > 0) {
					Log.e("AvatarSkinIDParser::parseSkinID", "Wrong color id!! exceed the boundary!! skin id is " + skinID + " and compoent is " + sComponentStrings[index]);
				}
				continue;
			}
				

			// Every MeshInfo from this style shares the same Color object.
			Color color = style.colors.get(colorID);
			for (int idx = 0; idx < style.meshPairs.size(); idx++) {
				MeshInfo meshInfo = new MeshInfo();
				
				meshInfo.color = color;
				meshInfo.meshName = style.meshPairs.get(idx).meshName;
				meshInfo.imageName = style.meshPairs.get(idx).imageName;
				meshInfoList.add(meshInfo);
			}
		}
	
		return meshInfoList;
	}
	
}
