package ru.alrivio.launcher;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.config.AppConfig;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** What Android gives an app that Robolectric leaves to the test: bound services, storage statistics. */
public final class Host {
    private Host() {}

    /**
     * The manifest's services answer bindService, as on a device (those bound before this, while the app
     * starts, are bound by Robolectric itself: robolectric.bindRealServices); storage reports this machine's free space.
     */
    public static void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Intent intent = new Intent().setClassName(app, info.name);
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.name);
            IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, info.name), binder);
            }
        }
        File disk = new File("/");
        int blocks = (int) Math.min(Integer.MAX_VALUE, disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        int free = (int) Math.min(Integer.MAX_VALUE, disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        // AppConfig reads its storage folder once per JVM (once per process, as on a device): that folder's space.
        for (File root : new File[]{Environment.getExternalStorageDirectory(), new File(AppConfig.STORAGE_DIR)}) {
            ShadowStatFs.registerStats(root, blocks, free, free);
        }
    }
}
