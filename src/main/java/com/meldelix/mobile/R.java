package com.meldelix.mobile;

public final class R {

    public static final class attr {
        public static final int image_url = 2130771968;
    }

    public static final class color {
        public static final int custom_theme_color = 2131296256;
    }

    public static final class drawable {
        public static final int background_dreamheights = 2130837504;
        public static final int black = 2130837524;
        public static final int board_bg = 2130837535;
        public static final int button_nps_close = 2130837505;
        public static final int clear = 2130837534;
        public static final int company_splash = 2130837506;
        public static final int dark_blue = 2130837531;
        public static final int dark_yellow = 2130837529;
        public static final int icon = 2130837507;
        public static final int light_blue = 2130837536;
        public static final int light_grey = 2130837526;
        public static final int menu_blue = 2130837533;
        public static final int new_badge_large = 2130837508;
        public static final int new_badge_small = 2130837509;
        public static final int panel_nps_background = 2130837510;
        public static final int progress_container = 2130837511;
        public static final int progressing_bar = 2130837512;
        public static final int red = 2130837532;
        public static final int sgs_x_promo_dog = 2130837513;
        public static final int sgs_x_promo_dog_large = 2130837514;
        public static final int sgs_x_promo_dog_small = 2130837515;
        public static final int snow = 2130837527;
        public static final int splash_background = 2130837516;
        public static final int tbox_btn_ads = 2130837517;
        public static final int tbox_btn_ads_down = 2130837518;
        public static final int tbox_btn_ads_states = 2130837519;
        public static final int tbox_close = 2130837520;
        public static final int tbox_facebook_blank = 2130837521;
        public static final int tbox_facebook_icon = 2130837522;
        public static final int tile_letter_color = 2130837530;
        public static final int webview_frame = 2130837523;
        public static final int white = 2130837525;
        public static final int yellow = 2130837528;
    }

    public static final class id {
        public static final int benchmark_layout = 2131361792;
        public static final int btn_continue = 2131361805;
        public static final int interstitial_ad_container = 2131361804;
        public static final int linearLayout1 = 2131361811;
        public static final int progress_background_image_view = 2131361795;
        public static final int progress_bar = 2131361803;
        public static final int progress_drawable_image_view = 2131361796;
        public static final int progress_remaining_filler = 2131361797;
        public static final int splash_background = 2131361793;
        public static final int splash_progress_bar = 2131361794;
        public static final int survey_background = 2131361800;
        public static final int survey_button = 2131361801;
        public static final int survey_content = 2131361799;
        public static final int survey_root = 2131361798;
        public static final int survey_title = 2131361802;
        public static final int text1 = 2131361807;
        public static final int text_title = 2131361806;
        public static final int webview_loading_overlay = 2131361809;
        public static final int webview_spinner = 2131361810;
        public static final int x_promo_button_counter = 2131361814;
        public static final int x_promo_image_button = 2131361812;
        public static final int x_promo_inner_layout = 2131361808;
        public static final int x_promo_text = 2131361813;
    }

    public static final class layout {
        public static final int benchmark_layout = 2130903040;
        public static final int main = 2130903041;
        public static final int progress_splash = 2130903042;
        public static final int rounded_corner_progress_bar = 2130903043;
        public static final int survey_dialog = 2130903044;
        public static final int tbox_ad_interstitial = 2130903045;
        public static final int tbox_contacts = 2130903046;
        public static final int tbox_contacts_cell = 2130903047;
        public static final int x_promo_activity = 2130903048;
        public static final int x_promo_button = 2130903049;
    }

    public static final class raw {
        public static final int alert_rider = 2131034112;
        public static final int avatar_dream_job = 2131034113;
        public static final int avatar_evict = 2131034114;
        public static final int avatar_job = 2131034115;
        public static final int avatar_thanks = 2131034116;
        public static final int construction = 2131034117;
        public static final int elevator_arrive = 2131034118;
        public static final int elevator_lp = 2131034119;
        public static final int elevator_start = 2131034120;
        public static final int elevator_stop = 2131034121;
        public static final int floor_menu_apartment = 2131034122;
        public static final int floor_menu_craft = 2131034123;
        public static final int floor_menu_entertainment = 2131034124;
        public static final int floor_menu_food = 2131034125;
        public static final int floor_menu_service = 2131034126;
        public static final int floor_menu_shopping = 2131034127;
        public static final int floor_open = 2131034128;
        public static final int hurry_cash = 2131034129;
        public static final int menu_click = 2131034130;
        public static final int menu_swipe = 2131034131;
        public static final int store_harvest = 2131034132;
        public static final int store_stock = 2131034133;
    }

    public static final class string {
        public static final int app_name = 2131099657;
        public static final int btn_continue = 2131099653;
        public static final int btn_ok = 2131099652;
        public static final int close = 2131099650;
        public static final int live_wallpaper = 2131099658;
        public static final int no_connection_message = 2131099649;
        public static final int no_connection_title = 2131099648;
        public static final int txt_no_contacts = 2131099656;
        public static final int txt_no_network = 2131099655;
        public static final int txt_no_response = 2131099654;
        public static final int txt_select_friends = 2131099651;
    }

    public static final class style {
        public static final int NoTitleBarSemiTransparent = 2131165185;
        public static final int Theme_DreamHeights = 2131165186;
        public static final int progress_dialog = 2131165187;
        public static final int progress_indicator = 2131165184;
        public static final int survey_dialog = 2131165188;
    }

    public static final class xml {
        public static final int livewallpaper = 2130968576;
    }

    public static final class styleable {
        public static final int[] ZMAsyncImageView = {R.attr.image_url};
        public static final int ZMAsyncImageView_image_url = 0;
    }

    public static final class array {
        public static final int count = 2131230725;
        public static final int countDtlSample = 2131230727;
        public static final int countDtlSample_defaults = 2131230728;
        public static final int countSample = 2131230729;
        public static final int countSample_defaults = 2131230730;
        public static final int count_defaults = 2131230726;
        public static final int demographic = 2131230731;
        public static final int demographic_defaults = 2131230732;
        public static final int economy = 2131230735;
        public static final int economy_defaults = 2131230736;
        public static final int level = 2131230737;
        public static final int level_defaults = 2131230738;
        public static final int milestone = 2131230733;
        public static final int milestone_defaults = 2131230734;
        public static final int perf = 2131230739;
        public static final int perf_defaults = 2131230740;
        public static final int social = 2131230741;
        public static final int social_defaults = 2131230742;
        public static final int visit = 2131230723;
        public static final int visit_defaults = 2131230724;
        public static final int ztrackMessageClick = 2131230743;
        public static final int ztrackMessageClick_defaults = 2131230744;
        public static final int ztrackMessageFromTo = 2131230745;
        public static final int ztrackMessageFromTo_defaults = 2131230746;
        public static final int associate = 2131230721;
        public static final int associate_defaults = 2131230722;
        public static final int setUserExperimentVariant = 2131230747;
        public static final int setUserExperimentVariant_defaults = 2131230748;
        public static final int experimentGoal = 2131230749;
        public static final int experimentGoal_defaults = 2131230750;

        public static final int ztrack_tables = 2131230720;
    }
}
