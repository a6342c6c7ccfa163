/*
 * Turns device readings into short text or lists. RAM figures come from ActivityManager.MemoryInfo
 * and data-partition sizes from StatFs, and all of them pass through getFileSizeDescription, which
 * picks a GB, MB, KB or B unit. Package queries read this app's version and label and the
 * installed package names through PackageManager, and getCpuName scans /proc/cpuinfo. Every method
 * is static and keeps no state, and a failed version, label or CPU lookup is printed and returns
 * an empty string.
 */
package com.star.sdk.data.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SystemUtils {

    /**
     * 获取手机可用内存
     */
    public static String getAvailMem(Context context) {//获取android当前可用内存大小
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        long memSize = memoryInfo.availMem;
        //字符类型转换
        return getFileSizeDescription(memSize);
    }

    /**
     * 获取手机总内存
     */
    public static String getTotalMem(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        long totalMem = memoryInfo.totalMem;
        return getFileSizeDescription(totalMem);
    }

    /**
     * 获取内部存储可用空间大小描述
     */
    public static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both factors are long, so the product is computed in 64 bits and does not wrap for
        // partitions larger than 2 GB.
        return getFileSizeDescription(availableBlocks * blockSize);
    }

    /**
     * 获取文件、内存、缓存大小描述
     *
     * @param size 字节
     */
    public static String getFileSizeDescription(long size) {
        StringBuilder bytes = new StringBuilder();
        // The pattern always prints one fractional digit: 1536 bytes gives 1536 / 1024.0 = 1.5 and
        // so "1.5KB", and exactly 2147483648 bytes gives "2.0GB".
        DecimalFormat format = new DecimalFormat("###.0");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Forcing '.' keeps the output the same in locales whose default decimal separator is a
        // comma.
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);

        // Thresholds are checked from the largest down, so each size gets the largest unit it
        // reaches; 1024 * 1024 * 1024 still fits in an int and is widened to long for the
        // comparison.
        if (size >= 1024 * 1024 * 1024) {
            bytes.append(format.format(size / (1024 * 1024 * 1024.0))).append("GB");
        } else if (size >= 1024 * 1024) {
            bytes.append(format.format(size / (1024 * 1024.0))).append("MB");
        } else if (size >= 1024) {
            bytes.append(format.format(size / 1024.0)).append("KB");
        } else if (size <= 0) {
            bytes.append("0B");
        } else {
            bytes.append((int) size).append("B");
        }
        return bytes.toString();
    }

    /**
     * 获取内部存储总空间大小描述
     */
    public static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long allMem = totalBlocks * blockSize;
        return getFileSizeDescription(allMem);
    }

    /**
     * 获取应用程序版本名称信息
     */
    public static String getVersion(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any lookup failure is printed and execution falls through to this empty-string result.
        return "";
    }

    /**
     * 获取当前运行的应用名称
     */
    public static String getAppName(Context context) {

        String appName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // labelRes is the resource id of the manifest label; a label given as a literal string
            // leaves it at 0, getString then throws, and the catch leaves appName empty.
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = context.getResources().getString(labelRes);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return appName;
    }

    //获取所有应用包名
    public static ArrayList<String> getAllAppInfo(Context context, boolean isFilterSystem) {
        ArrayList<String> list = new ArrayList<>();

        PackageManager pm = context.getPackageManager();

        List<PackageInfo> packInfos = pm.getInstalledPackages(0);
        for (PackageInfo packInfo : packInfos) {
            // System apps are dropped only when isFilterSystem is true; with false, every returned
            // package is listed.
            if (((packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) && isFilterSystem) {
                continue;
            }
            list.add(packInfo.applicationInfo.packageName);
        }
        return list;
    }

    public static List<Object> getNonSystemAppPackageNames(Context context) {
        List<Object> appInfoList = new ArrayList<>();
        final PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // Each kept app becomes its own one-entry map whose "app_name" key holds the
                // package name, not the display label, and the list is typed Object, so callers
                // receive these maps.
                HashMap<String, String> appInfo = new HashMap<>();
                appInfo.put("app_name", packageInfo.packageName);
                appInfoList.add(appInfo);
            }
        }
        return appInfoList;
    }

    //获取CPU名字
    public static String getCpuName() {

        String cpuInfoFile = "/proc/cpuinfo";

        String line = "";

        // Only index 0 is ever filled, and it stays an empty string when no Hardware line is found
        // or reading fails.
        String[] cpuInfo = {"", ""};  //0-cpu型号

        String[] keyValue;

        try {

            FileReader fr = new FileReader(cpuInfoFile);

            BufferedReader bufferedReader = new BufferedReader(fr);

            while ((line = bufferedReader.readLine()) != null) {
                if (!TextUtils.isEmpty(line)) {
                    // Splitting at the first colon followed by whitespace, with a limit of 2,
                    // keeps any later colons in the value: "Hardware\t: ABC" gives "Hardware\t"
                    // and "ABC", and trim removes the tab before the key is compared.
                    keyValue = line.split(":\\s+", 2);

                    if (TextUtils.equals(keyValue[0].trim(), "Hardware")) {
                        cpuInfo[0] = keyValue[1];
                        // The scan stops at the first matching line, so any later Hardware lines
                        // are ignored.
                        break;
                    }

                }
            }
            bufferedReader.close();
            fr.close();

        } catch (IOException e) {
            e.printStackTrace();

        }

        return cpuInfo[0];

    }

}
