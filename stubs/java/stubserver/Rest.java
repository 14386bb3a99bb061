// Stand-in for the firm's REST services behind the data file's rest_api link, which can't be had here. The link is
// given as a path on this server's own port, as the sign-on's sso_base_url is (Session.links), and the app's
// requests (com/lannelor/shared/web/ImpactRemoteAPI) carry the token and user of a web sign-on (Sso) in X-XYZAB and
// X-USERID. It answers the user access rights (tws.proxy/acesws/userHasAccessRights: of the asked rightCode
// parameters, those the data file's "rights" line gives the user; shared/uar/UARDataManager) and the recurring
// investment accounts (tws.proxy/recinv/recurringInvestment: each asked custacctnumber of the user, eligible if the
// setting recurring_investment names it, with no plans; shared/recurringinvestment). Anything else gets 404.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Rest {
    private Rest() {
    }

    /** Serves one HTTP request when the link starts with one ("GET " or "POST "); false, and nothing read, otherwise. */
    static boolean serve(TradeServer server, InputStream in, OutputStream out) throws IOException {
        in.mark(5);
        String start = new String(in.readNBytes(5), StandardCharsets.ISO_8859_1);
        in.reset();
        if (!start.startsWith("GET ") && !start.equals("POST ")) {
            return false;
        }
        String[] request = Sso.line(in).split(" ");
        Map<String, String> headers = Sso.headers(in);
        in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        URI uri = URI.create(request[1]);
        Map<String, List<String>> params = new HashMap<>();
        Sso.pairs(uri.getRawQuery(), (name, value) -> params.computeIfAbsent(name, k -> new ArrayList<>()).add(value));
        String user = server.signOns.get(String.valueOf(headers.get("x-xyzab")));
        String json = user == null || !user.equalsIgnoreCase(headers.get("x-userid")) ? null
                : answer(server.book, user, uri.getPath(), params);
        TradeServer.log(request[0] + " " + uri.getPath() + " of " + user + ": " + json);
        Sso.respond(out, json != null ? "200 OK" : user == null ? "401 Unauthorized" : "404 Not Found", "application/json",
                String.valueOf(json));
        return true;
    }

    private static String answer(Book book, String user, String path, Map<String, List<String>> params) {
        if (path.endsWith("/tws.proxy/acesws/userHasAccessRights")) {
            List<String> granted = new ArrayList<>();
            for (String[] w : book.lines.getOrDefault("rights", List.of())) {
                if (w[1].equalsIgnoreCase(user)) {
                    granted.addAll(List.of(w[2].split(",")));
                }
            }
            StringBuilder rights = new StringBuilder();
            for (String code : params.getOrDefault("rightCode", List.of())) {
                if (granted.contains(code)) {
                    rights.append(rights.length() > 0 ? "," : "").append("{\"rightCode\":\"").append(code).append("\"}");
                }
            }
            return "{\"success\":true,\"payload\":{\"user\":{\"userHasAccessRights\":[" + rights + "]}}}";
        }
        if (path.endsWith("/tws.proxy/recinv/recurringInvestment")) {
            List<String> own = book.users.get(user).accounts;
            List<String> eligible = List.of(book.settings.getOrDefault("recurring_investment", "").split(","));
            StringBuilder accounts = new StringBuilder();
            for (String list : params.getOrDefault("custacctnumber", List.of())) {
                for (String id : list.split(",")) {
                    if (own.contains(id)) {
                        accounts.append(accounts.length() > 0 ? "," : "").append("{\"user\":\"").append(user)
                                .append("\",\"custAcctNumber\":\"").append(id).append("\",\"isAcctEligible\":")
                                .append(eligible.contains(id)).append(",\"recurringInvestments\":[]}");
                    }
                }
            }
            return "[" + accounts + "]";
        }
        return null;
    }
}
