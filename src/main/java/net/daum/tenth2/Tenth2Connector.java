/*
 * Picks a daemon host and opens a TCP socket to it. The hosts set through setHost/setHosts are
 * kept in a static list. When dynamic hosts are enabled, a background daemon thread also keeps a
 * second list fresh by fetching a space-separated host list. makeConnect asks getHosts for
 * candidates, which come from the dynamic list first and the configured list second, from a
 * rotating shared start index, skipping hosts recently marked troubled; tryConnect tries them in
 * turn. setHosts must run first, because isGpuEnv and the thread start both depend on the
 * configured list.
 */
package net.daum.tenth2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.daum.tenth2.exceptions.UnrecoverableException;
import net.daum.tenth2.internals.DNSResolver;
import net.daum.tenth2.internals.InternalUtil;
import net.daum.tenth2.internals.Tenth2Connection;
import net.daum.tenth2.internals.Tenth2Header;
import net.daum.tenth2.internals.Tenth2Response;

/**
 * 실질적인 tenth2 network 의 take place.
 * Connection 의 주소, 포트 설정관리.
 * tenth2 access 에 필요한 사전 정보 관리 set/get
 */
public class Tenth2Connector {
    
    /***
     * General info of SA.
     */
    public static final int            DEFAULT_SA_PORT              = 3124;
    public static       String         ENV_HOST_LIVE                = "sa.tset.daumcdn.net";
    /***
     * Host for ALPHA service
     */
    public static       String         ENV_HOST_ALPHA               = "sa.alpha.tset.daumcdn.net";
    /***
     * Host for BETA service
     */
    public static       String         ENV_HOST_BETA                = "sa.beta.tset.daumcdn.net";
    
    /***
     * Host for GPU service
     */
    public static String ENV_HOST_GPU = "gpu-sa.kakaocdn.net";
    
    
    
    /**
     * 1000*60*3 = 180000 ms; a host recorded by setTroubledHost is skipped by chooseHosts until
     * this long after the failure.
     */
    private static final long TROUBLE_HOST_EXPIRE_TIME = 1000 * 60 * 3;      // 3 minutes
    
    // host info
    public static class HostInfo {
        /**
         * addr is kept exactly as given, a host name or dotted IPv4 text; isIpv4Address is
         * computed once in the constructor from addr.
         */
        protected String addr;
        protected int port;
        protected boolean isIpv4Address;

        public HostInfo(String host) {
            // The single-argument form always uses DEFAULT_SA_PORT (3124).
            this(host, DEFAULT_SA_PORT);
        }
        
        public HostInfo(String host, int port) {
            addr = host;
            this.port = port;
            isIpv4Address = DNSResolver.isValidIPv4Address(addr);
        }
        
        public String getAddr() {
            return addr;
        }
        
        public int getPort() {
            return port;
        }
        
        public String getResolvedAddr() {
            // Both branches return addr unchanged; a name is resolved by the InetSocketAddress
            // that tryConnect builds from it.
            if (this.isIpv4Address)
                return addr;
            
            return addr;
        }
        
        @Override
        public String toString() {
            return String.format("%s:%d", addr, port);
        }
    }
    
    /**
     * Entries built from the fetched list always get DEFAULT_SA_PORT; the "(dynamic)" tag in
     * toString lets log lines tell them apart from configured hosts.
     */
    protected static class DynamicHostInfo extends HostInfo {
        public DynamicHostInfo(String host) {
            super(host);
        }
        
        @Override
        public String toString() {
            return String.format("%s:%d (dynamic)", addr, port);
        }
    }
    
    // member variables
    private static ArrayList<HostInfo> mHosts = new ArrayList<HostInfo>();
    /**
     * Never modified in place: the update thread swaps in a whole new list while holding the lock
     * of the current list object, and getHosts reads under that object's lock.
     */
    private static ArrayList<HostInfo> mDynamicHosts = new ArrayList<HostInfo>();
    /**
     * Address to expiry time in epoch ms; a concurrent map because connecting threads write it
     * while chooseHosts reads and prunes it.
     */
    private static ConcurrentHashMap<String, Long> mTroubledHosts = new ConcurrentHashMap<String, Long>();
    private static Random mRand = new Random();
    
    
    // methods
    public static boolean setHost(String host) {
        return setHosts(new HostInfo[] { new HostInfo(host) });
    }
    
    public static boolean setHost(HostInfo host) {
        return setHosts(new HostInfo[] { host });
    }
    
    /**
     * Synchronized on the class so two callers cannot interleave clear and add. The list must be
     * filled before isGpuEnv runs, because that check reads mHosts; the GPU switch-off must come
     * before the dynamic-host check so the thread is not started there. It returns true in every
     * case.
     */
    public static synchronized boolean setHosts(HostInfo[] hosts) {
        mHosts.clear();
        for (HostInfo host : hosts)
            mHosts.add(host);

        // forcibly turn off the option useDynamicHost[true,false] according to specific environment.
        if (isGpuEnv())
            Tenth2Config.setUseDynamicHost(false);
        
        // check and start dynamic host list thread
        if (Tenth2Config.isUseDynamicHost())
            startUpdateDynamicHostThread();

        return true;
    }

    /***
     * Check whether the target env is GPU or not
     * For the check, it is essential to issue setHost().
     * @return  true for GPU env. false otherwise
     */
    static boolean isGpuEnv() {
        boolean isGpuEnv = false;

        // GPU mode needs exactly one configured host equal to ENV_HOST_GPU; a list of two that
        // contains it yields false.
        if (mHosts.size() == 1) {
            HostInfo uniqHost = mHosts.get(0);

            if (uniqHost != null && ENV_HOST_GPU.equals(uniqHost.addr)) {
                isGpuEnv = true;
            }
        }

        return isGpuEnv;
    }

    /**
     * Refresh poll step of 60000 ms; the server interval is clamped to 30000..1800000 ms, and each
     * error waits 30000 ms times the consecutive failure count.
     */
    private static final long UPDATE_DYNAMIC_HOST_INTERVAL = 1000 * 60;       // 60 sec
    private static final long UPDATE_DYNAMIC_HOST_INTERVAL_MAX = 1000 * 60 * 30;   // 30 min
    private static final long UPDATE_DYNAMIC_HOST_INTERVAL_MIN = 1000 * 30;   // 30 sec
    private static final long UPDATE_DYNAMIC_HOST_INTERVAL_ON_ERROR = 1000 * 30;   // 30 sec
    /**
     * Once set, updateDynamicHostList returns at once, so at most one thread object is created
     * through it.
     */
    private static Thread updateDynamicHostThread = null;
    /**
     * Shared rotating start index for chooseHosts; -1 means the next call picks a random start,
     * and tryConnect sets it to -1 after a failed connect.
     */
    private static int nextConnectHostIndex = -1;
    
    private static void updateDynamicHostList() {
        if (updateDynamicHostThread != null)
            return;
        
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                // Each pass of the loop sends one request. It carries the current checksum, so the
                // server may answer NotModified. It sleeps 60 s while hostListKeepTime is below
                // the interval. Once the time kept reaches the interval, the checksum is reset to
                // "0" and the next pass fetches a full list. Example: interval 300000 means five
                // NotModified polls, then a full fetch.
                long interval = 0;
                Tenth2Connection conn = null;
                int failcount = 0;
                long hostListKeepTime = 0; 
                String hostListChecksum = "0";
                
                while (true) {
                    try {
                        try {
                            String path = String.format("/%s/salist.txt", Tenth2Authentication.getAnyService());
                            // The checksum of the held list is sent so the server can answer
                            // NotModified; "0" asks for the full list.
                            String opt = "SA_" + hostListChecksum; 
                            
                            conn = new Tenth2Connection();
                            conn.sendRequest(Tenth2Connection.SA_METHOD_GET_HOSTS, path, opt, 0, 0);
                            
                            Tenth2Header header = conn.readHeader();
                            Tenth2Response.resolveStatus(conn.getInfo(), header.getStatus(), header.getDesc(), path);
                            if (header.getStatus() == Tenth2Response.RespCode_OK) {
                                Logger.d("start to update dynamic host list newly");

                                byte[] resp = conn.readWholeBody(header);

                                String s = new String(resp, "UTF-8");
                                Logger.v("dynamic host list: " + s);
                                
                                // The body is a space-separated host list. Each piece is trimmed
                                // and becomes a DynamicHostInfo on DEFAULT_SA_PORT; the empty pieces
                                // of repeated spaces or a blank body are left out.
                                String[] hosts = s.split(" ");
                                ArrayList<HostInfo> ar = new ArrayList<HostInfo>();
                                for (String h : hosts) 
                                    if (h.trim().length() > 0)
                                        ar.add(new DynamicHostInfo(h.trim()));
                                
                                synchronized(mDynamicHosts) {
                                    mDynamicHosts = ar;
                                }
                                
                                // A new list restarts the freshness count at zero and adopts the
                                // server's checksum and interval. A header interval of 10000
                                // becomes 30000, and 3600000 becomes 1800000.
                                hostListChecksum = header.getChecksum();
                                interval = header.getInterval();
                                if (interval < UPDATE_DYNAMIC_HOST_INTERVAL_MIN)
                                    interval = UPDATE_DYNAMIC_HOST_INTERVAL_MIN;
                                else if (interval > UPDATE_DYNAMIC_HOST_INTERVAL_MAX)
                                    interval = UPDATE_DYNAMIC_HOST_INTERVAL_MAX;
                                hostListKeepTime = 0;
                                Logger.i("updated daynamic host list successfully - size(%d), checksum(%s), interval(%d)", ar.size(), hostListChecksum, interval);
                                
                            } else if (header.getStatus() == Tenth2Response.RespCode_NotModified) {
                                Logger.i("dynamic host list is not modified, keep current dynamic host list");
                            }
                            
                            // Reached after any request that did not throw IOException, including
                            // statuses other than OK and NotModified, so only I/O failures build
                            // up the backoff.
                            failcount = 0;  // reset fail count
                            
                        } catch (IOException e) {
                            Logger.e("fail to update dynamic host list");
                            Logger.logException(e);
                            failcount++;
                            
                        } finally {
                            // conn is reused across passes, so each pass closes its own connection
                            // here, whether it succeeded or failed.
                            InternalUtil.closeQuietly(conn);
                        }
                        
                        if (failcount > 0) {
                            Logger.w("Occurred Error while getting dynamic host list, sleep %dms", UPDATE_DYNAMIC_HOST_INTERVAL_ON_ERROR*failcount);
                            // Linear backoff: first failure 30 s, second 60 s, third 90 s, with no
                            // upper bound.
                            Thread.sleep(UPDATE_DYNAMIC_HOST_INTERVAL_ON_ERROR*failcount);
                            
                            // force to update the dynamic host list newly 
                            hostListKeepTime = UPDATE_DYNAMIC_HOST_INTERVAL_MAX + 1;
                        }
                        
                        if (hostListKeepTime < interval) {
                            Logger.d("dynamic host List is fresh, sleep %dms", UPDATE_DYNAMIC_HOST_INTERVAL);
                            Thread.sleep(UPDATE_DYNAMIC_HOST_INTERVAL);
                            hostListKeepTime += UPDATE_DYNAMIC_HOST_INTERVAL;
                        } else {
                            Logger.d("dynamic host List is stale, try to get dynamic host list", UPDATE_DYNAMIC_HOST_INTERVAL);
                            hostListChecksum = "0";
                        }
                        
                    } catch (InterruptedException e) {
                        // The exception is only printed; the loop continues, so an interrupt does
                        // not end this thread.
                        e.printStackTrace();
                    }
                }
            }
        };
        updateDynamicHostThread = new Thread(run);
        // A daemon thread, so this endless loop does not keep the JVM alive after the
        // application's other threads finish.
        updateDynamicHostThread.setDaemon(true);
        updateDynamicHostThread.start();
    }
    
    private static final Object threadLock = new Object();
    

    /**
     * Returns false only when dynamic hosts are disabled or no host is configured yet; in the
     * latter case setHosts starts the thread later. The GPU and already-running branches return
     * true, the GPU one after switching the option off.
     */
    static boolean startUpdateDynamicHostThread() {
        boolean isStarted = true;

        if (Tenth2Config.isUseDynamicHost() == false) {
            Logger.e("Not yet configured to use dynamic host, couldn't start dynamic host thread");

            isStarted = false;
        } else if (isGpuEnv()) {
            Logger.w("Can not use dynamic host in GPU ENV");
            Tenth2Config.setUseDynamicHost(false);
        } else if (updateDynamicHostThread != null && updateDynamicHostThread.isAlive()) {
            Logger.d("update dynamic host thread is already started");
        } else if (mHosts == null || mHosts.size() == 0) {
            Logger.d("Not yet configured to set host, dynamic host thread will be started when set host info");

            isStarted = false;
        } else {
            // run thread for updateDynamicHost
            synchronized(threadLock) {
                Logger.i("start update dynamic host thread");
                updateDynamicHostList();
            }
        }

        return isStarted;
    }
    
    /**
     * Starting at the shared index, it walks up to 2n positions with wraparound and keeps entries
     * that are not troubled, so it may return fewer than n, or none. Example: size 3, start 1, n
     * 2, host 2 troubled: positions 1, 2, 0 give hosts 1 and 0. When n exceeds the size, entries
     * repeat.
     */
    private static ArrayList<HostInfo> chooseHosts(ArrayList<HostInfo> ar, int n) {
        ArrayList<HostInfo> chosen = new ArrayList<HostInfo>();
        int size = ar.size();
        if (size > 0) {
            int currentConnectHostIndex = 0;
            // A single-entry list always starts at 0 and leaves the shared index untouched.
            if (size > 1) {
                // Read once: a failed connect on another thread may set the shared index back to -1.
                currentConnectHostIndex = nextConnectHostIndex;
                if (currentConnectHostIndex < 0) {
                    currentConnectHostIndex = mRand.nextInt(size);
                    Logger.d("choose start index(%d) randomly", currentConnectHostIndex);
                }
                
                // This can point past the end if the list later shrinks. The loop below reduces the
                // index modulo the current size again, so it stays in range.
                nextConnectHostIndex = (currentConnectHostIndex + 1) % size;
            }
                
            Logger.d("choose %d hosts, start index(%d), hosts list size(%d)", n, currentConnectHostIndex, size);
            
            for (int i = 0, count = 0; i < n*2; i++) {
                if (count >= n)
                    break;
                
                HostInfo hostInfo = ar.get((currentConnectHostIndex+i) % size);
                if (isTroubledHost(hostInfo.getAddr()) == false) {
                    chosen.add(hostInfo);
                    count++;
                }
            }
            
            Logger.d("chosen hosts (%d)", chosen.size());
        }
        
        return chosen;
    }
    
    /**
     * The configured list is used when dynamic hosts are off, the dynamic list is empty, or every
     * dynamic entry is troubled.
     */
    public static ArrayList<HostInfo> getHosts(int n) {
        ArrayList<HostInfo> chosen = new ArrayList<HostInfo>();

        // try to choose hosts in dynamic host list
        if (Tenth2Config.isUseDynamicHost()) {
            Logger.d("Try to choose hosts in dynamic host list");

            synchronized (mDynamicHosts) {
                chosen = chooseHosts(mDynamicHosts, n);
            }
        }

        // if not chosen, choose in old host info list
        if (chosen.size() == 0) {
            Logger.d("Try to choose hosts in configured host list");

            chosen = chooseHosts(mHosts, n);
        }

        return chosen;
    }
    
    
    /**
     * neverRetry limits the call to a single attempt. The result is null when every attempt fails,
     * so callers must check it.
     */
    public static Socket makeConnect(boolean neverRetry) throws UnrecoverableException, UnknownHostException {
        int retry = Tenth2Config.getMaxConnRetry();
        int timeout = Tenth2Config.getConnTimeout();
        
        if (neverRetry)
            retry = 1;
        
        return tryConnect(retry, timeout);
    }
    
    /**
     * Asks for retry hosts and cycles through what came back. Example: retry 3 with two hosts A
     * and B tries A, B, A. An empty choice throws UnrecoverableException before any attempt.
     */
    private static Socket tryConnect(int retry, int timeout) throws UnknownHostException, UnrecoverableException {
        String addr = "";
        int port = DEFAULT_SA_PORT;
        
        ArrayList<HostInfo> hosts = getHosts(retry);
        if (hosts == null || hosts.size() == 0)
            throw new UnrecoverableException(null, "no host chosen");
        
        for (int i = 0; i < retry; i++) {
            HostInfo host = hosts.get(i % hosts.size());
            
            try {
                addr = host.getResolvedAddr();
                port = host.getPort();
                
                if (Logger.isVEnabled())
                    Logger.v("try to connect to %s(%s)", addr, host.toString());

                Socket sock = new Socket();
                // An unresolvable name makes connect throw UnknownHostException, an IOException,
                // so it lands in the generic branch below and the loop moves to the next host.
                sock.connect(new InetSocketAddress(addr, port), timeout);
                if (Logger.isIEnabled())
                    Logger.i("connected to %s", sock.getRemoteSocketAddress().toString());
                return sock;
            } catch (SocketTimeoutException ste) {
                // Resetting the shared index makes the next chooseHosts start from a random
                // position instead of the rotation.
                nextConnectHostIndex = -1;
                /**
                 * occurred timeout, so try other host. 
                 */
                if (Logger.isWEnabled())
                    Logger.w("connect to %s:%d timeout (%d/%d) - %s", addr, port, i + 1, retry, ste.getMessage());
                // Only timeouts mark the host troubled; other I/O errors just move on to the next
                // attempt.
                setTroubledHost(addr);
            } catch (IOException e) {
                nextConnectHostIndex = -1;
                /**
                 * not sure, just try connectivity for network behaviour.
                 */
                if (Logger.isWEnabled())
                    Logger.w("connect to %s:%d fail (%d/%d) - %s", addr, port, i + 1, retry, e.getMessage());
            }
        }
        
        return null;
    }
    
    /**
     * 연결에 실패한 호스트를 기록한다.
     * @param host 연결에 실패한 Host
     */
    public static void setTroubledHost(String host) {
        // Marks are recorded only while dynamic hosts are enabled and a dynamic list is held; an
        // empty or null host is ignored. The expiry is now plus 180000 ms, and a repeat failure
        // overwrites it.
        if (!Tenth2Config.isUseDynamicHost()) {
            return;
        }

        if (host == null || "".equals(host)) {
            return;
        }

        if (mDynamicHosts.isEmpty()) {
            return;
        }

        long expires = System.currentTimeMillis() + TROUBLE_HOST_EXPIRE_TIME;
        mTroubledHosts.put(host, expires);
    }

    /**
     * 최근 Trouble 이 발생한 Host 인지 확인한다.
     * Trouble :: 최근에 데몬접속에 실패한 적이 있음
     * @param host 체크할 Host 명
     * @return Trouble 이 있었으면 true, 아니면 false
     */
    protected static boolean isTroubledHost(String host) {
        // Expired entries are removed lazily here: expires <= now deletes the mark and reports
        // false.
        if (Tenth2Config.isUseDynamicHost() == false) {
            return false;
        }

        if (mTroubledHosts.isEmpty()) {
            return false;
        }

        Long value = mTroubledHosts.get(host);
        if (value == null) {
            return false;
        } else {
            long expires = value.longValue();
            long current = System.currentTimeMillis();

            if (expires <= current) {
                mTroubledHosts.remove(host);
                return false;
            }
        }

        return true;
    }
}
