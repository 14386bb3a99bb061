package com.lannelor.shared;

public abstract class R {

	public static abstract class layout {

		public static final int account_selector_base_fragment = 2131623978;

		public static final int account_selector_general = 2131623979;

		public static final int actions_bottom_sheet = 2131623987;

		public static final int actions_bottom_sheet_item = 2131623988;

		public static final int alert_bottom_sheet_dialog = 2131623992;

		public static final int alert_condition_row = 2131623994;

		public static final int alerts_list_row = 2131624001;

		public static final int app_compat_dialog_title = 2131624003;

		public static final int auth_2d_factor_popup_list_item = 2131624006;

		public static final int auth_2nd_factor_popup_content = 2131624007;

		public static final int auto_reconnect_layout_item = 2131624013;

		public static final int bbo_exchange_dialog = 2131624017;

		public static final int alrafen_price_list_item = 2131624033;

		public static final int alrafen_row = 2131624035;

		public static final int bottom_sheet_empty_container = 2131624044;

		public static final int chart = 2131624078;

		public static final int chart_settings_dlg = 2131624086;

		public static final int chart_settings_recycler_view_item = 2131624087;

		public static final int chart_tab_item = 2131624088;

		public static final int checklist_sync_item = 2131624092;

		public static final int combo_legs_row_new = 2131624109;

		public static final int compliance_annotation_bottom_sheet_dialog_fragment = 2131624114;

		public static final int compliance_annotation_table_row = 2131624115;

		public static final int compliance_annotation_timeline_row = 2131624117;

		public static final int contract_and_addinfo_new = 2131624119;

		public static final int contract_and_addinfo_trades_new = 2131624120;

		public static final int contract_details_3_top = 2131624154;

		public static final int contract_details_3_top_funds = 2131624155;

		public static final int contract_details_4_chart = 2131624170;

		public static final int contract_details_order_row_new = 2131624198;

		public static final int cqe_dialog = 2131624244;

		public static final int crypto_inline_icon_dialog = 2131624247;

		public static final int crypto_inline_notification_row_wrapper = 2131624249;

		public static final int crypto_intro_dialog_fragment = 2131624250;

		public static final int crypto_notification_line = 2131624251;

		public static final int crypto_plus_intro_dialog_fragment = 2131624252;

		public static final int custom_combo_text = 2131624257;

		public static final int custom_combo_text_with_privacy = 2131624258;

		public static final int custom_toast = 2131624262;

		public static final int demo_mail_popup_content = 2131624268;

		public static final int detailed_error_dlg = 2131624287;

		public static final int detailed_error_dlg_with_buttons = 2131624288;

		public static final int direct_debit_notification_bottom_sheet = 2131624290;

		public static final int direct_debit_notification_bottom_sheet_tablet_landscape = 2131624291;

		public static final int directed_exchange_confirmation_dialog = 2131624292;

		public static final int drop_down_with_extra_text_item = 2131624299;

		public static final int expandable_list_container = 2131624321;

		public static final int expandable_list_fetch_data_item = 2131624322;

		public static final int expandable_list_group = 2131624323;

		public static final int expandable_list_item = 2131624324;

		public static final int feature_intro_dlg = 2131624334;

		public static final int fingerprint_auth = 2131624339;

		public static final int futures_spread_backmonth_column = 2131624359;

		public static final int futures_spread_contract_row = 2131624360;

		public static final int futures_spread_expander_row = 2131624361;

		public static final int futures_spread_frontmonth_row = 2131624363;

		public static final int fyi_extended_notification = 2131624365;

		public static final int fyi_list_item = 2131624367;

		public static final int fyi_property = 2131624368;

		public static final int fyi_setting = 2131624369;

		public static final int fyi_settings_push_notifications = 2131624371;

		public static final int gfis_ad = 2131624372;

		public static final int gfis_row = 2131624373;

		public static final int hint_dialog = 2131624378;

		public static final int hint_popup = 2131624379;

		public static final int ibkey_entrypoint_fragment_2 = 2131624449;

		public static final int icon_dialog = 2131624461;

		public static final int image_and_text = 2131624464;

		public static final int impact_account_chooser_dialog = 2131624468;

		public static final int impact_account_list_item = 2131624476;

		public static final int impact_cancel_order_dialog = 2131624481;

		public static final int impact_chart = 2131624487;

		public static final int impact_chart_tab_item = 2131624489;

		public static final int impact_column_cell = 2131624497;

		public static final int impact_column_cell_additional_row = 2131624498;

		public static final int impact_column_cell_icon = 2131624502;

		public static final int impact_complete_application_argument = 2131624505;

		public static final int impact_complete_application_bottom_sheet_dialog_fragment = 2131624506;

		public static final int impact_gfis_ad = 2131624543;

		public static final int impact_greeks_mkt_fields = 2131624544;

		public static final int impact_md_description_layer = 2131624566;

		public static final int impact_non_client_open_account_bottom_sheet_dialog = 2131624569;

		public static final int impact_option_detail_dividend_view = 2131624583;

		public static final int impact_order_edit_leg_view = 2131624592;

		public static final int impact_order_entry_preview_cross_curency_panel = 2131624601;

		public static final int impact_order_entry_preview_order_row = 2131624602;

		public static final int impact_paper_account_disclaimer_buttons = 2131624614;

		public static final int impact_quick_tour_dialog = 2131624642;

		public static final int impact_table_header_cell = 2131624667;

		public static final int impact_text_tooltip = 2131624670;

		public static final int impact_tooltip = 2131624671;

		public static final int impact_user_application_status = 2131624684;

		public static final int impact_user_application_status_all_states_message = 2131624685;

		public static final int impact_user_application_status_button = 2131624686;

		public static final int impact_user_application_status_pend_tasks_message = 2131624687;

		public static final int impact_user_application_status_pend_tasks_message_eng = 2131624688;

		public static final int label_text_editor = 2131624708;

		public static final int labeled_dropdown_editor = 2131624709;

		public static final int live_orders_contract_and_addinfo_new = 2131624716;

		public static final int live_orders_row_adv_new = 2131624719;

		public static final int log_upload_dialog = 2131624722;

		public static final int maintenance_hours_progress_dialog = 2131624735;

		public static final int maintenance_list_item = 2131624736;

		public static final int maintenance_message_bottomsheet_fragment = 2131624737;

		public static final int manage_items_header_item = 2131624739;

		public static final int manage_items_regular_item = 2131624740;

		public static final int manage_items_reset_to_default_item = 2131624741;

		public static final int market_data_recycler_view_item = 2131624746;

		public static final int md_description_tooltip = 2131624761;

		public static final int message_suppressible_buttons = 2131624764;

		public static final int message_suppressible_scrollable_buttons = 2131624765;

		public static final int message_suppressible_text_body = 2131624766;

		public static final int mid_price = 2131624767;

		public static final int mta_mkt_line = 2131624782;

		public static final int multiline_drop_down = 2131624820;

		public static final int nbbo_partition_text_cell = 2131624851;

		public static final int no_webview = 2131624855;

		public static final int oca_order_group_header_row = 2131624871;

		public static final int oe2_editor_bottom_sheet_dialog = 2131624873;

		public static final int oe2_editor_limit_price = 2131624875;

		public static final int oe2_editor_order_type = 2131624877;

		public static final int oe2_editor_quantity = 2131624878;

		public static final int oe2_editor_selectable_item = 2131624880;

		public static final int oe2_entry_editor_tif_market_value = 2131624881;

		public static final int oe2_keyboard = 2131624882;

		public static final int oe_expandable_header = 2131624883;

		public static final int option_exercise_filter_bottom_sheet_dialog_fragment = 2131624897;

		public static final int order_conditions_input_cell = 2131624921;

		public static final int order_conditions_selector = 2131624923;

		public static final int order_entry_account_drop_down_item = 2131624926;

		public static final int order_entry_any_boolean_holder = 2131624929;

		public static final int order_entry_any_double_holder = 2131624930;

		public static final int order_entry_any_spinner_holder = 2131624932;

		public static final int order_entry_any_time_holder = 2131624933;

		public static final int order_entry_ask_ibot_spinner_item = 2131624934;

		public static final int order_entry_condition_container = 2131624938;

		public static final int order_entry_condition_row = 2131624939;

		public static final int order_entry_condition_section_header = 2131624940;

		public static final int order_entry_ibalgo_container = 2131624947;

		public static final int order_entry_label_row = 2131624950;

		public static final int order_entry_preview_cash_cell = 2131624958;

		public static final int order_entry_preview_cash_line = 2131624959;

		public static final int order_entry_preview_order_row = 2131624966;

		public static final int order_entry_preview_value_first_column_text = 2131624967;

		public static final int order_entry_preview_value_text = 2131624968;

		public static final int order_entry_quantity_row = 2131624969;

		public static final int order_entry_spinner_ibalgo_item = 2131624971;

		public static final int order_entry_spinner_item_new = 2131624972;

		public static final int order_entry_spinner_item_with_separator = 2131624973;

		public static final int order_entry_tif_checkbox_spinner_item = 2131624975;

		public static final int order_entry_tif_spinner_item = 2131624977;

		public static final int order_preview_bottom_sheet_dialog = 2131624985;

		public static final int order_preview_order_detail = 2131624986;

		public static final int order_time_selector = 2131624988;

		public static final int page_config_custom = 2131624992;

		public static final int page_config_feedback = 2131624993;

		public static final int page_config_feedback_old = 2131624994;

		public static final int page_config_item = 2131624995;

		public static final int paper_account_disclaimer_buttons = 2131625001;

		public static final int paper_account_disclaimer_dlg = 2131625002;

		public static final int paper_account_disclaimer_old_dlg = 2131625003;

		public static final int paper_account_no_longer_preview_dlg = 2131625004;

		public static final int partition_contract_and_addinfo = 2131625005;

		public static final int partition_data_chooser_dilaog = 2131625006;

		public static final int partition_details_table_row = 2131625007;

		public static final int partition_info_disclaimer = 2131625008;

		public static final int partition_list_item = 2131625009;

		public static final int partition_text_cell = 2131625012;

		public static final int pending_account_oe_dialog = 2131625031;

		public static final int placeholder_fragment = 2131625037;

		public static final int portfolio_position_cell = 2131625055;

		public static final int preference_dialog_edittext_custom = 2131625083;

		public static final int preference_edittext_custom = 2131625086;

		public static final int privacy_mode_layout_item = 2131625113;

		public static final int progress_dialog = 2131625116;

		public static final int related_pos_text_cell = 2131625147;

		public static final int scanner_footer = 2131625160;

		public static final int scanner_list_header = 2131625164;

		public static final int scanner_row = 2131625167;

		public static final int second_factor_recycler_view_item = 2131625176;

		public static final int select_auth_dialog = 2131625179;

		public static final int selectable_row = 2131625185;

		public static final int separator_1dp_with_margin = 2131625187;

		public static final int settings_category = 2131625193;

		public static final int signup_bottomsheet_dialog = 2131625195;

		public static final int simple_list_item_custom = 2131625196;

		public static final int simple_spinner_dropdown_item_math = 2131625199;

		public static final int simple_spinner_dropdown_item_unified = 2131625200;

		public static final int simple_spinner_item_math = 2131625201;

		public static final int single_column_row_new = 2131625203;

		public static final int single_fragment = 2131625204;

		public static final int snackbar_notification_more = 2131625207;

		public static final int snackbar_notification_single = 2131625208;

		public static final int snackbar_with_check_mark_view = 2131625209;

		public static final int ssl_certificate_dialog = 2131625210;

		public static final int ssl_layout_item = 2131625214;

		public static final int status_line = 2131625216;

		public static final int studies_add_dialog = 2131625217;

		public static final int studies_add_dialog_item = 2131625218;

		public static final int studies_holder = 2131625219;

		public static final int study_item = 2131625220;

		public static final int study_param_choice = 2131625221;

		public static final int study_param_item = 2131625222;

		public static final int study_param_number = 2131625223;

		public static final int study_params_expander = 2131625224;

		public static final int support_simple_spinner_dropdown_item = 2131625226;

		public static final int suppressible_button = 2131625227;

		public static final int suppressible_decline_button = 2131625228;

		public static final int suppressible_dialog_fragment = 2131625229;

		public static final int suppressible_dlg = 2131625230;

		public static final int suppressible_dlg_with_close_and_green_button = 2131625231;

		public static final int suppressible_info_dialog = 2131625232;

		public static final int swap_legal_disclosures = 2131625235;

		public static final int swap_links_view = 2131625236;

		public static final int swap_order_bottom_sheet_dialog = 2131625237;

		public static final int swap_order_content_collapsed = 2131625238;

		public static final int swap_trade_view = 2131625240;

		public static final int table_header_anchor = 2131625245;

		public static final int table_header_cell = 2131625246;

		public static final int text_tooltip = 2131625255;

		public static final int text_tooltip_help = 2131625256;

		public static final int text_tooltip_with_button = 2131625257;

		public static final int time_picker_with_seconds = 2131625259;

		public static final int timezone_list_item = 2131625260;

		public static final int timezone_selector_list = 2131625261;

		public static final int toggle_button = 2131625262;

		public static final int tooltip_highlight = 2131625263;

		public static final int trading_restriction_bottom_sheet_dialog = 2131625280;

		public static final int tws_bottom_sheet_container = 2131625284;

		public static final int tws_push_list_item = 2131625286;

		public static final int tws_root_max_width_content = 2131625291;

		public static final int twsspinnereditor_popup = 2131625304;

		public static final int vendor_rule_market_data = 2131625312;

		public static final int web_app_column_cell = 2131625322;

		public static final int web_app_column_cell_icon = 2131625323;

		public static final int web_app_column_cell_txt_view = 2131625324;

		public static final int web_app_column_zig_zag_cell = 2131625325;

		public static final int welcome_popup = 2131625345;

		public static final int wheel_container = 2131625346;

		public static final int wheel_for_display_drop_down_new = 2131625350;

		public static final int wheel_for_price_drop_down_new = 2131625351;

		public static final int wheel_for_qty_drop_down_new = 2131625352;

		public static final int wheel_for_quantity_drop_down_new = 2131625353;

		public static final int wheel_item_price_drop_down = 2131625354;
	}

	public static abstract class menu {

		public static final int alerts_list_context_menu = 2131755009;
	}

	public static abstract class raw {

		public static final int ding = 2132017152;
	}
}
