package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.json.IJSONMessageTypeValue;
import feature.fyi.lib.json.JSONBaseField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IJSONMessage
 */
public interface IJSONMessage
{
    /**
     * Returns the message type to be routed.
     * @return
     */
    IJSONMessageTypeValue routingType();
    
    /**
     * Adds a string param to the json reponse
     *
     * @param param
     * @param value
     */
    void set(JSONBaseField.JSONStringField param, String value);

    /**
     * Adds an integer param to the json reponse
     * @param param string field
     * @param value integer value
     */
    void setAsInteger(JSONBaseField.JSONStringField param, Integer value);
    
    /**
     * Returns a JSONObject with the current values.
     *
     * @return
     */
    JSONObject createPayloadJSONObject();
    
    /**
     * Encoding type value
     */
    public enum EncodeTypeValue
    {
        /**
         * Uses the fix value given
         */
        FIX_ECONDING
        {
            /**
             * Encodes the value as an integer.
             * 
             * @param message
             * @param fieldDefinition
             * @param value
             */
            public void encode(final IJSONMessage message, final JSONBaseField.JSONStringField fieldDefinition, final IJSONMessageTypeValue value)
            {
                if (fieldDefinition == FYIFields.JSON_TYPE)
                {
                    // always the routing type
                    message.setAsInteger(fieldDefinition, message.routingType().fixValue());
                }
                else
                {
                    message.setAsInteger(fieldDefinition, value.fixValue());
                }
            }
            
            /**
             * Encodes to a JSONObject
             * 
             * @param jsonObject
             * @param fieldDefinition
             * @param jsonValue
             * @param type
             * @throws JSONException
             */
            public void encode(final JSONObject jsonObject, final JSONBaseField.JSONStringField fieldDefinition, final IJSONMessageTypeValue jsonValue, final IJSONMessageTypeValue type) throws JSONException
            {
                if (fieldDefinition == FYIFields.JSON_TYPE)
                {
                    // always the routing type
                    jsonObject.put(fieldDefinition.type(), type.fixValue());
                }
                else
                {
                    jsonObject.put(fieldDefinition.type(), jsonValue.fixValue());
                }
            }
        },
        JSON_ENCODING
        {
            /**
             * Encodes the value into string.
             * 
             * @param message
             * @param fieldDefinition
             * @param value
             */
            public void encode(final IJSONMessage message, final JSONBaseField.JSONStringField fieldDefinition, final IJSONMessageTypeValue value)
            {
                message.set(fieldDefinition, value.jsonValue());
            }
            
            /**
             * Encodes to a JSONObject
             * 
             * @param jsonObject
             * @param fieldDefinition
             * @param jsonValue
             * @param type
             * @throws JSONException
             */
            public void encode(final JSONObject jsonObject, final JSONBaseField.JSONStringField fieldDefinition, final IJSONMessageTypeValue jsonValue, final IJSONMessageTypeValue type) throws JSONException
            {
                jsonObject.put(fieldDefinition.type(), jsonValue.jsonValue());
            }
        };
        
        /**
         * Encodes the value into the message.
         * 
         * @param message
         * @param fieldDefinition
         * @param value
         */
        public abstract void encode(IJSONMessage message, JSONBaseField.JSONStringField fieldDefinition, IJSONMessageTypeValue value);
        
        /**
         * Encodes to a JSONObject
         * 
         * @param jsonObject
         * @param fieldDefinition
         * @param jsonValue
         * @param type the routing type
         * @throws JSONException
         */
        public abstract void encode(JSONObject jsonObject, JSONBaseField.JSONStringField fieldDefinition, IJSONMessageTypeValue jsonValue, IJSONMessageTypeValue type) throws JSONException;
    }
}
