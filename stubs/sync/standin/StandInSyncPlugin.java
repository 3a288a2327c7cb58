// Stand-in for a sync plugin. A sync plugin is another app, not part of this project; this plain
// stand-in plays one on this machine: it reads a record's chunks back from the app's lrec storage,
// keeps the file in a folder of its own and answers through the broadcast the app names.
package sync.standin;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.mb.plug.IUSyncPlugin;
import ru.mb.values.VConstants;

public class StandInSyncPlugin extends Service {
    public static final String PACKAGE = "sync.standin";
    public static final String TAG = "standin";
    public static final int TYPE_SYNC = 30;

    private final IUSyncPlugin.Stub binder = new IUSyncPlugin.Stub() {
        @Override
        public String getName() {
            return "Stand-in sync";
        }

        @Override
        public String getDescription() {
            return "Keeps the uploaded records in a folder on this phone";
        }

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public int getState() {
            return 10;
        }

        @Override
        public void uploadRecord(String broadcast, String idRecord, long size, String fileName, String dirName,
                                 String contentStorage, String comment) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            Cursor chunks = getContentResolver().query(Uri.parse(contentStorage + "/" + idRecord),
                    new String[]{"LSR_DATA"}, null, null, "LSR_ORDER_DATA");
            if (chunks != null) {
                while (chunks.moveToNext())
                    data.write(chunks.getBlob(0), 0, chunks.getBlob(0).length);
                chunks.close();
            }
            if (data.size() == 0 || data.size() != size) {
                answer(broadcast, idRecord, 6, "Read " + data.size() + " of " + size + " bytes");
                return;
            }
            File dir = uploadDir(StandInSyncPlugin.this.getFilesDir(), dirName);
            try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
                data.writeTo(out);
                answer(broadcast, idRecord, 0, "Uploaded " + fileName);
            } catch (IOException e) {
                answer(broadcast, idRecord, 6, e.getLocalizedMessage());
            }
        }

        @Override
        public void uploadCloudData(String broadcast, String idRecord, int typeStorage) {
            answer(broadcast, idRecord, 0, "Uploaded " + idRecord);
        }

        @Override
        public void checkActivity(String path) {
            // the real plugin opens its own settings here
            Log.i(TAG, "checkActivity " + path);
        }
    };

    /**
     * The folder the stand-in keeps a day's records in.
     */
    public static File uploadDir(File aFilesDir, String aDirName) {
        File dir = new File(aFilesDir, TAG + File.separator + aDirName);
        dir.mkdirs();
        return dir;
    }

    private void answer(String aBroadcast, String aIdRecord, int aResult, String aDescription) {
        Intent intent = new Intent(aBroadcast);
        intent.putExtra(VConstants.EXTRA_BROAD_TAG, TAG);
        intent.putExtra(VConstants.EXTRA_BROAD_IDCALL, aIdRecord);
        intent.putExtra(VConstants.EXTRA_BROAD_RESULT, (short) aResult);
        intent.putExtra(VConstants.EXTRA_BROAD_RESULT_DESC, aDescription);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
