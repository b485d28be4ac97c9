/*
 * Holds integer identifiers for drawable resources, one public constant per name, so code can name
 * an image or shape by a field rather than by a string. The class keeps no state beyond these
 * fields and has no methods. Callers pass a value to the platform's resource lookup, such as
 * Context.getDrawable or ImageView.setImageResource, which resolves it to the drawable for the
 * current configuration. There are 180 constants with values from 0x7f080006 to 0x7f0800b9 and no
 * gaps. Fields run in ascending ASCII order of name, and each value is the previous one plus one.
 */
package com.gallalio.android.WebCam;

/**
 * Declared final with only static members, so it cannot be subclassed and an instance would carry
 * no data. Each field is a static final int with a constant initializer, which makes it a
 * compile-time constant. Java copies such constants into every class that reads them, so a changed
 * value here takes effect in a caller only once that caller is rebuilt too. The same rule lets
 * these fields serve as switch case labels.
 */
public final class R$drawable {
  /**
   * Lowest value in the class. Every field shares the high half 0x7f08, and the low 16 bits count
   * up from 0x0006 as the names go on in order. Values must stay unique, since two names sharing
   * one value would make lookups for either return the same drawable.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080006;
  
  public static final int abc_action_bar_item_background_material = 0x7f080007;
  
  public static final int abc_btn_borderless_material = 0x7f080008;
  
  public static final int abc_btn_check_material = 0x7f080009;
  
  /**
   * The names ending in _000 and _015 sort side by side and take the adjacent ids 0x7f08000a and
   * 0x7f08000b. The digit suffix is only part of the name and plays no part in computing the
   * value.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000a;
  
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000b;
  
  public static final int abc_btn_colored_material = 0x7f08000c;
  
  public static final int abc_btn_default_mtrl_shape = 0x7f08000d;
  
  public static final int abc_btn_radio_material = 0x7f08000e;
  
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08000f;
  
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080010;
  
  /**
   * Suffix digits compare as characters, so _00001 sorts before _00012 and gets 0x7f080011 against
   * 0x7f080012.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080011;
  
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080012;
  
  public static final int abc_cab_background_internal_bg = 0x7f080013;
  
  public static final int abc_cab_background_top_material = 0x7f080014;
  
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f080015;
  
  public static final int abc_control_background_material = 0x7f080016;
  
  public static final int abc_dialog_material_background = 0x7f080017;
  
  public static final int abc_edit_text_material = 0x7f080018;
  
  public static final int abc_ic_ab_back_material = 0x7f080019;
  
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001a;
  
  public static final int abc_ic_clear_material = 0x7f08001b;
  
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001c;
  
  public static final int abc_ic_go_search_api_material = 0x7f08001d;
  
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08001e;
  
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08001f;
  
  public static final int abc_ic_menu_overflow_material = 0x7f080020;
  
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080021;
  
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080022;
  
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080023;
  
  public static final int abc_ic_search_api_material = 0x7f080024;
  
  /**
   * The 16dp, 36dp and 48dp variants take 0x7f080025 to 0x7f080027 because '1', '3' and '4'
   * compare in that order. The half variants follow at 0x7f080028 to 0x7f08002a because 'b' sorts
   * before 'h'.
   */
  public static final int abc_ic_star_black_16dp = 0x7f080025;
  
  public static final int abc_ic_star_black_36dp = 0x7f080026;
  
  public static final int abc_ic_star_black_48dp = 0x7f080027;
  
  public static final int abc_ic_star_half_black_16dp = 0x7f080028;
  
  public static final int abc_ic_star_half_black_36dp = 0x7f080029;
  
  public static final int abc_ic_star_half_black_48dp = 0x7f08002a;
  
  public static final int abc_ic_voice_search_api_material = 0x7f08002b;
  
  public static final int abc_item_background_holo_dark = 0x7f08002c;
  
  public static final int abc_item_background_holo_light = 0x7f08002d;
  
  public static final int abc_list_divider_material = 0x7f08002e;
  
  public static final int abc_list_divider_mtrl_alpha = 0x7f08002f;
  
  public static final int abc_list_focused_holo = 0x7f080030;
  
  public static final int abc_list_longpressed_holo = 0x7f080031;
  
  public static final int abc_list_pressed_holo_dark = 0x7f080032;
  
  public static final int abc_list_pressed_holo_light = 0x7f080033;
  
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f080034;
  
  public static final int abc_list_selector_background_transition_holo_light = 0x7f080035;
  
  public static final int abc_list_selector_disabled_holo_dark = 0x7f080036;
  
  public static final int abc_list_selector_disabled_holo_light = 0x7f080037;
  
  public static final int abc_list_selector_holo_dark = 0x7f080038;
  
  public static final int abc_list_selector_holo_light = 0x7f080039;
  
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003a;
  
  public static final int abc_popup_background_mtrl_mult = 0x7f08003b;
  
  public static final int abc_ratingbar_indicator_material = 0x7f08003c;
  
  public static final int abc_ratingbar_material = 0x7f08003d;
  
  public static final int abc_ratingbar_small_material = 0x7f08003e;
  
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08003f;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080040;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080041;
  
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080042;
  
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f080043;
  
  public static final int abc_seekbar_thumb_material = 0x7f080044;
  
  public static final int abc_seekbar_tick_mark_material = 0x7f080045;
  
  public static final int abc_seekbar_track_material = 0x7f080046;
  
  public static final int abc_spinner_mtrl_am_alpha = 0x7f080047;
  
  public static final int abc_spinner_textfield_background_material = 0x7f080048;
  
  public static final int abc_switch_thumb_material = 0x7f080049;
  
  public static final int abc_switch_track_mtrl_alpha = 0x7f08004a;
  
  public static final int abc_tab_indicator_material = 0x7f08004b;
  
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004c;
  
  public static final int abc_text_cursor_material = 0x7f08004d;
  
  public static final int abc_text_select_handle_left_mtrl_dark = 0x7f08004e;
  
  public static final int abc_text_select_handle_left_mtrl_light = 0x7f08004f;
  
  public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080050;
  
  public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080051;
  
  public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080052;
  
  public static final int abc_text_select_handle_right_mtrl_light = 0x7f080053;
  
  /**
   * Comes right after abc_text_select_handle_right_mtrl_light (0x7f080053) as 0x7f080054, because
   * in "abc_text_" against "abc_textf" the '_' (0x5f) sorts below 'f' (0x66).
   */
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f080054;
  
  public static final int abc_textfield_default_mtrl_alpha = 0x7f080055;
  
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080056;
  
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080057;
  
  public static final int abc_textfield_search_material = 0x7f080058;
  
  public static final int abc_vector_test = 0x7f080059;
  
  /**
   * Names starting with avd follow every abc name, since 'v' sorts after 'b'. This pair therefore
   * begins at 0x7f08005a, right after abc_vector_test at 0x7f080059.
   */
  public static final int avd_hide_password = 0x7f08005a;
  
  public static final int avd_show_password = 0x7f08005b;
  
  /**
   * The cpv group spans 0x7f08005c to 0x7f080060. cpv_btn_background (0x5d) precedes
   * cpv_btn_background_pressed (0x5e) because a name that is a prefix of another always sorts
   * first.
   */
  public static final int cpv_alpha = 0x7f08005c;
  
  public static final int cpv_btn_background = 0x7f08005d;
  
  public static final int cpv_btn_background_pressed = 0x7f08005e;
  
  public static final int cpv_ic_arrow_right_black_24dp = 0x7f08005f;
  
  public static final int cpv_preset_checked = 0x7f080060;
  
  /**
   * The six design names take 0x7f080061 to 0x7f080066, and design_ic_visibility comes before
   * design_ic_visibility_off by the same prefix rule.
   */
  public static final int design_bottom_navigation_item_background = 0x7f080061;
  
  public static final int design_fab_background = 0x7f080062;
  
  public static final int design_ic_visibility = 0x7f080063;
  
  public static final int design_ic_visibility_off = 0x7f080064;
  
  public static final int design_password_eye = 0x7f080065;
  
  public static final int design_snackbar_background = 0x7f080066;
  
  public static final int fab_add = 0x7f080067;
  
  public static final int home = 0x7f080068;
  
  /**
   * The ic_action block holds 22 constants, 0x7f080069 to 0x7f08007e. Pairs such as flash_off
   * (0x6d) and flash_on (0x6e) are adjacent, yet one must never be derived from the other by
   * adding 1. Any new name sorting between them would shift every later value.
   */
  public static final int ic_action_add = 0x7f080069;
  
  public static final int ic_action_cancel = 0x7f08006a;
  
  public static final int ic_action_definition = 0x7f08006b;
  
  public static final int ic_action_download = 0x7f08006c;
  
  public static final int ic_action_flash_off = 0x7f08006d;
  
  public static final int ic_action_flash_on = 0x7f08006e;
  
  public static final int ic_action_folder = 0x7f08006f;
  
  public static final int ic_action_imagesize = 0x7f080070;
  
  public static final int ic_action_info = 0x7f080071;
  
  public static final int ic_action_motion_detection = 0x7f080072;
  
  public static final int ic_action_ok = 0x7f080073;
  
  public static final int ic_action_onvif = 0x7f080074;
  
  public static final int ic_action_qrcode = 0x7f080075;
  
  public static final int ic_action_record = 0x7f080076;
  
  public static final int ic_action_review = 0x7f080077;
  
  public static final int ic_action_search = 0x7f080078;
  
  public static final int ic_action_server = 0x7f080079;
  
  public static final int ic_action_settings = 0x7f08007a;
  
  public static final int ic_action_share = 0x7f08007b;
  
  public static final int ic_action_snapshot = 0x7f08007c;
  
  public static final int ic_action_switch_webcam = 0x7f08007d;
  
  public static final int ic_action_wifi = 0x7f08007e;
  
  public static final int ic_appicon_alpha = 0x7f08007f;
  
  public static final int ic_arrow_down_24dp = 0x7f080080;
  
  public static final int ic_launcher = 0x7f080081;
  
  /**
   * ic_mic through ic_mic_5 hold 0x7f080082 to 0x7f080086 in that order. ic_mic_auth follows at
   * 0x7f080087 because '5' sorts below 'a'. Refer to each variant by its field, not by an offset
   * from ic_mic.
   */
  public static final int ic_mic = 0x7f080082;
  
  public static final int ic_mic_2 = 0x7f080083;
  
  public static final int ic_mic_3 = 0x7f080084;
  
  public static final int ic_mic_4 = 0x7f080085;
  
  public static final int ic_mic_5 = 0x7f080086;
  
  public static final int ic_mic_auth = 0x7f080087;
  
  public static final int ic_mtrl_chip_checked_black = 0x7f080088;
  
  public static final int ic_mtrl_chip_checked_circle = 0x7f080089;
  
  public static final int ic_mtrl_chip_close_circle = 0x7f08008a;
  
  public static final int layer_progress = 0x7f08008b;
  
  /**
   * The mimo group is 17 constants, 0x7f08008c to 0x7f08009c (0x9c - 0x8c + 1 = 17), one per field
   * from here through mimo_start_download_btn_bg.
   */
  public static final int mimo_banner_border = 0x7f08008c;
  
  public static final int mimo_banner_circle_close = 0x7f08008d;
  
  public static final int mimo_banner_next = 0x7f08008e;
  
  public static final int mimo_close_v2_bg = 0x7f08008f;
  
  public static final int mimo_dsp_background = 0x7f080090;
  
  public static final int mimo_internal_webview_back = 0x7f080091;
  
  public static final int mimo_internal_webview_close = 0x7f080092;
  
  public static final int mimo_reward_banner_btn_bg = 0x7f080093;
  
  public static final int mimo_reward_end_bg = 0x7f080094;
  
  public static final int mimo_reward_round_btn_small = 0x7f080095;
  
  public static final int mimo_reward_video_close = 0x7f080096;
  
  public static final int mimo_reward_video_close_black = 0x7f080097;
  
  public static final int mimo_reward_video_silent = 0x7f080098;
  
  public static final int mimo_reward_video_sound = 0x7f080099;
  
  public static final int mimo_right_arrow = 0x7f08009a;
  
  public static final int mimo_skip_background = 0x7f08009b;
  
  public static final int mimo_start_download_btn_bg = 0x7f08009c;
  
  public static final int mtrl_snackbar_background = 0x7f08009d;
  
  public static final int mtrl_tabs_default_indicator = 0x7f08009e;
  
  public static final int navigation_empty_icon = 0x7f08009f;
  
  /**
   * The eleven notification names take 0x7f0800a0 to 0x7f0800aa. notify_panel_notification_icon_bg
   * comes after them at 0x7f0800ab because, at the sixth character, 'y' sorts after 'i'.
   */
  public static final int notification_action_background = 0x7f0800a0;
  
  public static final int notification_bg = 0x7f0800a1;
  
  public static final int notification_bg_low = 0x7f0800a2;
  
  public static final int notification_bg_low_normal = 0x7f0800a3;
  
  public static final int notification_bg_low_pressed = 0x7f0800a4;
  
  public static final int notification_bg_normal = 0x7f0800a5;
  
  public static final int notification_bg_normal_pressed = 0x7f0800a6;
  
  public static final int notification_icon_background = 0x7f0800a7;
  
  public static final int notification_template_icon_bg = 0x7f0800a8;
  
  public static final int notification_template_icon_low_bg = 0x7f0800a9;
  
  public static final int notification_tile_bg = 0x7f0800aa;
  
  public static final int notify_panel_notification_icon_bg = 0x7f0800ab;
  
  public static final int preference_list_divider_material = 0x7f0800ac;
  
  public static final int round_background = 0x7f0800ad;
  
  /**
   * Like every field here, this value locates an entry in the drawable table and carries no other
   * meaning. It is 0x7f0800ae, between round_background at 0xad and tooltip_frame_dark at 0xaf.
   */
  public static final int sina = 0x7f0800ae;
  
  public static final int tooltip_frame_dark = 0x7f0800af;
  
  public static final int tooltip_frame_light = 0x7f0800b0;
  
  public static final int twitter = 0x7f0800b1;
  
  /**
   * video_volume_bg (0xb2) precedes its _0, _30 and _60 variants (0xb3 to 0xb5) as a prefix.
   * video_volume_button_image comes next at 0xb6 because "bg" sorts before "button" ('g' < 'u').
   */
  public static final int video_volume_bg = 0x7f0800b2;
  
  public static final int video_volume_bg_0 = 0x7f0800b3;
  
  public static final int video_volume_bg_30 = 0x7f0800b4;
  
  public static final int video_volume_bg_60 = 0x7f0800b5;
  
  public static final int video_volume_button_image = 0x7f0800b6;
  
  /**
   * webcam, webcam_auth and webcam_item take 0x7f0800b7 to 0x7f0800b9. The bare name comes first,
   * and the suffixed ones follow in letter order.
   */
  public static final int webcam = 0x7f0800b7;
  
  public static final int webcam_auth = 0x7f0800b8;
  
  /**
   * Highest value in the class. 0x7f0800b9 - 0x7f080006 + 1 = 180, which equals the number of
   * fields, so no value is skipped or repeated.
   */
  public static final int webcam_item = 0x7f0800b9;
}
