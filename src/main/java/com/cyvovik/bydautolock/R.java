package com.cyvovik.bydautolock;

public final class R {
    private R() {}

    public static final class array {
        public static int ble_scan_mode_options = 2130903040;
        public static int brand_network_options = 2130903041;
        public static int cooldown_options = 2130903042;
        public static int theme_mode_options = 2130903043;

        private array() {}
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int accent_container = 2131099674;
        public static int action_ac = 2131099677;
        public static int action_engine_off = 2131099678;
        public static int action_lock = 2131099679;
        public static int action_lock_glow = 2131099680;
        public static int action_unlock = 2131099681;
        public static int action_unlock_glow = 2131099682;
        public static int bg_dark = 2131099689;
        public static int black = 2131099690;
        public static int card_bg = 2131099701;
        public static int card_border = 2131099702;
        public static int card_surface_high = 2131099703;
        public static int on_primary_container = 2131100423;
        public static int overlay_black_40 = 2131100424;
        public static int primary = 2131100425;
        public static int primary_container = 2131100426;
        public static int primary_dark = 2131100427;
        public static int status_connected = 2131100442;
        public static int status_disconnected = 2131100443;
        public static int status_far_badge = 2131100444;
        public static int status_near_badge = 2131100445;
        public static int text_muted = 2131100452;
        public static int text_primary = 2131100453;
        public static int text_secondary = 2131100454;
        public static int transparent = 2131100457;
        public static int white = 2131100458;

        private color() {}
    }

    public static final class drawable {
        public static int bg_badge_far = 2131230842;
        public static int bg_badge_near = 2131230843;
        public static int bg_card = 2131230844;
        public static int ic_arrow_back_24 = 2131230879;
        public static int ic_battery_std_24 = 2131230881;
        public static int ic_download_24 = 2131230890;
        public static int ic_launcher_background = 2131230892;
        public static int ic_launcher_foreground = 2131230893;
        public static int ic_lock_closed_24 = 2131230894;
        public static int ic_lock_open_24 = 2131230895;
        public static int ic_power_settings_24 = 2131230903;
        public static int ic_refresh_24 = 2131230904;
        public static int ic_settings_24 = 2131230906;
        public static int ic_taishan_logo = 2131230907;
        public static int ic_window_24 = 2131230908;

        private drawable() {}
    }

    public static final class id {
        public static int btn_back = 2131296356;
        public static int btn_check_update = 2131296357;
        public static int btn_copy_diagnostic = 2131296358;
        public static int btn_copy_update_url = 2131296359;
        public static int btn_fix_battery = 2131296360;
        public static int btn_log_back = 2131296361;
        public static int btn_log_clear = 2131296362;
        public static int btn_log_copy = 2131296363;
        public static int btn_manual_lock = 2131296364;
        public static int btn_manual_unlock = 2131296365;
        public static int btn_measure_proximity = 2131296366;
        public static int btn_next_threshold = 2131296367;
        public static int btn_open_auth = 2131296368;
        public static int btn_open_bluetooth = 2131296369;
        public static int btn_open_settings = 2131296370;
        public static int btn_open_threshold = 2131296371;
        public static int btn_refresh_status = 2131296372;
        public static int btn_scan_toggle = 2131296373;
        public static int btn_settings_battery = 2131296374;
        public static int btn_step_confirm = 2131296375;
        public static int btn_test_connection = 2131296376;
        public static int cb_auto_lock = 2131296382;
        public static int cb_auto_unlock = 2131296383;
        public static int cb_delayed_measurement = 2131296384;
        public static int cb_lock_cooldown = 2131296385;
        public static int cb_unlock_cooldown = 2131296386;
        public static int cg_filter_tags = 2131296392;
        public static int chip_filter_all = 2131296398;
        public static int chip_filter_api = 2131296399;
        public static int chip_filter_ble = 2131296400;
        public static int chip_filter_geofence = 2131296401;
        public static int chip_filter_service = 2131296402;
        public static int et_password = 2131296471;
        public static int et_pin = 2131296472;
        public static int et_search_logs = 2131296473;
        public static int et_username = 2131296474;
        public static int iv_app_logo = 2131296526;
        public static int iv_vehicle_lock_icon = 2131296527;
        public static int iv_vehicle_window_icon = 2131296528;
        public static int layout_battery_warning = 2131296533;
        public static int layout_calibration_wizard = 2131296534;
        public static int layout_header = 2131296535;
        public static int layout_progress_overlay = 2131296536;
        public static int layout_result_tuning = 2131296537;
        public static int layout_search = 2131296538;
        public static int layout_telemetry_card = 2131296539;
        public static int layout_vehicle_card = 2131296540;
        public static int layout_vehicle_status_card = 2131296541;
        public static int pb_calibration_progress = 2131296658;
        public static int pb_rssi_strength = 2131296659;
        public static int rb_theme_dark = 2131296671;
        public static int rb_theme_light = 2131296672;
        public static int rb_theme_system = 2131296673;
        public static int rg_theme_mode = 2131296677;
        public static int rv_ble_devices = 2131296684;
        public static int rv_system_logs = 2131296685;
        public static int sb_threshold = 2131296689;
        public static int sp_ble_scan_mode = 2131296725;
        public static int sp_brand_network = 2131296726;
        public static int sp_lock_cooldown = 2131296727;
        public static int sp_selected_vin = 2131296728;
        public static int sp_unlock_cooldown = 2131296729;
        public static int sp_vin_selector = 2131296730;
        public static int sv_console = 2131296754;
        public static int sv_filter_chips = 2131296755;
        public static int sw_guest_account = 2131296756;
        public static int switch_service_settings = 2131296757;
        public static int til_password = 2131296788;
        public static int til_pin = 2131296789;
        public static int til_username = 2131296790;
        public static int tv_active_device_info = 2131296810;
        public static int tv_auth_subtitle = 2131296811;
        public static int tv_auth_title = 2131296812;
        public static int tv_calibrated_result = 2131296813;
        public static int tv_calibration_wizard_title = 2131296814;
        public static int tv_console_header = 2131296815;
        public static int tv_console_text = 2131296816;
        public static int tv_current_account = 2131296817;
        public static int tv_current_device = 2131296818;
        public static int tv_current_thresholds = 2131296819;
        public static int tv_device_mac = 2131296820;
        public static int tv_device_name = 2131296821;
        public static int tv_device_rssi = 2131296822;
        public static int tv_empty_logs = 2131296823;
        public static int tv_footer_version = 2131296824;
        public static int tv_hysteresis_warning = 2131296825;
        public static int tv_last_api_call = 2131296826;
        public static int tv_live_rssi = 2131296827;
        public static int tv_log_message = 2131296828;
        public static int tv_log_tag = 2131296829;
        public static int tv_log_timestamp = 2131296830;
        public static int tv_main_version_badge = 2131296831;
        public static int tv_proximity_state = 2131296832;
        public static int tv_raw_rssi = 2131296833;
        public static int tv_scan_header = 2131296834;
        public static int tv_service_desc = 2131296835;
        public static int tv_service_status_badge = 2131296836;
        public static int tv_settings_version_badge = 2131296837;
        public static int tv_settings_version_info = 2131296838;
        public static int tv_smoothed_rssi = 2131296839;
        public static int tv_step_indicator = 2131296840;
        public static int tv_threshold_device_info = 2131296841;
        public static int tv_threshold_device_label = 2131296842;
        public static int tv_threshold_val = 2131296843;
        public static int tv_tuning_label = 2131296844;
        public static int tv_vehicle_battery = 2131296845;
        public static int tv_vehicle_door = 2131296846;
        public static int tv_vehicle_lock = 2131296847;
        public static int tv_vehicle_range = 2131296848;
        public static int tv_vehicle_status_time = 2131296849;
        public static int tv_vehicle_window = 2131296850;
        public static int tv_vehicle_window_sub = 2131296851;
        public static int tv_wizard_description = 2131296852;
        public static int tv_wizard_title = 2131296853;
        public static int view_tag_indicator = 2131296861;

        private id() {}
    }

    public static final class layout {
        public static int activity_log = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_setting_auth = 2131492894;
        public static int activity_setting_bluetooth = 2131492895;
        public static int activity_setting_threshold = 2131492896;
        public static int activity_settings = 2131492897;
        public static int item_bluetooth_device = 2131492916;
        public static int item_log = 2131492917;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int active_device_config = 2131755035;
        public static int app_name = 2131755037;
        public static int auto_lock_checkbox = 2131755039;
        public static int auto_proximity_lock_title = 2131755040;
        public static int auto_unlock_checkbox = 2131755041;
        public static int battery_optimize_warning_desc = 2131755042;
        public static int battery_optimize_warning_title = 2131755043;
        public static int brand_network_hint = 2131755050;
        public static int brand_network_label = 2131755051;
        public static int bt_disabled_warning = 2131755052;
        public static int btn_cancel = 2131755053;
        public static int btn_clear = 2131755054;
        public static int btn_confirm_step_1 = 2131755055;
        public static int btn_confirm_step_2 = 2131755056;
        public static int btn_engine_off = 2131755057;
        public static int btn_fix_now = 2131755058;
        public static int btn_lock_doors = 2131755059;
        public static int btn_next_threshold = 2131755060;
        public static int btn_scan_ble = 2131755061;
        public static int btn_start_measurement = 2131755062;
        public static int btn_stop_scan_ble = 2131755063;
        public static int btn_test_connection = 2131755064;
        public static int btn_unlock_doors = 2131755065;
        public static int byd_autolock_subtitle = 2131755066;
        public static int byd_autolock_title = 2131755067;
        public static int cb_delayed_measurement = 2131755075;
        public static int cloud_account_setup = 2131755080;
        public static int connected_device_label = 2131755099;
        public static int cooldown_lock_checkbox = 2131755100;
        public static int cooldown_section_title = 2131755101;
        public static int cooldown_unlock_checkbox = 2131755102;
        public static int dbm_placeholder = 2131755103;
        public static int device_mac_placeholder = 2131755104;
        public static int discovered_ble_header = 2131755105;
        public static int filter_chip_all = 2131755111;
        public static int filter_chip_api = 2131755112;
        public static int filter_chip_ble = 2131755113;
        public static int filter_chip_geofence = 2131755114;
        public static int filter_chip_service = 2131755115;
        public static int hint_password = 2131755117;
        public static int hint_pin = 2131755118;
        public static int hint_search_logs = 2131755119;
        public static int hint_username = 2131755120;
        public static int hysteresis_warning_desc = 2131755121;
        public static int last_command_label = 2131755124;
        public static int last_command_placeholder = 2131755125;
        public static int live_proximity_telemetry = 2131755126;
        public static int live_signal_strength = 2131755127;
        public static int lock_sensitivity_label = 2131755128;
        public static int log_auth_failed = 2131755129;
        public static int log_authenticating = 2131755130;
        public static int log_brand_selected = 2131755131;
        public static int log_configuring_region = 2131755132;
        public static int log_fetch_failed = 2131755133;
        public static int log_fetching_vins = 2131755134;
        public static int log_login_success = 2131755135;
        public static int log_no_vehicles_warning = 2131755136;
        public static int log_save_success = 2131755137;
        public static int log_terminal_header = 2131755138;
        public static int log_terminal_idle = 2131755139;
        public static int log_vins_found = 2131755140;
        public static int logs_activity_title = 2131755141;
        public static int logs_clear_confirm_desc = 2131755142;
        public static int logs_clear_confirm_title = 2131755143;
        public static int logs_copied_toast = 2131755144;
        public static int manual_override_title = 2131755161;
        public static int measured_average_placeholder = 2131755184;
        public static int measured_average_result = 2131755185;
        public static int measuring_delay_countdown = 2131755186;
        public static int measuring_progress_countdown = 2131755187;
        public static int measuring_progress_title = 2131755188;
        public static int no_device_selected = 2131755251;
        public static int notif_action_lock = 2131755252;
        public static int notif_action_stop = 2131755253;
        public static int notif_action_unlock = 2131755254;
        public static int raw_rssi_label = 2131755260;
        public static int raw_rssi_placeholder = 2131755261;
        public static int scan_log_terminal_header = 2131755262;
        public static int scan_mode_label = 2131755263;
        public static int scanning_rssi_placeholder = 2131755264;
        public static int select_proximity_desc = 2131755269;
        public static int select_proximity_device = 2131755270;
        public static int selected_vehicle_label = 2131755271;
        public static int service_active = 2131755272;
        public static int service_inactive = 2131755273;
        public static int service_monitoring = 2131755274;
        public static int setting_auto_proximity_desc = 2131755275;
        public static int setting_auto_proximity_title = 2131755276;
        public static int settings_title = 2131755277;
        public static int slider_fine_tune_desc = 2131755280;
        public static int slider_left_guide = 2131755281;
        public static int slider_right_guide = 2131755282;
        public static int smoothed_rssi_label = 2131755283;
        public static int smoothed_rssi_placeholder = 2131755284;
        public static int status_lock_error = 2131755286;
        public static int status_lock_success = 2131755287;
        public static int status_sending_engine_off = 2131755288;
        public static int status_sending_lock = 2131755289;
        public static int status_sending_unlock = 2131755290;
        public static int status_starting_test = 2131755291;
        public static int status_unlock_error = 2131755292;
        public static int status_unlock_success = 2131755293;
        public static int step_indicator_1 = 2131755294;
        public static int step_indicator_2 = 2131755295;
        public static int target_vehicle_vin = 2131755296;
        public static int theme_mode_desc = 2131755297;
        public static int theme_mode_title = 2131755298;
        public static int tile_label = 2131755299;
        public static int toast_auth_failed = 2131755300;
        public static int toast_calibration_failed = 2131755301;
        public static int toast_config_incomplete = 2131755302;
        public static int toast_connection_verified = 2131755303;
        public static int toast_enable_bluetooth = 2131755304;
        public static int toast_engine_off_failed = 2131755305;
        public static int toast_engine_off_success = 2131755306;
        public static int toast_error = 2131755307;
        public static int toast_fetch_vins_failed = 2131755308;
        public static int toast_lock_failed = 2131755309;
        public static int toast_lock_success = 2131755310;
        public static int toast_login_required = 2131755311;
        public static int toast_manual_lock = 2131755312;
        public static int toast_manual_unlock = 2131755313;
        public static int toast_no_vehicles = 2131755314;
        public static int toast_permissions_required = 2131755315;
        public static int toast_pin_required = 2131755316;
        public static int toast_save_blocked = 2131755317;
        public static int toast_save_success = 2131755318;
        public static int toast_scanner_unavailable = 2131755319;
        public static int toast_select_device_required = 2131755320;
        public static int toast_selected_device = 2131755321;
        public static int toast_unlock_failed = 2131755322;
        public static int toast_unlock_success = 2131755323;
        public static int unlock_sensitivity_label = 2131755324;
        public static int unspecified_device = 2131755325;
        public static int vehicle_battery_label = 2131755326;
        public static int vehicle_lock_label = 2131755327;
        public static int vehicle_lock_locked = 2131755328;
        public static int vehicle_lock_unlocked = 2131755329;
        public static int vehicle_range_label = 2131755330;
        public static int vehicle_status_never = 2131755331;
        public static int vehicle_status_refresh = 2131755332;
        public static int vehicle_status_refreshing = 2131755333;
        public static int vehicle_status_title = 2131755334;
        public static int vehicle_status_unknown = 2131755335;
        public static int vehicle_status_updated = 2131755336;
        public static int vehicle_window_closed = 2131755337;
        public static int vehicle_window_label = 2131755338;
        public static int vehicle_window_open = 2131755339;
        public static int wizard_desc_lock = 2131755340;
        public static int wizard_desc_unlock = 2131755341;
        public static int wizard_title_lock = 2131755342;
        public static int wizard_title_unlock = 2131755343;
        public static int zone_state_far = 2131755344;
        public static int zone_state_label = 2131755345;
        public static int zone_state_near = 2131755346;

        private string() {}
    }

    public static final class style {
        public static int Theme_BydAutoLock = 2131821089;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {}
    }
}
