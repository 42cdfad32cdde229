/*
 * Reads memory and CPU figures for this process and the device from ActivityManager and the /proc
 * files, with memory in KB. Only the CPU rate keeps state: the jiffy counters from its last
 * successful call, so each result covers the interval between two calls. It is synchronized so two
 * callers cannot interleave one read with another's update.
 */
package com.netease.LSMediaCapture.util.sys;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Memory (in KB) and CPU figures of this app and the device, from Android and /proc.
 */
public class SystemInfoHelper {
    /**
     * All zero until the first successful call, so that call measures from boot.
     */
    private long lastTotalJiffies;
    private long lastIdleJiffies;
    private long lastAppJiffies;

    public int getAppMemorySize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        android.os.Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{Process.myPid()});
        // Prefers this pid's total PSS; when it is absent or zero, falls back to the Java heap in
        // use, converted from bytes to KB.
        if (infos != null && infos.length > 0 && infos[0].getTotalPss() > 0) {
            return infos[0].getTotalPss();
        }
        Runtime runtime = Runtime.getRuntime();
        return (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
    }

    public long getFreeMemorySize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.availMem / 1024;
    }

    /** MemTotal of /proc/meminfo, 0 where it cannot be read. */
    public long getTotalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // Removing every non-digit turns "MemTotal:  3891200 kB" into 3891200.
                    return Long.parseLong(line.replaceAll("\\D+", ""));
                }
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getCpuNum() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * This app's and the whole device's CPU use in percent since the previous call (since boot on
     * the first), without sleeping; null where /proc cannot be read.
     */
    public synchronized float[] getCpuRateNoSleep() {
        try {
            // The first line is the aggregate cpu row: index 0 is its label, the other columns are
            // summed into total, and index 4 is idle.
            String[] cpu = readFirstLine("/proc/stat").trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < cpu.length; i++) {
                total += Long.parseLong(cpu[i]);
            }
            long idle = Long.parseLong(cpu[4]);
            String self = readFirstLine("/proc/" + Process.myPid() + "/stat");
            // Cutting after the last ')' skips a name that may hold spaces or parentheses, and the
            // +2 steps over the ") ".
            String[] fields = self.substring(self.lastIndexOf(')') + 2).split("\\s+");
            // utime and stime are fields 14 and 15 of the line, 12 and 13 after the name
            long app = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
            // Kept at least 1 so an unchanged total cannot divide by zero; total up 1000, idle up
            // 600 and app up 50 gives 5% for the app and 40% for the device.
            long totalDelta = Math.max(1, total - lastTotalJiffies);
            float[] rates = {
                    100f * (app - lastAppJiffies) / totalDelta,
                    100f * (totalDelta - (idle - lastIdleJiffies)) / totalDelta};
            lastTotalJiffies = total;
            lastIdleJiffies = idle;
            lastAppJiffies = app;
            return rates;
        } catch (IOException | RuntimeException e) {
            // A null or short line throws a RuntimeException while parsing and also ends here,
            // leaving the baseline as it was.
            return null;
        }
    }

    private static String readFirstLine(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        }
    }
}
