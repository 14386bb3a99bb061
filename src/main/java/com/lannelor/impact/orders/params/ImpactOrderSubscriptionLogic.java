/*
 * Extends order subscription with an underlying record, whose updates go to a listener bound to
 * the provider's underlying-record listenable. The underlying record is fetched once, either by an
 * explicit conid or from the main record's ultimate underlying conid during subscribeToRecord, and
 * is then reused. It is subscribed alongside the main record and unsubscribed before the main
 * record. preBind wires the listener and replays the current underlying record before the base
 * binding runs.
 */
package com.lannelor.impact.orders.params;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.impact.options.details.ImpactOptPerfDetailFragment;
import com.lannelor.impact.orders.ImpactOrderEditProvider;
import com.lannelor.shared.activity.orders.BaseOrderSubscriptionLogic;
import com.lannelor.shared.activity.orders.OrderSubscribeHolder;
import com.lannelor.shared.activity.orders.OrderSubscriptionLogic;
import com.lannelor.shared.md.RecordListener;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.MktDataAvailability;
import control.Record;

import java.util.Arrays;
import java.util.List;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import orders.OrderRulesResponse;

import utils.S;

public class ImpactOrderSubscriptionLogic extends OrderSubscriptionLogic {

   public Record m_underlyingRecord;

   public ImpactOrderSubscriptionLogic(OrderSubscribeHolder baseSub, ImpactOrderEditProvider provider) {
      super(baseSub, provider);
   }

   @Override
   public List createPossibleAccountsList(OrderRulesResponse rules) {
      return OrderSubscriptionLogic.generateAccountsOnlyList(rules);
   }

   public void subscribeToUnderlyingRecordIfNeeded(String underlyingRecordConid) {
      // The first conid wins; later calls are ignored once a record is held, even if they pass a
      // different conid.
      if (m_underlyingRecord != null) {
         return;
      }
      
      m_underlyingRecord = BaseOrderSubscriptionLogic.control().getRecord(underlyingRecordConid);
      // Subscribes immediately only when the base subscription is already active; otherwise
      // subscribeToRecord subscribes it later.
      if (m_baseOrderSubscription.subscribed()) {
         m_underlyingRecord.subscribe(m_underlyingRecordListener);
      }
   }

   @Override
   public void preBind(IBaseFragment fragment) {
      // The listener is bound to its listenable before the base binding runs.
      preBindInt();
      super.preBind(fragment);
   }

   public final void preBindInt() {
      m_underlyingRecordListener.listenable(m_provider.getUnderlyingRecordListenable());
      if (m_underlyingRecord != null) {
         m_underlyingRecordListener.onRecordChanged(m_underlyingRecord);
      }
   }

   @Override
   public void subscribeToRecord() {
      super.subscribeToRecord();
      
      // A record already set through subscribeToUnderlyingRecordIfNeeded takes precedence over the
      // main record's ultimate underlying conid.
      if (m_underlyingRecord == null && BaseUtils.isNotNull(record().ultimateUnderlyingConid())) {
         m_underlyingRecord = BaseOrderSubscriptionLogic.control().getRecord(record().ultimateUnderlyingConid());
      }

      if (m_underlyingRecord != null) {
         m_underlyingRecord.subscribe(m_underlyingRecordListener);
      }
   }

   @Override
   public void unsubscribeRecord() {
      if (m_underlyingRecord != null) {
         m_underlyingRecord.unsubscribe(m_underlyingRecordListener);
      }

      super.unsubscribeRecord();
   }

   @Override
   public boolean isSnapshotRecordEligible() {
      return MktDataAvailability.isImpactOrderEntrySnapshotEligible(record().mktDataAvailability());
   }

   /**
    * Asks for the ex-date, dividend and dividend yield fields only when the main record is
    * impact-trade-eligible (a null flag counts as false) and its security type is allowed.
    * Otherwise it returns empty flags.
    */
   public final RecordListener m_underlyingRecordListener = new RecordListener() {
      @Override
      public FlagsHolder flags() {
         FlagsHolder flags = new FlagsHolder();
         if (S.safeUnbox(ImpactOrderSubscriptionLogic.this.record().impactTradeEligible(), false)
               && ImpactOptPerfDetailFragment.allowForSecType(SecType.get(ImpactOrderSubscriptionLogic.this.record().secType()))) {
            flags.addAll(Arrays.asList(MktDataField.EX_DATE, MktDataField.DIVIDEND, MktDataField.DIVIDEND_YIELD));
         }

         return flags;
      }
   };
}
