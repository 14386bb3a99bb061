/*
 * Records how the user fills in an order ticket and uploads it as one telemetry event on submit.
 * initOrderEntryHolder gives the shared INSTANCE a fresh holder. onOrderAction and the setters
 * update it, and onOrderSubmit turns it into JSON, hands it to Control's telemetry manager and
 * drops it. onOrderAction, the setters and onOrderSubmit do nothing while no holder exists, i.e.
 * before init or after a successful submit.
 */
package control;

import contract.SecType;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.NumberUtils;
import utils.S;

public final class OrderEntryTelemetryManager extends BaseTelemetryManager {
  public static final DecimalFormat TIME_FORMAT = NumberUtils.getDefaultDecimalFormat("0.0");
  public static final OrderEntryTelemetryManager INSTANCE = new OrderEntryTelemetryManager();

  /**
   * Current ticket's holder; null before init and after a successful submit, which the null checks
   * elsewhere rely on.
   */
  public OrderEntryTelemetryDataHolder dataHolder;

  /**
   * Only true is written, as the string "true". A false value leaves the key out entirely.
   */
  public final void putFlag(final JSONObject jsonObj, final String key, final boolean val) throws JSONException {
    if (val) {
      jsonObj.put(key, "true");
    }
  }

  /**
   * Epoch milliseconds as a decimal string, stored as a field's t value.
   */
  public final String timeStamp() {
    return String.valueOf(System.currentTimeMillis());
  }

  /**
   * Output shape: sec_type, then new_ticket, close_pos and simple only when true, condition_list
   * when set, side as a one-character string, and fields as objects with id, t, touched_last and
   * touched_by. condition_list is parsed from the stored string, so malformed JSON throws
   * JSONException here.
   */
  public final JSONObject buildOrderTicket(final OrderEntryTelemetryDataHolder dataHolder) throws JSONException {
    final JSONObject ticket = new JSONObject();
    ticket.put("sec_type", dataHolder.getSecType().key());

    putFlag(ticket, "new_ticket", dataHolder.getNewTicket());
    putFlag(ticket, "close_pos", dataHolder.getClosePos());
    putFlag(ticket, "simple", dataHolder.getSimple());

    final String conditionListJsonString = dataHolder.getConditionListJsonString();
    if (conditionListJsonString != null) {
      ticket.put("condition_list", new JSONObject(conditionListJsonString));
    }

    ticket.put("side", String.valueOf(dataHolder.getSide()));

    final JSONArray jsonArray = new JSONArray();
    for (final OrderEntryTelemetryDataHolder.Field field : this.dataHolder.getFields()) {
      final JSONObject jsonObj = new JSONObject();
      jsonObj.put("id", field.getId());
      jsonObj.put("t", field.getT());
      jsonObj.put("touched_last", field.getTouchedLast());
      jsonObj.put("touched_by", new JSONArray(field.getTouchedBy()));
      jsonArray.put(jsonObj);
    }
    ticket.put("fields", jsonArray);

    return ticket;
  }

  /**
   * Maps the enums to strings, then updates the field with that id or appends a new one, so each
   * id occurs once in the list.
   */
  public final void onOrderAction(final InputId inputId, final TouchedBy touchedBy) {
    if (dataHolder != null) {
      final String fieldId = getFieldId(inputId);
      final String defaultTouchedBy = getTouchedBy(touchedBy);

      if (dataHolder.containsField(fieldId)) {
        // touched before - just modify existing field
        addTouchEvent(dataHolder.getField(fieldId), defaultTouchedBy);
      } else {
        final OrderEntryTelemetryDataHolder.Field field = new OrderEntryTelemetryDataHolder.Field(fieldId);
        addTouchEvent(field, defaultTouchedBy);
        dataHolder.getFields().add(field);
      }
    }
  }

  /**
   * Stamps the time and removes the Default placeholder before adding the new source. This relies
   * on TouchedBy.Default.name() equalling the string getTouchedBy returns for Default. For
   * example, init's Default followed by a Keyboard touch leaves touched_by [Keyboard] and
   * touched_last Keyboard.
   */
  public final void addTouchEvent(final OrderEntryTelemetryDataHolder.Field field, final String defaultTouchedBy) {
    field.setT(timeStamp());
    field.getTouchedBy().remove(TouchedBy.Default.name());
    field.getTouchedBy().add(defaultTouchedBy);
    field.setTouchedLast(defaultTouchedBy);
  }

  /**
   * The holder is cleared only after executeTelemetryTask returns. On JSONException it is kept, so
   * a later submit sends the same data again.
   */
  public final void onOrderSubmit() {
    if (dataHolder != null) {
      final JSONObject jsonObject = new JSONObject();

      try {
        jsonObject.put("a", "spi_order_entry_01");
        jsonObject.put("order_ticket", buildOrderTicket(dataHolder));

        Control.instance().getTelemetryManager().executeTelemetryTask("spi_order_entry_01", null, jsonObject);

        dataHolder = null;
      } catch (final JSONException e) {
        S.err(e);
      }
    }
  }

  /**
   * Replaces any unfinished holder. For a new ticket, limit price and size are registered as
   * Default touches first, so the report lists LP then SIZE, each with touched_by [Default], even
   * if the user never touches them.
   */
  public void initOrderEntryHolder(SecType secType, boolean isNewTicket, boolean closePos, final char side) {
    dataHolder = new OrderEntryTelemetryDataHolder(secType, isNewTicket, closePos, side);

    if (isNewTicket) {
      onOrderAction(InputId.Limit, TouchedBy.Default);
      onOrderAction(InputId.Size, TouchedBy.Default);
    }
  }

  public void setConditionListJsonString(final String conditionListJsonString) {
    if (dataHolder != null) {
      dataHolder.setConditionListJsonString(conditionListJsonString);
    }
  }

  /**
   * Every InputId other than Size maps to LP, including any constant added to the enum later.
   */
  public final String getFieldId(final InputId inputId) {
    switch(inputId) {
      case Size:
        return "SIZE";
      case Limit:
      default:
        return "LP";
    }
  }

  /**
   * Mostly the constant's own name, except the bid, ask and mid variants, which gain an underscore
   * and a lowercase suffix, e.g. Dropdown_bid.
   */
  public final String getTouchedBy(final TouchedBy touchedBy) {
    switch (touchedBy) {
      case Keyboard:
        return "Keyboard";
      case Spinner:
        return "Spinner";
      case Dropdown:
        return "Dropdown";
      case DropdownBid:
        return "Dropdown_bid";
      case DropdownAsk:
        return "Dropdown_ask";
      case DropdownMid:
        return "Dropdown_mid";
      case Charttrader:
        return "Charttrader";
      case Default:
      default:
        return "Default";
    }
  }

  public final void setSimpleMode(final boolean isSimpleOrderEntryMode) {
    if (dataHolder != null) {
      dataHolder.setSimple(isSimpleOrderEntryMode);
    }
  }

  public enum TouchedBy {
    Keyboard,
    Spinner,
    Dropdown,
    DropdownBid,
    DropdownAsk,
    DropdownMid,
    Charttrader,
    Default
  }

  public enum InputId {
    Size,
    Limit
  }
}
