/*
 * Keeps the sync queue as one JSON array of {id, tag, type} objects under "tasks" in the private
 * preferences file sync_tasks, in the order the tasks were added. Each read-and-rewrite runs under
 * LOCK, which is static, so all instances in the process serialize on it. Writes rebuild the whole
 * array and commit it synchronously. GetTasks turns the entries back into ItemTaskSync objects,
 * and GelTask and DelTask find tasks by record id.
 */
package ru.brirerio.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.brirerio.auxiliary.sync.BaseTaskSync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.brirerio.log.Loger;
import ru.brirerio.sync.ItemTaskSync;

/**
 * The persistent queue of sync tasks, one task per record, in the order they were added.
 */
public class StorageSyncTask {
    private static final String KEY = "tasks";
    private static final Object LOCK = new Object();
    private final SharedPreferences _prefs;

    public StorageSyncTask(Context aContext) {
        _prefs = aContext.getSharedPreferences("sync_tasks", Context.MODE_PRIVATE);
    }

    public List<BaseTaskSync> GetTasks() {
        synchronized (LOCK) {
            List<BaseTaskSync> result = new ArrayList<>();
            JSONArray stored = read();
            for (int i = 0; i < stored.length(); i++) {
                JSONObject json = stored.optJSONObject(i);
                // AddTask stores type as the enum constant's name; a stored value that names no
                // constant makes valueOf throw IllegalArgumentException.
                result.add(new ItemTaskSync(json.optString("id"), json.optString("tag"),
                        BaseTaskSync.TypeDataUpload.valueOf(json.optString("type"))));
            }
            return result;
        }
    }

    /**
     * The queued task of that record, or null.
     */
    public ItemTaskSync GelTask(String aIdRecord) {
        // Reads a fresh copy of the queue and returns the first task of that record; AddTask keeps
        // at most one task per record.
        for (BaseTaskSync task : GetTasks()) {
            if (task.getIdRecord().equals(aIdRecord))
                return (ItemTaskSync) task;
        }
        return null;
    }

    /**
     * Puts the task at the end of the queue; a task of the same record leaves its old place.
     */
    public boolean AddTask(BaseTaskSync aTask) {
        synchronized (LOCK) {
            try {
                // Dropping any entry with the same id before appending moves a re-added record to
                // the back: the queue [a, b, c] plus b gives [a, c, b].
                JSONArray result = without(aTask.getIdRecord());
                result.put(new JSONObject().put("id", aTask.getIdRecord()).put("tag", aTask.getTagPlugin())
                        .put("type", aTask.getTypeDataUpload().name()));
                return _prefs.edit().putString(KEY, result.toString()).commit();
            } catch (JSONException e) {
                Loger.ToLogDebug("AddTask: " + e.getLocalizedMessage());
                return false;
            }
        }
    }

    /**
     * True when the record had a task in the queue.
     */
    public boolean DelTask(String aIdRecord) {
        synchronized (LOCK) {
            JSONArray result = without(aIdRecord);
            // Writes only when the filtered array is shorter than the stored one. With [a, b],
            // deleting a commits [b] and returns commit's result, while deleting c leaves the
            // queue unwritten and returns false.
            return result.length() < read().length() && _prefs.edit().putString(KEY, result.toString()).commit();
        }
    }

    private JSONArray without(String aIdRecord) {
        JSONArray stored = read();
        JSONArray result = new JSONArray();
        for (int i = 0; i < stored.length(); i++) {
            if (!stored.optJSONObject(i).optString("id").equals(aIdRecord))
                result.put(stored.optJSONObject(i));
        }
        return result;
    }

    private JSONArray read() {
        try {
            // A missing key reads as "[]" and unparseable text as an empty array, so callers get
            // an array in both cases.
            return new JSONArray(_prefs.getString(KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
