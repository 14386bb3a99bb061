/*
 * Picks the server host and port the client connects to next, and runs background threads that
 * filter and probe backup hosts. getHosts builds one host list per user type from redirect config
 * or defaults, each list optionally followed by a "-hb1" backup host. createUsedConnectionList
 * expands one list into an ordered attempt list kept in m_usedConnectionsList, and m_currentIndex
 * walks it through getNextConnectionParams and createConnectionParams. Login, redirect, reconnect
 * and logout callbacks advance or reset that shared index, list and m_connectionParams.
 * startDnsResolution runs DnsResolver, which drops hosts that fail to resolve, then starts
 * HostPingThread, which reports hosts that stay down through sendTotBackupPingMessage.
 */
package com.connection.connect;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.connection.dumper.ThreadDumpable;
import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;
import com.connection.util.IntCodeText;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import utils.S;

/**
 * Subclasses supply config lookups, SSL choices, session state and the actual ping through the
 * abstract methods. s_instance holds the logic the rest of the program reaches through instance().
 */
public abstract class BaseConnectLogic implements IConnectionLogic {
    /**
     * Key/value holder whose constructor rejects null for both parts; toString and hashCode
     * dereference both without further checks.
     */
    public abstract static class Pairs {
        public Object m_key;
        public Object m_value1;

        public Pairs(Object key, Object value1) {
            if (key == null) {
                throw new IllegalArgumentException("Key is null");
            }
            if (value1 == null) {
                throw new IllegalArgumentException("Value 1 is null");
            }
            m_key = key;
            m_value1 = value1;
        }

        @Override
        public String toString() {
            return m_key.toString() + " [" + m_value1.toString() + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof Pairs)) {
                return false;
            }
            Pairs other = (Pairs) o;
            // Any Pairs subclass can compare equal to another, so a FarmInfo equals any Pairs with
            // the same key and value.
            return BaseUtils.equals(m_key, other.m_key) && BaseUtils.equals(m_value1, other.m_value1);
        }

        @Override
        public int hashCode() {
            // Mixes both parts as key + 17 * value, so pairs that are equal under equals also hash
            // equally.
            return m_key.hashCode() + m_value1.hashCode() * 17;
        }
    }

    /**
     * Ties a user type to the config key passed to redirectHost and to the host used when that
     * lookup returns null.
     */
    public static class ProbedHostConfig {
        public final UserType m_key;
        public final String m_redirectionConfigKey, m_defaultHost;

        public ProbedHostConfig(UserType key, String redirectionConfigKey, String defaultHost) {
            m_key = key;
            m_redirectionConfigKey = redirectionConfigKey;
            m_defaultHost = defaultHost;
        }

        public String redirectConfigKey() {
            return m_redirectionConfigKey;
        }

        @Override
        public String toString() {
            return "ProbedHostConfig [m_key=" + m_key + ", m_redirectionConfigKey=" + m_redirectionConfigKey
                    + ", m_defaultHost=" + m_defaultHost + "]";
        }
    }

    /**
     * One entry each for paid, demo and free users. getHosts reads whatever array the subclass
     * returns from probedConfig, not this array directly.
     */
    public final static ProbedHostConfig[] ALL_CONFIGS =
            {new ProbedHostConfig(UserType.PROD_USER, "REDIRECT_HOST_FOR_PAID", ConnectionParams.PROD_USER.host()),
             new ProbedHostConfig(UserType.DEMO_USER, "REDIRECT_HOST_FOR_DEMO", ConnectionParams.DEMO_USER.host()),
             new ProbedHostConfig(UserType.FREE, "REDIRECT_HOST_FOR_FREE", ConnectionParams.FREE_USER.host())};

    /**
     * No-op logic in effect until instance(BaseConnectLogic) installs a real one. It reports
     * attempt 0, UI attempt 1 and auth timeout -1, and returns null from both params methods, so
     * callers must tolerate null params while it is active.
     */
    public static final IConnectionLogic DEFAULT_LOGIC = new IConnectionLogic() {
        @Override
        public void destroy() {
        }

        @Override
        public int currentAttempt() {
            return 0;
        }

        @Override
        public void dump() {
            BaseLog.log("Default connection logic in use");
        }

        @Override
        public int connectionAttemptForUI() {
            return 1;
        }

        public ConnectionParams getOrCreateConnectionParams(UserType userType, String environment,
                boolean lookupHost) {
            return null;
        }

        public void networkStatusChanged(Context context, boolean haveCoverage) {
        }

        public void noCoverageOnReconnect() {
        }

        public void onRedirection(String hostPort) {
        }

        public void onRedirectionFailed() {
        }

        public void onLoggedIn() {
        }

        public void onLogoutDisconnect() {
        }

        public void onReconnectionAttempt() {
        }

        @Override
        public long socketOpenTimeout() {
            return 0;
        }

        @Override
        public int getAuthTimeout() {
            return -1;
        }

        @Override
        public long getTimeout() {
            return 0;
        }

        public void notifyProgress(String msg, String msg2, long time) {
        }

        public void onOpeningSocket() {
        }

        public void onNSAuthorizationStart() {
        }

        public ConnectionParams getNextConnectionParams() {
            return null;
        }

        public void onConnectionDrop() {
        }

        @Override
        public void startDnsResolution() {
        }
    };

    /**
     * Static and public; every caller of instance() sees whatever was assigned last.
     */
    public static IConnectionLogic s_instance = DEFAULT_LOGIC;

    /** Timeout logic used when creating connections */
    public final TimeoutLogic m_timeoutLogic;

    /**
     * Both threads are replaced and cleared under m_lock. Each thread checks that it is still the
     * current one before marking itself finished or clearing its field, so an older thread cannot
     * undo a newer one.
     */
    public ThreadDumpable m_resolutionThread, m_pingThread;

    /**
     * Ordered attempt list of "host" or "host:port" strings. Null means createConnectionParams
     * rebuilds it on its next call.
     */
    public List m_usedConnectionsList;
    /**
     * Maps UserType to a list of host strings; startDnsResolution assigns it and DnsResolver
     * replaces each user type's list in place with the filtered one.
     */
    public Map m_probedGatewayList;

    /**
     * Position in m_usedConnectionsList. On wrap-around createConnectionParams restarts at 1, not
     * 0, because entries 0 and 1 both hold the first host.
     */
    public int m_currentIndex;

    /**
     * Guards m_resolutionThread, m_pingThread and m_resloveFinished.
     */
    public final Object m_lock = new Object();

    /**
     * DnsResolver waits on this monitor while coverage is lost; networkStatusChanged updates
     * m_haveCoverage under it and wakes all waiters.
     */
    public final Object m_connectionLostLock = new Object();

    /**
     * onLoggedIn calls notify on this monitor, waking one thread waiting on it.
     */
    public final Object m_loginLock = new Object();

    /** True when network coverage is present. */
    public boolean m_haveCoverage = false;

    /** False while DNS resolution is in progress */
    public boolean m_resloveFinished = true;

    /** If != 0 then we have to reuse the same host n times for recovering from sudden disconnects */
    public int m_stickyAttempts = 0;

    public final ILog m_logger;

    /**
     * Turns on backup hosts in getHosts, DNS resolution in startDnsResolution, and pinging in
     * startPing. Only the constructor and onLoggedIn write it, and onLoggedIn can switch it on but
     * never off.
     */
    public boolean m_hotBackupAllowed;

    /** Server name passed to the connection params */
    public String m_defaultServerName = defServerName();

    /**
     * Params for the current attempt. Null makes getOrCreateConnectionParams build new ones.
     */
    public ConnectionParams m_connectionParams;

    /**
     * A change of user type seen by getOrCreateConnectionParams resets the list, index, counters
     * and custom farm. Set to null on logout.
     */
    public UserType m_currentUserType;

    /**
     * Last time when we successfully logged-in to server
     */
    public long m_lastSuccessfulLoginTime = 0;

    /**
     * Port and host of the last login; createUsedConnectionList moves matching hosts to the front
     * of the attempt list. Cleared on logout and when a reconnect advances to another host.
     */
    public IntCodeText m_lastConnectedHost;

    /**
     * Connection attempt number which is shown and tracked to user.
     */
    public int m_connectionAttemptForUI = 1;

    /**
     * Whether the saved last-login host has already moved m_currentIndex. saveLastConnectedHost
     * clears it so the next non-lookup build applies the saved host once.
     */
    public boolean m_lastLoginHostApplied = false;

    /**
     * Host, optionally with ":port", taken from a custom farm. While set, the attempt list is just
     * this host twice.
     */
    public String m_customHostPort;

    /**
     * The anonymous TimeoutLogic forwards logAll to this object's abstract logAll, so timeout
     * logging follows the subclass setting.
     */
    public BaseConnectLogic(boolean allowHostPing, boolean coverage, ILog logger) {
        m_logger = logger;
        m_hotBackupAllowed = allowHostPing;
        m_haveCoverage = coverage;
        m_timeoutLogic = new TimeoutLogic(logger) {
            @Override
            public boolean logAll() {
                return BaseConnectLogic.this.logAll();
            }
        };
    }

    /**
     * True only for paid users when more than 24 hours (86,400,000 ms) have passed since
     * lastPingTime. For example, a lastPingTime of 0 always counts as elapsed.
     */
    public final boolean pingNeeded() {
        return System.currentTimeMillis() - lastPingTime() > 24 * 60 * 60 * 1000 && isPaidUser();
    }

    /**
     * For each config from probedConfig, it takes the redirect host or the default, applies the
     * subclass SSL correction for that user type, and adds the backup host when allowed. It
     * returns a new map each call, and a user type repeated in the config keeps only its last
     * entry.
     */
    public Map getHosts() {
        Map probed = new HashMap();
        ProbedHostConfig[] configs = probedConfig();
        for (int i = 0; i < configs.length; i++) {
            ProbedHostConfig cfg = configs[i];
            UserType key = cfg.m_key;
            String host = redirectHost(cfg.redirectConfigKey());
            host = host == null ? cfg.m_defaultHost : host;
            host = correctForSslIfNeeded(host, key);

            List hosts = createHBList(host, hotBackupAllowed());
            probed.put(key, hosts);
        }

        return probed;
    }

    /**
     * Advances to the next attempt and stores the result in m_connectionParams. Sticky attempts
     * can hold the index on the same host, and wrap-around or the last-login host can move it.
     */
    public final ConnectionParams getNextConnectionParams(boolean incrementConnectionAttempt) {
        // Building params for the present index first lets the host comparison below work. This
        // call can also rebuild m_usedConnectionsList and move m_currentIndex through
        // adjustIndexIfNeeded.
        final ConnectionParams oldCP = createConnectionParams(); /*initialized older params*/

        if (incrementConnectionAttempt) {
            m_connectionAttemptForUI++;
        }
        // The timeout attempt counter grows only when the attempt just made targeted the first
        // list entry's host name. Ports are not compared.
        if (isPrimaryHost(oldCP)) {
            m_timeoutLogic.increaseAttempt();
        }

        // Both flags are captured before the sticky counter is decremented below.
        boolean startedAtFirst = m_currentIndex == 0;
        boolean usedStickyAttempts = m_stickyAttempts > 0;

        m_logger.debug("getNextConnectionParams() m_currentIndex=" + m_currentIndex + ", m_stickyAttempts="
                + m_stickyAttempts);
        // The counter drops on every call, and the index stays put while it remains above 0. For
        // example, with 5 set by onNSAuthorizationStart, calls take it to 4, 3, 2 and 1 on the
        // same host, and the fifth call reaches 0 and advances. A counter already at 0 goes to -1,
        // advances, and is clamped back to 0.
        m_stickyAttempts--;

        if (m_stickyAttempts <= 0) {
            m_currentIndex++;
            m_stickyAttempts = 0;
            m_logger.debug(" increase to next host index " + m_currentIndex);
        } else {
            m_logger.debug(" continue attempts to the same sticky host. More stickyAttempts " + m_stickyAttempts);
        }
        // Captured just before createConnectionParams, which can move the index by wrapping to 1
        // or by jumping to the saved last-login host.
        int indexBeforeChangesApplied = m_currentIndex;

        m_connectionParams = createConnectionParams();

        boolean hostsigAppliedToParams = m_currentIndex != indexBeforeChangesApplied;

        // Compares host names only, so a move between two ports of one host does not count as a
        // change.
        boolean hostChanged = oldCP != null && !oldCP.host().equals(m_connectionParams.host());

        //checking if we are on first sticky attempt on very first host
        m_logger.debug(" connectionParams: " + m_connectionParams + ", hostChanged=" + hostChanged);
        // If sticky retries began at index 0 and the advance landed on index 1, which holds the
        // same host, one more entry is skipped. Example: index 0 with sticky 1 gives counter 0 and
        // index 1; the host is unchanged, so the index becomes 2.
        if (startedAtFirst && usedStickyAttempts && m_currentIndex != 0 && !hostChanged) {
            m_logger.debug(" do not repeat 5 attempts to the same very first host");

            m_currentIndex++;

            m_logger.debug(" increase to next host index " + m_currentIndex);
            m_connectionParams = createConnectionParams();
            m_logger.debug("  m_connectionParams: " + m_connectionParams);
        }

        // The subclass resets its custom farm state, keyed by the params' server name, whenever
        // the index was adjusted or the host changed.
        if (hostsigAppliedToParams || hostChanged) {
            resetCustomFarm(m_connectionParams.name());
        }

        return m_connectionParams;
    }

    /** Builds the list of hosts to try, in the order they are used. */
    public final List createUsedConnectionList(UserType userType) {
        return createUsedConnectionList(userType, false);
    }

    /**
     * Example without a custom host: pg [A,B,C,D] produces A,A,B,A,C,B,D. The first host appears
     * twice, and from the third host on, each host is preceded by pg[i % 2], so the first two
     * hosts keep recurring between the others.
     */
    public final List createUsedConnectionList(UserType userType, boolean isLookupHost) {
        List usedConnectionsList = new ArrayList();

        if (m_customHostPort != null) {
            usedConnectionsList.add(m_customHostPort); // Trying user host twice
            usedConnectionsList.add(m_customHostPort);
        } else {
            // The subclass may merge free user types before the map lookup.
            userType = uniteFreeUsersIfNeeded(userType);

            List probedGateways = (List) m_probedGatewayList.get(userType);
            // A missing key yields a fresh list that is not stored back. An empty stored list is
            // filled in place from getHosts, which also changes the list inside
            // m_probedGatewayList.
            probedGateways = probedGateways == null ? new ArrayList() : probedGateways;

            if (probedGateways.isEmpty()) {
                Map currentConfig = getHosts();
                probedGateways.addAll((List) currentConfig.get(userType));
            }

            List pg = new ArrayList();

            if (m_lastConnectedHost != null) {
                for (int i = 0; i < probedGateways.size(); i++) {
                    String hostPort = (String) probedGateways.get(i);
                    // parseHostPort gives entries without a port the port 4000 before the
                    // comparison. Each matching entry is inserted at position 0, so with several
                    // matches the last one ends up first.
                    if (m_lastConnectedHost.equals(parseHostPort(hostPort))) {
                        pg.add(0, hostPort);
                    } else {
                        pg.add(hostPort);
                    }
                }
            } else {
                pg.addAll(probedGateways);
            }

            // Lookup-only builds skip both log lines so probing does not flood the log.
            if (logAll() && !isLookupHost) {
                m_logger.log("Adjusted PGL=" + pg.toString(), true);
            }

            for (int i = 0; i < pg.size(); i++) {
                if (i < 2) {
                    if (i == 0) {
                        usedConnectionsList.add((String) pg.get(i));
                    }
                    usedConnectionsList.add((String) pg.get(i)); // Trying two time connection to each host
                } else {
                    usedConnectionsList.add((String) pg.get(i % 2)); // Trying two time connection to each host
                    usedConnectionsList.add((String) pg.get(i));
                }
            }
        }

        if (!isLookupHost) {
            m_logger.log(logUsableConnections(usedConnectionsList), true);
        }

        return usedConnectionsList;
    }

    /**
     * Always reloads the host map from config. A resolver thread starts only when hot backup is
     * allowed, and it first interrupts any running resolver.
     */
    @Override
    public void startDnsResolution() {
        m_probedGatewayList = getHosts();

        if (m_hotBackupAllowed) {
            synchronized (m_lock) {
                if (m_resolutionThread != null) // interrupt currently running resolve thread
                    m_resolutionThread.interrupt();

                // Stays false until the resolver started here finishes. startPing refuses to start
                // a ping thread while it is false.
                m_resloveFinished = false;
                m_resolutionThread = new DnsResolver(m_probedGatewayList); // start new resolve thread
                m_resolutionThread.start();
            }
        }
    }

    /**
     * Works on the same map object assigned to m_probedGatewayList, so each user type's filtered
     * list becomes visible as soon as it is put back.
     */
    public class DnsResolver extends ThreadDumpable {
        public final Map m_hostsToProcess;

        public DnsResolver(Map hostsToProcess) {
            super("DNS Resolver");
            m_hostsToProcess = hostsToProcess;
        }

        @Override
        public void runGuarded() {
            m_logger.log("Host resolver started", true);

            List validHosts = new ArrayList();
            List invalidHosts = new ArrayList();
            boolean interrupted = false;

            // Resolves a check name once per run, only when there are hosts to check.
            // validateAddress rejects addresses whose first three bytes equal this address. The
            // value is null when the name does not resolve.
            CoreInetAddress hijacked = m_hostsToProcess.size() > 0 ? resolveHost("hijack-check.example") : null;
            if (hijacked != null) {
                m_logger.log("Hijacked address:" + hijacked, true);
            }

            for (Iterator iter = m_hostsToProcess.keySet().iterator(); iter.hasNext();) {
                UserType userType = (UserType) iter.next();
                List currentHosts = (List) m_hostsToProcess.get(userType);
                List newHosts = new ArrayList();

                // The first host of each list is kept without a lookup, so a list never becomes
                // empty.
                if (!currentHosts.isEmpty())
                    newHosts.add((String) currentHosts.get(0)); /*Simply use first host without checks*/

                for (int i = 1; i < currentHosts.size(); i++) {
                    // Checked before every host, so an interrupt stops the run between lookups.
                    if (isAlive() && active()) {
                        String hostPort = (String) currentHosts.get(i);

                        // The valid and invalid caches span all user types, so a host that appears
                        // in several lists is resolved only once.
                        if (validHosts.contains(hostPort)) {
                            newHosts.add(hostPort);
                        } else if (!invalidHosts.contains(hostPort)) {
                            IntCodeText host = parseHostPort(hostPort);
                            // SSL correction changes only the port, and only the host text is
                            // resolved; the list keeps the original string.
                            host = correctHostPort(host, useSslInConfig(getHostPortStr(host)));

                            // The coverage check and the wait share m_connectionLostLock with
                            // networkStatusChanged, so a restore cannot slip in between them. An
                            // interrupt during the wait ends the inner loop and then the outer
                            // one.
                            synchronized (m_connectionLostLock) {
                                if (!m_haveCoverage) {
                                    try {
                                        m_logger.log("No connection, waiting till restored", true);
                                        m_connectionLostLock.wait();
                                    } catch (InterruptedException e) {
                                        m_logger.log("Host resolver interrupted", true);
                                        interrupted = true;
                                        break;
                                    }
                                }
                            }

                            CoreInetAddress hostAddress = resolveHost(host.text());
                            if (hostAddress != null && validateAddress(hostAddress, hijacked)) {
                                validHosts.add(hostPort);
                                newHosts.add(hostPort);
                            } else {
                                invalidHosts.add(hostPort);
                            }
                        }
                    } else {
                        m_logger.log("Host resolver interrupted", true);
                        interrupted = true;
                        break;
                    }
                }

                if (interrupted) {
                    break;
                }

                // A list is replaced only after its loop completes, so on interruption that user
                // type and the ones after it keep their unfiltered lists.
                m_hostsToProcess.put(userType, newHosts);

                // Rebuilds the attempt list for the active user type but leaves m_currentIndex
                // unchanged.
                if (m_currentUserType == userType) {
                    m_usedConnectionsList = createUsedConnectionList(m_currentUserType);
                }
            }

            // Only the resolver still registered in m_resolutionThread marks resolution finished.
            // startPing then applies its own conditions.
            if (isAlive() && active()) {
                synchronized (m_lock) {
                    if (m_resolutionThread == this) {
                        m_resloveFinished = true;
                        m_logger.log("Host resolver finished:\n" + logHosts(m_hostsToProcess), true);
                    }
                }
                startPing();
            }
        }
    }

    /**
     * All conditions are tested under m_lock together with the null check on m_pingThread, so at
     * most one ping thread is started at a time.
     */
    public final void startPing() {
        boolean pingNeeded = pingNeeded();

        m_logger.log("pingNeeded=" + pingNeeded + ", m_hotBackupAllowed=" + m_hotBackupAllowed + ", m_resloveFinished="
                + m_resloveFinished + ", m_pingThread=" + m_pingThread + ", isLoggedIn=" + isLoggedIn(), true);

        synchronized (m_lock) {
            if (pingNeeded && isLoggedIn() && m_hotBackupAllowed && m_resloveFinished && m_pingThread == null) {
                m_pingThread = new HostPingThread(pingThreadName(), hostsToPing());
                m_pingThread.start();
            }
        }
    }

    /**
     * Always copies the paid-user list from the probed map, whatever the current user type is.
     */
    public final List hostsToPing() {
        List hostsToPing = new ArrayList();
        hostsToPing.addAll((List) m_probedGatewayList.get(UserType.PROD_USER));
        return hostsToPing;
    }

    /**
     * pingNeeded compares against this time; pingCompleted is called after a ping report is sent.
     */
    public abstract long lastPingTime();

    public abstract void pingCompleted();

    public abstract boolean isPaidUser();

    /**
     * Waits about 10 s, then treats the first host as the landing host and marks the others
     * "Unknown". It runs up to three probe rounds, waits about 10 s, and reports hosts that are
     * still not "Up".
     */
    public class HostPingThread extends ThreadDumpable {
        public final List m_hostsToPing;

        public HostPingThread(String threadName, List hostsToPing) {
            super(threadName);
            m_hostsToPing = hostsToPing;
        }

        @Override
        public void runGuarded() {
            m_logger.log("Host ping started. hostsToPing=" + m_hostsToPing, true);

            Random randomGenerator = new Random();
            if (wait(10000, "before ping", randomGenerator)) {
                return;
            }

            String landingHost = null;
            // Keys are IntCodeText values whose port has been adjusted for the current SSL
            // setting; values are "Unknown", "Up" or "Down".
            Hashtable hostsStatus = new Hashtable();
            boolean useSsl = useSsl();
            for (int i = 0; i < m_hostsToPing.size(); i++) {
                String host = (String) m_hostsToPing.get(i);
                if (i == 0) {
                    landingHost = host;
                } else {
                    IntCodeText hostPort = parseHostPort(host);
                    hostPort = correctHostPort(hostPort, useSsl);
                    hostsStatus.put(hostPort, "Unknown");
                }
            }

            // Stops early when a round reports an interrupt or no hosts are left that are not
            // "Up".
            for (int i = 0; i < 3; i++) {
                if (runPingIteration(i, hostsStatus, randomGenerator)) {
                    break;
                }
            }
            m_logger.log("hostsStatus after iterations=" + hostsStatus, true);

            if (isAlive() && active()) {
                if (wait(10000, "after ping", randomGenerator)) {
                    return;
                }

                String downHostsStatus = constructStatusString(hostsStatus);
                m_logger.log("Unresolved hosts:" + downHostsStatus, true);

                List hostsToPing = hostsToPing();
                boolean connected = isConnected();
                boolean loggedIn = isLoggedIn();

                boolean baseHostStillInList = hostsToPing != null && hostsToPing.contains(landingHost);
                IntCodeText hp = parseHostPort(landingHost);
                IntCodeText correctHp = correctHostPort(hp, useSsl);
                // The report is skipped unless the client is still connected and logged in, the
                // landing host is still in the paid list, and its port is unchanged by SSL
                // correction. Example: landing "h:4000" with useSsl true corrects to 4001, so the
                // ports differ and nothing is sent.
                if (!connected || !loggedIn || !baseHostStillInList || hp.code() != correctHp.code()) {
                    m_logger.log("Unresolved hosts status was ommitted due to connected=" + connected + " loggedIn="
                            + loggedIn + " baseHostStillInList=" + baseHostStillInList + " Base Host port ="
                            + hp.code() + " Cur. Base Host port(Use SSL)=" + correctHp.code(), true);
                } else {
                    sendTotBackupPingMessage(downHostsStatus, landingHost);
                    pingCompleted();
                }
            }

            // Clears the field only if no newer ping thread has replaced this one.
            synchronized (m_lock) {
                if (m_pingThread == this) {
                    m_pingThread = null;
                }
            }
            m_logger.log("Host ping finished", true);
        }

        /**
         * @return true if interrupted or no hosts are left to ping
         */
        public final boolean runPingIteration(int iteration, Hashtable hostsStatus, Random randomGenerator) {
            // Works on a copy holding only hosts that are not "Up". The iteration thread writes
            // into that copy, and results are merged back only if the thread has ended and all of
            // its probes have completed.
            Hashtable hostsToProcess = getNotUpHosts(hostsStatus);
            m_logger.log("Host ping attempt=" + iteration + ", hosts: " + hostsToProcess, true);

            if (hostsToProcess.isEmpty()) {
                return true;
            }

            HostPingIterationThread hostPingIterationThread = new HostPingIterationThread(iteration,
                    hostsToProcess);
            hostPingIterationThread.start();

            // Always waits the full, jittered 25 s, however quickly the probes finish.
            if (wait(25000, "attempt " + iteration, randomGenerator)) {
                hostPingIterationThread.interrupt();
                return true;
            }

            // A thread still running after the wait is interrupted and its partial results are
            // dropped.
            if (hostPingIterationThread.isAlive()) {
                hostPingIterationThread.interrupt();
            } else if (hostPingIterationThread.isCompleted()) {
                for (Enumeration e = hostsToProcess.keys(); e.hasMoreElements();) {
                    Object key = e.nextElement();
                    hostsStatus.put(key, hostsToProcess.get(key));
                }
            }

            return false;
        }

        /**
         * @return true if interrupted
         */
        public final boolean wait(long timeout, String where, Random randomGenerator) {
            try {
                int diff = randomGenerator.nextInt(2000) - 1000;
                timeout += diff;
                m_logger.log("wait " + where + " for " + timeout + " ms", true);
                sleep(timeout);
            } catch (InterruptedException e) {
                m_logger.log("Host ping interrupted at " + where + " wait", true);
                return true;
            }
            return false;
        }

        /**
         * Copies entries whose status is anything other than "Up", so both "Unknown" and "Down"
         * are probed again.
         */
        public Hashtable getNotUpHosts(Hashtable hostStatus) {
            Hashtable result = new Hashtable();
            for (Enumeration e = hostStatus.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                String status = (String) hostStatus.get(key);
                if (!status.equals("Up")) {
                    result.put(key, status);
                }
            }
            return result;
        }

        /**
         * Builds a comma-separated "host:port" list of entries that are not "Up", in Hashtable
         * enumeration order. Example: {a:4001 Down, b:4001 Up} gives "a:4001".
         */
        public final String constructStatusString(Hashtable hostsStatus) {
            StringBuffer result = new StringBuffer();
            int i = 0;
            for (Enumeration e = hostsStatus.keys(); e.hasMoreElements();) {
                IntCodeText hostPort = (IntCodeText) e.nextElement();
                String status = (String) hostsStatus.get(hostPort);
                if (!status.equals("Up")) {
                    if (i != 0) {
                        result.append(",");
                    }
                    result.append(getHostPortStr(hostPort));
                    i++;
                }
            }
            return result.toString();
        }
    }

    /**
     * Probes one round of hosts. m_running counts probes in progress under this object's monitor,
     * and m_hosts is the shared copy that runPingIteration reads back.
     */
    public class HostPingIterationThread extends ThreadDumpable {
        public final int m_iteration;
        public final Hashtable m_hosts;
        public int m_running;

        public HostPingIterationThread(int iteration, Hashtable hosts) {
            super("HB Ping iteration " + iteration);
            m_iteration = iteration;
            m_hosts = hosts;
        }

        @Override
        public void runGuarded() {
            m_logger.log("Host ping iteration " + m_iteration + " started", true);

            // Start pinging
            for (Enumeration e = m_hosts.keys(); e.hasMoreElements();) {
                final IntCodeText hostPort = (IntCodeText) e.nextElement();

                String status = (String) m_hosts.get(hostPort);
                if (status.equals("Up")) {
                    // Host is already OK
                    continue;
                }

                // With more than one host, each host is probed on its own thread in parallel; a
                // single host is probed inline after an interrupt check.
                if (m_hosts.size() > 1) {
                    m_logger.log("starting thread to ping " + hostPort + "...", true);

                    new ThreadDumpable("HB Ping iteration " + m_iteration + " " + hostPort.text()) {
                        @Override
                        public void runGuarded() {
                            probe(hostPort);
                        }

                        @Override
                        public void processError(Throwable t) {
                            m_logger.err("Host ping iteration " + m_iteration + " - Pinging " + hostPort.text() + ":"
                                    + hostPort.code() + " error: " + t, t);
                        }
                    }.start();
                } else {
                    if (!isAlive() || !active()) {
                        m_logger.log("Host ping iteration " + m_iteration + " interrupted", true);
                        break;
                    }
                    probe(hostPort);
                }
            }
        }

        /**
         * Each probe increments m_running on entry, writes "Up" or "Down" into m_hosts (a
         * synchronized Hashtable), and decrements it at the end.
         */
        public final void probe(IntCodeText hostPort) {
            synchronized (this) {
                m_running++;
            }

            // Returning here leaves m_running raised, so isCompleted stays false and
            // runPingIteration merges nothing from this round.
            if (!m_haveCoverage) {
                m_logger.log("Host ping iteration " + m_iteration + " stopped - No connection", true);
                return;
            }

            boolean pingResult = ping(hostPort);

            BaseConnectLogic.this.m_logger.log("Host ping iteration " + m_iteration + " - Pinging " + hostPort.text()
                    + ":" + hostPort.code() + "=" + pingResult, true);

            m_hosts.put(hostPort, pingResult ? "Up" : "Down");
            synchronized (this) {
                m_running--;
            }
        }

        /**
         * True when every probe that has started has also finished.
         */
        public final boolean isCompleted() {
            synchronized (this) {
                return m_running == 0;
            }
        }
    }

    /**
     * Subclasses can override this to rename the ping thread.
     */
    public String pingThreadName() {
        return "HB Ping";
    }

    /**
     * Read by getHosts; subclasses may override it to change whether backup hosts are added.
     */
    public boolean hotBackupAllowed() {
        return m_hotBackupAllowed;
    }

    /**
     * Subclass probe for one host and port; true marks the host "Up".
     */
    public abstract boolean ping(IntCodeText host);

    /**
     * Receives the comma-separated list of down hosts and the landing host string as it appears in
     * the paid list.
     */
    public abstract void sendTotBackupPingMessage(String downHostsStatus, String host);

    /*
     * Creates the host list: the given host first, followed by its hot backup host (-hb1) when allowed
     */
    public static List createHBList(String hostName, boolean hotBackup) {
        // Examples: "gw.example:4000" yields "gw-hb1.example:4000", "gw:4000" yields
        // "gw-hb1:4000", and "gw" yields "gw-hb1". IP addresses and names that already contain
        // "-hb" get no backup host.
        List result = new ArrayList();
        result.add(hostName);

        //possible values: host, host:Port , port, ip, ip:port
        if (hotBackup && !isIp(hostName) && !isHotBackup(hostName)) {
            final String _HB = "-hb";
            // The backup suffix goes before the first '.', else before the first ':', else at the
            // end of the name.
            int delimiterIndex = hostName.indexOf(".");

            if (delimiterIndex == -1) {
                delimiterIndex = hostName.indexOf(":");
            }

            if (delimiterIndex == -1) {
                delimiterIndex = hostName.length();
            }

            if (delimiterIndex != -1) {
                int hotBackupHostCount = 1;
                String fixedPartStart = hostName.substring(0, delimiterIndex);
                String fixedPartEnd = hostName.substring(delimiterIndex);

                result.add(fixedPartStart + _HB + String.valueOf(hotBackupHostCount) + fixedPartEnd);
            }
        }

        return result;
    }

    /**
     * Returns the entries walked back to the previous primary-host entry plus the entries walked
     * forward to and including the next one, wrapping round the list. It returns 1 for a null list
     * or an index outside 1 to size-1. Example with A,A,B,A,C,B,D and index 4: 0 back, forward
     * C,B,D, wrap to A at index 1, so 4.
     */
    public static int calcK(List usedConnectionsList, int currentIndex, boolean needSkipFirst) {
        int k = 1;
        if (usedConnectionsList != null && usedConnectionsList.size() > currentIndex && currentIndex > 0) {
            boolean adjacentFound = false;
            String primaryHost = (String) usedConnectionsList.get(0);

            // counts the steps walked backward and forward until the primary host is met
            int steps = 0;
            boolean foundBackward = false;
            // With needSkipFirst the backward scan stops at index 1, so entry 0 is never counted
            // as the previous primary.
            for (int i = currentIndex - 1; i >= (needSkipFirst ? 1 : 0); i--) {
                if (primaryHost.equals(usedConnectionsList.get(i))) {
                    foundBackward = true;
                    break;
                }
                steps++;
            }
            // With no primary behind the index, the scan wraps and continues from the list end
            // back down toward the index.
            if (!foundBackward) {
                for (int i = usedConnectionsList.size() - 1; i > currentIndex; i--) {
                    if (primaryHost.equals(usedConnectionsList.get(i))) {
                        break;
                    }
                    steps++;
                }
            }

            for (int i = currentIndex; i < usedConnectionsList.size(); i++) {
                steps++;
                if (primaryHost.equals(usedConnectionsList.get(i))) {
                    adjacentFound = true;
                    break;
                }
            }

            if (!adjacentFound) {
                // The wrapped forward scan starts at 1, since entry 0 always holds the primary.
                for (int i = 1; i < currentIndex; i++) {
                    steps++;
                    if (primaryHost.equals(usedConnectionsList.get(i))) {
                        break;
                    }
                }
            }

            if (steps > 0) {
                k = steps;
            }
        }
        return k;
    }

    /**
     * An address is valid unless it is shorter than 4 bytes, all its bytes are zero, or
     * its first three bytes match the hijack-check address. When no hijack address resolved, only
     * the length and zero checks apply.
     */
    public static boolean validateAddress(CoreInetAddress hostAddress, CoreInetAddress hijacked) {
        if (hostAddress == null || hostAddress.address().length < 4) { // not all were resolved
            return false;
        }

        boolean zeroIpFound = true;
        // Begins true only when a hijack address of at least 4 bytes exists, and is cleared at the
        // first mismatch among the first three bytes. Example: host [1,2,3,9] against hijack
        // [1,2,3,4] stays flagged and is rejected.
        boolean hijackedFound = hijacked != null && hijacked.address().length > 3;

        byte[] addr1 = hostAddress.address();
        byte[] addr2 = hijacked == null ? null : hijacked.address();

        for (int i = 0; i < addr1.length; i++) {
            if (zeroIpFound && addr1[i] != 0) {
                zeroIpFound = false;
            }

            if (hijackedFound && i < 3 && addr1[i] != addr2[i]) {
                hijackedFound = false;
            }

            // Stops scanning once the address is known to be neither all zeros nor a hijack match.
            if (!zeroIpFound && !hijackedFound) {
                break;
            }
        }

        if (zeroIpFound) {
            BaseLog.log("All zeros host detected:" + hostAddress, true);
        }

        if (hijackedFound) {
            BaseLog.log("Hijacked host detected:" + hostAddress + " hijacked host:" + hijacked, true);
        }

        boolean valid = !zeroIpFound && !hijackedFound;
        if (valid) {
            BaseLog.log("Address is valid:" + hostAddress, true);
        }
        return valid;
    }

    /**
     * Uses 4000 when the string gives no port.
     */
    public static IntCodeText parseHostPort(String hostPort) {
        return parseHostPort(hostPort, 4000);
    }

    public static boolean isIp(String hostName) {
        hostName = parseHostPort(hostName).text();
        List elements = Arrays.asList(hostName.split("\\."));
        if (elements.size() != 4) {
            return false;
        }

        for (int i = 0; i < elements.size(); i++) {
            try {
                String part = (String) elements.get(i);
                int p = Integer.parseInt(part);

                if (p < 0 || p > 255) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Any occurrence of "-hb" counts, wherever it is in the name.
     */
    public static boolean isHotBackup(String hostName) {
        return hostName.indexOf("-hb") != -1;
    }

    public final void logHotBackupStatus() {
        m_logger.log("HOT BACKUP:" + (m_hotBackupAllowed ? "ON" : "OFF"), true);
    }

    /**
     * Used for the field's initial value and whenever the custom farm is cleared; subclasses may
     * override it.
     */
    public String defServerName() {
        return "iserver";
    }

    /**
     * Accepts "name@host[:port]", "host:port", a bare server name, or nothing. Example:
     * "iserver-qa@int:17020" sets the name to "iserver-qa"; the alias INT matches "int" with port
     * "17020", so the custom host becomes "dev.example:17020".
     */
    public final void processCustomFarm(String farm) {
        if (BaseUtils.isNotNull(farm)) {
            int pos = farm.indexOf('@');

            // An '@' at position 0 does not count as a separator, so such a string falls through
            // to the other checks.
            if (pos > 0) {
                m_defaultServerName = farm.substring(0, pos);
                //extract host
                m_customHostPort = farm.substring(pos + 1);

                HostAlias alias = HostAlias.resolveAlias(m_customHostPort.trim().toLowerCase());

                if (alias != HostAlias.NOT_FOUND) {
                    m_customHostPort = alias.m_host + (BaseUtils.isNotNull(alias.m_port) ? ":" + alias.m_port : "");
                }
            } else {
                if (farm.indexOf(':') > 0) {
                    //use host:port string as server name
                    m_defaultServerName = defServerName();
                    m_customHostPort = farm;
                } else {
                    m_defaultServerName = farm;
                    m_customHostPort = null;
                }
            }
        } else {
            m_defaultServerName = defServerName();
            m_customHostPort = null;
        }
    }

    /**
     * Maps short aliases to hosts. resolveAlias stores the parsed port on the shared enum
     * constant, and processCustomFarm reads it back right after the lookup.
     */
    public enum HostAlias {
        NOT_FOUND("", ""), INT("int", "dev.example"), INT_QA_BUD("int-qa.bud", "10.55.16.66"),;

        final String m_alias, m_host;
        String m_port;

        private HostAlias(String alias, String host) {
            m_alias = alias;
            m_host = host;
        }

        public static HostAlias resolveAlias(String host) {
            if (BaseUtils.isNotNull(host)) {
                HostAlias[] aliases = values();

                for (HostAlias alias : aliases) {
                    if (alias != NOT_FOUND) {
                        String name, port = null;
                        if (host.contains(":")) {
                            // Only the first two parts of a split on ':' are used; anything after
                            // a second ':' is ignored.
                            String[] p = host.split("\\:");
                            name = p[0];
                            port = p[1];
                        } else {
                            name = host;
                        }

                        // Names are compared case-insensitively; NOT_FOUND is skipped, so an empty
                        // name never matches it.
                        if (alias.m_alias.equalsIgnoreCase(name)) {
                            alias.m_port = port;
                            return alias;
                        }
                    }
                }
            }

            return NOT_FOUND;
        }
    }

    @Override
    public ConnectionParams getOrCreateConnectionParams(UserType userType, String customFarm, boolean isLookupHost) {
        // Lookup mode builds params without storing them or the index, but processCustomFarm still
        // changes the server name and custom host, and a null attempt list is still built and
        // stored.
        if (isLookupHost) {
            processCustomFarm(customFarm);
            return createConnectionParams(true, userType);
        } else {
            // The custom farm is applied only when the user type changes; a new farm passed with
            // the same user type takes no effect here.
            if (userType != m_currentUserType) {
                m_connectionParams = null;
                logConnectionParams("user type reset", m_connectionParams);
                m_usedConnectionsList = null;
                m_currentIndex = 0;
                m_connectionAttemptForUI = 1;
                m_currentUserType = userType;
                m_timeoutLogic.resetAttempt();

                processCustomFarm(customFarm);
            }

            if (m_connectionParams == null) {
                m_connectionParams = createConnectionParams(false, userType);
            }

            return m_connectionParams;
        }
    }

    @Override
    public void onRedirection(String redirectHostPort) {
        m_logger.debug("ConnectionLogic.onRedirection() redirectHostPort=" + redirectHostPort);
        redirectHostPort = correctForSslIfNeeded(redirectHostPort, m_currentUserType);
        m_logger.debug(" corrected=" + redirectHostPort);
        IntCodeText hostPort = parseHostPort(redirectHostPort);
        m_connectionParams = instantiateConnectParams(m_defaultServerName, hostPort.text(),
                hostPort.code(), true, getLastLoginTime(), useSsl(), useSecureConnect());
        logConnectionParams("onRedirect", m_connectionParams);
        m_logger.debug("  created new redirect connection params: " + m_connectionParams);
    }

    @Override
    public void onRedirectionFailed() {
        logConnectionParams("onRedirectionFailed", null);
        m_connectionParams = null;
        getNextConnectionParams();
    }

    @Override
    public void onLoggedIn() {
        synchronized (m_loginLock) {
            m_loginLock.notify();
        }

        m_connectionAttemptForUI = 1;

        m_lastSuccessfulLoginTime = System.currentTimeMillis();

        ConnectionParams cp = m_connectionParams;
        logConnectionParams("onLogin", cp);

        if (cp == null)
            return;

        // IntCodeText takes the port as its code and the host as its text, matching the form
        // parseHostPort produces.
        m_lastConnectedHost = new IntCodeText(cp.port(), cp.host());
        saveLastConnectedHost(cp);

        // The condition is false in only two cases: the params were redirected, or hot backup is
        // off while allowHotBackup() now returns true. Every other non-redirected login just
        // starts pinging.
        if (!cp.redirected() && (m_hotBackupAllowed || m_hotBackupAllowed == allowHotBackup())) {
            startPing();
        } else {
            m_hotBackupAllowed = m_hotBackupAllowed || allowHotBackup();
            logHotBackupStatus();
            startDnsResolution();
            m_usedConnectionsList = createUsedConnectionList(m_currentUserType);

            // The rebuilt list puts the last connected host first, so index 0 points back at it.
            m_currentIndex = 0;

            if (m_logger.extLogEnabled()) {
                m_logger.log("Connected to redirected host");
            }

            startPing(); // ping starts only once resolution has finished
        }
    }

    @Override
    public void onLogoutDisconnect() {
        m_connectionAttemptForUI = 1;
        m_currentIndex = 0;
        m_connectionParams = null;
        m_usedConnectionsList = null;
        m_defaultServerName = defServerName();
        m_customHostPort = null;
        m_currentUserType = null;
        m_lastSuccessfulLoginTime = 0;
        m_lastConnectedHost = null;
        m_timeoutLogic.resetAttempt();
        logConnectionParams("onLogoutDisconnect", m_connectionParams);
        synchronized (m_lock) {
            if (m_pingThread != null) {
                m_pingThread.interrupt();
                m_pingThread = null;
            }
        }
    }

    @Override
    public void onReconnectionAttempt() {
        if (m_lastSuccessfulLoginTime != 0) {
            List usedConnectionsList = m_usedConnectionsList;

            // nextK is the attempt number the next try would have; calcK skips entry 0 once it is
            // above 1.
            int nextK = m_timeoutLogic.currentAttempt() + 1;
            int nextJustIndex = m_currentIndex + 1;

            if (usedConnectionsList != null && nextJustIndex >= usedConnectionsList.size()) {
                nextJustIndex = 1;
            }

            int maxK = calcK(usedConnectionsList, nextJustIndex, nextK > 1);
            long nextK_timeout = m_timeoutLogic.getMaxTimeout(nextK, maxK);

            // A zero maximum restarts from scratch: attempts reset, the list is rebuilt, and the
            // index returns to 0 before new params are created.
            if (nextK_timeout == 0) {
                m_timeoutLogic.resetAttempt();
                m_connectionAttemptForUI = 1;
                m_usedConnectionsList = null;
                m_connectionParams = null;
                logConnectionParams("onReconnectionAttempt", m_connectionParams);
                m_currentIndex = 0;
                m_connectionParams = createConnectionParams();
            } else {
                // Clearing the last host stops a rebuilt list from moving it to the front again
                // before the index advances.
                m_lastConnectedHost = null;
                /* Assign new connection parameters for next login */
                getNextConnectionParams(false); //we do not want to increment UI attempts here
            }

            m_lastSuccessfulLoginTime = 0;
        }
    }

    @Override
    public void noCoverageOnReconnect() {
        m_connectionAttemptForUI++;
        List usedConnectionsList = m_usedConnectionsList;
        if (usedConnectionsList != null && m_currentIndex >= usedConnectionsList.size()) {
            m_currentIndex = 0;
        }
    }

    @Override
    public void onOpeningSocket() {
        m_timeoutLogic.setLastSocketOpenTime();
    }

    public final void logConnectionParams(String action, ConnectionParams cp) {
        m_logger.log(action + " params:" + cp, true);
    }

    @Override
    public int getAuthTimeout() {
        return TimeoutLogic.getSocketOpenTimeout(m_timeoutLogic.currentAttempt());
    }

    @Override
    public int currentAttempt() {
        return m_timeoutLogic.currentAttempt();
    }

    @Override
    public int connectionAttemptForUI() {
        return m_connectionAttemptForUI;
    }

    /**
     * Compares host names only. Example: params host "a" against list entry "a:4001" gives true.
     * It is false when the params or the list are null or the list is empty.
     */
    public final boolean isPrimaryHost(ConnectionParams cp) {
        String host1 = cp != null ? cp.host() : null;

        IntCodeText hostPort2 = m_usedConnectionsList == null || m_usedConnectionsList.isEmpty() ? null
                : parseHostPort((String) m_usedConnectionsList.get(0));

        return host1 != null && hostPort2 != null && BaseUtils.equals(host1, hostPort2.text());
    }

    /**
     * A null return makes getHosts use the config's default host.
     */
    public abstract String redirectHost(String configKey);

    @Override
    public void networkStatusChanged(Context context, boolean coverage) {
        synchronized (m_connectionLostLock) {
            m_haveCoverage = coverage;
            m_logger.log("ConnectionLogic:coverage=" + m_haveCoverage, true);
            if (m_haveCoverage) {
                m_connectionLostLock.notifyAll();
                //broadcast that the connection was restored
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                final String RECONNECT_TO_NOTIFICATION = "com.lannelor" + "." + "CONNECTION_RESTORED_WEBVIEW_ACTION";
                manager.sendBroadcast(new Intent(RECONNECT_TO_NOTIFICATION));

                S.debug("BaseConnectLogic.networkStatusChanged. Reconnect to notification has been sent");
            }
        }
    }

    /**
     * Maps three port pairs to their SSL or plain counterpart and leaves other ports unchanged,
     * logging an error when it changes one. Example: 17020 with SSL becomes 17021.
     */
    public static int correctPortForSslIfNeeded(ConnectionParams params) {
        int port = params.port();
        boolean ssl = params.isSsl();

        if (ssl) {
            port = port == 4000 ? 4001 : port;
            port = port == 17000 ? 17001 : port;
            port = port == 17020 ? 17021 : port;
        } else {
            port = port == 4001 ? 4000 : port;
            port = port == 17001 ? 17000 : port;
            port = port == 17021 ? 17020 : port;
        }

        if (params.port() != port) {
            BaseLog.err(String.format("port mismatch: changed %s to %s port %s",
                    new Object[] {params.port(), ssl ? "SSL" : "non-SSL", port}));
        }

        return port;
    }

    /**
     * Unlike correctPortForSslIfNeeded, SSL turns any port other than 4001 into 4001, and plain
     * mode maps only 4001 back to 4000. Example: 17020 with SSL becomes 4001.
     */
    public static IntCodeText correctHostPort(IntCodeText hostPort, boolean ssl) {
        if (ssl && hostPort.code() != 4001) {
            return new IntCodeText(4001, hostPort.text());
        } else if (!ssl && hostPort.code() == 4001) {
            return new IntCodeText(4000, hostPort.text());
        } else {
            return hostPort;
        }
    }

    @Override
    public long socketOpenTimeout() {
        return m_timeoutLogic.getSocketOpenTimeout();
    }

    @Override
    public long getTimeout() {
        if (m_connectionParams != null && m_connectionParams.redirected())
            return 0;
        // distance to the primary host in the connection list
        boolean has2ndLogAttempt = m_timeoutLogic.currentAttempt() > 1;
        int maxK = calcK(m_usedConnectionsList, m_currentIndex, has2ndLogAttempt);

        return m_timeoutLogic.getTimeout(maxK);
    }

    @Override
    public void dump() {
        logHotBackupStatus();
        StringBuffer sb = new StringBuffer("Connection logic\n");
        List usedConnectionsList = m_usedConnectionsList;
        Map probedGatewayList = m_probedGatewayList;
        if (probedGatewayList != null) {
            sb.append("Probed gateways: \n");
            sb.append(logHosts(probedGatewayList));
        }
        sb.append(logUsableConnections(usedConnectionsList));
        m_logger.log(sb.toString(), true);
    }

    /**
     * Plain TCP connect with a 5000 ms timeout, to the host and port read back from params built
     * with the last constructor flag false. Any IOException, including a failed name lookup, gives
     * false, and the socket is always closed.
     */
    public static boolean pingForNoneSslHost(String name, IntCodeText hostPort, boolean redirected) {
        ConnectionParams cp = new ConnectionParams(name, hostPort.text(), hostPort.code(), redirected, false);

        Socket s = null;

        try {
            s = new Socket();
            s.connect(new InetSocketAddress(cp.host(), cp.port()), 5000);
            return true;
        } catch (IOException e) {
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }

    /**
     * Returns DEFAULT_LOGIC until a subclass instance is installed.
     */
    public static IConnectionLogic instance() {
        return s_instance;
    }

    /**
     * The parameter shadows the static field, so the assignment is qualified with the class name.
     */
    public static void instance(BaseConnectLogic s_instance) {
        BaseConnectLogic.s_instance = s_instance;
    }

    /**
     * Splits at a ':' found after position 0 and ignores anything after a ';' in the port.
     * Examples: "gw:4001;x" gives (4001, "gw") and "gw" gives (defaultPort, "gw"). A leading ':'
     * keeps the whole string as the host, and a non-numeric or empty port throws
     * NumberFormatException.
     */
    public static IntCodeText parseHostPort(String disttiledCfgSettings, int defaultPort) {
        int colIndex = disttiledCfgSettings.indexOf(':');

        if (colIndex > 0) {
            String host = disttiledCfgSettings.substring(0, colIndex);

            String portPart = disttiledCfgSettings.substring(colIndex + 1);

            int semiIndex = portPart.indexOf(';');

            int port = semiIndex > 0 ? Integer.valueOf(portPart.substring(0, semiIndex).trim()).intValue()
                    : Integer.valueOf(portPart.trim()).intValue();

            return new IntCodeText(port, host);
        } else {
            return new IntCodeText(defaultPort, disttiledCfgSettings);
        }
    }

    /**
     * Returns the host string adjusted to the SSL setting for the given user type.
     */
    public abstract String correctForSslIfNeeded(String host, UserType ttyType);

    public abstract boolean useSsl();

    public abstract boolean useSslInConfig(String hostPort);

    public abstract boolean useSecureConnect();

    public abstract boolean allowHotBackup();

    public abstract boolean isConnected();

    public abstract boolean isLoggedIn();

    /**
     * Supplies the configs that getHosts iterates to build the host map.
     */
    public abstract ProbedHostConfig[] probedConfig();

    /**
     * Method that use to resolve host
     * @return CoreInetAddress
     */
    public CoreInetAddress resolveHost(String host) {
        try {
            InetAddress resolvedK = InetAddress.getByName(host);

            if (resolvedK != null) {
                String ip = resolvedK.getHostName();

                return new CoreInetAddress(ip, resolvedK.getAddress(), 0);
            }
        } catch (UnknownHostException e) {
            m_logger.log("Host not found(ex):" + host, true);
        }
        return null;
    }

    /**
     * Should be used for logging usable connection momment
     */
    public static String logUsableConnections(List list) {
        StringBuffer sb = new StringBuffer();

        if (list != null && list.size() > 0) {
            sb.append("Usable connections:");
            sb.append('\n');

            for (int i = 0; i < list.size(); i++) {
                sb.append(list.get(i));
                sb.append('\n');
            }
        }

        return sb.toString();
    }

    /**
     * Produces one line per user type, such as "[TYPE:h1;h2;]".
     */
    public static String logHosts(Map hosts) {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = hosts.keySet().iterator(); it.hasNext();) {
            UserType type = (UserType) it.next();
            List hostList = (List) hosts.get(type);

            sb.append("[" + type + ":");
            for (int i = 0; i < hostList.size(); i++) {
                sb.append((String) hostList.get(i));
                sb.append(";");
            }
            sb.append("]\n");
        }

        return sb.toString();
    }

    /**
     * Lets a subclass map several user types to one key for list lookups.
     */
    public abstract UserType uniteFreeUsersIfNeeded(UserType userType);

    /**
     * Both this and resetCustomFarm receive the server name stored in the connection params.
     */
    public abstract boolean customFarmUsed(String customHostPort);

    public abstract void resetCustomFarm(String customHostPort);

    public abstract boolean logAll();

    @Override
    public void onNSAuthorizationStart() {
        m_logger.debug("onNSAuthorizationStart() m_stickyAttempts=" + m_stickyAttempts);
        if (m_stickyAttempts == 0) {
            m_logger.debug(" set m_stickyAttempts to 5");
            m_stickyAttempts = 5;
        }
    }

    /**
     * The key is the connect string in a form accepted by processCustomFarm, and the value is the
     * display name. An empty connect string passes, because only null is rejected.
     */
    public static class FarmInfo extends Pairs {
        public String getConnectString() {
            return (String) m_key;
        }

        public String getDisplayName() {
            return (String) m_value1;
        }

        public FarmInfo(String connectStr, String disaplyName) {
            super(connectStr, disaplyName);
        }
    }

    /**
     * Each farm list is filled once in a static block and then wrapped unmodifiable.
     */
    public static final List PROD_BUILD_FARMS;

    static {
        List prodFarms = new ArrayList();
        prodFarms.add(new FarmInfo("", "Production (leave empty)"));
        prodFarms.add(new FarmInfo("iserver2", "Beta (iserver2)"));
        PROD_BUILD_FARMS = Collections.unmodifiableList(prodFarms);
    }

    public static final List DAILY_BUILD_FARMS;

    static {
        List dailyFarms = new ArrayList();
        dailyFarms.add(new FarmInfo("iserver-nightly@qa.example:4000", "Nightly (ext)"));
        dailyFarms.add(new FarmInfo("iserver-sp@qa.example:4000", "iserver-sp (ext)"));
        dailyFarms.add(new FarmInfo("iserver-dg@qa.example:4000", "iserver-dg (ext)"));
        dailyFarms.add(new FarmInfo("iserver-av@qa.example:4000", "iserver-av (ext)"));
        dailyFarms.add(new FarmInfo("iserver-nyc4@qa.example:4000", "iserver-nyc4 (ext)"));
        DAILY_BUILD_FARMS = Collections.unmodifiableList(dailyFarms);
    }

    public static final List DEVEL_BUILD_FARMS;

    static {
        List devFarms = new ArrayList();
        devFarms.add(new FarmInfo("iserver@10.0.2.2:7778", "Local"));
        devFarms.add(new FarmInfo("iserver@int:4000", "Internal PROD"));
        devFarms.add(new FarmInfo("iserver2@int:4000", "Internal BETA"));
        devFarms.add(new FarmInfo("iserver-qa@int:17020", "Tallinn QA"));
        devFarms.add(new FarmInfo("iserver-nightly@int:17020", "Tallinn Nightly"));
        devFarms.add(new FarmInfo("iserver-qa@int-qa.bud:4000", "Budapest QA"));
        devFarms.add(new FarmInfo("iserver-nightly@int-qa.bud:4000", "Budapest Nightly"));
        devFarms.add(new FarmInfo("iserver@10.0.2.2:7780", "Local custom"));
        devFarms.add(new FarmInfo("iserver-sp@int:17020", "Tallinn SP"));
        devFarms.add(new FarmInfo("iserver@10.55.30.23:4000", "Mumbai PROD IP"));
        devFarms.add(new FarmInfo("iserver@prod.example:4000", "Mumbai PROD HOST"));
        DEVEL_BUILD_FARMS = Collections.unmodifiableList(devFarms);
    }

    @Override
    public ConnectionParams getNextConnectionParams() {
        return getNextConnectionParams(true);
    }

    @Override
    public void onConnectionDrop() {
        if (m_connectionParams != null) {
            String customHostPort = m_connectionParams.name();
            if (customFarmUsed(customHostPort)) {
                resetCustomFarm(customHostPort);
            } else {
                getNextConnectionParams();
            }
        }
    }

    /**
     * Non-lookup build for the current user type; the caller stores the result.
     */
    public final ConnectionParams createConnectionParams() {
        return createConnectionParams(false, m_currentUserType);
    }

    /**
     * Builds params for the current index without assigning m_connectionParams. Lookup mode leaves
     * m_currentIndex unchanged and suppresses host logging.
     */
    public final ConnectionParams createConnectionParams(boolean isLookupHost, UserType userType) {
        /*
         * Rebuild the connection list if it was reset or does not contain the custom host
         */
        List usedConnectionsList = m_usedConnectionsList;
        // Also rebuilds when the custom host is missing from the list, which happens after a farm
        // change.
        if (usedConnectionsList == null || (BaseUtils.isNotNull(m_customHostPort) && !usedConnectionsList.contains(m_customHostPort))) {
            /* Start using connections from the beginning if usedConnectionsList is null - it was reset */
            usedConnectionsList = createUsedConnectionList(userType, isLookupHost);
            m_usedConnectionsList = usedConnectionsList;
        }

        int localCurrentIdx = adjustIndexIfNeeded(m_currentIndex, usedConnectionsList, isLookupHost);

        // Wrap-around goes to 1, skipping one duplicate of the first host. Example: a list of size
        // 7 with index 7 continues at 1.
        if (localCurrentIdx >= usedConnectionsList.size()) {
            /**
             * Reset connection index. We have to start from the very beginning.
             */
            localCurrentIdx = 1;
        }

        if (!isLookupHost) {
            m_currentIndex = localCurrentIdx;
        }

        String hostPortSsl = (String) usedConnectionsList.get(localCurrentIdx);

        IntCodeText hostPort;
        if (BaseUtils.isNotNull(m_customHostPort)) {
            // A default port of -1 shows whether the custom host gave its own port. An explicit
            // port, as in "dev.example:17020", is kept as it is; a bare host gets SSL correction.
            IntCodeText originalPort = parseHostPort(m_customHostPort, -1);
            if (originalPort.code() == -1) {
                /**
                 * Port is absent in a host configuration. Check for SSL needed and correct original config
                 */
                hostPort = parseHostPort(correctForSslIfNeeded(hostPortSsl, userType));
            } else {
                hostPort = parseHostPort(hostPortSsl);
            }
        } else {//normal usage case when custom connection host is not set
            hostPort = parseHostPort(correctForSslIfNeeded(hostPortSsl, userType));
        }

        if (!isLookupHost) {
            logCurrentAndNextHost();
        }

        ConnectionParams result = instantiateConnectParams(m_defaultServerName, hostPort.text(), hostPort.code(), false,
                getLastLoginTime(), useSsl(), useSecureConnect());
        logConnectionParams(isLookupHost ? "Create lookupOnly" : "Create", result);
        return result;
    }

    /**
     * Subclasses can override this to return their own ConnectionParams.
     */
    public ConnectionParams instantiateConnectParams(String name, String host, int port, boolean redirected, long loginTime, boolean useSsl, boolean useSecureConnect) {
        return new ConnectionParams(name, host, port, redirected, loginTime, useSsl, useSecureConnect);
    }

    /**
     * Formats "host:port", the inverse of parseHostPort for strings without ';'.
     */
    public static String getHostPortStr(IntCodeText hostPort) {
        return hostPort.text() + ':' + String.valueOf(hostPort.code());
    }

    /**
     * Computes the next index with the same wrap-to-1 rule as createConnectionParams.
     */
    public final void logCurrentAndNextHost() {
        int localCurrentIndex = m_currentIndex;

        List l = m_usedConnectionsList;

        if (l != null) {
            int k = localCurrentIndex + 1;
            int nextIndex = k >= l.size() ? 1 : k;
            m_logger.log("CURRENT HOST:" + (String) l.get(localCurrentIndex) + " NEXT :" + (String) l.get(nextIndex),
                    true);
        } else {
            m_logger.err("BaseConnectLogic.logCurrentAndNextHost: connection list has been destroyed.");
        }
    }

    /**
     * Persisted last-login host string; adjustIndexIfNeeded looks it up by exact string match
     * against list entries.
     */
    public abstract String configLastLoginHost();

    public abstract void configLastLoginHost(String hostPort);

    public abstract long getLastLoginTime();

    /**
     * Applies the saved host at most once per save. Lookup calls never log or set the applied
     * flag, and while no host is saved the check repeats on every call.
     */
    public int adjustIndexIfNeeded(int currentIndex, List l, boolean lookupOnly) {
        if (!m_lastLoginHostApplied) {
            String lastLoginHost = configLastLoginHost();
            if (BaseUtils.isNotNull(lastLoginHost)) {
                int idx = l.indexOf(lastLoginHost);
                if (idx != -1) {
                    if (!lookupOnly)
                        m_logger.log(" lastLoginHost=" + lastLoginHost + ", connection index updated to last connected host: " + idx);
                    currentIndex = idx;
                }
                //if we cannot find last login in the list we consider it already 'applied'
                if (!lookupOnly) {
                    m_lastLoginHostApplied = true;
                }
            }
        }
        return currentIndex;
    }

    /**
     * Persists only the host name, not the port, and re-arms adjustIndexIfNeeded.
     */
    public void saveLastConnectedHost(ConnectionParams cp) {
        String lastHost = cp.host();
        m_logger.log("saving lastConnectedHost: " + lastHost, true);
        configLastLoginHost(lastHost);
        m_lastLoginHostApplied = false;
    }

    @Override
    public void destroy() {
        ThreadDumpable t1 = m_resolutionThread;
        ThreadDumpable t2 = m_pingThread;

        if (t1 != null) {
            if (t1.isAlive()) {
                t1.interrupt();
            }
        }

        if (t2 != null) {
            if (t2.isAlive()) {
                t2.interrupt();
            }
        }
    }
}
