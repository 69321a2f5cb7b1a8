/*
 * Creates resident ids that encode gender plus first and last name indexes, and decodes them back
 * into localized names. An id is "z", a gender digit (1 male, 0 female), a three-digit first-name
 * index and a three-digit last-name index. The getters read these parts back by fixed character
 * offsets.
 */
package com.meldelix.dreamheights.model;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;

import java.util.Random;

/**
 * ResidentNameConfig class containing resident name information.
 */
public class ResidentNameConfig {
	private final static String MALE_NAME_PATTERN = "FN-male-%d";
	private final static String FEMALE_NAME_PATTERN = "FN-female-%d";
	private final static String LAST_NAME_PATTERN = "LN-%d";

	private final static String Z_ID_FORMAT = "z%1d%03d%03d";

	private static final int FIRST_NAME_MALE_COUNT = 334;
	private static final int FIRST_NAME_FEMALE_COUNT = 362;
	private static final int LAST_NAME_COUNT = 534;

	private static final int MAX_ZID_TRY_COUNT = 30;

	private static final ResidentNameConfig sInstance = new ResidentNameConfig();
	private static final Random             sRandom   = new Random();



	public static ResidentNameConfig getInstance() {
		return sInstance;
	}



	/**
	 * Draws random ids until one is missing from the model's resident map. After 30 draws that all
	 * collide, it returns the last one even though that id is taken.
	 */
	public String createResidentId(boolean isMale) {
		String id            = null;
		int    tryZidCount   = MAX_ZID_TRY_COUNT;
		while (true)
		{
			int firstNameId = 0;
			if (isMale) {
				// Indexes start at 1, giving 1..334 for male and 1..362 for female first names;
				// every count fits the three-digit fields.
				firstNameId = sRandom.nextInt(FIRST_NAME_MALE_COUNT) + 1;
			} else {
				firstNameId = sRandom.nextInt(FIRST_NAME_FEMALE_COUNT) + 1;
			}
			int lastNameId  = sRandom.nextInt(LAST_NAME_COUNT) + 1;
			// Example: a male with first name 7 and last name 123 gives "z1007123".
			id = String.format(Z_ID_FORMAT, isMale ? 1 : 0, firstNameId, lastNameId);

			ResidentModel resident = DreamheightsApplication.getController().getModel().mResidentMap.get(id);
			
			if ( null == resident )
			{
				break;
			}
			
			else if ( --tryZidCount <= 0 )
			{
				break;
			}
		}

		return id;
	}

	public String createName(String zid) {
		return this.getFirstName(zid) + " " + this.getLastName(zid);
	}

	public String getFirstName(String zid) {
		// Offsets 1..2, 2..5 and 5..8 match the id layout. For example, "007" parses to 7 and
		// yields the key FN-male-7 for a male id.
		int genderId = Integer.valueOf(zid.substring(1,2));

		int firstNameId = Integer.valueOf(zid.substring(2,5));
		String fristNameKey;
		if (genderId == 1) {
			fristNameKey = String.format(MALE_NAME_PATTERN, firstNameId);
		} else {
			fristNameKey = String.format(FEMALE_NAME_PATTERN, firstNameId);
		}
		return LocalizationManager.getInstance().translate("Names", fristNameKey);
	}

	public String getLastName(String zid) {
		int lastNameId = Integer.valueOf(zid.substring(5, 8));
		String lastNameKey = String.format(LAST_NAME_PATTERN, lastNameId);
		return LocalizationManager.getInstance().translate("Names", lastNameKey);
	}

	public boolean isResidentZid(String uuid) {
		// Only checks the leading "z", not the length or the digits.
		return uuid.startsWith("z");
	}
}
