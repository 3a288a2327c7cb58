/*
 * Registers StandInSyncPlugin with the Robolectric package manager and application so that the
 * app's plugin lookup and binding reach it as an installed package. The package, its exported
 * service carrying plug_type and plug_tag metadata, and an ACTION_PLUGIN intent filter let
 * queryIntentServices find it. bindService to COMPONENT then delivers the binder of a service
 * started with Robolectric.setupService.
 */
package ru.brirerio;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import org.robolectric.Robolectric;

import ru.mb.plug.USyncPluginConnect;
import sync.standin.StandInSyncPlugin;

import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the stand-in sync plugin the way the phone would: its package and service in the
 * package manager, its binder for bindService.
 */
public class StandInPlugin {
    public static final ComponentName COMPONENT = new ComponentName(StandInSyncPlugin.PACKAGE, StandInSyncPlugin.class.getName());

    public static void install(Application aApp) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = StandInSyncPlugin.PACKAGE;
        ServiceInfo service = new ServiceInfo();
        service.name = COMPONENT.getClassName();
        service.packageName = StandInSyncPlugin.PACKAGE;
        service.applicationInfo = appInfo;
        service.exported = true;
        service.metaData = new Bundle();
        service.metaData.putInt("plug_type", StandInSyncPlugin.TYPE_SYNC);
        service.metaData.putString("plug_tag", StandInSyncPlugin.TAG);
        PackageInfo pack = new PackageInfo();
        pack.packageName = StandInSyncPlugin.PACKAGE;
        pack.applicationInfo = appInfo;
        pack.firstInstallTime = System.currentTimeMillis();
        shadowOf(aApp.getPackageManager()).installPackage(pack);
        shadowOf(aApp.getPackageManager()).addOrUpdateService(service);
        // Without this filter, the query for ACTION_PLUGIN in USyncPluginConnect.startPlugin finds
        // nothing in the package and returns false.
        shadowOf(aApp.getPackageManager()).addIntentFilterForService(COMPONENT, new IntentFilter(USyncPluginConnect.ACTION_PLUGIN));
        StandInSyncPlugin plugin = Robolectric.setupService(StandInSyncPlugin.class);
        // onBind is called once here, so each bind to COMPONENT receives this same binder.
        shadowOf(aApp).setComponentNameAndServiceForBindService(COMPONENT, plugin.onBind(null));
    }
}
