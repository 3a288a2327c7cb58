/*
 * Reads network state from ConnectivityManager. checkInternetConnection inspects only the active
 * network. IsConnectFromTypeIAP checks one network type through the legacy getNetworkInfo(int).
 * IsMobileConnected goes through isConnected, which uses getNetworkInfo(int) below SDK 21 and
 * otherwise scans getAllNetworks for the requested type. Each method returns false when the
 * ConnectivityManager is null, except isConnected, which dereferences it directly.
 */
package ru.mb.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class DetectConnection {

    public static boolean checkInternetConnection(Context context) {

        ConnectivityManager con_manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (con_manager != null) {
            // True only when an active network exists and is both available and connected.
            if (con_manager.getActiveNetworkInfo() != null
                    && con_manager.getActiveNetworkInfo().isAvailable()
                    && con_manager.getActiveNetworkInfo().isConnected()) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    public static boolean IsConnectFromTypeIAP(Context ctx, int iTypeIAP)
    {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo.State mobile = cm.getNetworkInfo(iTypeIAP).getState();
            // CONNECTING also counts here, while the other checks require isConnected.
            if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public static boolean IsMobileConnected(Context ctx)
    {
        return isConnected(ctx, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int iTypeNetwork) {

        ConnectivityManager connectivityManager = (ConnectivityManager)   context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(iTypeNetwork);
            return ((networkInfo != null) && (networkInfo.isConnected()));
        }

        // On SDK 21 and later, the overload that scans getAllNetworks decides the result.
        return isConnected(connectivityManager, iTypeNetwork);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP) private static boolean isConnected(ConnectivityManager connectivityManager, int iTypeNetwork) {

        // Returns true at the first network whose info is non-null, of the requested type and
        // connected. An empty network list gives false.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if((networkInfo != null) && (networkInfo.getType() ==  iTypeNetwork ) && (networkInfo.isConnected())) {
                return true;
            }
        }

        return false;
    }

}
