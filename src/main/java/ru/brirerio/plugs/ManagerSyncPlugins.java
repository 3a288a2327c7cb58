/*
 * Checks the last locally known plugin on a new thread. It clears the stored plugin list, looks up
 * the plugin info, starts and binds the plugin's package, and on connection reads its description,
 * name, version and state into a PlugItem that it stores. Progress goes to an optional listener as
 * CheckPlugs, then either Ready or CheckPlugsError. The other public methods read stored plugins
 * back through fresh storage objects.
 */
package ru.brirerio.plugs;

import android.content.Context;
import android.os.RemoteException;

import com.brirerio.auxiliary.mplugs.ManagerPlugins;
import com.brirerio.auxiliary.mplugs.PlugItemStorage;

import java.util.List;

import ru.brirerio.log.Loger;
import ru.brirerio.storage.StoragePlugs;
import ru.mb.plug.USyncPluginConnect;

public class ManagerSyncPlugins {

    private Context _context;
    /**
     * Optional; set it before AsynkCheckPlugs to receive every state, since each report is skipped
     * while it is null.
     */
    private OnActionLoadManagerPlugs _ActionLoadManagerPlugs;

    public void SetActionLoadManagerPlugs(OnActionLoadManagerPlugs aActionLoadManagerPlugs) {
        _ActionLoadManagerPlugs = aActionLoadManagerPlugs;
    }

    public ManagerSyncPlugins(Context aContext) {
        _context = aContext;
    }

    /**
     * Returns at once; states arrive later through the listener.
     */
    public void AsynkCheckPlugs() {
        Thread wThread = new Thread(new Runnable() {
            @Override
            public void run() {
                CheckPluginsBySync();
            }
        });
        wThread.start();
    }

    public List<PlugItem> GetLocalPlugins() {
        StoragePlugs wStoragePlugs = new StoragePlugs(_context);
        return wStoragePlugs.GetPlugings();
    }

    public PlugItem GetPluginForTag(String aTagPlug) {
        StoragePlugs wStoragePlugs = new StoragePlugs(_context);
        return wStoragePlugs.GetPluginForTag(aTagPlug);
    }

    private void CheckPluginsBySync() {
        if (_ActionLoadManagerPlugs != null)
            _ActionLoadManagerPlugs.OnStateLoadChanged(ManagerCheckState.CheckPlugs, "");

        StoragePlugs storagePlugs = new StoragePlugs(_context);
        // Cleared before the lookup, so a run that finds or connects to no plugin leaves nothing
        // stored.
        storagePlugs.Clear();

        ManagerPlugins wManagerPlugins = new ManagerPlugins(_context);
        PlugItemStorage wLastPlugItemStorage = wManagerPlugins.GetLocalPlugInfo(30);

        // No plugin info means there is nothing to connect to, so the check ends as Ready.
        if (wLastPlugItemStorage == null) {
            if (_ActionLoadManagerPlugs != null)
                _ActionLoadManagerPlugs.OnStateLoadChanged(ManagerCheckState.Ready, "");
            return;
        }
        final String WTAGPLUG = wLastPlugItemStorage.getTag();
        final USyncPluginConnect dpc = new USyncPluginConnect(_context);
        // The listener is in place before the plugin is started and bound, so it is ready before
        // the plugin can connect.
        dpc.setDataStateListener(new USyncPluginConnect.DataPluginSyncConnectState() {
            @Override
            public void OnStatusChanged(String aPckgName, USyncPluginConnect.DataSyncPluginState aValue) {
                switch (aValue) {
                    // Only CONNECTED is handled; the plugin is read, stored, then unbound; a failed read
                    // is reported as CheckPlugsError.
                    case CONNECTED: {
                        try {
                            PlugItem wPlugItem = new PlugItem();
                            // Each getPlugin() read is a remote call that may throw
                            // RemoteException, which abandons the item before it is stored.
                            wPlugItem.setDesc(dpc.getPlugin().getDescription());
                            wPlugItem.setName(dpc.getPlugin().getName());
                            wPlugItem.setVers(dpc.getPlugin().getVersion());
                            wPlugItem.setState(dpc.getPlugin().getState());
                            wPlugItem.setPckgName(aPckgName);
                            wPlugItem.setTag(WTAGPLUG);
                            Loger.ToLogDebug("Plug: " + wPlugItem.toString());

                            StoragePlugs wStoragePlugs = new StoragePlugs(_context);
                            wStoragePlugs.AddPluging(wPlugItem);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            dpc.unBindPlugin();
                            if (_ActionLoadManagerPlugs != null)
                                _ActionLoadManagerPlugs.OnStateLoadChanged(ManagerCheckState.CheckPlugsError, e.toString());
                            return;
                        }
                        // Unbound after a successful store as well as on error, so the connection
                        // lasts only for the read.
                        dpc.unBindPlugin();
                        if (_ActionLoadManagerPlugs != null)
                            _ActionLoadManagerPlugs.OnStateLoadChanged(ManagerCheckState.Ready, "");
                    }
                }

            }
        });

        // A failed start or bind logs the package and ends as Ready, not as an error.
        if (dpc.startPlugin(wLastPlugItemStorage.getPckgName())) {
            if (!dpc.bindPlugin()) {
                Loger.ToLogDebug("Not found plug [" + wLastPlugItemStorage.getTag() + "]: " + wLastPlugItemStorage.getPckgName());
            } else
                return; // Ready comes from the CONNECTED callback, once the plugin is stored
        } else
            Loger.ToLogDebug("Not found plug [" + wLastPlugItemStorage.getTag() + "]: " + wLastPlugItemStorage.getPckgName());
        if (_ActionLoadManagerPlugs != null)
            _ActionLoadManagerPlugs.OnStateLoadChanged(ManagerCheckState.Ready, "");
    }

    public enum ManagerCheckState {
        CheckPlugs,
        CheckPlugsError,
        Ready
    }

    public interface OnActionLoadManagerPlugs {
        void OnStateLoadChanged(ManagerCheckState aState, String aInfo);
    }

}
