/*
 * Mutable holder for a merchant name, a timeout and a translateName flag. toString joins the three
 * with " | " and prints the flag as "translateName" or "dontTranslateName".
 */
package AlvoVik;

public final class DebitCardMerchant {

    public String name;
    public int timeout;
    public boolean translateName;

    public DebitCardMerchant(final String name, final int timeout, final boolean translateName) {
        this.name = name;
        this.timeout = timeout;
        this.translateName = translateName;
    }

    @Override
    public String toString() {
        return this.name+" | "+ this.timeout+" | "+ (this.translateName ? "translateName" : "dontTranslateName") ;
    }
}
