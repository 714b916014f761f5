package com.renrinix.arsdk.argraphics;

public final class R {
    public static final class anim {
        public static final int ar_slider_rotation = 2130968576;
    }
    
    public static final class attr {

        public static final int allCaps = 2130771995;
        public static final int autoShrinkText = 2130771996;
        public static final int backgroundColor = 2130772032;
        public static final int backgroundImage = 2130771972;
        public static final int backgroundImageID = 2130772001;
        public static final int backgroundRotate = 2130772004;
        public static final int boldLineThickness = 2130772028;
        public static final int click_remove_id = 2130772069;
        public static final int collapsed_height = 2130772053;
        public static final int dividerWidth = 2130772089;
        public static final int drag_enabled = 2130772063;
        public static final int drag_handle_id = 2130772067;
        public static final int drag_scroll_start = 2130772054;
        public static final int drag_start_mode = 2130772066;
        public static final int drop_animation_duration = 2130772062;
        public static final int ellipsize = 2130772000;
        public static final int emptyColor = 2130772050;
        public static final int filledColor = 2130772049;
        public static final int fixedDimension = 2130771971;
        public static final int fling_handle_id = 2130772068;
        public static final int float_alpha = 2130772059;
        public static final int float_background_color = 2130772056;
        public static final int fontSize = 2130771975;
        public static final int foregroundColor = 2130772033;
        public static final int foregroundImageGravity = 2130772003;
        public static final int foregroundImageID = 2130772002;
        public static final int foregroundRotate = 2130772005;
        public static final int innerText = 2130772051;
        public static final int innerTextCaps = 2130772052;
        public static final int innerTextColor = 2130772047;
        public static final int innerValueTextColor = 2130772048;
        public static final int joystickDirection = 2130772007;
        public static final int leftIconGravity = 2130771998;
        public static final int leftIconHeight = 2130771990;
        public static final int leftIconPaddingBottom = 2130771982;
        public static final int leftIconPaddingLeft = 2130771983;
        public static final int leftIconPaddingRight = 2130771984;
        public static final int leftIconPaddingTop = 2130771981;
        public static final int leftIconWidth = 2130771989;
        public static final int leftImage = 2130771973;
        public static final int lineLength = 2130772030;
        public static final int lineThickness = 2130772029;
        public static final int maxLines = 2130771994;
        public static final int max_drag_scroll_speed = 2130772055;
        public static final int minTextSize = 2130772008;
        public static final int orientation = 2130771968;
        public static final int orientationColor = 2130772034;
        public static final int orientationLineLength = 2130772031;
        public static final int orientationRadius = 2130772035;
        public static final int precision = 2130772009;
        public static final int progressDrawMode = 2130771969;
        public static final int progressDrawable = 2130772022;
        public static final int progressTheming = 2130772025;
        public static final int ratio = 2130771970;
        public static final int remove_animation_duration = 2130772061;
        public static final int remove_enabled = 2130772065;
        public static final int remove_mode = 2130772057;
        public static final int resetOnRelease = 2130772006;
        public static final int rightIconGravity = 2130771999;
        public static final int rightIconHeight = 2130771992;
        public static final int rightIconPaddingBottom = 2130771986;
        public static final int rightIconPaddingLeft = 2130771987;
        public static final int rightIconPaddingRight = 2130771988;
        public static final int rightIconPaddingTop = 2130771985;
        public static final int rightIconWidth = 2130771991;
        public static final int rightImage = 2130771974;
        public static final int showOrientation = 2130772027;
        public static final int singleLine = 2130771993;
        public static final int sizeToFit = 2130772010;
        public static final int slide_shuffle_speed = 2130772060;
        public static final int sort_enabled = 2130772064;
        public static final int text = 2130771976;
        public static final int textGravity = 2130771997;
        public static final int textPaddingBottom = 2130771978;
        public static final int textPaddingLeft = 2130771979;
        public static final int textPaddingRight = 2130771980;
        public static final int textPaddingTop = 2130771977;
        public static final int thumbDrawable = 2130772021;
        public static final int thumbTheming = 2130772024;
        public static final int trackDrawable = 2130772023;
        public static final int trackTheming = 2130772026;
        public static final int track_drag_sort = 2130772058;
        public static final int use_default_controller = 2130772070;
        
        // ARRoundRectSlider
        public static final int iconDrawable = 2130772012;
        public static final int iconHeight = 2130772014;
        public static final int iconSidePadding = 2130772017;
        public static final int iconWidth = 2130772013;
        public static final int labelSidePadding = 2130772016;
        public static final int labelTextSize = 2130772018;
        public static final int labelWidth = 2130772015;
        
        // RoundRectSlider
        public static final int sliderBackgroundColor = 2130772160;
        public static final int sliderIconDrawable = 2130772148;
        public static final int sliderIconHeight = 2130772150;
        public static final int sliderIconSidePadding = 2130772153;
        public static final int sliderIconTint = 2130772155;
        public static final int sliderIconWidth = 2130772149;
        public static final int sliderLabelSidePadding = 2130772152;
        public static final int sliderLabelTextColor = 2130772159;
        public static final int sliderLabelTextSize = 2130772154;
        public static final int sliderLabelWidth = 2130772151;
        public static final int sliderProgressTint = 2130772158;
        public static final int sliderThumbTint = 2130772156;
        public static final int sliderTrackTint = 2130772157;
        
        // SegmentedControl
        public static final int segmentBackgroundColor = 2130772162;
        public static final int segmentBorderThickness = 2130772020;
        public static final int borderColor = 2130772163;
        public static final int borderThickness = 2130772167;
        public static final int controlTextSize = 2130772166;
        public static final int segmentColor = 2130772161;
        public static final int segmentCount = 2130772165;
        public static final int segmentTextColor = 2130772164;
        public static final int segmentTextSize = 2130772019;
    }

    public static final class color {
        public static final int activation_main_color = 2131492888;
        public static final int activation_main_color_disabled = 2131492889;
        public static final int ar_blue = 2131492890;
        public static final int ar_blue_grey = 2131492891;
        public static final int ar_dark_grey = 2131492892;
        public static final int ar_deep_blue = 2131492893;
        public static final int ar_forest_green = 2131492894;
        public static final int ar_green = 2131492895;
        public static final int ar_grey = 2131492896;
        public static final int ar_grey_light = 2131492897;
        public static final int ar_red = 2131492898;
        public static final int ar_stronger_transparent_highlight = 2131492899;
        public static final int ar_transparent_highlight = 2131492900;
        public static final int ar_white = 2131492901;
        public static final int ar_yellow = 2131492902;
        public static final int aralertdialog_background = 2131492903;
        public static final int aralertdialog_separator = 2131492904;
        public static final int bg_button_ardialog = 2131492908;
        public static final int black = 2131492909;
        public static final int blaze_main = 2131492912;
        public static final int blaze_text = 2131492913;
        public static final int blue = 2131492914;
        public static final int buzz_main = 2131492916;
        public static final int buzz_text = 2131492917;
        public static final int card_list_bg = 2131492918;
        public static final int clear = 2131492923;
        public static final int dark_gray = 2131492947;
        public static final int diesel_main = 2131492951;
        public static final int diesel_text = 2131492952;
        public static final int gray = 2131492959;
        public static final int green = 2131492960;
        public static final int jett_main = 2131492962;
        public static final int jett_text = 2131492963;
        public static final int light_gray = 2131492964;
        public static final int machs_main = 2131492983;
        public static final int machs_text = 2131492984;
        public static final int mars_main = 2131492985;
        public static final int mars_text = 2131492986;
        public static final int marshall_main = 2131492987;
        public static final int marshall_text = 2131492988;
        public static final int mcclane_main = 2131492989;
        public static final int mcclane_text = 2131492990;
        public static final int negative_action_red = 2131492992;
        public static final int negative_prehighlighted = 2131492993;
        public static final int neutral_action_black = 2131492994;
        public static final int newz_main = 2131492995;
        public static final int newz_text = 2131492996;
        public static final int orak_main = 2131492997;
        public static final int orak_text = 2131492998;
        public static final int orange = 2131492999;
        
        public static final int list_screen_dark_bar_bg = 2131492971;
        public static final int list_screen_dark_bar_fg = 2131492972;
        public static final int list_screen_dark_bar_highlighted_bg = 2131492973;
        public static final int list_screen_dark_bar_highlighted_fg = 2131492974;
        public static final int list_screen_dark_bar_prehighlighted_bg = 2131492975;
        public static final int list_screen_bar_bg = 2131492965;
        public static final int list_screen_bar_fg = 2131492966;
        public static final int list_screen_bar_highlighted_bg = 2131492967;
        public static final int list_screen_bar_highlighted_fg = 2131492968;
        public static final int list_screen_bar_prehighlighted_bg = 2131492969;
        public static final int list_screen_bar_shadow = 2131492970;
        public static final int list_screen_item_highlighted_fg = 2131492978;
        public static final int list_screen_item_primary_fg = 2131492979;
        public static final int list_screen_item_secondary_fg = 2131492980;
        public static final int list_screen_even_row_bg = 2131492976;
        public static final int list_screen_odd_row_bg = 2131492981;
        public static final int list_screen_highlighted_row_bg = 2131492977;
        public static final int list_screen_prehighlighted_row_bg = 2131492982;
        
        // Miscellaneous
        public static final int piloting_settings_disabled_bg_color = 2131493012;
        public static final int piloting_settings_disabled_focus_color = 2131493013;
        public static final int piloting_settings_disabled_outline_color = 2131493014;
        public static final int piloting_settings_disabled_text = 2131493015;
        public static final int piloting_settings_disabled_track_bg_color = 2131493016;
        public static final int piloting_settings_dropdown_bg_color = 2131493017;
        public static final int piloting_settings_highlighted_text = 2131493018;
        public static final int piloting_settings_main_color = 2131493019;
        public static final int piloting_settings_outline_color = 2131493020;
        public static final int piloting_settings_return_home_selected_color = 2131493021;
        public static final int piloting_settings_track_bg_color = 2131493022;
        public static final int flightplan_gps_button_fix_normal_color = 2131492953;
        public static final int flightplan_gps_button_fix_selected_color = 2131492954;
        public static final int flightplan_gps_button_lost_normal_color = 2131492955;
        public static final int flightplan_gps_button_lost_selected_color = 2131492956;
        public static final int piloting_button_bg_color = 2131493002;
        public static final int piloting_button_disabled_color = 2131493003;
        public static final int piloting_button_fg_color = 2131493004;
        public static final int piloting_button_green_bg_color = 2131493005;
        public static final int piloting_button_pressed_bg_color = 2131493006;
        public static final int piloting_button_sumo_bg_color = 2131493007;
        public static final int piloting_emergency_button_bg_color = 2131493008;
        public static final int piloting_emergency_button_bg_color_opaque = 2131493009;
        public static final int piloting_red_button_fg_color = 2131493010;
        public static final int popupMenu_evenCell = 2131493023;
        public static final int popupMenu_oddCell = 2131493024;
        public static final int viewPagerIndicator_fillColor = 2131493066;
        public static final int viewPagerIndicator_pageColor = 2131493067;
        public static final int welcome_academy = 2131493068;
        public static final int welcome_academy_drones = 2131493069;
        public static final int welcome_academy_invite = 2131493070;
        public static final int welcome_academy_pilotings = 2131493071;
        public static final int welcome_academy_profile = 2131493072;
        public static final int welcome_buydrone = 2131493073;
        public static final int welcome_gallery = 2131493076;
        public static final int welcome_help = 2131493077;
        public static final int welcome_piloting_highlighted = 2131493079;
        public static final int welcome_piloting_prehighlighted = 2131493080;
        public static final int welcome_roadplan = 2131493081;
        public static final int welcome_updates = 2131493082;
        public static final int welcome_wifi_manager = 2131493083;
        
        // Dialogs
        public static final int positive_action_green = 2131493025;
        public static final int positive_prehighlighted = 2131493026;
        
        public static final int red = 2131493037;
        public static final int swat_main = 2131493045;
        public static final int swat_text = 2131493046;
        public static final int travis_main = 2131493060;
        public static final int travis_text = 2131493061;
        public static final int tuktuk_main = 2131493062;
        public static final int tuktuk_text = 2131493063;
        public static final int validation_green_color = 2131493064;
        public static final int white = 2131493084;
        public static final int my_custom_color = 2131492991;
        public static final int progressbar_green = 2131493027;
        public static final int progressbar_orange = 2131493028;
        public static final int progressbar_red = 2131493029;
    }

    public static final class dimen {
        public static final int dialog_button_height = 2131230806;
        public static final int dialog_button_text_size = 2131230807;
        public static final int settings_page_indicator_dot_size = 2131230925;
        public static final int slider_track_rounded_corner = 2131231179;
        public static final int slider_track_thickness = 2131231180;
        public static final int form_bottom_buttons_height = 2131230851;
        public static final int form_edit_text_size = 2131230852;
        public static final int form_element_outline_thickness = 2131230853;
        public static final int form_field_height = 2131230854;
        public static final int form_field_label_spacing = 2131230855;
        public static final int form_field_outer_spacing = 2131230856;
        public static final int form_field_section_spacing = 2131230857;
        public static final int form_field_spacing = 2131230858;
        public static final int form_label_text_size = 2131230859;
        public static final int form_secondary_text_size = 2131230860;
        public static final int stroke_border_width = 2131231182;
        public static final int switch_outer_rounded_corner = 2131231183;
        public static final int switch_thumb_height = 2131231184;
        
        public static final int multiplechoice_rounded_corner = 2131231127;
        public static final int actionbar_title_text_size = 2131230786;
        public static final int card_list_padding = 2131230795;
        public static final int card_list_spacing = 2131230796;
        public static final int dialog_progressbar_height = 2131230808;
        public static final int dialog_rounded_corner = 2131230809;
        public static final int dialog_title_text_size = 2131230810;
        public static final int list_row_height = 2131230866;
        public static final int list_row_main_icon_margin = 2131230867;
        public static final int list_row_main_icon_size = 2131230868;
        public static final int list_row_secondary_icon_size = 2131230869;
        public static final int list_row_text_size_primary = 2131230870;
        public static final int list_row_text_size_secondary = 2131230871;
        public static final int main_title_text_size = 2131231122;
        public static final int round_button_size = 2131230901;
        public static final int round_buttons_margin = 2131230902;
        public static final int toolbar_button_padding = 2131230968;
        public static final int toolbar_height = 2131230969;
        public static final int toolbar_icon_size = 2131230970;
        public static final int toolbar_sort_button_icons_spacing = 2131230971;
        public static final int toolbar_sort_button_label_spacing = 2131230972;
        public static final int toolbar_sort_icon_height = 2131230973;
        public static final int toolbar_sort_icon_width = 2131230974;
        public static final int toolbar_tab_indicator_height = 2131230975;
        public static final int toolbar_text_size = 2131230976;
        public static final int welcome_tile_buy_label_rect_padding = 2131230980;
        public static final int welcome_tile_buy_label_rect_padding_vert = 2131230981;
        public static final int welcome_tile_buy_label_rect_stroke_width = 2131230982;
        public static final int welcome_tile_buy_label_text_size = 2131230983;
        public static final int welcome_tile_icon_padding_bottom = 2131230984;
        public static final int welcome_tile_icon_padding_right = 2131230985;
        public static final int welcome_tile_spacing = 2131230986;
        public static final int welcome_tile_text_padding_left = 2131230987;
        public static final int welcome_tile_text_padding_top = 2131230988;
        public static final int welcome_tile_text_size = 2131230989;
        public static final int welcome_tile_image_size = 2131231193;
    }

    public static final class drawable {
    
        public static final int aralertdialog_button_left = 2130837530;
        public static final int aralertdialog_button_right = 2130837531;
        public static final int aralertdialog_button_single = 2130837532;
        public static final int aralertdialog_nobuttons = 2130837533;
        public static final int aralertdialog_top = 2130837534;
        public static final int arbutton = 2130837535;
        public static final int arbutton_default = 2130837536;
        public static final int armap_skydome = 2130837537;
        public static final int armultiplechoice_button = 2130837538;
        public static final int arprogressbar_bar = 2130837539;
        public static final int arslider_bar = 2130837540;
        public static final int arslider_progressbar = 2130837541;
        public static final int arslider_thumb = 2130837542;
        public static final int arspinner = 2130837549;
        public static final int arswitch_empty = 2130837550;
        public static final int arswitch_off = 2130837551;
        public static final int arswitch_on = 2130837552;
        public static final int arswitch_thumb = 2130837553;
        public static final int arswitch_track = 2130837554;
        public static final int artimeline_icn_clock = 2130837555;
        public static final int artimeline_icn_closed_garbage = 2130837556;
        public static final int artimeline_icn_open_garbage = 2130837557;
        public static final int buy_frame = 2130837586;
    
        public static final int checkbox_left_rounded = 2130837747;
        public static final int checkbox_right_rounded = 2130837748;
        public static final int dropdown_arrow = 2130837939;
        public static final int edittext_caret = 2130837940;

        // Miscellaneous
        public static final int actionbar_button_background = 2130837516;
        public static final int key_edit_arrow_down = 2130838029;
        public static final int key_edit_arrow_left = 2130838030;
        public static final int key_edit_arrow_right = 2130838031;
        public static final int key_edit_arrow_up = 2130838032;
        public static final int left_shadow = 2130838033;
        public static final int right_shadow = 2130838179;
        public static final int rounded_background_button = 2130838208;
        public static final int rounded_background_button_with_borders = 2130838209;
        public static final int tableviewcell_bottom = 2130838255;
        public static final int tableviewcell_top = 2130838256;
        public static final int top_shadow = 2130838259;
        public static final int ic_drawer = 2130838000;
        public static final int sort_direction_down = 2130838250;
        public static final int sort_direction_up = 2130838251;
    }

    public static final class id {
        public static final int arbutton_left_icon = 2131558466;
        public static final int arbutton_right_icon = 2131558467;
        public static final int arbutton_text = 2131558463;
        public static final int ardialog_buttons_layout = 2131558578;
        public static final int ardialog_buttons_part = 2131558577;
        public static final int ardialog_elements_layout = 2131558576;
        public static final int ardialog_main = 2131558573;
        public static final int ardialog_title = 2131558575;
        public static final int ardialog_upper_part = 2131558574;
        public static final int arjoystick_background_image = 2131558776;
        public static final int arjoystick_foreground_image = 2131558777;
        public static final int buy_text = 2131558469;
        public static final int buy_text_container = 2131558468;
        public static final int center_edittext = 2131558844;
    
        public static final int sortdirectionbutton_normal = 2131558464;
        public static final int sortdirectionbutton_reverse = 2131558465;
        public static final int aractivity_drawer_layout = 2131558561;
        public static final int aractivity_content_frame = 2131558562;
        public static final int aractivity_left_drawer = 2131558563;
        public static final int aractivity_right_drawer = 2131558564;

        public static final int arslider_background = 2131558842;
        
        // Miscellaneous
        public static final int all = 2131558419;
        public static final int bottom = 2131558412;
        public static final int center = 2131558413;
        public static final int center_horizontal = 2131558414;
        public static final int center_vertical = 2131558415;
        public static final int clickRemove = 2131558421;
        public static final int crop = 2131558407;
        public static final int flingRemove = 2131558422;
        public static final int height = 2131558409;
        public static final int horizontal = 2131558405;
        public static final int left = 2131558416;
        public static final int left_icon = 2131558843;
        public static final int resize = 2131558408;
        public static final int right = 2131558417;
        public static final int right_icon = 2131558845;
        public static final int top = 2131558418;
        public static final int vertical = 2131558406;
        public static final int width = 2131558410;
        public static final int wrap_content = 2131558411;
        public static final int none = 2131558420;
        public static final int onDown = 2131558423;
        public static final int onLongPress = 2131558424;
        public static final int onMove = 2131558425;
        
        public static final int arroundrectslider_icon = 2131558846;
        public static final int arroundrectslider_slider = 2131558847;
        public static final int arroundrectslider_label = 2131558848;
    }

    public static final class layout {
        public static final int ardialog_layout = 2130903073;
        public static final int arjoystick_layout = 2130903107;
        public static final int arround_edittext_layout = 2130903126;
        public static final int arroundrectslider_layout = 2130903127;
        public static final int aractivity_layout = 2130903067;
        public static final int arbutton_layout = 2130903068;
        public static final int arprogressbar_layout = 2130903125;
        public static final int arslider_layout = 2130903128;
        public static final int ardropdownlist_item = 2130903098;
        
        // Miscellaneous
        public static final int ar_sort_direction_button = 2130903045;
        public static final int ar_welcome_tile = 2130903046;
        public static final int round_rect_slider_layout = 2130903259;
    }
    
    public static final class string {
        public static final int app_name = 2131166730;
        public static final int right_menu = 2131167146;
        public static final int slider_close = 2131167157;
        public static final int slider_open = 2131167158;
    }
    
    public static final class style {
        // styles ARActionBar
        public static final int ARActionBarStyle = 2131296260;
        public static final int ARActionBarStyle_Green = 2131296261;
        
        public static final int ARActionBarTitleStyle = 2131296262;
        
        public static final int ARApplicationTheme = 2131296263;
        public static final int ARApplicationTheme_GreenBar = 2131296264;
        
        // ARActionBarDrowDownStyle
        public static final int ARDropDownDropDownStyle = 2131296266;
        
        // ARWidget
        public static final int ARWidget = 2131296267;
        public static final int ARWidget_EditText = 2131296268;
        public static final int ARWidget_Switch = 2131296270;
        public static final int ARWidget_SegmentedControl = 2131296269;
        public static final int ARWidget_TransparentEditText = 2131296271;
        
        // Miscellaneous
        public static final int AppBaseTheme = 2131296259;
        public static final int AppTheme = 2131296272;
        public static final int ToolbarButton = 2131296321;
        public static final int ToolbarLabel = 2131296322;
        public static final int WelcomeTile = 2131296328;
    }
    
    public static final class styleable {
        public static final int[] ARButton = {  R.attr.ratio,
                                                R.attr.fixedDimension,
                                                R.attr.backgroundImage,
                                                R.attr.leftImage,
                                                R.attr.rightImage,
                                                R.attr.fontSize,
                                                R.attr.text,
                                                R.attr.textPaddingTop,
                                                R.attr.textPaddingBottom,
                                                R.attr.textPaddingLeft,
                                                R.attr.textPaddingRight,
                                                R.attr.leftIconPaddingTop,
                                                R.attr.leftIconPaddingBottom,
                                                R.attr.leftIconPaddingLeft,
                                                R.attr.leftIconPaddingRight,
                                                R.attr.rightIconPaddingTop,
                                                R.attr.rightIconPaddingBottom,
                                                R.attr.rightIconPaddingLeft,
                                                R.attr.rightIconPaddingRight,
                                                R.attr.leftIconWidth,
                                                R.attr.leftIconHeight,
                                                R.attr.rightIconWidth,
                                                R.attr.rightIconHeight,
                                                R.attr.singleLine,
                                                R.attr.maxLines,
                                                R.attr.allCaps,
                                                R.attr.autoShrinkText,
                                                R.attr.textGravity,
                                                R.attr.leftIconGravity,
                                                R.attr.rightIconGravity,
                                                R.attr.ellipsize};
        public static final int ARButton_ratio = 0;
        public static final int ARButton_fixedDimension = 1;
        public static final int ARButton_backgroundImage = 2;
        public static final int ARButton_leftImage = 3;
        public static final int ARButton_rightImage = 4;
        public static final int ARButton_fontSize = 5;
        public static final int ARButton_text = 6;
        public static final int ARButton_textPaddingTop = 7;
        public static final int ARButton_textPaddingBottom = 8;
        public static final int ARButton_textPaddingLeft = 9;
        public static final int ARButton_textPaddingRight = 10;
        public static final int ARButton_leftIconPaddingTop = 11;
        public static final int ARButton_leftIconPaddingBottom = 12;
        public static final int ARButton_leftIconPaddingLeft = 13;
        public static final int ARButton_leftIconPaddingRight = 14;
        public static final int ARButton_rightIconPaddingTop = 15;
        public static final int ARButton_rightIconPaddingBottom = 16;
        public static final int ARButton_rightIconPaddingLeft = 17;
        public static final int ARButton_rightIconPaddingRight = 18;
        public static final int ARButton_leftIconWidth = 19;
        public static final int ARButton_leftIconHeight = 20;
        public static final int ARButton_rightIconWidth = 21;
        public static final int ARButton_rightIconHeight = 22;
        public static final int ARButton_singleLine = 23;
        public static final int ARButton_maxLines = 24;
        public static final int ARButton_allCaps = 25;
        public static final int ARButton_autoShrinkText = 26;
        public static final int ARButton_textGravity = 27;
        public static final int ARButton_leftIconGravity = 28;
        public static final int ARButton_rightIconGravity = 29;
        public static final int ARButton_ellipsize = 30;
        public static final int[] ARJoystick = {  R.attr.backgroundImageID,
                                                  R.attr.foregroundImageID,
                                                  R.attr.foregroundImageGravity,
                                                  R.attr.backgroundRotate,
                                                  R.attr.foregroundRotate,
                                                  R.attr.resetOnRelease,
                                                  R.attr.joystickDirection};
        public static final int ARJoystick_backgroundImageID = 0;
        public static final int ARJoystick_foregroundImageID = 1;
        public static final int ARJoystick_foregroundImageGravity = 2;
        public static final int ARJoystick_backgroundRotate = 3;
        public static final int ARJoystick_foregroundRotate = 4;
        public static final int ARJoystick_resetOnRelease = 5;
        public static final int ARJoystick_joystickDirection = 6;
        public static final int[] ARLabel = {  R.attr.minTextSize,
                                               R.attr.precision,
                                               R.attr.sizeToFit};
        public static final int ARLabel_minTextSize = 0;
        public static final int ARLabel_precision = 1;
        public static final int ARLabel_sizeToFit = 2;
        public static final int[] ARRoundRectSlider = {R.attr.iconDrawable,
                                                       R.attr.iconWidth,
                                                       R.attr.iconHeight,
                                                       R.attr.labelWidth,
                                                       R.attr.labelSidePadding,
                                                       R.attr.iconSidePadding,
                                                       R.attr.labelTextSize};
        public static final int ARRoundRectSlider_iconDrawable = 0;
        public static final int ARRoundRectSlider_iconWidth = 1;
        public static final int ARRoundRectSlider_iconHeight = 2;
        public static final int ARRoundRectSlider_labelWidth = 3;
        public static final int ARRoundRectSlider_labelSidePadding = 4;
        public static final int ARRoundRectSlider_iconSidePadding = 5;
        public static final int ARRoundRectSlider_labelTextSize = 6;
        public static final int[] ARSegmentedControl = {R.attr.segmentTextSize,
                                                        R.attr.segmentBorderThickness};
        public static final int ARSegmentedControl_segmentTextSize = 0;
        public static final int ARSegmentedControl_segmentBorderThickness = 1;
        public static final int[] ARSlider = {  R.attr.orientation,  // [0]
                                                R.attr.progressDrawMode,
                                                R.attr.thumbDrawable,
                                                R.attr.progressDrawable,
                                                R.attr.trackDrawable,
                                                R.attr.thumbTheming,
                                                R.attr.progressTheming,
                                                R.attr.trackTheming}; // [7]
        public static final int ARSlider_orientation = 0;
        public static final int ARSlider_progressDrawMode = 1;
        public static final int ARSlider_thumbDrawable = 2;
        public static final int ARSlider_progressDrawable = 3;
        public static final int ARSlider_trackDrawable = 4;
        public static final int ARSlider_thumbTheming = 5;
        public static final int ARSlider_progressTheming = 6;
        public static final int ARSlider_trackTheming = 7;
        public static final int[] ARSpeedometer = { R.attr.showOrientation, // [0]
                                                    R.attr.boldLineThickness,
                                                    R.attr.lineThickness,
                                                    R.attr.lineLength,
                                                    R.attr.orientationLineLength,
                                                    R.attr.backgroundColor,
                                                    R.attr.foregroundColor,
                                                    R.attr.orientationColor,
                                                    R.attr.orientationRadius}; // [8]
        public static final int ARSpeedometer_showOrientation = 0;
        public static final int ARSpeedometer_boldLineThickness = 1;
        public static final int ARSpeedometer_lineThickness = 2;
        public static final int ARSpeedometer_lineLength = 3;
        public static final int ARSpeedometer_orientationLineLength = 4;
        public static final int ARSpeedometer_backgroundColor = 5;
        public static final int ARSpeedometer_foregroundColor = 6;
        public static final int ARSpeedometer_orientationColor = 7;
        public static final int ARSpeedometer_orientationRadius = 8;        
        public static final int[] CircularSlider = {  R.attr.innerTextColor,
                                                       R.attr.innerValueTextColor,
                                                       R.attr.filledColor,
                                                       R.attr.emptyColor,
                                                       R.attr.innerText,
                                                       R.attr.innerTextCaps};
        public static final int CircularSlider_innerTextColor = 0;
        public static final int CircularSlider_innerValueTextColor = 1;
        public static final int CircularSlider_filledColor = 2;
        public static final int CircularSlider_emptyColor = 3;
        public static final int CircularSlider_innerText = 4;
        public static final int CircularSlider_innerTextCaps = 5;
        
        public static final int[] DragSortListView = {R.attr.collapsed_height,
                                                      R.attr.drag_scroll_start,
                                                      R.attr.max_drag_scroll_speed,
                                                      R.attr.float_background_color,
                                                      R.attr.remove_mode,
                                                      R.attr.track_drag_sort,
                                                      R.attr.float_alpha,
                                                      R.attr.slide_shuffle_speed,
                                                      R.attr.remove_animation_duration,
                                                      R.attr.drop_animation_duration,
                                                      R.attr.drag_enabled,
                                                      R.attr.sort_enabled,
                                                      R.attr.remove_enabled,
                                                      R.attr.drag_start_mode,
                                                      R.attr.drag_handle_id,
                                                      R.attr.fling_handle_id,
                                                      R.attr.click_remove_id,
                                                      R.attr.use_default_controller};
        public static final int DragSortListView_collapsed_height = 0;
        public static final int DragSortListView_drag_scroll_start = 1;
        public static final int DragSortListView_max_drag_scroll_speed = 2;
        public static final int DragSortListView_float_background_color = 3;
        public static final int DragSortListView_remove_mode = 4;
        public static final int DragSortListView_track_drag_sort = 5;
        public static final int DragSortListView_float_alpha = 6;
        public static final int DragSortListView_slide_shuffle_speed = 7;
        public static final int DragSortListView_remove_animation_duration = 8;
        public static final int DragSortListView_drop_animation_duration = 9;
        public static final int DragSortListView_drag_enabled = 10;
        public static final int DragSortListView_sort_enabled = 11;
        public static final int DragSortListView_remove_enabled = 12;
        public static final int DragSortListView_drag_start_mode = 13;
        public static final int DragSortListView_drag_handle_id = 14;
        public static final int DragSortListView_fling_handle_id = 15;
        public static final int DragSortListView_click_remove_id = 16;
        public static final int DragSortListView_use_default_controller = 17;        
        
        public static final int[] HorizontalListView = {android.R.attr.fadingEdgeLength,
                                                        android.R.attr.divider,
                                                        android.R.attr.requiresFadingEdge,
                                                        R.attr.dividerWidth};
        public static final int HorizontalListView_android_fadingEdgeLength = 0;
        public static final int HorizontalListView_android_divider = 1;
        public static final int HorizontalListView_android_requiresFadingEdge = 2;
        public static final int HorizontalListView_dividerWidth = 3;        
        public static final int[] RoundRectSlider = {   R.attr.sliderIconDrawable,
                                                        R.attr.sliderIconWidth,
                                                        R.attr.sliderIconHeight,
                                                        R.attr.sliderLabelWidth,
                                                        R.attr.sliderLabelSidePadding,
                                                        R.attr.sliderIconSidePadding,
                                                        R.attr.sliderLabelTextSize,
                                                        R.attr.sliderIconTint,
                                                        R.attr.sliderThumbTint,
                                                        R.attr.sliderTrackTint,
                                                        R.attr.sliderProgressTint,
                                                        R.attr.sliderLabelTextColor,
                                                        R.attr.sliderBackgroundColor};
        public static final int RoundRectSlider_sliderIconDrawable = 0;
        public static final int RoundRectSlider_sliderIconWidth = 1;
        public static final int RoundRectSlider_sliderIconHeight = 2;
        public static final int RoundRectSlider_sliderLabelWidth = 3;
        public static final int RoundRectSlider_sliderLabelSidePadding = 4;
        public static final int RoundRectSlider_sliderIconSidePadding = 5;
        public static final int RoundRectSlider_sliderLabelTextSize = 6;
        public static final int RoundRectSlider_sliderIconTint = 7;
        public static final int RoundRectSlider_sliderThumbTint = 8;
        public static final int RoundRectSlider_sliderTrackTint = 9;
        public static final int RoundRectSlider_sliderProgressTint = 10;
        public static final int RoundRectSlider_sliderLabelTextColor = 11;
        public static final int RoundRectSlider_sliderBackgroundColor = 12;
        public static final int[] SegmentedControl = {  R.attr.segmentColor,
                                                        R.attr.segmentBackgroundColor,
                                                        R.attr.borderColor,
                                                        R.attr.segmentTextColor,
                                                        R.attr.segmentCount,
                                                        R.attr.controlTextSize,
                                                        R.attr.borderThickness };        
        public static final int SegmentedControl_segmentColor = 0;
        public static final int SegmentedControl_segmentBackgroundColor = 1;
        public static final int SegmentedControl_borderColor = 2;
        public static final int SegmentedControl_segmentCount = 4;
        public static final int SegmentedControl_segmentTextColor = 3;
        public static final int SegmentedControl_controlTextSize = 5;
        public static final int SegmentedControl_borderThickness = 6;
    }
}
