/*
 * Handles the reply to a private-label info request. ok splits the message into tag groups, pairs
 * the values at the same index across the text, URL, phone, link ID and URL type lists, and sorts
 * each entry into a URL link or a phone link. Both lists always go to the processor, empty when
 * nothing matched. fail passes the error text on unchanged.
 */
package privatelabel;

import com.connection.util.BaseUtils;

import command.BaseOkFailCommand;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import links.LinkData;

import messages.FixParsingHelper;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArString;

public class PrivateLabelInfoCommand extends BaseOkFailCommand {
     public final IPrivateLabelsProcessor m_processor;

     public PrivateLabelInfoCommand(IPrivateLabelsProcessor processor) {
          m_processor = processor;
     }

     public void ok(MessageProxy messageProxy) {
          // Each group is found by its FIX tag ID as an Integer key; a missing group gives null,
          // and the same position in different groups describes one link.
          Hashtable linkData = FixParsingHelper.splitToGroups(messageProxy.message());
          ArString linkIds = (ArString)linkData.get(new Integer(FixTags.LINK_ID.fixId()));
          ArString texts = (ArString)linkData.get(new Integer(FixTags.TEXT.fixId()));
          ArString urls = (ArString)linkData.get(new Integer(FixTags.URL.fixId()));
          ArString phones = (ArString)linkData.get(new Integer(FixTags.WHITE_LABELED_PHONE.fixId()));
          ArString langTypes = (ArString)linkData.get(new Integer(FixTags.URL_TYPE.fixId()));
          List urlLinks = new ArrayList();
          List phoneLinks = new ArrayList();
          // The text list drives the loop, so entries beyond its length in other groups are
          // ignored; with no texts, two empty lists are delivered.
          if (texts != null) {
               for(int i = 0; i < texts.size(); ++i) {
                    String text = (String)texts.get(i);
                    if (i < texts.size()) {
                         String valuePhone = null;
                         String valueUrl = null;
                         if (urls != null && urls.size() > i) {
                              valueUrl = (String)urls.get(i);
                         }

                         String linkId = null;
                         if (linkIds != null && linkIds.size() > i) {
                              linkId = (String)linkIds.get(i);
                         }

                         // A URL wins over a phone number at the same index. Example: index 0 with
                         // a URL gives a URL link; index 1 with no URL but a phone number gives a
                         // phone link; an index with neither is skipped.
                         if (BaseUtils.isNotNull(valueUrl)) {
                              // The URL type at the same index is passed on for every link, phone
                              // links included.
                              urlLinks.add(LinkData.createUrlData(BaseUtils.notNull(linkId), text, valueUrl, langTypes.getString(i)));
                         } else {
                              if (phones != null && phones.size() > i) {
                                   valuePhone = (String)phones.get(i);
                              }

                              if (BaseUtils.isNotNull(valuePhone)) {
                                   phoneLinks.add(LinkData.createPhoneData(BaseUtils.notNull(linkId), text, valuePhone, langTypes.getString(i)));
                              }
                         }
                    }
               }
          }

          m_processor.onPrivateLabelInfo(urlLinks, phoneLinks);
     }

     public void fail(String errorText) {
          m_processor.fail(errorText);
     }
}
