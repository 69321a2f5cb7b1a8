/*
 * Provides the shared Jackson mappers used to read config assets: one for plain JSON, one for the
 * binary Smile format, and one Smile mapper with the Afterburner module. All three get the same
 * settings in the static block. mapDataPath turns a .json asset path into its Smile counterpart
 * when given a Smile mapper. startTracking and stopTracking have empty bodies.
 */
package com.meldelix.dreamheights.model;

import com.fasterxml.jackson.module.afterburner.AfterburnerModule;

import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.smile.SmileFactory;

public class ConfigMapper
{
	
	private static long sStart;
	private static ObjectMapper sMapper = new ObjectMapper();
	private static ObjectMapper sSmileMapper;
	private static ObjectMapper sSmileAfterburnerMapper;
	

	
	static
	{
		// Serialization uses public fields only, not getters, matching the public-field config
		// classes.
		sMapper.configure(SerializationConfig.Feature.AUTO_DETECT_GETTERS, false);
		sMapper.configure(SerializationConfig.Feature.AUTO_DETECT_IS_GETTERS, false);
		sMapper.setVisibility(JsonMethod.FIELD, Visibility.PUBLIC_ONLY);
		
		sSmileMapper = new ObjectMapper(new SmileFactory());
		sSmileMapper.configure(SerializationConfig.Feature.AUTO_DETECT_GETTERS, false);
		sSmileMapper.configure(SerializationConfig.Feature.AUTO_DETECT_IS_GETTERS, false);
		sSmileMapper.setVisibility(JsonMethod.FIELD, Visibility.PUBLIC_ONLY);
		
		sSmileAfterburnerMapper = new ObjectMapper(new SmileFactory());
		sSmileAfterburnerMapper.configure(SerializationConfig.Feature.AUTO_DETECT_GETTERS, false);
		sSmileAfterburnerMapper.configure(SerializationConfig.Feature.AUTO_DETECT_IS_GETTERS, false);
		sSmileAfterburnerMapper.setVisibility(JsonMethod.FIELD, Visibility.PUBLIC_ONLY);
		sSmileAfterburnerMapper.registerModule(new AfterburnerModule());
	}
	
	public static ObjectMapper getMapper()
	{
		return sMapper;
	}

	public static ObjectMapper getSmileMapper()
	{
		return sSmileMapper;
	}

	public static ObjectMapper getSmileAfterburnerMapper()
	{
		return sSmileAfterburnerMapper;
	}

	public static final void	startTracking(String configName)
	{
		// do nothing
	}

	public static final void	stopTracking(String configName)
	{
		// do nothing
	}
	
	
	public static String mapDataPath(ObjectMapper objMapper, String path)
	{
		// Compares by identity, so only the two Smile mapper instances held here trigger the
		// rename.
		if(		objMapper == sSmileMapper
				|| objMapper == sSmileAfterburnerMapper
		)
		{
			// The replace is case sensitive: "config/model/skinConfig.json" becomes
			// "config/model/skinConfigSmile.smile", while "config/model/collections.json" only
			// becomes "config/model/collections.smile".
			path = path.replace("Config", "ConfigSmile");
			path = path.replace(".json", ".smile");
		}
		
		return path;
	}
}
