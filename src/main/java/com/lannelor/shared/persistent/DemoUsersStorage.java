/*
 * Keeps demo-login credentials as encrypted records through EncryptedStorage, each record
 * flattened into a list of email, password, consent flag and login type code. onLogin keeps only
 * the latest login: it clears the list and adds one entry, first dropping the password unless the
 * config allows storing it. decodeRecord accepts shorter lists, treating missing fields as null or
 * false.
 */
package com.lannelor.shared.persistent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import login.UserCredentialsForDemoEmail;

public class DemoUsersStorage extends EncryptedStorage<UserCredentialsForDemoEmail> {
    public DemoUsersStorage() {
        super("");
    }

    public List users() {
        return records();
    }

    public void users(List items) {
        records(items);
    }


    /**
     * Returns false only for null input; otherwise the stored list is replaced by this single
     * login and the method returns true.
     */
    public boolean onLogin(UserCredentialsForDemoEmail userCredentialsForDemoEmail) {
        if (userCredentialsForDemoEmail == null) {
            return false;
        }
        final List list = records();
        list.clear();
        if (!Config.INSTANCE.storeDemoPassword()) {
            // Rebuilt from email and consent flag only, so the password and the third constructor
            // field become null.
            userCredentialsForDemoEmail = new UserCredentialsForDemoEmail(userCredentialsForDemoEmail.email(), null, null, userCredentialsForDemoEmail.gdprAllowed());
        }
        list.add(userCredentialsForDemoEmail);
        return true;
    }

    public String storedDemoPassword(String email) {
        final List data = records();
        for (Iterator iterator = data.iterator(); iterator.hasNext(); ) {
            UserCredentialsForDemoEmail nxt = (UserCredentialsForDemoEmail)iterator.next();
            // A null email never matches, and the comparison is exact and case-sensitive.
            if (email != null && email.equals(nxt.email())) {
                return nxt.password();
            }
        }
        return null;
    }

    @Override
    public List encodeRecord(UserCredentialsForDemoEmail record) {
        return new ArrayList(Arrays.asList(
                record.email(),
                record.password(),
                Boolean.toString(record.gdprAllowed()),
                record.type().code()));
    }

    @Override
    public UserCredentialsForDemoEmail decodeRecord(List data) {
        final int size = data.size();
        String email = size > 0 ? (String) data.get(0) : null;
        String password = size > 1 ? (String) data.get(1) : null;
        // A missing or non-"true" value gives false. For example, a two-element list yields its
        // email and password, gdprAllowed false, and the login type from findByCode(null).
        final String gdprAllowed = size > 2 ? (String) data.get(2) : null;
        final String loginType = size > 3 ? (String) data.get(3): null;
        return new UserCredentialsForDemoEmail(
                email,
                password,
                null,
                Boolean.valueOf(gdprAllowed != null && Boolean.parseBoolean(gdprAllowed)),
                UserCredentialsForDemoEmail.UserEmailLoginType.findByCode(loginType));
    }


    @Override
    public String loggerName(String storedKey) {
        return "DemoUsersStorage";
    }

}
