// Stand-in for the firm's trading server, which can't be had here: the private label info ("W",
// privatelabel/PrivateLabelInfoCommand), the help links that a white-labeled build's menu lists: the data file's
// "private_label" links, each a group of 7492 link id, 58 title, 7259 URL (or, for a "tel:" link, 6057 phone) and
// 7258 its language.
package stubserver;

import java.util.List;

import stubserver.Fix.Msg;

final class Help {
    private Help() {
    }

    static Msg privateLabelInfo(Book book, Msg m) {
        Msg r = new Msg(m.type).add(Session.REQUEST_ID, m.get(Session.REQUEST_ID)).add(Session.IS_OK, 1);
        List<String[]> links = book.links.getOrDefault("private_label", List.of());
        for (int i = 0; i < links.size(); i++) {
            String url = links.get(i)[0];
            r.add(Session.LINK_ID, "private_label." + i).add(Session.TEXT, links.get(i)[1])
                    .add(url.startsWith("tel:") ? 6057 : Session.URL, url.startsWith("tel:") ? url.substring(4) : url)
                    .add(Session.URL_TYPE, "en");
        }
        return r;
    }
}
