/*
 * A CodeText that also carries a Delivery, which starts as MIXED until it is set.
 */
package scanner;

public class Deliverable extends CodeText {
	
	public Delivery m_delivery = Delivery.MIXED;

    public Deliverable(String tagCode) { super(tagCode); }

    public Delivery delivery() { return m_delivery; }

    public void delivery(Delivery delivery) { this.m_delivery = delivery; }

}
