/*
 * Marker interface with no members; implementers gain only the type.
 */
package com.lannelor.shared.activity.orders;

public interface IOrderRulesRequestState 
{

}
