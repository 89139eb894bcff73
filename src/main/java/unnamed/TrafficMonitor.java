/*
 * Keeps one process-wide Stats for the current session. start() zeroes the figures and forgets the
 * baseline. setUpload and setDownload are then fed cumulative byte counters, and the getters read
 * the change since the previous sample and the total since the first. The fields are volatile so
 * that a reader on another thread sees each new value.
 */
package unnamed;

import com.eltatia.tunnel.procode.activities.ClientActivity;

import java.util.Locale;

public class TrafficMonitor {
    private static final TrafficMonitor instance = new TrafficMonitor();
    private final Stats stats = new Stats();

    public static TrafficMonitor getInstance() {
        return instance;
    }

    public Stats getStats() {
        return stats;
    }

    public static class Stats {
        private volatile boolean running;
        private volatile long startTime, rxBytes, txBytes, totalRx, totalTx;
        // the counters' first sample after start(): the figures count from there
        private volatile long baseRx = -1, baseTx = -1;

        public void start() {
            startTime = System.currentTimeMillis();
            rxBytes = txBytes = totalRx = totalTx = 0;
            baseRx = baseTx = -1;
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Reads 0 while stopped, not the length of the last session.
         */
        public long getElapsed() {
            return running ? System.currentTimeMillis() - startTime : 0;
        }

        public long getRxBytes() {
            return rxBytes;
        }

        public long getTxBytes() {
            return txBytes;
        }

        public void setRxBytes(long v) {
            rxBytes = v;
        }

        public void setTxBytes(long v) {
            txBytes = v;
        }

        public long getTotalRxBytes() {
            return totalRx;
        }

        public long getTotalTxBytes() {
            return totalTx;
        }

        /**
         * The first sample after start() becomes the baseline: samples 5000, 5600 and 6000 give
         * totalTx 0, 600, 1000 and txBytes 0, 600, 400.
         */
        public void setUpload(long v) {
            if (baseTx < 0)
                baseTx = v;
            v -= baseTx;
            txBytes = v - totalTx;
            totalTx = v;
        }

        public void setDownload(long v) {
            if (baseRx < 0)
                baseRx = v;
            v -= baseRx;
            rxBytes = v - totalRx;
            totalRx = v;
        }

        public String formatElapsed(long millis) {
            // Only whole seconds are passed on; the millisecond remainder is dropped.
            return ClientActivity.formatDuration(millis / 1000);
        }

        public String formatBytes(long bytes, boolean si) {
            int unit = si ? 1000 : 1024;
            if (bytes < unit)
                return bytes + " B";
            // exp is the floor of log base unit of bytes, so 1536 with si false gives exp 1 and
            // "1.50 KB"; Locale.US fixes the decimal point.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            return String.format(Locale.US, "%.2f %sB", bytes / Math.pow(unit, exp), "KMGTPE".charAt(exp - 1));
        }
    }
}
