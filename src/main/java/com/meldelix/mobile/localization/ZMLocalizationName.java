/*
 * Wraps a plain name as a localization token with one gender attribute: "fem" for Feminine, "masc"
 * for Masculine or Neutral, and none when gender is null. toStandardObjects exposes the name and
 * attributes, and string() yields the name or empty text.
 */
package com.meldelix.mobile.localization;

import java.util.HashMap;
import java.util.Map;

public class ZMLocalizationName extends ZMLocalizationToken {

	private static final String MASCULINE = "masc";
	private static final String FEMININE = "fem";

	private String _name;

	public ZMLocalizationName(String name,
			ZMLocalizationGender gender) {
		_name = name;
		if(gender!=null)
		{
			switch(gender)
			{
			case Feminine:
				addAttribute(FEMININE);
				break;
			case Masculine:
			default:
				addAttribute(MASCULINE);
				break;		
			}
		}
	}

	public String getName() {
		return _name;
	}

	@Override
	public Map<String, Object> toStandardObjects() {
		Map<String, Object> objects = new HashMap<String, Object>();

		if (_name != null) {
			objects.put("name", _name);
		}

		if (_attributes != null && _attributes.size() > 0) {
			objects.put("attributes", _attributes);
		}

		return objects;
	}

	@Override
	public String string() {
		return _name != null ? _name : "";
	}
}
