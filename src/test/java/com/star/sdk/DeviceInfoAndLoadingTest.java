/*
 * Robolectric tests for SystemUtils' size, memory, storage, version and installed-app helpers, fed
 * through shadowed system services, and for LoadingDialogV1's self-closing timer. The dialog test
 * advances the main looper clock by hand to reach each timeout.
 */
package com.star.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import com.star.sdk.data.utils.SystemUtils;
import com.star.sdk.network.view.LoadingDialogV1;
import java.util.Collections;
import static java.util.concurrent.TimeUnit.SECONDS;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoAndLoadingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Installs a package whose ApplicationInfo flags decide whether it counts as a system app.
     */
    private void install(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void deviceInfoIsDescribed() {
        // Sizes step by 1024 with one decimal above bytes: 1536 gives 1.5KB, and a negative size
        // gives 0B.
        assertEquals("0B", SystemUtils.getFileSizeDescription(-5));
        assertEquals("512B", SystemUtils.getFileSizeDescription(512));
        assertEquals("1.5KB", SystemUtils.getFileSizeDescription(1536));
        assertEquals("1.0MB", SystemUtils.getFileSizeDescription(1024 * 1024));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1536L * 1024 * 1024;
        memory.totalMem = 4L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals("1.5GB", SystemUtils.getAvailMem(context));
        assertEquals("4.0GB", SystemUtils.getTotalMem(context));
        // At the shadow's 4096-byte block size, 1,000,000 available blocks make 4,096,000,000
        // bytes, about 3.8 GB, and 2,000,000 total blocks about 7.6 GB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 1_000_000, 1_000_000);
        assertEquals("3.8GB", SystemUtils.getAvailableInternalMemorySize());
        assertEquals("7.6GB", SystemUtils.getTotalInternalMemorySize());

        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.18.0";
        assertEquals("2.18.0", SystemUtils.getVersion(context));
        assertEquals("Star SDK", SystemUtils.getAppName(context));

        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        install("com.example.game", 0);
        // Passing true leaves out packages flagged as system apps.
        assertTrue(SystemUtils.getAllAppInfo(context, false).contains("com.example.system"));
        assertFalse(SystemUtils.getAllAppInfo(context, true).contains("com.example.system"));
        assertTrue(SystemUtils.getAllAppInfo(context, true).contains("com.example.game"));
        // Non-system apps come back as maps holding the package name under app_name.
        assertTrue(SystemUtils.getNonSystemAppPackageNames(context)
                .contains(Collections.singletonMap("app_name", "com.example.game")));
    }

    @Test
    public void loadingDialogClosesItselfAndOnDismiss() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialogV1 dialog = new LoadingDialogV1(activity);
        dialog.loadingShow();
        assertTrue(dialog.isShowing());
        // The default timeout is 30 s: the dialog is still shown at 29 s and closed at 30 s.
        ShadowLooper.idleMainLooper(29, SECONDS);
        assertTrue(dialog.isShowing());
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertFalse(dialog.isShowing());

        dialog.loadingShow(10_000);
        ShadowLooper.idleMainLooper(8, SECONDS);
        // A second show 8 s in restarts the 10 s timer, so the dialog is still up at 16 s.
        dialog.loadingShow(10_000);
        ShadowLooper.idleMainLooper(8, SECONDS);
        assertTrue(dialog.isShowing());
        dialog.loadingDismiss();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        // Once the activity is finishing, loadingShow does not show the dialog.
        activity.finish();
        dialog.loadingShow();
        assertFalse(dialog.isShowing());
    }
}
