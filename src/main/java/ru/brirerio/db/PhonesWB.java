/*
 * Stores phone numbers and text patterns in the SQLite table phons_wb, with each row tagged by a
 * ModeTypeValue code as a friend phone, blocked phone, blocked text or case-insensitive blocked
 * text. The static create and update methods build the schema from open-helper callbacks. An
 * instance wraps one supplied database handle and runs lookups, inserts, type changes and deletes
 * against it. Type codes reach SQL as the strings from ModeTypeValue.getString, and free-text
 * values are quoted through escapeSql before they are placed into WHERE clauses.
 */
package ru.brirerio.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.brirerio.log.Loger;
import ru.brirerio.utils.ModelItemFilter;

public class PhonesWB {

    public static final String NAME_TABLE = "phons_wb";
    public static final String F_VALUE = "value_phone";
    public static final String F_TYPE = "type_phone";
    public static final String F_COMMENT = "comerc_phone";
    public static final String F_ID = "id";
    /**
     * The type column is declared INTEGER, so SQLite affinity stores string codes such as "1" as
     * integers and applies numeric affinity to quoted literals like '1' in comparisons, which is
     * why the quoted type filters below still match.
     */
    private static final String createSqlSettings = "create table phons_wb(" + "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "value_phone TEXT, " + "type_phone INTEGER, " + "comerc_phone TEXT " + ")";


    /**
     * Both indexes lead with value_phone, which fits the lookups below that filter on the value
     * alone or on the value plus the type.
     */
    private static final String[] extSql = {

            "CREATE INDEX p_one ON phons_wb(value_phone)",
            "CREATE INDEX p_two ON phons_wb(value_phone, type_phone)"};


    /**
     * The caller supplies this handle and every instance method uses it; this class never opens or
     * closes it.
     */
    private SQLiteDatabase CurrBD = null;

    public PhonesWB(SQLiteDatabase db) {

        CurrBD = db;

    }

    public static void create(SQLiteDatabase db) {
        try {

            // Dropping first lets update reuse this method to rebuild from scratch, and the
            // indexes must be created only after the new table exists.
            db.execSQL("DROP TABLE IF EXISTS phons_wb");
            db.execSQL(createSqlSettings);
            if (extSql != null) {
                String[] q = extSql;
                for (String curr : q) {
                    db.execSQL(curr);
                }
            }

        } catch (SQLException e) {
            // Failures are only logged, so the open helper that called create sees a normal
            // return.
            Loger.ToLogDebug("SQL_Error create SQL:" + e.getMessage());
        } catch (Exception e) {
            Loger.ToLogDebug("Error create SQL:" + e.getMessage());
        }
    }

    public static void update(SQLiteDatabase db) {
        Loger.ToLogDebug("FUCK!!!TO UPDATE!!!");
        // Upgrades are a full rebuild through create, so every stored row is lost whenever the
        // version rises.
        create(db);
    }


    public int ClearItems() {
        // The where clause "1" is true for every row, so the table is emptied and the number of
        // removed rows is returned.
        return CurrBD.delete(NAME_TABLE, "1", null);

    }


    public long AddItem(String textValue, ModeTypeValue mode) {
        // Starts at -1 so a thrown, swallowed exception gives the same -1 that insert itself
        // returns on failure; otherwise the new row id is returned.
        long result = -1;
        try {
            ContentValues ins = new ContentValues();
            ins.put(F_VALUE, textValue);
            ins.put(F_TYPE, ModeTypeValue.getString(mode));
            // The comment starts as an empty string rather than null, so getList reads back an
            // empty string.
            ins.put(F_COMMENT, "");
            result = CurrBD.insert(NAME_TABLE, null, ins);

        } catch (Exception e) {
        }
        return result;
    }

    public boolean IsExistItems(String textValue, ModeTypeValue mode) {
        boolean result = false;
        Cursor cursor = null;
        try {

            // Matches the exact value under one type; escapeSql doubles quotes, so O'Neil becomes
            // O''Neil inside the literal.
            cursor = CurrBD.query(NAME_TABLE, null, F_VALUE + " = '" + escapeSql(textValue) + "' AND " +
                    F_TYPE + " = '" + ModeTypeValue.getString(mode) + "'", null, null, null, null);

            // moveToFirst already fails on an empty result, so one or several matching rows give
            // true, and no match or an error gives false.
            if ((cursor.moveToFirst()) && (cursor.getCount() > 0)) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            // The close is in finally so the cursor is released on the match path and on the
            // exception path.
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    public boolean IsExistItemsNoCase(String textValue, ModeTypeValue mode)
    {
        boolean result = false;
        Cursor cursor = null;

        try
        {

            // Both sides are lowercased, the stored value by SQLite and the argument by Java, so
            // ABC and abc count as the same entry; only id is selected because only existence
            // matters.
            String sql = "select id from phons_wb where LOWER(value_phone) = '"+escapeSql(textValue.toLowerCase())+"'" +
                    " and type_phone = '"+ ModeTypeValue.getString(mode)+"'";
            cursor = CurrBD.rawQuery(sql, null);




            if ((cursor.moveToFirst())&&(cursor.getCount()>0))
            {

                result = true;

            }

        }
        catch (Exception e) {
        }
        finally{
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    public boolean IsExistItems(String textValue, ModeTypeValue... managers) {
        boolean result = false;

        Cursor cursor = null;
        try {

            // True when the value exists under any listed type; for MBlockedPhone and MFriendPhone
            // the clause reads value_phone = 'x' AND (type_phone = '1' OR type_phone = '0').
            cursor = CurrBD.query(NAME_TABLE, null, F_VALUE + " = '" + escapeSql(textValue) + "' AND (" +
                    getWhereText(managers) + ")", null, null, null, null);

            if ((cursor.moveToFirst()) && (cursor.getCount() > 0)) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    public boolean IsExistItems(ModeTypeValue mode, String... managers) {
        boolean result = false;

        Cursor cursor = null;
        try {

            // Mirrors the overload above: any of the given values under one type, with the value
            // ORs in parentheses so the type test applies to all of them.
            cursor = CurrBD.query(NAME_TABLE, null, "(" + getWhereText(managers) + ") AND " + F_TYPE
                    + " = '" + ModeTypeValue.getString(mode) + "'", null, null, null, null);

            if ((cursor.moveToFirst()) && (cursor.getCount() > 0)) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    public boolean UpdateRecords(int Number, ContentValues cols) {
        try{
            boolean extRet = false;
            try {

                // Writes the caller-built columns to the row with this id; the result is true only
                // if a row changed, and a thrown error is printed and gives false.
                int curr = CurrBD.update(NAME_TABLE, cols, F_ID + " = '" + Number + "'", null);
                if (curr > 0)
                    extRet = true;
            } catch (Exception e) {
                e.printStackTrace();
            }


            return extRet;
        }
        finally {
        }
    }


    public boolean UpdateRecords(int Number, ModeTypeValue old, ModeTypeValue value) {

        boolean extRet = false;
        try {
            ContentValues cols = new ContentValues();
            // Only the type column is written, and the row is chosen by id alone.
            cols.put(F_TYPE, ModeTypeValue.getString(value));


            int curr = CurrBD.update(NAME_TABLE, cols, F_ID + " = " + Number, null);
            if (curr > 0)
                extRet = true;
        } catch (Exception e) {

        } finally {

        }

        return extRet;
    }

    /**
     * Changes the type of the rows holding this value under the old type.
     */
    public boolean UpdateRecords(String textNumber, ModeTypeValue old, ModeTypeValue value) {

        boolean extRet = false;
        try {
            ContentValues cols = new ContentValues();
            cols.put(F_TYPE, ModeTypeValue.getString(value));


            // The value and the old type choose the rows, so the same number stored under another
            // type is left alone; the old type is a bound argument and the new one goes in through
            // ContentValues.
            int curr = CurrBD.update(NAME_TABLE, cols, F_VALUE + " = '" + escapeSql(textNumber) + "' AND " + F_TYPE + " = ?",
                    new String[]{ModeTypeValue.getString(old)});
            if (curr > 0)
                extRet = true;
        } catch (Exception e) {

        } finally {

        }

        return extRet;

    }

    public boolean DeleteForIndex(int Number) {
        boolean extRet = false;
        try {
            // Deletes by primary key, so at most one row goes, and true means that row existed.
            int curr = CurrBD.delete(NAME_TABLE, F_ID + " = " + Number, null);
            if (curr > 0)
                extRet = true;

        } catch (Exception e) {

        } finally {

        }

        return extRet;


    }

    public boolean DeleteForValue(String number, ModeTypeValue mode) {

        boolean extRet = false;
        try {

            // Removes the value only under this one type, so copies stored under other types stay.
            int curr = CurrBD.delete(NAME_TABLE, F_VALUE + " = '" + escapeSql(number) + "' AND " + F_TYPE + " = '" + ModeTypeValue.getString(mode) + "'", null);
            if (curr > 0)
                extRet = true;

        } catch (Exception e) {

        } finally {

        }

        return extRet;

    }

    public boolean DeleteForValue(String number, ModeTypeValue... managers) {
        String where = getWhereText(managers);

        boolean extRet = false;
        try {

            // Removes the value under every listed type in one statement.
            int curr = CurrBD.delete(NAME_TABLE, F_VALUE + " = '" + escapeSql(number) + "' AND "
                    + " (" + where + ") ", null);
            if (curr > 0)
                extRet = true;

        } catch (Exception e) {

        } finally {

        }

        return extRet;

    }


    public List<ModelItemFilter> getList(ModeTypeValue mode) {
        List<ModelItemFilter> result = new ArrayList<ModelItemFilter>();
        Cursor cursorPhons = null;
        try {

            // The column order value, id, comment fixes the indexes 0, 1 and 2 read below; id DESC
            // puts the newest rows first because AUTOINCREMENT ids only grow.
            cursorPhons = CurrBD.query(NAME_TABLE, new String[]{F_VALUE, F_ID, F_COMMENT}, F_TYPE + " = '" + ModeTypeValue.getString(mode) + "'", null, null, null, F_ID + " DESC");
            if (cursorPhons != null) {
                if (cursorPhons.moveToFirst()) {
                    do {
                        ModelItemFilter element = new ModelItemFilter(cursorPhons.getString(0));
                        element.setComment(cursorPhons.getString(2));
                        element.setIdItem(cursorPhons.getInt(1));
                        result.add(element);
                    } while (cursorPhons.moveToNext());
                }
            }
        } catch (Exception e) {
            // After an error the rows read so far are still returned; with no rows the list is
            // empty, never null.
            e.printStackTrace();
        } finally {
            if (cursorPhons != null)
                cursorPhons.close();
        }


        return result;
    }


    /**
     * Joins one equality per type with OR; for MBlockedText and MBlockedTextNoneCase it gives
     * type_phone = '2' OR type_phone = '3', with no trailing OR after the last term, and callers
     * add the parentheses that keep the ORs grouped under their AND.
     */
    private String getWhereText(ModeTypeValue... managers) {
        String result = "";
        for (int i = 0; i < managers.length; i++) {
            if (i == managers.length - 1) {
                result += F_TYPE + " = '" + ModeTypeValue.getString(managers[i]) + "'";
            } else {
                result += F_TYPE + " = '" + ModeTypeValue.getString(managers[i]) + "' OR ";
            }
        }
        return result;
    }

    /**
     * Joins the values the same way, each quoted through escapeSql: "a" and "b" give value_phone =
     * 'a' OR value_phone = 'b'.
     */
    private String getWhereText(String... value) {
        String result = "";
        for (int i = 0; i < value.length; i++) {
            if (i == value.length - 1) {
                result += F_VALUE + " = '" + escapeSql(value[i]) + "'";
            } else {
                result += F_VALUE + " = '" + escapeSql(value[i]) + "' OR ";
            }
        }
        return result;
    }

    // Doubles single quotes so the value can be placed inside a SQL string literal
    private static String escapeSql(String value) {
        // String.valueOf turns a null argument into the text null instead of throwing.
        return String.valueOf(value).replace("'", "''");
    }


    /**
     * Maps each list kind to the integer stored in type_phone: friend 0, blocked phone 1, blocked
     * text 2 and case-insensitive text 3.
     */
    public enum ModeTypeValue {
        MBlockedPhone, MBlockedText, MFriendPhone, MBlockedTextNoneCase;

        public static int getInt(ModeTypeValue mode) {
            switch (mode) {
                case MBlockedPhone:
                    return 1;
                case MBlockedText:
                    return 2;
                case MBlockedTextNoneCase:
                    return 3;
                case MFriendPhone:
                    return 0;
                default:
                    return 1;
            }

        }

        public static String getString(ModeTypeValue mode) {
            return String.valueOf(getInt(mode));
        }

        /**
         * Reverses getInt; an unknown code such as 7 or -1 falls back to MBlockedPhone.
         */
        public static ModeTypeValue getMode(int mode) {
            switch (mode) {
                case 0:
                    return MFriendPhone;
                case 1:
                    return MBlockedPhone;
                case 2:
                    return MBlockedText;
                case 3:
                    return MBlockedTextNoneCase;
                default:
                    return MBlockedPhone;
            }

        }

        /**
         * String form of getMode for codes read back as text; "7" maps to MBlockedPhone, and a
         * null argument throws NullPointerException from equals.
         */
        public static ModeTypeValue getMode(String mode) {
            if (mode.equals("0"))
                return MFriendPhone;
            if (mode.equals("1"))
                return MBlockedPhone;
            if (mode.equals("2"))
                return MBlockedText;
            if (mode.equals("3"))
                return MBlockedTextNoneCase;
            return MBlockedPhone;
        }

    }
}
