/*
 * Holds named int constants, one per drawable image, and has no behaviour of its own. Callers read
 * the static fields directly. Each field is a compile-time constant, so javac copies its value
 * into every class that uses it, and changing a value here takes effect only after those classes
 * are recompiled. The fields run in strictly ascending order of value, so every value is distinct
 * and any two can sit together as case labels in one switch. Related images often get adjacent
 * values, as in the dark/light, black/gray/white and flag runs below.
 */
package com.lannelor.shared;

/**
 * Being abstract stops code from writing new R$drawable() directly, while the public constructor
 * still lets a subclass be created. Instances carry no state, because every field is static.
 */
public abstract class R$drawable {
    /**
     * The values are not contiguous. For example, account is 0x7f0800b8 and the next field is
     * 0x7f0800c9, so code must not reach a neighbouring image by adding one to a value.
     */
    public static final int account = 0x7f0800b8;
    public static final int arrow_use_position = 0x7f0800c9;
    public static final int auth_token = 0x7f0800cc;
    /**
     * Black, gray and white take three consecutive values, 0x7f0800d9, 0x7f0800da and 0x7f0800db.
     * The candle_chart and line_chart triplets follow the same black, gray, white pattern.
     */
    public static final int bar_chart_black = 0x7f0800d9;
    public static final int bar_chart_gray = 0x7f0800da;
    public static final int bar_chart_white = 0x7f0800db;
    public static final int baseline_phone_black = 0x7f0800dc;
    public static final int baseline_textsms_black = 0x7f0800dd;
    /**
     * The fields follow value order rather than name order. That is why alrafen_cell_bg
     * (0x7f0800ea) sits after the baseline_ entries instead of before arrow_use_position.
     */
    public static final int alrafen_cell_bg = 0x7f0800ea;
    public static final int button_background_nullifier = 0x7f08010c;
    public static final int button_minus = 0x7f08010d;
    public static final int button_plus = 0x7f08010e;
    public static final int buy_progress_gradient = 0x7f080111;
    public static final int candle_chart_black = 0x7f080117;
    public static final int candle_chart_gray = 0x7f080118;
    public static final int candle_chart_white = 0x7f080119;
    public static final int chart_periods_tab_bg = 0x7f080123;
    public static final int circle_bg = 0x7f08012f;
    public static final int cloud_checked_icon = 0x7f080140;
    public static final int config = 0x7f080156;
    public static final int configuration = 0x7f080158;
    public static final int curr_page = 0x7f08016b;
    public static final int design_password_eye = 0x7f080179;
    public static final int display = 0x7f08017d;
    public static final int expandable_list_item_selector = 0x7f080190;
    public static final int featurerequest = 0x7f080192;
    public static final int friend_referral = 0x7f08019d;
    public static final int frozen = 0x7f08019e;
    public static final int highlight_circle = 0x7f0801b3;
    public static final int highlight_rectangle = 0x7f0801b5;
    public static final int ib_icon = 0x7f0801c0;
    public static final int ib_key_icon = 0x7f0801c1;
    public static final int ibkey_pin_123_with_gap = 0x7f0801c9;
    public static final int ibkey_pin_abc_with_gap = 0x7f0801cb;
    public static final int ibkr_lite = 0x7f0801d4;
    public static final int ibkr_pro = 0x7f0801d6;
    public static final int ic_account = 0x7f0801da;
    public static final int ic_add_circled_cropped = 0x7f0801dc;
    public static final int ic_arrow_outward_24 = 0x7f0801e4;
    public static final int ic_atws_maintenance = 0x7f0801e9;
    /**
     * High, low and medium are likewise ordered by name rather than by level. They take
     * 0x7f0801eb, 0x7f0801ec and 0x7f0801ed.
     */
    public static final int ic_bars_high = 0x7f0801eb;
    public static final int ic_bars_low = 0x7f0801ec;
    public static final int ic_bars_medium = 0x7f0801ed;
    public static final int ic_bread = 0x7f0801f2;
    public static final int ic_car = 0x7f0801f5;
    public static final int ic_chart_bars_cropped = 0x7f0801fb;
    public static final int ic_clock_cropped = 0x7f080201;
    public static final int ic_crypto_plus_dark = 0x7f08020e;
    public static final int ic_crypto_plus_light = 0x7f08020f;
    public static final int ic_dairy = 0x7f080213;
    /**
     * ic_delayed (0x7f080215) and ic_delayed_frozen (0x7f080216) are separate images with their
     * own values. They are distinct from md_delayed and md_frozen further down, as well as from
     * ic_frozen and frozen.
     */
    public static final int ic_delayed = 0x7f080215;
    public static final int ic_delayed_frozen = 0x7f080216;
    public static final int ic_directed = 0x7f08021c;
    public static final int ic_donut_with_heart = 0x7f08021e;
    public static final int ic_electricity = 0x7f080223;
    public static final int ic_event_trader = 0x7f080224;
    /**
     * The 37 flag images form one unbroken run, from 0x7f08022e (australia) to 0x7f080252 (us).
     * Subtracting gives 0x24 = 36 steps, which means 37 entries. Their order is alphabetical by
     * name: ic_flag_eu falls between estonia and finland, and global falls between germany and
     * hong_kong.
     */
    public static final int ic_flag_australia = 0x7f08022e;
    public static final int ic_flag_austria = 0x7f08022f;
    public static final int ic_flag_belgium = 0x7f080230;
    public static final int ic_flag_brazil = 0x7f080231;
    public static final int ic_flag_canada = 0x7f080232;
    public static final int ic_flag_china = 0x7f080233;
    public static final int ic_flag_czech = 0x7f080234;
    public static final int ic_flag_denmark = 0x7f080235;
    public static final int ic_flag_estonia = 0x7f080236;
    public static final int ic_flag_eu = 0x7f080237;
    public static final int ic_flag_finland = 0x7f080238;
    public static final int ic_flag_france = 0x7f080239;
    public static final int ic_flag_germany = 0x7f08023a;
    public static final int ic_flag_global = 0x7f08023b;
    public static final int ic_flag_hong_kong = 0x7f08023c;
    public static final int ic_flag_hungary = 0x7f08023d;
    public static final int ic_flag_india = 0x7f08023e;
    public static final int ic_flag_israel = 0x7f08023f;
    public static final int ic_flag_italy = 0x7f080240;
    public static final int ic_flag_japan = 0x7f080241;
    public static final int ic_flag_latvia = 0x7f080242;
    public static final int ic_flag_lithuania = 0x7f080243;
    public static final int ic_flag_mexico = 0x7f080244;
    public static final int ic_flag_netherlands = 0x7f080245;
    public static final int ic_flag_norway = 0x7f080246;
    public static final int ic_flag_poland = 0x7f080247;
    public static final int ic_flag_portugal = 0x7f080248;
    public static final int ic_flag_russian_federation = 0x7f080249;
    public static final int ic_flag_singapore = 0x7f08024a;
    public static final int ic_flag_south_korea = 0x7f08024b;
    public static final int ic_flag_southafrica = 0x7f08024c;
    public static final int ic_flag_spain = 0x7f08024d;
    public static final int ic_flag_sweden = 0x7f08024e;
    public static final int ic_flag_switzerland = 0x7f08024f;
    public static final int ic_flag_taiwan = 0x7f080250;
    public static final int ic_flag_united_kingdom = 0x7f080251;
    public static final int ic_flag_us = 0x7f080252;
    /**
     * The three flight images are ordered by name, not by duration. 10h gets 0x7f080253, 2h gets
     * 0x7f080254 and 5h gets 0x7f080255, because "10h" sorts before "2h" as text.
     */
    public static final int ic_flight_10h = 0x7f080253;
    public static final int ic_flight_2h = 0x7f080254;
    public static final int ic_flight_5h = 0x7f080255;
    public static final int ic_frozen = 0x7f080258;
    public static final int ic_fruits_vegetables = 0x7f080259;
    public static final int ic_halted = 0x7f080265;
    public static final int ic_hsbc_link_img = 0x7f080269;
    public static final int ic_ibkey_binarycolor = 0x7f08026e;
    public static final int ic_impact_advanced_settings = 0x7f080279;
    public static final int ic_impact_award = 0x7f08027a;
    public static final int ic_impact_check_circled = 0x7f08027d;
    public static final int ic_impact_close_circled = 0x7f08027e;
    public static final int ic_impact_display = 0x7f080282;
    public static final int ic_impact_faq = 0x7f080286;
    public static final int ic_impact_feedback_like = 0x7f080288;
    public static final int ic_impact_global = 0x7f08028d;
    public static final int ic_impact_ib_key = 0x7f08028f;
    /**
     * Lite and pro each come in dark and light variants, filling four consecutive values from
     * 0x7f080290 to 0x7f080293. Code that picks by theme has to choose the matching field of the
     * pair.
     */
    public static final int ic_impact_ibkr_lite_dark = 0x7f080290;
    public static final int ic_impact_ibkr_lite_light = 0x7f080291;
    public static final int ic_impact_ibkr_pro_dark = 0x7f080292;
    public static final int ic_impact_ibkr_pro_light = 0x7f080293;
    public static final int ic_impact_keyboard_delete = 0x7f080296;
    public static final int ic_impact_localization = 0x7f080299;
    /**
     * Extended, overnight and regular take 0x7f08029f, 0x7f0802a0 and 0x7f0802a1. The order is
     * alphabetical, not the order of the trading day.
     */
    public static final int ic_impact_market_hours_extended = 0x7f08029f;
    public static final int ic_impact_market_hours_overnight = 0x7f0802a0;
    public static final int ic_impact_market_hours_regular = 0x7f0802a1;
    public static final int ic_impact_news = 0x7f0802a3;
    public static final int ic_impact_notifications = 0x7f0802a4;
    /**
     * The three order-type images take consecutive values, limit 0x7f0802aa, market 0x7f0802ab and
     * stop 0x7f0802ac.
     */
    public static final int ic_impact_order_type_limit = 0x7f0802aa;
    public static final int ic_impact_order_type_market = 0x7f0802ab;
    public static final int ic_impact_order_type_stop = 0x7f0802ac;
    public static final int ic_impact_pizza_slice = 0x7f0802af;
    /**
     * The four preferences images pair a full and a limited variant of financial and of impact, in
     * values 0x7f0802b7 to 0x7f0802ba.
     */
    public static final int ic_impact_preferences_financial = 0x7f0802b7;
    public static final int ic_impact_preferences_financial_limited = 0x7f0802b8;
    public static final int ic_impact_preferences_impact = 0x7f0802b9;
    public static final int ic_impact_preferences_impact_limited = 0x7f0802ba;
    public static final int ic_impact_privacy = 0x7f0802bb;
    public static final int ic_impact_security = 0x7f0802c3;
    /**
     * The four time-in-force images take consecutive values from 0x7f0802c7 (day) to 0x7f0802ca
     * (pax).
     */
    public static final int ic_impact_tif_day = 0x7f0802c7;
    public static final int ic_impact_tif_gtc = 0x7f0802c8;
    public static final int ic_impact_tif_ioc = 0x7f0802c9;
    public static final int ic_impact_tif_pax = 0x7f0802ca;
    public static final int ic_impact_user = 0x7f0802cd;
    public static final int ic_impact_user_settings = 0x7f0802ce;
    public static final int ic_info = 0x7f0802e0;
    /**
     * The helping, hurting and neutral images take 0x7f0802e3 to 0x7f0802e5 in alphabetical order.
     */
    public static final int ic_leaf_helping = 0x7f0802e3;
    public static final int ic_leaf_hurting = 0x7f0802e4;
    public static final int ic_leaf_neutral = 0x7f0802e5;
    public static final int ic_locked = 0x7f0802e7;
    /**
     * Four margin levels, 00 to 03, each have dark and light variants. That gives eight
     * consecutive values from 0x7f0802ef to 0x7f0802f6, with dark always one below light at each
     * level, for example 00_dark 0x7f0802ef and 00_light 0x7f0802f0.
     */
    public static final int ic_margin_00_dark = 0x7f0802ef;
    public static final int ic_margin_00_light = 0x7f0802f0;
    public static final int ic_margin_01_dark = 0x7f0802f1;
    public static final int ic_margin_01_light = 0x7f0802f2;
    public static final int ic_margin_02_dark = 0x7f0802f3;
    public static final int ic_margin_02_light = 0x7f0802f4;
    public static final int ic_margin_03_dark = 0x7f0802f5;
    public static final int ic_margin_03_light = 0x7f0802f6;
    /**
     * Unlike ic_delayed, ic_md_delayed begins a run of four consecutive values with the three
     * realtime images, from 0x7f0802f7 to 0x7f0802fa.
     */
    public static final int ic_md_delayed = 0x7f0802f7;
    public static final int ic_md_realtime_con = 0x7f0802f8;
    public static final int ic_md_realtime_level2 = 0x7f0802f9;
    public static final int ic_md_realtime_non = 0x7f0802fa;
    public static final int ic_meat = 0x7f0802fb;
    public static final int ic_minus_circled_cropped = 0x7f0802fd;
    public static final int ic_money_bag = 0x7f0802ff;
    public static final int ic_morning_expiration = 0x7f080300;
    public static final int ic_natural_gas = 0x7f080305;
    /**
     * Bulletin, dot and only take consecutive values 0x7f08030a to 0x7f08030c.
     */
    public static final int ic_notification_bell_bulletin = 0x7f08030a;
    public static final int ic_notification_bell_dot = 0x7f08030b;
    public static final int ic_notification_bell_only = 0x7f08030c;
    public static final int ic_permissioned = 0x7f080319;
    public static final int ic_pie_chart_l = 0x7f08031a;
    public static final int ic_scanner = 0x7f08032b;
    public static final int ic_search_cropped = 0x7f08032d;
    /**
     * Available, low-inventory and not-available each have a dark and a light image. That gives
     * six consecutive values from 0x7f080335 to 0x7f08033a, dark first in each pair.
     */
    public static final int ic_short_available_dark = 0x7f080335;
    public static final int ic_short_available_light = 0x7f080336;
    public static final int ic_short_lowinventory_dark = 0x7f080337;
    public static final int ic_short_lowinventory_light = 0x7f080338;
    public static final int ic_short_notavailable_dark = 0x7f080339;
    public static final int ic_short_notavailable_light = 0x7f08033a;
    public static final int ic_star_filled = 0x7f08033f;
    public static final int ic_star_outlined = 0x7f080340;
    public static final int ic_status_pending = 0x7f080344;
    public static final int ic_trade_settings = 0x7f08035a;
    public static final int ic_trading_assistant_notifications = 0x7f08035b;
    public static final int ic_trading_mode = 0x7f08035c;
    public static final int ic_value_exchange = 0x7f080365;
    public static final int ic_warning_icon = 0x7f080367;
    public static final int ic_zero_commissions = 0x7f080373;
    public static final int icon_calendar = 0x7f080374;
    /**
     * The icon_ asset-type images are not contiguous. Values 0x7f08037a, 0x7f08037f and 0x7f080380
     * fall inside the run but belong to none of these fields.
     */
    public static final int icon_cfd = 0x7f080376;
    public static final int icon_commodity = 0x7f080377;
    public static final int icon_forex = 0x7f080378;
    public static final int icon_futopt = 0x7f080379;
    public static final int icon_futures = 0x7f08037b;
    public static final int icon_index = 0x7f08037c;
    public static final int icon_opchain = 0x7f08037d;
    public static final int icon_option = 0x7f08037e;
    public static final int icon_stock = 0x7f080381;
    public static final int icon_warrant = 0x7f080382;
    public static final int impact_account_large_inverted = 0x7f080386;
    public static final int impact_card_small_transparent_shape = 0x7f0803a7;
    public static final int impact_expires_next_week_and_later = 0x7f0803b5;
    public static final int impact_expires_this_week = 0x7f0803b6;
    public static final int impact_flag = 0x7f0803b8;
    public static final int impact_no_settings = 0x7f0803c5;
    /**
     * The negative and positive leg images take 0x7f0803da and 0x7f0803db.
     */
    public static final int impact_quotes_leg_negative = 0x7f0803da;
    public static final int impact_quotes_leg_positive = 0x7f0803db;
    public static final int impact_toolbar_notification_account = 0x7f0803ed;
    public static final int impact_wheel_selected_item_shape = 0x7f0803f5;
    public static final int info_new = 0x7f0803f6;
    public static final int info_small = 0x7f0803f7;
    public static final int intro_highlight_background = 0x7f0803f9;
    public static final int line_chart_black = 0x7f0803fc;
    public static final int line_chart_gray = 0x7f0803fd;
    public static final int line_chart_white = 0x7f0803fe;
    public static final int localization = 0x7f080400;
    public static final int lock_ssl_01 = 0x7f080402;
    public static final int locked = 0x7f080405;
    public static final int logo_empty_company = 0x7f080408;
    /**
     * The md_ status images delayed, frozen and halted take 0x7f080428 to 0x7f08042a. They are
     * separate fields from ic_delayed, ic_frozen and ic_halted.
     */
    public static final int md_delayed = 0x7f080428;
    public static final int md_frozen = 0x7f080429;
    public static final int md_halted = 0x7f08042a;
    public static final int more_vert = 0x7f08043e;
    public static final int nav_menu_highlight_background = 0x7f080467;
    public static final int notifications = 0x7f08047a;
    public static final int oe_drop_down_popup_selection_bg = 0x7f080480;
    public static final int options_wizard = 0x7f080485;
    /**
     * The normal cell background (0x7f08048b) and its error variant (0x7f08048c) are adjacent.
     * Switching between them means choosing the other field, not computing a new value.
     */
    public static final int order_conditions_input_cell_background = 0x7f08048b;
    public static final int order_conditions_input_cell_background_error = 0x7f08048c;
    public static final int other_page = 0x7f080498;
    public static final int outside_rth = 0x7f080499;
    public static final int person = 0x7f0804ab;
    public static final int person_group = 0x7f0804ac;
    public static final int phys_delivery = 0x7f0804ad;
    public static final int price_mgmt_algo_18 = 0x7f0804b8;
    public static final int round_check_circle_white = 0x7f0804d2;
    public static final int search = 0x7f0804da;
    public static final int seek_thumb = 0x7f0804db;
    public static final int selector_alrafen_order_price_light = 0x7f0804df;
    public static final int sell_progress_gradient = 0x7f0804e4;
    /**
     * Individual is 0x7f0804eb and non-individual is 0x7f0804ed. The value between them belongs to
     * no field here.
     */
    public static final int signup_bottomsheet_btn_individual_bg = 0x7f0804eb;
    public static final int signup_bottomsheet_btn_non_individual_bg = 0x7f0804ed;
    public static final int swipeedge = 0x7f0804f7;
    public static final int table_header_fixed_bg = 0x7f0804fd;
    public static final int toolbar_notification_account = 0x7f080505;
    public static final int trade_chart = 0x7f080509;
    public static final int tws_rounded_background = 0x7f080523;
    /**
     * The tws_toolbar_ images run from 0x7f080528 to 0x7f080532 with two gaps, at 0x7f08052b and
     * 0x7f08052e.
     */
    public static final int tws_toolbar_account = 0x7f080528;
    public static final int tws_toolbar_buysell = 0x7f080529;
    public static final int tws_toolbar_close = 0x7f08052a;
    public static final int tws_toolbar_hamburger = 0x7f08052c;
    public static final int tws_toolbar_menu = 0x7f08052d;
    public static final int tws_toolbar_navigation_up = 0x7f08052f;
    public static final int tws_toolbar_notification_hamburger = 0x7f080530;
    public static final int tws_toolbar_orders = 0x7f080531;
    public static final int tws_toolbar_search = 0x7f080532;
    public static final int wheel_bg = 0x7f080543;
    public static final int wheel_val = 0x7f080545;
    /**
     * This is the highest value in the class. Because the order ascends strictly, a new field
     * placed by value belongs after this line only if its value is larger.
     */
    public static final int x_icon_light = 0x7f08054b;

    /**
     * The body is empty, and a subclass constructor reaching it sets up nothing, since the class
     * declares no instance fields.
     */
    public R$drawable() {
    }
}
