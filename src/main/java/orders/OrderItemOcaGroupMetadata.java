/*
 * Abstract class with no members; it adds no state or behavior.
 */
package orders;

public abstract class OrderItemOcaGroupMetadata
{
}
