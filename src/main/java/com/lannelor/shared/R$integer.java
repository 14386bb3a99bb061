/*
 * Holds a flat table of named int identifiers for integer values such as column weights, column
 * widths, length limits and lookup keys. Code elsewhere reads them by name, as in
 * R$integer.trade_action_column_weight. The class keeps no state and has no methods, so nothing
 * here depends on call order. Each value is an opaque identifier, not the width, weight or limit
 * that its name describes.
 */
package com.lannelor.shared;

/**
 * Being abstract, the class cannot be instantiated, although it can still be subclassed. Every
 * member is static final with a constant initializer, so each is a compile-time constant that
 * javac copies into any class that reads it. After changing a value here, every class that reads
 * it must be recompiled, or it keeps the old number.
 */
public abstract class R$integer {
	
	/** Constants **/
	public static final int trade_action_column_weight			=		0x7f0c0107;
	public static final int trade_symbol_column_weight			=		0x7f0c010c;
	public static final int trade_qty_column_weight				=		0x7f0c010b;
	public static final int trade_avg_price_column_weight		=		0x7f0c0108;
	public static final int trade_exchange_column_weight		=		0x7f0c010a;
	public static final int trade_time_column_weight            =       0x7f0c010d;
	/**
	 * Code that reads this constant must use its exact spelling as it stands, or the reference
	 * will not compile.
	 */
	public static final int trade_comission_column_weight		=		0x7f0c0109;
	/**
	 * This and four other constants each have a twin whose name adds "_landscape": realized_pnl,
	 * volume, unrealized_pnl_perc, change_percent and change_price. Each twin holds a different
	 * identifier, so the two names cannot be used in place of each other.
	 */
	public static final int realized_pnl_column_width_percent   =		0x7f0c00f2;
	public static final int realized_pnl_column_width_percent_landscape   					=		0x7f0c00f3;
	
	public static final int side_column_weight                  =       0x7f0c00ff;
	public static final int time_value_column_weight            =       0x7f0c0106;
	public static final int volume_column_width_percent         =       0x7f0c0110;
	public static final int volume_column_width_percent_landscape         					=       0x7f0c0111;
	/**
	 * This is one of four names ending in "_key"; the others are feature_key, shrinked_width_key
	 * and book_trader_index_key. As with the rest of the table, the value is an identifier and
	 * carries no key data itself.
	 */
	public static final int is_footer_view_key                  =       0x7f0c005f;
	public static final int orders_action_column_weight         =       0x7f0c00a4;
	/**
	 * Some portfolio names end in "_port" and some do not. For example, portfolio_position_width
	 * and portfolio_position_width_port are separate constants with separate values, so the suffix
	 * is part of the name that callers must match exactly.
	 */
	public static final int portfolio_symbol_width_port				=		0x7f0c00ec;
	public static final int portfolio_dividend_yield_width		=		0x7f0c00db;
	public static final int portfolio_position_width_port		=		0x7f0c00e8;
	public static final int portfolio_low_width     =		0x7f0c00e4;
	public static final int portfolio_high_width          =		0x7f0c00e0;
	public static final int portfolio_change_percent_width      =		0x7f0c00d4;
	public static final int portfolio_close_width         =		0x7f0c00d7;
	public static final int portfolio_cost_basis_width             =		0x7f0c00d8;
	public static final int portfolio_avg_daily_volume_width  =		0x7f0c00cb;
	public static final int portfolio_dividend_amount_width       =		0x7f0c00d9;
	public static final int portfolio_market_value_width              =		0x7f0c00e5;
	public static final int portfolio_bid_size_width                    =		0x7f0c00cd;
	public static final int portfolio_bid_width         =	    0x7f0c00ce;
	public static final int portfolio_calendar_day_to_ltd_weight                    =		0x7f0c00cf;
	public static final int portfolio_last_width_port           =       0x7f0c00e3;
	public static final int portfolio_last_size_width			= 		0x7f0c00e1;
	public static final int portfolio_position_width = 0x7f0c00e7;
	/**
	 * Each name ending in "_alpha" holds an identifier only, not the alpha value itself.
	 */
	public static final int impact_chart_bar_alpha				= 		0x7f0c0046;
	public static final int hsbc_chart_bar_alpha                =		0x7f0c0030;
	
	public static final int option_exercise_symbol_width_port   =       0x7f0c00a3;
	
	public static final int unrealized_pnl_perc_column_width_percent  	=       0x7f0c010e;
	public static final int unrealized_pnl_perc_column_width_percent_landscape                    =       0x7f0c010f;
	
	public static final int portfolio_dividend_date_width		=		0x7f0c00da;
	public static final int portfolio_greek_col_width			=		0x7f0c00df;
	/**
	 * Each partition_portfolio_* constant is a separate entry from the matching portfolio_* name,
	 * with its own identifier. Changing one of them leaves its twin unchanged.
	 */
	public static final int partition_portfolio_upnl_perc_width_port         =      0x7f0c00c1;
	public static final int orders_fill_price_column_weight     =       0x7f0c00a7;
	public static final int simple_column_width_percent         =       0x7f0c0100;
	public static final int portfolio_change_price_width_port   =       0x7f0c00d6;
	
	/**
	 * The identifier here only names the character limit; the limit itself is not stored in this
	 * class.
	 */
	public static final int alert_name_max_char = 0x7f0c0002 ;
	
	public static final int portfolio_upnl_perc_width_port   = 0x7f0c00ed ;
	
	public static final int portfolio_open_width = 0x7f0c00e6 ;
	
	public static final int portfolio_volume_width = 0x7f0c00f0;
	public static final int portfolio_upnl_width_port = 0x7f0c00ef;
	public static final int portfolio_avg_price_width = 0x7f0c00cc;
	
	public static final int greek_col_width_percent				=		0x7f0c002e;
	public static final int portfolio_rpnl_width_port			=		0x7f0c00ea;
	public static final int web_app_column_wide_weight			=		0x7f0c0116;
	public static final int web_app_column_normal_weight		=		0x7f0c0115;

	//ask
	public static final int portfolio_ask_width 		         =      0x7f0c00ca ;


	/**
	 * Six ibkey_* names give identifiers for minimum input lengths: activationCode, pin, password,
	 * twoFactor, userName and challenge. The fyiManager line placed among them is a separate
	 * record-count entry.
	 */
	public static final int ibkey_activationCode_minLength = 0x7f0c0032;
	public static final int fyiManager_maxRecordsCount_moreRequest = 0x7f0c002b;
	public static final int ibkey_pin_minLength = 0x7f0c0037;
	public static final int ibkey_password_minLength = 0x7f0c0035;
	public static final int ibkey_twoFactor_minLength = 0x7f0c0038;
	public static final int ibkey_userName_minLength = 0x7f0c003a;
	public static final int ibkey_challenge_minLength = 0x7f0c0034;
	
	public static final int portfolio_dpnl_width_port        = 0x7f0c00de ;
	
	/**
	 * The partition_portfolio_* block starts here and fills much of the 0x7f0c00aa to 0x7f0c00c3
	 * range.
	 */
	public static final int partition_portfolio_symbol_width_port         = 0x7f0c00c0 ;
	public static final int partition_portfolio_position_width_port      = 0x7f0c00be ;
	public static final int contract_column_width_percent    = 0x7f0c001f ;
	public static final int partition_portfolio_last_width_port          = 0x7f0c00ba ;
	public static final int partition_portfolio_last_size_width_port     = 0x7f0c00b9 ;
	public static final int partition_portfolio_change_price_width_port  = 0x7f0c00b1 ;
	/**
	 * The change_percent and change_price pairs at this spot are not prefixed with portfolio_.
	 * They are separate from portfolio_change_percent_width and portfolio_change_price_width_port.
	 */
	public static final int change_percent_column_width_percent      = 0x7f0c0012;
	public static final int change_percent_column_width_percent_landscape      = 0x7f0c0013;
	public static final int change_price_column_width_percent      = 0x7f0c0014;
	public static final int change_price_column_width_percent_landscape      = 0x7f0c0015;
	public static final int dividend_amount_width_percent      = 0x7f0c0025;
	public static final int dividend_data_width_percent      = 0x7f0c0026;
	public static final int dividend_yield_width_percent      = 0x7f0c0027;
	public static final int partition_portfolio_close_width              = 0x7f0c00b2 ;
	public static final int last_column_width_percent = 0x7f0c0061 ;

	public static final int partition_portfolio_rpnl_width_port          = 0x7f0c00bf ;
	public static final int partition_portfolio_upnl_width_port          = 0x7f0c00c2 ;

	public static final int partition_portfolio_dpnl_width_port          = 0x7f0c00b7 ;

	public static final int partition_portfolio_market_value_width       = 0x7f0c00bc ;

	public static final int partition_portfolio_avg_price_width           = 0x7f0c00ad ;

	public static final int partition_portfolio_bid_size_width = 0x7f0c00ae ;
	public static final int partition_portfolio_bid_width = 0x7f0c00af ;
	public static final int partition_portfolio_ask_size_width = 0x7f0c00aa ;
	public static final int partition_portfolio_ask_width = 0x7f0c00ab ;
	public static final int partition_portfolio_change_percent_width = 0x7f0c00b0 ;
	public static final int partition_portfolio_open_width = 0x7f0c00bd ;
	public static final int partition_portfolio_low_width = 0x7f0c00bb ;
	public static final int partition_portfolio_high_width = 0x7f0c00b8 ;
	public static final int partition_portfolio_volume_width = 0x7f0c00c3;
	public static final int partition_portfolio_dividend_date_width = 0x7f0c00b5;
	public static final int partition_portfolio_dividend_amount_width = 0x7f0c00b4;
	public static final int partition_portfolio_dividend_yield_width = 0x7f0c00b6 ;
	public static final int partition_portfolio_avg_daily_volume_width = 0x7f0c00ac ;
	public static final int partition_portfolio_cost_basis_width = 0x7f0c00b3 ;

	public static final int portfolio_ask_size_width 			= 0x7f0c00c9 ;
	
	/**
	 * This is separate from portfolio_calendar_day_to_ltd_weight, which holds a different value.
	 */
	public static final int quotes_calendar_day_to_ltd_weight 	= 0x7f0c00f1 ;
	
	/*Order Portrait*/
	public static final int orders_type_column_weight           = 0x7f0c00a9;
	/**
	 * As with the other orders_*_column_weight names, the exact spelling is what callers must
	 * match.
	 */
	public static final int orders_contracct_det_column_weight   = 0x7f0c00a5 ;
	public static final int orders_last_column_weight           = 0x7f0c00a8 ;
	public static final int orders_fill_column_weight           = 0x7f0c00a6 ;
	
	/* Watchlist Related Position*/
	public static final int related_positions_bid_column_width  = 0x7f0c00f5 ;
	/**
	 * This pairs with the related_positions_bid_column_width line just above.
	 */
	public static final int related_positions_position_column_width  = 0x7f0c00f7 ;
	
	/**
	 * The name matches neither the width nor the key groups, but like every entry here it is a
	 * plain int identifier.
	 */
	public static final int layout_direction    = 0x7f0c0062;
	public static final int feature_key         = 0x7f0c0029;
	public static final int shrinked_width_key  = 0x7f0c00fe;
	public static final int book_trader_index_key = 0x7f0c0007;
	public static final int embedded_chart_width_weight         = 0x7f0c0028;   //weight for the embedded mini charts
	
	/**
	 * The narrow weight completes the web_app_column set with the wide and normal weights declared
	 * earlier. Each of the three has its own identifier.
	 */
	public static final int web_app_column_narrow_weight = 0x7f0c0114;
}
