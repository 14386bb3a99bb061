/*
 * Maps column ids to table column objects and chooses which layout a quote page uses. initInstance
 * registers a LayoutManager through BaseLayoutManager.instance. getPageLayout either asks that
 * instance for a layout under a common key or returns the page's own layout. createColumn compares
 * the id against a fixed chain of exact strings, grouped by prefix, and builds the matching
 * column, either through a constructor or through a configurable, forPartition or
 * forRelatedPositions factory. Any id it does not know is handed on to
 * BaseLayoutManager.createColumn.
 */
package com.lannelor.ui.table;

import com.lannelor.activity.combo.OptionChainAskColumn;
import com.lannelor.activity.combo.OptionChainBidColumn;
import com.lannelor.activity.combo.OptionChainGreekColumn;
import com.lannelor.activity.combo.OptionChainLastColumn;
import com.lannelor.activity.combo.OptionChainTimeValueColumn;
import com.lannelor.activity.contractdetails2.RelatedPositionSymbolColumn;
import com.lannelor.activity.exercise.OptionExerciseSymbolColumn;
import com.lannelor.activity.liveorders.OrdersActionColumn;
import com.lannelor.activity.liveorders.OrdersContractDetailsColumn;
import com.lannelor.activity.liveorders.OrdersFillPriceColumn;
import com.lannelor.activity.liveorders.OrdersLastColumn;
import com.lannelor.activity.liveorders.OrdersTypeColumn;
import com.lannelor.activity.portfolio.PortfolioLastColumn;
import com.lannelor.activity.portfolio.PortfolioLastSizeColumn;
import com.lannelor.activity.portfolio.PortfolioSymbolColumn;
import com.lannelor.activity.portfolio.PortfolioValueUPnLColumn;
import com.lannelor.activity.trades.TradeActionColumn;
import com.lannelor.activity.trades.TradeAvgPriceColumn;
import com.lannelor.activity.trades.TradeCommissionColumn;
import com.lannelor.activity.trades.TradeExchangeColumn;
import com.lannelor.activity.trades.TradeQtyColumn;
import com.lannelor.activity.trades.TradeSymbolColumn;
import com.lannelor.activity.trades.TradeTimeColumn;
import com.lannelor.shared.activity.liveorders.OrdersFillQtyColumn;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.AskColumn;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.BidColumn;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.GreekColumn;
import com.lannelor.shared.ui.table.LastColumn;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.ui.table.PositionColumn;
import com.lannelor.shared.ui.table.portfolio.MarketValueColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioAskColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioAskNBBOExchangeCodesColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioAskSizeColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioAveragePriceColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioAvgDailyVolumeColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioBidColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioBidNBBOExchangeCodesColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioBidSizeColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioCalendarDaysToLtdColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioChangePercentColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioChangePriceColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioCloseColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioCostBasisColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioDailyPnlColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioDivAmountColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioDivDateColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioDivYieldColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioGreekColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioHighColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioInTheMoneyColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioLastNBBOExchangeCodesColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioLowColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioOpenColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioOptimalActionColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioPositionColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioRealizedPnlColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioTimeValuePercentColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioTotalBenefitsColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioUnrealizedPnlPercColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioVolumeColumn;

public class LayoutManager extends BaseLayoutManager {

    /**
     * Creates this manager and passes it to instance, then constructs a PhoneLayoutType without
     * keeping a reference to it.
     */
    public static void initInstance()
    {
        instance(new LayoutManager());
        new PhoneLayoutType();
    }

    /**
     * The syncColumnsLayout setting decides where the layout comes from. When it is on, every page
     * asks the shared manager for elementId under the fixed key "SharedLayout", so all pages use
     * the same lookup for a given elementId. When it is off, page.layout() is returned and
     * elementId is ignored.
     */
    public static Layout getPageLayout(final QuotePage page,final String elementId) {
        if (Config.INSTANCE.syncColumnsLayout()) {
            return instance().getLayout(elementId, "SharedLayout");
        }
        return page.layout();
    }

    /**
     * Ids are matched with equals, so matching is exact and case-sensitive: "p.lst.sz" does not
     * hit the "p.lst" branch even though it starts with it. Each id appears in the chain only
     * once, so branch order changes only how many comparisons run, not the result. A null columnId
     * throws NullPointerException on the first equals. This chain is checked before
     * super.createColumn, so an id listed here takes precedence over any handling the base class
     * has for the same id.
     */
    @Override
    public Column createColumn(final String columnId) {
        // The t. ids build trade-table columns. Each uses a constructor, so every call returns a
        // new object.
        if (columnId.equals("t.tm")) {
            return new TradeTimeColumn();
        } else if (columnId.equals("t.sy")) {
            return new TradeSymbolColumn();
        } else if (columnId.equals("t.ac")) {
            return new TradeActionColumn();
        } else if (columnId.equals("t.qt")) {
            return new TradeQtyColumn();
        } else if (columnId.equals("t.ap")) {
            return new TradeAvgPriceColumn();
        } else if (columnId.equals("t.ex")) {
            return new TradeExchangeColumn();
        } else if (columnId.equals("t.co")) {
            return new TradeCommissionColumn();
        } else if (columnId.equals("o.sy")) {
            return new OrdersContractDetailsColumn();
        } else if (columnId.equals("o.ac")) {
            return new OrdersActionColumn();
        } else if (columnId.equals("o.ty")) {
            return new OrdersTypeColumn();
        } else if (columnId.equals("o.qt")) {
            return new OrdersFillQtyColumn();
        } else if (columnId.equals("o.fp")) {
            return new OrdersFillPriceColumn();
        }
        else if (columnId.equals("o.lst")) {
            return new OrdersLastColumn();
        }
        else if (columnId.equals("p.sy")) {
            return new PortfolioSymbolColumn();
        }
        else if (columnId.equals("p.lst")) {
            return PortfolioLastColumn.configurable();
        }
        else if (columnId.equals("p.lst.sz")) {
            return PortfolioLastSizeColumn.configurable();
        }
        else if (columnId.equals("p.ch")) {
            return PortfolioChangePriceColumn.configurable();
        }
        else if (columnId.equals("p.ch.pct")) {
            return PortfolioChangePercentColumn.configurable();
        }
        else if (columnId.equals("p.time.val.pct")) {
            return PortfolioTimeValuePercentColumn.configurable();
        }
        else if (columnId.equals("p.pos")) {
            return PortfolioPositionColumn.configurable();
        }
        else if (columnId.equals("p.unr.pnl")) {
            return PortfolioValueUPnLColumn.configurable();
        }
        else if (columnId.equals("p.mkt.val")) {
            // p.mkt.val uses MarketValueColumn, which comes from the shared portfolio column
            // package even though its name has no Portfolio prefix.
            return MarketValueColumn.configurable();
        }
        else if (columnId.equals("p.volume")) {
            return PortfolioVolumeColumn.configurable();
        }
        else if (columnId.equals("p.avg.price")) {
            return PortfolioAveragePriceColumn.configurable();
        }
        else if (columnId.equals("p.bid")) {
            return PortfolioBidColumn.configurable();
        }
        else if (columnId.equals("p.ask")) {
            return PortfolioAskColumn.configurable();
        }
        else if (columnId.equals("p.open")) {
           return PortfolioOpenColumn.configurable();
        }
        else if (columnId.equals("p.close")) {
            return PortfolioCloseColumn.configurable();
        }
        else if (columnId.equals("p.high")) {
            return PortfolioHighColumn.configurable();
        }
        else if (columnId.equals("p.low")) {
            return PortfolioLowColumn.configurable();
        }
        else if (columnId.equals("p.bid.sz")) {
            return PortfolioBidSizeColumn.configurable();
        }
        else if (columnId.equals("p.ask.sz")) {
            return PortfolioAskSizeColumn.configurable();
        }
        else if (columnId.equals("p.avg.vol")) {
            return PortfolioAvgDailyVolumeColumn.configurable();
        }
        else if (columnId.equals("p.cost.basis")) {
            return PortfolioCostBasisColumn.configurable();
        }
        else if (columnId.equals("p.daily.pnl")) {
            return PortfolioDailyPnlColumn.configurable();
        }
        else if (columnId.equals("p.rlz.pnl")) {
            return PortfolioRealizedPnlColumn.configurable();
        }
        else if (columnId.equals("p.urlzd.pnl.perc")) {
            return PortfolioUnrealizedPnlPercColumn.configurable();
        }
        else  if (columnId.equals("p.dvdnd.yld")) {
            return PortfolioDivYieldColumn.configurable();
        }
        else  if (columnId.equals("p.dvdnd.date")) {
            return PortfolioDivDateColumn.configurable();
        }
        else  if (columnId.equals("p.dvdnd.amt")) {
            return PortfolioDivAmountColumn.configurable();
        }
        else if (columnId.equals("p.cldr.days")) {
            return PortfolioCalendarDaysToLtdColumn.configurable();
        }
        else if (columnId.equals("pp.sy")) {
            return PortfolioSymbolColumn.forPartition();
        }
        else if (columnId.equals("pp.lst")) {
            return PortfolioLastColumn.forPartition();
        }
        else if (columnId.equals("pp.lst.sz")) {
            return PortfolioLastSizeColumn.forPartition();
        }
        else if (columnId.equals("pp.ch")) {
            return PortfolioChangePriceColumn.forPartition();
        }
        else if (columnId.equals("pp.ch.pct")) {
            return PortfolioChangePercentColumn.forPartition();
        }
        else if (columnId.equals("pp.time.val.pct")) {
            return PortfolioTimeValuePercentColumn.forPartition();
        }
        else if (columnId.equals("pp.pos")) {
            return PortfolioPositionColumn.forPartition();
        }
        else if (columnId.equals("pp.unr.pnl")) {
            return PortfolioValueUPnLColumn.forPartition();
        }
        else if (columnId.equals("pp.mkt.val")) {
            return MarketValueColumn.forPartition();
        }
        else if (columnId.equals("pp.volume")) {
            return PortfolioVolumeColumn.forPartition();
        }
        else if (columnId.equals("pp.bid")) {
            return PortfolioBidColumn.forPartition();
        }
        else if (columnId.equals("pp.bid.sz")) {
            return PortfolioBidSizeColumn.forPartition();
        }
        else if (columnId.equals("pp.ask")) {
            return PortfolioAskColumn.forPartition();
        }
        else if (columnId.equals("pp.ask.sz")) {
            return PortfolioAskSizeColumn.forPartition();
        }
        else if (columnId.equals("pp.open")) {
            return PortfolioOpenColumn.forPartition();
        }
        else if (columnId.equals("pp.close")) {
            return PortfolioCloseColumn.forPartition();
        }
        else if (columnId.equals("pp.high")) {
            return PortfolioHighColumn.forPartition();
        }
        else if (columnId.equals("pp.low")) {
            return PortfolioLowColumn.forPartition();
        }
        else if (columnId.equals("pp.avg.price")) {
            return PortfolioAveragePriceColumn.forPartition();
        }
        else if (columnId.equals("pp.avg.vol")) {
            return PortfolioAvgDailyVolumeColumn.forPartition();
        }
        else if (columnId.equals("pp.cost.basis")) {
            return PortfolioCostBasisColumn.forPartition();
        }
        else if (columnId.equals("pp.daily.pnl")) {
            return PortfolioDailyPnlColumn.forPartition();
        }
        else if (columnId.equals("pp.rlz.pnl")) {
            return PortfolioRealizedPnlColumn.forPartition();
        }
        else if (columnId.equals("pp.urlzd.pnl.perc")) {
            return PortfolioUnrealizedPnlPercColumn.forPartition();
        }
        else if (columnId.equals("pp.dvdnd.yld")) {
            return PortfolioDivYieldColumn.forPartition();
        }
        else if (columnId.equals("pp.dvdnd.date")) {
            return PortfolioDivDateColumn.forPartition();
        }
        else if (columnId.equals("pp.dvdnd.amt")) {
            return PortfolioDivAmountColumn.forPartition();
        }
        else  if (columnId.equals("pp.cldr.days")) {
            return PortfolioCalendarDaysToLtdColumn.forPartition();
        }
        else if (columnId.equals("oe.sy")) {
            return new OptionExerciseSymbolColumn();
        }
        else if (columnId.equals("rp.sy")) {
            return new RelatedPositionSymbolColumn();
        }
        else if (columnId.equals("rp.pos")) {
            return PositionColumn.forRelatedPositions();
        }
        else if (columnId.equals("rp.bid")) {
            return BidColumn.forRelatedPositions();
        }
        else if (columnId.equals("rp.ask")) {
            return AskColumn.forRelatedPositions();
        }
        else if (columnId.equals("rp.last")) {
            return LastColumn.forRelatedPositions();
        }
        else if (columnId.equals("q.delta")) {
            return  GreekColumn.configurable(GreekColumn.GreekColumnType.DELTA);
        }
        else if (columnId.equals("q.theta")) {
            return  GreekColumn.configurable(GreekColumn.GreekColumnType.THETA);
        }
        else if (columnId.equals("q.gamma")) {
            return  GreekColumn.configurable(GreekColumn.GreekColumnType.GAMMA);
        }
        else if (columnId.equals("q.vega")) {
            return  GreekColumn.configurable(GreekColumn.GreekColumnType.VEGA);
        }
        else if (columnId.equals("p.delta")) {
            return  PortfolioGreekColumn.configurable(GreekColumn.GreekColumnType.DELTA);
        }
        else if (columnId.equals("p.theta")) {
            return  PortfolioGreekColumn.configurable(GreekColumn.GreekColumnType.THETA);
        }
        else if (columnId.equals("p.gamma")) {
            return  PortfolioGreekColumn.configurable(GreekColumn.GreekColumnType.GAMMA);
        }
        else if (columnId.equals("p.vega")) {
            return  PortfolioGreekColumn.configurable(GreekColumn.GreekColumnType.VEGA);
        }
        else if (columnId.equals("p.bid.nbbo.ec")) {
            return PortfolioBidNBBOExchangeCodesColumn.configurable();
        }
        else if (columnId.equals("p.ask.nbbo.ec")) {
            return PortfolioAskNBBOExchangeCodesColumn.configurable();
        }
        else if (columnId.equals("p.lst.nbbo.ec")) {
            return PortfolioLastNBBOExchangeCodesColumn.configurable();
        }
        else if (columnId.equals("p.in.the.money")) {
            return PortfolioInTheMoneyColumn.configurable();
        }
        else if (columnId.equals("p.total.bfts")) {
            return PortfolioTotalBenefitsColumn.configurable();
        }
        else if (columnId.equals("p.opt.act")) {
            return PortfolioOptimalActionColumn.configurable();
        }
        else if (columnId.equals("pp.delta")) {
            return  PortfolioGreekColumn.forPartition(GreekColumn.GreekColumnType.DELTA);
        }
        else if (columnId.equals("pp.theta")) {
            return  PortfolioGreekColumn.forPartition(GreekColumn.GreekColumnType.THETA);
        }
        else if (columnId.equals("pp.gamma")) {
            return  PortfolioGreekColumn.forPartition(GreekColumn.GreekColumnType.GAMMA);
        }
        else if (columnId.equals("pp.vega")) {
            return  PortfolioGreekColumn.forPartition(GreekColumn.GreekColumnType.VEGA);
        }
        else if (columnId.equals("pp.bid.nbbo.ec")) {
            return PortfolioBidNBBOExchangeCodesColumn.forPartition();
        }
        else if (columnId.equals("pp.ask.nbbo.ec")) {
            return PortfolioAskNBBOExchangeCodesColumn.forPartition();
        }
        else if (columnId.equals("pp.lst.nbbo.ec")) {
            return PortfolioLastNBBOExchangeCodesColumn.forPartition();
        }
        else if (columnId.equals("pp.in.the.money")) {
            return PortfolioInTheMoneyColumn.forPartition();
        }
        else if (columnId.equals("pp.total.bfts")) {
            return PortfolioTotalBenefitsColumn.forPartition();
        }
        else if (columnId.equals("pp.opt.act")) {
            return PortfolioOptimalActionColumn.forPartition();
        }
        else if (columnId.equals("oc.b")) {
            return OptionChainBidColumn.configurable();
        }
        else if (columnId.equals("oc.a")) {
            return OptionChainAskColumn.configurable();
        }
        else if (columnId.equals("oc.l")) {
            return OptionChainLastColumn.configurable();
        }
        else if (columnId.equals("oc.delta")) {
            return  OptionChainGreekColumn.configurable(GreekColumn.GreekColumnType.DELTA);
        }
        else if (columnId.equals("oc.theta")) {
            return  OptionChainGreekColumn.configurable(GreekColumn.GreekColumnType.THETA);
        }
        else if (columnId.equals("oc.gamma")) {
            return  OptionChainGreekColumn.configurable(GreekColumn.GreekColumnType.GAMMA);
        }
        else if (columnId.equals("oc.vega")) {
            return  OptionChainGreekColumn.configurable(GreekColumn.GreekColumnType.VEGA);
        }
        else if (columnId.equals("oc.time.val")) {
            return  OptionChainTimeValueColumn.configurable();
        }
        // Any id not matched above falls through to the base class, which decides what an unknown
        // id yields.
        return (super.createColumn(columnId));
    }
}
