/*
 * Compile-time switches for debug features. Because every field is static final, code guarded by a
 * false flag can be dropped by the compiler. Flipping a flag needs a rebuild, not a runtime
 * change.
 */
package com.meldelix.dreamheights.debug;

public class DebugFlags {
	public static final boolean DEBUG_PRINT_MEMORY = false;
	public static final boolean DEBUG_FLAG_DISPLAY_DEBUG_INO = false;
	public static final boolean DEBUG_FLAG_FTUE = false;
	
	public static final boolean DEBUG_FLAG_VIP_TESTING = false;
	
	public static final boolean DEBUG_FLAG_SNAPSHOT = false;
	public static final boolean DEBUG_FLAG_WALLCACHE = false;
	public static final boolean DEBUG_FLAG_AVATARSNAPSHOTCACHE = false;
	public static final boolean DEBUG_FLAG_GPUTEXTURE = false;
	public static final boolean DEBUG_FLAG_FLOOR_VIEW = false;
	
	public static final boolean DEBUG_FLAG_APARTMENT_MENU = false;
	public static final boolean DEBUG_FLAG_FLOOR_MODEL = false;
	public static final boolean DEBUG_FLAG_LOAD_CONFIG = false;
	public static final boolean DEBUG_FLAG_READ_CONFIG = false;
	
	public static final boolean DEBUG_FLAG_NATIVE_UI = false;
	
	public static final boolean DEBUG_FLAG_TOWER_SKIN = false;
	public static final boolean DEBUG_FLAG_TOWER_MESH = false;
	
	public static final boolean DEBUG_FLAG_RIDER_ASSIGNMENT = false;
	public static final boolean DEBUG_FLAG_IAP = false;
	/**
	 * DEBUG_FLAG_IAP_RELEASE is the one flag set to true in this class; every other flag is false.
	 */
	public static final boolean DEBUG_FLAG_IAP_RELEASE = true;
	
	public static final boolean DEBUG_FLAG_AVATAR_MOVEMENT = false; 
	public static final boolean DEBUG_FLAG_TOUCH_EVENT = false;
	public static final boolean DEBUG_FLAG_TRANSACTION = false;
	public static final boolean DEBUG_FLAG_TOWER_ACTIVITY = false;
	public static final boolean DEBUG_FLAG_FPS = false;
	public static final boolean DEBUG_FLAG_ZTRACK = false;
	public static final boolean DEBUG_FLAG_SCOCIAL = false;
	
	public static final boolean DEBUG_FLAG_LOCAL_NOTIFICATION = false;
	public static final boolean DEBUG_FLAG_PUSH_NOTIFICATION = false;
	public static final boolean DBBUG_FLAG_CRASH_LOG_UPLOAD = false;
}
