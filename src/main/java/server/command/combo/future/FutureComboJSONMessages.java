/*
 * Parses a nested futures combo spread reply into a tree of message objects and converts that tree
 * into model objects on demand. Expiries holds front-month messages, each front month holds
 * back-month messages, and each back month holds contract messages. Each constructor hands its
 * INNER_FIELDS to setFields, and the addSubMessageFor overrides route every element of an array
 * field to the child type one level down. getFrontMonths walks the tree, and each getOrCreate
 * method builds its model once and caches it, so later changes to the child lists do not show in
 * models already built.
 */
package server.command.combo.future;

import feature.fyi.lib.json.IJSONMessageTypeValue;
import feature.fyi.lib.json.JSONBaseField;
import feature.fyi.lib.json.JSONMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import server.command.combo.future.json.FutureComboSpreadJSONFields;
import server.command.combo.future.json.model.BackMonth;
import server.command.combo.future.json.model.Contract;
import server.command.combo.future.json.model.FrontMonth;

public abstract class FutureComboJSONMessages {

    /**
     * One type value shared by every message class here: JSONFutureComboMessage passes it to the
     * base, and routingType returns it.
     */
    public static final IJSONMessageTypeValue FUTURE_COMBO_JSON_TYPE = new IJSONMessageTypeValue() {
        @Override
        public int fixValue() {
            return 32;
        }

        @Override
        public String jsonValue() {
            return "A";
        }
    };

    /**
     * Top of the tree; its one field is the expiries array, whose elements become
     * FrontMonthMessage children.
     */
    public static class Expiries extends JSONFutureComboMessage {

        public static final JSONBaseField[] INNER_FIELDS = {FutureComboSpreadJSONFields.EXPIRIES};

        public List m_frontExpiries;

        public Expiries(int type, JSONObject json) {
            super(type);
            setFields(json, INNER_FIELDS);
        }

        @Override
        public void addSubMessageFor(JSONBaseField.JSONArrayField field, JSONObject json) {
            if (field == FutureComboSpreadJSONFields.EXPIRIES) {
                // Children get sub-type 1, as at every level here; other array fields fall back to
                // the base handling.
                FrontMonthMessage fieldSet = new FrontMonthMessage(1, json);
                listOfFrontMonths().add(fieldSet);
            } else {
                super.addSubMessageFor(field, json);
            }
        }

        /**
         * Builds a new list on each call, but its elements are the cached FrontMonth objects, so
         * repeated calls return the same instances.
         */
        public List getFrontMonths() {
            List frontMonths = new ArrayList();
            // The unchecked cast holds only while FrontMonthMessage objects alone are added to
            // this public list.
            for (FrontMonthMessage frontMonth : (List<FrontMonthMessage>) listOfFrontMonths()) {
                frontMonths.add(frontMonth.getOrCreateFrontMonth());
            }
            return frontMonths;
        }

        /**
         * Created on first use, so a reply with no expiries still gives an empty list rather than
         * null.
         */
        public final List listOfFrontMonths() {
            if (m_frontExpiries == null) {
                m_frontExpiries = new ArrayList();
            }
            return m_frontExpiries;
        }
    }

    public static class FrontMonthMessage extends JSONFutureComboMessage {

        public static final JSONBaseField[] INNER_FIELDS = {
                FutureComboSpreadJSONFields.FRONT_EXPIRY,
                FutureComboSpreadJSONFields.BACK
        };

        public List m_backExpiries;
        public FrontMonth m_frontMonth;

        public FrontMonthMessage(int type, JSONObject json) {
            super(type);
            setFields(json, INNER_FIELDS);
        }

        @Override
        public void addSubMessageFor(JSONBaseField.JSONArrayField field, JSONObject json) {
            if (field == FutureComboSpreadJSONFields.BACK) {
                BackMonthMessage fieldSet = new BackMonthMessage(1, json);
                listOfBackMonths().add(fieldSet);
            } else {
                super.addSubMessageFor(field, json);
            }
        }

        /**
         * Built on the first call only. Back months added after that are not reflected in the
         * cached FrontMonth.
         */
        public FrontMonth getOrCreateFrontMonth() {
            if (m_frontMonth == null) {
                List backMonths = new ArrayList();
                for (BackMonthMessage backMonth : (List<BackMonthMessage>) listOfBackMonths()) {
                    backMonths.add(backMonth.getOrCreateBackMonth());
                }
                // Reads the key "expiry" from this front-month object; BACK_EXPIRY uses the same
                // key one level down.
                long frontExpiry = FutureComboSpreadJSONFields.FRONT_EXPIRY.get(this);
                m_frontMonth = new FrontMonth(frontExpiry, backMonths);
            }
            return m_frontMonth;
        }

        public final List listOfBackMonths() {
            if (m_backExpiries == null) {
                m_backExpiries = new ArrayList();
            }
            return m_backExpiries;
        }
    }

    public static class BackMonthMessage extends JSONFutureComboMessage {

        public static final JSONBaseField[] INNER_FIELDS = {
                FutureComboSpreadJSONFields.BACK_EXPIRY,
                FutureComboSpreadJSONFields.CONTRACTS,
                FutureComboSpreadJSONFields.DESCRIPTION
        };

        public List m_contracts;
        public BackMonth m_backMonth;

        public BackMonthMessage(int type, JSONObject json) {
            super(type);
            setFields(json, INNER_FIELDS);
        }

        @Override
        public void addSubMessageFor(JSONBaseField.JSONArrayField field, JSONObject json) {
            if (field == FutureComboSpreadJSONFields.CONTRACTS) {
                ContractMessage fieldSet = new ContractMessage(1, json);
                listOfContracts().add(fieldSet);
            } else {
                super.addSubMessageFor(field, json);
            }
        }

        /**
         * Built on the first call from the contract models and this object's own expiry and
         * description, then cached.
         */
        public BackMonth getOrCreateBackMonth() {
            if (m_backMonth == null) {
                List contracts = new ArrayList();
                for (ContractMessage contract : (List<ContractMessage>) listOfContracts()) {
                    contracts.add(contract.getOrCreateContract());
                }
                long backExpiry = FutureComboSpreadJSONFields.BACK_EXPIRY.get(this);
                String description = FutureComboSpreadJSONFields.DESCRIPTION.get(this);
                m_backMonth = new BackMonth(contracts, description, backExpiry);
            }
            return m_backMonth;
        }

        public final List listOfContracts() {
            if (m_contracts == null) {
                m_contracts = new ArrayList();
            }
            return m_contracts;
        }
    }

    public static class ContractMessage extends JSONFutureComboMessage {

        public static final JSONBaseField[] INNER_FIELDS = {
                FutureComboSpreadJSONFields.CONID,
                FutureComboSpreadJSONFields.RDESC,
                FutureComboSpreadJSONFields.LDESC,
                FutureComboSpreadJSONFields.REGULAR,
                FutureComboSpreadJSONFields.STRATEGY
        };

        public Contract m_contract;

        public ContractMessage(int type, JSONObject json) {
            super(type);
            setFields(json, INNER_FIELDS);
        }

        public Contract getOrCreateContract() {
            if (m_contract == null) {
                String lDesc = FutureComboSpreadJSONFields.LDESC.get(this);
                String rDesc = FutureComboSpreadJSONFields.RDESC.get(this);
                boolean regular = FutureComboSpreadJSONFields.REGULAR.get(this);
                String conId = FutureComboSpreadJSONFields.CONID.get(this);
                String strategy = FutureComboSpreadJSONFields.STRATEGY.get(this);
                // Arguments follow the Contract constructor order (conId, rDesc, lDesc, regular,
                // strategy), not the order the fields were read.
                m_contract = new Contract(conId, rDesc, lDesc, regular, strategy);
            }
            return m_contract;
        }
    }

    /**
     * Common base for the four message levels. It fixes the shared type and routes each message by
     * that same type.
     */
    public abstract static class JSONFutureComboMessage extends JSONMessage {

        public JSONFutureComboMessage(int subType) {
            super(FUTURE_COMBO_JSON_TYPE, subType, false);
        }

        @Override
        public IJSONMessageTypeValue routingType() {
            return type();
        }
    }
}
