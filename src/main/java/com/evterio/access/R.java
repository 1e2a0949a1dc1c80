package com.evterio.access;

public final class R {

    public static final class anim {
        public static final int down_in = 2130968576;
        public static final int rotate_tip = 2130968577;
        public static final int up_out = 2130968578;
        public static final int voice_speak = 2130968579;
    }

    public static final class color {
        public static final int back_main = 2131099675;
        public static final int bg_color = 2131099648;
        public static final int contents_text = 2131099649;
        public static final int encode_view = 2131099650;
        public static final int grgray = 2131099674;
        public static final int header = 2131099673;
        public static final int help_button_view = 2131099651;
        public static final int help_view = 2131099652;
        public static final int possible_result_points = 2131099653;
        public static final int result_image_border = 2131099654;
        public static final int result_minor_text = 2131099655;
        public static final int result_points = 2131099656;
        public static final int result_text = 2131099657;
        public static final int result_view = 2131099658;
        public static final int sbc_header_text = 2131099659;
        public static final int sbc_header_view = 2131099660;
        public static final int sbc_layout_view = 2131099662;
        public static final int sbc_list_item = 2131099661;
        public static final int sbc_page_number_text = 2131099663;
        public static final int sbc_snippet_text = 2131099664;
        public static final int share_text = 2131099665;
        public static final int share_view = 2131099666;
        public static final int status_text = 2131099668;
        public static final int status_view = 2131099667;
        public static final int transparent = 2131099669;
        public static final int viewfinder_frame = 2131099670;
        public static final int viewfinder_laser = 2131099671;
        public static final int viewfinder_mask = 2131099672;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165184;
        public static final int activity_vertical_margin = 2131165185;
    }

    public static final class drawable {
        public static final int as_bg_list_noti_single = 2130837504;
        public static final int as_btn_cancel = 2130837505;
        public static final int as_btn_red = 2130837506;
        public static final int as_dty = 2130837507;
        public static final int as_file = 2130837508;
        public static final int as_master_mapselect = 2130837509;
        public static final int bg_about_text = 2130837510;
        public static final int bg_login_notification = 2130837511;
        public static final int bg_navbar = 2130837512;
        public static final int bg_tk = 2130837513;
        public static final int bg_voice_close = 2130837514;
        public static final int bg_voice_tip_fault = 2130837515;
        public static final int bg_voice_tip_right = 2130837516;
        public static final int btn_bottom_pic_send_unselect = 2130837517;
        public static final int btn_record_play_nomal = 2130837518;
        public static final int btn_record_play_passed = 2130837519;
        public static final int btn_record_start_nomal = 2130837520;
        public static final int btn_record_start_passed = 2130837521;
        public static final int btn_record_stop_nomal = 2130837522;
        public static final int btn_record_stop_passed = 2130837523;
        public static final int cancel_common_ok_button_down = 2130837524;
        public static final int cancel_common_ok_button_normal = 2130837525;
        public static final int common_ok_button_down = 2130837526;
        public static final int common_ok_button_normal = 2130837527;
        public static final int custom_loc = 2130837528;
        public static final int dialog_bg = 2130837529;
        public static final int ic_bottom_radio_select = 2130837530;
        public static final int ic_bottom_radio_unselect = 2130837531;
        public static final int ic_list_checked = 2130837533;
        public static final int ic_list_go = 2130837534;
        public static final int ic_login_gantan = 2130837535;
        public static final int ic_navbar_back = 2130837536;
        public static final int ic_publish_deleted = 2130837537;
        public static final int image_detail_load = 2130837538;
        public static final int image_load_error = 2130837539;
        public static final int image_recognition_doing = 2130837540;
        public static final int image_start_recogin = 2130837541;
        public static final int image_start_speak = 2130837542;
        public static final int img_default_pic = 2130837543;
        public static final int imge_voice_speak = 2130837546;
        public static final int navi_map_gps_locked = 2130837548;
        public static final int progress_dialog = 2130837549;
        public static final int progress_text = 2130837550;
        public static final int record_play_seletor = 2130837551;
        public static final int record_start_seletor = 2130837552;
        public static final int record_stop_seletor = 2130837553;
        public static final int record_time_bg_shape = 2130837554;
        public static final int tongyong_duihuakuang_beijing = 2130837555;
        public static final int wheel_bg = 2130837557;
        public static final int wheel_layout_bg = 2130837558;
        public static final int wheel_val = 2130837559;
    }

    public static final class id {
        public static final int access_item_icon = 2131230786;
        public static final int access_item_name = 2131230787;
        public static final int access_item_to = 2131230788;
        public static final int as_access_image_viewer = 2131230752;
        public static final int as_access_image_viewer_choice = 2131230753;
        public static final int as_access_zip_listview = 2131230758;
        public static final int as_actionbar_cancel = 2131230775;
        public static final int as_actionbar_title = 2131230774;
        public static final int as_bottom_linear = 2131230748;
        public static final int as_buckt_actionbar = 2131230744;
        public static final int as_buckt_list = 2131230745;
        public static final int as_camera_photo = 2131230763;
        public static final int as_camera_result_txt = 2131230764;
        public static final int as_cancel_btn = 2131230776;
        public static final int as_download_image = 2131230755;
        public static final int as_download_layout = 2131230754;
        public static final int as_download_progress = 2131230757;
        public static final int as_download_text = 2131230756;
        public static final int as_gridview = 2131230747;
        public static final int as_looktxt_message = 2131230759;
        public static final int as_mapCheckBox = 2131230749;
        public static final int as_relative_image = 2131230746;
        public static final int as_rl_layout = 2131230751;
        public static final int as_submit_btn = 2131230750;
        public static final int auto_focus = 2131230720;
        public static final int btn_cancel = 2131230771;
        public static final int btn_save = 2131230772;
        public static final int cancle = 2131230780;
        public static final int cloundvol_framelayout = 2131230740;
        public static final int cloundvol_listview = 2131230743;
        public static final int cloundvol_title_layout = 2131230738;
        public static final int count = 2131230783;
        public static final int day = 2131230808;
        public static final int day_layout = 2131230807;
        public static final int day_view = 2131230809;
        public static final int decode = 2131230721;
        public static final int decode_failed = 2131230722;
        public static final int decode_succeeded = 2131230723;
        public static final int download_bt = 2131230779;
        public static final int encode_failed = 2131230724;
        public static final int encode_succeeded = 2131230725;
        public static final int hour = 2131230810;
        public static final int id_tv_loadingmsg = 2131230793;
        public static final int identificate = 2131230742;
        public static final int image = 2131230781;
        public static final int image_item_layout = 2131230785;
        public static final int image_linear = 2131230777;
        public static final int image_record = 2131230768;
        public static final int isselected = 2131230784;
        public static final int item_voice_details_id = 2131230789;
        public static final int iv_del = 2131230767;
        public static final int knd_map_gaode = 2131230733;
        public static final int launch_product_query = 2131230726;
        public static final int layout_bottom = 2131230770;
        public static final int layout_btn_close = 2131230773;
        public static final int layout_time = 2131230765;
        public static final int loadingImageView = 2131230792;
        public static final int map_actionbar_cancel = 2131230797;
        public static final int map_actionbar_title = 2131230796;
        public static final int map_custom_loc = 2131230734;
        public static final int map_title_view = 2131230732;
        public static final int mins = 2131230811;
        public static final int month = 2131230805;
        public static final int month_layout = 2131230804;
        public static final int month_view = 2131230806;
        public static final int name = 2131230782;
        public static final int pop_message_textview = 2131230798;
        public static final int preview_view = 2131230761;
        public static final int progressdialog = 2131230790;
        public static final int progressdialog_icon = 2131230791;
        public static final int quit = 2131230727;
        public static final int record = 2131230741;
        public static final int restart_preview = 2131230728;
        public static final int return_scan_result = 2131230729;
        public static final int save_bt = 2131230778;
        public static final int search_book_contents_failed = 2131230730;
        public static final int search_book_contents_succeeded = 2131230731;
        public static final int text_prompt = 2131230739;
        public static final int timePicker1 = 2131230800;
        public static final int tv_note = 2131230769;
        public static final int tv_record = 2131230766;
        public static final int view_calendar_cancel = 2131230813;
        public static final int view_calendar_ok = 2131230812;
        public static final int viewfinder_view = 2131230762;
        public static final int webview = 2131230760;
        public static final int year = 2131230802;
        public static final int year_layout = 2131230801;
        public static final int year_view = 2131230803;
    }

    public static final class layout {
        public static final int activity_map_gaode = 2130903040;
        public static final int as_activity_cloundvol = 2130903043;
        public static final int as_activity_image_bucket = 2130903044;
        public static final int as_activity_image_grid = 2130903045;
        public static final int as_activity_image_view_pager = 2130903046;
        public static final int as_activity_look_zip = 2130903047;
        public static final int as_activity_looktxt_access = 2130903048;
        public static final int as_activity_webview = 2130903049;
        public static final int as_camera = 2130903050;
        public static final int as_dialog_voice = 2130903051;
        public static final int as_include_actionbar = 2130903052;
        public static final int as_include_image_view_pager_menu = 2130903053;
        public static final int as_item_image_bucket = 2130903054;
        public static final int as_item_image_grid = 2130903055;
        public static final int as_item_look_zip = 2130903056;
        public static final int as_item_voice_detalis = 2130903057;
        public static final int dialog_progress = 2130903058;
        public static final int map_include_actionbar = 2130903061;
        public static final int pop_message = 2130903062;
        public static final int view_calendar_layout = 2130903064;
    }

    public static final class raw {
        public static final int beep = 2131034112;
        public static final int realm_properties = 2131034113;
    }

    public static final class string {
        public static final int as_master_map = 2131296257;
        public static final int as_more_str = 2131296259;
        public static final int as_submit = 2131296256;
        public static final int as_txt_loading_image = 2131296260;
        public static final int as_txt_max_select_five_image = 2131296258;
        public static final int photo_album = 2131296277;
        public static final int play = 2131296263;
        public static final int progress_dialog_holdon = 2131296280;
        public static final int progress_net_error_txt = 2131296283;
        public static final int progress_return_error_txt = 2131296285;
        public static final int progress_service_error_txt = 2131296284;
        public static final int progress_set_net_txt = 2131296281;
        public static final int progress_timeout_txt = 2131296282;
        public static final int record_no_file = 2131296264;
        public static final int record_start = 2131296265;
        public static final int record_stop = 2131296266;
        public static final int scan_failed = 2131296278;
        public static final int scan_info_txt = 2131296276;
        public static final int scan_txt = 2131296275;
        public static final int sigin_save = 2131296262;
        public static final int sigin_start_record = 2131296261;
        public static final int stop = 2131296267;
        public static final int txt_message_isnull = 2131296279;
        public static final int voice_discern = 2131296268;
        public static final int voice_doing = 2131296271;
        public static final int voice_finished = 2131296270;
        public static final int voice_network_fail = 2131296274;
        public static final int voice_no_recongnice = 2131296273;
        public static final int voice_please_speak = 2131296272;
        public static final int voice_click_speak = 2131296269;
    }

    public static final class style {
        public static final int SingleLineStyle = 2131361792;
        public static final int SingleVerticalLineStyle = 2131361793;
        public static final int dialog = 2131361795;
        public static final int messagedialogWindowAnim = 2131361798;
        public static final int popProgressDialog = 2131361796;
        public static final int progressDialog = 2131361797;
        public static final int signin_dialog_style = 2131361794;
    }
}
