/*
 * Read access to the last, close, mark and mid prices, each returned as a string.
 */
package control;

public interface IPriceProvider {

    public String lastPrice();

    public String close();

    public String markPrice();

    public String midPrice();
}
