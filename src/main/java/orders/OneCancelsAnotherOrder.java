/*
 * Immutable description of one order inside an OCA group: its local id, contract, order data,
 * create request, and whether it is the group parent. Group parents are built without a create
 * request and children with one. Value equality over all five fields lets
 * OneCancelsAnotherDataManager compare its live and staged child maps.
 */
package orders;

import com.lannelor.shared.activity.orders.OrderDataParcelable;

import control.IRecordLocator;

import java.util.Objects;

public class OneCancelsAnotherOrder
{
    /**
     * The create request is null for a parent, and addChildOrder rejects orders made here.
     */
    public static OneCancelsAnotherOrder createGroupParentOrder(String localOrderId, IRecordLocator contractData, OrderDataParcelable orderData)
    {
        return new OneCancelsAnotherOrder(localOrderId, contractData, orderData, null, true);
    }

    public static OneCancelsAnotherOrder createChildOrder(String localOrderId, IRecordLocator contractData, OrderDataParcelable orderData, CreateOrderRequest createOrderRequest)
    {
        return new OneCancelsAnotherOrder(localOrderId, contractData, orderData, createOrderRequest, false);
    }

    public final String m_localOrderId;
    public final IRecordLocator m_contractData;
    public final OrderDataParcelable m_orderData;
    public final CreateOrderRequest m_createOrderRequest;
    public final boolean m_isGroupParent;

    public OneCancelsAnotherOrder(String localOrderId, IRecordLocator contractData, OrderDataParcelable orderData, CreateOrderRequest createOrderRequest, boolean isGroupParent)
    {
        m_localOrderId = localOrderId;
        m_contractData = contractData;
        m_orderData = orderData;
        m_createOrderRequest = createOrderRequest;
        m_isGroupParent = isGroupParent;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality depends on the equals of the contract, order data and request types; if those
        // compare by identity, two orders built separately from equal data are unequal.
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}
        OneCancelsAnotherOrder that = (OneCancelsAnotherOrder)o;
        return m_isGroupParent == that.m_isGroupParent &&
                Objects.equals(m_localOrderId, that.m_localOrderId) &&
                Objects.equals(m_contractData, that.m_contractData) &&
                Objects.equals(m_orderData, that.m_orderData) &&
                Objects.equals(m_createOrderRequest, that.m_createOrderRequest);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same five fields that equals compares, so equal orders hash alike in maps.
        return Objects.hash(m_localOrderId, m_contractData, m_orderData, m_createOrderRequest, m_isGroupParent);
    }

    public IRecordLocator contractData()
    {
        return m_contractData;
    }

    public CreateOrderRequest createOrderRequest()
    {
        return m_createOrderRequest;
    }

    public boolean isGroupParent()
    {
        return m_isGroupParent;
    }

    public String localOrderId()
    {
        return m_localOrderId;
    }

    public OrderDataParcelable orderData()
    {
        return m_orderData;
    }
}
