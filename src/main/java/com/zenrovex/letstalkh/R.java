package com.zenrovex.letstalkh;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131099682;

    public static int purple_200 = 2131099744;

    public static int purple_500 = 2131099745;

    public static int purple_700 = 2131099746;

    public static int teal_200 = 2131099759;

    public static int teal_700 = 2131099760;

    public static int white = 2131099765;
  }

  public static final class drawable {
    private drawable() {}

    public static int account_recovery_illustration = 2131230799;

    public static int camera = 2131230808;

    public static int camerastatus = 2131230809;

    public static int carrot = 2131230810;

    public static int chat = 2131230811;

    public static int chat_graffiti_tile = 2131230812;

    public static int doodle = 2131230832;

    public static int elite1 = 2131230833;

    public static int elite2 = 2131230834;

    public static int elite_logo = 2131230835;

    public static int elitecongrats = 2131230836;

    public static int email = 2131230837;

    public static int email_verified = 2131230838;

    public static int heart = 2131230924;

    public static int ic_launcher_background = 2131230931;

    public static int ic_launcher_foreground = 2131230932;

    public static int ic_launcher_monochrome = 2131230933;

    public static int ic_notification_letstalkh = 2131230934;

    public static int img_blocked = 2131230935;

    public static int img_not_found = 2131230936;

    public static int img_search_idle = 2131230937;

    public static int language_illustration = 2131230938;

    public static int letstalkh_logo = 2131230939;

    public static int link = 2131230940;

    public static int mask = 2131230941;

    public static int mastercard = 2131230942;

    public static int microphone = 2131230943;

    public static int my_dp = 2131230944;

    public static int paypal = 2131230958;

    public static int recordcall = 2131230959;

    public static int registration_questions = 2131230960;

    public static int zenrovex_logo = 2131230961;

    public static int sansopay = 2131230962;

    public static int screenshot = 2131230963;

    public static int screenshotduringvideocall = 2131230964;

    public static int send = 2131230965;

    public static int sendbutton = 2131230966;

    public static int setlanguage = 2131230967;

    public static int showdisplayname = 2131230968;

    public static int sp = 2131230969;

    public static int text = 2131230971;

    public static int texttovoice = 2131230972;

    public static int translate = 2131230975;

    public static int visa = 2131230976;

    public static int voicetotext = 2131230977;

    public static int welcome_content = 2131230978;

    public static int welcome_people = 2131230979;

    public static int chat_selection_archive = 2131230980;

    public static int chat_selection_delete = 2131230981;

    public static int chat_selection_menu_hide = 2131230982;

    public static int chat_selection_menu_select_all = 2131230983;

    public static int chat_selection_menu_shortcut = 2131230984;

    public static int chat_selection_menu_unread = 2131230985;

    public static int chat_selection_mute = 2131230986;

    public static int chat_selection_overflow = 2131230987;

    public static int chat_selection_pin = 2131230988;

    public static int ic_cancel = 2131230989;

    public static int ic_check_circle = 2131230990;

    public static int ic_warning = 2131230991;

    public static int stripe = 2131230992;
  }

  public static final class font {
    private font() {}

    public static int cambay_regular = 2131296256;

    public static int nunito = 2131296257;
  }

  public static final class id {
    private id() {}

    public static int statusPlayerView = 2131362047;
  }

  public static final class layout {
    private layout() {}

    public static int status_video_player = 2131558460;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class raw {
    private raw() {}

    public static int call_grid_add = 2131755008;

    public static int call_grid_blur = 2131755009;

    public static int call_grid_camera = 2131755010;

    public static int call_grid_end = 2131755011;

    public static int call_grid_mute = 2131755012;

    public static int call_grid_share = 2131755013;

    public static int call_grid_speaker = 2131755014;

    public static int call_grid_stop_share = 2131755015;

    public static int call_grid_switch = 2131755016;

    public static int call_grid_switch_bg = 2131755017;

    public static int chat_selection_actions = 2131755018;

    public static int chat_selection_back = 2131755019;

    public static int hide_chat_copy = 2131755020;

    public static int settings_battery_saver = 2131755021;

    public static int settings_blocked_contacts = 2131755022;

    public static int settings_calls = 2131755023;

    public static int settings_chat_backup = 2131755024;

    public static int settings_dark_mode = 2131755025;

    public static int settings_data_migration = 2131755026;

    public static int settings_default_mode = 2131755027;

    public static int settings_delete_account = 2131755028;

    public static int settings_enter_send = 2131755029;

    public static int settings_font_size = 2131755030;

    public static int settings_font_style = 2131755031;

    public static int settings_group = 2131755032;

    public static int settings_restore_hidden_chat = 2131755033;

    public static int settings_screen_time = 2131755034;

    public static int settings_security_lock = 2131755035;
  }

  public static final class string {
    private string() {}

    public static int allow_btn = 2131820571;

    public static int app_name = 2131820575;

    public static int app_update_available = 2131820576;

    public static int app_update_description = 2131820577;

    public static int app_update_later = 2131820578;

    public static int app_update_link_unavailable = 2131820579;

    public static int app_update_open = 2131820580;

    public static int bio_help = 2131820581;

    public static int bio_title = 2131820582;

    public static int biodata_label = 2131820583;

    public static int brainchild_label = 2131820586;

    public static int cancel_btn = 2131820594;

    public static int check_availability = 2131820595;

    public static int clear_country_search = 2131820596;

    public static int communities_empty_invite = 2131820617;

    public static int confirm_pin_title = 2131820619;

    public static int confirm_security_title = 2131820620;

    public static int contact_nfc_service = 2131820621;

    public static int continue_btn = 2131820622;

    public static int create_identity_btn = 2131820623;

    public static int create_pin_desc = 2131820624;

    public static int create_pin_title = 2131820625;

    public static int create_security_title = 2131820626;

    public static int default_language_label = 2131820629;

    public static int deny_btn = 2131820631;

    public static int display_name_label = 2131820632;

    public static int display_picture_title = 2131820633;

    public static int dob_label = 2131820634;

    public static int edit_btn = 2131820636;

    public static int email_confirm = 2131820637;

    public static int email_help = 2131820638;

    public static int email_id_label = 2131820639;

    public static int email_verified_title = 2131820640;

    public static int enter_email_title = 2131820641;

    public static int enter_pin_title = 2131820642;

    public static int existing_user = 2131820643;

    public static int go_back_btn = 2131820711;

    public static int group_creation_unavailable_region = 2131820712;

    public static int home_calls = 2131820713;

    public static int home_chats = 2131820714;

    public static int home_settings = 2131820715;

    public static int home_status = 2131820716;

    public static int let_us_know_title = 2131820720;

    public static int master_pin_label = 2131820787;

    public static int master_recovery_save_body = 2131820788;

    public static int master_recovery_save_history = 2131820789;

    public static int master_recovery_save_title = 2131820790;

    public static int master_recovery_save_warning = 2131820791;

    public static int name_help = 2131820792;

    public static int network_check_detail = 2131820794;

    public static int network_check_failed = 2131820795;

    public static int network_check_title = 2131820796;

    public static int new_user = 2131820797;

    public static int next_btn = 2131820798;

    public static int next_create_pin_btn = 2131820799;

    public static int no_conversations_desc = 2131820800;

    public static int no_conversations_title = 2131820801;

    public static int no_countries_found = 2131820802;

    public static int ok_btn = 2131820804;

    public static int otp_allow_camera = 2131820805;

    public static int otp_camera_denied = 2131820806;

    public static int otp_camera_hint = 2131820807;

    public static int otp_camera_unavailable = 2131820808;

    public static int otp_camera_zoom = 2131820809;

    public static int otp_email_explain = 2131820810;

    public static int otp_email_hint = 2131820811;

    public static int otp_entry_title = 2131820812;

    public static int otp_expired = 2131820813;

    public static int otp_expiry = 2131820814;

    public static int otp_input_label = 2131820815;

    public static int otp_invalid_qr = 2131820816;

    public static int otp_resend_wait = 2131820817;

    public static int otp_scan_camera = 2131820818;

    public static int otp_unlocked_title = 2131820819;

    public static int otp_upload_image = 2131820820;

    public static int password_mismatch = 2131820821;

    public static int perm_camera_desc = 2131820822;

    public static int perm_gallery_desc = 2131820823;

    public static int perm_mic_desc = 2131820824;

    public static int perm_record_desc = 2131820825;

    public static int photo_picker_title = 2131820826;

    public static int pick_language_title = 2131820827;

    public static int pin_label = 2131820828;

    public static int public_pin_available = 2131820829;

    public static int public_pin_hint = 2131820830;

    public static int public_pin_label = 2131820831;

    public static int public_pin_title = 2131820832;

    public static int quote_help = 2131820833;

    public static int recovery_account_pin = 2131820836;

    public static int recovery_account_recognised = 2131820837;

    public static int recovery_app_password = 2131820838;

    public static int recovery_back = 2131820839;

    public static int recovery_backup_description = 2131820840;

    public static int recovery_backup_password = 2131820841;

    public static int recovery_backup_selected = 2131820842;

    public static int recovery_backup_title = 2131820843;

    public static int recovery_choose_backup = 2131820844;

    public static int recovery_choose_migration = 2131820845;

    public static int recovery_choose_migration_file = 2131820846;

    public static int recovery_choose_restore = 2131820847;

    public static int recovery_close = 2131820848;

    public static int recovery_code_description = 2131820849;

    public static int recovery_confirm_password = 2131820850;

    public static int recovery_decrypt_file = 2131820851;

    public static int recovery_decrypt_qr = 2131820852;

    public static int recovery_decrypt_title = 2131820853;

    public static int recovery_find_code = 2131820854;

    public static int recovery_find_code_description = 2131820855;

    public static int recovery_forgot_code = 2131820856;

    public static int recovery_import_migrated = 2131820857;

    public static int recovery_master_code = 2131820858;

    public static int recovery_migration_code = 2131820859;

    public static int recovery_migration_instructions = 2131820860;

    public static int recovery_new_password = 2131820861;

    public static int recovery_or = 2131820862;

    public static int recovery_password_description = 2131820863;

    public static int recovery_password_title = 2131820864;

    public static int recovery_recognise_title = 2131820865;

    public static int recovery_registered_details = 2131820866;

    public static int recovery_registered_email = 2131820867;

    public static int recovery_restore_account = 2131820868;

    public static int recovery_restore_data = 2131820869;

    public static int recovery_restore_error = 2131820870;

    public static int recovery_restore_with_backup = 2131820871;

    public static int recovery_retry_password_description = 2131820872;

    public static int recovery_retry_password_title = 2131820873;

    public static int recovery_scan_description = 2131820874;

    public static int recovery_scan_qr = 2131820875;

    public static int recovery_short_code_requires_migration = 2131820876;

    public static int recovery_skip = 2131820877;

    public static int recovery_upload_qr = 2131820878;

    public static int recovery_use_migration = 2131820879;

    public static int recovery_verify = 2131820880;

    public static int recovery_verify_error = 2131820881;

    public static int recovery_verifying = 2131820882;

    public static int recovery_welcome_back = 2131820883;

    public static int reenter_password = 2131820884;

    public static int reenter_pin_label = 2131820885;

    public static int registration_unavailable_region = 2131820886;

    public static int remove_photo_opt = 2131820887;

    public static int resend_otp = 2131820888;

    public static int save_recovery_code_desc = 2131820889;

    public static int save_recovery_code_title = 2131820890;

    public static int saved_recovery_code_btn = 2131820891;

    public static int scan_qr_title = 2131820892;

    public static int search_chats = 2131820894;

    public static int search_countries = 2131820895;

    public static int search_language_hint = 2131820896;

    public static int security_entry_title = 2131820898;

    public static int security_label = 2131820899;

    public static int security_local_desc = 2131820900;

    public static int select_country_hint = 2131820901;

    public static int skip_btn = 2131820903;

    public static int strength_good = 2131820909;

    public static int strength_short = 2131820910;

    public static int strength_strong = 2131820911;

    public static int take_photo_opt = 2131820914;

    public static int tap_simulate_qr = 2131820915;

    public static int terms_agree_prefix = 2131820917;

    public static int terms_policies = 2131820918;

    public static int time_remaining = 2131820919;

    public static int understand_btn = 2131820922;

    public static int unlock_btn = 2131820923;

    public static int upload_gallery_opt = 2131820924;

    public static int use_biometrics_btn = 2131820927;

    public static int verify_btn = 2131820933;

    public static int welcome_terms_prefix = 2131820934;

    public static int welcome_title = 2131820935;

    public static int action_back = 2131820936;

    public static int alert_confirm_clear_chat = 2131820937;

    public static int alert_confirm_delete_all_media = 2131820938;

    public static int alert_confirm_delete_messages = 2131820939;

    public static int btn_clear_chat_data = 2131820940;

    public static int btn_confirm = 2131820941;

    public static int btn_delete = 2131820942;

    public static int btn_delete_all_media = 2131820943;

    public static int btn_delete_messages = 2131820944;

    public static int chat_broadcast_placeholder = 2131820945;

    public static int chat_readonly_hint = 2131820946;

    public static int media_attachment_limit_error = 2131820947;

    public static int media_camera_request_failed = 2131820948;

    public static int media_location_failed = 2131820949;

    public static int media_location_permission_required = 2131820950;

    public static int menu_about = 2131820951;

    public static int menu_privacy_policy = 2131820952;

    public static int menu_share = 2131820953;

    public static int msg_delete_voice_confirm = 2131820954;

    public static int msg_delete_voice_message = 2131820955;

    public static int security_questions_title = 2131820956;

    public static int tab_chat = 2131820957;

    public static int tab_files = 2131820958;
  }

  public static final class style {
    private style() {}

    public static int Theme_Letstalkh = 2131886387;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132017152;

    public static int contact_nfc_service = 2132017153;

    public static int data_extraction_rules = 2132017154;

    public static int file_paths = 2132017155;

    public static int locale_config = 2132017156;

    public static int network_security_config = 2132017157;
  }
}
