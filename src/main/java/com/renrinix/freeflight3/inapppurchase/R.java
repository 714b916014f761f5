package com.renrinix.freeflight3.inapppurchase;

public final class R {
    public static final class attr {
        public static final int cameraBearing = 2130772099;
        public static final int cameraTargetLat = 2130772100;
        public static final int cameraTargetLng = 2130772101;
        public static final int cameraTilt = 2130772102;
        public static final int cameraZoom = 2130772103;
        public static final int circleCrop = 2130772097;
        public static final int imageAspectRatio = 2130772096;
        public static final int imageAspectRatioAdjust = 2130772095;
        public static final int liteMode = 2130772104;
        public static final int mapType = 2130772098;
        public static final int uiCompass = 2130772105;
        public static final int uiMapToolbar = 2130772113;
        public static final int uiRotateGestures = 2130772106;
        public static final int uiScrollGestures = 2130772107;
        public static final int uiTiltGestures = 2130772108;
        public static final int uiZoomControls = 2130772109;
        public static final int uiZoomGestures = 2130772110;
        public static final int useViewLifecycle = 2130772111;
        public static final int zOrderOnTop = 2130772112;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131492935;
        public static final int common_signin_btn_dark_text_default = 2131492936;
        public static final int common_signin_btn_dark_text_disabled = 2131492937;
        public static final int common_signin_btn_dark_text_focused = 2131492938;
        public static final int common_signin_btn_dark_text_pressed = 2131492939;
        public static final int common_signin_btn_default_background = 2131492940;
        public static final int common_signin_btn_light_text_default = 2131492941;
        public static final int common_signin_btn_light_text_disabled = 2131492942;
        public static final int common_signin_btn_light_text_focused = 2131492943;
        public static final int common_signin_btn_light_text_pressed = 2131492944;
        public static final int common_signin_btn_text_dark = 2131493089;
        public static final int common_signin_btn_text_light = 2131493090;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837799;
        public static final int common_ic_googleplayservices = 2130837802;
        public static final int common_signin_btn_icon_dark = 2130837896;
        public static final int common_signin_btn_icon_disabled_dark = 2130837897;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837898;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837899;
        public static final int common_signin_btn_icon_disabled_light = 2130837900;
        public static final int common_signin_btn_icon_focus_dark = 2130837901;
        public static final int common_signin_btn_icon_focus_light = 2130837902;
        public static final int common_signin_btn_icon_light = 2130837903;
        public static final int common_signin_btn_icon_normal_dark = 2130837904;
        public static final int common_signin_btn_icon_normal_light = 2130837905;
        public static final int common_signin_btn_icon_pressed_dark = 2130837906;
        public static final int common_signin_btn_icon_pressed_light = 2130837907;
        public static final int common_signin_btn_text_dark = 2130837908;
        public static final int common_signin_btn_text_disabled_dark = 2130837909;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837910;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837911;
        public static final int common_signin_btn_text_disabled_light = 2130837912;
        public static final int common_signin_btn_text_focus_dark = 2130837913;
        public static final int common_signin_btn_text_focus_light = 2130837914;
        public static final int common_signin_btn_text_light = 2130837915;
        public static final int common_signin_btn_text_normal_dark = 2130837916;
        public static final int common_signin_btn_text_normal_light = 2130837917;
        public static final int common_signin_btn_text_pressed_dark = 2130837918;
        public static final int common_signin_btn_text_pressed_light = 2130837919;
        public static final int ic_plusone_medium_off_client = 2130838001;
        public static final int ic_plusone_small_off_client = 2130838002;
        public static final int ic_plusone_standard_off_client = 2130838003;
        public static final int ic_plusone_tall_off_client = 2130838004;
    }

    public static final class id {
        public static final int adjust_height = 2131558426;
        public static final int adjust_width = 2131558427;
        public static final int hybrid = 2131558428;
        public static final int none = 2131558420;
        public static final int normal = 2131558429;
        public static final int satellite = 2131558430;
        public static final int terrain = 2131558431;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427330;
    }

    public static final class string {
        public static final int common_android_wear_notification_needs_update_text = 2131165184;
        public static final int common_android_wear_update_text = 2131165185;
        public static final int common_android_wear_update_title = 2131165186;
        public static final int common_google_play_services_enable_button = 2131165187;
        public static final int common_google_play_services_enable_text = 2131165188;
        public static final int common_google_play_services_enable_title = 2131165189;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131165190;
        public static final int common_google_play_services_install_button = 2131165191;
        public static final int common_google_play_services_install_text_phone = 2131165192;
        public static final int common_google_play_services_install_text_tablet = 2131165193;
        public static final int common_google_play_services_install_title = 2131165194;
        public static final int common_google_play_services_invalid_account_text = 2131165195;
        public static final int common_google_play_services_invalid_account_title = 2131165196;
        public static final int common_google_play_services_needs_enabling_title = 2131165197;
        public static final int common_google_play_services_network_error_text = 2131165198;
        public static final int common_google_play_services_network_error_title = 2131165199;
        public static final int common_google_play_services_notification_needs_installation_title = 2131165200;
        public static final int common_google_play_services_notification_needs_update_title = 2131165201;
        public static final int common_google_play_services_notification_ticker = 2131165202;
        public static final int common_google_play_services_sign_in_failed_text = 2131165203;
        public static final int common_google_play_services_sign_in_failed_title = 2131165204;
        public static final int common_google_play_services_unknown_issue = 2131165205;
        public static final int common_google_play_services_unsupported_text = 2131165206;
        public static final int common_google_play_services_unsupported_title = 2131165207;
        public static final int common_google_play_services_update_button = 2131165208;
        public static final int common_google_play_services_update_text = 2131165209;
        public static final int common_google_play_services_update_title = 2131165210;
        public static final int common_open_on_phone = 2131165211;
        public static final int common_signin_button_text = 2131165212;
        public static final int common_signin_button_text_long = 2131165213;
        public static final int commono_google_play_services_api_unavailable_text = 2131165214;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{2130772095, 2130772096, 2130772097};
        public static final int[] MapAttrs = new int[]{2130772098, 2130772099, 2130772100, 2130772101, 2130772102, 2130772103, 2130772104, 2130772105, 2130772106, 2130772107, 2130772108, 2130772109, 2130772110, 2130772111, 2130772112, 2130772113};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
    }
}
