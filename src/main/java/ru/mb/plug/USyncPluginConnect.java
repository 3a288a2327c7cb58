/*
 * Connects to one sync plugin's service in three steps. startPlugin resolves the package's service
 * that answers ACTION_PLUGIN and remembers its component, and bindPlugin binds to that component.
 * Once the system calls onServiceConnected, the binder is wrapped as IUSyncPlugin and returned by
 * getPlugin. The optional listener hears CONNECTED and DISCONNECTED, with the package name, from
 * the ServiceConnection callbacks. unBindPlugin releases the binding and clears the plugin, so
 * getPlugin returns null both before connection and after release.
 */
package ru.mb.plug;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;

/**
 * A connection to one sync plugin: the bound service of the plugin's package that answers
 * ACTION_PLUGIN, reached through IUSyncPlugin.
 */
public class USyncPluginConnect {
    public static final String ACTION_PLUGIN = "ru.mb.plug.USyncPlugin";

    private final Context _context;
    private DataPluginSyncConnectState _listener;
    private ComponentName _component;
    /**
     * volatile so that a thread calling getPlugin sees the value the connection callbacks set
     * last.
     */
    private volatile IUSyncPlugin _plugin;
    private boolean _bound = false;

    private final ServiceConnection _connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _plugin = IUSyncPlugin.Stub.asInterface(service);
            if (_listener != null)
                _listener.OnStatusChanged(name.getPackageName(), DataSyncPluginState.CONNECTED);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _plugin = null;
            if (_listener != null)
                _listener.OnStatusChanged(name.getPackageName(), DataSyncPluginState.DISCONNECTED);
        }
    };

    public USyncPluginConnect(Context aContext) {
        _context = aContext;
    }

    public void setDataStateListener(DataPluginSyncConnectState aListener) {
        _listener = aListener;
    }

    /**
     * Finds the plugin service of the package; true when that package has one.
     */
    public boolean startPlugin(String aPackageName) {
        Intent intent = new Intent(ACTION_PLUGIN).setPackage(aPackageName);
        List<ResolveInfo> services = _context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
        if (services == null || services.isEmpty())
            return false;
        // When the package has several matching services, the first one the package manager
        // returns is used.
        _component = new ComponentName(aPackageName, services.get(0).serviceInfo.name);
        return true;
    }

    /**
     * Binds to the service found by startPlugin; the listener hears CONNECTED once it is bound.
     */
    public boolean bindPlugin() {
        if (_component == null)
            return false;
        // _bound records whether bindService accepted the request, so unBindPlugin only unbinds a
        // binding that exists.
        _bound = _context.bindService(new Intent(ACTION_PLUGIN).setComponent(_component), _connection, Context.BIND_AUTO_CREATE);
        return _bound;
    }

    public void unBindPlugin() {
        if (_bound) {
            _bound = false;
            // An explicit unbind does not trigger onServiceDisconnected, so the listener hears no
            // DISCONNECTED on this path.
            _context.unbindService(_connection);
        }
        // Cleared even when nothing was bound, so getPlugin returns null after any call here.
        _plugin = null;
    }

    public IUSyncPlugin getPlugin() {
        return _plugin;
    }

    public interface DataPluginSyncConnectState {
        void OnStatusChanged(String aPackageName, DataSyncPluginState aState);
    }

    public enum DataSyncPluginState {
        CONNECTED,
        DISCONNECTED
    }
}
