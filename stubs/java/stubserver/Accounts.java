// Stand-in for the firm's trading server, which can't be had here: an account's values, computed from its
// cash, positions and the moving prices, as the account screens read them ("n" rows, the Impact account details
// JSON of "n" 6040=I), as the partitioned portfolio reads an account's partition (7160 rows, 7168 data) and as
// order entry reads buying power ("AP", orders/AccountRelatedDataCommand).
package stubserver;

import java.util.Locale;
import java.util.Map;

final class Accounts {
    final Book.Account account;
    /** cash: the account's own currency; fxCash: the other currencies' cash, in the account's currency */
    final double cash, fxCash, marketValue, unrealized, daily, realized, free, netLiq;
    /** the positions' initial and maintenance margins (MarketData.margin, as the order preview's) and the net
     *  liquidation above the maintenance margin, both taken to the cent as shown, so that the shown values subtract exactly */
    final double initMargin, maintMargin, excess;

    Accounts(Book book, Book.Account a) {
        account = a;
        double mv = 0, upl = 0, dpl = 0, fx = 0, im = 0, mm = 0;
        for (Book.Position p : a.positions.values()) {
            double value = p.qty * p.ins.price * p.ins.multiplier;
            mv += value;
            im += MarketData.margin(book, value, true);
            mm += MarketData.margin(book, value, false);
            upl += p.qty * (p.ins.price - p.avgPrice) * p.ins.multiplier;
            dpl += p.qty * (p.ins.price - p.ins.close) * p.ins.multiplier;
        }
        for (Map.Entry<String, Double> c : a.fxCash.entrySet()) {
            fx += c.getValue() * rate(book, c.getKey(), a.currency);
        }
        cash = a.cash;
        fxCash = fx;
        marketValue = mv;
        unrealized = upl;
        daily = dpl;
        realized = a.realized;
        free = book.freeCash(a, null);
        netLiq = cash + fx + mv;
        initMargin = im;
        maintMargin = mm;
        excess = Double.parseDouble(Book.money(netLiq)) - Double.parseDouble(Book.money(mm));
    }

    /** The price of one unit of a currency in another, by the data file's pairs (either way round); 0 if none. */
    static double rate(Book book, String from, String to) {
        Book.FxPair p = book.fx.get(from + "." + to);
        Book.FxPair r = book.fx.get(to + "." + from);
        return from.equals(to) ? 1 : p != null ? p.rate : r != null ? 1 / r.rate : 0;
    }

    /** The day's P&L as a percent of the value the account had at the previous close */
    double dailyPct() {
        return netLiq - daily == 0 ? 0 : daily / (netLiq - daily) * 100;
    }

    /** Name and value rows of an account data type (amc/datamodel/account/AccountDataType: B, M, F, K) */
    Object[] rows(String type) {
        return switch (type) {
            case "F" -> new Object[] {"Available Funds", free, "Buying Power", free, "Cash", cash};
            case "M" -> new Object[] {"Initial Margin", initMargin, "Maintenance Margin", maintMargin, "Excess Liquidity", excess};
            case "B" -> new Object[] {"Net Liquidation", netLiq, "Cash", cash + fxCash, "Gross Position Value", marketValue,
                    "Daily P&L", daily, "Unrealized P&L", unrealized, "Realized P&L", realized};
            default -> new Object[] {"Net Liquidation", netLiq, "Cash", cash + fxCash, "Stock Market Value", marketValue,
                    "Unrealized P&L", unrealized, "Realized P&L", realized};
        };
    }

    /**
     * "n" 6040=I (impact/account/details/AccountDetailsSubscription): the balances, margins and funds rows as
     * sections of named entries (AccountDetailsDataModel).
     */
    String detailsJson() {
        StringBuilder j = new StringBuilder("{\"baseCurrency\":\"").append(account.currency).append("\",\"sections\":[");
        String[][] sections = {{"Balances", "B"}, {"Margins", "M"}, {"Funds", "F"}};
        for (int s = 0; s < sections.length; s++) {
            j.append(s > 0 ? "," : "").append("{\"name\":\"").append(sections[s][0]).append("\",\"entries\":[");
            Object[] rows = rows(sections[s][1]);
            for (int i = 0; i < rows.length; i += 2) {
                j.append(i > 0 ? "," : "").append("{\"name\":\"").append(rows[i]).append("\",\"value\":\"")
                        .append(Book.money((Double) rows[i + 1])).append("\"}");
            }
            j.append("]}");
        }
        return j.append("]}").toString();
    }

    /**
     * The account's section of the partitioned portfolio (portfolio/Partition, PartitionAllocation): a row type 1
     * (section) of sub type 1 (account), expanded and holding the positions, with its values in 7168 as
     * key=value pairs split by FLD_SEP.
     */
    void partitionRow(Fix.Msg r) {
        String[] data = {"c", account.id, "a", account.id, "nl", Book.money(netLiq), "unl", Book.money(netLiq),
                "mv", Book.money(marketValue), "dpl", Book.money(daily), "udpl", Book.money(daily), "pdpl", pct(dailyPct()),
                "fupl", Book.money(unrealized), "rpl", Book.money(realized), "el", Book.money(excess), "mm", Book.money(maintMargin),
                "sm", Book.money(free), "fbpwr", Book.money(free), "ubpwr", Book.money(free),
                "TotalCashValue", Book.money(cash + fxCash), "tcvr", Book.money(cash + fxCash)};
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < data.length; i += 2) {
            d.append(i > 0 ? "\u001e" : "").append(data[i]).append('=').append(data[i + 1]);
        }
        r.add(7160, account.id).add(7158, 1).add(7169, 1).add(7164, 1).add(7170, 1).add(7219, account.id)
                .add(Session.ACCOUNT, account.id).add(7168, d);
    }

    /**
     * A quote's 7168 (portfolio/PartitionAllocationData): a snapshot ("s") of the account's one partition, holding
     * the position p (none: no partition with a position), its values as key=value pairs split by FLD_SEP.
     */
    String positionPartition(Book.Position p) {
        if (p == null) {
            return "s=1";
        }
        String[] data = {"s", "1", "id", account.id, "c", account.id, "a", account.id, "cs", "1", "p", Book.qty(p.qty),
                "fp", Book.qty(p.qty), "ap", Book.money(p.avgPrice), "cb", Book.money(p.qty * p.avgPrice * p.ins.multiplier),
                "mv", Book.money(p.qty * p.ins.price * p.ins.multiplier),
                "fupl", Book.money(p.qty * (p.ins.price - p.avgPrice) * p.ins.multiplier),
                "dpl", Book.money(p.qty * (p.ins.price - p.ins.close) * p.ins.multiplier), "rpl", Book.money(0)};
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < data.length; i += 2) {
            d.append(i > 0 ? "\u001e" : "").append(data[i]).append('=').append(data[i + 1]);
        }
        return d.toString();
    }

    /**
     * "AP" 6040=A account related data: the asked keys (7305, ';'-separated) that this account has, as the json
     * payload's "keys" (orders/AccountRelatedInfo), and for another currency (7780) than the account's the estimated
     * cash available in it (7778, 7779). The requested
     * account (7719) is echoed only for allocations, which the stand-in has none of: order entry drops answers that
     * name another allocation than its account's (none).
     */
    Fix.Msg relatedData(Fix.Msg r, Book book, String keys, String currency) {
        StringBuilder j = new StringBuilder("{\"is_cash_acct\":true,\"keys\":[");
        int n = 0;
        for (String key : keys == null ? new String[0] : keys.split(";")) {
            Double v = switch (key) {
                case "BuyingPower", "AvailableFunds" -> free;
                case "DepositOnCreditHold" -> 0.0;
                case "Cushion" -> netLiq == 0 ? 0 : free / netLiq;
                default -> null;
            };
            if (v != null) {
                j.append(n++ > 0 ? "," : "").append("{\"key\":\"").append(key).append("\",\"value\":\"")
                        .append("Cushion".equals(key) ? String.format(Locale.ROOT, "%.4f", v) : Book.money(v)).append("\"}");
            }
        }
        boolean other = currency != null && !currency.equals(account.currency);
        r.add(Session.SUB_TYPE, "A").add(Session.JSON_PAYLOAD, j.append("]}"));
        // the cash available in another currency than the account's: its own cash there and its funds converted
        return other ? r.add(7780, currency).add(7778, Book.money(book.cash(account, currency) + free * rate(book, account.currency, currency)))
                .add(7779, 1) : r;
    }

    /**
     * An account value that the Impact menu's account summary subscribes as a pseudo-contract "-N@ACCOUNT"
     * (account/AccountDataMktWrapper), as the quote's last price: net liquidation, invested (the positions' value),
     * cash and buying power, each raw and grouped, the excess liquidity (-22), the funds on hold (-44, none here) and
     * the time of the values (-36, ms); null for another contract.
     */
    String value(String conidex) {
        return switch (conidex) {
            case "-33@ACCOUNT" -> Book.money(netLiq);
            case "-38@ACCOUNT" -> grouped(netLiq);
            case "-35@ACCOUNT" -> Book.money(marketValue);
            case "-40@ACCOUNT" -> grouped(marketValue);
            case "-34@ACCOUNT" -> Book.money(cash + fxCash);
            case "-39@ACCOUNT" -> grouped(cash + fxCash);
            case "-37@ACCOUNT" -> Book.money(free);
            case "-41@ACCOUNT" -> grouped(free);
            case "-22@ACCOUNT" -> Book.money(excess);
            case "-44@ACCOUNT" -> Book.money(0);
            case "-36@ACCOUNT" -> String.valueOf(System.currentTimeMillis());
            default -> null;
        };
    }

    static String grouped(double v) {
        return String.format(Locale.ROOT, "%,.2f", v);
    }

    static String pct(double v) {
        return Book.money(v) + "%";
    }
}
