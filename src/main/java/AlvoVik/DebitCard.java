package AlvoVik;

public final class DebitCard {

    // The Primary Account Number for the debit card.
    public String PRN;

    // Whether the card is locked or not, a boolean.
    public boolean locked;

    /**
     * cardID becomes PRN and state becomes locked.
     */
    public DebitCard(final String cardID, final boolean state) {
        this.PRN = cardID;
        this.locked = state;
    }

    @Override
    public String toString() {
        return this.PRN+":"+ (this.locked ? "locked" : "unlocked") ;
    }

}
