/*
 * Forwards stats events to the transaction queue through a singleton created when the class is
 * first initialized. Each t_ method calls the inherited builder of the same name without the
 * prefix and passes the resulting ZMTransaction to sendTransaction with isStats set to true.
 * sendTransaction gives it to the shared DreamheightsTransactionManager, so building happens in
 * the base class and queuing in the manager. StatsConstants collects the string vocabulary as a
 * nested interface of constants and two arrays, grouped by comments.
 */
package com.meldelix.dreamheights.model;

import android.content.Context;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.network.DreamheightsTransactionManager;
import com.meldelix.mobile.transport.ZMStatsManager;
import com.meldelix.mobile.transport.ZMTransaction;

public class DreamheightsStatsManager extends ZMStatsManager {

    /**
     * Built eagerly, so the application context must be available the first time this class is
     * initialized.
     */
    private static DreamheightsStatsManager sInstance = new DreamheightsStatsManager(DreamheightsApplication.getContext());

    private DreamheightsStatsManager(Context ctx) {
        super(ctx);
    }

    public static DreamheightsStatsManager getInstance() {
        return sInstance;
    }

    /**
     * Varargs: the caller's strings go straight to the builder, and a call with no arguments
     * passes a zero-length array rather than null.
     */
    public void t_visit(String... param) {
        ZMTransaction transaction = visit(param);
        sendTransaction(transaction, true);
    }

    /**
     * Same pattern as t_visit: build with the inherited builder, then queue as a stats
     * transaction.
     */
    public void t_count(String ... param) {
        ZMTransaction transaction = count(param);
        sendTransaction(transaction, true);
    }
    
    /**
     * Takes a plain array rather than varargs, so callers must build the String[] themselves; the
     * rate is passed on unchanged.
     */
    public void t_countSample(int pRate, String[] pCounter) {
        ZMTransaction transaction = countSample(pRate, pCounter);
        sendTransaction(transaction, true);
    }

    /**
     * Plain array parameter like t_countSample; a null array is handed to the builder as is.
     */
    public void t_countDtlSampleWithParams(String[] param) {
        ZMTransaction transaction = countDtlSampleWithParams(param);
        sendTransaction(transaction, true);
    }

    public void t_associate(String... pKey) {
        ZMTransaction transaction = associate(pKey);
        sendTransaction(transaction, true);
    }

    public void t_perf(String... pMetric) {
        ZMTransaction transaction = perf(pMetric);
        sendTransaction(transaction, true);
    }

    /**
     * Both strings are passed through unchanged to the inherited builder.
     */
    public void t_setUserExperiment(String pTestName, String pVariant) {
        ZMTransaction transaction = setUserExperiment(pTestName, pVariant);
        sendTransaction(transaction, true);
    }

    public void t_experimentGoal(String pTestName, String pGoalName, String pExtraValue) {
        ZMTransaction transaction = experimentGoal(pTestName, pGoalName, pExtraValue);
        sendTransaction(transaction, true);
    }

    /**
     * The three values go to the builder in the same order they are received.
     */
    public void t_milestone(String pMilestone, String pValue, String pZid) {
        ZMTransaction transaction = milestone(pMilestone, pValue, pZid);
        sendTransaction(transaction, true);
    }

    /**
     * Array parameter, not varargs, so single values must be wrapped in a new String[].
     */
    public void t_social(String[] pVerb) {
        ZMTransaction transaction = social(pVerb);
        sendTransaction(transaction, true);
    }

    public void t_economy(String... pCurrency) {
        ZMTransaction transaction = economy(pCurrency);
        sendTransaction(transaction, true);
    }

    public void t_ztrackMessageFromTo(String... pTo) {
        ZMTransaction transaction = ztrackMessageFromTo(pTo);
        sendTransaction(transaction, true);
    }

    public void t_ztrackMessageClick(String... pFromUid) {
        ZMTransaction transaction = ztrackMessageClick(pFromUid);
        sendTransaction(transaction, true);
    }

    /**
     * Array parameter as in t_social.
     */
    public void t_ztrackLevel(String[] pLevel) {
        ZMTransaction transaction = ztrackLevel(pLevel);
        sendTransaction(transaction, true);
    }

    /**
     * The only builder here that takes an int event code instead of strings.
     */
    public void t_countStartupEvent(int event) {
        ZMTransaction transaction = countStartupEvent(event);
        sendTransaction(transaction, true);
    }

    /**
     * Synchronized on this singleton, so concurrent t_ calls reach the manager one at a time. The
     * manager is fetched on every call rather than cached, and the second argument is always false
     * from here. All t_ methods pass isStats true, but the method is public and other callers can
     * pass false.
     */
    public synchronized void sendTransaction(ZMTransaction trans, boolean isStats) {
        final DreamheightsTransactionManager manager = DreamheightsTransactionManager.getManager();
        manager.addTransaction(trans, false, isStats);
    }

    /**
     * As an interface, every field is implicitly public static final, so code can refer to
     * StatsConstants.X or implement the interface to use the names unqualified.
     */
    public static interface StatsConstants {
        // Top-level namespaces
        public static final String GAME_ACTIONS = "game_actions";
        public static final String SOCIAL_ACTIONS = "social";
        public static final String HUD_CLICKS = "hud_clicks";
        public static final String TIPS = "tips";
        public static final String LOGIN  = "login";
        public static final String LOGOUT = "logout";
        public static final String COLLECTION = "collection";
        public static final String APARTMENT = "apartment";
        public static final String COMPENSATION = "compensation";
        public static final String PURCHASE = "purchase";
        public static final String STORE_MANAGEMENT = "store_management";
        public static final String AVATAR_EDITOR = "avatar_editor";
        /**
         * Value is upper case, unlike FTUE_BONUS ("ftue"); string comparison is case-sensitive, so
         * the two never match.
         */
        public static final String FTUE = "FTUE";
        public static final String TAB_CLICK = "tab_click";
        public static final String VISIT_NEIGHBOR = "visit_neighbor";
        public static final String FB_CONNECT = "fb_connect";
        public static final String SHAKE = "shake";
        public static final String PRIVACY = "privacy";
        public static final String TERMS_OF_SERVICE = "tos";
        public static final String CUSTOMER_SUPPORT = "cust_support";
        public static final String BACKGROUND_MUSIC = "background_music";
        public static final String SOUND_EFFECTS = "sound_effects";
        public static final String XPROMO = "xpromo";
        public static final String LIVEWALLPAPER = "live_wallpaper";
        public static final String ZBUTTON = "zbutton";
        public static final String HOMEBUTTON = "homebutton";
        public static final String FRIENDBUTTON = "friendbutton";
        public static final String ADDFRIEND_PAGE = "addfbfriend_page";
        public static final String NEIGHBORLIST_PAGE = "neighborlist_page";
        public static final String ZMC = "zmc";
        public static final String NEIGHBOR_REQUEST = "neighbor_request";
        public static final String SHORTCUT = "shortcut";
        public static final String ZTRACK = "ztrack";
        public static final String EVICT = "evict";
        public static final String INCENTIVIZED = "incentivized";
        public static final String TRADE_IN = "trade_in";
        public static final String DEVICE_LAUNCH = "device_launch";
        public static final String RIDERS = "common_riders";
        /**
         * Distinct from FACEBOOK_LOGIN ("fblogin") despite the similar meaning of the names; the
         * values differ by an underscore.
         */
        public static final String INCENTIVE_ECONOMY_FB_LOGIN = "fb_login";
        public static final String PENDING_RESEND = "pending_resend";
        public static final String SENDFB_CLICK = "sendfb_click";
        public static final String MARKET_PURCHASE = "market_purchase";
        public static final String CONTROL_PANEL = "control_panel";

        // ZMC

        // Dim 1
        public static final String ON = "on";
        public static final String OFF = "off";
        public static final String NEW_CONTENT = "new_content";

        /**
         * Holds literal copies of the values of NEIGHBORLIST, ADD_FACEBOOK_FRIEND, TOWER_CODE and
         * PENDING_LIST, so changing one of those constants does not update this array. The array
         * reference is final but its elements can still be reassigned by any code, which would
         * affect every reader.
         */
        public static final String[] ZMENU_TABS = {"neighborlist", "addfbfriend", "tower_code", "pendinglist"};

        // Menu tabs
        public static final String MENU_TAB_ELEVATOR = "elevator_upgrade";
        /**
         * Same value as PURCHASE, so the two cannot be told apart once sent.
         */
        public static final String MENU_TAB_PURCHASE = "purchase";
        /**
         * Same value as COLLECTION.
         */
        public static final String MENU_TAB_COLLECTIONS = "collection";
        /**
         * Same value as SETTINGS further down.
         */
        public static final String MENU_TAB_SETTINGS = "settings";

        /**
         * Same four strings, in the same order, as the MENU_TAB_ constants above, but written as
         * literals; keep the two in step by hand. Element reassignment is possible here as with
         * ZMENU_TABS.
         */
        public static final String[] MENU_TABS = {"elevator_upgrade", "purchase", "collection", "settings"};

        // Dtl
        public static final String CLICK = "click";

        // Actions
        public static final String START = "start";
        public static final String SESSION = "session";
        public static final String UPGRADE = "upgrade";
        /**
         * Value equals the second entry of ZMENU_TABS.
         */
        public static final String ADD_FACEBOOK_FRIEND = "addfbfriend";
        public static final String SEND_REQUEST = "send_request";
        /**
         * Value equals the fourth entry of ZMENU_TABS.
         */
        public static final String PENDING_LIST = "pendinglist";
        public static final String REMINDER = "reminder";
        public static final String QUEST = "quest";
        public static final String APP_RATING = "app_rating";
        public static final String SETTINGS = "settings";

        // Facebook
        public static final String FACEBOOK = "facebook";
        public static final String FACEBOOK_LOGIN = "fblogin";
        
        public static final String NEIGHBOR = "neighbor";
        public static final String NEIGHBORS = "neighbors";
        /**
         * Value equals the first entry of ZMENU_TABS.
         */
        public static final String NEIGHBORLIST = "neighborlist";
        
        /**
         * Value equals the third entry of ZMENU_TABS.
         */
        public static final String TOWER_CODE = "tower_code";
        public static final String CASH = "cash";
        public static final String CASH_IN = "cash_in";
        public static final String TRUE_SPEND = "true_spend";
        /**
         * The value is singular ("coin") although the constant name is plural.
         */
        public static final String COINS = "coin";
        public static final String FOOD = "food";
        public static final String FORUM = "forum";
        public static final String HEART = "buy_hearts";
        public static final String HEARTS = "hearts";
        public static final String RIDER_COMPLETE = "rider_sendcomplete";
        public static final String VIP_RIDER = "vip_sendcomplete";
        
        // Avatar
        public static final String AVATAR = "avatar";
        public static final String AVATAR_CHANGENAME = "changename";
        public static final String AVATAR_CHANGEGENDER = "changegender";
        public static final String AVATAR_RANDOMAVATAR = "randomavator";

        // Shop
        public static final String SHOP = "shop";
        public static final String STORES = "stores";
        public static final String SPARTAN = "spartan";
        public static final String FIRE = "fire";
        public static final String RESEARCH = "research";
        public static final String CONSTRUCTION = "construction";
        public static final String SKYBRIDGE = "skybridge";
        public static final String CRAFT = "craft";
        public static final String RETAIL = "retail";
        public static final String ENTERTAINMENT = "entertainment";
        public static final String SERVICE = "service";
        public static final String RESIDENCE = "residence";
        public static final String ELEVATOR = "elevator";
        /**
         * Same value as MENU_TAB_ELEVATOR and the first MENU_TABS entry.
         */
        public static final String ELEVATOR_UPGRADE = "elevator_upgrade";
        public static final String LACK_OF_CASH = "lack_of_cash";
        public static final String LACK_OF_COINS = "lack_of_coins";
        public static final String SELL = "sell";
        public static final String RENT = "rent";
        public static final String RENTOUT = "rentout";
        public static final String RENT_COMPLETE = "rent_complete";
        public static final String HARVEST = "harvest";
        /**
         * Shared by INCENTIVE_DIALOG_VIEW and LIVEWALLPAPER_VIEW, so comparing by value cannot
         * tell which of the three was used.
         */
        public static final String VIEW = "view";
        public static final String RESIDENT = "resident";
        public static final String RESIDENT_EVICT = "resident_evict";
        public static final String UNLOCK = "unlock";
        public static final String UNLOCK_GOODS = "unlock_goods";
        public static final String QUICK_SELL = "quick_sell";
        /**
         * The value is "quick_stock", not a string built from the constant name.
         */
        public static final String QUICK_RESTOCK = "quick_stock";
        public static final String SHOW_NEW_RESIDENT = "show_new_resident";
        public static final String SHOW_GOODS_DELIVERED = "show_goods_delivered";
        public static final String CANCEL = "cancel";

        // SVIP
        public static final String SVIP = "svip";

        // Workers
        public static final String HIRE = "hire";
        public static final String COUNT = "count";

        // goods
        public static final String RESTOCK = "stock";
        public static final String HURRY = "hurry";
        public static final String INCENTIVE_BONUS_DIALOG = "bonus";
        public static final String INCENTIVE_BONUS_DIALOG_INVITE_FRIEND = "invite_friend";
        public static final String INCENTIVE_DIALOG_POPUP = "pop_up";
        public static final String INCENTIVE_DIALOG_ACCEPT = "accept";
        public static final String INCENTIVE_DIALOG_VIEW = "view";
        public static final String HURRY_SELL = "hurry_sell";
        public static final String HURRY_STOCK = "hurry_stock";
        public static final String HURRY_CONFIRM = "hurry_confirm";

        // construction room values
        public static final String HURRY_CONSTRUCTION = "hurry_construction";

        // Addfriend page
        public static final String TOWERCODE_ADD = "add";
        
        // Neighbor list
        public static final String DURATION = "duration";

        //Entertainment room
        public static final String WRONG_FLOOR = "wrong_floor";
        public static final String RIGHT_FLOOR = "right_floor";
        public static final String FLOOR_LEVEL = "floor_level";

        // Purchase
        public static final String MARKET_PURCHASE_SUCCESSFUL = "successful";
        public static final String MARKET_PURCHASE_FAILED = "failed";
        public static final String MARKET_PURCHASE_FAILED_NETWORK = "network_error";
        public static final String MARKET_PURCHASE_FAILED_USER = "user_cancel";

        // compensation values
        public static final String EARNINGS = "earnings";
        public static final String EXPENDITURE = "expenditure";
        public static final String MENU = "menu";
        public static final String DIALOG = "dialog";

        // facebook login funnel
        public static final String APP_IN = "app_ln";

        public static final String LIVEWALLPAPER_VIEW = "view";

        // FTUE ZMC
        public final static String FTUE_NAME                    = "name";
        public final static String FTUE_GENDER                  = "gender";
        public final static String FTUE_RANDOM                  = "random";
        public final static String FTUE_SAVE                    = "save";
        public final static String FTUE_COMPLETE                = "complete";
        public final static String FTUE_APPEAR                  = "appear";
        public final static String FTUE_BONUS                   = "ftue";

        // FTUE pop-ups
        public final static String FTUE_TODO                    = "introduction_todo";
        public final static String FTUE_RIDER_IN_STORE          = "introduction_rider_to_shop";
        public final static String FTUE_ELEVATOR_UPGRADE        = "introduction_elevator_upgrade";
        public final static String FTUE_EVICT                   = "introduction_evict";
        public final static String FTUE_FIRE                    = "introduction_fire";
        public final static String FTUE_APARTMENT_FULL          = "introduction_apartment_full";
        public final static String FTUE_BUILD_SKYBRIDGE         = "skybridge_build";
        public final static String FTUE_RESEARCH_GOODS          = "skybridge_unlock";
        
        public final static String BONUS_STEP                   = "bonus_step";

        // rating
        public final static String RATING_CASH_PURCHASE         = "cashpurchase";
        public final static String RATING_FINISH_CONSTRUCTION   = "finish_construction";
        public final static String RATING_ELEVATOR_UPGRADE      = "elevatorupgrade";
        public final static String RATING_LANDMARK              = "landmark";
        public final static String RATING_FAVORITE_STORE        = "favorite_store";

        // reminder notification
        public final static String NOTIFICATION_24H             = "24h";
        public final static String NOTIFICATION_48H             = "48h";
        public final static String NOTIFICATION_1W              = "1week";
        public final static String NOTIFICATION_2W              = "2weeks";
        public final static String NOTIFICATION_1M              = "30days";
        public final static String NOTIFICATION_RESTOCK         = "restock";

        // FTUE details naming
        public final static String STEP_WELCOME                     = "00_welcome";
        public final static String STEP_AVATOR_EDITOR               = "01_avatar_editor";
        public final static String STEP_NEW_RIDER                   = "02_rider";
        public final static String STEP_MOVE_IN                     = "03_move_in";
        public final static String STEP_NEW_CONSTRUCTION            = "04_new_construction";
        public final static String STEP_NEW_STORE                   = "05_construction_craft";
        public final static String STEP_CONSTRUCTION_CONFIRM        = "06_construction_craft_confirm";
        public final static String STEP_UNDER_CONSTRUCTION          = "07_construction_underconstruction";
        public final static String STEP_HURRY_CONSTRUCTION          = "08_construction_hurry";
        public final static String STEP_HURRY_CONSTRUCTION_CONFIRM  = "09_construction_hurry_confirm";
        public final static String STEP_CONSTRUCTION_DONE           = "10_construction_open";
        public final static String STEP_STORE_OPEN                  = "11_store_open";
        public final static String STEP_NEW_HIRE                    = "12_store_hire";
        public final static String STEP_NEW_EMPLOYEE                = "13_store_hire_select";
        public final static String STEP_NEW_GOODS                   = "14_store_gostock";
        public final static String STEP_NEW_RESTOCK                 = "15_store_stock";
        public final static String STEP_RESTOCK_GOODS               = "16_store_opentohurry";
        public final static String STEP_HURRY_RESTOCK               = "17_store_stock_hurry";
        public final static String STEP_HURRY_RESTOCK_CONFIRM       = "18_store_stock_confirm";
        public final static String STEP_GOODS_READY                 = "19_store_stock_finish";
        public final static String STEP_GOODS_SELLING               = "20_omega";
	}
}
