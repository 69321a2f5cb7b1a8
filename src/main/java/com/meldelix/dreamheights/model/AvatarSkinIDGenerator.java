/*
 * Builds a random skin ID for a normal, non-VIP avatar in the format AvatarSkinIDParser reads: "s"
 * followed by four digits per component, in sComponentStrings order. For each component it picks a
 * random style from the loaded config, then a random color of that style.
 */
package com.meldelix.dreamheights.model;

import com.meldelix.dreamheights.model.AvatarSkinIDConfig.StyleConfig;
import com.meldelix.dreamheights.model.AvatarSkinIDParser.Gender;

import java.util.ArrayList;
import java.util.HashMap;

public class AvatarSkinIDGenerator {

	private static AvatarSkinIDGenerator sInstance = null;
	
	public static AvatarSkinIDGenerator instance() {
		if (sInstance == null) {
			sInstance = new AvatarSkinIDGenerator();
			AvatarSkinIDConfig.loadConfig();
		}
			
		return sInstance;
	}

	public String generateAvatarSkinID(Gender gender) {
		String skinID = new String("s");
		
		
		HashMap<String, ArrayList<StyleConfig>> configMap = null;
		
		if (gender == Gender.male)
			configMap = AvatarSkinIDConfig.getMaleNormalAvatarConfig();
		else
			configMap = AvatarSkinIDConfig.getFemaleNormalAvatarConfig();
		
		for (int index = 0; index < AvatarSkinIDParser.sComponentStrings.length; index++) {			
			ArrayList<StyleConfig> styleList = configMap.get(AvatarSkinIDParser.sComponentStrings[index]);
			// Math.random() is below 1, so the index is already below size. An empty style list
			// makes get(0) throw.
			int randomStyle = (int)(Math.random() * styleList.size());
			if ((randomStyle == styleList.size()) && styleList.size() != 0)
				randomStyle--;
			
			StyleConfig config = styleList.get(randomStyle);
			int randomColor = (int)(Math.random() * config.colors.size());
			if ((randomColor == config.colors.size()) && config.colors.size() != 0)
				randomColor--;
			
			// Half of hats and 30% of glasses are forced to style 0 and color 0, overriding the
			// random pick.
			if (AvatarSkinIDParser.sComponentStrings[index].equals("hat")) {
				double randomHat = Math.random();
				if (randomHat < 0.5) {
					randomColor = 0;
					randomStyle = 0;				
				}
			}
			
			if (AvatarSkinIDParser.sComponentStrings[index].equals("glasses")) {
				double randomGlasses = Math.random();
				if (randomGlasses < 0.3) {
					randomColor = 0;
					randomStyle = 0;
				}
			}
			
			// Each index stays two characters wide only below 100; style 3 and color 12 give
			// "0312", and seven components make a 29-character ID.
			skinID += String.format("%02d%02d", randomStyle, randomColor);
		}
		
		
		return skinID;
	}
	
}
