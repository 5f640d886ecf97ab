/*
 * Defines 1546 named int constants, one per field, whose values rise by exactly one from
 * 0x7f0a0000 to 0x7f0a0609 in declaration order. The fields are sorted by raw character code, so
 * each value equals 0x7f0a0000 plus the field's zero-based position in the list. The class has no
 * methods and no changing state, and other code only reads these fields. Each field is a static
 * final int with a constant initializer, so the compiler copies the number into every class that
 * uses it. No two fields share a value, so any of them can sit together as case labels in one
 * switch.
 */
package app;

/**
 * Final, so it cannot be subclassed. A reference such as ViewIds.toolbar compiles to the literal
 * number and is not a field read at run time. If a value here changes, a class compiled earlier
 * keeps the old number until it is recompiled too.
 */
public final class ViewIds {
    /**
     * First field, at offset 0 from the base 0x7f0a0000. The top byte 0x7f is below 0x80, so the
     * base and every later value stay positive in a signed int. Adding one per field up to offset
     * 1545 never overflows.
     */
    public static final int ALT = 0x7f0a0000;
    /**
     * Offset 1 (0x7f0a0001). The all-capital names come first because capitals run from 0x41 to
     * 0x5A, below both '_' (0x5F) and the lowercase letters (0x61 to 0x7A).
     */
    public static final int CTRL = 0x7f0a0001;
    public static final int FUNCTION = 0x7f0a0002;
    public static final int META = 0x7f0a0003;
    public static final int NO_DEBUG = 0x7f0a0004;
    /**
     * Offset 5. Among the capitals the order is plain alphabetical: ALT, CTRL, FUNCTION, META,
     * NO_DEBUG, SHIFT. NO_DEBUG sorts after META because 'N' (0x4E) is above 'M' (0x4D).
     */
    public static final int SHIFT = 0x7f0a0005;
    public static final int SHOW_ALL = 0x7f0a0006;
    public static final int SHOW_PATH = 0x7f0a0007;
    public static final int SHOW_PROGRESS = 0x7f0a0008;
    /**
     * Offset 9 (0x7f0a0009), the last all-capital name. The next field starts with a lowercase
     * letter, and every lowercase letter has a higher code than every capital.
     */
    public static final int SYM = 0x7f0a0009;
    /**
     * Offset 10, so the low hex digit reaches 0xa. This is where the first lowercase name lands
     * once the ten capital names before it are counted.
     */
    public static final int accelerate = 0x7f0a000a;
    /**
     * Offset 11 (0x000b). The prefix "accessibility_a" sorts before "accessibility_c" because 'a'
     * < 'c', so the single action_clickable_span entry precedes all the custom_action entries.
     */
    public static final int accessibility_action_clickable_span = 0x7f0a000b;
    /**
     * Offset 12 (0x000c) opens a run of 32 custom_action names. They are sorted as text, not as
     * numbers: the order is _0, _1, _10 through _19, _2, _20 and so on. Do not expect the numeric
     * suffix to equal the offset minus a fixed amount.
     */
    public static final int accessibility_custom_action_0 = 0x7f0a000c;
    public static final int accessibility_custom_action_1 = 0x7f0a000d;
    /**
     * Suffix 10 sits at offset 14 (0x000e), right after suffix 1. Character by character, "10"
     * beats "2" because '1' (0x31) is below '2' (0x32).
     */
    public static final int accessibility_custom_action_10 = 0x7f0a000e;
    public static final int accessibility_custom_action_11 = 0x7f0a000f;
    public static final int accessibility_custom_action_12 = 0x7f0a0010;
    public static final int accessibility_custom_action_13 = 0x7f0a0011;
    public static final int accessibility_custom_action_14 = 0x7f0a0012;
    public static final int accessibility_custom_action_15 = 0x7f0a0013;
    public static final int accessibility_custom_action_16 = 0x7f0a0014;
    public static final int accessibility_custom_action_17 = 0x7f0a0015;
    public static final int accessibility_custom_action_18 = 0x7f0a0016;
    /**
     * Suffix 19 at offset 23 (0x0017) ends the run of suffixes that start with '1': _1 and _10
     * through _19, eleven names from 0x000d to 0x0017.
     */
    public static final int accessibility_custom_action_19 = 0x7f0a0017;
    /**
     * Suffix 2 at offset 24 (0x0018) follows _19, not _1. So action_2 is 0x7f0a0018, while
     * action_10 is 0x7f0a000e. A lookup that assumes numeric order would pick the wrong field.
     */
    public static final int accessibility_custom_action_2 = 0x7f0a0018;
    public static final int accessibility_custom_action_20 = 0x7f0a0019;
    public static final int accessibility_custom_action_21 = 0x7f0a001a;
    public static final int accessibility_custom_action_22 = 0x7f0a001b;
    public static final int accessibility_custom_action_23 = 0x7f0a001c;
    public static final int accessibility_custom_action_24 = 0x7f0a001d;
    public static final int accessibility_custom_action_25 = 0x7f0a001e;
    public static final int accessibility_custom_action_26 = 0x7f0a001f;
    public static final int accessibility_custom_action_27 = 0x7f0a0020;
    public static final int accessibility_custom_action_28 = 0x7f0a0021;
    public static final int accessibility_custom_action_29 = 0x7f0a0022;
    /**
     * Suffix 3 at offset 35 (0x0023) comes after _29 and before _30. Here too the first character
     * decides before the second is looked at.
     */
    public static final int accessibility_custom_action_3 = 0x7f0a0023;
    public static final int accessibility_custom_action_30 = 0x7f0a0024;
    public static final int accessibility_custom_action_31 = 0x7f0a0025;
    public static final int accessibility_custom_action_4 = 0x7f0a0026;
    public static final int accessibility_custom_action_5 = 0x7f0a0027;
    public static final int accessibility_custom_action_6 = 0x7f0a0028;
    public static final int accessibility_custom_action_7 = 0x7f0a0029;
    public static final int accessibility_custom_action_8 = 0x7f0a002a;
    /**
     * Suffix 9 at offset 43 (0x002b) closes the run. It spans 0x000c to 0x002b, which is 0x2b −
     * 0x0c + 1 = 43 − 12 + 1 = 32 values, one for each suffix 0 through 31.
     */
    public static final int accessibility_custom_action_9 = 0x7f0a002b;
    /**
     * Offset 44 (0x002c). Within "account_" the suffixes run input, n0, name, txt in character
     * order. "n0" precedes "name" because '0' (0x30) is below 'a'.
     */
    public static final int account_input = 0x7f0a002c;
    public static final int account_n0 = 0x7f0a002d;
    public static final int account_name = 0x7f0a002e;
    public static final int account_txt = 0x7f0a002f;
    /**
     * Offset 48 (0x0030). action0 sorts before every "action_" name because '0' (0x30) is below
     * '_' (0x5F).
     */
    public static final int action0 = 0x7f0a0030;
    public static final int action_add = 0x7f0a0031;
    public static final int action_allow_attachments = 0x7f0a0032;
    public static final int action_appointment = 0x7f0a0033;
    /**
     * Offset 52 (0x0034). A name that is a prefix of another sorts first, so action_bar comes
     * before action_bar_activity_content and the other action_bar_ entries.
     */
    public static final int action_bar = 0x7f0a0034;
    public static final int action_bar_activity_content = 0x7f0a0035;
    public static final int action_bar_container = 0x7f0a0036;
    public static final int action_bar_root = 0x7f0a0037;
    public static final int action_bar_spinner = 0x7f0a0038;
    public static final int action_bar_subtitle = 0x7f0a0039;
    /**
     * Offset 58 (0x003a), the last of the seven action_bar names, which run from 0x0034 to 0x003a.
     * "title" sorts after "subtitle" because 't' > 's'.
     */
    public static final int action_bar_title = 0x7f0a003a;
    public static final int action_call = 0x7f0a003b;
    public static final int action_call_notes = 0x7f0a003c;
    public static final int action_camera = 0x7f0a003d;
    public static final int action_clear_history = 0x7f0a003e;
    public static final int action_close = 0x7f0a003f;
    public static final int action_consultation = 0x7f0a0040;
    public static final int action_container = 0x7f0a0041;
    public static final int action_context_bar = 0x7f0a0042;
    public static final int action_divider = 0x7f0a0043;
    public static final int action_done = 0x7f0a0044;
    public static final int action_edit = 0x7f0a0045;
    public static final int action_enable_disable = 0x7f0a0046;
    public static final int action_end_call = 0x7f0a0047;
    public static final int action_expand = 0x7f0a0048;
    public static final int action_favorite = 0x7f0a0049;
    public static final int action_files = 0x7f0a004a;
    public static final int action_filter = 0x7f0a004b;
    public static final int action_health_data = 0x7f0a004c;
    public static final int action_icon = 0x7f0a004d;
    public static final int action_ihealth = 0x7f0a004e;
    public static final int action_image = 0x7f0a004f;
    public static final int action_mark_all_read = 0x7f0a0050;
    public static final int action_mark_complete = 0x7f0a0051;
    public static final int action_media = 0x7f0a0052;
    public static final int action_menu_divider = 0x7f0a0053;
    public static final int action_menu_presenter = 0x7f0a0054;
    public static final int action_message = 0x7f0a0055;
    public static final int action_mic = 0x7f0a0056;
    /**
     * Offset 87 (0x0057). action_mode_bar precedes action_mode_bar_stub by the prefix rule, and
     * both precede action_mode_close_button because "b" < "c".
     */
    public static final int action_mode_bar = 0x7f0a0057;
    public static final int action_mode_bar_stub = 0x7f0a0058;
    public static final int action_mode_close_button = 0x7f0a0059;
    public static final int action_next = 0x7f0a005a;
    public static final int action_notes = 0x7f0a005b;
    public static final int action_package = 0x7f0a005c;
    public static final int action_patient_profile = 0x7f0a005d;
    public static final int action_phone_call = 0x7f0a005e;
    public static final int action_reject = 0x7f0a005f;
    public static final int action_save = 0x7f0a0060;
    public static final int action_schedule = 0x7f0a0061;
    public static final int action_search = 0x7f0a0062;
    public static final int action_skip = 0x7f0a0063;
    public static final int action_support = 0x7f0a0064;
    public static final int action_switch_camera = 0x7f0a0065;
    public static final int action_text = 0x7f0a0066;
    public static final int action_view_mc = 0x7f0a0067;
    public static final int actions = 0x7f0a0068;
    public static final int activity_chooser_view_content = 0x7f0a0069;
    /**
     * Offset 106 (0x006a). The add group starts here. add is a prefix of add_btn and of the other
     * add_ names, so it comes first.
     */
    public static final int add = 0x7f0a006a;
    public static final int add_btn = 0x7f0a006b;
    public static final int add_card_btn = 0x7f0a006c;
    public static final int add_card_container = 0x7f0a006d;
    public static final int add_mc_btn = 0x7f0a006e;
    public static final int add_medication_btn = 0x7f0a006f;
    public static final int add_new_btn = 0x7f0a0070;
    public static final int add_other_btn = 0x7f0a0071;
    public static final int add_source_card_entry_widget = 0x7f0a0072;
    /**
     * Offset 115 (0x0073). address precedes address_container for the same prefix reason. The
     * address_ suffixes then follow character order: container, divider, divider_bottom,
     * divider_top, edt, img, title_txt, value_txt.
     */
    public static final int address = 0x7f0a0073;
    public static final int address_container = 0x7f0a0074;
    public static final int address_divider = 0x7f0a0075;
    public static final int address_divider_bottom = 0x7f0a0076;
    public static final int address_divider_top = 0x7f0a0077;
    public static final int address_edt = 0x7f0a0078;
    public static final int address_img = 0x7f0a0079;
    public static final int address_title_txt = 0x7f0a007a;
    public static final int address_value_txt = 0x7f0a007b;
    public static final int adjust_height = 0x7f0a007c;
    public static final int adjust_width = 0x7f0a007d;
    public static final int age_edt = 0x7f0a007e;
    public static final int age_txt = 0x7f0a007f;
    public static final int agree_checkbox = 0x7f0a0080;
    public static final int agree_container = 0x7f0a0081;
    public static final int alcohol_details = 0x7f0a0082;
    public static final int alcohol_frequency = 0x7f0a0083;
    /**
     * Offset 132 (0x0084). Mixed-case names sort by raw codes. alertTitle falls between
     * alcohol_frequency and aligned because "alc" < "ale" < "ali".
     */
    public static final int alertTitle = 0x7f0a0084;
    public static final int aligned = 0x7f0a0085;
    public static final int alignment_spinner = 0x7f0a0086;
    public static final int all = 0x7f0a0087;
    public static final int allergies_edt = 0x7f0a0088;
    public static final int allergies_txt = 0x7f0a0089;
    public static final int allow_access_btn = 0x7f0a008a;
    public static final int always = 0x7f0a008b;
    public static final int amex = 0x7f0a008c;
    public static final int amount_container = 0x7f0a008d;
    public static final int amount_content = 0x7f0a008e;
    public static final int amount_input = 0x7f0a008f;
    public static final int amount_title = 0x7f0a0090;
    public static final int amount_wrapper = 0x7f0a0091;
    /**
     * Offset 146 (0x0092). animateToEnd precedes animateToStart because 'E' < 'S'. Capitals inside
     * a name are compared like any other character.
     */
    public static final int animateToEnd = 0x7f0a0092;
    public static final int animateToStart = 0x7f0a0093;
    public static final int anticipate = 0x7f0a0094;
    public static final int appbar = 0x7f0a0095;
    public static final int appbar_layout = 0x7f0a0096;
    public static final int apply_voucher_btn = 0x7f0a0097;
    public static final int appointment_hint = 0x7f0a0098;
    public static final int appointments_list = 0x7f0a0099;
    public static final int appt_detail_rootView = 0x7f0a009a;
    public static final int arrow_left = 0x7f0a009b;
    public static final int arrow_right = 0x7f0a009c;
    /**
     * Offset 157 (0x009d). asConfigured sorts after arrow_right because 's' > 'r' at the second
     * character. The capital 'C' plays no part here, since the names already differ earlier.
     */
    public static final int asConfigured = 0x7f0a009d;
    public static final int async = 0x7f0a009e;
    public static final int attachment = 0x7f0a009f;
    public static final int attachment_container = 0x7f0a00a0;
    public static final int attachment_description = 0x7f0a00a1;
    public static final int attachments_checkbox = 0x7f0a00a2;
    public static final int audio_level = 0x7f0a00a3;
    public static final int auth_web_view = 0x7f0a00a4;
    public static final int auth_web_view_progress_bar = 0x7f0a00a5;
    public static final int auto = 0x7f0a00a6;
    /**
     * Offset 167 (0x00a7). autoComplete, autoCompleteSchool, autoCompleteToEnd and
     * autoCompleteToStart run in prefix-then-letter order. The name autocomplete_country_cat
     * follows them because lowercase 'c' (0x63) is above capital 'C' (0x43).
     */
    public static final int autoComplete = 0x7f0a00a7;
    public static final int autoCompleteSchool = 0x7f0a00a8;
    public static final int autoCompleteToEnd = 0x7f0a00a9;
    public static final int autoCompleteToStart = 0x7f0a00aa;
    public static final int autocomplete_country_cat = 0x7f0a00ab;
    public static final int automatic = 0x7f0a00ac;
    public static final int availability_frame = 0x7f0a00ad;
    public static final int availability_switch = 0x7f0a00ae;
    public static final int avatar = 0x7f0a00af;
    /**
     * Offset 176 (0x00b0). avatarView precedes avatar_container because 'V' (0x56) is below '_'
     * (0x5F). A camelCase name sorts ahead of an underscore name with the same stem.
     */
    public static final int avatarView = 0x7f0a00b0;
    public static final int avatar_container = 0x7f0a00b1;
    public static final int avatar_frame = 0x7f0a00b2;
    public static final int avatar_img = 0x7f0a00b3;
    public static final int avg_heart_rate_txt = 0x7f0a00b4;
    public static final int avg_temperature_txt = 0x7f0a00b5;
    public static final int back_title_txt = 0x7f0a00b6;
    public static final int balance_container = 0x7f0a00b7;
    public static final int balance_histories_list = 0x7f0a00b8;
    public static final int balance_ic = 0x7f0a00b9;
    public static final int balance_title_txt = 0x7f0a00ba;
    public static final int balance_value_txt = 0x7f0a00bb;
    public static final int bank_address = 0x7f0a00bc;
    public static final int bank_name = 0x7f0a00bd;
    public static final int banner_txt = 0x7f0a00be;
    public static final int barrier = 0x7f0a00bf;
    public static final int baseline = 0x7f0a00c0;
    public static final int battery_container = 0x7f0a00c1;
    public static final int battery_img = 0x7f0a00c2;
    public static final int battery_txt = 0x7f0a00c3;
    /**
     * Offset 196 (0x00c4). Decimal offsets and hex values line up as expected here: 196 = 12 × 16
     * + 4 = 0xc4.
     */
    public static final int beftn_container = 0x7f0a00c4;
    public static final int beftn_number = 0x7f0a00c5;
    public static final int beginning = 0x7f0a00c6;
    public static final int bio = 0x7f0a00c7;
    public static final int bio_container = 0x7f0a00c8;
    public static final int bio_divider = 0x7f0a00c9;
    public static final int bio_img = 0x7f0a00ca;
    public static final int bio_input = 0x7f0a00cb;
    public static final int bio_txt = 0x7f0a00cc;
    public static final int birthday_edt = 0x7f0a00cd;
    public static final int birthday_txt = 0x7f0a00ce;
    public static final int blocking = 0x7f0a00cf;
    public static final int blog_txt = 0x7f0a00d0;
    public static final int book_appointment_btn = 0x7f0a00d1;
    public static final int bottom = 0x7f0a00d2;
    public static final int bottom_bar = 0x7f0a00d3;
    public static final int bottom_container = 0x7f0a00d4;
    public static final int bottom_divider = 0x7f0a00d5;
    public static final int bottom_frame = 0x7f0a00d6;
    public static final int bottom_txt = 0x7f0a00d7;
    public static final int bounce = 0x7f0a00d8;
    public static final int box_count = 0x7f0a00d9;
    public static final int boxedCheckMark = 0x7f0a00da;
    public static final int brand_logo = 0x7f0a00db;
    public static final int browser_actions_header_text = 0x7f0a00dc;
    public static final int browser_actions_menu_item_icon = 0x7f0a00dd;
    public static final int browser_actions_menu_item_text = 0x7f0a00de;
    public static final int browser_actions_menu_items = 0x7f0a00df;
    public static final int browser_actions_menu_view = 0x7f0a00e0;
    /**
     * Offset 225 (0x00e1). btnFavorite precedes btn_add because capital 'F' (0x46) is below '_'.
     * Then the btn_ names run alphabetically from add to update_account.
     */
    public static final int btnFavorite = 0x7f0a00e1;
    public static final int btn_add = 0x7f0a00e2;
    public static final int btn_call_back = 0x7f0a00e3;
    public static final int btn_camera = 0x7f0a00e4;
    public static final int btn_cancel = 0x7f0a00e5;
    public static final int btn_close = 0x7f0a00e6;
    public static final int btn_gallery = 0x7f0a00e7;
    public static final int btn_hangup = 0x7f0a00e8;
    public static final int btn_next = 0x7f0a00e9;
    public static final int btn_online = 0x7f0a00ea;
    public static final int btn_pdf = 0x7f0a00eb;
    public static final int btn_pickup = 0x7f0a00ec;
    public static final int btn_private_note = 0x7f0a00ed;
    public static final int btn_retry = 0x7f0a00ee;
    public static final int btn_send = 0x7f0a00ef;
    public static final int btn_update_account = 0x7f0a00f0;
    /**
     * Offset 241 (0x00f1). button follows every "btn" name because at the second character 'u'
     * (0x75) is above 't' (0x74).
     */
    public static final int button = 0x7f0a00f1;
    public static final int buttonPanel = 0x7f0a00f2;
    /**
     * Offset 243 (0x00f3). The prefixes bzv, ca and czv are used as they stand. Only their sort
     * position fixes their values: bzv_ at 0x00f3 and 0x00f4, ca_ from 0x00f5, czv_ from 0x017e.
     */
    public static final int bzv_issuer_image = 0x7f0a00f3;
    public static final int bzv_payment_system_image = 0x7f0a00f4;
    public static final int ca_brand_zone = 0x7f0a00f5;
    public static final int ca_challenge_zone = 0x7f0a00f6;
    public static final int ca_information_zone = 0x7f0a00f7;
    public static final int calendar = 0x7f0a00f8;
    public static final int calendar_days_header = 0x7f0a00f9;
    public static final int call_subject_container = 0x7f0a00fa;
    public static final int call_subject_form = 0x7f0a00fb;
    public static final int call_subject_spinner = 0x7f0a00fc;
    public static final int calling_anim_img = 0x7f0a00fd;
    public static final int camera_img = 0x7f0a00fe;
    /**
     * Offset 255 (0x00ff), the highest value whose last two hex digits fit in one byte. The next
     * field carries into the third digit.
     */
    public static final int cancel = 0x7f0a00ff;
    /**
     * Offset 256 (0x0100). The carry changes nothing about the rule: the value is still the
     * previous one plus one.
     */
    public static final int cancel_action = 0x7f0a0100;
    public static final int cancel_button = 0x7f0a0101;
    public static final int cancer_details = 0x7f0a0102;
    public static final int cancer_group = 0x7f0a0103;
    public static final int card_cvv = 0x7f0a0104;
    public static final int card_cvv_edt = 0x7f0a0105;
    public static final int card_cvv_frame = 0x7f0a0106;
    public static final int card_delete = 0x7f0a0107;
    public static final int card_divider = 0x7f0a0108;
    public static final int card_expiry_edt = 0x7f0a0109;
    public static final int card_format = 0x7f0a010a;
    public static final int card_icon = 0x7f0a010b;
    public static final int card_image = 0x7f0a010c;
    public static final int card_images = 0x7f0a010d;
    public static final int card_input = 0x7f0a010e;
    public static final int card_name_edt = 0x7f0a010f;
    public static final int card_number = 0x7f0a0110;
    public static final int card_number_edt = 0x7f0a0111;
    public static final int card_number_frame = 0x7f0a0112;
    public static final int card_number_label = 0x7f0a0113;
    public static final int card_spinner = 0x7f0a0114;
    public static final int card_txt = 0x7f0a0115;
    public static final int card_type = 0x7f0a0116;
    public static final int cards_list = 0x7f0a0117;
    public static final int center = 0x7f0a0118;
    public static final int center_divider = 0x7f0a0119;
    public static final int center_horizontal = 0x7f0a011a;
    public static final int center_horizontal_margin_left = 0x7f0a011b;
    public static final int center_horizontal_view = 0x7f0a011c;
    public static final int center_vertical = 0x7f0a011d;
    public static final int chain = 0x7f0a011e;
    public static final int chains = 0x7f0a011f;
    public static final int change_password_container = 0x7f0a0120;
    public static final int change_password_img = 0x7f0a0121;
    public static final int change_password_txt = 0x7f0a0122;
    public static final int change_pwd_btn = 0x7f0a0123;
    public static final int change_units = 0x7f0a0124;
    public static final int change_units_container = 0x7f0a0125;
    public static final int chart_view = 0x7f0a0126;
    /**
     * Offset 295 (0x0127). This shows the three-way ordering of a capital, an underscore and a
     * lowercase letter after the same stem. checkView ('V' 0x56) comes before check_icon ('_'
     * 0x5F), which comes before checkbox ('b' 0x62).
     */
    public static final int checkView = 0x7f0a0127;
    public static final int check_icon = 0x7f0a0128;
    public static final int checkbox = 0x7f0a0129;
    public static final int checked = 0x7f0a012a;
    /**
     * Offset 299 (0x012b). checkedTextView1 follows checked by the prefix rule. The trailing digit
     * matters only against a name that shares every earlier character, and none does here.
     */
    public static final int checkedTextView1 = 0x7f0a012b;
    public static final int chip = 0x7f0a012c;
    public static final int chip_group = 0x7f0a012d;
    public static final int chronometer = 0x7f0a012e;
    public static final int clear_text = 0x7f0a012f;
    public static final int client_container = 0x7f0a0130;
    public static final int client_name = 0x7f0a0131;
    public static final int client_title = 0x7f0a0132;
    public static final int clients_list = 0x7f0a0133;
    public static final int clip_horizontal = 0x7f0a0134;
    public static final int clip_vertical = 0x7f0a0135;
    public static final int close = 0x7f0a0136;
    public static final int close_btn = 0x7f0a0137;
    public static final int collapseActionView = 0x7f0a0138;
    public static final int collapse_btn = 0x7f0a0139;
    /**
     * Offset 314 (0x013a) starts ten names that share one prefix. They fill 0x013a to 0x0143, and
     * they sort internally by the text after that prefix.
     */
    public static final int com_facebook_body_frame = 0x7f0a013a;
    public static final int com_facebook_button_xout = 0x7f0a013b;
    public static final int com_facebook_device_auth_instructions = 0x7f0a013c;
    public static final int com_facebook_fragment_container = 0x7f0a013d;
    public static final int com_facebook_login_fragment_progress_bar = 0x7f0a013e;
    public static final int com_facebook_smart_instructions_0 = 0x7f0a013f;
    public static final int com_facebook_smart_instructions_or = 0x7f0a0140;
    public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 0x7f0a0141;
    public static final int com_facebook_tooltip_bubble_view_text_body = 0x7f0a0142;
    /**
     * Offset 323 (0x0143), last of the shared-prefix run: 323 − 314 + 1 = 10 entries. Within the
     * run, "tooltip_bubble_view_bottom", "text_body" and "top" sort by their differing first
     * characters: 'b' < 'te' < 'to'.
     */
    public static final int com_facebook_tooltip_bubble_view_top_pointer = 0x7f0a0143;
    public static final int coming_soon_txt = 0x7f0a0144;
    public static final int comments_container = 0x7f0a0145;
    public static final int comments_edt = 0x7f0a0146;
    public static final int confirm_btn = 0x7f0a0147;
    public static final int confirm_button = 0x7f0a0148;
    public static final int confirm_input = 0x7f0a0149;
    public static final int confirm_pwd_input = 0x7f0a014a;
    public static final int confirmation_code = 0x7f0a014b;
    public static final int confirmation_txt = 0x7f0a014c;
    public static final int connect_desc = 0x7f0a014d;
    public static final int connect_image = 0x7f0a014e;
    public static final int connect_title = 0x7f0a014f;
    public static final int connection_img = 0x7f0a0150;
    public static final int consent_webview = 0x7f0a0151;
    public static final int consult_desc = 0x7f0a0152;
    public static final int consult_image = 0x7f0a0153;
    public static final int consult_title = 0x7f0a0154;
    public static final int consultation_input = 0x7f0a0155;
    public static final int consultation_report = 0x7f0a0156;
    public static final int consultation_report_container = 0x7f0a0157;
    public static final int consultation_report_ic = 0x7f0a0158;
    public static final int consultation_report_txt = 0x7f0a0159;
    public static final int consultation_wrapper = 0x7f0a015a;
    public static final int contact_support_btn = 0x7f0a015b;
    /**
     * Offset 348 (0x015c). container sorts before content because "conta" < "conte". contentPanel
     * then precedes content_container because 'P' < '_'.
     */
    public static final int container = 0x7f0a015c;
    public static final int content = 0x7f0a015d;
    public static final int contentPanel = 0x7f0a015e;
    public static final int content_container = 0x7f0a015f;
    public static final int content_frame = 0x7f0a0160;
    public static final int conversation_fee_txt = 0x7f0a0161;
    public static final int conversations_list = 0x7f0a0162;
    /**
     * Offset 355 (0x0163). coordinator and cos come after the content names and before
     * countries_spinner. "coo" and "cos" are both below "cou" because 'o' and 's' are below 'u'.
     */
    public static final int coordinator = 0x7f0a0163;
    public static final int cos = 0x7f0a0164;
    public static final int countries_spinner = 0x7f0a0165;
    public static final int country_autocomplete_aaw = 0x7f0a0166;
    public static final int country_container = 0x7f0a0167;
    public static final int country_divider = 0x7f0a0168;
    public static final int country_img = 0x7f0a0169;
    public static final int country_title_txt = 0x7f0a016a;
    public static final int country_txt = 0x7f0a016b;
    public static final int country_value_txt = 0x7f0a016c;
    public static final int cover_img = 0x7f0a016d;
    public static final int create_package_btn = 0x7f0a016e;
    public static final int currency_bottom_divider = 0x7f0a016f;
    public static final int currency_container = 0x7f0a0170;
    public static final int currency_divider = 0x7f0a0171;
    public static final int currency_img = 0x7f0a0172;
    public static final int currency_list = 0x7f0a0173;
    public static final int currency_title_txt = 0x7f0a0174;
    public static final int currency_top_divider = 0x7f0a0175;
    public static final int currency_txt = 0x7f0a0176;
    public static final int currency_value_txt = 0x7f0a0177;
    public static final int current_email = 0x7f0a0178;
    public static final int current_pwd_input = 0x7f0a0179;
    public static final int custom = 0x7f0a017a;
    public static final int customPanel = 0x7f0a017b;
    public static final int cut = 0x7f0a017c;
    public static final int cvv_divider = 0x7f0a017d;
    public static final int czv_entry_view = 0x7f0a017e;
    public static final int czv_header = 0x7f0a017f;
    public static final int czv_info = 0x7f0a0180;
    public static final int czv_label = 0x7f0a0181;
    public static final int czv_resend_button = 0x7f0a0182;
    public static final int czv_select_group = 0x7f0a0183;
    public static final int czv_submit_button = 0x7f0a0184;
    public static final int czv_text_entry = 0x7f0a0185;
    public static final int czv_web_view = 0x7f0a0186;
    public static final int czv_whitelist_no_button = 0x7f0a0187;
    public static final int czv_whitelist_radio_group = 0x7f0a0188;
    public static final int czv_whitelist_yes_button = 0x7f0a0189;
    public static final int czv_whitelisting_label = 0x7f0a018a;
    /**
     * Offset 395 (0x018b). dark starts the 'd' names. Each new first letter just continues the
     * count from the last name of the letter before.
     */
    public static final int dark = 0x7f0a018b;
    public static final int date = 0x7f0a018c;
    public static final int date_container = 0x7f0a018d;
    public static final int date_content = 0x7f0a018e;
    public static final int date_edt = 0x7f0a018f;
    public static final int date_frame = 0x7f0a0190;
    public static final int date_in_month_txt = 0x7f0a0191;
    public static final int date_in_week_txt = 0x7f0a0192;
    public static final int date_of_birth = 0x7f0a0193;
    public static final int date_of_birth_edt = 0x7f0a0194;
    public static final int date_picker_actions = 0x7f0a0195;
    public static final int date_slots_recycler = 0x7f0a0196;
    public static final int date_title = 0x7f0a0197;
    public static final int date_value = 0x7f0a0198;
    /**
     * Offset 409 (0x0199). day precedes day_value by the prefix rule. Both come after date_value
     * because "day" > "dat" ('y' > 't').
     */
    public static final int day = 0x7f0a0199;
    public static final int day_value = 0x7f0a019a;
    /**
     * Offset 411 (0x019b). decelerate precedes decelerateAndComplete by the prefix rule. Neither
     * relates numerically to accelerate at offset 10.
     */
    public static final int decelerate = 0x7f0a019b;
    public static final int decelerateAndComplete = 0x7f0a019c;
    public static final int decor_content_parent = 0x7f0a019d;
    public static final int default_activity_button = 0x7f0a019e;
    public static final int default_challenge_zone_select_view_id = 0x7f0a019f;
    public static final int default_reader_id = 0x7f0a01a0;
    public static final int delivery_address_value_txt = 0x7f0a01a1;
    public static final int delivery_container = 0x7f0a01a2;
    public static final int delivery_divider = 0x7f0a01a3;
    public static final int delivery_radio_btn = 0x7f0a01a4;
    public static final int delivery_radio_group = 0x7f0a01a5;
    public static final int delivery_recipient_value_txt = 0x7f0a01a6;
    public static final int delivery_spinner = 0x7f0a01a7;
    public static final int delivery_target_title_txt = 0x7f0a01a8;
    public static final int delivery_time_title_txt = 0x7f0a01a9;
    public static final int delivery_time_value_txt = 0x7f0a01aa;
    public static final int deltaRelative = 0x7f0a01ab;
    public static final int description = 0x7f0a01ac;
    public static final int description_txt = 0x7f0a01ad;
    public static final int design_bottom_sheet = 0x7f0a01ae;
    public static final int design_menu_item_action_area = 0x7f0a01af;
    public static final int design_menu_item_action_area_stub = 0x7f0a01b0;
    public static final int design_menu_item_text = 0x7f0a01b1;
    public static final int design_navigation_view = 0x7f0a01b2;
    public static final int detail_title = 0x7f0a01b3;
    public static final int details = 0x7f0a01b4;
    public static final int details_divider = 0x7f0a01b5;
    public static final int device_container = 0x7f0a01b6;
    public static final int device_divider = 0x7f0a01b7;
    public static final int device_img = 0x7f0a01b8;
    public static final int device_img_container = 0x7f0a01b9;
    public static final int device_name = 0x7f0a01ba;
    public static final int devices_list = 0x7f0a01bb;
    public static final int diagnosis_container = 0x7f0a01bc;
    public static final int diagnosis_divider = 0x7f0a01bd;
    public static final int diagnosis_title = 0x7f0a01be;
    public static final int dialog_button = 0x7f0a01bf;
    public static final int dimensions = 0x7f0a01c0;
    public static final int direct = 0x7f0a01c1;
    public static final int disableHome = 0x7f0a01c2;
    public static final int display_always = 0x7f0a01c3;
    public static final int display_desc = 0x7f0a01c4;
    public static final int display_image = 0x7f0a01c5;
    public static final int display_title = 0x7f0a01c6;
    /**
     * Offset 455 (0x01c7). divider precedes divider_gender by prefix. Then dlg_ names follow,
     * because 'l' > 'i' at the second character.
     */
    public static final int divider = 0x7f0a01c7;
    public static final int divider_gender = 0x7f0a01c8;
    public static final int dlg_btn_bar = 0x7f0a01c9;
    public static final int dlg_btn_negative = 0x7f0a01ca;
    public static final int dlg_btn_neutral = 0x7f0a01cb;
    public static final int dlg_btn_positive = 0x7f0a01cc;
    public static final int dlg_content = 0x7f0a01cd;
    public static final int dlg_content_list = 0x7f0a01ce;
    public static final int dlg_description = 0x7f0a01cf;
    public static final int dlg_msg = 0x7f0a01d0;
    public static final int dlg_root = 0x7f0a01d1;
    public static final int dlg_title = 0x7f0a01d2;
    public static final int doctor_avatar = 0x7f0a01d3;
    public static final int doctor_sortfilter_list = 0x7f0a01d4;
    public static final int done = 0x7f0a01d5;
    public static final int dose = 0x7f0a01d6;
    public static final int dose_forms = 0x7f0a01d7;
    public static final int dose_forms_input = 0x7f0a01d8;
    public static final int dose_forms_specify = 0x7f0a01d9;
    public static final int dose_forms_spinner = 0x7f0a01da;
    public static final int dose_forms_title = 0x7f0a01db;
    public static final int dose_forms_wrapper = 0x7f0a01dc;
    public static final int dose_frequency = 0x7f0a01dd;
    public static final int dose_frequency_title = 0x7f0a01de;
    public static final int dose_frequency_wrapper = 0x7f0a01df;
    public static final int dose_title = 0x7f0a01e0;
    public static final int download_img = 0x7f0a01e1;
    /**
     * Offset 482 (0x01e2). The four drag names run Down, Left, Right, Up because 'D' < 'L' < 'R' <
     * 'U'. They hold consecutive values 0x01e2 to 0x01e5.
     */
    public static final int dragDown = 0x7f0a01e2;
    public static final int dragLeft = 0x7f0a01e3;
    public static final int dragRight = 0x7f0a01e4;
    public static final int dragUp = 0x7f0a01e5;
    public static final int drawer = 0x7f0a01e6;
    public static final int drawer_layout = 0x7f0a01e7;
    public static final int drawer_patient_profile = 0x7f0a01e8;
    /**
     * Offset 489 (0x01e9). dropdownState precedes dropdown_img because 'S' (0x53) is below '_'.
     * Then dropdown_menu and dropdown_textview follow alphabetically.
     */
    public static final int dropdown = 0x7f0a01e9;
    public static final int dropdownState = 0x7f0a01ea;
    public static final int dropdown_img = 0x7f0a01eb;
    public static final int dropdown_menu = 0x7f0a01ec;
    public static final int dropdown_textview = 0x7f0a01ed;
    /**
     * Offset 494 (0x01ee). dropup follows every "dropdown" name because "dropu" > "dropd".
     */
    public static final int dropup = 0x7f0a01ee;
    public static final int drug_allergies_details = 0x7f0a01ef;
    public static final int drug_allergies_group = 0x7f0a01f0;
    public static final int duration = 0x7f0a01f1;
    public static final int duration_container = 0x7f0a01f2;
    public static final int duration_divider = 0x7f0a01f3;
    public static final int duration_edt = 0x7f0a01f4;
    public static final int duration_img = 0x7f0a01f5;
    public static final int duration_value = 0x7f0a01f6;
    public static final int duration_value_txt = 0x7f0a01f7;
    public static final int earning_container = 0x7f0a01f8;
    /**
     * Offset 505 (0x01f9). easeIn, easeInOut and easeOut are consecutive: easeIn is a prefix of
     * easeInOut, and "easeI" < "easeO".
     */
    public static final int easeIn = 0x7f0a01f9;
    public static final int easeInOut = 0x7f0a01fa;
    public static final int easeOut = 0x7f0a01fb;
    public static final int edit_query = 0x7f0a01fc;
    public static final int edit_txt = 0x7f0a01fd;
    public static final int editor_input = 0x7f0a01fe;
    /**
     * Offset 511 (0x01ff), the last value below 0x0200. edtOccupation sorts after editor_input
     * because "edt" > "edi" ('t' > 'i').
     */
    public static final int edtOccupation = 0x7f0a01ff;
    /**
     * Offset 512 (0x0200), another carry point. The value is still exactly the previous field plus
     * one.
     */
    public static final int email_container = 0x7f0a0200;
    public static final int email_edt = 0x7f0a0201;
    public static final int email_img = 0x7f0a0202;
    public static final int email_input = 0x7f0a0203;
    public static final int empty = 0x7f0a0204;
    public static final int empty_view = 0x7f0a0205;
    public static final int end = 0x7f0a0206;
    public static final int end_padder = 0x7f0a0207;
    public static final int enterAlways = 0x7f0a0208;
    public static final int enterAlwaysCollapsed = 0x7f0a0209;
    public static final int enter_address_divider = 0x7f0a020a;
    public static final int enter_address_title = 0x7f0a020b;
    public static final int et_add_source_card_number_ml = 0x7f0a020c;
    public static final int et_add_source_cvc_ml = 0x7f0a020d;
    public static final int et_add_source_expiry_ml = 0x7f0a020e;
    public static final int et_add_source_postal_ml = 0x7f0a020f;
    public static final int et_address_line_one_aaw = 0x7f0a0210;
    public static final int et_address_line_two_aaw = 0x7f0a0211;
    public static final int et_card_number = 0x7f0a0212;
    public static final int et_city_aaw = 0x7f0a0213;
    public static final int et_cvc_number = 0x7f0a0214;
    public static final int et_expiry_date = 0x7f0a0215;
    public static final int et_name_aaw = 0x7f0a0216;
    public static final int et_phone_number_aaw = 0x7f0a0217;
    public static final int et_postal_code_aaw = 0x7f0a0218;
    public static final int et_search = 0x7f0a0219;
    public static final int et_state_aaw = 0x7f0a021a;
    public static final int ethnicity_container = 0x7f0a021b;
    public static final int ethnicity_divider = 0x7f0a021c;
    public static final int ethnicity_img = 0x7f0a021d;
    public static final int ethnicity_title_txt = 0x7f0a021e;
    public static final int ethnicity_value_txt = 0x7f0a021f;
    /**
     * Offset 544 (0x0220). exitUntilCollapsed comes after every ethnicity_ name because "ex" >
     * "et" ('x' > 't').
     */
    public static final int exitUntilCollapsed = 0x7f0a0220;
    public static final int expand_activities_button = 0x7f0a0221;
    public static final int expanded_menu = 0x7f0a0222;
    public static final int expiry_date_label = 0x7f0a0223;
    public static final int expiry_divider = 0x7f0a0224;
    public static final int fade = 0x7f0a0225;
    public static final int family_history = 0x7f0a0226;
    public static final int family_member = 0x7f0a0227;
    public static final int featuredImage = 0x7f0a0228;
    public static final int featuredInPost = 0x7f0a0229;
    public static final int file_name = 0x7f0a022a;
    public static final int fill = 0x7f0a022b;
    public static final int fill_horizontal = 0x7f0a022c;
    public static final int fill_vertical = 0x7f0a022d;
    public static final int filled = 0x7f0a022e;
    public static final int filter_chip = 0x7f0a022f;
    public static final int filter_frame = 0x7f0a0230;
    public static final int find_docs_desc = 0x7f0a0231;
    public static final int find_docs_image = 0x7f0a0232;
    public static final int find_docs_title = 0x7f0a0233;
    public static final int fitToContents = 0x7f0a0234;
    public static final int fixed = 0x7f0a0235;
    public static final int flash_content = 0x7f0a0236;
    public static final int flip = 0x7f0a0237;
    public static final int forever = 0x7f0a0238;
    /**
     * Offset 569 (0x0239). format_bar leads nine format_bar_button_ names at 0x023a to 0x0242.
     * Those run bold, html, italic, link, media, ol, quote, strikethrough, ul in plain letter
     * order.
     */
    public static final int format_bar = 0x7f0a0239;
    public static final int format_bar_button_bold = 0x7f0a023a;
    public static final int format_bar_button_html = 0x7f0a023b;
    public static final int format_bar_button_italic = 0x7f0a023c;
    public static final int format_bar_button_link = 0x7f0a023d;
    public static final int format_bar_button_media = 0x7f0a023e;
    public static final int format_bar_button_ol = 0x7f0a023f;
    public static final int format_bar_button_quote = 0x7f0a0240;
    public static final int format_bar_button_strikethrough = 0x7f0a0241;
    public static final int format_bar_button_ul = 0x7f0a0242;
    /**
     * Offset 579 (0x0243). format_bar_buttons follows format_bar_button_ul because the plural 's'
     * (0x73) is above '_' (0x5F).
     */
    public static final int format_bar_buttons = 0x7f0a0243;
    public static final int format_bar_horizontal_divider = 0x7f0a0244;
    public static final int format_bar_vertical_divider = 0x7f0a0245;
    public static final int fpx_list = 0x7f0a0246;
    public static final int fragment_lst_container = 0x7f0a0247;
    public static final int frame_chat = 0x7f0a0248;
    public static final int frame_container = 0x7f0a0249;
    public static final int frame_details = 0x7f0a024a;
    public static final int front_title_txt = 0x7f0a024b;
    public static final int gender_switch = 0x7f0a024c;
    public static final int gender_txt = 0x7f0a024d;
    public static final int ghost_view = 0x7f0a024e;
    /**
     * Offset 591 (0x024f). This name sits among the 'g' names by text order alone: "gl" comes
     * after "gh" and before "go".
     */
    public static final int glide_image_loader_view_tag = 0x7f0a024f;
    public static final int gone = 0x7f0a0250;
    public static final int graph = 0x7f0a0251;
    public static final int graph_wrap = 0x7f0a0252;
    public static final int group_divider = 0x7f0a0253;
    public static final int groups = 0x7f0a0254;
    public static final int half_overlay = 0x7f0a0255;
    public static final int has_audio = 0x7f0a0256;
    public static final int header_container = 0x7f0a0257;
    public static final int health_call_detail = 0x7f0a0258;
    public static final int health_call_grid = 0x7f0a0259;
    public static final int health_container = 0x7f0a025a;
    public static final int health_data_back = 0x7f0a025b;
    public static final int health_data_bottom = 0x7f0a025c;
    public static final int health_data_close = 0x7f0a025d;
    /**
     * Offset 606 (0x025e). health_data_container_1 and _2 are consecutive, since '1' < '2'. Both
     * precede health_data_header because digits sort below letters.
     */
    public static final int health_data_container_1 = 0x7f0a025e;
    public static final int health_data_container_2 = 0x7f0a025f;
    public static final int health_data_header = 0x7f0a0260;
    public static final int health_data_info = 0x7f0a0261;
    public static final int health_data_line_bottom = 0x7f0a0262;
    public static final int health_data_line_center = 0x7f0a0263;
    public static final int health_data_line_top = 0x7f0a0264;
    public static final int health_data_share = 0x7f0a0265;
    public static final int health_lbl = 0x7f0a0266;
    public static final int health_profile_container = 0x7f0a0267;
    public static final int health_profile_ic = 0x7f0a0268;
    public static final int health_profile_txt = 0x7f0a0269;
    public static final int heart_container = 0x7f0a026a;
    public static final int heart_rate_container = 0x7f0a026b;
    public static final int heart_rate_description = 0x7f0a026c;
    public static final int heart_rate_img = 0x7f0a026d;
    public static final int heart_rate_title = 0x7f0a026e;
    public static final int heart_rate_txt = 0x7f0a026f;
    public static final int heart_rate_value_container = 0x7f0a0270;
    /**
     * Offset 625 (0x0271). height_inches precedes height_input because at the tenth character 'c'
     * < 'p'. height_input precedes height_input_inches by the prefix rule.
     */
    public static final int height_inches = 0x7f0a0271;
    public static final int height_input = 0x7f0a0272;
    public static final int height_input_inches = 0x7f0a0273;
    public static final int height_spinner = 0x7f0a0274;
    public static final int help_setting = 0x7f0a0275;
    public static final int hideable = 0x7f0a0276;
    public static final int hint = 0x7f0a0277;
    public static final int home = 0x7f0a0278;
    public static final int homeAsUp = 0x7f0a0279;
    public static final int hour_txt = 0x7f0a027a;
    public static final int how_it_works_patients = 0x7f0a027b;
    public static final int how_it_works_provider_1 = 0x7f0a027c;
    public static final int how_it_works_providers = 0x7f0a027d;
    public static final int how_it_works_txt = 0x7f0a027e;
    public static final int how_to_wear_container = 0x7f0a027f;
    public static final int how_to_wear_txt = 0x7f0a0280;
    public static final int hybrid = 0x7f0a0281;
    public static final int ic_edt = 0x7f0a0282;
    public static final int ic_number_container = 0x7f0a0283;
    public static final int ic_number_divider = 0x7f0a0284;
    public static final int ic_number_edt = 0x7f0a0285;
    public static final int ic_number_img = 0x7f0a0286;
    public static final int icd = 0x7f0a0287;
    public static final int icd_input = 0x7f0a0288;
    public static final int icd_title = 0x7f0a0289;
    public static final int icd_wrapper = 0x7f0a028a;
    public static final int icon = 0x7f0a028b;
    public static final int icon_group = 0x7f0a028c;
    public static final int icon_only = 0x7f0a028d;
    public static final int id_description_txt = 0x7f0a028e;
    public static final int identification = 0x7f0a028f;
    public static final int identification_back_container = 0x7f0a0290;
    public static final int identification_back_result_txt = 0x7f0a0291;
    public static final int identification_back_upload_txt = 0x7f0a0292;
    public static final int identification_frame = 0x7f0a0293;
    public static final int identification_front_container = 0x7f0a0294;
    public static final int identification_front_result_txt = 0x7f0a0295;
    public static final int identification_front_upload_txt = 0x7f0a0296;
    public static final int identification_title_txt = 0x7f0a0297;
    /**
     * Offset 664 (0x0298). ifRoom follows identification_title_txt because at the second character
     * 'f' (0x66) is above 'd' (0x64).
     */
    public static final int ifRoom = 0x7f0a0298;
    public static final int ignore = 0x7f0a0299;
    public static final int image = 0x7f0a029a;
    public static final int imageView = 0x7f0a029b;
    public static final int image_alt_text = 0x7f0a029c;
    public static final int image_caption = 0x7f0a029d;
    public static final int image_filename = 0x7f0a029e;
    public static final int image_icon = 0x7f0a029f;
    public static final int image_link_to = 0x7f0a02a0;
    public static final int image_thumbnail = 0x7f0a02a1;
    public static final int image_title = 0x7f0a02a2;
    public static final int image_view = 0x7f0a02a3;
    public static final int image_width_seekbar = 0x7f0a02a4;
    public static final int image_width_text = 0x7f0a02a5;
    public static final int img_earning_refresh = 0x7f0a02a6;
    public static final int img_full_thumbnail = 0x7f0a02a7;
    public static final int img_icon = 0x7f0a02a8;
    public static final int img_wallet = 0x7f0a02a9;
    public static final int indicator = 0x7f0a02aa;
    public static final int info = 0x7f0a02ab;
    public static final int info_container = 0x7f0a02ac;
    public static final int inline = 0x7f0a02ad;
    public static final int input = 0x7f0a02ae;
    public static final int input_layout = 0x7f0a02af;
    public static final int instant_call = 0x7f0a02b0;
    public static final int instant_price_container = 0x7f0a02b1;
    public static final int insurance_edt = 0x7f0a02b2;
    public static final int insurance_number_container = 0x7f0a02b3;
    public static final int insurance_number_divider = 0x7f0a02b4;
    public static final int insurance_number_edt = 0x7f0a02b5;
    public static final int insurance_number_img = 0x7f0a02b6;
    public static final int intro = 0x7f0a02b7;
    public static final int intro_description_txt = 0x7f0a02b8;
    public static final int intro_img = 0x7f0a02b9;
    public static final int intro_title_txt = 0x7f0a02ba;
    public static final int intro_video = 0x7f0a02bb;
    public static final int introduction = 0x7f0a02bc;
    public static final int invisible = 0x7f0a02bd;
    public static final int italic = 0x7f0a02be;
    /**
     * Offset 703 (0x02bf). This sits between italic and iv_card_icon: "ite" > "ita", and "it" <
     * "iv".
     */
    public static final int item_touch_helper_previous_elevation = 0x7f0a02bf;
    public static final int iv_card_icon = 0x7f0a02c0;
    public static final int iv_selected_icon = 0x7f0a02c1;
    /**
     * Offset 706 (0x02c2) starts six izv_ names. The expand_ trio (arrow, label, text) comes
     * before the why_ trio because 'e' < 'w'. The run ends at 0x02c7.
     */
    public static final int izv_expand_arrow = 0x7f0a02c2;
    public static final int izv_expand_label = 0x7f0a02c3;
    public static final int izv_expand_text = 0x7f0a02c4;
    public static final int izv_why_arrow = 0x7f0a02c5;
    public static final int izv_why_label = 0x7f0a02c6;
    public static final int izv_why_text = 0x7f0a02c7;
    public static final int jumpToEnd = 0x7f0a02c8;
    public static final int jumpToStart = 0x7f0a02c9;
    public static final int key_action = 0x7f0a02ca;
    public static final int key_category = 0x7f0a02cb;
    public static final int key_item = 0x7f0a02cc;
    public static final int label = 0x7f0a02cd;
    public static final int labeled = 0x7f0a02ce;
    public static final int language_container = 0x7f0a02cf;
    public static final int language_divider = 0x7f0a02d0;
    public static final int language_img = 0x7f0a02d1;
    public static final int language_setting = 0x7f0a02d2;
    public static final int language_title_txt = 0x7f0a02d3;
    public static final int language_value_txt = 0x7f0a02d4;
    public static final int languages = 0x7f0a02d5;
    public static final int languages_value = 0x7f0a02d6;
    public static final int large = 0x7f0a02d7;
    public static final int largeLabel = 0x7f0a02d8;
    public static final int last_instant_call_txt = 0x7f0a02d9;
    public static final int last_seen_txt = 0x7f0a02da;
    public static final int layout = 0x7f0a02db;
    public static final int lbl_allergy = 0x7f0a02dc;
    public static final int lbl_allergy_others = 0x7f0a02dd;
    public static final int lbl_allergy_threatening = 0x7f0a02de;
    public static final int lbl_cancer = 0x7f0a02df;
    public static final int lbl_med_conditions = 0x7f0a02e0;
    public static final int lbl_medical_conditions = 0x7f0a02e1;
    public static final int lbl_medications = 0x7f0a02e2;
    public static final int lbl_surgery = 0x7f0a02e3;
    public static final int lbl_trauma = 0x7f0a02e4;
    public static final int leave_days_edt = 0x7f0a02e5;
    public static final int left = 0x7f0a02e6;
    public static final int left_divider = 0x7f0a02e7;
    /**
     * Offset 744 (0x02e8). The level1, level2 and level3 groups each have five names, at
     * 0x02e8–0x02ec, 0x02ed–0x02f1 and 0x02f2–0x02f6. The groups are ordered by the digit after
     * "level".
     */
    public static final int level1_container = 0x7f0a02e8;
    public static final int level1_divider = 0x7f0a02e9;
    public static final int level1_img = 0x7f0a02ea;
    public static final int level1_title_txt = 0x7f0a02eb;
    /**
     * Offset 748 (0x02ec). level1_txt is the last level1 entry because "txt" > "title_txt" at the
     * second letter: 'x' > 'i'.
     */
    public static final int level1_txt = 0x7f0a02ec;
    public static final int level2_container = 0x7f0a02ed;
    public static final int level2_divider = 0x7f0a02ee;
    public static final int level2_img = 0x7f0a02ef;
    public static final int level2_title_txt = 0x7f0a02f0;
    public static final int level2_value_txt = 0x7f0a02f1;
    public static final int level3_container = 0x7f0a02f2;
    public static final int level3_divider = 0x7f0a02f3;
    public static final int level3_img = 0x7f0a02f4;
    public static final int level3_title_txt = 0x7f0a02f5;
    public static final int level3_value_txt = 0x7f0a02f6;
    public static final int license_country_container = 0x7f0a02f7;
    public static final int license_country_divider = 0x7f0a02f8;
    public static final int license_country_img = 0x7f0a02f9;
    public static final int license_country_title_txt = 0x7f0a02fa;
    public static final int license_country_value_txt = 0x7f0a02fb;
    public static final int license_no_container = 0x7f0a02fc;
    public static final int license_no_divider = 0x7f0a02fd;
    public static final int license_no_edt = 0x7f0a02fe;
    public static final int license_no_img = 0x7f0a02ff;
    public static final int license_state_container = 0x7f0a0300;
    public static final int license_state_divider = 0x7f0a0301;
    public static final int license_state_img = 0x7f0a0302;
    public static final int license_state_title_txt = 0x7f0a0303;
    public static final int license_state_value_txt = 0x7f0a0304;
    public static final int light = 0x7f0a0305;
    /**
     * Offset 774 (0x0306). line1, line3 and linear are consecutive because '1' < '3' < 'e'. Digits
     * always sort below letters.
     */
    public static final int line1 = 0x7f0a0306;
    public static final int line3 = 0x7f0a0307;
    public static final int linear = 0x7f0a0308;
    /**
     * Offset 777 (0x0309). linkText precedes linkURL because 'T' (0x54) is below 'U' (0x55). The
     * trailing capitals of linkURL make no difference.
     */
    public static final int linkText = 0x7f0a0309;
    public static final int linkURL = 0x7f0a030a;
    /**
     * Offset 779 (0x030b). list precedes listMode and list_appointments by prefix, and listMode
     * comes before list_appointments because 'M' < '_'.
     */
    public static final int list = 0x7f0a030b;
    public static final int listMode = 0x7f0a030c;
    public static final int list_appointments = 0x7f0a030d;
    public static final int list_countries = 0x7f0a030e;
    public static final int list_currencies = 0x7f0a030f;
    public static final int list_ethnicities = 0x7f0a0310;
    public static final int list_item = 0x7f0a0311;
    public static final int list_languages = 0x7f0a0312;
    public static final int list_packages = 0x7f0a0313;
    public static final int list_providers_frame = 0x7f0a0314;
    public static final int list_specialties = 0x7f0a0315;
    public static final int list_states = 0x7f0a0316;
    public static final int live_heart_rate_txt = 0x7f0a0317;
    public static final int live_temperature_txt = 0x7f0a0318;
    public static final int live_temperature_unit_txt = 0x7f0a0319;
    public static final int load_more_footer = 0x7f0a031a;
    public static final int load_more_progressBar = 0x7f0a031b;
    public static final int load_more_progressBar_reverse = 0x7f0a031c;
    public static final int loading_indicator = 0x7f0a031d;
    public static final int location = 0x7f0a031e;
    public static final int location_address_txt = 0x7f0a031f;
    public static final int location_container = 0x7f0a0320;
    public static final int location_list = 0x7f0a0321;
    public static final int location_name_txt = 0x7f0a0322;
    public static final int location_title = 0x7f0a0323;
    public static final int location_title_divider = 0x7f0a0324;
    public static final int location_title_lbl = 0x7f0a0325;
    public static final int location_value = 0x7f0a0326;
    public static final int log_in_btn = 0x7f0a0327;
    public static final int logo = 0x7f0a0328;
    public static final int logo_container = 0x7f0a0329;
    public static final int logo_img = 0x7f0a032a;
    public static final int logout_setting = 0x7f0a032b;
    public static final int main_container = 0x7f0a032c;
    public static final int manage_payments_container = 0x7f0a032d;
    public static final int manage_payments_divider = 0x7f0a032e;
    public static final int manage_payments_img = 0x7f0a032f;
    public static final int manage_payments_txt = 0x7f0a0330;
    public static final int map = 0x7f0a0331;
    public static final int masked = 0x7f0a0332;
    public static final int masked_card_info_view = 0x7f0a0333;
    public static final int masked_card_item = 0x7f0a0334;
    public static final int masked_check_icon = 0x7f0a0335;
    public static final int masked_icon_view = 0x7f0a0336;
    public static final int master_card = 0x7f0a0337;
    public static final int mc_bottom_divider = 0x7f0a0338;
    public static final int mc_content_container = 0x7f0a0339;
    public static final int mc_layout = 0x7f0a033a;
    public static final int mc_message_txt = 0x7f0a033b;
    public static final int mc_title_divider = 0x7f0a033c;
    public static final int mc_title_txt = 0x7f0a033d;
    public static final int mdtp_am_label = 0x7f0a033e;
    public static final int mdtp_ampm_layout = 0x7f0a033f;
    public static final int mdtp_animator = 0x7f0a0340;
    public static final int mdtp_cancel = 0x7f0a0341;
    public static final int mdtp_center_view = 0x7f0a0342;
    public static final int mdtp_date_picker_day = 0x7f0a0343;
    public static final int mdtp_date_picker_header = 0x7f0a0344;
    public static final int mdtp_date_picker_month = 0x7f0a0345;
    public static final int mdtp_date_picker_month_and_day = 0x7f0a0346;
    public static final int mdtp_date_picker_year = 0x7f0a0347;
    public static final int mdtp_day_picker_selected_date_layout = 0x7f0a0348;
    public static final int mdtp_done_background = 0x7f0a0349;
    public static final int mdtp_hour_space = 0x7f0a034a;
    public static final int mdtp_hours = 0x7f0a034b;
    public static final int mdtp_minutes = 0x7f0a034c;
    public static final int mdtp_minutes_space = 0x7f0a034d;
    public static final int mdtp_month_text_view = 0x7f0a034e;
    public static final int mdtp_next_month_arrow = 0x7f0a034f;
    public static final int mdtp_ok = 0x7f0a0350;
    public static final int mdtp_pm_label = 0x7f0a0351;
    public static final int mdtp_previous_month_arrow = 0x7f0a0352;
    public static final int mdtp_seconds = 0x7f0a0353;
    public static final int mdtp_seconds_space = 0x7f0a0354;
    public static final int mdtp_separator = 0x7f0a0355;
    public static final int mdtp_separator_seconds = 0x7f0a0356;
    public static final int mdtp_time_display = 0x7f0a0357;
    public static final int mdtp_time_display_background = 0x7f0a0358;
    public static final int mdtp_time_picker = 0x7f0a0359;
    public static final int mdtp_time_picker_dialog = 0x7f0a035a;
    /**
     * Offset 859 (0x035b), last of the mdtp_ run. time_picker precedes time_picker_dialog and
     * time_picker_header by the prefix rule, and "dialog" < "header".
     */
    public static final int mdtp_time_picker_header = 0x7f0a035b;
    public static final int media_actions = 0x7f0a035c;
    public static final int medical_condition_details = 0x7f0a035d;
    public static final int medical_license = 0x7f0a035e;
    public static final int medical_license_frame = 0x7f0a035f;
    public static final int medical_reports_container = 0x7f0a0360;
    public static final int medical_reports_title = 0x7f0a0361;
    public static final int medication_company = 0x7f0a0362;
    public static final int medication_company_title = 0x7f0a0363;
    public static final int medication_divider = 0x7f0a0364;
    public static final int medication_ingredients = 0x7f0a0365;
    public static final int medication_ingredients_title = 0x7f0a0366;
    public static final int medication_input = 0x7f0a0367;
    public static final int medication_title = 0x7f0a0368;
    public static final int medication_wrapper = 0x7f0a0369;
    public static final int medications_and_dosages_details = 0x7f0a036a;
    public static final int medications_container = 0x7f0a036b;
    public static final int medications_edt = 0x7f0a036c;
    public static final int medications_txt = 0x7f0a036d;
    public static final int medicine_company = 0x7f0a036e;
    public static final int medicine_ingredients = 0x7f0a036f;
    public static final int menu_items = 0x7f0a0370;
    public static final int menu_save = 0x7f0a0371;
    public static final int message = 0x7f0a0372;
    public static final int message_status = 0x7f0a0373;
    public static final int messages = 0x7f0a0374;
    public static final int messenger_send_button = 0x7f0a0375;
    public static final int middle = 0x7f0a0376;
    public static final int middle_divider = 0x7f0a0377;
    public static final int mini = 0x7f0a0378;
    public static final int minutes_txt = 0x7f0a0379;
    public static final int mode_day = 0x7f0a037a;
    public static final int mode_month = 0x7f0a037b;
    public static final int mode_selection = 0x7f0a037c;
    public static final int mode_spinner = 0x7f0a037d;
    public static final int mode_week = 0x7f0a037e;
    /**
     * Offset 895 (0x037f). month precedes month_bar, whose offset 896 gives 0x0380 after the carry
     * out of 0x7f.
     */
    public static final int month = 0x7f0a037f;
    public static final int month_bar = 0x7f0a0380;
    public static final int month_drop_select = 0x7f0a0381;
    public static final int month_grid = 0x7f0a0382;
    public static final int month_next = 0x7f0a0383;
    public static final int month_pager = 0x7f0a0384;
    public static final int month_previous = 0x7f0a0385;
    public static final int month_selector = 0x7f0a0386;
    public static final int mtrl_calendar_frame = 0x7f0a0387;
    public static final int mtrl_card_checked_layer_id = 0x7f0a0388;
    public static final int mtrl_child_content_container = 0x7f0a0389;
    public static final int mtrl_internal_children_alpha_tag = 0x7f0a038a;
    public static final int mtrl_picker_header = 0x7f0a038b;
    public static final int mtrl_picker_header_text = 0x7f0a038c;
    public static final int mtrl_picker_title_text = 0x7f0a038d;
    public static final int multiply = 0x7f0a038e;
    /**
     * Offset 911 (0x038f). name, nameTxt and name_container show the same ordering again: prefix
     * first, then capital 'T' (0x54), then '_' (0x5F).
     */
    public static final int name = 0x7f0a038f;
    public static final int nameTxt = 0x7f0a0390;
    public static final int name_container = 0x7f0a0391;
    public static final int name_divider = 0x7f0a0392;
    public static final int name_edt = 0x7f0a0393;
    public static final int name_img = 0x7f0a0394;
    public static final int name_input = 0x7f0a0395;
    public static final int name_txt = 0x7f0a0396;
    public static final int name_value = 0x7f0a0397;
    public static final int navigation_header_container = 0x7f0a0398;
    public static final int never = 0x7f0a0399;
    public static final int never_display = 0x7f0a039a;
    public static final int new_pwd_input = 0x7f0a039b;
    public static final int newsletter_checkbox = 0x7f0a039c;
    public static final int next_btn = 0x7f0a039d;
    public static final int next_img = 0x7f0a039e;
    public static final int noScroll = 0x7f0a039f;
    /**
     * Offset 928 (0x03a0). none precedes normal because at the third character 'n' < 'r'.
     */
    public static final int none = 0x7f0a03a0;
    public static final int normal = 0x7f0a03a1;
    public static final int note = 0x7f0a03a2;
    public static final int note_date = 0x7f0a03a3;
    public static final int notes = 0x7f0a03a4;
    public static final int notes_icon = 0x7f0a03a5;
    public static final int notes_input = 0x7f0a03a6;
    public static final int notes_title = 0x7f0a03a7;
    public static final int notes_wrapper = 0x7f0a03a8;
    public static final int notification_background = 0x7f0a03a9;
    public static final int notification_delete = 0x7f0a03aa;
    public static final int notification_image = 0x7f0a03ab;
    public static final int notification_main_column = 0x7f0a03ac;
    public static final int notification_main_column_container = 0x7f0a03ad;
    public static final int notification_next = 0x7f0a03ae;
    public static final int notification_prev = 0x7f0a03af;
    public static final int notifications_bottom = 0x7f0a03b0;
    public static final int notifications_list = 0x7f0a03b1;
    public static final int nps_view = 0x7f0a03b2;
    /**
     * Offset 947 (0x03b3). numRequestTest precedes numTest because 'R' < 'T'. Both precede
     * num_sessions_edt because capitals sort below '_'.
     */
    public static final int numRequestTest = 0x7f0a03b3;
    public static final int numTest = 0x7f0a03b4;
    public static final int num_sessions_edt = 0x7f0a03b5;
    public static final int off = 0x7f0a03b6;
    public static final int office_hour_title_txt = 0x7f0a03b7;
    public static final int office_hours_container = 0x7f0a03b8;
    public static final int office_hours_view = 0x7f0a03b9;
    /**
     * Offset 954 (0x03ba). ok and on are adjacent because 'k' < 'n'. The earlier off at 0x03b6
     * sorts before them because 'f' < 'k'.
     */
    public static final int ok = 0x7f0a03ba;
    public static final int on = 0x7f0a03bb;
    public static final int onboard_desc = 0x7f0a03bc;
    public static final int onboard_image = 0x7f0a03bd;
    public static final int onboard_title = 0x7f0a03be;
    public static final int open_graph = 0x7f0a03bf;
    public static final int operating_hours_txt = 0x7f0a03c0;
    public static final int options_grid = 0x7f0a03c1;
    public static final int order = 0x7f0a03c2;
    public static final int order_container = 0x7f0a03c3;
    public static final int order_divider = 0x7f0a03c4;
    public static final int order_id_content = 0x7f0a03c5;
    public static final int order_id_title = 0x7f0a03c6;
    public static final int order_txt = 0x7f0a03c7;
    public static final int order_view = 0x7f0a03c8;
    public static final int orders_container = 0x7f0a03c9;
    public static final int other_allergies_details = 0x7f0a03ca;
    public static final int other_allergies_group = 0x7f0a03cb;
    public static final int other_medical_treatment_details = 0x7f0a03cc;
    public static final int other_reason = 0x7f0a03cd;
    public static final int other_reason_container = 0x7f0a03ce;
    public static final int other_reason_divider_top = 0x7f0a03cf;
    public static final int outline = 0x7f0a03d0;
    public static final int package_container = 0x7f0a03d1;
    public static final int package_content = 0x7f0a03d2;
    public static final int package_description = 0x7f0a03d3;
    public static final int package_description_edt = 0x7f0a03d4;
    public static final int package_label = 0x7f0a03d5;
    public static final int package_name = 0x7f0a03d6;
    public static final int package_name_edt = 0x7f0a03d7;
    public static final int package_price = 0x7f0a03d8;
    public static final int package_price_currency = 0x7f0a03d9;
    public static final int package_price_sessions = 0x7f0a03da;
    public static final int package_selector = 0x7f0a03db;
    public static final int package_separator = 0x7f0a03dc;
    public static final int package_title = 0x7f0a03dd;
    public static final int package_value = 0x7f0a03de;
    public static final int packages_container = 0x7f0a03df;
    public static final int packages_session_description_txt = 0x7f0a03e0;
    public static final int packages_session_ic = 0x7f0a03e1;
    public static final int packages_session_txt = 0x7f0a03e2;
    /**
     * Offset 995 (0x03e3). packed follows packages_session_txt because "packe" > "packa".
     */
    public static final int packed = 0x7f0a03e3;
    public static final int page = 0x7f0a03e4;
    public static final int pager = 0x7f0a03e5;
    public static final int pair_setting_txt = 0x7f0a03e6;
    public static final int parallax = 0x7f0a03e7;
    /**
     * Offset 1000 (0x03e8), so the thousandth field after ALT lands at 0x7f0a03e8.
     */
    public static final int parent = 0x7f0a03e8;
    public static final int parentPanel = 0x7f0a03e9;
    public static final int parentRelative = 0x7f0a03ea;
    public static final int parent_matrix = 0x7f0a03eb;
    public static final int password_input = 0x7f0a03ec;
    public static final int password_toggle = 0x7f0a03ed;
    public static final int path = 0x7f0a03ee;
    public static final int pathRelative = 0x7f0a03ef;
    public static final int patient_location = 0x7f0a03f0;
    public static final int patient_name = 0x7f0a03f1;
    public static final int patient_packages = 0x7f0a03f2;
    public static final int pay_btn = 0x7f0a03f3;
    public static final int pay_prescription_btn = 0x7f0a03f4;
    public static final int payment_auth_web_view_toolbar = 0x7f0a03f5;
    public static final int payment_checkbox = 0x7f0a03f6;
    public static final int payment_content = 0x7f0a03f7;
    public static final int payment_details_card_lbl = 0x7f0a03f8;
    public static final int payment_details_cvv_lbl = 0x7f0a03f9;
    public static final int payment_details_expiry_lbl = 0x7f0a03fa;
    public static final int payment_details_name = 0x7f0a03fb;
    public static final int payment_history_list = 0x7f0a03fc;
    public static final int payment_icon = 0x7f0a03fd;
    public static final int payment_images = 0x7f0a03fe;
    public static final int payment_methods_add_card = 0x7f0a03ff;
    /**
     * Offset 1024 (0x0400). The carry into the third hex digit changes nothing: the value is still
     * one more than payment_methods_add_card just above.
     */
    public static final int payment_methods_add_fpx = 0x7f0a0400;
    public static final int payment_methods_listview = 0x7f0a0401;
    public static final int payment_methods_progress_bar = 0x7f0a0402;
    public static final int payment_methods_recycler = 0x7f0a0403;
    public static final int payment_methods_toolbar = 0x7f0a0404;
    public static final int payment_name = 0x7f0a0405;
    public static final int payments_container = 0x7f0a0406;
    public static final int payments_ic = 0x7f0a0407;
    public static final int payments_txt = 0x7f0a0408;
    public static final int peekHeight = 0x7f0a0409;
    public static final int percent = 0x7f0a040a;
    public static final int personal_notes = 0x7f0a040b;
    public static final int personal_profile_container = 0x7f0a040c;
    public static final int personal_profile_ic = 0x7f0a040d;
    public static final int personal_profile_txt = 0x7f0a040e;
    public static final int phone_call_btn = 0x7f0a040f;
    public static final int phone_code_edt = 0x7f0a0410;
    public static final int phone_code_value_txt = 0x7f0a0411;
    public static final int phone_codes_spinner = 0x7f0a0412;
    public static final int phone_container = 0x7f0a0413;
    public static final int phone_edt = 0x7f0a0414;
    public static final int phone_img = 0x7f0a0415;
    public static final int phone_number = 0x7f0a0416;
    public static final int phone_number_edt = 0x7f0a0417;
    public static final int phone_number_explain = 0x7f0a0418;
    public static final int phone_number_title = 0x7f0a0419;
    public static final int phone_title_txt = 0x7f0a041a;
    public static final int phone_value_edt = 0x7f0a041b;
    public static final int pick_up_container = 0x7f0a041c;
    public static final int pick_up_radio_btn = 0x7f0a041d;
    public static final int pick_up_spinner = 0x7f0a041e;
    public static final int picker = 0x7f0a041f;
    /**
     * Offset 1056 (0x0420). pin sorts after picker because "pin" > "pic" ('n' > 'c').
     */
    public static final int pin = 0x7f0a0420;
    public static final int position = 0x7f0a0421;
    public static final int postEditor = 0x7f0a0422;
    public static final int postLayout = 0x7f0a0423;
    public static final int post_content_wrapper = 0x7f0a0424;
    public static final int postal_code_edt = 0x7f0a0425;
    public static final int postal_code_title_txt = 0x7f0a0426;
    public static final int precall_message_btn = 0x7f0a0427;
    public static final int prescription_container = 0x7f0a0428;
    public static final int prescription_content = 0x7f0a0429;
    public static final int prescription_divider = 0x7f0a042a;
    public static final int prescription_fee_check_divider = 0x7f0a042b;
    public static final int prescription_id_title_txt = 0x7f0a042c;
    public static final int prescription_id_value_txt = 0x7f0a042d;
    public static final int prescription_layout = 0x7f0a042e;
    public static final int prescription_notice_txt = 0x7f0a042f;
    public static final int prescription_price_title_txt = 0x7f0a0430;
    public static final int prescription_price_value_txt = 0x7f0a0431;
    public static final int prescription_purchased_title_txt = 0x7f0a0432;
    public static final int prescription_purchased_value_txt = 0x7f0a0433;
    public static final int prescription_reference_notice_txt = 0x7f0a0434;
    public static final int prescription_state_container = 0x7f0a0435;
    public static final int prescription_state_txt = 0x7f0a0436;
    public static final int prescription_title = 0x7f0a0437;
    public static final int preview_img = 0x7f0a0438;
    public static final int price = 0x7f0a0439;
    public static final int price_container = 0x7f0a043a;
    public static final int price_divider = 0x7f0a043b;
    public static final int price_edt = 0x7f0a043c;
    public static final int price_img = 0x7f0a043d;
    public static final int price_txt = 0x7f0a043e;
    public static final int price_value = 0x7f0a043f;
    public static final int privacy_setting = 0x7f0a0440;
    public static final int professional_info_container = 0x7f0a0441;
    public static final int professional_info_ic = 0x7f0a0442;
    public static final int professional_info_txt = 0x7f0a0443;
    public static final int profile_container = 0x7f0a0444;
    public static final int profile_list = 0x7f0a0445;
    public static final int profile_settings_container = 0x7f0a0446;
    public static final int profile_settings_ic = 0x7f0a0447;
    public static final int profile_settings_txt = 0x7f0a0448;
    /**
     * Offset 1097 (0x0449). The run progress, progressBar, progress_bar, progress_bar_as,
     * progress_circular holds 0x0449 to 0x044d in that order. 'B' sorts before '_', and "bar"
     * before "circular".
     */
    public static final int progress = 0x7f0a0449;
    public static final int progressBar = 0x7f0a044a;
    public static final int progress_bar = 0x7f0a044b;
    public static final int progress_bar_as = 0x7f0a044c;
    public static final int progress_circular = 0x7f0a044d;
    public static final int progress_horizontal = 0x7f0a044e;
    public static final int promo_container = 0x7f0a044f;
    public static final int promo_divider = 0x7f0a0450;
    public static final int promo_edt = 0x7f0a0451;
    public static final int promo_title_txt = 0x7f0a0452;
    public static final int provider_name = 0x7f0a0453;
    public static final int provider_title = 0x7f0a0454;
    public static final int publisher_frame = 0x7f0a0455;
    public static final int pull_event_list = 0x7f0a0456;
    public static final int pull_more_hint_txt = 0x7f0a0457;
    public static final int purchase_history_container = 0x7f0a0458;
    public static final int purchase_history_ic = 0x7f0a0459;
    public static final int purchase_history_txt = 0x7f0a045a;
    public static final int qualification_container = 0x7f0a045b;
    public static final int qualification_divider = 0x7f0a045c;
    public static final int qualification_edt = 0x7f0a045d;
    public static final int qualification_img = 0x7f0a045e;
    public static final int quantity = 0x7f0a045f;
    public static final int quantity_input = 0x7f0a0460;
    public static final int quantity_title = 0x7f0a0461;
    public static final int quantity_wrapper = 0x7f0a0462;
    /**
     * Offset 1123 (0x0463). radio follows quantity_wrapper because 'r' > 'q'. Moving to a new
     * first letter does not reset or skip any value.
     */
    public static final int radio = 0x7f0a0463;
    public static final int rating_container = 0x7f0a0464;
    public static final int ratio = 0x7f0a0465;
    public static final int reason = 0x7f0a0466;
    public static final int reason_busy = 0x7f0a0467;
    public static final int reason_container = 0x7f0a0468;
    public static final int reason_divider = 0x7f0a0469;
    public static final int reason_edt = 0x7f0a046a;
    public static final int reason_label = 0x7f0a046b;
    public static final int reason_not_available = 0x7f0a046c;
    public static final int reason_title_txt = 0x7f0a046d;
    public static final int reason_txt = 0x7f0a046e;
    public static final int reason_value = 0x7f0a046f;
    public static final int reasons_container = 0x7f0a0470;
    public static final int recipient_title_txt = 0x7f0a0471;
    public static final int recipient_value_txt = 0x7f0a0472;
    public static final int rectangles = 0x7f0a0473;
    public static final int referral_actions_container = 0x7f0a0474;
    public static final int referral_bottom_divider = 0x7f0a0475;
    public static final int referral_container = 0x7f0a0476;
    public static final int referral_layout = 0x7f0a0477;
    public static final int referral_letter_btn = 0x7f0a0478;
    public static final int referral_message_txt = 0x7f0a0479;
    public static final int referral_reason_txt = 0x7f0a047a;
    public static final int referral_title_divider = 0x7f0a047b;
    public static final int referral_title_txt = 0x7f0a047c;
    public static final int relationship_edt = 0x7f0a047d;
    public static final int relationship_spinner = 0x7f0a047e;
    public static final int relationship_txt = 0x7f0a047f;
    public static final int remarks_edt = 0x7f0a0480;
    public static final int remove_btn = 0x7f0a0481;
    public static final int remove_container = 0x7f0a0482;
    public static final int remove_divider = 0x7f0a0483;
    public static final int remove_txt = 0x7f0a0484;
    /**
     * Offset 1157 (0x0485). requestDelayTime precedes requests_list because 'D' < 's'. This holds
     * even though "request" and "requests" share seven letters.
     */
    public static final int requestDelayTime = 0x7f0a0485;
    public static final int requests_list = 0x7f0a0486;
    public static final int resend_confirmation = 0x7f0a0487;
    public static final int resend_confirmation_title = 0x7f0a0488;
    public static final int resend_txt = 0x7f0a0489;
    public static final int reset_btn = 0x7f0a048a;
    public static final int reset_pw = 0x7f0a048b;
    public static final int reset_pwd_description = 0x7f0a048c;
    public static final int results_list = 0x7f0a048d;
    public static final int reverseSawtooth = 0x7f0a048e;
    public static final int right = 0x7f0a048f;
    public static final int right_divider = 0x7f0a0490;
    public static final int right_icon = 0x7f0a0491;
    public static final int right_side = 0x7f0a0492;
    /**
     * Offset 1171 (0x0493). ringTextView follows right_side because "rin" > "rig" ('n' > 'g').
     */
    public static final int ringTextView = 0x7f0a0493;
    public static final int ringmd_logo = 0x7f0a0494;
    public static final int role_container = 0x7f0a0495;
    public static final int role_img = 0x7f0a0496;
    public static final int role_spinner = 0x7f0a0497;
    public static final int role_title_txt = 0x7f0a0498;
    public static final int role_txt = 0x7f0a0499;
    public static final int rounded = 0x7f0a049a;
    public static final int route_of_admin = 0x7f0a049b;
    public static final int route_of_admin_input = 0x7f0a049c;
    public static final int route_of_admin_specify = 0x7f0a049d;
    public static final int route_of_admin_spinner = 0x7f0a049e;
    public static final int route_of_admin_title = 0x7f0a049f;
    public static final int route_of_admin_wrapper = 0x7f0a04a0;
    /**
     * Offset 1185 (0x04a1). runRequestTestBtn precedes runTest because 'R' < 'T'. This mirrors the
     * numRequestTest and numTest pair at 0x03b3.
     */
    public static final int runRequestTestBtn = 0x7f0a04a1;
    public static final int runTest = 0x7f0a04a2;
    public static final int rv_shipping_methods_ssmw = 0x7f0a04a3;
    public static final int satellite = 0x7f0a04a4;
    public static final int save = 0x7f0a04a5;
    public static final int save_btn = 0x7f0a04a6;
    public static final int save_close_btn = 0x7f0a04a7;
    public static final int save_image_matrix = 0x7f0a04a8;
    public static final int save_info_txt = 0x7f0a04a9;
    public static final int save_location = 0x7f0a04aa;
    public static final int save_non_transition_alpha = 0x7f0a04ab;
    public static final int save_scale_type = 0x7f0a04ac;
    public static final int sawtooth = 0x7f0a04ad;
    public static final int scale = 0x7f0a04ae;
    public static final int scan_btn = 0x7f0a04af;
    public static final int scan_hint = 0x7f0a04b0;
    public static final int scanning_container = 0x7f0a04b1;
    public static final int scanning_progressBar = 0x7f0a04b2;
    public static final int schedule_another = 0x7f0a04b3;
    public static final int schedule_btn = 0x7f0a04b4;
    public static final int schedule_desc = 0x7f0a04b5;
    public static final int schedule_image = 0x7f0a04b6;
    public static final int schedule_title = 0x7f0a04b7;
    public static final int screen = 0x7f0a04b8;
    public static final int scroll = 0x7f0a04b9;
    public static final int scrollIndicatorDown = 0x7f0a04ba;
    public static final int scrollIndicatorUp = 0x7f0a04bb;
    /**
     * Offset 1212 (0x04bc). scrollView, scroll_view and scrollable run 0x04bc to 0x04be. After the
     * same stem, 'V' (0x56), then '_' (0x5F), then 'a' (0x61) decide the order.
     */
    public static final int scrollView = 0x7f0a04bc;
    public static final int scroll_view = 0x7f0a04bd;
    public static final int scrollable = 0x7f0a04be;
    public static final int searchTerm = 0x7f0a04bf;
    public static final int search_badge = 0x7f0a04c0;
    public static final int search_bar = 0x7f0a04c1;
    public static final int search_button = 0x7f0a04c2;
    public static final int search_close_btn = 0x7f0a04c3;
    public static final int search_edit_frame = 0x7f0a04c4;
    public static final int search_go_btn = 0x7f0a04c5;
    public static final int search_mag_icon = 0x7f0a04c6;
    public static final int search_plate = 0x7f0a04c7;
    public static final int search_src_text = 0x7f0a04c8;
    public static final int search_test_container = 0x7f0a04c9;
    public static final int search_voice_btn = 0x7f0a04ca;
    public static final int second_row_layout = 0x7f0a04cb;
    public static final int seconds_left = 0x7f0a04cc;
    public static final int select_dialog_listview = 0x7f0a04cd;
    public static final int select_doctor = 0x7f0a04ce;
    public static final int select_img = 0x7f0a04cf;
    public static final int select_payment_txt = 0x7f0a04d0;
    public static final int select_reason_divider = 0x7f0a04d1;
    public static final int select_reason_divider_top = 0x7f0a04d2;
    public static final int select_reason_et = 0x7f0a04d3;
    public static final int select_reason_lbl = 0x7f0a04d4;
    public static final int select_shipping_method_widget = 0x7f0a04d5;
    public static final int selected = 0x7f0a04d6;
    public static final int session = 0x7f0a04d7;
    public static final int session_label = 0x7f0a04d8;
    public static final int session_packages_container = 0x7f0a04d9;
    public static final int session_value = 0x7f0a04da;
    public static final int settings_container = 0x7f0a04db;
    public static final int setup_instruction = 0x7f0a04dc;
    public static final int setup_instruction_container = 0x7f0a04dd;
    public static final int sharing_data_checkbox = 0x7f0a04de;
    public static final int shipping_flow_viewpager = 0x7f0a04df;
    public static final int shipping_info_widget = 0x7f0a04e0;
    public static final int shortcut = 0x7f0a04e1;
    public static final int showCustom = 0x7f0a04e2;
    public static final int showHome = 0x7f0a04e3;
    public static final int showTitle = 0x7f0a04e4;
    public static final int sign_up_btn = 0x7f0a04e5;
    public static final int sin = 0x7f0a04e6;
    public static final int skipCollapsed = 0x7f0a04e7;
    public static final int skip_hint = 0x7f0a04e8;
    public static final int skip_txt = 0x7f0a04e9;
    public static final int sleep_container = 0x7f0a04ea;
    public static final int sleep_description = 0x7f0a04eb;
    public static final int sleep_img = 0x7f0a04ec;
    public static final int sleep_value_container = 0x7f0a04ed;
    public static final int slide = 0x7f0a04ee;
    /**
     * Offset 1263 (0x04ef). slot_0, slot_1 and slot_2 hold 0x04ef, 0x04f0 and 0x04f1. They come
     * before slot_icon because digits 0x30–0x32 are below 'i'. Here the suffix does equal the
     * offset minus 1263.
     */
    public static final int slot_0 = 0x7f0a04ef;
    public static final int slot_1 = 0x7f0a04f0;
    public static final int slot_2 = 0x7f0a04f1;
    public static final int slot_icon = 0x7f0a04f2;
    public static final int slot_text = 0x7f0a04f3;
    public static final int small = 0x7f0a04f4;
    public static final int smallLabel = 0x7f0a04f5;
    public static final int smoking_details = 0x7f0a04f6;
    public static final int smoking_frequency = 0x7f0a04f7;
    public static final int sms_notifications_setting = 0x7f0a04f8;
    public static final int snackbar_action = 0x7f0a04f9;
    public static final int snackbar_text = 0x7f0a04fa;
    public static final int snap = 0x7f0a04fb;
    public static final int snapMargins = 0x7f0a04fc;
    /**
     * Offset 1277 (0x04fd). The three sort_ names run alphabetical_asc, alphabetical_desc, recent,
     * because "asc" < "desc" and 'a' < 'r'.
     */
    public static final int sort_alphabetical_asc = 0x7f0a04fd;
    public static final int sort_alphabetical_desc = 0x7f0a04fe;
    public static final int sort_recent = 0x7f0a04ff;
    public static final int sourceview = 0x7f0a0500;
    public static final int sourceview_content = 0x7f0a0501;
    public static final int sourceview_horizontal_divider = 0x7f0a0502;
    public static final int sourceview_title = 0x7f0a0503;
    public static final int spacer = 0x7f0a0504;
    public static final int specialties_frame = 0x7f0a0505;
    public static final int specialties_list = 0x7f0a0506;
    public static final int specialty = 0x7f0a0507;
    public static final int specialtyTxt = 0x7f0a0508;
    public static final int specialty_value = 0x7f0a0509;
    public static final int spinner_year = 0x7f0a050a;
    public static final int spline = 0x7f0a050b;
    public static final int split_action_bar = 0x7f0a050c;
    public static final int spread = 0x7f0a050d;
    public static final int spread_inside = 0x7f0a050e;
    /**
     * Offset 1295 (0x050f). square comes before src_atop because "sq" < "sr".
     */
    public static final int square = 0x7f0a050f;
    public static final int src_atop = 0x7f0a0510;
    public static final int src_in = 0x7f0a0511;
    public static final int src_over = 0x7f0a0512;
    public static final int standard = 0x7f0a0513;
    /**
     * Offset 1300 (0x0514). start, startHorizontal, startVertical and start_btn run 0x0514 to
     * 0x0517. The capitals 'H' and 'V' precede '_'.
     */
    public static final int start = 0x7f0a0514;
    public static final int startHorizontal = 0x7f0a0515;
    public static final int startVertical = 0x7f0a0516;
    public static final int start_btn = 0x7f0a0517;
    public static final int start_day_edt = 0x7f0a0518;
    public static final int start_desc = 0x7f0a0519;
    public static final int start_image = 0x7f0a051a;
    public static final int start_the_call_btn = 0x7f0a051b;
    public static final int start_title = 0x7f0a051c;
    public static final int state_container = 0x7f0a051d;
    public static final int state_divider = 0x7f0a051e;
    public static final int state_edt = 0x7f0a051f;
    public static final int state_img = 0x7f0a0520;
    public static final int state_title_txt = 0x7f0a0521;
    public static final int state_txt = 0x7f0a0522;
    public static final int state_value_txt = 0x7f0a0523;
    public static final int states_spinner = 0x7f0a0524;
    public static final int staticLayout = 0x7f0a0525;
    public static final int staticPostLayout = 0x7f0a0526;
    public static final int status = 0x7f0a0527;
    public static final int status_action_btn = 0x7f0a0528;
    public static final int status_bar_latest_event_content = 0x7f0a0529;
    public static final int status_container = 0x7f0a052a;
    public static final int status_txt = 0x7f0a052b;
    public static final int steps_container = 0x7f0a052c;
    public static final int steps_description = 0x7f0a052d;
    public static final int steps_img = 0x7f0a052e;
    public static final int steps_txt = 0x7f0a052f;
    public static final int stop = 0x7f0a0530;
    public static final int stop_reason = 0x7f0a0531;
    public static final int stretch = 0x7f0a0532;
    public static final int sub_details = 0x7f0a0533;
    public static final int sub_menu_container = 0x7f0a0534;
    public static final int submenuarrow = 0x7f0a0535;
    public static final int submit = 0x7f0a0536;
    public static final int submit_area = 0x7f0a0537;
    public static final int submit_btn = 0x7f0a0538;
    public static final int subscriber_frame = 0x7f0a0539;
    public static final int substantial_trauma_details = 0x7f0a053a;
    public static final int substantial_trauma_group = 0x7f0a053b;
    public static final int suggestion_txt = 0x7f0a053c;
    public static final int summary = 0x7f0a053d;
    public static final int summary_container = 0x7f0a053e;
    public static final int summary_divider = 0x7f0a053f;
    public static final int summary_title = 0x7f0a0540;
    public static final int support_container = 0x7f0a0541;
    public static final int support_txt = 0x7f0a0542;
    public static final int surgeries_details = 0x7f0a0543;
    public static final int surgeries_group = 0x7f0a0544;
    public static final int swift_code = 0x7f0a0545;
    public static final int swipeRefreshLayout = 0x7f0a0546;
    public static final int switch_view = 0x7f0a0547;
    public static final int symptom_text = 0x7f0a0548;
    public static final int sync_container = 0x7f0a0549;
    public static final int sync_divider = 0x7f0a054a;
    public static final int sync_img = 0x7f0a054b;
    public static final int sync_txt = 0x7f0a054c;
    /**
     * Offset 1357 (0x054d). tab and tabMode precede tag_accessibility_actions because at the third
     * character 'b' < 'g'.
     */
    public static final int tab = 0x7f0a054d;
    public static final int tabMode = 0x7f0a054e;
    public static final int tag_accessibility_actions = 0x7f0a054f;
    public static final int tag_accessibility_clickable_spans = 0x7f0a0550;
    public static final int tag_accessibility_heading = 0x7f0a0551;
    public static final int tag_accessibility_pane_title = 0x7f0a0552;
    public static final int tag_screen_reader_focusable = 0x7f0a0553;
    public static final int tag_transition_group = 0x7f0a0554;
    public static final int tag_unhandled_key_event_manager = 0x7f0a0555;
    public static final int tag_unhandled_key_listeners = 0x7f0a0556;
    public static final int tap_to_share = 0x7f0a0557;
    public static final int tax_container = 0x7f0a0558;
    public static final int tax_divider = 0x7f0a0559;
    public static final int tax_img = 0x7f0a055a;
    public static final int tax_txt = 0x7f0a055b;
    public static final int tax_txt_title = 0x7f0a055c;
    public static final int temperature_container = 0x7f0a055d;
    public static final int temperature_description = 0x7f0a055e;
    public static final int temperature_img = 0x7f0a055f;
    public static final int temperature_top_divider = 0x7f0a0560;
    public static final int temperature_txt = 0x7f0a0561;
    public static final int temperature_unit = 0x7f0a0562;
    public static final int temperature_unit_txt = 0x7f0a0563;
    public static final int temperature_value_container = 0x7f0a0564;
    public static final int terms_setting = 0x7f0a0565;
    public static final int terrain = 0x7f0a0566;
    public static final int test_network_bar = 0x7f0a0567;
    public static final int test_network_container = 0x7f0a0568;
    public static final int test_network_frame = 0x7f0a0569;
    public static final int testing_bottom_bar = 0x7f0a056a;
    /**
     * Offset 1387 (0x056b). text, text2, textEnd, textSpacerNoButtons, textSpacerNoTitle,
     * textStart, text_input_end_icon and textinput_counter follow raw code order after "text".
     * That order is '2', then 'E', then 'S', then '_', then 'i'.
     */
    public static final int text = 0x7f0a056b;
    public static final int text2 = 0x7f0a056c;
    public static final int textEnd = 0x7f0a056d;
    public static final int textSpacerNoButtons = 0x7f0a056e;
    public static final int textSpacerNoTitle = 0x7f0a056f;
    public static final int textStart = 0x7f0a0570;
    public static final int text_input_end_icon = 0x7f0a0571;
    public static final int text_input_start_icon = 0x7f0a0572;
    /**
     * Offset 1395 (0x0573). textinput_ names come after text_input_ names because 'i' (0x69) is
     * above '_' (0x5F), even though both spellings share the same letters.
     */
    public static final int textinput_counter = 0x7f0a0573;
    public static final int textinput_error = 0x7f0a0574;
    public static final int textinput_helper_text = 0x7f0a0575;
    public static final int thanks_container = 0x7f0a0576;
    public static final int thanks_description_txt = 0x7f0a0577;
    public static final int thanks_img = 0x7f0a0578;
    public static final int threaten_allergies_details = 0x7f0a0579;
    public static final int threaten_allergies_group = 0x7f0a057a;
    public static final int time = 0x7f0a057b;
    public static final int time_edt = 0x7f0a057c;
    public static final int time_slot_picker = 0x7f0a057d;
    public static final int time_slot_txt = 0x7f0a057e;
    public static final int time_slots = 0x7f0a057f;
    public static final int time_slots_container = 0x7f0a0580;
    public static final int time_slots_list = 0x7f0a0581;
    public static final int time_title_txt = 0x7f0a0582;
    public static final int time_txt = 0x7f0a0583;
    public static final int time_value = 0x7f0a0584;
    public static final int time_value_txt = 0x7f0a0585;
    public static final int time_warning = 0x7f0a0586;
    public static final int time_warning_divider = 0x7f0a0587;
    /**
     * Offset 1416 (0x0588). title, title1, title2, titleDividerNoCustom and title_avatar show
     * digits, then capitals, then underscore, in ascending character code.
     */
    public static final int title = 0x7f0a0588;
    public static final int title1 = 0x7f0a0589;
    public static final int title2 = 0x7f0a058a;
    public static final int titleDividerNoCustom = 0x7f0a058b;
    public static final int title_avatar = 0x7f0a058c;
    public static final int title_edt = 0x7f0a058d;
    public static final int title_hint = 0x7f0a058e;
    public static final int title_img = 0x7f0a058f;
    public static final int title_providers = 0x7f0a0590;
    public static final int title_request_accepted = 0x7f0a0591;
    public static final int title_template = 0x7f0a0592;
    public static final int title_txt = 0x7f0a0593;
    public static final int tl_add_source_card_number_ml = 0x7f0a0594;
    public static final int tl_add_source_cvc_ml = 0x7f0a0595;
    public static final int tl_add_source_expiry_ml = 0x7f0a0596;
    public static final int tl_add_source_postal_ml = 0x7f0a0597;
    /**
     * Offset 1432 (0x0598). address_line1 precedes address_line2 because '1' < '2'. Both follow
     * the add_source names because '_' (0x5F) is below 'r'.
     */
    public static final int tl_address_line1_aaw = 0x7f0a0598;
    public static final int tl_address_line2_aaw = 0x7f0a0599;
    public static final int tl_city_aaw = 0x7f0a059a;
    public static final int tl_country_cat = 0x7f0a059b;
    public static final int tl_name_aaw = 0x7f0a059c;
    public static final int tl_phone_number_aaw = 0x7f0a059d;
    public static final int tl_postal_code_aaw = 0x7f0a059e;
    public static final int tl_state_aaw = 0x7f0a059f;
    public static final int toggle = 0x7f0a05a0;
    public static final int toolbar = 0x7f0a05a1;
    public static final int toolbar_as = 0x7f0a05a2;
    public static final int toolbar_title = 0x7f0a05a3;
    public static final int toolbar_wrapper = 0x7f0a05a4;
    public static final int top = 0x7f0a05a5;
    public static final int topPanel = 0x7f0a05a6;
    public static final int top_container = 0x7f0a05a7;
    public static final int top_divider = 0x7f0a05a8;
    public static final int top_txt1 = 0x7f0a05a9;
    public static final int top_txt2 = 0x7f0a05aa;
    public static final int top_up_btn = 0x7f0a05ab;
    public static final int topic = 0x7f0a05ac;
    public static final int touch_outside = 0x7f0a05ad;
    public static final int transitionToEnd = 0x7f0a05ae;
    public static final int transitionToStart = 0x7f0a05af;
    public static final int transition_current_scene = 0x7f0a05b0;
    public static final int transition_layout_save = 0x7f0a05b1;
    public static final int transition_position = 0x7f0a05b2;
    public static final int transition_scene_layoutid_cache = 0x7f0a05b3;
    public static final int transition_transform = 0x7f0a05b4;
    public static final int triangle = 0x7f0a05b5;
    public static final int turn_on_config = 0x7f0a05b6;
    public static final int tutorial_view = 0x7f0a05b7;
    /**
     * Offset 1464 (0x05b8). The three tv_ names sort amount, detail, label, and all come before
     * two_fa_edt because 'v' > 'w' is false. Here "tv" < "tw" since 'v' < 'w'.
     */
    public static final int tv_amount_smv = 0x7f0a05b8;
    public static final int tv_detail_smv = 0x7f0a05b9;
    public static final int tv_label_smv = 0x7f0a05ba;
    public static final int two_fa_edt = 0x7f0a05bb;
    public static final int txt_consultations = 0x7f0a05bc;
    public static final int txt_earnings = 0x7f0a05bd;
    public static final int txt_earnings_title = 0x7f0a05be;
    public static final int txt_empty = 0x7f0a05bf;
    public static final int txt_name = 0x7f0a05c0;
    public static final int txt_num_of_sessions_title = 0x7f0a05c1;
    public static final int txt_select_documents = 0x7f0a05c2;
    public static final int txt_size = 0x7f0a05c3;
    public static final int txt_title = 0x7f0a05c4;
    public static final int type = 0x7f0a05c5;
    public static final int type_offline = 0x7f0a05c6;
    public static final int type_online = 0x7f0a05c7;
    public static final int type_value = 0x7f0a05c8;
    public static final int types_container = 0x7f0a05c9;
    public static final int typingDelayTime = 0x7f0a05ca;
    /**
     * Offset 1483 (0x05cb). unchecked follows typingDelayTime because 'u' > 't'. Then uniform and
     * the unit_ names follow, since "unc" < "uni".
     */
    public static final int unchecked = 0x7f0a05cb;
    public static final int uniform = 0x7f0a05cc;
    public static final int unit_centigrade = 0x7f0a05cd;
    public static final int unit_edt = 0x7f0a05ce;
    public static final int unit_fahrenheit = 0x7f0a05cf;
    public static final int unit_km = 0x7f0a05d0;
    public static final int unit_miles = 0x7f0a05d1;
    public static final int unit_title_txt = 0x7f0a05d2;
    public static final int units_input = 0x7f0a05d3;
    public static final int units_spinner = 0x7f0a05d4;
    public static final int units_wrapper = 0x7f0a05d5;
    /**
     * Offset 1494 (0x05d6). unknown sits after the units_ names because "unk" > "uni" ('k' > 'i').
     */
    public static final int unknown = 0x7f0a05d6;
    public static final int unlabeled = 0x7f0a05d7;
    public static final int unread_badge = 0x7f0a05d8;
    public static final int up = 0x7f0a05d9;
    public static final int update_profile_check_box = 0x7f0a05da;
    public static final int upgrade_container = 0x7f0a05db;
    public static final int upgrade_divider = 0x7f0a05dc;
    public static final int upgrade_txt = 0x7f0a05dd;
    public static final int upload_license_container = 0x7f0a05de;
    public static final int upload_license_img = 0x7f0a05df;
    public static final int upload_license_title_txt = 0x7f0a05e0;
    public static final int upload_passport_container = 0x7f0a05e1;
    public static final int upload_passport_img = 0x7f0a05e2;
    public static final int upload_passport_title_txt = 0x7f0a05e3;
    public static final int url = 0x7f0a05e4;
    public static final int useLogo = 0x7f0a05e5;
    public static final int user_avatar = 0x7f0a05e6;
    public static final int value_txt = 0x7f0a05e7;
    public static final int verification_documents = 0x7f0a05e8;
    public static final int verification_documents_hint = 0x7f0a05e9;
    public static final int verification_documents_title = 0x7f0a05ea;
    public static final int version_txt = 0x7f0a05eb;
    public static final int video_container = 0x7f0a05ec;
    public static final int video_view = 0x7f0a05ed;
    public static final int view_mc_btn = 0x7f0a05ee;
    public static final int view_offset_helper = 0x7f0a05ef;
    /**
     * Offset 1520 (0x05f0). visa and visible are adjacent: "visa" < "visi" because 'a' < 'i'.
     */
    public static final int visa = 0x7f0a05f0;
    public static final int visible = 0x7f0a05f1;
    public static final int wallet_mobile_number = 0x7f0a05f2;
    public static final int wallet_mobile_number_frame = 0x7f0a05f3;
    public static final int wallet_provider = 0x7f0a05f4;
    public static final int wallet_provider_frame = 0x7f0a05f5;
    public static final int warning_window = 0x7f0a05f6;
    public static final int wearable_container = 0x7f0a05f7;
    public static final int website_container = 0x7f0a05f8;
    public static final int website_divider = 0x7f0a05f9;
    public static final int website_edt = 0x7f0a05fa;
    public static final int website_img = 0x7f0a05fb;
    public static final int webview = 0x7f0a05fc;
    public static final int week = 0x7f0a05fd;
    public static final int weight_input = 0x7f0a05fe;
    public static final int weight_lbl = 0x7f0a05ff;
    public static final int weight_spinner = 0x7f0a0600;
    public static final int who_edt = 0x7f0a0601;
    public static final int who_txt = 0x7f0a0602;
    public static final int wide = 0x7f0a0603;
    public static final int widget_viewstub_as = 0x7f0a0604;
    /**
     * Offset 1541 (0x0605). withText precedes wrap because 'i' < 'r'. wrap then precedes
     * wrap_content by the prefix rule, giving 0x0606 and 0x0607.
     */
    public static final int withText = 0x7f0a0605;
    public static final int wrap = 0x7f0a0606;
    public static final int wrap_content = 0x7f0a0607;
    public static final int year_selector = 0x7f0a0608;
    /**
     * Last field, at offset 1545 (0x0609). Counting from offset 0 gives 1546 fields, and every
     * value from 0x7f0a0000 to 0x7f0a0609 is used exactly once with no gap.
     */
    public static final int youtube_fragment = 0x7f0a0609;
}
