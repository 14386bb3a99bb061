/*
 * Keeps a persisted list of users, each holding the login names known to belong to one person, and
 * merges holders that share a login. addUserLogin uses find to locate a holder sharing any
 * incoming login, copies the new logins into it, and then folds in and removes other holders that
 * share a login with the incoming record. Records are encoded as plain lists of login strings and
 * rebuilt through the list constructor.
 */
package com.lannelor.shared.persistent;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class KnownUsersStorage extends EncryptedStorage<KnownUsersStorage.KnownLoginUserHolder> {
    public KnownUsersStorage() {
        super("");
    }

    public void addUserLogin(KnownLoginUserHolder userInfo) {
        KnownLoginUserHolder user = find(userInfo);

        if (user == null) {
            records().add(userInfo);
        } else {
            user.addMissingLogins(userInfo);
            List<KnownLoginUserHolder> users = records();
            // Walking backwards keeps users.remove(i) from shifting entries not yet visited.
            // Example: existing {a,b} and {c}, incoming {b,c}: find returns {a,b}, which becomes
            // {a,b,c}; {c} shares c with the incoming record, so it is merged and removed.
            for (int i = users.size() - 1; i >= 0; i--) {
                KnownLoginUserHolder other = users.get(i);
                if (other == user) continue;
                for (String l : (Collection<String>) other.knownLogins()) {
                    // Overlap is tested against the incoming record, not the merged holder, so a
                    // holder sharing only a with {a,b} stays separate.
                    if (userInfo.isKnown(l)) {
                        user.addMissingLogins(other);
                        users.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Incoming logins are tried in order against every record; the first holder knowing one wins,
     * and null is returned when none match or the incoming holder has no logins.
     */
    public KnownLoginUserHolder find(KnownLoginUserHolder user) {
        List<KnownLoginUserHolder> users = records();
        for (String l : (Collection<String>) user.knownLogins()) {
            for (KnownLoginUserHolder u : users) {
                if (u.isKnown(l)) return u;
            }
        }
        return null;
    }

    @Override public List encodeRecord(KnownLoginUserHolder record) {
        return new ArrayList(record.knownLogins());
    }

    @Override
    public KnownLoginUserHolder decodeRecord(List data) {
        return new KnownLoginUserHolder(data);
    }

    @Override
    public String loggerName(String name) {
        return "KnownUsersStorage";
    }

    public static class KnownLoginUserHolder {
        public final List<String> m_knownLogins = new ArrayList<>();

        /**
         * Adds the login directly, without the null and duplicate checks the list constructor
         * applies.
         */
        public KnownLoginUserHolder(String l) {
            m_knownLogins.add(l);
        }

        public KnownLoginUserHolder(List logins) {
            for (String l : (List<String>)logins) {
                addMissingLogin(l);
            }
        }

        public boolean isKnown(String l) {
            return BaseUtils.isNotNull(l) && m_knownLogins.contains(l);
        }

        public void addMissingLogin(String l) {
            if (BaseUtils.isNotNull(l) && !m_knownLogins.contains(l)) {
                m_knownLogins.add(l);
            }
        }

        public final void addMissingLogins(KnownLoginUserHolder info) {
            for (String l : (Collection<String>) info.knownLogins()) {
                addMissingLogin(l);
            }
        }

        @Override
        public String toString() {
            return m_knownLogins.toString();
        }

        /**
         * Returns the internal list itself, so changes made through it reach the holder.
         */
        public Collection knownLogins() {
            return m_knownLogins;
        }
    }
}
