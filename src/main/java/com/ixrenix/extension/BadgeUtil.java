/*
 * Keeps a launcher-icon badge count in static state and pushes it to the home screen through a
 * method chosen once in init from a brand string. init records the package name and the launcher
 * activity class, then maps the brand to one of the type constants; for the XIAOMI case it first
 * reads the MIUI version through getprop. setBadgeCount and clearBadge act only for the VIVO and
 * HUAWEI types, which are set by a broadcast or a content-provider call. setAutoCountBadge also
 * advances the running count and attaches it to the notification being built. All public methods
 * do nothing, or build the notification unchanged, while badgeEnable is false, and they depend on
 * init having filled in the static fields.
 */
package com.ixrenix.extension;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushTracer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * SDK实现系统桌面图标角标管理类
 */
public class BadgeUtil {
    private static final String TAG = "BADGE_UTIL";

    // 是否开启角标功能
    public static boolean badgeEnable = false;

    // 是否开启自动累加 默认false
    public static boolean autoCountEnable = false;

    /**
     * 角标数量
     */
    private static int badgeCount = 0;

    /**
     * 启动类名称
     */
    private static String launcherName;

    /**
     * 包名
     */
    private static String packageName;


    /**
     * 支持的品牌类型
     */
    public static final int MIUI_VER_OLD = 1; //miui6+
    public static final int MIUI_VER_NEW = 2; //miui12+
    public static final int OPPO = 3;
    public static final int VIVO = 4;
    public static final int HUAWEI = 5;
    public static final int MEIZU = 6;

    // 其他设备使用的通用模式
    public static final int COMMON = 7;

    /**
     * Set only by init. Before init it stays 0, which matches no constant, so setBadgeCount and
     * clearBadge do nothing and setAutoCountBadge falls through to setNumber.
     */
    private static int badgeType;

    /**
     * 获取BadgeUtil item 类型
     *
     * @param context 应用上下文
     * @param brand   品牌名称
     */
    public static void init(Context context, String brand) {
        packageName = context.getPackageName();
        // This can be null when no launcher activity of this package resolves; the VIVO and HUAWEI
        // senders then leave out the class key.
        launcherName = getLauncherClass(context);

        // String matching is exact and case-sensitive, so a brand given in mixed or lower case
        // falls to the default COMMON.
        switch (brand) {
            case "VIVO":
                badgeType = VIVO;
                break;
            case "HUAWEI":
            case "HONOR":
                badgeType = HUAWEI;
                break;
            case "OPPO":
                badgeType = OPPO;
                break;
            case "MEIZU":
                badgeType = MEIZU;
                break;
            case "XIAOMI":
                int ver = getMIUIVersion();
                // For example, version 12 gives MIUI_VER_NEW, 10 gives MIUI_VER_OLD, and the -1
                // failure value gives COMMON.
                if (ver > 11) {
                    badgeType = MIUI_VER_NEW;
                } else if (ver >= 6) {
                    badgeType = MIUI_VER_OLD;
                } else {
                    badgeType = COMMON;
                }
                break;
            default:
                badgeType = COMMON;
                break;
        }
    }

    /**
     * 设置数量角标(设备厂商部分禁止设置数量角标,此方法慎用)
     *
     * @param context 应用上下文
     * @param count   角标数量
     */
    public static void setBadgeCount(Context context, int count) {
        if (!badgeEnable) return;
        // A negative count is clamped, so -3 sends 0.
        if (count < 0) {
            count = 0;
        }

        // Only these two types can be set without a notification, so the other types ignore the
        // call. badgeCount is not updated here, so a later setAutoCountBadge continues from the
        // old stored count.
        if (badgeType == VIVO) {
            setVivoBadge(context, count);
        } else if (badgeType == HUAWEI) {
            setHuaweiBadge(context, count);
        }
    }

    /**
     * 清除角标
     *
     * @param context 应用上下文
     */
    public static void clearBadge(Context context) {
        if (!badgeEnable) return;
        // Resetting the stored count makes the next auto-counted notification start again at 1.
        badgeCount = 0;
        if (badgeType == VIVO) {
            setVivoBadge(context, 0);
        } else if (badgeType == HUAWEI) {
            setHuaweiBadge(context, 0);
        }
    }

    /**
     * 使用Notification的必填项的builder,组装并返回it(多数设备为自动累加未读数量,部分类型只设置不累加数量)
     *
     * @param context 应用上下文
     * @param builder 通知builder
     * @return compat.Builder.build();
     */
    public static Notification setAutoCountBadge(Context context, Notification.Builder builder) {
        if (!badgeEnable) {
            return builder.build();
        }

        // With autoCountEnable, three notifications give counts 1, 2 and 3; without it, every
        // notification carries 1.
        if (autoCountEnable) {
            badgeCount += 1;
        } else {
            badgeCount = 1;
        }

        switch (badgeType) {
            case VIVO:
                setVivoBadge(context, badgeCount);
                break;
            case HUAWEI:
                setHuaweiBadge(context, badgeCount);
                break;
            // MIUI types get no setNumber; old MIUI gets the count on the built notification. VIVO
            // and HUAWEI get both their launcher call and setNumber. OPPO, MEIZU and COMMON get
            // setNumber only.
            case MIUI_VER_OLD:
                // The old-MIUI count is written into the built Notification object, so the
                // notification has to be built before the count is set.
                Notification notification = builder.build();
                setOldMIUIBadge(notification, badgeCount);
                return notification;
            case MIUI_VER_NEW:
                return builder.build();
        }
        return builder.setNumber(badgeCount).build();
    }

    /**
     * 获取启动Activity类名
     *
     * @param context 应用上下文
     * @return 启动Activity类名，未找到时返回null
     */
    private static String getLauncherClass(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // The package name is read from the context, not from the static field, so the lookup
        // works while init is still filling that field.
        String packageName = context.getPackageName();
        Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher query returns launcher activities from every package it can see, and the
        // loop returns the first one whose package is this app's.
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(launchIntent, 0)) {
            ActivityInfo launcherInfo = resolveInfo.activityInfo;
            if (launcherInfo.packageName.equals(packageName)) {
                return launcherInfo.name;
            }
        }
        return null;
    }

    /**
     * 设置vivo角标数量
     *
     * @param context 应用上下文
     * @param count   角标数量
     */
    private static void setVivoBadge(Context context, int count) {
        Intent intent = new Intent();
        // Receivers match on this action, and the packageName and className extras identify which
        // icon gets the count.
        intent.setAction("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
        intent.putExtra("packageName", packageName);
        if (launcherName != null) {
            intent.putExtra("className", launcherName);
        }
        intent.putExtra("notificationNum", count);
        intent.addFlags(0x01000000);
        context.sendBroadcast(intent);
    }

    /**
     * 设置小米角标数量
     *
     * @param notification 通知
     * @param count        角标数量
     */
    private static void setOldMIUIBadge(Notification notification, int count) {
        try {
            // Reflection reads the extraNotification field and calls setMessageCount on it. Any
            // failure, such as a build without that field, is caught and printed, and the
            // notification is left unchanged.
            Object miuiNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
            miuiNotification.getClass().getDeclaredMethod("setMessageCount", int.class).invoke(miuiNotification, count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置华为角标数量
     *
     * @param context     应用上下文
     * @param badgeNumber 角标数量
     */
    private static void setHuaweiBadge(Context context, int badgeNumber) {
        try {
            Bundle extra = new Bundle();
            extra.putString("package", packageName);
            if (launcherName != null) {
                extra.putString("class", launcherName);
            }
            extra.putInt("badgenumber", badgeNumber);
            // Calls the provider method "change_badge" with the bundle. Exceptions, for example
            // when the provider is absent, are caught and printed so a badge failure does not
            // reach the caller.
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extra);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 获取MIUI版本号
     *
     * @return MIUI版本号，获取失败时返回-1
     */
    private static int getMIUIVersion() {
        // -1 stays when the property is null or empty, which makes init choose COMMON.
        int ver = -1;
        String version = getSystemProperty("ro.miui.ui.version.name");
        if (version != null && !"".equals(version)) {
            // A leading "V" is stripped, so "V12" and "12" both give 12.
            ver = (version.startsWith("V")) ? Integer.parseInt(version.substring(1)) : Integer.parseInt(version);
        }
        return ver;
    }

    /**
     * 获取系统属性
     *
     * @param propertyName 属性名
     * @return 属性值，读取失败时返回null
     */
    private static String getSystemProperty(String propertyName) {
        String line = null;
        BufferedReader input = null;
        try {
            // Runs the getprop command and keeps only the first output line. An IOException is
            // logged and leaves line null.
            Process process = Runtime.getRuntime().exec("getprop " + propertyName);
            input = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            line = input.readLine();
        } catch (IOException ex) {
            IPushTracer.d(TAG, IPush4LogHandler.makeBizLog("BadgeUtil", IPush4LogAction.COMMON, ex.getMessage()));
        } finally {
            // The reader is closed in finally whether the read succeeded or not, and an error on
            // close is only logged.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    IPushTracer.d(TAG, IPush4LogHandler.makeBizLog("BadgeUtil", IPush4LogAction.COMMON, e.getMessage()));
                }
            }
        }
        return line;
    }
}
