/*
 * Opens the calls database file storageRCS.db at schema version 6 and exposes its table through
 * TblCalls. IntWork must run first: it opens the database writable in WriteAndRead mode and
 * readable otherwise, then wraps the handle in a TblCalls. Until IntWork succeeds, GetTable
 * returns null. The nested open helper passes schema creation and upgrades to the static
 * TblCalls.GlobalCreate and GlobalUpdate, and CloseBd releases the handle.
 */
package ru.brirerio.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.brirerio.log.Loger;
import ru.brirerio.utils.Utils;

public class StorageCalls implements IStorage

{

private int _version = 6;
private Context _context = null;
private ITable _table;
private SQLiteDatabase _db = null;
private Utils.ModeWorkStorage _mode = Utils.ModeWorkStorage.OnlyRead;
private String _filePath = "storageRCS.db";

public StorageCalls(Context context)
{
    _context = context;
}

public StorageCalls(Context context, Utils.ModeWorkStorage mode)
{
    _context = context;
    _mode = mode;
}

@Override
public ITable GetTable()
{
    return _table;
}

public TblCalls GetTableCalls()
{
    // The cast holds because IntWork only ever stores a TblCalls in _table.
    return (TblCalls) _table;
}

@Override
public int GetVersion()
{
    return _version;
}

@Override
public String GetFileBd()
{
    return _filePath;
}

@Override
public void CloseBd()
{
    if (_db != null)
    {
        if (_db.isOpen())
        {
            _db.close();
        }

        _db = null;
    }

}

@Override
public boolean IntWork()
{
    // If opening fails, _table keeps its previous value and false is returned.
    if (!OpenBd())
        return false;


    _table = new TblCalls(_context,_db);
    return true;
}

private boolean OpenBd()
{
    boolean result = false;
    try
    {
        switch (_mode)
        {
            case WriteAndRead:
            {
                _db = new SqlInit(_context, this.GetFileBd(), this.GetVersion()).getWritableDatabase();
                break;
            }
            default:
                _db = new SqlInit(_context, this.GetFileBd(), this.GetVersion()).getReadableDatabase();
                break;
        }
        // This is reached only when no exception was thrown, so a false result means the error was
        // logged and _db was not reassigned.
        result = true;
    }
    catch (SQLException e)
    {
        Loger.ToLogDebug("[SQLException] OpenBd: " + e.getLocalizedMessage());
    }
    catch (Exception ec)
    {
        Loger.ToLogDebug("[Exception] OpenBd: " + ec.getLocalizedMessage());
    }
    return result;
}

private static class SqlInit extends SQLiteOpenHelper
{

public SqlInit(Context context, String name, int version)
{
    super(context, name, null, version);
}

@Override
public void onCreate(SQLiteDatabase db)
{
    TblCalls.GlobalCreate(db);
}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
{
    // Nothing changes unless the stored version is older than the requested one.
    if (oldVersion >= newVersion)
    {
        String err = String.format(" newVersion version: %d vs old version: %d !=", newVersion, oldVersion);
        Loger.ToLogDebug(err);
        return;
    }


    TblCalls.GlobalUpdate(db);



}
}


}
