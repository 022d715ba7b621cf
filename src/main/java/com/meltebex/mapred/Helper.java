/*
 * Static helpers used by the record readers and the input format, plus some general ones: console
 * debug output, asking the cluster for active tracker hosts, recovering a partial delimiter match,
 * reading a gzip file's uncompressed size from its trailer, merging block hosts, and turning
 * comma-separated lists into arrays. None of the methods keep state; getHosts relies on inList for
 * its duplicate check.
 */
package com.meltebex.mapred;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.StringTokenizer;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.ClusterStatus;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;

public class Helper {

    public static void debug(Class clazz, String pesan) {
        System.out.println(clazz.getName() + "  " + pesan);
    }

    public static void debug(String pesan) {
        System.out.println("cascading.solusi247.utility.Helper  " + pesan);
    }

    /**
     * Each active tracker name is cut at its first ':' and then split on '_', and the second token
     * is kept, so "tracker_host1:x" gives "host1". With no trackers a one-element array holding an
     * empty string is returned; an IOException is printed and null is returned.
     */
    public static String[] getActiveServersList(JobConf job) {

        String[] servers = null;
        try {
            JobClient jc = new JobClient(job);
            ClusterStatus status = jc.getClusterStatus(true);
            Collection<String> atc = status.getActiveTrackerNames();
            int sz;
            sz = atc.size();
            servers = new String[atc.size()];
            if (sz == 0) {
                sz = 1;
                servers = new String[sz];
                servers[0] = "";
            }
            int s = 0;

            for (String serverInfo : atc) {
                StringTokenizer st = new StringTokenizer(serverInfo, ":");
                String trackerName = st.nextToken();
                StringTokenizer st1 = new StringTokenizer(trackerName, "_");
                st1.nextToken();
                servers[s++] = st1.nextToken();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return servers;
    }

    /**
     * Round-robin step: current 2 with max 3 wraps to 0, current 0 gives 1.
     */
    private static int getNextServer(int current, int max) {
        if (++current >= max) {
            current = 0;
        }
        return current;
    }

    /**
     * After byte b breaks a partial match of the first i bytes of match, gives the length of the
     * longest start of match that the bytes read so far end with.
     */
    public static int matchedAfter(byte[] match, int i, int b) {
        // Tries each k from i downward: k fits when byte k-1 of match equals b and match's first
        // k-1 bytes equal the last k-1 matched bytes, which are match[i-k+1..i) because the bytes
        // matched so far are match[0..i). E.g. match "abab", i 3, b 'a': k 3 and 2 fail, and k 1
        // fits, giving 1.
        int k = i;
        while (k > 0 && (match[k - 1] != (byte) b || !Arrays.equals(match, 0, k - 1, match, i - k + 1, i)))
            k--;
        return k;
    }

    /**
     * gzip keeps the uncompressed size modulo 2^32 in its last four bytes, lowest byte first, so
     * b4 is the low byte; trailer bytes 0x10 0x27 0x00 0x00 give 0x2710 = 10000.
     */
    public static long originalSize(Path file, FileSystem filesystem) {
        long val = 0;
        try {
            FSDataInputStream raf = filesystem.open(file);

            long length = filesystem.getLength(file);
            raf.seek(length - 4);
            int b4 = raf.read();
            b4 &= 0xff;
            int b3 = raf.read();
            b3 &= 0xff;
            int b2 = raf.read();
            b2 &= 0xff;
            int b1 = raf.read();
            b1 &= 0xff;
            // Read as unsigned, so sizes of 2 GiB or more stay positive; any read error yields 0.
            val = ((b1 << 24) | (b2 << 16) + (b3 << 8) + b4) & 0xFFFFFFFFL;
            raf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return val;

    }

    /**
     * Hosts are kept in first-seen order without repeats: blocks on [a, b] and [b, c] give [a, b,
     * c].
     */
    public static String[] getHosts(BlockLocation[] blockLocations) throws IOException {
        ArrayList<String> hostList = new ArrayList<String>();
        for (int i = 0; i < blockLocations.length; i++) {
            String[] hosts = blockLocations[i].getHosts();
            for (int j = 0; j < hosts.length; j++) {
                if (!inList(hosts[j], hostList)) {
                    hostList.add(hosts[j]);
                }
            }
        }
        String[] arrHost = new String[hostList.size()];
        for (int i = 0; i < hostList.size(); i++) {
            arrHost[i] = hostList.get(i);
        }
        return arrHost;
    }

    public static boolean inList(String host, ArrayList<String> list) {
        boolean hasil = false;
        for (int i = 0; i < list.size(); i++) {
            if (host.equals(list.get(i))) {
                hasil = true;
                return hasil;
            }
        }
        return hasil;
    }

    /**
     * Names are trimmed on both sides before comparing, so "b" is found at 1 in "a, b,c"; the
     * first equal entry wins, and -1 means none matched.
     */
    public static int indexInFields(String field, String fields) {
        int hasil = -1;
        String[] arrFld = fields.split(",");
        for (int i = 0; i < arrFld.length; i++) {
            if (arrFld[i].trim().equals(field.trim())) {
                hasil = i;
                break;
            }
        }

        return hasil;
    }

    /**
     * Each entry goes through Byte.parseByte, so an entry with spaces or outside -128..127 throws
     * NumberFormatException.
     */
    public static byte[] getByteArry(String types) {
        String[] arr = types.split(",");
        byte[] hasil = new byte[arr.length];
        for (int i = 0; i < arr.length; i++) {
            hasil[i] = Byte.parseByte(arr[i]);
        }

        return hasil;
    }

    /**
     * Only the number of entries is used: "x,y,z" gives three zero bytes. String.split drops
     * trailing empty entries, so "x,y," gives two.
     */
    public static byte[] getByteArry4String(String types) {
        String[] arr = types.split(",");
        byte[] hasil = new byte[arr.length];
        for (int i = 0; i < arr.length; i++) {
            hasil[i] = 0;
        }

        return hasil;
    }

    /**
     * Gives the indices 0 to n-1 for n comma-separated entries, e.g. "a,b,c" gives {0, 1, 2}.
     */
    public static int[] getOutRegex(String fields) {
        String[] arr = fields.split(",");
        int[] hasil = new int[arr.length];
        for (int i = 0; i < arr.length; i++) {
            hasil[i] = i;
        }

        return hasil;
    }

    /**
     * Takes exactly 32 bits from lowest to highest and reverses them, so the result always has 32
     * characters with leading zeros: 5 gives 29 zeros then "101", and -1 gives 32 ones.
     */
    public static String toBinaryString(int data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Integer.SIZE; i++) {
            int d = data & 1;
            if (d > 0) {
                sb.append(1);
            } else {
                sb.append(0);
            }
            data = data >> 1;
        }

        return sb.reverse().toString();
    }
}
