/*
 * Lets contract details code register a section subscription under a variant number and find a
 * subscription again by its section descriptor.
 */
package com.lannelor.activity.contractdetails;

import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import com.lannelor.shared.activity.base.BaseSubscription;

public interface ICDSubscriptionsManager {

     void registerSubscription(BaseSubscription sub, int cdVariant);

     BaseSubscription locateSubscription(ContractDetails4SectionDescriptor baseClass);
}
