// Stand-in for the firm's trading server, which can't be had here: a stock's dividend history ("ca",
// dividends/ContractAdjustmentMessage), one CASH adjustment group per payment as ContractAdjustment reads it.
// The payments are the quarters of the annual dividend in the data file's "fundamentals" line: the last
// eight ex-dates, on the 10th of every third month back from today, each declared two weeks before.
package stubserver;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import stubserver.Fix.Msg;

final class Dividends {
    static final int INVEST_TRADE_NAME = 7072, EX_DATE = 7288, ISSUE_DATE = 7715, DIVIDEND_AMOUNT = 7610;

    private Dividends() {
    }

    static void history(Session s, Book book, Msg m) {
        Book.Instrument ins = book.byConidex(m.get(7094));
        String[] f = ins == null ? null : MarketData.fundamentals(book, ins);
        if (f == null || Double.parseDouble(f[2]) <= 0) {
            s.send(Session.reply(m)); // no dividends
            return;
        }
        Msg r = Session.reply(m);
        LocalDate ex = lastExDate();
        for (int i = 0; i < 8; i++, ex = ex.minusMonths(3)) {
            r.add(INVEST_TRADE_NAME, "CASH").add(EX_DATE, DateTimeFormatter.BASIC_ISO_DATE.format(ex))
                    .add(ISSUE_DATE, DateTimeFormatter.BASIC_ISO_DATE.format(ex.minusDays(14))).add(Session.CURRENCY, ins.currency)
                    .add(DIVIDEND_AMOUNT, Book.money(Double.parseDouble(f[2]) / 4));
        }
        s.send(r);
    }

    /** The last ex-date: the 10th of this month, or of three months back while that is still to come. The next is
     *  three months on (a stock's quote, MarketData). */
    static LocalDate lastExDate() {
        LocalDate ex = LocalDate.now().withDayOfMonth(10);
        return ex.isAfter(LocalDate.now()) ? ex.minusMonths(3) : ex;
    }
}
