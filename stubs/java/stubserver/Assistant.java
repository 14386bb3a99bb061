// Stand-in for the firm's assistant (the bot behind activity/ibbot), which can't be had here: to the user's input
// ("JP" 6040=BOT, {"T":"IN","P":{...}}) it answers with a bot message ({"T":"BT","P":{"MID":id,"CT":content}},
// IBBotSubscription) that names the Book's instruments the words of the input match, with their last price.
package stubserver;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

final class Assistant {
    private static final AtomicLong MESSAGE_ID = new AtomicLong();
    private final Book book;

    Assistant(Book book) {
        this.book = book;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> answer(Map<String, Object> in) {
        StringBuilder text = new StringBuilder();
        Object p = in.get("P");
        if (p instanceof Map) {
            for (Object v : ((Map<String, Object>) p).values()) {
                if (v instanceof String s) {
                    text.append(s).append(' ');
                }
            }
        }
        Set<Book.Instrument> found = new LinkedHashSet<>();
        for (String word : text.toString().split("[^A-Za-z0-9]+")) {
            if (word.length() > 1) {
                found.addAll(book.search(word));
            }
        }
        StringBuilder said = new StringBuilder();
        for (Book.Instrument i : found) {
            said.append(said.length() > 0 ? "; " : "").append(i.symbol).append(" (").append(i.company).append(") last ")
                    .append(Book.money(i.price)).append(' ').append(i.currency);
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("type", "text");
        content.put("text", said.length() > 0 ? said.toString()
                : "No instrument matches \"" + text.toString().trim().toLowerCase(Locale.ROOT) + "\"");
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("MID", String.valueOf(MESSAGE_ID.incrementAndGet()));
        payload.put("CT", content);
        return Map.of("T", "BT", "P", payload);
    }
}
