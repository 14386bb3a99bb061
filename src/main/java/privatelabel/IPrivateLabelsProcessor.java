/*
 * Receives parsed private-label URL and phone links, or an error text.
 */
package privatelabel;

import java.util.List;

public interface IPrivateLabelsProcessor {
  void fail(String errorText);

  void onPrivateLabelInfo(List urlLinks, List phoneLinks);
}
