/*
 * Runs in the background and, depending on mode, either finds LAN hosts that accept SMB
 * connections or lists the shares of one host. In host mode, scanHosts gathers candidate IPv4
 * addresses and starts one HostProbe thread per address. It then waits until every probe has
 * called onProbeFinished; probes that reach port 445 or 139 append a HostEntry through addHost. In
 * share mode, listShares asks the configured host for its shares with the stored credentials.
 * Callers set mode, host and credentials first, then read getHosts, getShareNames or getErrorCode
 * after completion.
 */
package com.privilia.mobile.android.zerodrive.sync.lan;

import android.content.Context;
import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.sync.SyncTask;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class LanScanTask extends SyncTask {

    /**
     * Probes one address on its own thread and reports back to the enclosing task.
     */
    class HostProbe implements Runnable {
        String address;

        public HostProbe(String address) {
            this.address = address;
        }

        @Override
        public void run () {
            // SMB over TCP, then NetBIOS session service
            if (isPortOpen(445))
                resolveAndAdd();
            else if (isPortOpen(139))
                resolveAndAdd();

            // Reached whether or not a port answered; without it the wait loop in scanHosts would
            // never see the count reach zero.
            onProbeFinished();
        }

        /**
         * Reverse-resolves the address for display; on lookup failure or an empty name the numeric
         * address is used instead, so each answering host is added once.
         */
        private void resolveAndAdd() {
            String name = null;

            try {
                InetAddress remoteAddr = InetAddress.getByName(this.address);

                name = remoteAddr.getHostName();
            }
            catch (UnknownHostException e) {
            }

            if(TextUtils.isEmpty(name))
                name = this.address;

            addHost(new HostEntry(this.address, name));
        }

        /**
         * Any IOException, including refusal or timeout, yields false; with both ports silent a
         * probe can take about twice CONNECTION_TIMEOUT.
         */
        private boolean isPortOpen(int port) {
            Socket socket = new Socket();
            InetSocketAddress adr = new InetSocketAddress(this.address, port);

            try {
                socket.connect(adr, CONNECTION_TIMEOUT);
                boolean res = socket.isConnected();
                socket.close();
                return res;
            }
            catch (IOException e) {
            }

            return false;
        }
    }

    /**
     * Result row for one responding host: the probed address and its resolved or fallback name.
     */
    public class HostEntry {
        String address;
        String name;

        public HostEntry(String address, String name) {
            this.address = address;
            this.name = name;
        }

        public String getAddress() {
            return address;
        }
        public String getName() {
            return name;
        }
    }

    /**
     * Milliseconds allowed for each connect attempt.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    public static final int MODE_HOST = 0;
    public static final int MODE_SHARE = 1;

    /**
     * Comma-separated addresses to probe instead of the ARP table and this device's addresses;
     * tests and runs set it to 127.0.0.1 (-Dzerodrive.lan.hosts=127.0.0.1).
     */
    public static String hostCandidates = System.getProperty("zerodrive.lan.hosts");

    private Context context;

    /**
     * Share listing is the default; setMode(MODE_HOST) switches doWork to discovery.
     */
    private int mode = MODE_SHARE;
    private String domain = "";
    private String host = "";
    private String user = "";
    private String password = "";

    private ArrayList<HostProbe> hostProbes = new ArrayList<HostProbe>();
    /**
     * Written by probe threads and read by the scanning thread; volatile makes decrements visible
     * to the wait loop, while onProbeFinished is synchronized because -- is a read-modify-write.
     */
    private volatile int pendingProbes;
    private ArrayList<HostEntry> hosts = new ArrayList<HostEntry>();
    private ArrayList<String> shareNames = new ArrayList<String>();
    /**
     * Stays zero unless share listing throws SmbException.
     */
    private int errorCode;

    public LanScanTask(Context context) {
        this.context = context;
    }

    /**
     * Candidate addresses come from hostCandidates when it is set, otherwise from the kernel ARP
     * table; only when that yields none does the scan fall back to this device's own IPv4
     * addresses. Every candidate is probed in parallel.
     */
    private void scanHosts () {

        this.hosts.clear();
        ArrayList<String> addresses = new ArrayList<String>();

        if (hostCandidates != null) {
            Collections.addAll(addresses, TextUtils.split(hostCandidates, ","));
        } else try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;

            while ((line = reader.readLine()) != null) {
                // Skips the header row of /proc/net/arp.
                if (line.startsWith("IP"))
                    continue;

                String[] parts = line.split(" +");

                if ((parts != null) && (parts.length >= 4)) {
                    addresses.add(parts[0]);
                }
            }
            reader.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The device's own non-loopback addresses are used only when neither the override nor the
        // ARP table supplied any.
        if(addresses.isEmpty() && hostCandidates == null) {
            Enumeration<NetworkInterface> interfaces = null;

            try {
                interfaces = NetworkInterface.getNetworkInterfaces();
            } catch (SocketException e) {
                e.printStackTrace();
            }

            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface
                        = interfaces.nextElement();

                    Enumeration<InetAddress> inetAddresses
                        = networkInterface.getInetAddresses();

                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetAddress
                            = inetAddresses.nextElement();

                        if (inetAddress instanceof Inet4Address) {
                            Inet4Address inet4Address
                                = (Inet4Address) inetAddress;

                            String address = inet4Address.getHostAddress();

                            if (!"127.0.0.1".equals(address))
                                addresses.add(address);
                        }
                    }
                }
            }
        }

        for(String address: addresses) {
            HostProbe probe = new HostProbe(address);
            this.hostProbes.add(probe);
        }
        // Set before any thread starts so an early probe's decrement is not overwritten.
        this.pendingProbes = this.hostProbes.size();

        for(HostProbe probe: this.hostProbes) {
            new Thread(probe).start();
        }

        // Each get waits up to one second and every exception is swallowed, so the loop just
        // re-reads the counter until all probes have finished.
        while(this.pendingProbes > 0) {
            try {
                this.get(1000, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException | ExecutionException | TimeoutException e) {
            }
        }
        // Success is reported even when no host answered; hosts is then empty.
        this.result = 0;
    }

    private void listShares () {
        Config.registerSmbURLHandler();

        NtlmPasswordAuthentication creds = SmbSync.createCredentials(host, user, password);
        try {
            // Listing the host's root URL returns its shares.
            SmbFile smb = new SmbFile(String.format("smb://%s/", this.host), creds);

            SmbFile[] files = smb.listFiles();

            for (SmbFile f : files) {
                String name = f.getName();

                // Names arrive with one trailing separator: "Music/" becomes "Music", and "IPC$/"
                // becomes "IPC$", which the check below then drops.
                if(name.endsWith("/"))
                    name = name.substring(0, name.length() - "/".length());
                else if(name.endsWith("\\"))
                    name = name.substring(0, name.length() - "\\".length());

                // skip hidden/administrative shares
                if(!name.endsWith("$"))
                    this.shareNames.add(name);
            }

            Collections.sort(this.shareNames);

            this.result = 0;
        }
        catch (MalformedURLException e) {
        }
        catch (SmbException e) {
            // Every SmbException, whatever its cause, maps to this one code, and result keeps its
            // prior value.
            this.errorCode = 31;
        }
    }

    /**
     * Synchronized because several probe threads may add at once.
     */
    synchronized void addHost(HostEntry e) {
        this.hosts.add(e);
    }

    @Override
    protected void handleResult(Integer result) {
        // Listeners hear only about runs that were not cancelled.
        if(!super.isCancelled())
            this.notifyCompleted(result);
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setUser(String user) { this.user = user; }

    public void setPassword(String password) { this.password = password; }

    @Override
    protected void doWork() {
        // Mode values other than the two constants do nothing.
        switch (this.mode) {
            case MODE_HOST:
                this.scanHosts();
                break;

            case MODE_SHARE:
                this.listShares();
                break;
        }
    }

    public int getMode() {
        return this.mode;
    }

    public ArrayList<HostEntry> getHosts() {
        return this.hosts;
    }

    public ArrayList<String> getShareNames() { return this.shareNames; }

    public int getErrorCode() {
        return this.errorCode;
    }

    synchronized void onProbeFinished() {
        this.pendingProbes--;
    }

    @Override
    protected void onPostExecute(Integer o) {
        handleResult((Integer) o);
    }
}
