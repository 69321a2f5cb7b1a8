/*
 * Holds the app-wide configuration as a singleton, created when the class is first initialized
 * from the application context. Construction passes the context to BaseConfig and then reads a
 * flat JSON asset of string values. Some asset values are stored in fields and some are pushed
 * into the base class with setStringDefault under the same keys that setDefaults fills. Two asset
 * values go to XPromoActivity as URL overrides. Getters read either the fields or the base-class
 * keys.
 */
package com.meldelix.dreamheights.model;

import android.content.Context;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.sdk.msc.XPromoActivity;

import java.io.InputStream;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class DreamheightsConfig extends BaseConfig {
    /**
     * Path inside the APK assets folder, opened through the context's AssetManager.
     */
    private static final String CONFIG_FILE = "config/user_client_config.json";

    /**
     * The constructor reads the asset, so DreamheightsApplication.getContext() must already return
     * a usable context when this class is first touched.
     */
    private static DreamheightsConfig sInstance = new DreamheightsConfig(DreamheightsApplication.getContext());

    // The base one for facebook app
    private static final String FACEBOOK_APP_ID     = "YOUR_FACEBOOK_APP_ID";

    /**
     * Null until the asset supplies ZFacebookAppId; it stays null if reading the asset throws
     * before that point.
     */
    private String mFacebookAppId;
    private String mServerHost;

    private DreamheightsConfig(Context context) {
        super(context);
        readConfigFromJson();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void readConfigFromJson() {
        try {
            InputStream is = DreamheightsApplication.getContext()
                    .getAssets().open(CONFIG_FILE);

            ObjectMapper mapper = ConfigMapper.getMapper();
            Map<String, String> configMap = mapper.readValue(is, new TypeReference<Map<String, String>>() {});

            mFacebookAppId = configMap.get("ZFacebookAppId");

            mServerHost = configMap.get("ZGameServerHostname");
            // Only a present key replaces the stored value; an absent key leaves the hostname set
            // in setDefaults untouched.
            if (mServerHost != null) {
                this.setStringDefault("ZGameServerHostname", mServerHost);
            }
            String sgsGameId = configMap.get("SGSGameId");
            if (sgsGameId != null) {
			    this.setStringDefault("SGSGameId", sgsGameId);
			}
			// XPromo URL overrides only take effect in debug mode, so enable it temporarily
			final boolean currentDebugSetting = XPromoActivity.getDebugMode();
			XPromoActivity.setDebugMode(true);
			String user_set_xpromoteUrl = configMap.get("XPromoteUrl");
			if(null != user_set_xpromoteUrl) {
				XPromoActivity.overridePromoUrl(user_set_xpromoteUrl);
			}

			String user_set_dapiUrl = configMap.get("DApiUrl");
			if(null != user_set_dapiUrl) {
				XPromoActivity.overrideDAPIurl(user_set_dapiUrl);
			}
			XPromoActivity.setDebugMode(currentDebugSetting);

            is.close();

        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Baseline values registered with the base class by key; getSgsGameId reads the same SGSGameId
     * key, for example "237" here unless the asset's value replaced it.
     */
    @Override
    protected void setDefaults() {
        // FacebookConnect credentials
        setStringDefault("FBAppId", FACEBOOK_APP_ID);

        // SGS credentials
        setStringDefault("SGSGameId", "237");
        setStringDefault("SGSZid", "");
        setStringDefault("SGSInboxUrl", "http://inbox-stage.example");

        setStringDefault("ZGameServerHostname", "http://game-dev.example");
        setStringDefault("ZDMGameDefinitionId", "");
        setStringDefault("ZAssetBaseUrl", "http://game-dev.example/assets/hashed");

        setBoolDefault("ProtocolBSONEnabled", false);

        setStringDefault("ZOTAUpdaterDomain", "");

        // ZMTransactionManager params
        setIntDefault("ZMTransactionManagerMaxFlushSeconds", 3);
        setIntDefault("ZMTransactionManagerMinFlushSeconds", 1);
        setStringDefault("ZMTransactionManagerDispatchAction", "tower_game.json");

        // Twitter
        setStringDefault("ZTwitterConsumerSecret", "");
        setStringDefault("ZTwitterConsumerKey", "");

        // AdMarvel
        setStringDefault("ZAdMarvelPartnerId", "");
        setStringDefault("ZAdMarvelSiteId", "");
        setBoolDefault("ZMTransactionManagerSendSavedTransactionOnStartup", false);

        setBoolDefault("ZMStatsLogToConsole", false);
        setBoolDefault("EnableTraceLogging", false);

        setIntDefault("CurrentAssetVersion", 0);

        setBoolDefault("DeveloperMode", false);
        setBoolDefault("OfflineMode", false);
        setBoolDefault("EnableBlockingSimpleMessages", true);

        setStringDefault("DebugUserKey", "");
        setStringDefault("DebugUuid", "");

        setBoolDefault("DumpJson", false);
        setBoolDefault("DumpSql", false);
		setStringDefault("DapiServerUrl", "http://api.example/");

        setBoolDefault("EnableBenchmarks", false);

        setBoolDefault("ForceC2DMRegistrationOnStartup", false);
    }

    public static DreamheightsConfig getInstance() {
        return sInstance;
    }

    /**
     * Falls back to the placeholder constant when the asset lacked the key or failed to load.
     */
    public String getFacebooAppId() {
        if (mFacebookAppId == null) {
            return FACEBOOK_APP_ID;
        }
        return mFacebookAppId;
    }

    public String getSgsGameId() {
        return getString("SGSGameId");
    }

}
