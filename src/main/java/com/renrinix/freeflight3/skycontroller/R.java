package com.renrinix.freeflight3.skycontroller;

public final class R {

	public static final class anim {
		/**
		 * @description Rotation animation for SortDirectionButton
		 */
		public static final int ar_slider_rotation = 0x7f040000;
	}

	public static final class attr {
		/** Used by ARSlider
		 */
		public static final int orientation = 0x7f010000;

		/** Used by ARSlider
		 */
		public static final int progressDrawMode = 0x7f010001;

		/** Used by ARButton
		 */
		public static final int ratio = 0x7f010002;

		/** Used by ARButton
		 */
		public static final int fixedDimension = 0x7f010003;

		/** Used by ARButton
		 */
		public static final int backgroundImage = 0x7f010004;

		/**  Used by ARButton
		 */
		public static final int leftImage = 0x7f010005;

		/** Used by ARButton
		 */
		public static final int rightImage = 0x7f010006;

		/** Used by ARButton
		 */
		public static final int fontSize = 0x7f010007;

		/** Used by ARButton
		 */
		public static final int text = 0x7f010008;

		/** Used by ARButton
		 */
		public static final int textPaddingTop = 0x7f010009;

		/** Used by ARButton
		 */
		public static final int textPaddingBottom = 0x7f01000a;

		/** Used by ARButton
		 */
		public static final int textPaddingLeft = 0x7f01000b;

		/** Used by ARButton
		 */
		public static final int textPaddingRight = 0x7f01000c;

		/** Used by ARButton
		 */
		public static final int leftIconPaddingTop = 0x7f01000d;

		/** Used by ARButton
		 */
		public static final int leftIconPaddingBottom = 0x7f01000e;

		/** Used by ARButton
		 */
		public static final int leftIconPaddingLeft = 0x7f01000f;

		/** Used by ARButton
		 */
		public static final int leftIconPaddingRight = 0x7f010010;

		/** Used by ARButton
		 */
		public static final int rightIconPaddingTop = 0x7f010011;

		/** Used by ARButton
		 */
		public static final int rightIconPaddingBottom = 0x7f010012;

		/** Used by ARButton
		 */
		public static final int rightIconPaddingLeft = 0x7f010013;

		/** Used by ARButton
		 */
		public static final int rightIconPaddingRight = 0x7f010014;

		/** Used by ARButton
		 */
		public static final int leftIconWidth = 0x7f010015;

		/** Used by ARButton
		 */
		public static final int leftIconHeight = 0x7f010016;

		/** Used by ARButton
		 */
		public static final int rightIconWidth = 0x7f010017;

		/** Used by ARButton
		 */
		public static final int rightIconHeight = 0x7f010018;

		/** Used by ARButton
		 */
		public static final int singleLine = 0x7f010019;

		/** Used by ARButton
		 */
		public static final int maxLines = 0x7f01001a;

		/** Used by ARButton
		 */
		public static final int allCaps = 0x7f01001b;

		/** Used by ARButton
		 */
		public static final int autoShrinkText = 0x7f01001c;

		/** Used by ARButton
		 */
		public static final int textGravity = 0x7f01001d;

		/** Used by ARButton
		 */
		public static final int leftIconGravity = 0x7f01001e;

		/** Used by ARButton
		 */
		public static final int rightIconGravity = 0x7f01001f;

		/** Used by ARButton
		 */
		public static final int ellipsize = 0x7f010020;

		/** Used by ARJoystick
		 */
		public static final int backgroundImageID = 0x7f010021;

		/** Used by ARJoystick
		 */
		public static final int foregroundImageID = 0x7f010022;

		/** Used by ARJoystick
		 */
		public static final int foregroundImageGravity = 0x7f010023;

		/** Used by ARJoystick
		 */
		public static final int backgroundRotate = 0x7f010024;

		/** Used by ARJoystick
		 */
		public static final int foregroundRotate = 0x7f010025;

		/** Used by ARJoystick
		 */
		public static final int resetOnRelease = 0x7f010026;

		/** Used by ARJoystick
		 */
		public static final int joystickDirection = 0x7f010027;

		/** Used by ARLabel
		 */
		public static final int minTextSize = 0x7f010028;

		/** Used by ARLabel
		 */
		public static final int precision = 0x7f010029;

		/** Used by ARLabel
		 */
		public static final int sizeToFit = 0x7f01002a;

		/** Used by ARRoundRectSlider
		 */
		public static final int iconDrawable = 0x7f01002c;

		/** Used by ARRoundRectSlider
		 */
		public static final int iconWidth = 0x7f01002d;

		/** Used by ARRoundRectSlider
		 */
		public static final int iconHeight = 0x7f01002e;

		/** Used by ARRoundRectSlider
		 */
		public static final int labelWidth = 0x7f01002f;

		/** Used by ARRoundRectSlider
		 */
		public static final int labelSidePadding = 0x7f010030;

		/** Used by ARRoundRectSlider
		 */
		public static final int iconSidePadding = 0x7f010031;

		/** Used by ARRoundRectSlider
		 */
		public static final int labelTextSize = 0x7f010032;

		/** Used by ARSegmentedControl
		 */
		public static final int segmentTextSize = 0x7f010033;

		/** Used by ARSegmentedControl
		 */
		public static final int segmentBorderThickness = 0x7f010034;

		/** Used by ARSlider
		 */
		public static final int thumbDrawable = 0x7f010035;

		/** Used by ARSlider
		 */
		public static final int trackDrawable = 0x7f010037;

		/** Used by ARSlider
		 */
		public static final int progressDrawable = 0x7f010036;

		/** Used by ARSlider
		 */
		public static final int thumbTheming = 0x7f010038;

		/** Used by ARSlider
		 */
		public static final int progressTheming = 0x7f010039;

		/** Used by ARSlider
		 */
		public static final int trackTheming = 0x7f01003a;

		/** Used by ARSpeedometer
		 */
		public static final int showOrientation = 0x7f01003b;

		/** Used by ARSpeedometer
		 */
		public static final int boldLineThickness = 0x7f01003c;

		/** Used by ARSpeedometer
		 */
		public static final int lineThickness = 0x7f01003d;

		/** Used by ARSpeedometer
		 */
		public static final int lineLength = 0x7f01003e;

		/** Used by ARSpeedometer
		 */
		public static final int orientationLineLength = 0x7f01003f;

		/** Used by ARSpeedometer
		 */
		public static final int backgroundColor = 0x7f010040;

		/** Used by ARSpeedometer
		 */
		public static final int foregroundColor = 0x7f010041;

		/** Used by ARSpeedometer
		 */
		public static final int orientationColor = 0x7f010042;

		/** Used by ARSpeedometer
		 */
		public static final int orientationRadius = 0x7f010043;

		/** Used by CircularSlider
		 */
		public static final int innerTextColor = 0x7f01004f;

		/** Used by CircularSlider
		 */
		public static final int innerValueTextColor = 0x7f010050;

		/** Used by CircularSlider
		 */
		public static final int filledColor = 0x7f010051;

		/** Used by CircularSlider
		 */
		public static final int emptyColor = 0x7f010052;

		/** Used by CircularSlider
		 */
		public static final int innerText = 0x7f010053;

		/** Used by CircularSlider
		 */
		public static final int innerTextCaps = 0x7f010054;

		/** Used by DragSortListView
		 */
		public static final int collapsed_height = 0x7f010055;

		/** Used by DragSortListView
		 */
		public static final int drag_scroll_start = 0x7f010056;

		/** Used by DragSortListView
		 */
		public static final int max_drag_scroll_speed = 0x7f010057;

		/** Used by DragSortListView
		 */
		public static final int float_background_color = 0x7f010058;

		/** Used by DragSortListView
		 */
		public static final int remove_mode = 0x7f010059;

		/** Used by DragSortListView
		 */
		public static final int track_drag_sort = 0x7f01005a;

		/** Used by DragSortListView
		 */
		public static final int float_alpha = 0x7f01005b;

		/** Used by DragSortListView
		 */
		public static final int slide_shuffle_speed = 0x7f01005c;

		/** Used by DragSortListView
		 */
		public static final int remove_animation_duration = 0x7f01005d;

		/** Used by DragSortListView
		 */
		public static final int drop_animation_duration = 0x7f01005e;

		/** Used by DragSortListView
		 */
		public static final int drag_enabled = 0x7f01005f;

		/** Used by DragSortListView
		 */
		public static final int sort_enabled = 0x7f010060;

		/** Used by DragSortListView
		 */
		public static final int remove_enabled = 0x7f010061;

		/** Used by DragSortListView
		 */
		public static final int drag_start_mode = 0x7f010062;

		/** Used by DragSortListView
		 */
		public static final int drag_handle_id = 0x7f010063;

		/** Used by DragSortListView
		 */
		public static final int fling_handle_id = 0x7f010064;

		/** Used by DragSortListView
		 */
		public static final int click_remove_id = 0x7f010065;

		/** Used by DragSortListView
		 */
		public static final int use_default_controller = 0x7f010066;

		/** Used by HorizontalListView
		 */
		public static final int dividerWidth = 0x7f010079;

		/** Used by LoadingImageView
		 */
		public static final int imageAspectRatioAdjust = 0x7f01007f;

		/** Used by LoadingImageView
		 */
		public static final int imageAspectRatio = 0x7f010080;

		/** Used by LoadingImageView
		 */
		public static final int circleCrop = 0x7f010081;

		/** Used by google map view
		 */
		public static final int mapType = 0x7f010082;

		/** Used by google map view
		 */
		public static final int cameraBearing = 0x7f010083;

		/** Used by google map view
		 */
		public static final int cameraTargetLat = 0x7f010084;

		/** Used by google map view
		 */
		public static final int cameraTargetLng = 0x7f010085;

		/** Used by google map view
		 */
		public static final int cameraTilt = 0x7f010086;

		/** Used by google map view
		 */
		public static final int cameraZoom = 0x7f010087;

		/** Used by google map view
		 */
		public static final int liteMode = 0x7f010088;

		/** Used by google map view
		 */
		public static final int uiCompass = 0x7f010089;

		/** Used by google map view
		 */
		public static final int uiRotateGestures = 0x7f01008a;

		/** Used by google map view
		 */
		public static final int uiScrollGestures = 0x7f01008b;

		/** Used by google map view
		 */
		public static final int uiTiltGestures = 0x7f01008c;

		/** Used by google map view
		 */
		public static final int uiZoomControls = 0x7f01008d;

		/** Used by google map view
		 */
		public static final int uiZoomGestures = 0x7f01008e;

		/** Used by google map view
		 */
		public static final int useViewLifecycle = 0x7f01008f;

		/** Used by google map view
		 */
		public static final int zOrderOnTop = 0x7f010090;

		/** Used by google map view
		 */
		public static final int uiMapToolbar = 0x7f010091;

		/**  Defines a custom Drawable as the icon
		 */
		public static final int sliderIconDrawable = 0x7f0100b4;

		/**  Defines the height of the icon 
		 */
		public static final int sliderIconHeight = 0x7f0100b6;

		/**  the width of the icon 
		 */
		public static final int sliderIconWidth = 0x7f0100b5;

		/**  Defines the width of the label 
		 */
		public static final int sliderLabelWidth = 0x7f0100b7;

		/**  Defines the padding value around the icon 
		 */
		public static final int sliderIconSidePadding = 0x7f0100b9;

		/**  Defines the paddding value around the label 
		 */
		public static final int sliderLabelSidePadding = 0x7f0100b8;

		/**  Defines the text size of the label 
		 */
		public static final int sliderLabelTextSize = 0x7f0100ba;

		/**  Sets the icon's Tint 
		 */
		public static final int sliderIconTint = 0x7f0100bb;

		/**  Sets the drawing color for thumb 
		 */
		public static final int sliderThumbTint = 0x7f0100bc;

		/**  Sets the drawing color for track 
		 */
		public static final int sliderTrackTint = 0x7f0100bd;

		/**  Sets the drawing color for track fill 
		 */
		public static final int sliderProgressTint = 0x7f0100be;

		/**  Sets the label's text color 
		 */
		public static final int sliderLabelTextColor = 0x7f0100bf;

		/**   Sets the background to the control 
		 */
		public static final int sliderBackgroundColor = 0x7f0100c0;

		/** Used by Segmented Control
		 */
		public static final int segmentColor = 0x7f0100c1;

		/** Used by Segmented Control
		 */
		public static final int segmentBackgroundColor = 0x7f0100c2;

		/** Used by Segmented Control
		 */
		public static final int borderColor = 0x7f0100c3;

		/** Used by Segmented Control
		 */
		public static final int segmentTextColor = 0x7f0100c4;

		/** Used by Segmented Control
		 */
		public static final int segmentCount = 0x7f0100c5;

		/** Used by Segmented Control
		 */
		public static final int controlTextSize = 0x7f0100c6;

		/** Used by Segmented Control
		 */
		public static final int borderThickness = 0x7f0100c7;

		/** Used by com_facebook_like_view
		 */
		public static final int auxiliary_view_position = 0x7f0100d1;

		/** Used by com_facebook_like_view
		 */
		public static final int foreground_color = 0x7f0100ce;

		/** Used by com_facebook_friend_picker_fragment
		 */
		public static final int multi_select = 0x7f0100cd;

		/** Used by com_facebook_like_view
		 */
		public static final int object_id = 0x7f0100cf;

		/** Used by com_facebook_like_view
		 */
		public static final int style = 0x7f0100d0;

		/** Used by com_facebook_like_view
		 */
		public static final int horizontal_alignment = 0x7f0100d2;

		/** Used by com_facebook_login_view
		 */
		public static final int confirm_logout = 0x7f0100d3;

		/** Used by com_facebook_login_view
		 */
		public static final int fetch_user_info = 0x7f0100d4;

		/** Used by com_facebook_login_view
		 */
		public static final int login_text = 0x7f0100d5;

		/** Used by com_facebook_login_view
		 */
		public static final int logout_text = 0x7f0100d6;

		/** Used by com_facebook_picker_fragment
		 */
		public static final int done_button_background = 0x7f0100dd;

		/** Used by com_facebook_picker_fragment
		 */
		public static final int done_button_text = 0x7f0100db;

		/** Used by com_facebook_picker_fragment
		 */
		public static final int extra_fields = 0x7f0100d8;

		/** Used by com_facebook_picker_fragment
		 */
		public static final int show_pictures = 0x7f0100d7;

		/** Used by com_facebook_picker_fragment
		 */
		public static final int show_title_bar = 0x7f0100d9;

		/** Used by com_facebook_picker_fragment
		 */
		public static final int title_bar_background = 0x7f0100dc;

		/** Used by com_facebook_picker_fragment
		 */
		public static final int title_text = 0x7f0100da;

		/** Used by com_facebook_profile_picture_view
		 */
		public static final int preset_size = 0x7f0100e2;

		/** Used by com_facebook_profile_picture_view
		 */
		public static final int is_cropped = 0x7f0100e3;

		/** Used by com_facebook_place_picker_fragment
		 */
		public static final int radius_in_meters = 0x7f0100de;

		/** Used by com_facebook_place_picker_fragment
		 */
		public static final int results_limit = 0x7f0100df;

		/** Used by com_facebook_place_picker_fragment
		 */
		public static final int search_text = 0x7f0100e0;

		/** Used by com_facebook_place_picker_fragment
		 */
		public static final int show_search_box = 0x7f0100e1;
	}
	public static final class dimen {
		/** Pre-defined dimension value.
		 */
		public static final int actionbar_title_text_size = 0x7f080042;

		/**  Minimum row height for plan rows. 
		 */
		public static final int arplan_row_height = 0x7f080044;

		/** Battery frame height
		 */
		public static final int charge_battery_height = 0x7f08004d;

		/** Battery padding
		 */
		public static final int charge_battery_padding = 0x7f08004e;

		/** Battery right padding
		 */
		public static final int charge_battery_right_padding = 0x7f08004f;

		/** Battery frame width
		 */
		public static final int charge_battery_width = 0x7f080050;

		/** Battery image height
		 */
		public static final int charge_image_height = 0x7f080051;

		/** Battery image width
		 */
		public static final int charge_image_width = 0x7f080052;

		/** Space between cells
		 */
		public static final int charge_view_cells_margin = 0x7f080053;

		public static final int card_height = 0x7f08004a;

		/**  Pre-defined dimension value. 
		 */
		public static final int card_list_padding = 0x7f08004b;

		/**  Pre-defined dimension value. 
		 */
		public static final int card_list_spacing = 0x7f08004c;		

		/** Pre-defined dimension value.
		 */
		public static final int dialog_button_height = 0x7f080056;

		/** Pre-defined dimension value.
		 */
		public static final int dialog_button_text_size = 0x7f080057;

		/**  Pre-defined dimension value. 
		 */
		public static final int dialog_progressbar_height = 0x7f080058;

		/** Pre-defined dimension value.
		 */
		public static final int dialog_rounded_corner = 0x7f080059;

		/** Pre-defined dimension value.
		 */
		public static final int dialog_title_text_size = 0x7f08005a;

		/**  Height for the map on the flight plan. 
		 */
		public static final int flightplan_map_height = 0x7f08006b;

		/**  Margin around the FlightPlan map. 
		 */
		public static final int flightplan_map_margin = 0x7f08006c;

		/**  Padding around the FlightPlan map. 
		 */
		public static final int flightplan_map_padding = 0x7f08006d;

		/**  Padding around the FlightPlan map with a drone connected. 
		 */
		public static final int flightplan_map_padding_drone_connected = 0x7f08006e;

		/**  Top padding around the FlightPlan map. 
		 */
		public static final int flightplan_map_padding_top = 0x7f08006f;

		/**  Width for the map on the flight plan. 
		 */
		public static final int flightplan_map_width = 0x7f080070;

		/**  Size of the image drawable contained in rounded leftbuttons (ie flightplan). 
		 */
		public static final int flightplan_round_button_image_size = 0x7f080072;

		/**  Size of rounded leftbuttons (ie flightplan). 
		 */
		public static final int flightplan_round_button_size = 0x7f080073;

		/** Pre-defined dimension value.
		 */
		public static final int form_bottom_buttons_height = 0x7f080083;

		/** Pre-defined dimension value.
		 */
		public static final int form_edit_text_size = 0x7f080084;

		/** Pre-defined dimension value.
		 */
		public static final int form_element_outline_thickness = 0x7f080085;

		/** Pre-defined dimension value.
		 */
		public static final int form_field_height = 0x7f080086;

		/** Pre-defined dimension value.
		 */
		public static final int form_field_label_spacing = 0x7f080087;

		/** Pre-defined dimension value.
		 */
		public static final int form_field_outer_spacing = 0x7f080088;

		/** Pre-defined dimension value.
		 */
		public static final int form_field_section_spacing = 0x7f080089;

		/** Pre-defined dimension value.
		 */
		public static final int form_field_spacing = 0x7f08008a;

		/** Pre-defined dimension value.
		 */
		public static final int form_label_text_size = 0x7f08008b;

		/** Pre-defined dimension value.
		 */
		public static final int form_secondary_text_size = 0x7f08008c;

		/**  Height for a list row. 
		 */
		public static final int list_row_height = 0x7f080092;

		/**  List row main icon left margin. 
		 */
		public static final int list_row_main_icon_margin = 0x7f080093;

		/**  List row main icon size. 
		 */
		public static final int list_row_main_icon_size = 0x7f080094;

		/**  List row secondary icon size. 
		 */
		public static final int list_row_secondary_icon_size = 0x7f080095;

		/**  List row text size for primary information. 
		 */
		public static final int list_row_text_size_primary = 0x7f080096;

		/**  List row text size for secondary information. 
		 */
		public static final int list_row_text_size_secondary = 0x7f080097;

		/** Pre-defined dimension value.
		 */
		public static final int main_title_text_size = 0x7f080192;

		/** Pre-defined dimension value.
		 */
		public static final int multiplechoice_rounded_corner = 0x7f080197;

		/** Pre-defined dimension value.
		 */
		public static final int round_button_size = 0x7f0800b5;

		/** Pre-defined dimension value. 
		 */
		public static final int round_buttons_margin = 0x7f0800b6;

		public static final int settings_page_indicator_dot_size = 0x7f0800cd;

		/** Pre-defined dimension value.
		 */
		public static final int slider_track_rounded_corner = 0x7f0801cb;

		/** Pre-defined dimension value.
		 */
		public static final int slider_track_thickness = 0x7f0801cc;

		/** Pre-defined dimension value.
		 */
		public static final int stroke_border_width = 0x7f0801ce;

		/** Pre-defined dimension value.
		 */
		public static final int switch_outer_rounded_corner = 0x7f0801cf;

		/** Pre-defined dimension value.
		 */
		public static final int switch_thumb_height = 0x7f0801d0;

		/** padding for toolbar buttons
		 */
		public static final int toolbar_button_padding = 0x7f0800f8;

		/** Standard height for toolbar 
		 */
		public static final int toolbar_height = 0x7f0800f9;

		/** Standard size for icon in the toolbar 
		 */
		public static final int toolbar_icon_size = 0x7f0800fa;

		/** vertical spacing between image and text for icon-over-text buttons (ie. sort in top toolbar)
		 */
		public static final int toolbar_sort_button_icons_spacing = 0x7f0800fb;

		/** top/bottom spacing between text and background for icon-over-text buttons (ie. sort in top toolbar)
		 */
		public static final int toolbar_sort_button_label_spacing = 0x7f0800fc;

		/** Sort icons height
		 */
		public static final int toolbar_sort_icon_height = 0x7f0800fd;

		/** Sort icons width
		 */
		public static final int toolbar_sort_icon_width = 0x7f0800fe;

		/** Header tab indicator height
		 */
		public static final int toolbar_tab_indicator_height = 0x7f0800ff;

		/** Pre-defined dimension value. Standard text size for toolbar items
		 */
		public static final int toolbar_text_size = 0x7f080100;

		/**  Buy label rect padding 
		 */
		public static final int welcome_tile_buy_label_rect_padding = 0x7f080104;

		/**  Buy label rect padding (vertical) 
		 */
		public static final int welcome_tile_buy_label_rect_padding_vert = 0x7f080105;

		/**  Buy label rect stroke width 
		 */
		public static final int welcome_tile_buy_label_rect_stroke_width = 0x7f080106;

		/**  Buy label text size 
		 */
		public static final int welcome_tile_buy_label_text_size = 0x7f080107;

		/**  Standard padding for icons in the welcome tiles 
		 */
		public static final int welcome_tile_icon_padding_bottom = 0x7f080108;

		/**  Standard padding for icons in the welcome tiles 
		 */
		public static final int welcome_tile_icon_padding_right = 0x7f080109;

		/**  Image size in the welcome tiles 
		 */
		public static final int welcome_tile_image_size = 0x7f0801d9;

		/**  Space between two tiles 
		 */
		public static final int welcome_tile_spacing = 0x7f08010a;

		/**  Standard padding for texts in the welcome tiles 
		 */
		public static final int welcome_tile_text_padding_left = 0x7f08010b;

		/**  Standard padding for texts in the welcome tiles 
		 */
		public static final int welcome_tile_text_padding_top = 0x7f08010c;

		/**  Standard text size for product tile 
		 */
		public static final int welcome_tile_text_size = 0x7f08010d;

		public static final int com_facebook_likeboxcountview_border_radius = 0x7f080133;
		public static final int com_facebook_likeboxcountview_border_width = 0x7f080134;
		public static final int com_facebook_likeboxcountview_caret_height = 0x7f080135;
		public static final int com_facebook_likeboxcountview_caret_width = 0x7f080136;
		public static final int com_facebook_likeboxcountview_text_padding = 0x7f080137;
		public static final int com_facebook_likeboxcountview_text_size = 0x7f080138;
		public static final int com_facebook_likebutton_compound_drawable_padding = 0x7f080139;
		public static final int com_facebook_likebutton_padding_bottom = 0x7f08013a;
		public static final int com_facebook_likebutton_padding_left = 0x7f08013b;
		public static final int com_facebook_likebutton_padding_right = 0x7f08013c;
		public static final int com_facebook_likebutton_padding_top = 0x7f08013d;
		public static final int com_facebook_likebutton_text_size = 0x7f08013e;
		public static final int com_facebook_likeview_edge_padding = 0x7f08013f;
		public static final int com_facebook_likeview_internal_padding = 0x7f080140;
		public static final int com_facebook_likeview_text_size = 0x7f080141;
		public static final int com_facebook_loginview_compound_drawable_padding = 0x7f080142;
		public static final int com_facebook_loginview_padding_bottom = 0x7f080143;
		public static final int com_facebook_loginview_padding_left = 0x7f080144;
		public static final int com_facebook_loginview_padding_right = 0x7f080145;
		public static final int com_facebook_loginview_padding_top = 0x7f080146;
		public static final int com_facebook_loginview_text_size = 0x7f080147;
		public static final int com_facebook_picker_place_image_size = 0x7f080148;
		public static final int com_facebook_profilepictureview_preset_size_large = 0x7f080149;
		public static final int com_facebook_profilepictureview_preset_size_normal = 0x7f08014a;
		public static final int com_facebook_profilepictureview_preset_size_small = 0x7f08014b;
		public static final int com_facebook_tooltip_horizontal_padding = 0x7f08014c;
		public static final int com_facebook_usersettingsfragment_profile_picture_height = 0x7f08014d;
		public static final int com_facebook_usersettingsfragment_profile_picture_width = 0x7f08014e;
		public static final int com_facebook_picker_divider_width = 0x7f080000;

		public static final int artimeline_action_choice_padding = 0x7f08012a;
	}

	public static final class drawable {
		public static final int actionbar_button_background = 0x7f02000c;

		/** ARAlertDialog Button Left
		 */
		public static final int aralertdialog_button_left = 0x7f02001a;

		/** ARAlertDialog Button Right
		 */
		public static final int aralertdialog_button_right = 0x7f02001b;

		/** ARAlertDialog Button Single
		 */
		public static final int aralertdialog_button_single = 0x7f02001c;

		/** ARAlertDialog nobuttons
		 */
		public static final int aralertdialog_nobuttons = 0x7f02001d;

		/** ARAlertDialog top
		 */
		public static final int aralertdialog_top = 0x7f02001e;

		/** ARButton background drawable
		 */
		public static final int arbutton = 0x7f02001f;

		public static final int arbutton_default = 0x7f020020;
		public static final int armap_skydome = 0x7f020021;
		public static final int armultiplechoice_button = 0x7f020022;
		public static final int arprogressbar_bar = 0x7f020023;
		public static final int arslider_bar = 0x7f020024;
		public static final int arslider_progressbar = 0x7f020025;
		public static final int arslider_thumb = 0x7f020026;
		public static final int sort_direction_up = 0x7f0202eb;
		public static final int sort_direction_down = 0x7f0202ea;
		public static final int arspinner = 0x7f02002d;
		public static final int arswitch_empty = 0x7f02002e;
		public static final int arswitch_off = 0x7f02002f;
		public static final int arswitch_on = 0x7f020030;
		public static final int arswitch_thumb = 0x7f020031;
		public static final int arswitch_track = 0x7f020032;

		/** Used for the timeline partial view
		 */
		public static final int artimeline_icn_clock = 0x7f020033;

		/** Used for the timeline partial view
		 */
		public static final int artimeline_icn_closed_garbage = 0x7f020034;

		/** Used for the timeline partial view
		 */
		public static final int artimeline_icn_open_garbage = 0x7f020035;

		public static final int bubble_mask = 0x7f02004f;
		public static final int bubble_shadow = 0x7f020050;
		public static final int buy_frame = 0x7f020052;
		public static final int checkbox_left_rounded = 0x7f0200f3;
		public static final int checkbox_right_rounded = 0x7f0200f4;
		public static final int com_facebook_button_blue = 0x7f0200f5;
		public static final int com_facebook_button_blue_focused = 0x7f0200f6;
		public static final int com_facebook_button_blue_normal = 0x7f0200f7;
		public static final int com_facebook_button_blue_pressed = 0x7f0200f8;
		public static final int com_facebook_button_check = 0x7f0200f9;
		public static final int com_facebook_button_check_off = 0x7f0200fa;
		public static final int com_facebook_button_check_on = 0x7f0200fb;
		public static final int com_facebook_button_grey_focused = 0x7f0200fc;
		public static final int com_facebook_button_grey_normal = 0x7f0200fd;
		public static final int com_facebook_button_grey_pressed = 0x7f0200fe;
		public static final int com_facebook_button_like = 0x7f0200ff;
		public static final int com_facebook_button_like_background = 0x7f020100;
		public static final int com_facebook_button_like_background_selected = 0x7f020101;
		public static final int com_facebook_button_like_icon = 0x7f020102;
		public static final int com_facebook_button_like_icon_selected = 0x7f020103;
		public static final int com_facebook_button_like_pressed = 0x7f020104;
		public static final int com_facebook_button_like_selected = 0x7f020105;
		public static final int com_facebook_close = 0x7f020106;
		public static final int com_facebook_inverse_icon = 0x7f020107;
		public static final int com_facebook_list_divider = 0x7f020108;
		public static final int com_facebook_list_section_header_background = 0x7f020109;
		public static final int com_facebook_loginbutton_silver = 0x7f02010a;
		public static final int com_facebook_logo = 0x7f02010b;
		public static final int com_facebook_picker_default_separator_color = 0x7f0202f9;
		public static final int com_facebook_picker_item_background = 0x7f02010c;
		public static final int com_facebook_picker_list_focused = 0x7f02010d;
		public static final int com_facebook_picker_list_longpressed = 0x7f02010e;
		public static final int com_facebook_picker_list_pressed = 0x7f02010f;
		public static final int com_facebook_picker_list_selector = 0x7f020110;
		public static final int com_facebook_picker_list_selector_background_transition = 0x7f020111;
		public static final int com_facebook_picker_list_selector_disabled = 0x7f020112;
		public static final int com_facebook_picker_magnifier = 0x7f020113;
		public static final int com_facebook_picker_top_button = 0x7f020114;
		public static final int com_facebook_place_default_icon = 0x7f020115;
		public static final int com_facebook_profile_default_icon = 0x7f020116;
		public static final int com_facebook_profile_picture_blank_portrait = 0x7f020117;
		public static final int com_facebook_profile_picture_blank_square = 0x7f020118;
		public static final int com_facebook_tooltip_black_background = 0x7f020119;
		public static final int com_facebook_tooltip_black_bottomnub = 0x7f02011a;
		public static final int com_facebook_tooltip_black_topnub = 0x7f02011b;
		public static final int com_facebook_tooltip_black_xout = 0x7f02011c;
		public static final int com_facebook_tooltip_blue_background = 0x7f02011d;
		public static final int com_facebook_tooltip_blue_bottomnub = 0x7f02011e;
		public static final int com_facebook_tooltip_blue_topnub = 0x7f02011f;
		public static final int com_facebook_tooltip_blue_xout = 0x7f020120;
		public static final int com_facebook_top_background = 0x7f020121;
		public static final int com_facebook_top_button = 0x7f020122;
		public static final int com_facebook_usersettingsfragment_background_gradient = 0x7f020123;
		public static final int common_bg_gradient = 0x7f020124;
		public static final int common_default_background = 0x7f020126;
		public static final int common_full_open_on_phone = 0x7f020127;

		/** Google Play Services logo
		 */
		public static final int common_ic_googleplayservices = 0x7f02012a;

		/** Hull accessory icon
		 */
		public static final int common_icn_accessory_hull = 0x7f02012b;

		/** Hydrofoil accessory icon
		 */
		public static final int common_icn_accessory_hydrofoil = 0x7f02012c;

		/** No accessory icon
		 */
		public static final int common_icn_accessory_no_accessory = 0x7f02012d;

		public static final int common_icn_accessory_rollingspider_no_accessory = 0x7f02012e;

		/** Standard wheels accessory icon
		 */
		public static final int common_icn_accessory_std_wheels = 0x7f02012f;

		/** Truck wheels accessory icon
		 */
		public static final int common_icn_accessory_truck_wheels = 0x7f020130;

		/** Altitude icon
		 */
		public static final int common_icn_altitude = 0x7f020131;

		/** Back icon
		 */
		public static final int common_icn_back = 0x7f020132;

		/** Battery icon
		 */
		public static final int common_icn_battery = 0x7f020133;

		/** Charge icon
		 */
		public static final int common_icn_charge = 0x7f020135;

		/** Charging icon
		 */
		public static final int common_icn_charging = 0x7f020136;

		/** Check icon
		 */
		public static final int common_icn_check = 0x7f020137;

		/** Check icon
		 */
		public static final int common_icn_check_plain = 0x7f020138;

		/** Current position icon
		 */
		public static final int common_icn_current = 0x7f020139;

		public static final int common_icn_date = 0x7f02013a;
		public static final int common_icn_default = 0x7f02013b;
		public static final int common_icn_device = 0x7f02013c;
		public static final int common_icn_distance = 0x7f02013d;
		public static final int common_icn_done = 0x7f02013e;
		public static final int common_icn_downloadtodevice = 0x7f02013f;
		public static final int common_icn_duration = 0x7f020140;
		public static final int common_icn_error = 0x7f020142;
		public static final int common_icn_gps = 0x7f020149;
		public static final int common_icn_idle = 0x7f02014b;
		public static final int common_icn_infos = 0x7f02014d;
		public static final int common_icn_left_arrow = 0x7f02014f;
		public static final int common_icn_lefthand = 0x7f020150;
		public static final int common_icn_lock = 0x7f020151;
		public static final int common_icn_map_hybrid = 0x7f020152;
		public static final int common_icn_map_normal = 0x7f020153;
		public static final int common_icn_map_satellite = 0x7f020154;
		public static final int common_icn_photo = 0x7f020159;
		public static final int common_icn_piloting = 0x7f02015a;
		public static final int common_icn_play = 0x7f02015b;
		public static final int common_icn_position = 0x7f02015c;

		/** Used to display the 090c product in default orientation
		 */
		public static final int common_icn_product_090c_oriented = 0x7f02015d;

		public static final int common_icn_round_switch_off = 0x7f020163;
		public static final int common_icn_round_switch_on = 0x7f020164;
		public static final int common_icn_settings_version = 0x7f020166;
		public static final int common_icn_signal_high = 0x7f020167;
		public static final int common_icn_signal_low = 0x7f020168;
		public static final int common_icn_signal_medium = 0x7f020169;
		public static final int common_icn_size = 0x7f02016b;
		public static final int common_icn_skycontroller = 0x7f02016c;
		public static final int common_icn_speed = 0x7f02016d;
		public static final int common_icn_stop = 0x7f02016e;
		public static final int common_icn_switch_off = 0x7f02016f;
		public static final int common_icn_switch_on = 0x7f020170;
		public static final int common_icn_tick = 0x7f020174;
		public static final int common_icn_uncheck = 0x7f020176;
		public static final int common_icn_video = 0x7f020177;
		public static final int common_icn_wait = 0x7f020178;
		public static final int common_icn_wifi = 0x7f020179;
		public static final int common_icn_wifisignal_0 = 0x7f02017a;
		public static final int common_icn_wifisignal_1 = 0x7f02017b;
		public static final int common_icn_wifisignal_2 = 0x7f02017c;
		public static final int common_icn_wifisignal_3 = 0x7f02017d;
		public static final int common_icn_wifisignal_4 = 0x7f02017e;

		public static final int common_signin_btn_icon_dark = 0x7f020188;
		public static final int common_signin_btn_icon_disabled_dark = 0x7f020189;
		public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f02018a;
		public static final int common_signin_btn_icon_disabled_focus_light = 0x7f02018b;
		public static final int common_signin_btn_icon_disabled_light = 0x7f02018c;
		public static final int common_signin_btn_icon_focus_dark = 0x7f02018d;
		public static final int common_signin_btn_icon_focus_light = 0x7f02018e;
		public static final int common_signin_btn_icon_light = 0x7f02018f;
		public static final int common_signin_btn_icon_normal_dark = 0x7f020190;
		public static final int common_signin_btn_icon_normal_light = 0x7f020191;
		public static final int common_signin_btn_icon_pressed_dark = 0x7f020192;
		public static final int common_signin_btn_icon_pressed_light = 0x7f020193;
		public static final int common_signin_btn_text_dark = 0x7f020194;
		public static final int common_signin_btn_text_disabled_dark = 0x7f020195;
		public static final int common_signin_btn_text_disabled_focus_dark = 0x7f020196;
		public static final int common_signin_btn_text_disabled_focus_light = 0x7f020197;
		public static final int common_signin_btn_text_disabled_light = 0x7f020198;
		public static final int common_signin_btn_text_focus_dark = 0x7f020199;
		public static final int common_signin_btn_text_focus_light = 0x7f02019a;
		public static final int common_signin_btn_text_light = 0x7f02019b;
		public static final int common_signin_btn_text_normal_dark = 0x7f02019c;
		public static final int common_signin_btn_text_normal_light = 0x7f02019d;
		public static final int common_signin_btn_text_pressed_dark = 0x7f02019e;
		public static final int common_signin_btn_text_pressed_light = 0x7f02019f;

		/** Drop down arrow for a dropdown list.
		 */
		public static final int dropdown_arrow = 0x7f0201b3;

		/** Drawable for the edittext caret
		 */
		public static final int edittext_caret = 0x7f0201b4;

		/** Drone position drawable on piloting view
		 */
		public static final int fl_piloting_droneposition = 0x7f0201bb;

		public static final int flightplan_map_default = 0x7f0201dc;

		public static final int flightplan_tl_icn_back = 0x7f0201dd;
		public static final int flightplan_tl_icn_photo = 0x7f0201e0;
		public static final int flightplan_tl_icn_photo_button = 0x7f0201e1;
		public static final int flightplan_tl_icn_photovideo = 0x7f0201e2;
		public static final int flightplan_tl_icn_rotate = 0x7f0201e4;
		public static final int flightplan_tl_icn_rotate_button = 0x7f0201e5;
		public static final int flightplan_tl_icn_tilt = 0x7f0201e7;
		public static final int flightplan_tl_icn_tilt_button = 0x7f0201e8;
		public static final int flightplan_tl_icn_video = 0x7f0201ea;
		public static final int flightplan_tl_icn_video_button = 0x7f0201eb;
		public static final int freeflight_backgroundcollection = 0x7f0201ec;
		public static final int freeflight_collection_validate = 0x7f0201ee;
		public static final int ic_drawer = 0x7f0201f0;
		public static final int ic_plusone_medium_off_client = 0x7f0201f1;
		public static final int ic_plusone_small_off_client = 0x7f0201f2;
		public static final int ic_plusone_standard_off_client = 0x7f0201f3;
		public static final int ic_plusone_tall_off_client = 0x7f0201f4;
		public static final int informations_staytuned = 0x7f02020c;
		public static final int key_edit_arrow_down = 0x7f02020d;
		public static final int key_edit_arrow_left = 0x7f02020e;
		public static final int key_edit_arrow_right = 0x7f02020f;
		public static final int key_edit_arrow_up = 0x7f020210;

		public static final int left_shadow = 0x7f020211;

		public static final int powered_by_google_dark = 0x7f020223;
		public static final int powered_by_google_light = 0x7f020224;
		public static final int product_0900_model = 0x7f02022f;
		public static final int product_0901_model = 0x7f020249;
		public static final int product_0902_model = 0x7f020265;
		public static final int product_0905_model = 0x7f02028f;
		public static final int product_0906_model = 0x7f020290;
		public static final int product_0907_model = 0x7f020294;
		public static final int product_0908_model = 0x7f020295;
		public static final int product_0909_model = 0x7f020296;
		public static final int product_090a_model = 0x7f020299;
		public static final int product_090c_model = 0x7f02029b;
		public static final int product_090e_model = 0x7f0202a0;
		public static final int product_0900_blaze_background = 0x7f020226;
		public static final int product_0900_mars_background = 0x7f02022d;
		public static final int product_0900_mcclane_background = 0x7f02022e;
		public static final int product_0900_newz_background = 0x7f020230;
		public static final int product_0900_orak_background = 0x7f020231;
		public static final int product_0900_swat_background = 0x7f020232;
		public static final int product_0900_travis_background = 0x7f020233;

		public static final int right_shadow = 0x7f0202a3;

		/** Used as rounded background for buttons
		 */
		public static final int rounded_background_button = 0x7f0202c0;

		/** Used as rounded background for buttons
		 */
		public static final int rounded_background_button_with_borders = 0x7f0202c1;

		public static final int sidebar_icn_academy = 0x7f0202c7;
		public static final int sidebar_icn_academy_map = 0x7f0202c8;
		public static final int sidebar_icn_academy_mydrones = 0x7f0202c9;
		public static final int sidebar_icn_academy_mypilotings = 0x7f0202ca;
		public static final int sidebar_icn_academy_profile = 0x7f0202cb;
		public static final int sidebar_icn_back = 0x7f0202cc;
		public static final int sidebar_icn_buy = 0x7f0202cd;
		public static final int sidebar_icn_directormode = 0x7f0202ce;
		public static final int sidebar_icn_flightplan = 0x7f0202cf;
		public static final int sidebar_icn_flightplan_tile = 0x7f0202d0;
		public static final int sidebar_icn_help = 0x7f0202d1;
		public static final int sidebar_icn_home = 0x7f0202d2;
		public static final int sidebar_icn_infos = 0x7f0202d3;
		public static final int sidebar_icn_internal = 0x7f0202d4;
		public static final int sidebar_icn_legalsmentions = 0x7f0202d5;
		public static final int sidebar_icn_main_navigation = 0x7f0202d6;
		public static final int sidebar_icn_mapmyhouse = 0x7f0202d7;
		public static final int sidebar_icn_mygallery = 0x7f0202d8;
		public static final int sidebar_icn_piloting = 0x7f0202d9;
		public static final int sidebar_icn_play = 0x7f0202da;
		public static final int sidebar_icn_product_0900 = 0x7f0202db;
		public static final int sidebar_icn_product_0901 = 0x7f0202dc;
		public static final int sidebar_icn_product_0902 = 0x7f0202dd;
		public static final int sidebar_icn_product_0903 = 0x7f0202de;
		public static final int sidebar_icn_product_090c = 0x7f0202df;
		public static final int sidebar_icn_product_090e = 0x7f0202e0;
		public static final int sidebar_icn_roadplan = 0x7f0202e1;
		public static final int sidebar_icn_settings = 0x7f0202e2;
		public static final int sidebar_icn_staytuned = 0x7f0202e3;
		public static final int sidebar_icn_storyboard_navigation = 0x7f0202e4;
		public static final int sidebar_icn_uasregistration = 0x7f0202e5;
		public static final int sidebar_icn_update = 0x7f0202e6;
		public static final int sidebar_icn_usb = 0x7f0202e7;
		public static final int sidebar_icn_wifimanager = 0x7f0202e8;
		public static final int tableviewcell_bottom = 0x7f0202ef;
		public static final int tableviewcell_top = 0x7f0202f0;
		public static final int top_shadow = 0x7f0202f3;
	}

	public static final class id {
		public static final int adjust_height = 0x7f0d001a;
		public static final int adjust_width = 0x7f0d001b;
		public static final int all = 0x7f0d0013;
		public static final int bottom = 0x7f0d000c;
		public static final int center = 0x7f0d000d;
		public static final int center_horizontal = 0x7f0d000e;
		public static final int center_vertical = 0x7f0d000f;
		public static final int clickRemove = 0x7f0d0015;
		public static final int crop = 0x7f0d0007;
		public static final int flingRemove = 0x7f0d0016;
		public static final int height = 0x7f0d0009;
		public static final int horizontal = 0x7f0d0005;
		public static final int hybrid = 0x7f0d001c;
		public static final int inline = 0x7f0d0023;
		public static final int large = 0x7f0d0024;
		public static final int left = 0x7f0d0010;
		public static final int normal = 0x7f0d001d;
		public static final int resize = 0x7f0d0008;
		public static final int satellite = 0x7f0d001e;
		public static final int small = 0x7f0d0025;
		public static final int terrain = 0x7f0d001f;
		public static final int width = 0x7f0d000a;
		public static final int window = 0x7f0d025d;

		/** Facebook
		 */
		public static final int com_facebook_body_frame = 0x7f0d01fb;
		public static final int com_facebook_button_xout = 0x7f0d01fd;
		public static final int com_facebook_login_activity_progress_bar = 0x7f0d01eb;
		public static final int com_facebook_picker_activity_circle = 0x7f0d01ea;
		public static final int com_facebook_picker_checkbox = 0x7f0d01ed;
		public static final int com_facebook_picker_checkbox_stub = 0x7f0d01f1;
		public static final int com_facebook_picker_divider = 0x7f0d01f5;
		public static final int com_facebook_picker_done_button = 0x7f0d01f4;
		public static final int com_facebook_picker_image = 0x7f0d01ee;
		public static final int com_facebook_picker_list_section_header = 0x7f0d01f2;
		public static final int com_facebook_picker_list_view = 0x7f0d01e9;
		public static final int com_facebook_picker_profile_pic_stub = 0x7f0d01ef;
		public static final int com_facebook_picker_row_activity_circle = 0x7f0d01ec;
		public static final int com_facebook_picker_search_text = 0x7f0d01fa;
		public static final int com_facebook_picker_title = 0x7f0d01f0;
		public static final int com_facebook_picker_title_bar = 0x7f0d01f7;
		public static final int com_facebook_picker_title_bar_stub = 0x7f0d01f6;
		public static final int com_facebook_picker_top_bar = 0x7f0d01f3;
		public static final int com_facebook_search_bar_view = 0x7f0d01f9;
		public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 0x7f0d01ff;
		public static final int com_facebook_tooltip_bubble_view_text_body = 0x7f0d01fe;
		public static final int com_facebook_tooltip_bubble_view_top_pointer = 0x7f0d01fc;
		public static final int com_facebook_usersettingsfragment_login_button = 0x7f0d0202;
		public static final int com_facebook_usersettingsfragment_logo_image = 0x7f0d0200;
		public static final int com_facebook_usersettingsfragment_profile_name = 0x7f0d0201;
		public static final int picker_subtitle = 0x7f0d01f8;
		public static final int text = 0x7f0d0003;
		public static final int onDown = 0x7f0d0017;
		public static final int onLongPress = 0x7f0d0018;
		public static final int onMove = 0x7f0d0019;
		public static final int none = 0x7f0d0014;
		public static final int box_count = 0x7f0d0020;
		public static final int right = 0x7f0d0011;
		public static final int standard = 0x7f0d0022;
		public static final int top = 0x7f0d0012;
		public static final int vertical = 0x7f0d0006;
		public static final int webview = 0x7f0d017a;
		public static final int wrap_content = 0x7f0d000b;
		public static final int bottom_bar = 0x7f0d0047;
		public static final int bottom_bar_shadow = 0x7f0d038c;

		public static final int FrameLayout1 = 0x7f0d02bb;
		public static final int buy_text = 0x7f0d0045;
		public static final int buy_text_container = 0x7f0d0044;
		public static final int arbutton_right_icon = 0x7f0d0043;
		public static final int arbutton_text = 0x7f0d003f;
		public static final int arbutton_left_icon = 0x7f0d0042;
		public static final int button = 0x7f0d0021;
		public static final int arloadingview_foreground_frame = 0x7f0d0181;
		public static final int arloadingview_background_frame = 0x7f0d0182;
		public static final int arloadingview_top_text_frame = 0x7f0d0183;
		public static final int arloadingview_top_text = 0x7f0d0184;
		public static final int arloadingview_spinner_frame = 0x7f0d0185;
		public static final int arloadingview_spinner = 0x7f0d0186;
		public static final int arloadingview_arprogressbar_frame = 0x7f0d0187;
		public static final int arloadingview_bottom_text_frame = 0x7f0d0189;
		public static final int arloadingview_bottom_text = 0x7f0d018a;
		public static final int arloadingview_arbutton_frame = 0x7f0d018b;
		public static final int arloadingview_left_arbutton = 0x7f0d018c;
		public static final int arloadingview_right_arbutton = 0x7f0d018d;
		public static final int sortdirectionbutton_normal = 0x7f0d0040;
		public static final int sortdirectionbutton_reverse = 0x7f0d0041;
		public static final int arjoystick_background_image = 0x7f0d0178;
		public static final int arjoystick_foreground_image = 0x7f0d0179;
		public static final int arloadingview_arprogressbar = 0x7f0d0188;
		public static final int arslider_background = 0x7f0d01ba;
		public static final int arroundrectslider_icon = 0x7f0d01be;
		public static final int arroundrectslider_slider = 0x7f0d01bf;
		public static final int arroundrectslider_label = 0x7f0d01c0;
		public static final int center_edittext = 0x7f0d01bc;
		public static final int left_icon = 0x7f0d01bb;
		public static final int right_icon = 0x7f0d01bd;
		public static final int armnc_layout = 0x7f0d018e;
		public static final int armnc_left_frame = 0x7f0d018f;
		public static final int armnc_left_image = 0x7f0d0190;
		public static final int armnc_title_label = 0x7f0d0191;
		public static final int armnc_right_frame = 0x7f0d0192;
		public static final int armnc_right_image = 0x7f0d0193;
		public static final int sectionLinearLayout = 0x7f0d0194;
		public static final int armns_title_label = 0x7f0d0195;
		public static final int ardialog_main = 0x7f0d00ad;
		public static final int ardialog_upper_part = 0x7f0d00ae;
		public static final int ardialog_title = 0x7f0d00af;
		public static final int ardialog_elements_layout = 0x7f0d00b0;
		public static final int ardialog_buttons_part = 0x7f0d00b1;
		public static final int ardialog_buttons_layout = 0x7f0d00b2;
		public static final int aractivity_drawer_layout = 0x7f0d00a1;
		public static final int aractivity_content_frame = 0x7f0d00a2;
		public static final int aractivity_left_drawer = 0x7f0d00a3;
		public static final int aractivity_right_drawer = 0x7f0d00a4;
		public static final int mapLayout = 0x7f0d0251;
		public static final int mapFragment = 0x7f0d0252;
		public static final int glRenderingView = 0x7f0d0253;
		public static final int mapPrecacher_mapFragment = 0x7f0d02bc;
		public static final int mfc_relativelayout = 0x7f0d0302;
		public static final int side_menu_listview = 0x7f0d0348;
		public static final int enableWifiSwitch = 0x7f0d038f;
		public static final int labelEnableWifi = 0x7f0d038e;
		public static final int labelWait = 0x7f0d0391;
		public static final int refreshButton = 0x7f0d038b;
		public static final int noWifiLayout = 0x7f0d038d;
		public static final int wifiListingLayout = 0x7f0d0388;
		public static final int wifi_listview = 0x7f0d0389;
		public static final int waitLayout = 0x7f0d0390;
		public static final int emptyListLayout = 0x7f0d038a;
		public static final int wifi_label = 0x7f0d0392;
		public static final int wifi_sublabel = 0x7f0d0393;
		public static final int wifi_image = 0x7f0d0394;
	}

	public static final class integer {
		public static final int google_play_services_version = 0x7f0b0002;
	}

	public static final class layout {
		public static final int ar_sort_direction_button = 0x7f030005;

		public static final int ar_welcome_tile = 0x7f030006;

		public static final int aractivity_layout = 0x7f03001b;

		/**  Used by ARButton inflater 
		 */
		public static final int arbutton_layout = 0x7f03001c;

		/** ARAlertDialog layout 
		 */
		public static final int ardialog_layout = 0x7f030021;

		/** ARDropDownList item layout 
		 */
		public static final int ardropdownlist_item = 0x7f03003a;

		public static final int arjoystick_layout = 0x7f030043;

		public static final int arloadingview_layout = 0x7f030047;

		public static final int armainnavigationcell_layout = 0x7f030048;

		public static final int armainnavigationsection_layout = 0x7f030049;

		/**  Used for AR Progress Bar 
		 */
		public static final int arprogressbar_layout = 0x7f030055;

		/**  Used for AR Round Edittext 
		 */
		public static final int arround_edittext_layout = 0x7f030056;

		/**  Used by the ARRoundRectSlider widget 
		 */
		public static final int arroundrectslider_layout = 0x7f030057;

		/**  Used by a ARSlider inflater 
		 */
		public static final int arslider_layout = 0x7f030058;

		public static final int com_facebook_friendpickerfragment = 0x7f030066;
		public static final int com_facebook_login_activity_layout = 0x7f030067;
		public static final int com_facebook_picker_activity_circle_row = 0x7f030068;
		public static final int com_facebook_picker_checkbox = 0x7f030069;
		public static final int com_facebook_picker_image = 0x7f03006a;
		public static final int com_facebook_picker_list_row = 0x7f03006b;
		public static final int com_facebook_picker_list_section_header = 0x7f03006c;
		public static final int com_facebook_picker_search_box = 0x7f03006d;
		public static final int com_facebook_picker_title_bar = 0x7f03006e;
		public static final int com_facebook_picker_title_bar_stub = 0x7f03006f;
		public static final int com_facebook_placepickerfragment = 0x7f030070;
		public static final int com_facebook_placepickerfragment_list_row = 0x7f030071;
		public static final int com_facebook_search_bar_layout = 0x7f030072;
		public static final int com_facebook_tooltip_bubble = 0x7f030073;
		public static final int com_facebook_usersettingsfragment = 0x7f030074;

		public static final int drawer_element = 0x7f030077;

		public static final int drawer_section = 0x7f030078;

		/**  Used for Gmap fragment 
		 */
		public static final int gmap_fragment = 0x7f030098;

		public static final int info_window = 0x7f03009d;

		public static final int map_precacher_fragment = 0x7f0300b1;
		public static final int multifragmentcontroller = 0x7f0300c4;
		public static final int plan_action_boolean_parameter = 0x7f0300d3;
		public static final int round_rect_slider_layout = 0x7f0300db;
		public static final int side_menu_layout = 0x7f0300e1;

		public static final int text_bubble = 0x7f0300e6;
		public static final int webview = 0x7f0300ed;
		public static final int wifimanager = 0x7f0300f9;
		public static final int wifimanager_cell = 0x7f0300fa;
	}

	public static final class raw {

		public static final int ballon_gx_prefix = 0x7f060000;
		public static final int basic_folder = 0x7f060001;
		public static final int basic_placemark = 0x7f060002;
		public static final int battery = 0x7f060003;
		public static final int cdata = 0x7f060005;
		public static final int default_balloon = 0x7f060006;
		public static final int document_nest = 0x7f060007;
		public static final int draw_order_ground_overlay = 0x7f060008;
		public static final int extended_data = 0x7f060009;
		public static final int ground_overlay = 0x7f06000a;
		public static final int ground_overlay_color = 0x7f06000b;
		public static final int inline_style = 0x7f06000c;
		public static final int line_fragment_shader = 0x7f06000d;
		public static final int line_vertex_shader = 0x7f06000e;
		public static final int multigeometry_placemarks = 0x7f06000f;
		public static final int multiple_placemarks = 0x7f060010;
		public static final int nested_folders = 0x7f060011;
		public static final int nested_multigeometry = 0x7f060012;
		public static final int plop = 0x7f060013;
		public static final int texture_fragment_shader = 0x7f060014;
		public static final int texture_vertex_shader = 0x7f060015;
		public static final int unknwown_folder = 0x7f060016;
		public static final int unsupported = 0x7f060017;
		public static final int visibility_ground_overlay = 0x7f060019;
		public static final int waypoint_fragment_shader = 0x7f06001a;
	}

	public static final class string {
		public static final int app_name = 0x7f07060a;

		public static final int SC000000 = 0x7f070322;
		public static final int SC001000 = 0x7f070323;
		public static final int SC001001 = 0x7f070324;
		public static final int SC001002 = 0x7f070325;
		public static final int SC001003 = 0x7f070326;
		public static final int SC001004 = 0x7f070327;
		public static final int SC001005 = 0x7f070328;
		public static final int SC001006 = 0x7f070329;
		public static final int SC001007 = 0x7f07032a;
		public static final int SC001008 = 0x7f07032b;
		public static final int SC001009 = 0x7f07032c;
		public static final int SC001010 = 0x7f07032d;
		public static final int SC001011 = 0x7f07032e;

		/** Cancel
		 */
		public static final int cancel = 0x7f070617;

		public static final int right_menu = 0x7f0707aa;
		public static final int slider_close = 0x7f0707b5;
		public static final int slider_open = 0x7f0707b6;

		/** Facebook
		 */
		public static final int com_facebook_choose_friends = 0x7f0703da;
		public static final int com_facebook_dialogloginactivity_ok_button = 0x7f0703db;
		public static final int com_facebook_image_download_unknown_error = 0x7f0703dc;
		public static final int com_facebook_internet_permission_error_message = 0x7f0703dd;
		public static final int com_facebook_internet_permission_error_title = 0x7f0703de;
		public static final int com_facebook_like_button_liked = 0x7f07061c;
		public static final int com_facebook_like_button_not_liked = 0x7f07061d;
		public static final int com_facebook_loading = 0x7f0703df;
		public static final int com_facebook_loginview_cancel_action = 0x7f0703e0;
		public static final int com_facebook_loginview_log_in_button = 0x7f0703e1;
		public static final int com_facebook_loginview_log_out_action = 0x7f0703e2;
		public static final int com_facebook_loginview_log_out_button = 0x7f0703e3;
		public static final int com_facebook_loginview_logged_in_as = 0x7f0703e4;
		public static final int com_facebook_loginview_logged_in_using_facebook = 0x7f0703e5;
		public static final int com_facebook_logo_content_description = 0x7f0703e6;
		public static final int com_facebook_nearby = 0x7f0703e7;
		public static final int com_facebook_picker_done_button_text = 0x7f0703e8;
		public static final int com_facebook_placepicker_subtitle_catetory_only_format = 0x7f0703e9;
		public static final int com_facebook_placepicker_subtitle_format = 0x7f0703ea;
		public static final int com_facebook_placepicker_subtitle_were_here_only_format = 0x7f0703eb;
		public static final int com_facebook_requesterror_password_changed = 0x7f0703ec;
		public static final int com_facebook_requesterror_permissions = 0x7f0703ed;
		public static final int com_facebook_requesterror_reconnect = 0x7f0703ee;
		public static final int com_facebook_requesterror_relogin = 0x7f0703ef;
		public static final int com_facebook_requesterror_web_login = 0x7f0703f0;
		public static final int com_facebook_tooltip_default = 0x7f07061e;
		public static final int com_facebook_usersettingsfragment_log_in_button = 0x7f0703f1;
		public static final int com_facebook_usersettingsfragment_logged_in = 0x7f0703f2;
		public static final int com_facebook_usersettingsfragment_not_logged_in = 0x7f0703f3;
		public static final int common_android_wear_notification_needs_update_text = 0x7f070000;
		public static final int common_android_wear_update_text = 0x7f070001;
		public static final int common_android_wear_update_title = 0x7f070002;
		public static final int common_google_play_services_enable_button = 0x7f070003;
		public static final int common_google_play_services_enable_text = 0x7f070004;
		public static final int common_google_play_services_enable_title = 0x7f070005;
		public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f070006;
		public static final int common_google_play_services_install_button = 0x7f070007;
		public static final int common_google_play_services_install_text_phone = 0x7f070008;
		public static final int common_google_play_services_install_text_tablet = 0x7f070009;
		public static final int common_google_play_services_install_title = 0x7f07000a;
		public static final int common_google_play_services_invalid_account_text = 0x7f07000b;
		public static final int common_google_play_services_invalid_account_title = 0x7f07000c;
		public static final int common_google_play_services_needs_enabling_title = 0x7f07000d;
		public static final int common_google_play_services_network_error_text = 0x7f07000e;
		public static final int common_google_play_services_network_error_title = 0x7f07000f;
		public static final int common_google_play_services_notification_needs_installation_title = 0x7f070010;
		public static final int common_google_play_services_notification_needs_update_title = 0x7f070011;
		public static final int common_google_play_services_notification_ticker = 0x7f070012;
		public static final int common_google_play_services_sign_in_failed_text = 0x7f070013;
		public static final int common_google_play_services_sign_in_failed_title = 0x7f070014;
		public static final int common_google_play_services_unknown_issue = 0x7f070015;
		public static final int common_google_play_services_unsupported_text = 0x7f070016;
		public static final int common_google_play_services_unsupported_title = 0x7f070017;
		public static final int common_google_play_services_update_button = 0x7f070018;
		public static final int common_google_play_services_update_text = 0x7f070019;
		public static final int common_google_play_services_update_title = 0x7f07001a;
		public static final int common_open_on_phone = 0x7f07001b;
		public static final int common_signin_button_text = 0x7f07001c;
		public static final int common_signin_button_text_long = 0x7f07001d;
		public static final int commono_google_play_services_api_unavailable_text = 0x7f07001e;

		public static final int API_Key = 0x7f0703fb;

		public static final int UT000000 = 0x7f07037e;
		public static final int UT000001 = 0x7f07037f;
		public static final int UT000002 = 0x7f070380;
		public static final int UT000003 = 0x7f070381;
		public static final int UT000004 = 0x7f070382;
		public static final int UT000005 = 0x7f070383;
		public static final int UT000006 = 0x7f070384;
		public static final int UT000007 = 0x7f070385;
		public static final int UT000008 = 0x7f070386;
		public static final int UT000009 = 0x7f070387;
		public static final int UT000010 = 0x7f070388;
		public static final int UT000011 = 0x7f070389;
		public static final int UT000012 = 0x7f07038a;
		public static final int UT000013 = 0x7f07038b;
		public static final int UT000014 = 0x7f07038c;
		public static final int UT000015 = 0x7f07038d;
		public static final int UT000016 = 0x7f07038e;
		public static final int UT000017 = 0x7f07038f;
		public static final int UT000018 = 0x7f070390;
		public static final int UT000019 = 0x7f070391;
		public static final int UT000020 = 0x7f070392;
		public static final int UT000021 = 0x7f070393;
		public static final int UT000022 = 0x7f070394;
		public static final int UT001000 = 0x7f070395;
		public static final int UT001001 = 0x7f070396;
		public static final int UT001002 = 0x7f070397;
		public static final int UT001003 = 0x7f070398;
		public static final int UT001004 = 0x7f070399;
		public static final int UT001006 = 0x7f07039a;
		public static final int UT001007 = 0x7f07039b;
		public static final int UT001008 = 0x7f07039c;
		public static final int UT001009 = 0x7f07039d;
		public static final int UT001010 = 0x7f07039e;
		public static final int UT002000 = 0x7f07039f;
		public static final int UT002001 = 0x7f0703a0;
		public static final int UT002002 = 0x7f0703a1;
		public static final int UT002003 = 0x7f0703a2;
		public static final int UT003000 = 0x7f0703a3;
		public static final int UT004000 = 0x7f0703a4;
		public static final int UT005000 = 0x7f0703a5;
		public static final int UT005001 = 0x7f0703a6;
		public static final int UT005002 = 0x7f0703a7;
		public static final int UT005003 = 0x7f0703a8;
		public static final int UT006000 = 0x7f0703a9;
		public static final int UT006001 = 0x7f0703aa;
		public static final int UT006002 = 0x7f0703ab;
		public static final int UT006003 = 0x7f0703ac;
		public static final int UT006004 = 0x7f0703ad;
		public static final int UT007001 = 0x7f0703ae;
		public static final int UT007002 = 0x7f0703af;
		public static final int UT007003 = 0x7f0703b0;
		public static final int UT007004 = 0x7f0703b1;
		public static final int UT007005 = 0x7f0703b2;
		public static final int UT007006 = 0x7f0703b3;
		public static final int UT007007 = 0x7f0703b4;
		public static final int UT007008 = 0x7f0703b5;
		public static final int UT007009 = 0x7f0703b6;
		public static final int UT007010 = 0x7f0703b7;
		public static final int UT007011 = 0x7f0703b8;
		public static final int UT007012 = 0x7f0703b9;
		public static final int UT007013 = 0x7f0703ba;
		public static final int UT007014 = 0x7f0703bb;
		public static final int UT008000 = 0x7f0703bc;
		public static final int UT009000 = 0x7f0703bd;
		public static final int UT009001 = 0x7f0703be;
		public static final int UT009002 = 0x7f0703bf;
		public static final int UT009003 = 0x7f0703c0;
		public static final int UT010000 = 0x7f0703c1;
		public static final int UT010001 = 0x7f0703c2;
		public static final int UT020000 = 0x7f0703c3;
		public static final int UT030000 = 0x7f0703c4;
		public static final int UT040000 = 0x7f0703c5;
		public static final int UT050000 = 0x7f0703c6;
		public static final int UT050001 = 0x7f0703c7;
		public static final int UT050002 = 0x7f0703c8;
		public static final int UT050003 = 0x7f0703c9;
		public static final int UT050004 = 0x7f0703ca;
		public static final int UT050005 = 0x7f0703cb;
		public static final int UT050006 = 0x7f0703cc;
		public static final int UT060000 = 0x7f0703cd;
		public static final int UT060001 = 0x7f0703ce;
		public static final int UT060002 = 0x7f0703cf;
		public static final int UT060003 = 0x7f0703d0;
		public static final int UT060004 = 0x7f0703d1;
		public static final int UT060005 = 0x7f0703d2;
		public static final int UT060006 = 0x7f0703d3;
		public static final int UT060007 = 0x7f0703d4;
		public static final int UT070000 = 0x7f0703d5;
		public static final int UT070001 = 0x7f0703d6;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f090003;

		public static final int ARActionBarStyle = 0x7f090004;

		public static final int ARActionBarStyle_Green = 0x7f090005;

		/** AR action bar title style
		 */
		public static final int ARActionBarTitleStyle = 0x7f090006;

		public static final int ARApplicationTheme = 0x7f090007;

		/**  Rules for Green ActionBar 
		 */
		public static final int ARApplicationTheme_GreenBar = 0x7f090008;

		public static final int ARDropDownDropDownStyle = 0x7f09000a;
		public static final int ARWidget = 0x7f09000b;

		/**  Default EditText style 
		 */
		public static final int ARWidget_EditText = 0x7f09000c;

		/** Rules for SegmentedControl 
		 */
		public static final int ARWidget_SegmentedControl = 0x7f09000d;

		/** Rules for Switch 
		 */
		public static final int ARWidget_Switch = 0x7f09000e;

		/**  Transparent EditText style 
		 */
		public static final int ARWidget_TransparentEditText = 0x7f09000f;

		public static final int AppTheme = 0x7f090010;

		/** Default text style for Bubble controls
		 */
		public static final int Bubble_TextAppearance_Dark = 0x7f090011;

		/** Default text style for Bubble controls
		 */
		public static final int Bubble_TextAppearance_Light = 0x7f090012;

		public static final int ChargeViewField = 0x7f090016;

		/** Default text style for Cluster icons
		 */
		public static final int ClusterIcon_TextAppearance = 0x7f090017;

		public static final int ToolbarButton = 0x7f090041;

		public static final int ToolbarLabel = 0x7f090042;

		/**  Theme for Welcome Tiles 
		 */
		public static final int WelcomeTile = 0x7f090048;

		/** Facebook theming
		 */
		public static final int com_facebook_loginview_default_style = 0x7f09004b;
		public static final int com_facebook_loginview_silver_style = 0x7f09004c;

		public static final int tooltip_bubble_text = 0x7f090056;
	}

	public static final class color {

		/**  Main color for elements that need activation. 
		 */
		public static final int activation_main_color = 0x7f0c0018;

		/**   Main color for disabled elements that would need activation. 
		 */
		public static final int activation_main_color_disabled = 0x7f0c0019;

		/**  Basic blue color. 
		 */
		public static final int ar_blue = 0x7f0c001a;

		/**  Basic blue grey color. 
		 */
		public static final int ar_blue_grey = 0x7f0c001b;

		/**  Basic dark grey color. 
		 */
		public static final int ar_dark_grey = 0x7f0c001c;

		/**  Basic deep blue color. 
		 */
		public static final int ar_deep_blue = 0x7f0c001d;

		/**  Basic forest green color. 
		 */
		public static final int ar_forest_green = 0x7f0c001e;

		/**  Basic green color. 
		 */
		public static final int ar_green = 0x7f0c001f;

		/**  Basic grey color. 
		 */
		public static final int ar_grey = 0x7f0c0020;

		/**  Basic light grey color. 
		 */
		public static final int ar_grey_light = 0x7f0c0021;

		/**  Basic red color. 
		 */
		public static final int ar_red = 0x7f0c0022;

		/**  Stronger transparent highlight color. 
		 */
		public static final int ar_stronger_transparent_highlight = 0x7f0c0023;

		/**  Pre-defined color. 
		 */
		public static final int ar_transparent_highlight = 0x7f0c0024;

		/**  Basic white color. 
		 */
		public static final int ar_white = 0x7f0c0025;

		/**  Basic yellow color. 
		 */
		public static final int ar_yellow = 0x7f0c0026;

		/**  Pre-defined colors. 
		 */
		public static final int aralertdialog_background = 0x7f0c0027;

		/**  Pre-defined colors. 
		 */
		public static final int aralertdialog_separator = 0x7f0c0028;

		public static final int bg_button_ardialog = 0x7f0c002c;

		/**  Pre-defined colors. 
		 */
		public static final int black = 0x7f0c002d;

		/**  Blaze product masse color. 
		 */
		public static final int blaze_main = 0x7f0c0030;

		/**  Blaze product text color. 
		 */
		public static final int blaze_text = 0x7f0c0031;

		/**  Pre-defined colors. 
		 */
		public static final int blue = 0x7f0c0032;

		/**  Buzz product masse color. 
		 */
		public static final int buzz_main = 0x7f0c0034;

		/**  Buzz product text color. 
		 */
		public static final int buzz_text = 0x7f0c0035;

		/**  Pre-defined colors. 
		 */
		public static final int card_list_bg = 0x7f0c0036;

		/**  Pre-defined colors. 
		 */
		public static final int clear = 0x7f0c003b;

		public static final int com_facebook_blue = 0x7f0c003c;

		public static final int com_facebook_likeboxcountview_border_color = 0x7f0c003d;
		public static final int com_facebook_likeboxcountview_text_color = 0x7f0c003e;
		public static final int com_facebook_likebutton_text_color = 0x7f0c003f;
		public static final int com_facebook_likeview_text_color = 0x7f0c0040;
		public static final int com_facebook_loginview_text_color = 0x7f0c0041;
		public static final int com_facebook_picker_search_bar_background = 0x7f0c0042;
		public static final int com_facebook_picker_search_bar_text = 0x7f0c0043;
		public static final int com_facebook_usersettingsfragment_connected_shadow_color = 0x7f0c0044;
		public static final int com_facebook_usersettingsfragment_connected_text_color = 0x7f0c0045;
		public static final int com_facebook_usersettingsfragment_not_connected_text_color = 0x7f0c0046;
		public static final int common_action_bar_splitter = 0x7f0c0047;
		public static final int common_signin_btn_dark_text_default = 0x7f0c0048;
		public static final int common_signin_btn_dark_text_disabled = 0x7f0c0049;
		public static final int common_signin_btn_dark_text_focused = 0x7f0c004a;
		public static final int common_signin_btn_dark_text_pressed = 0x7f0c004b;
		public static final int common_signin_btn_default_background = 0x7f0c004c;
		public static final int common_signin_btn_light_text_default = 0x7f0c004d;
		public static final int common_signin_btn_light_text_disabled = 0x7f0c004e;
		public static final int common_signin_btn_light_text_focused = 0x7f0c004f;
		public static final int common_signin_btn_light_text_pressed = 0x7f0c0050;
		public static final int common_signin_btn_text_dark = 0x7f0c00e1;
		public static final int common_signin_btn_text_light = 0x7f0c00e2;

		/**  Pre-defined colors. 
		 */
		public static final int dark_gray = 0x7f0c0053;

		/** Diesel product masse color.
		 */
		public static final int diesel_main = 0x7f0c0057;

		/**  Diesel product text color. 
		 */
		public static final int diesel_text = 0x7f0c0058;

		/**  Dim blue color. 
		 */
		public static final int dim_blue = 0x7f0c0000;

		/**  Color for GPS_FIX Button normal state. 
		 */
		public static final int flightplan_gps_button_fix_normal_color = 0x7f0c0059;

		/**  Color for GPS_FIX Button selected state. 
		 */
		public static final int flightplan_gps_button_fix_selected_color = 0x7f0c005a;

		/**  Color for GPS_lost Button normal state. 
		 */
		public static final int flightplan_gps_button_lost_normal_color = 0x7f0c005b;

		/**  Color for GPS_lost Button selected state. 
		 */
		public static final int flightplan_gps_button_lost_selected_color = 0x7f0c005c;

		/**  Pre-defined colors. 
		 */
		public static final int gray = 0x7f0c005f;

		/**  Pre-defined colors. 
		 */
		public static final int green = 0x7f0c0060;

		/** Jett product masse color.
		 */
		public static final int jett_main = 0x7f0c0062;

		/**  Jett product text color. 
		 */
		public static final int jett_text = 0x7f0c0063;

		/**  Pre-defined colors. 
		 */
		public static final int light_gray = 0x7f0c0064;

		/**  Standard background color for list screen bar items. 
		 */
		public static final int list_screen_bar_bg = 0x7f0c0065;

		/**  Standard foreground color for list screen bar items. 
		 */
		public static final int list_screen_bar_fg = 0x7f0c0066;

		/**  Standard highlighted background color for list screen bar items. 
		 */
		public static final int list_screen_bar_highlighted_bg = 0x7f0c0067;

		/**  Standard highlighted foreground color for list screen bar items. 
		 */
		public static final int list_screen_bar_highlighted_fg = 0x7f0c0068;

		/**  Standard pre-highlighted background color for list screen bar items. 
		 */
		public static final int list_screen_bar_prehighlighted_bg = 0x7f0c0069;

		/**  Standard shadow color for list screen bar items. 
		 */
		public static final int list_screen_bar_shadow = 0x7f0c006a;

		/**  Standard background color for list screen dark bar items. 
		 */
		public static final int list_screen_dark_bar_bg = 0x7f0c006b;

		/**  Standard foreground color for list screen dark bar items. 
		 */
		public static final int list_screen_dark_bar_fg = 0x7f0c006c;

		/**  Standard highlighted background color for list screen dark bar items. 
		 */
		public static final int list_screen_dark_bar_highlighted_bg = 0x7f0c006d;

		/**  Standard highlighted foreground color for list screen dark bar items. 
		 */
		public static final int list_screen_dark_bar_highlighted_fg = 0x7f0c006e;

		/**  Standard pre-highlighted background color for list screen dark bar items. 
		 */
		public static final int list_screen_dark_bar_prehighlighted_bg = 0x7f0c006f;

		/**  Standard background color for even rows in list screens. 
		 */
		public static final int list_screen_even_row_bg = 0x7f0c0070;

		/**  Standard highlighted background color for list screen items. 
		 */
		public static final int list_screen_highlighted_row_bg = 0x7f0c0071;

		/**  Standard foreground color for highlighted list screen items. 
		 */
		public static final int list_screen_item_highlighted_fg = 0x7f0c0072;

		/**  Standard foreground color for list screen items. 
		 */
		public static final int list_screen_item_primary_fg = 0x7f0c0073;

		/**  Standard foreground color for list screen items or secondary text. 
		 */
		public static final int list_screen_item_secondary_fg = 0x7f0c0074;

		/**  Standard background color for odd rows in list screens. 
		 */
		public static final int list_screen_odd_row_bg = 0x7f0c0075;

		/**  Standard pre-highlighted background color for list screen items. 
		 */
		public static final int list_screen_prehighlighted_row_bg = 0x7f0c0076;

		/**  MACH-S product masse color. 
		 */
		public static final int machs_main = 0x7f0c0077;

		/**  MACH-S product text color. 
		 */
		public static final int machs_text = 0x7f0c0078;

		/**  Mars product masse color. 
		 */
		public static final int mars_main = 0x7f0c0079;

		/**  Mars product text color. 
		 */
		public static final int mars_text = 0x7f0c007a;

		/**  Marshall product masse color. 
		 */
		public static final int marshall_main = 0x7f0c007b;

		/**  Marshall product text color. 
		 */
		public static final int marshall_text = 0x7f0c007c;

		/**  Mac Clane product masse color. 
		 */
		public static final int mcclane_main = 0x7f0c007d;

		/**  Mac Clane product text color. 
		 */
		public static final int mcclane_text = 0x7f0c007e;

		/**  Pre-defined colors. 
		 */
		public static final int my_custom_color = 0x7f0c007f;

		/**  Pre-defined palette for contextual action : NEGATIVE text color. 
		 */
		public static final int negative_action_red = 0x7f0c0080;

		/**  Pre-defined palette for contextual action : NEGATIVE text color Pre-Highlighted (Touch down). 
		 */
		public static final int negative_prehighlighted = 0x7f0c0081;

		/**  Pre-defined palette for contextual action : Neutral text color. 
		 */
		public static final int neutral_action_black = 0x7f0c0082;

		/**  Newz product masse color. 
		 */
		public static final int newz_main = 0x7f0c0083;

		/**  Newz product text color. 
		 */
		public static final int newz_text = 0x7f0c0084;

		/**  Orak product masse color. 
		 */
		public static final int orak_main = 0x7f0c0085;

		/**  Orak product text color. 
		 */
		public static final int orak_text = 0x7f0c0086;

		/**  Pre-defined colors. 
		 */
		public static final int orange = 0x7f0c0087;

		/**  Background color for piloting button. 
		 */
		public static final int piloting_button_bg_color = 0x7f0c008a;

		public static final int piloting_button_disabled_color = 0x7f0c008b;

		public static final int piloting_button_fg_color = 0x7f0c008c;

		/**  Color for piloting button (green style). 
		 */
		public static final int piloting_button_green_bg_color = 0x7f0c008d;

		public static final int piloting_button_pressed_bg_color = 0x7f0c008e;

		public static final int piloting_button_sumo_bg_color = 0x7f0c008f;

		/**  Color for emergency button on piloting screen. 
		 */
		public static final int piloting_emergency_button_bg_color = 0x7f0c0090;

		/**  Opaque color for emergency button on piloting screen. 
		 */
		public static final int piloting_emergency_button_bg_color_opaque = 0x7f0c0091;

		public static final int piloting_red_button_fg_color = 0x7f0c0092;

		public static final int piloting_settings_disabled_bg_color = 0x7f0c0094;

		public static final int piloting_settings_disabled_focus_color = 0x7f0c0095;

		/**  Lighter white for outline. 
		 */
		public static final int piloting_settings_disabled_outline_color = 0x7f0c0096;

		/**  Light grey blue for disabled labels. 
		 */
		public static final int piloting_settings_disabled_text = 0x7f0c0097;

		/**  Transparent white background for disabled sliders. 
		 */
		public static final int piloting_settings_disabled_track_bg_color = 0x7f0c0098;

		/**  Transparent black for dropdowns. 
		 */
		public static final int piloting_settings_dropdown_bg_color = 0x7f0c0099;

		public static final int piloting_settings_highlighted_text = 0x7f0c009a;

		/**  Pre-defined colors. 
		 */
		public static final int piloting_settings_main_color = 0x7f0c009b;

		/**  Main outline color of piloting settings. 
		 */
		public static final int piloting_settings_outline_color = 0x7f0c009c;

		public static final int piloting_settings_return_home_selected_color = 0x7f0c009d;

		/**  Basic white color for slider tracks. 
		 */
		public static final int piloting_settings_track_bg_color = 0x7f0c009e;

		/**  Color for even cells in the DropDown PopupMenu Cells 
		 */
		public static final int popupMenu_evenCell = 0x7f0c009f;

		/**  Color for odd cells in the DropDown PopupMenu Cells 
		 */
		public static final int popupMenu_oddCell = 0x7f0c00a0;

		/**  Pre-defined palette for contextual action : Positive text color. 
		 */
		public static final int positive_action_green = 0x7f0c00a1;

		/**  Pre-defined palette for contextual action : Positive text color Pre-Highlighted (Touch down). 
		 */
		public static final int positive_prehighlighted = 0x7f0c00a2;

		/**  Standard green color. 
		 */
		public static final int progressbar_green = 0x7f0c00a3;

		/**  Standard orange color. 
		 */
		public static final int progressbar_orange = 0x7f0c00a4;

		/**  Standard red color. 
		 */
		public static final int progressbar_red = 0x7f0c00a5;

		/**  Pre-defined colors. 
		 */
		public static final int red = 0x7f0c00ad;

		/** Color for refresh button.
		 */
		public static final int refresh_button_color = 0x7f0c00ae;

		/** SWAT product masse color
		 */
		public static final int swat_main = 0x7f0c00b5;

		/** SWAT product text color
		 */
		public static final int swat_text = 0x7f0c00b6;

		/**  TRAVIS product masse color. 
		 */
		public static final int travis_main = 0x7f0c00c4;

		/**  TRAVIS product text color. 
		 */
		public static final int travis_text = 0x7f0c00c5;

		/**  TukTuk product masse color. 
		 */
		public static final int tuktuk_main = 0x7f0c00c6;

		/**  TukTuk product text color. 
		 */
		public static final int tuktuk_text = 0x7f0c00c7;

		/** Color for validation buttons.
		 */
		public static final int validation_green_color = 0x7f0c00c8;

		public static final int viewPagerIndicator_fillColor = 0x7f0c00ca;
		public static final int viewPagerIndicator_pageColor = 0x7f0c00cb;

		public static final int welcome_academy = 0x7f0c00cc;
		public static final int welcome_academy_drones = 0x7f0c00cd;
		public static final int welcome_academy_invite = 0x7f0c00ce;
		public static final int welcome_academy_pilotings = 0x7f0c00cf;
		public static final int welcome_academy_profile = 0x7f0c00d0;
		public static final int welcome_buydrone = 0x7f0c00d1;
		public static final int welcome_gallery = 0x7f0c00d4;
		public static final int welcome_help = 0x7f0c00d5;
		public static final int welcome_piloting_highlighted = 0x7f0c00d7;
		public static final int welcome_piloting_prehighlighted = 0x7f0c00d8;
		public static final int welcome_roadplan = 0x7f0c00d9;
		public static final int welcome_updates = 0x7f0c00da;
		public static final int welcome_wifi_manager = 0x7f0c00db;

		/**  Pre-defined colors. 
		 */
		public static final int white = 0x7f0c00dc;

		/**  Wifi image color. 
		 */
		public static final int wifi_image = 0x7f0c00de;
	}

	public static final class styleable {
		public static final int ARButton_allCaps = 25;
		public static final int ARButton_autoShrinkText = 26;
		public static final int ARButton_backgroundImage = 2;
		public static final int ARButton_ellipsize = 30;
		public static final int ARButton_fixedDimension = 1;
		public static final int ARButton_fontSize = 5;
		public static final int ARButton_leftIconGravity = 28;
		public static final int ARButton_leftIconHeight = 20;
		public static final int ARButton_leftIconPaddingBottom = 12;
		public static final int ARButton_leftIconPaddingLeft = 13;
		public static final int ARButton_leftIconPaddingRight = 14;
		public static final int ARButton_leftIconPaddingTop = 11;
		public static final int ARButton_leftIconWidth = 19;
		public static final int ARButton_leftImage = 3;
		public static final int ARButton_maxLines = 24;
		public static final int ARButton_ratio = 0;
		public static final int ARButton_rightIconGravity = 29;
		public static final int ARButton_rightIconHeight = 22;
		public static final int ARButton_rightIconPaddingBottom = 16;
		public static final int ARButton_rightIconPaddingLeft = 17;
		public static final int ARButton_rightIconPaddingRight = 18;
		public static final int ARButton_rightIconPaddingTop = 15;
		public static final int ARButton_rightIconWidth = 21;
		public static final int ARButton_rightImage = 4;
		public static final int ARButton_singleLine = 23;
		public static final int ARButton_text = 6;
		public static final int ARButton_textGravity = 27;
		public static final int ARButton_textPaddingBottom = 8;
		public static final int ARButton_textPaddingLeft = 9;
		public static final int ARButton_textPaddingRight = 10;
		public static final int ARButton_textPaddingTop = 7;
		public static final int ARJoystick_backgroundImageID = 0;
		public static final int ARJoystick_backgroundRotate = 3;
		public static final int ARJoystick_foregroundImageGravity = 2;
		public static final int ARJoystick_foregroundImageID = 1;
		public static final int ARJoystick_foregroundRotate = 4;
		public static final int ARJoystick_joystickDirection = 6;
		public static final int ARJoystick_resetOnRelease = 5;
		public static final int ARLabel_minTextSize = 0;
		public static final int ARLabel_precision = 1;
		public static final int ARLabel_sizeToFit = 2;
		public static final int ARRoundRectSlider_iconDrawable = 0;
		public static final int ARRoundRectSlider_iconHeight = 2;
		public static final int ARRoundRectSlider_iconSidePadding = 5;
		public static final int ARRoundRectSlider_iconWidth = 1;
		public static final int ARRoundRectSlider_labelSidePadding = 4;
		public static final int ARRoundRectSlider_labelTextSize = 6;
		public static final int ARRoundRectSlider_labelWidth = 3;
		public static final int ARSegmentedControl_segmentBorderThickness = 1;
		public static final int ARSegmentedControl_segmentTextSize = 0;
		public static final int ARSlider_orientation = 0;
		public static final int ARSlider_progressDrawMode = 1;
		public static final int ARSlider_progressDrawable = 3;
		public static final int ARSlider_progressTheming = 6;
		public static final int ARSlider_thumbDrawable = 2;
		public static final int ARSlider_thumbTheming = 5;
		public static final int ARSlider_trackDrawable = 4;
		public static final int ARSlider_trackTheming = 7;
		public static final int ARSpeedometer_backgroundColor = 5;
		public static final int ARSpeedometer_boldLineThickness = 1;
		public static final int ARSpeedometer_foregroundColor = 6;
		public static final int ARSpeedometer_lineLength = 3;
		public static final int ARSpeedometer_lineThickness = 2;
		public static final int ARSpeedometer_orientationColor = 7;
		public static final int ARSpeedometer_orientationLineLength = 4;
		public static final int ARSpeedometer_orientationRadius = 8;
		public static final int ARSpeedometer_showOrientation = 0;
		public static final int ARVideoViewController_android_label = 0;
		public static final int CircularSlider_emptyColor = 3;
		public static final int CircularSlider_filledColor = 2;
		public static final int CircularSlider_innerText = 4;
		public static final int CircularSlider_innerTextCaps = 5;
		public static final int CircularSlider_innerTextColor = 0;
		public static final int CircularSlider_innerValueTextColor = 1;
		public static final int DragSortListView_click_remove_id = 16;
		public static final int DragSortListView_collapsed_height = 0;
		public static final int DragSortListView_drag_enabled = 10;
		public static final int DragSortListView_drag_handle_id = 14;
		public static final int DragSortListView_drag_scroll_start = 1;
		public static final int DragSortListView_drag_start_mode = 13;
		public static final int DragSortListView_drop_animation_duration = 9;
		public static final int DragSortListView_fling_handle_id = 15;
		public static final int DragSortListView_float_alpha = 6;
		public static final int DragSortListView_float_background_color = 3;
		public static final int DragSortListView_max_drag_scroll_speed = 2;
		public static final int DragSortListView_remove_animation_duration = 8;
		public static final int DragSortListView_remove_enabled = 12;
		public static final int DragSortListView_remove_mode = 4;
		public static final int DragSortListView_slide_shuffle_speed = 7;
		public static final int DragSortListView_sort_enabled = 11;
		public static final int DragSortListView_track_drag_sort = 5;
		public static final int DragSortListView_use_default_controller = 17;
		public static final int HorizontalListView_android_divider = 1;
		public static final int HorizontalListView_android_fadingEdgeLength = 0;
		public static final int HorizontalListView_android_requiresFadingEdge = 2;
		public static final int HorizontalListView_dividerWidth = 3;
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
		public static final int RoundRectSlider_sliderBackgroundColor = 12;
		public static final int RoundRectSlider_sliderIconDrawable = 0;
		public static final int RoundRectSlider_sliderIconHeight = 2;
		public static final int RoundRectSlider_sliderIconSidePadding = 5;
		public static final int RoundRectSlider_sliderIconTint = 7;
		public static final int RoundRectSlider_sliderIconWidth = 1;
		public static final int RoundRectSlider_sliderLabelSidePadding = 4;
		public static final int RoundRectSlider_sliderLabelTextColor = 11;
		public static final int RoundRectSlider_sliderLabelTextSize = 6;
		public static final int RoundRectSlider_sliderLabelWidth = 3;
		public static final int RoundRectSlider_sliderProgressTint = 10;
		public static final int RoundRectSlider_sliderThumbTint = 8;
		public static final int RoundRectSlider_sliderTrackTint = 9;
		public static final int SegmentedControl_borderColor = 2;
		public static final int SegmentedControl_borderThickness = 6;
		public static final int SegmentedControl_controlTextSize = 5;
		public static final int SegmentedControl_segmentBackgroundColor = 1;
		public static final int SegmentedControl_segmentColor = 0;
		public static final int SegmentedControl_segmentCount = 4;
		public static final int SegmentedControl_segmentTextColor = 3;
		public static final int com_facebook_friend_picker_fragment_multi_select = 0;
		public static final int com_facebook_like_view_auxiliary_view_position = 3;
		public static final int com_facebook_like_view_foreground_color = 0;
		public static final int com_facebook_like_view_horizontal_alignment = 4;
		public static final int com_facebook_like_view_object_id = 1;
		public static final int com_facebook_like_view_style = 2;
		public static final int com_facebook_login_view_confirm_logout = 0;
		public static final int com_facebook_login_view_fetch_user_info = 1;
		public static final int com_facebook_login_view_login_text = 2;
		public static final int com_facebook_login_view_logout_text = 3;
		public static final int com_facebook_picker_fragment_done_button_background = 6;
		public static final int com_facebook_picker_fragment_done_button_text = 4;
		public static final int com_facebook_picker_fragment_extra_fields = 1;
		public static final int com_facebook_picker_fragment_show_pictures = 0;
		public static final int com_facebook_picker_fragment_show_title_bar = 2;
		public static final int com_facebook_picker_fragment_title_bar_background = 5;
		public static final int com_facebook_picker_fragment_title_text = 3;
		public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
		public static final int com_facebook_place_picker_fragment_results_limit = 1;
		public static final int com_facebook_place_picker_fragment_search_text = 2;
		public static final int com_facebook_place_picker_fragment_show_search_box = 3;
		public static final int com_facebook_profile_picture_view_is_cropped = 1;
		public static final int com_facebook_profile_picture_view_preset_size = 0;
		public static final int[] ARButton = {0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
				0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
				0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017,
				0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f,
				0x7f010020};
		public static final int[] ARJoystick = {0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026,
				0x7f010027};
		public static final int[] ARLabel = {0x7f010028, 0x7f010029, 0x7f01002a};
		public static final int[] ARRoundRectSlider = {0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030,
				0x7f010031, 0x7f010032};
		public static final int[] ARSegmentedControl = {0x7f010033, 0x7f010034};
		public static final int[] ARSlider = {0x7f010000, 0x7f010001, 0x7f010035, 0x7f010036, 0x7f010037, 0x7f010038,
				0x7f010039, 0x7f01003a};
		public static final int[] ARSpeedometer = {0x7f01003b, 0x7f01003c, 0x7f01003d, 0x7f01003e, 0x7f01003f,
				0x7f010040, 0x7f010041, 0x7f010042, 0x7f010043};
		public static final int[] ARVideoViewController = {0x01010001};
		public static final int[] CircularSlider = {0x7f01004f, 0x7f010050, 0x7f010051, 0x7f010052, 0x7f010053,
				0x7f010054};
		public static final int[] DragSortListView = {0x7f010055, 0x7f010056, 0x7f010057, 0x7f010058, 0x7f010059,
				0x7f01005a, 0x7f01005b, 0x7f01005c, 0x7f01005d, 0x7f01005e, 0x7f01005f, 0x7f010060, 0x7f010061,
				0x7f010062, 0x7f010063, 0x7f010064, 0x7f010065, 0x7f010066};
		public static final int[] HorizontalListView = {0x010100e0, 0x01010129, 0x010103a5, 0x7f010079};
		public static final int[] LoadingImageView = {0x7f01007f, 0x7f010080, 0x7f010081};
		public static final int[] MapAttrs = {0x7f010082, 0x7f010083, 0x7f010084, 0x7f010085, 0x7f010086, 0x7f010087,
				0x7f010088, 0x7f010089, 0x7f01008a, 0x7f01008b, 0x7f01008c, 0x7f01008d, 0x7f01008e, 0x7f01008f,
				0x7f010090, 0x7f010091};
		public static final int[] RoundRectSlider = {0x7f0100b4, 0x7f0100b5, 0x7f0100b6, 0x7f0100b7, 0x7f0100b8,
				0x7f0100b9, 0x7f0100ba, 0x7f0100bb, 0x7f0100bc, 0x7f0100bd, 0x7f0100be, 0x7f0100bf, 0x7f0100c0};
		public static final int[] SegmentedControl = {0x7f0100c1, 0x7f0100c2, 0x7f0100c3, 0x7f0100c4, 0x7f0100c5,
				0x7f0100c6, 0x7f0100c7};
		public static final int[] com_facebook_friend_picker_fragment = {0x7f0100cd};
		public static final int[] com_facebook_like_view = {0x7f0100ce, 0x7f0100cf, 0x7f0100d0, 0x7f0100d1, 0x7f0100d2};
		public static final int[] com_facebook_login_view = {0x7f0100d3, 0x7f0100d4, 0x7f0100d5, 0x7f0100d6};
		public static final int[] com_facebook_picker_fragment = {0x7f0100d7, 0x7f0100d8, 0x7f0100d9, 0x7f0100da,
				0x7f0100db, 0x7f0100dc, 0x7f0100dd};
		public static final int[] com_facebook_place_picker_fragment = {0x7f0100de, 0x7f0100df, 0x7f0100e0, 0x7f0100e1};
		public static final int[] com_facebook_profile_picture_view = {0x7f0100e2, 0x7f0100e3};
	}

	public static final class xml {
		public static final int application = 0x7f050000;
		public static final int application4 = 0x7f050001;
	}
}
