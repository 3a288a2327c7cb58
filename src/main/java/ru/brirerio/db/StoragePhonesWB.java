/*
 * Gives access to the phons_wb data held in wb_settings.db at schema version 4. The static get
 * factories build an instance and open the file at once, writable in WriteAndRead mode and
 * readable otherwise. getStorage then wraps the open handle in a PhonesWB that is built once and
 * reused. The nested SqlHelper builds the table on first creation and rebuilds it on upgrade,
 * which discards existing rows, and close releases the handle.
 */
package ru.brirerio.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.brirerio.log.Loger;
import ru.brirerio.utils.Utils;

public class StoragePhonesWB
{

    private static final String DATABASE_NAME = "wb_settings.db";
    private static final int DATABASE_VERSION = 4;

    private Context CurrentContex = null;
    private PhonesWB _settings = null;
    private Utils.ModeWorkStorage _mode = Utils.ModeWorkStorage.OnlyRead;

    public StoragePhonesWB(Context context)
    {

        CurrentContex = context;
        _mode = Utils.ModeWorkStorage.OnlyRead;


    }

    public StoragePhonesWB(Context context, Utils.ModeWorkStorage mode)
    {

        CurrentContex = context;
        _mode = mode;


    }

    /**
     * Set by open and cleared by close; it stays null when opening fails, because errors there are
     * only logged.
     */
    private SQLiteDatabase db = null;

    public static StoragePhonesWB get(Context context)
    {

        StoragePhonesWB storage = new StoragePhonesWB(context);
        storage.open();
        return storage;
    }

    public static StoragePhonesWB get(Context context, Utils.ModeWorkStorage mode)
    {

        StoragePhonesWB storage = new StoragePhonesWB(context, mode);
        storage.open();
        return storage;


    }




    private final void open()
    {
        try
        {

            switch (_mode)
            {

            case WriteAndRead:
            {
                db = new SqlHelper(CurrentContex).getWritableDatabase();
                break;
            }
            case OnlyRead:
            default:
                db = new SqlHelper(CurrentContex).getReadableDatabase();
                break;

            }

            // Drops any cached PhonesWB so the next getStorage wraps the handle just opened.
            if (_settings != null)
                _settings = null;


        } catch (SQLException e)
        {
            Loger.ToLogDebug("Error SQL get BD:" + e.getMessage());
        } catch (Exception e)
        {

            Loger.ToLogDebug("Error get BD:" + e.getMessage());
        } finally
        {

        }
    }

    public final void close()
    {

        if (db != null)
        {

            if (db.isOpen())
                db.close();
            // Cleared so that a second close does nothing.
            db = null;
        }
    }


    public final PhonesWB getStorage()
    {
        // Built on the first call; later calls return the same wrapper, bound to the handle that
        // was open at that time.
        if (_settings == null)
        {
            _settings = new PhonesWB(this.db);

        }

        return _settings;
    }


    public static class SqlHelper extends SQLiteOpenHelper
    {

        public SqlHelper(Context context)
        {

            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            PhonesWB.create(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {


            // Only a rise in version triggers the rebuild; otherwise the version is logged and the
            // schema is left as it is.
            if (oldVersion >= newVersion)
            {

                String err = String.format("Latest version: %d", newVersion);

                Loger.ToLogDebug(err);
                return;
            }


            PhonesWB.update(db);
        }
    }
}
