package com.google.mediapipe.tasks.vision;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int fragment_fast_out_extra_slow_in = 0x7f010018;
  }

  public static final class animator {
    private animator() {}

    public static int fragment_close_enter = 0x7f020000;

    public static int fragment_close_exit = 0x7f020001;

    public static int fragment_fade_enter = 0x7f020002;

    public static int fragment_fade_exit = 0x7f020003;

    public static int fragment_open_enter = 0x7f020004;

    public static int fragment_open_exit = 0x7f020005;
  }

  public static final class attr {
    private attr() {}

    public static int alpha = 0x7f03002d;

    public static int font = 0x7f0300b7;

    public static int fontProviderAuthority = 0x7f0300b9;

    public static int fontProviderCerts = 0x7f0300ba;

    public static int fontProviderFetchStrategy = 0x7f0300bb;

    public static int fontProviderFetchTimeout = 0x7f0300bc;

    public static int fontProviderPackage = 0x7f0300bd;

    public static int fontProviderQuery = 0x7f0300be;

    public static int fontStyle = 0x7f0300c0;

    public static int fontVariationSettings = 0x7f0300c1;

    public static int fontWeight = 0x7f0300c2;

    public static int ttcIndex = 0x7f03015f;
  }

  public static final class color {
    private color() {}

    public static int notification_action_color_filter = 0x7f050052;

    public static int notification_icon_bg_color = 0x7f050053;

    public static int primary_text_default_material_dark = 0x7f050058;

    public static int ripple_material_light = 0x7f050060;

    public static int secondary_text_default_material_dark = 0x7f050061;

    public static int secondary_text_default_material_light = 0x7f050062;
  }

  public static final class dimen {
    private dimen() {}

    public static int compat_button_inset_horizontal_material = 0x7f060053;

    public static int compat_button_inset_vertical_material = 0x7f060054;

    public static int compat_button_padding_horizontal_material = 0x7f060055;

    public static int compat_button_padding_vertical_material = 0x7f060056;

    public static int compat_control_corner_material = 0x7f060057;

    public static int compat_notification_large_icon_max_height = 0x7f060058;

    public static int compat_notification_large_icon_max_width = 0x7f060059;

    public static int notification_action_icon_size = 0x7f060063;

    public static int notification_action_text_size = 0x7f060064;

    public static int notification_big_circle_margin = 0x7f060065;

    public static int notification_content_margin_start = 0x7f060066;

    public static int notification_large_icon_height = 0x7f060067;

    public static int notification_large_icon_width = 0x7f060068;

    public static int notification_main_column_padding_top = 0x7f060069;

    public static int notification_media_narrow_margin = 0x7f06006a;

    public static int notification_right_icon_size = 0x7f06006b;

    public static int notification_right_side_padding_top = 0x7f06006c;

    public static int notification_small_icon_background_padding = 0x7f06006d;

    public static int notification_small_icon_size_as_large = 0x7f06006e;

    public static int notification_subtext_size = 0x7f06006f;

    public static int notification_top_pad = 0x7f060070;

    public static int notification_top_pad_large_text = 0x7f060071;
  }

  public static final class drawable {
    private drawable() {}

    public static int notification_action_background = 0x7f070091;

    public static int notification_bg = 0x7f070092;

    public static int notification_bg_low = 0x7f070093;

    public static int notification_bg_low_normal = 0x7f070094;

    public static int notification_bg_low_pressed = 0x7f070095;

    public static int notification_bg_normal = 0x7f070096;

    public static int notification_bg_normal_pressed = 0x7f070097;

    public static int notification_icon_background = 0x7f070098;

    public static int notification_template_icon_bg = 0x7f07009a;

    public static int notification_template_icon_low_bg = 0x7f07009b;

    public static int notification_tile_bg = 0x7f07009c;

    public static int notify_panel_notification_icon_bg = 0x7f07009d;
  }

  public static final class id {
    private id() {}

    public static int accessibility_action_clickable_span = 0x7f080009;

    public static int accessibility_custom_action_0 = 0x7f08000a;

    public static int accessibility_custom_action_1 = 0x7f08000b;

    public static int accessibility_custom_action_10 = 0x7f08000c;

    public static int accessibility_custom_action_11 = 0x7f08000d;

    public static int accessibility_custom_action_12 = 0x7f08000e;

    public static int accessibility_custom_action_13 = 0x7f08000f;

    public static int accessibility_custom_action_14 = 0x7f080010;

    public static int accessibility_custom_action_15 = 0x7f080011;

    public static int accessibility_custom_action_16 = 0x7f080012;

    public static int accessibility_custom_action_17 = 0x7f080013;

    public static int accessibility_custom_action_18 = 0x7f080014;

    public static int accessibility_custom_action_19 = 0x7f080015;

    public static int accessibility_custom_action_2 = 0x7f080016;

    public static int accessibility_custom_action_20 = 0x7f080017;

    public static int accessibility_custom_action_21 = 0x7f080018;

    public static int accessibility_custom_action_22 = 0x7f080019;

    public static int accessibility_custom_action_23 = 0x7f08001a;

    public static int accessibility_custom_action_24 = 0x7f08001b;

    public static int accessibility_custom_action_25 = 0x7f08001c;

    public static int accessibility_custom_action_26 = 0x7f08001d;

    public static int accessibility_custom_action_27 = 0x7f08001e;

    public static int accessibility_custom_action_28 = 0x7f08001f;

    public static int accessibility_custom_action_29 = 0x7f080020;

    public static int accessibility_custom_action_3 = 0x7f080021;

    public static int accessibility_custom_action_30 = 0x7f080022;

    public static int accessibility_custom_action_31 = 0x7f080023;

    public static int accessibility_custom_action_4 = 0x7f080024;

    public static int accessibility_custom_action_5 = 0x7f080025;

    public static int accessibility_custom_action_6 = 0x7f080026;

    public static int accessibility_custom_action_7 = 0x7f080027;

    public static int accessibility_custom_action_8 = 0x7f080028;

    public static int accessibility_custom_action_9 = 0x7f080029;

    public static int action_container = 0x7f080031;

    public static int action_divider = 0x7f080033;

    public static int action_image = 0x7f080034;

    public static int action_text = 0x7f08003a;

    public static int actions = 0x7f08003b;

    public static int async = 0x7f080043;

    public static int blocking = 0x7f080046;

    public static int bottom = 0x7f080047;

    public static int center = 0x7f08004e;

    public static int center_vertical = 0x7f080051;

    public static int chronometer = 0x7f080054;

    public static int dialog_button = 0x7f080062;

    public static int end = 0x7f080066;

    public static int forever = 0x7f08006a;

    public static int fragment_container_view_tag = 0x7f08006b;

    public static int icon = 0x7f080077;

    public static int icon_group = 0x7f080078;

    public static int info = 0x7f08007c;

    public static int italic = 0x7f08007f;

    public static int line1 = 0x7f080082;

    public static int line3 = 0x7f080083;

    public static int none = 0x7f08008b;

    public static int normal = 0x7f08008c;

    public static int notification_background = 0x7f08008d;

    public static int notification_main_column = 0x7f08008e;

    public static int notification_main_column_container = 0x7f08008f;

    public static int right_icon = 0x7f08009d;

    public static int right_side = 0x7f08009e;

    public static int special_effects_controller_view_tag = 0x7f0800b3;

    public static int tag_accessibility_actions = 0x7f0800bc;

    public static int tag_accessibility_clickable_spans = 0x7f0800bd;

    public static int tag_accessibility_heading = 0x7f0800be;

    public static int tag_accessibility_pane_title = 0x7f0800bf;

    public static int tag_screen_reader_focusable = 0x7f0800c3;

    public static int tag_transition_group = 0x7f0800c5;

    public static int tag_unhandled_key_event_manager = 0x7f0800c6;

    public static int tag_unhandled_key_listeners = 0x7f0800c7;

    public static int text = 0x7f0800c9;

    public static int text2 = 0x7f0800ca;

    public static int time = 0x7f0800cd;

    public static int title = 0x7f0800ce;

    public static int top = 0x7f0800d1;

    public static int view_tree_lifecycle_owner = 0x7f0800d7;

    public static int view_tree_saved_state_registry_owner = 0x7f0800d9;

    public static int view_tree_view_model_store_owner = 0x7f0800da;

    public static int visible_removing_fragment_view_tag = 0x7f0800db;
  }

  public static final class integer {
    private integer() {}

    public static int cancel_button_image_alpha = 0x7f090002;

    public static int status_bar_notification_info_maxnum = 0x7f090006;
  }

  public static final class layout {
    private layout() {}

    public static int custom_dialog = 0x7f0b0021;

    public static int notification_action = 0x7f0b0024;

    public static int notification_action_tombstone = 0x7f0b0025;

    public static int notification_template_custom_big = 0x7f0b0026;

    public static int notification_template_icon_group = 0x7f0b0027;

    public static int notification_template_part_chronometer = 0x7f0b0028;

    public static int notification_template_part_time = 0x7f0b0029;
  }

  public static final class string {
    private string() {}

    public static int status_bar_notification_info_overflow = 0x7f0f018a;
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_Compat_Notification = 0x7f1000f1;

    public static int TextAppearance_Compat_Notification_Info = 0x7f1000f2;

    public static int TextAppearance_Compat_Notification_Line2 = 0x7f1000f3;

    public static int TextAppearance_Compat_Notification_Time = 0x7f1000f4;

    public static int TextAppearance_Compat_Notification_Title = 0x7f1000f5;

    public static int Widget_Compat_NotificationActionContainer = 0x7f100164;

    public static int Widget_Compat_NotificationActionText = 0x7f100165;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] ColorStateListItem = {0x010101a5, 0x0101031f, 0x01010647,
        0x7f03002d, 0x7f0300d5};

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int[] FontFamily = {0x7f0300b9, 0x7f0300ba, 0x7f0300bb,
        0x7f0300bc, 0x7f0300bd, 0x7f0300be, 0x7f0300bf};

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int[] FontFamilyFont = {0x01010532, 0x01010533, 0x0101053f,
        0x0101056f, 0x01010570, 0x7f0300b7, 0x7f0300c0, 0x7f0300c1, 0x7f0300c2,
        0x7f03015f};

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFetchStrategy = 2;

    public static int FontFamily_fontProviderFetchTimeout = 3;

    public static int FontFamily_fontProviderPackage = 4;

    public static int FontFamily_fontProviderQuery = 5;

    public static int FontFamily_fontProviderSystemFontFamily = 6;

    public static int[] Fragment = {0x01010003, 0x010100d0, 0x010100d1};

    public static int FragmentContainerView_android_name = 0;

    public static int FragmentContainerView_android_tag = 1;

    public static int[] FragmentContainerView = {0x01010003, 0x010100d1};

    public static int Fragment_android_id = 1;

    public static int Fragment_android_name = 0;

    public static int Fragment_android_tag = 2;

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int[] GradientColor = {0x0101019d, 0x0101019e, 0x010101a1,
        0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510,
        0x01010511, 0x01010512, 0x01010513};

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    public static int[] GradientColorItem = {0x010101a5, 0x01010514};
  }
}
