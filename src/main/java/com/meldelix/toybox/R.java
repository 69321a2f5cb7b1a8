package com.meldelix.toybox;

public final class R
{
    public static final class styleable
    {
        public static final int[] ZMAsyncImageView = { 0x7f010000 };
        
        public static final int ZMAsyncImageView_image_url = 0;
    }

    public static final class xml
    {
        public static final int livewallpaper = 0x7f040000;
    }

    public static final class style
    {
        public static final int progress_indicator = 0x7f070000;
        public static final int NoTitleBarSemiTransparent = 0x7f070001;
        public static final int Theme_DreamHeights = 0x7f070002;
        public static final int progress_dialog = 0x7f070003;
        public static final int survey_dialog = 0x7f070004;
    }

    public static final class string
    {
        public static final int no_connection_title = 0x7f060000;
        public static final int no_connection_message = 0x7f060001;
        public static final int close = 0x7f060002;
        public static final int txt_select_friends = 0x7f060003;
        public static final int btn_ok = 0x7f060004;
        public static final int btn_continue = 0x7f060005;
        public static final int txt_no_response = 0x7f060006;
        public static final int txt_no_network = 0x7f060007;
        public static final int app_name = 0x7f060009;
        public static final int txt_no_contacts = 0x7f060008;
        public static final int live_wallpaper = 0x7f06000a;
    }

    public static final class raw
    {
        public static final int floor_menu_food = 0x7f05000d;
        public static final int floor_menu_shopping = 0x7f05000f;
        public static final int floor_menu_craft = 0x7f05000b;
        public static final int floor_menu_entertainment = 0x7f05000c;
        public static final int floor_menu_service = 0x7f05000e;
        public static final int floor_menu_apartment = 0x7f05000a;
        public static final int hurry_cash = 0x7f050011;
        public static final int store_stock = 0x7f050015;
        public static final int store_harvest = 0x7f050014;
        public static final int menu_swipe = 0x7f050013;
        public static final int menu_click = 0x7f050012;
        public static final int alert_rider = 0x7f050000;
        public static final int elevator_arrive = 0x7f050006;
        public static final int elevator_lp = 0x7f050007;
        public static final int elevator_start = 0x7f050008;
        public static final int elevator_stop = 0x7f050009;
        public static final int avatar_dream_job = 0x7f050001;
        public static final int avatar_evict = 0x7f050002;
        public static final int avatar_job = 0x7f050003;
        public static final int floor_open = 0x7f050010;
        public static final int construction = 0x7f050005;
        public static final int avatar_thanks = 0x7f050004;
    }

    public static final class layout
    {
        public static final int main = 0x7f030001;
        public static final int tbox_ad_interstitial = 0x7f030005;
        public static final int survey_dialog = 0x7f030004;
        public static final int rounded_corner_progress_bar = 0x7f030003;
        public static final int progress_splash = 0x7f030002;
        public static final int tbox_contacts_cell = 0x7f030007;
        public static final int tbox_contacts = 0x7f030006;
        public static final int x_promo_activity = 0x7f030008;
        public static final int x_promo_button = 0x7f030009;
        public static final int benchmark_layout = 0x7f030000;
    }

    public static final class id
    {
        public static final int interstitial_ad_container = 0x7f0a000c;
        public static final int progress_bar = 0x7f0a000b;
        public static final int btn_continue = 0x7f0a000d;
        public static final int survey_background = 0x7f0a0008;
        public static final int survey_button = 0x7f0a0009;
        public static final int survey_title = 0x7f0a000a;
        public static final int x_promo_inner_layout = 0x7f0a0010;
        public static final int text1 = 0x7f0a000f;
        public static final int text_title = 0x7f0a000e;
        public static final int webview_loading_overlay = 0x7f0a0011;
        public static final int webview_spinner = 0x7f0a0012;
        public static final int linearLayout1 = 0x7f0a0013;
        public static final int x_promo_image_button = 0x7f0a0014;
        public static final int x_promo_text = 0x7f0a0015;
        public static final int x_promo_button_counter = 0x7f0a0016;
        public static final int benchmark_layout = 0x7f0a0000;
        public static final int splash_background = 0x7f0a0001;
        public static final int splash_progress_bar = 0x7f0a0002;
        public static final int progress_background_image_view = 0x7f0a0003;
        public static final int progress_drawable_image_view = 0x7f0a0004;
        public static final int progress_remaining_filler = 0x7f0a0005;
        public static final int survey_root = 0x7f0a0006;
        public static final int survey_content = 0x7f0a0007;
    }

    public static final class drawable
    {
        public static final int sgs_x_promo_dog = 0x7f020009;
        public static final int sgs_x_promo_dog_large = 0x7f02000a;
        public static final int sgs_x_promo_dog_small = 0x7f02000b;
        public static final int progressing_bar = 0x7f020008;
        public static final int progress_container = 0x7f020007;
        public static final int tbox_facebook_blank = 0x7f020011;
        public static final int tbox_close = 0x7f020010;
        public static final int tbox_btn_ads_states = 0x7f02000f;
        public static final int tbox_btn_ads_down = 0x7f02000e;
        public static final int tbox_btn_ads = 0x7f02000d;
        public static final int tbox_facebook_icon = 0x7f020012;
        public static final int webview_frame = 0x7f020013;
        public static final int black = 0x7f020014;
        public static final int white = 0x7f020015;
        public static final int light_grey = 0x7f020016;
        public static final int snow = 0x7f020017;
        public static final int yellow = 0x7f020018;
        public static final int dark_yellow = 0x7f020019;
        public static final int tile_letter_color = 0x7f02001a;
        public static final int dark_blue = 0x7f02001b;
        public static final int red = 0x7f02001c;
        public static final int menu_blue = 0x7f02001d;
        public static final int clear = 0x7f02001e;
        public static final int board_bg = 0x7f02001f;
        public static final int light_blue = 0x7f020020;
        public static final int panel_nps_background = 0x7f020006;
        public static final int button_nps_close = 0x7f020001;
        public static final int icon = 0x7f020003;
        public static final int company_splash = 0x7f020002;
        public static final int splash_background = 0x7f02000c;
        public static final int new_badge_small = 0x7f020005;
        public static final int new_badge_large = 0x7f020004;
        public static final int background_dreamheights = 0x7f020000;
    }

    public static final class color
    {
        public static final int custom_theme_color = 0x7f090000;
    }

    public static final class array
    {
        public static final int ztrack_tables = 0x7f080000;
        public static final int associate = 0x7f080001;
        public static final int associate_defaults = 0x7f080002;
        public static final int visit = 0x7f080003;
        public static final int visit_defaults = 0x7f080004;
        public static final int count = 0x7f080005;
        public static final int count_defaults = 0x7f080006;
        public static final int countDtlSample = 0x7f080007;
        public static final int countDtlSample_defaults = 0x7f080008;
        public static final int countSample = 0x7f080009;
        public static final int countSample_defaults = 0x7f08000a;
        public static final int demographic = 0x7f08000b;
        public static final int demographic_defaults = 0x7f08000c;
        public static final int milestone = 0x7f08000d;
        public static final int milestone_defaults = 0x7f08000e;
        public static final int economy = 0x7f08000f;
        public static final int economy_defaults = 0x7f080010;
        public static final int level = 0x7f080011;
        public static final int level_defaults = 0x7f080012;
        public static final int perf = 0x7f080013;
        public static final int perf_defaults = 0x7f080014;
        public static final int social = 0x7f080015;
        public static final int social_defaults = 0x7f080016;
        public static final int ztrackMessageClick = 0x7f080017;
        public static final int ztrackMessageClick_defaults = 0x7f080018;
        public static final int ztrackMessageFromTo = 0x7f080019;
        public static final int ztrackMessageFromTo_defaults = 0x7f08001a;
    }

    public static final class attr
    {
        public static final int image_url = 0x7f010000;
    }
}
