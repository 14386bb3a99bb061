/*
 * Generic base for keeping a list of records as one string. encode turns each record into strings
 * with encodeRecord, passes each string through preProcessBeforeSave, ends every item with
 * ITEMS_SEPARATOR and every record with RECORDS_SEPARATOR, then Base64-encodes the whole text with
 * AesHmacCrypt.encodeToBase64Only. decode reverses these steps with postProcessAfterLoad and
 * decodeRecord and replaces the record list. Subclasses supply the record mapping, the per-item
 * transforms and the logger name; loggerName runs inside this constructor, before the subclass's
 * own fields are initialized.
 */
package com.lannelor.shared.persistent;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;
import com.connection.util.StringTokenizer;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import persistent.IDecodable;
import persistent.IEncodable;

import utils.AesHmacCrypt;
import utils.NamedLogger;

public abstract class RecordsStorage<T> implements IEncodable, IDecodable
{

    /**
     * for fields
     */
    public static final String ITEMS_SEPARATOR = FixUtils.FLD_SEP;

    /**
     * records separator
     */
    public static final String RECORDS_SEPARATOR = FixUtils.GRP_SEP;

    /**
     * Replaced as a whole by records(List) after each successful decode.
     */
    public List<T> m_records = new ArrayList<>();
    public final ILog m_logger;

    public RecordsStorage(String loggerPostfix)
    {
    	m_logger = new NamedLogger(loggerName(loggerPostfix));
    }

    public void records(List<T> records)
    {
        // Keeps a shallow copy, so later changes to the caller's list do not affect the stored
        // records.
        m_records = new ArrayList<>(records);
    }
    
    @Override
    public String encode()
    {
        StringBuilder t = new StringBuilder();
        for (Iterator<T> it = records().iterator(); it.hasNext(); )
        {
            final List list = encodeRecord(it.next()); //to be stored
            for (Iterator it2 = list.iterator(); it2.hasNext(); )
            {
                final String item = (String) it2.next();
                try
                {
                    // When the transform fails, the item text is left out but its separator is
                    // still written, so the slot decodes as null and later items keep their
                    // positions: a failing "a" before "b" gives "<sep>b<sep>".
                    t.append(preProcessBeforeSave(item));
                } catch (Exception ex)
                {
                    logger().err(String.format(".encode Failed to encode item '%s'", item), ex);
                }

                t.append(ITEMS_SEPARATOR);
            }

            t.append(RECORDS_SEPARATOR);
        }


        String result = t.toString();
        try
        {
            result = AesHmacCrypt.encodeToBase64Only(result);
        }
        catch (Exception ex)
        {
            logger().err(String.format(".encode Failed to encode data '%s' to Base64!", t), ex);
            // A Base64 failure makes the whole storage encode to an empty string.
            result = "";
        }        

        return result;
    }
    
    @Override
    public void decode(String data)
    {
        String decodedData = data;
        try
        {
            decodedData = AesHmacCrypt.decodeFromBase64Only(decodedData);
        } catch (Exception ex)
        {
            logger().err(String.format(".decode Failed to decode '%s' from Base64!", data), ex);
            // Returns early, leaving the current records unchanged.
            return;
        }        

        List<T> dd = new ArrayList<>();
        StringTokenizer records = new StringTokenizer(decodedData, RECORDS_SEPARATOR);
        while (records.hasMoreTokens())
        {

            final String record = records.nextToken();
            // String.split treats the separator as a regular expression and drops trailing empty
            // strings, so the separator after the last item adds no extra item; trailing null
            // items are dropped too, e.g. [x, null] is written as "x<sep><sep>" and comes back as
            // one item.
            final String[] encodedItems = record.split(ITEMS_SEPARATOR);
            List items = new ArrayList();
            for (String encodedItem : encodedItems)
            {
                final String itemToAdd;
                try
                {
                    // Empty items become null; an item that fails postProcessAfterLoad is also
                    // added as null, so later items keep their positions.
                    itemToAdd = BaseUtils.isNotNull(encodedItem) ? postProcessAfterLoad(encodedItem) : null;
                    items.add(itemToAdd);
                } catch (Exception ex)
                {
                    logger().err(String.format(".decode Failed to decode '%s'", encodedItem), ex);
                    items.add(null);
                }
            }

            // decodeRecord receives the items in their original order, with nulls for empty or
            // failed items.
            dd.add(decodeRecord(items));
        }

        // Records are replaced only after every record has been parsed.
        records(dd);
    }

    ///////////////////////////////////////////////////
    //virtual interface
    ///////////////////////////////////////////////////

    /**
     * 
     * @param decodedItems - strings
     * @return restored decoded record
     */
    public abstract T decodeRecord(List decodedItems);
    
    public abstract String loggerName(final String postfix);

    /**
     * @return - encoded record
     */
    public abstract List encodeRecord(T record); 

    public abstract String preProcessBeforeSave(String item) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    public abstract String postProcessAfterLoad(String encodedItem) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;


    //////////////////////////////////////////////////
    public List<T> records()
    {
        return m_records;
    }

    public ILog logger()
    {
        return m_logger;
    }

}
