/*
 * Describes one resident and creates new ones with a random gender, skin, id, skill set, favourite
 * floor and birthday. The id comes from ResidentNameConfig, which also turns it back into display
 * names. The favourite floor is picked from the floor subtype that matches the resident's best
 * skill. The job floor w starts at the no-job value, and fire resets it to that value.
 */
package com.meldelix.dreamheights.model;

import com.meldelix.dreamheights.model.AvatarSkinIDParser.Gender;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ResidentModel {
	
	public final static int MAX_SKILL_POINTS = 5;
	public final static int FIRE_APPEAR_FLOOR_LIMITATION = 6;
	public final static int EVIT_APPEAR_FLOOR_LIMITATION = 10;
	
	private static Random sRandom = new Random();

	/**
	 * The first five constants are skills whose ordinals match positions in s. SKILL_COUNT only
	 * marks the count, so its ordinal 5 bounds the roll loop.
	 */
	public enum SkillType {
		FOOD_SKILL,
		SERVICE_SKILL,
		ENTERTAINMENT_SKILL,
		RETAIL_SKILL,
		CRAFT_SKILL,
		SKILL_COUNT
	}

	private static int NO_JOB_FLOOR = 0;

	private static ResidentNameConfig sNameConfig = ResidentNameConfig.getInstance();


	public String i;
	public String k;

	public int r;
	public String b;

	// skills per resident
	public List<Integer> s;

	// favorite floor
	public String d;

	// building the resident works in
	public int w = NO_JOB_FLOOR;

	// building the resident lives in
	public int h;
	
	private AvatarSkinIDParser.Gender gender;
	private String mName;

	
	
	public static ResidentModel createNewResident(int residenType) {
		// Picks one of the first two Gender constants with equal chance.
		AvatarSkinIDParser.Gender gender = AvatarSkinIDParser.Gender.values()[sRandom.nextInt(2)];
		String skinid = AvatarSkinIDGenerator.instance().generateAvatarSkinID(gender);
		String zid = sNameConfig.createResidentId(gender.equals(Gender.male));

		return createNewResident(skinid, gender, zid, residenType);
	}

	public Gender getGender() {
		return gender;
	}

	/**
	 * Maps 0 to female and any other value to male, and stores the raw value in r unchanged.
	 */
	public void setR(int pGender) {
		gender = (pGender==0)?Gender.female:Gender.male;
		r = pGender;
	}

	public static ResidentModel createNewResident(String skinId, Gender gender, String residentId, int building) {
		ResidentModel resident = new ResidentModel();
		resident.k = skinId;
		resident.r = gender.ordinal();
		resident.gender = gender;

		resident.i = residentId;

		resident.h = building;

		//Skill
		resident.s = new ArrayList<Integer>();
		int topSkillIndex = 0;
		int topSkillPoints = 0;
		// Rolls five skills, each 1..5; topSkillIndex keeps the first index with the highest
		// roll, since ties do not replace it.
		for (int i = 0; i < SkillType.SKILL_COUNT.ordinal(); ++i) {
			int v = sRandom.nextInt(MAX_SKILL_POINTS) + 1;  // 1 ~ MAX_SKILL_POINTS
			if (v > topSkillPoints) {
				topSkillPoints = v;
				topSkillIndex = i;
			}
			resident.s.add(v);
		}

		// Example: rolls of 3, 5, 2, 5, 1 leave index 1, so SERVICE_SKILL gives the subtype
		// "service".
		String subtype = ResidentModel.getStringBySkillType(SkillType.values()[topSkillIndex]);

		resident.d = FloorConfig.getInstance().getRandomFloorBySubType(subtype);
		
		Date randomBirthday = new Date(sRandom.nextLong());
		// Date.getMonth is zero-based, so the month part runs 0 to 11 and the day part 1 to 31.
		// The random long can land on any year.
		resident.b = String.format("%d/%d", randomBirthday.getMonth(), randomBirthday.getDate());

		return resident;
	}
	
	/**
	 * Returns null for SKILL_COUNT, which has no case.
	 */
	public static String getStringBySkillType(SkillType skillType) {
		String strSkillType = null;
		switch (skillType) {
			case CRAFT_SKILL:
				strSkillType = "craft";
				break;
			case ENTERTAINMENT_SKILL:
				strSkillType = "entertainment";
				break;
			case RETAIL_SKILL:
				strSkillType = "retail";
				break;
			case SERVICE_SKILL:
				strSkillType = "service";
				break;
			case FOOD_SKILL:
				strSkillType = "food";
				break;
		}
		return strSkillType;
	}

	public String getName() {
		// The name is built once from i and cached, so later changes to i do not change what
		// getName returns.
		if (mName == null) {
			mName = sNameConfig.createName(i);
		}
		return mName;
	}
	
	public String getFirstName() {
		return ResidentNameConfig.getInstance().getFirstName(i);
	}

	public boolean hasNoJob() {
		// Both 0 and -9 count as having no job.
		return w == NO_JOB_FLOOR || w == -9;
	}

	public void fire() {
		w = NO_JOB_FLOOR;
	}
}
