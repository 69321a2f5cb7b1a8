/*
 * Ties a looked-up localized string to grammatical attributes and picks the matching variant in
 * string(). The constructor gathers attributes from the caller, the count and the string's gender,
 * then logs any attribute that is not in the known list. string() builds a variant key from the
 * article, number and accusative attributes, in that fixed order joined by underscores, and hands
 * it to the localized string. toStandardObjects exposes the source package, key and attributes
 * instead.
 */
package com.meldelix.mobile.localization;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ZMLocalizationObjectToken extends ZMLocalizationToken
{
	private static final String TAG = ZMLocalizationToken.class.getSimpleName();

    private static final String ACCUSATIVE="accusative";
	
    private static final String PLURAL="plural";
    private static final String SINGULAR="singular";
    private static final String COUNT="count";
    private static final String INDEFINITE="indefinite";
    private static final String DEFINITE="definite";
    private static final String MASCULINE="masc";
    private static final String FEMININE="fem";
    private static final String NEUTRAL="neuter";
    private static final String COMMON="common";
   
    
    /**
     * Attributes outside this set are only logged by validateAttributes; they stay on the token.
     */
    private static Set<String> validAttributes = new HashSet<String>();
	/**
	 * Each group adds at most one piece to the variant key, in list order: article, then number,
	 * then accusative.
	 */
	private static ArrayList<Set<String>> lookupAttributes = new ArrayList<Set<String>>();
	
	static
	{
        validAttributes.add("plural");
        validAttributes.add("singular");
        validAttributes.add("count");
        validAttributes.add("indefinite");
        validAttributes.add("definite");
        validAttributes.add("masc");
        validAttributes.add("fem");
        validAttributes.add("common");
        validAttributes.add("neuter");
        
        Set<String> tmpSet = new HashSet<String>();
        tmpSet.add("indefinite");
        tmpSet.add("definite");
        lookupAttributes.add(tmpSet);
        
        tmpSet = new HashSet<String>();
        tmpSet.add("singular");
        tmpSet.add("plural");
        lookupAttributes.add(tmpSet);
       
        tmpSet = new HashSet<String>();
        tmpSet.add(ACCUSATIVE);
        lookupAttributes.add(tmpSet);
	}
	
	private ZMLocalizedString _string;
	private String _sourcePackage;
	private String _sourceKey;
	
	public ZMLocalizationObjectToken(String pkg, String key, Set<String> attributes, Integer count, ZMLocalizedString string)
	{
		_sourcePackage=pkg;
		_sourceKey=key;
		_string=string;
		
		if(attributes!=null)
		{
			addAttributes(attributes);
		}
		
		// A count of null or 0 adds no number attribute, 1 adds singular, and any other value,
		// negatives included, adds plural.
		if(count!=null && count!=0)
		{
			if(count==1)
			{
				addAttribute(SINGULAR);
			}
			else
			{
				addAttribute(PLURAL);
			}
		}
		
		// The string's own gender is added last, alongside any gender the caller passed.
		if(string!=null && string.getGender()!=null)
		{
			addAttribute(string.getGender());
		}
		
		validateAttributes();
	}


    @Override
    public Map<String, Object> toStandardObjects()
    {
    	Map<String, Object> objects = new HashMap<String, Object>();
        
        if(_sourcePackage!=null)
        {
        	objects.put("pkg", _sourcePackage);
        }
        
        if(_sourceKey!=null)
        {
        	objects.put("key", _sourceKey);
        }
        
        if(_attributes!=null && _attributes.size()>0)
        {
            objects.put("attributes", _attributes);
        }

        return objects;
    }
    
    @Override
    public String string()
    {
    	String text;
        // With no string, the token renders as "???pkg.key???".
        if (_string == null) {
            text = ZMLocalization.formatMissingString(String.format("%s.%s", _sourcePackage, _sourceKey));
        } else {
            ArrayList<String> keyPieces = new ArrayList<String>();
            for (Set<String> lookup : lookupAttributes) {
                // Ensure there is at least 1 matching token
                Set<String> matching = new HashSet<String>(_attributes);
                matching.retainAll(lookup);
                if (matching.size() > 0) {
                    // If both members of a group are present, e.g. definite and indefinite, the
                    // group is logged as ambiguous and left out of the key.
                    if (matching.size() == 1) {
                        keyPieces.add(matching.iterator().next());
                    } else {
                        Log.e(TAG, String.format("Token attributes lead to an ambiguous variant for %s.", _string.getOriginal()));
                    }
                }
            }

            // A string with one variation and no relevant attributes uses that variation directly.
            // Otherwise the joined key is looked up: {definite, plural, fem} gives
            // "definite_plural", and no pieces gives an empty key.
            if (keyPieces.size() == 0 && _string.numberOfVariations() == 1) {
                text = _string.getFirstVariation();
            } else {
            	StringBuilder keyPiecesJoined=new StringBuilder();
                Iterator<String> keyPiecesIterator = keyPieces.iterator();
                while(keyPiecesIterator.hasNext())
                {
                	keyPiecesJoined.append(keyPiecesIterator.next());
                	if(keyPiecesIterator.hasNext())
                	{
                		keyPiecesJoined.append("_");
                	}
                }
                
                text = _string.getVariation(keyPiecesJoined.toString() );
            }
        }

        return text;
    }
    
    private void validateAttributes()
    {
    	for(String token : _attributes)
    	{
    		if(!validAttributes.contains(token))
    		{
    			Log.e(TAG, String.format("Invalid token %s", new Object[]{token} ));
    		}
    	}
    }
}
