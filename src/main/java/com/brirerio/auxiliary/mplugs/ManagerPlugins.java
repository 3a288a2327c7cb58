package com.brirerio.auxiliary.mplugs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

import ru.mb.plug.USyncPluginConnect;

/**
 * Finds the plugins installed on the phone: services answering the plugin action whose meta-data
 * plug_type names their type and plug_tag their tag.
 */
public class ManagerPlugins {
    private Context _context;

    public ManagerPlugins(Context aContext) {
        _context = aContext;
    }

    /**
     * The most recently installed plugin of that type, or null when none is installed.
     */
    public PlugItemStorage GetLocalPlugInfo(int aTypePlug) {
        PackageManager pm = _context.getPackageManager();
        // GET_META_DATA is required here. Without it, serviceInfo.metaData stays null and every
        // plugin is skipped.
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent(USyncPluginConnect.ACTION_PLUGIN), PackageManager.GET_META_DATA);
        PlugItemStorage result = null;
        long lastInstall = Long.MIN_VALUE;
        for (ResolveInfo info : services) {
            Bundle meta = info.serviceInfo.metaData;
            // A service with no plug_type reads as -1.
            if (meta == null || meta.getInt("plug_type", -1) != aTypePlug)
                continue;
            String pckg = info.serviceInfo.packageName;
            long install;
            try {
                // A package removed after the query throws here and is passed over.
                install = pm.getPackageInfo(pckg, 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            // Only a strictly later install wins, so among equal install times the first one found
            // stays.
            if (result == null || install > lastInstall) {
                lastInstall = install;
                // A missing plug_tag becomes the text "null". The market entry is the plugin's own
                // package.
                result = new PlugItemStorage(pckg, String.valueOf(meta.get("plug_tag")), pckg);
            }
        }
        return result;
    }
}
