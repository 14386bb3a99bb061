// Stand-in key server (see KeyServer): its users and what they hold, read from the data file, and the keys
// it activated (kept in memory only).
package keyserver;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Directory {
    static final class User {
        final String name;
        final BigInteger salt;
        final BigInteger verifier;
        /** The second factor a login asks for, "" for none */
        final String secondFactor;
        final List<String[]> phones = new ArrayList<>();
        final List<Card> cards = new ArrayList<>();
        final List<Account> accounts = new ArrayList<>();
        String lastSms;

        User(String name, String password, String secondFactor) {
            this.name = name;
            salt = new BigInteger(64, KeyServer.RNG).setBit(63);
            verifier = Crypto.verifier(salt, name, password);
            this.secondFactor = secondFactor;
        }
    }

    /** An activated key: the device it lives on, its OCRA key and the counter it is expected at next */
    static final class Device {
        final String serial;
        final User user;
        final String hashedDeviceId;
        final String ocraKey;
        String pinHash;
        long counter = 2;

        Device(String serial, User user, String hashedDeviceId, String ocraKey, String pinHash) {
            this.serial = serial;
            this.user = user;
            this.hashedDeviceId = hashedDeviceId;
            this.ocraKey = ocraKey;
            this.pinHash = pinHash;
        }
    }

    static final class Card {
        final String prn;
        final double limit;
        final String currency;
        boolean locked;
        double spent;

        Card(String prn, double limit, String currency) {
            this.prn = prn;
            this.limit = limit;
            this.currency = currency;
        }
    }

    static final class Account {
        final String id;
        final String ibAccount;
        final String routing;
        final double checkLimit;
        boolean disclaimerSigned;
        final List<Debit> debits = new ArrayList<>();
        final List<Deposit> deposits = new ArrayList<>();

        Account(String id, String ibAccount, String routing, double checkLimit) {
            this.id = id;
            this.ibAccount = ibAccount;
            this.routing = routing;
            this.checkLimit = checkLimit;
        }
    }

    /** A direct debit a bank asks the account holder to authorize */
    static final class Debit {
        final long id;
        final String amount;
        final String currency;
        final String fromBank;
        final long requested;
        final long deadline;
        String state = "PENDING";

        Debit(long id, String amount, String currency, String fromBank, long requested, long deadline) {
            this.id = id;
            this.amount = amount;
            this.currency = currency;
            this.fromBank = fromBank;
            this.requested = requested;
            this.deadline = deadline;
        }
    }

    /** A check deposited by its photos */
    static final class Deposit {
        final long id;
        final String key;
        final String amount;
        final long date;
        final int frontBytes;
        final int backBytes;
        int polls;

        Deposit(long id, String key, String amount, long date, int frontBytes, int backBytes) {
            this.id = id;
            this.key = key;
            this.amount = amount;
            this.date = date;
            this.frontBytes = frontBytes;
            this.backBytes = backBytes;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final List<Device> devices = new ArrayList<>();
    /** Merchants a card pre-authorization names: name and how long (seconds) the authorization holds */
    final Map<String, Integer> merchants = new LinkedHashMap<>();
    final Map<String, String> settings = new LinkedHashMap<>();
    long nextId = 1000;

    static Directory load(Path file) throws IOException {
        Directory d = new Directory();
        Map<String, Account> accounts = new LinkedHashMap<>();
        long now = System.currentTimeMillis() / 1000;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            switch (f[0]) {
                case "user":
                    d.users.put(f[1], new User(f[1], f[2], f.length > 3 ? f[3] : ""));
                    break;
                case "phone":
                    d.user(f[1]).phones.add(new String[] {f[2], f[3], f[4]});
                    break;
                case "card":
                    d.user(f[1]).cards.add(new Card(f[2], Double.parseDouble(f[3]), f[4]));
                    break;
                case "merchant":
                    d.merchants.put(String.join(" ", java.util.Arrays.copyOfRange(f, 2, f.length)), Integer.parseInt(f[1]));
                    break;
                case "account": {
                    Account a = new Account(f[2], f[3], f[4], Double.parseDouble(f[5]));
                    d.user(f[1]).accounts.add(a);
                    accounts.put(a.id, a);
                    break;
                }
                case "debit":
                    accounts.get(f[1]).debits.add(new Debit(Long.parseLong(f[2]), f[3], f[4],
                            String.join(" ", java.util.Arrays.copyOfRange(f, 6, f.length)),
                            now - 3600, now + Long.parseLong(f[5]) * 86400));
                    break;
                case "setting":
                    d.settings.put(f[1], line.substring(line.indexOf(f[1]) + f[1].length()).trim());
                    break;
                default:
                    throw new IOException("unknown line in " + file + ": " + line);
            }
        }
        return d;
    }

    User user(String name) {
        User u = users.get(name);
        if (u == null) throw new IllegalArgumentException("no user " + name);
        return u;
    }

    /** The key with this serial number on the device with this hashed id, or null */
    Device device(String serial, String hashedDeviceId) {
        for (Device d : devices) {
            if (d.serial.equals(serial) && d.hashedDeviceId.equals(hashedDeviceId)) return d;
        }
        return null;
    }

    /** The counter at which the OCRA response or the HMAC of data + ":" + counter matches, or -1 */
    static long match(Device d, java.util.function.LongFunction<String> expected, String given) {
        for (long c = d.counter; c < d.counter + 20; c++) {
            if (expected.apply(c).equalsIgnoreCase(given)) return c;
        }
        return -1;
    }
}
