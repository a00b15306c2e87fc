package dev.miveno.nativehost;

/** Local resource identifiers. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int launcher_background = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {}
        public static int launcher_foreground = 0x7f020000;
        public static int ravendroid_app_icon = 0x7f020001;
        public static int miveno_icon_foreground = 0x7f020002;
        public static int miveno_logo = 0x7f020003;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }

    public static final class string {
        private string() {}
        public static int control_aim = 0x7f040000;
        public static int control_brake_reverse = 0x7f040001;
        public static int control_camera = 0x7f040002;
        public static int control_countermeasures = 0x7f040003;
        public static int control_crouch = 0x7f040004;
        public static int control_enter_exit = 0x7f040005;
        public static int control_fire = 0x7f040006;
        public static int control_jump = 0x7f040007;
        public static int control_loadout = 0x7f040008;
        public static int control_map = 0x7f040009;
        public static int control_reload = 0x7f04000a;
        public static int control_s1 = 0x7f04000b;
        public static int control_s2 = 0x7f04000c;
        public static int control_s3 = 0x7f04000d;
        public static int control_s4 = 0x7f04000e;
        public static int control_s5 = 0x7f04000f;
        public static int control_s6 = 0x7f040010;
        public static int control_s7 = 0x7f040011;
        public static int control_sprint = 0x7f040012;
        public static int control_throttle = 0x7f040013;
        public static int control_use = 0x7f040014;
        public static int control_weapon_1 = 0x7f040015;
        public static int control_weapon_2 = 0x7f040016;
        public static int ui_aim_sensitivity_0f32a = 0x7f040017;
        public static int ui_audio_b3773 = 0x7f040018;
        public static int ui_audio_library_license_50dcc = 0x7f040019;
        public static int ui_bounded_rendering_test_246a3 = 0x7f04001a;
        public static int ui_bundled_game_failed = 0x7f04001b;
        public static int ui_bundled_game_info = 0x7f04001c;
        public static int ui_bundled_game_progress = 0x7f04001d;
        public static int ui_bundled_game_ready = 0x7f04001e;
        public static int ui_bundled_game_storage = 0x7f04001f;
        public static int ui_button_size_cfbb1 = 0x7f040020;
        public static int ui_cancel_14d24 = 0x7f040021;
        public static int ui_cancel_20763 = 0x7f040022;
        public static int ui_choose_file_3fc11 = 0x7f040023;
        public static int ui_choose_play_instant_action_select_a_map_an_2c16c = 0x7f040024;
        public static int ui_configure_controls_d0cf0 = 0x7f040025;
        public static int ui_control_visibility_1cc69 = 0x7f040026;
        public static int ui_controls_and_sensitivity_dd47b = 0x7f040027;
        public static int ui_copy_last_session_report_6e7df = 0x7f040028;
        public static int ui_could_not_prepare_files_open_help_for_deta_5339a = 0x7f040029;
        public static int ui_could_not_read_license_file_fcd69 = 0x7f04002a;
        public static int ui_could_not_read_session_status_901cc = 0x7f04002b;
        public static int ui_deploy_8f72e = 0x7f04002c;
        public static int ui_diagnostic_tools_90042 = 0x7f04002d;
        public static int ui_diagnostics_for_support_adebd = 0x7f04002e;
        public static int ui_drag_buttons_tap_to_adjust_8f616 = 0x7f04002f;
        public static int ui_edit_button_layout_92a0b = 0x7f040030;
        public static int ui_edit_button_layout_edaa6 = 0x7f040031;
        public static int ui_enable_controls_580d7 = 0x7f040032;
        public static int ui_first_setup_91d38 = 0x7f040033;
        public static int ui_game_audio_1790a = 0x7f040034;
        public static int ui_game_files_9dedc = 0x7f040035;
        public static int ui_game_files_available_ebeba = 0x7f040036;
        public static int ui_game_session_error_cc8c3 = 0x7f040037;
        public static int ui_help_and_session_report_d54b4 = 0x7f040038;
        public static int ui_how_to_play_9e414 = 0x7f040039;
        public static int ui_import_from_installed_prototype_ab243 = 0x7f04003a;
        public static int ui_invert_vertical_look_e0108 = 0x7f04003b;
        public static int ui_joystick_size_da33f = 0x7f04003c;
        public static int ui_last_rendering_test_image_40c87 = 0x7f04003d;
        public static int ui_launch_game_5e285 = 0x7f04003e;
        public static int ui_left_thumb_movement_right_area_look_hold_a_0ef50 = 0x7f04003f;
        public static int ui_loading_game_content_b6921 = 0x7f040040;
        public static int ui_look_sensitivity_d2c60 = 0x7f040041;
        public static int ui_make_it_yours_dc271 = 0x7f040042;
        public static int ui_ok_2dfaa = 0x7f040043;
        public static int ui_on_foot_vehicle_fa3fd = 0x7f040044;
        public static int ui_opacity_67e55 = 0x7f040045;
        public static int ui_open_source_audio_library_ddaf2 = 0x7f040046;
        public static int ui_options_a13f4 = 0x7f040047;
        public static int ui_prepare_game_files = 0x7f040048;
        public static int ui_preparing_29ecb = 0x7f040049;
        public static int ui_preparing_bundled_game = 0x7f04004a;
        public static int ui_preparing_native_game_session_529e8 = 0x7f04004b;
        public static int ui_preparing_the_game_the_first_launch_can_ta_9d11b = 0x7f04004c;
        public static int ui_ravendroid_b77d3 = 0x7f04004d;
        public static int ui_ravendroid_help_689ab = 0x7f04004e;
        public static int ui_ready_to_deploy_ec5ed = 0x7f04004f;
        public static int ui_ready_when_you_are_enable_in_game_controls_0126d = 0x7f040050;
        public static int ui_reset_4a8fc = 0x7f040051;
        public static int ui_resume_game_a6329 = 0x7f040052;
        public static int ui_return_to_launcher_2a9bb = 0x7f040053;
        public static int ui_returning_to_launcher = 0x7f040054;
        public static int ui_save_01b2b = 0x7f040055;
        public static int ui_save_b8094 = 0x7f040056;
        public static int ui_select_game_file_41364 = 0x7f040057;
        public static int ui_select_your_existing_miveno_apk_or_zip_ab713 = 0x7f040058;
        public static int ui_select_your_miveno_apk_or_zip_once_imp_e3030 = 0x7f040059;
        public static int ui_session_report_copied_94f93 = 0x7f04005a;
        public static int ui_size_opacity_267f4 = 0x7f04005b;
        public static int ui_small_arm64_test_49a39 = 0x7f04005c;
        public static int ui_tap_to_toggle_aim_d697e = 0x7f04005d;
        public static int ui_tap_to_toggle_sprint_f1186 = 0x7f04005e;
        public static int ui_the_game_session_ended_return_to_the_launc_1c13d = 0x7f04005f;
        public static int ui_the_game_session_was_stopped_before_starti_fea94 = 0x7f040060;
        public static int ui_the_native_game_thread_ended_unexpectedly_a3c86 = 0x7f040061;
        public static int ui_the_prototype_is_not_installed_select_your_d8ce4 = 0x7f040062;
        public static int ui_touch_controls_c6ad8 = 0x7f040063;
        public static int ui_touch_menus_805ee = 0x7f040064;
        public static int ui_touch_menus_a4ea9 = 0x7f040065;
        public static int ui_touch_movement_camera_and_action_buttons_t_0efc8 = 0x7f040066;
        public static int ui_unity_filesystem_test_62867 = 0x7f040067;
        public static int ui_use_your_phone_s_media_volume_buttons_to_a_0b2e6 = 0x7f040068;
        public static int ui_vehicle_on_foot_e5ddf = 0x7f040069;
        public static int ui_waiting_for_the_previous_native_session_to_4b552 = 0x7f04006a;
    }

    public static final class style {
        private style() {}
        public static int LabTheme = 0x7f050000;
    }
}
