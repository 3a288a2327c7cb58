/*
 * Stores the plugin list as one JSON array string under "plugs" in the private preferences file
 * sync_plugins, with one object per plugin holding its package, tag, name, description, version
 * and state. Each change reads the whole array, rebuilds it and commits it back synchronously.
 * Reads turn the array back into PlugItem objects, and a missing or unparseable value reads as an
 * empty list.
 */
package ru.brirerio.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.brirerio.log.Loger;
import ru.brirerio.plugs.PlugItem;

/**
 * What the sync plugins reported about themselves, kept across starts.
 */
public class StoragePlugs {
    private static final String KEY = "plugs";
    private final SharedPreferences _prefs;

    public StoragePlugs(Context aContext) {
        _prefs = aContext.getSharedPreferences("sync_plugins", Context.MODE_PRIVATE);
    }

    public synchronized void Clear() {
        // commit writes synchronously, so a later read by any instance finds no list and gets an
        // empty one.
        _prefs.edit().remove(KEY).commit();
    }

    /**
     * A plugin stored again under the same tag replaces the earlier one.
     */
    public synchronized boolean AddPluging(PlugItem aPlugItem) {
        try {
            JSONArray stored = read();
            JSONArray result = new JSONArray();
            // Copies every entry except those with the new plugin's tag and then appends the new
            // one. The list keeps one entry per tag, and a replaced plugin moves to the end: with
            // tags [a, b, c], adding b gives [a, c, b].
            for (int i = 0; i < stored.length(); i++) {
                if (!stored.getJSONObject(i).optString("tag").equals(aPlugItem.getTag()))
                    result.put(stored.getJSONObject(i));
            }
            result.put(new JSONObject().put("pckg", aPlugItem.getPckgName()).put("tag", aPlugItem.getTag())
                    .put("name", aPlugItem.getName()).put("desc", aPlugItem.getDesc())
                    .put("vers", aPlugItem.getVers()).put("state", aPlugItem.getState()));
            // Returns commit's result, so false means the new list was not written.
            return _prefs.edit().putString(KEY, result.toString()).commit();
        } catch (JSONException e) {
            Loger.ToLogDebug("AddPluging: " + e.getLocalizedMessage());
            return false;
        }
    }

    public synchronized List<PlugItem> GetPlugings() {
        List<PlugItem> result = new ArrayList<>();
        JSONArray stored = read();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject json = stored.optJSONObject(i);
            PlugItem item = new PlugItem();
            item.setPckgName(json.optString("pckg"));
            item.setTag(json.optString("tag"));
            item.setName(json.optString("name"));
            item.setDesc(json.optString("desc"));
            // Missing fields read as defaults: optString gives an empty string and optInt gives 0.
            item.setVers(json.optInt("vers"));
            item.setState(json.optInt("state"));
            result.add(item);
        }
        return result;
    }

    /**
     * The plugin stored for that tag, or null.
     */
    public PlugItem GetPluginForTag(String aTag) {
        // Reads a fresh list on each call and returns the first match, which is the only one while
        // entries are added through AddPluging.
        for (PlugItem item : GetPlugings()) {
            if (item.getTag().equals(aTag))
                return item;
        }
        return null;
    }

    private JSONArray read() {
        try {
            return new JSONArray(_prefs.getString(KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
