/*
 * Everything AlraFenTableModel and AlraFenSubscriptionLogic draw on: the provider, the stateful
 * subscription with its cancel-confirmation, error and hourglass states, the last-movement value,
 * the finish task and the table model.
 */
package com.lannelor.shared.activity.alrafen;

import com.lannelor.shared.activity.base.StatefullSubscription;

public interface IAlraFenSubscription
{
  IAlraFenProvider provider();

  StatefullSubscription statefullSubscription();

  void lastMovement(long value);

  Runnable finishActivityTask();

  AlraFenSubscriptionLogic.CancelConfirmation cancelConfirmationState();
  StatefullSubscription.SyncMessageState errorMessageState();
  long lastMovement();

  AlraFenTableModel model();

  StatefullSubscription.NonModalHourglassState hourglassState();
}
