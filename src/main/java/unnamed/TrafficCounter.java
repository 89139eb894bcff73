/*
 * Samples this app's UID byte counters as [sent, received], turning negative results such as an
 * unsupported counter into 0.
 */
package unnamed;

import android.net.TrafficStats;
import android.os.Process;

import java.util.Arrays;
import java.util.List;

public class TrafficCounter {
    public static List<Long> read() {
        int uid = Process.myUid();
        return Arrays.asList(Math.max(0, TrafficStats.getUidTxBytes(uid)), Math.max(0, TrafficStats.getUidRxBytes(uid)));
    }
}
