// Stand-in for the firm's trading server, which can't be had here: a small server on localhost that
// speaks the app's FIX-like protocol over plain TCP (no SSL, no NS secure connect, no compression),
// logs users in with the SRP exchange, streams moving quotes and fills orders from its own state.
// Run: java -cp OUT stubserver.TradeServer [--port 7778] [--data stubs/data/tradeserver.txt] [--tick 1000]
package stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public final class TradeServer {
    public static final int DEFAULT_PORT = 7778;
    public static final String DEFAULT_DATA = "stubs/data/tradeserver.txt";

    final Book book;
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** The tokens of the web sign-ons (Sso) and their users, which the REST requests (Rest) carry */
    final Map<String, String> signOns = new ConcurrentHashMap<>();
    /** Its build and revision, which the login reply names (Settings > Advanced shows them): when its classes were
     *  built, and the CRC-32 of the data file it serves */
    final String build;
    private final long tickMillis;
    private volatile ServerSocket socket;
    private Thread acceptor;
    private Thread ticker;

    public TradeServer(Path dataFile) throws IOException {
        this(dataFile, 1000);
    }

    /** tickMillis: how often prices move and quotes are pushed. */
    public TradeServer(Path dataFile, long tickMillis) throws IOException {
        book = Book.load(dataFile);
        this.tickMillis = tickMillis;
        CRC32 data = new CRC32();
        data.update(Files.readAllBytes(dataFile));
        long built = TradeServer.class.getResource("TradeServer.class").openConnection().getLastModified();
        build = "stand-in " + DateTimeFormatter.ofPattern("yyyyMMdd-HHmm").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(built))
                + " rev " + String.format("%08x", data.getValue());
    }

    /** Sets a setting of the data file, e.g. a misc URL that points at another stand-in started on a free port. */
    public void setting(String name, String value) {
        book.settings.put(name, value);
    }

    /** Listens on 127.0.0.1; port 0 takes a free port. Returns the bound port. */
    public synchronized int start(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ServerSocket s = socket;
        acceptor = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket client = s.accept();
                    client.setTcpNoDelay(true);
                    Session session = new Session(this, client);
                    sessions.add(session);
                    session.start();
                } catch (IOException e) {
                    if (!s.isClosed()) {
                        log("accept failed: " + e);
                    }
                }
            }
        }, "TradeServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        ticker = new Thread(this::tickLoop, "TradeServer-tick");
        ticker.setDaemon(true);
        ticker.start();
        log("listening on 127.0.0.1:" + s.getLocalPort());
        return s.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log("close failed: " + e);
        }
        if (ticker != null) {
            ticker.interrupt();
        }
        for (Session s : sessions) {
            s.close();
        }
        try {
            if (ticker != null) {
                ticker.join(2000);
                acceptor.join(2000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void tickLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(tickMillis);
            } catch (InterruptedException e) {
                return;
            }
            Map<Book.Order, Book.Trade> changes;
            synchronized (book) {
                changes = book.tick();
            }
            changes.forEach(this::changed);
            for (Session s : sessions) {
                s.onTick();
            }
        }
    }

    /** Tells every session of the order's account about the order (and the orders attached to it) and, after a fill, the trade. */
    void changed(Book.Order o, Book.Trade t) {
        List<Book.Order> family;
        synchronized (book) {
            family = Book.family(o);
        }
        for (Session s : sessions) {
            for (Book.Order r : family) {
                s.onAccountChange(r, r == o ? t : null);
            }
        }
    }

    static void log(String s) {
        System.err.println("[stubserver] " + s);
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String data = DEFAULT_DATA;
        long tick = 1000;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "--data":
                    data = args[i + 1];
                    break;
                case "--tick":
                    tick = Long.parseLong(args[i + 1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown setting " + args[i]
                            + "; use --port N, --data FILE, --tick MILLIS");
            }
        }
        new TradeServer(Path.of(data), tick).start(port);
        Thread.currentThread().join();
    }
}
