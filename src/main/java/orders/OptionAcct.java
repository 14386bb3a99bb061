/*
 * Maps a one-letter option account code to a display label.
 */
package orders;

public abstract class OptionAcct
{
    /**
     * '?' has no case in the switch, so it is shown as "???".
     */
    public static final char [] ALL = { '?', 'b', 'c', 'f', 'm', 'n', 'y', 'v', 'p' };

    //-----------------------------------------------------------------------------
    public static String getOaStrFromOa( char oa )
    {
        // Any code outside the cases, such as 'x', yields "???".
        String str = "???";

        switch ( oa )
        {
            case 'b': str = "Broker Dealer"; break;
            case 'c': str = "Customer"; break;
            case 'f': str = "Firm"; break;
            case 'm': str = "Market Maker"; break;
            case 'n': str = "FarMM"; break;
            case 'y': str = "Specialist"; break;
            case 'v': str = "Professional"; break;
            case 'p': str = "Per Account"; break;
		}

		return str;
	}
}
