/*
 * Exercises the call journal table and the phone lists of PhonesWB against a real SQLite database
 * under Robolectric. Each journal test opens the table through calls() and fills it with rows
 * built by call(). It then compares the ordered ids from ids() with an expected list, so both
 * which rows match a filter and their order are checked. As the expected lists show, results come
 * back newest call first. One test writes an older table layout first, to check that opening the
 * storage upgrades it.
 */
package ru.brirerio.db;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.brirerio.TestApp;
import ru.brirerio.call.EnumModeCall.ModeCall;
import ru.brirerio.utils.ModelItemFilter;
import ru.brirerio.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageTest extends TestApp {

    /**
     * Opens the storage for reading and writing. If IntWork reports that the database could not be
     * opened, the test fails here, so later failures point at the table rather than at setup.
     */
    private static TblCalls calls() {
        StorageCalls storage = new StorageCalls(app(), Utils.ModeWorkStorage.WriteAndRead);
        assertTrue(storage.IntWork());
        return storage.GetTableCalls();
    }

    /**
     * Builds a journal row from the given values. Storage place, comment and type format are
     * fixed, so the tests vary only id, mode, phone, time, duration and favourite flag.
     */
    private static ItemCallRecord call(String aId, ModeCall aMode, String aPhone, long aTime, int aDuration, boolean aFavorite) {
        ItemCallRecord item = new ItemCallRecord();
        item.setIdCall(aId);
        item.setModeCall(aMode);
        item.setPhoneCall(aPhone);
        item.setTimeCall(aTime);
        item.setDurationCall(aDuration);
        item.setIsFavorite(aFavorite);
        item.setSaveStorage(ItemCallRecord.ModeSaveStorage.Internal);
        item.setCommentRecord("");
        item.setTypeFormat(2);
        return item;
    }

    /**
     * Keeps the list order, so comparing the printed list checks order as well as membership.
     */
    private static List<String> ids(List<ItemCallRecord> aItems) {
        List<String> ids = new ArrayList<>();
        for (ItemCallRecord item : aItems)
            ids.add(item.getIdCall());
        return ids;
    }

    @Test
    public void addGetAndPushANewCallThatEnds() {
        TblCalls table = calls();
        assertTrue(table.AddItem(call("a", ModeCall.OutCall, "+79120000001", 100, 30, true)));
        // A second row with the same call id is refused: AddItem returns false instead of adding a
        // duplicate.
        assertFalse(table.AddItem(call("a", ModeCall.OutCall, "+79120000001", 100, 30, true)));
        ItemCallRecord a = table.GetCallFromIdCall("a");
        assertEquals(ModeCall.OutCall, a.getModeCall());
        assertEquals(ItemCallRecord.ModeSaveStorage.Internal, a.getSaveStorage());
        assertEquals(30, a.getDurationCall());
        assertEquals(2, a.getTypeFormat());
        assertTrue(a.isIsFavorite());
        // An unknown id yields null rather than an empty record.
        assertNull(table.GetCallFromIdCall("none"));

        // PushNewCall records a call as it starts; the row exists at once, as IsExistFromIdCall
        // shows.
        assertTrue(table.PushNewCall(200, ModeCall.InCall, "+79120000002", "b", ItemCallRecord.ModeSaveStorage.External, "/x/", 1, "1,1", 1));
        assertTrue(table.IsExistFromIdCall("b"));
        // Only a is listed, so the pushed call stays out of the journal list before its duration
        // and end time are written.
        assertEquals(ids(table.GetListCallRecords(null, null, 0, 0, false)).toString(), "[a]");
        assertTrue(table.UpdateCallFromIdOnlyDuration("b", 45));
        assertTrue(table.UpdateCallFromIdOnlyTimeEnded("b", 245));
        // Once both are written, b (time 200) is listed before a (time 100).
        assertEquals("[b, a]", ids(table.GetListCallRecords(null, null, 0, 0, false)).toString());
        assertEquals(45, table.GetCallFromIdCall("b").getDurationCall());
        assertEquals("/x/", table.GetLastRecord().getPathOnly());
        // Both rows count as new, and Size agrees with the number of rows.
        assertEquals(2, table.GetNewTotal());
        assertEquals(2, table.Size());
        // Updating an unknown id reports false.
        assertFalse(table.UpdateCallFromIdOnlyDuration("none", 1));
    }

    @Test
    public void aRecordWithoutASaveStorageGoesToJsonAndBack() {
        ItemCallRecord item = call("j", ModeCall.InCall, "+79120000001", 100, 30, false);
        // With no save storage set, the record still goes to JSON, and reading it back gives
        // External for the missing value.
        item.setSaveStorage(null);
        ItemCallRecord back = ItemCallRecord.RecoveryFromJsonLine(item.ToJsonString());
        assertEquals("+79120000001", back.getPhoneCall());
        assertEquals(ItemCallRecord.ModeSaveStorage.External, back.getSaveStorage());
    }

    @Test
    public void listsByModePhoneDatesFavouritesAndLimits() {
        TblCalls table = calls();
        table.AddItem(call("in1", ModeCall.InCall, "+79120000001", 100, 30, false));
        table.AddItem(call("out2", ModeCall.OutCall, "89120000001", 200, 200, true));
        table.AddItem(call("in3", ModeCall.InCall, "+79990000003", 300, 90, false));
        table.AddItem(call("miss4", ModeCall.NoCall, "+79990000004", 400, 0, false));

        // The mode filter keeps only the two incoming calls, newest first.
        assertEquals("[in3, in1]", ids(table.GetListCallRecords(ModeCall.InCall, null, 0, 0, false)).toString());
        // The phone filter ignores formatting: +79120000001 and 89120000001 both match the
        // formatted 8 (912) 000-00-01.
        assertEquals("[out2, in1]", ids(table.GetListCallRecords(null, "8 (912) 000-00-01", 0, 0, false)).toString());
        // Range 100 to 400 with false leaves out rows lying exactly on either end, so only in3
        // (300) and out2 (200) remain; with true the rows at 100 and 400 are included too.
        assertEquals("[in3, out2]", ids(table.GetListCallRecords(null, null, 100, 400, false)).toString());
        assertEquals("[miss4, in3, out2, in1]", ids(table.GetListCallRecords(null, null, 100, 400, true)).toString());
        // The favourite filters split the four rows into out2 alone and the three others.
        assertEquals("[out2]", ids(table.GetListCallRecords(null, null, 0, 0, TblCalls.ONLY_FAVORITE)).toString());
        assertEquals("[miss4, in3, in1]", ids(table.GetListCallRecords(null, null, 0, 0, TblCalls.ONLY_NON_FAVORITE)).toString());
        // The plain value 2 returns the two newest rows, miss4 and in3.
        assertEquals("[miss4, in3]", ids(table.GetListCallRecords(null, null, 0, 0, 2)).toString());
        // The trailing text narrows the result to rows whose phone contains it, here only in3.
        assertEquals("[in3]", ids(table.GetListCallRecords(null, null, 0, 0, TblCalls.ALL_FAVORITE_TO, false, "9990000003")).toString());
        assertEquals("[miss4, in1]", ids(table.GetListCallRecords(1)).toString());

        // Writing a sync date for in3 marks it as synced, so the non-synced list drops it and
        // keeps the rest in order.
        java.util.Map<String, String> values = new java.util.HashMap<>();
        values.put(TblCalls.Field_DateSync, "500");
        assertTrue(table.UpdateCallFromId("in3", values));
        assertEquals("[miss4, out2, in1]", ids(table.GetListCallRecordsNonSync()).toString());
    }

    @Test
    public void listBySizeIncludesTheRecordThatPassesTheLimit() throws Exception {
        addRecord("small", "+79120000001", new byte[60]);
        addRecord("big", "+79120000002", new byte[50]);
        addRecord("last", "+79120000003", new byte[10]);
        // Walking newest first with a limit of 55: last brings the total to 10, big brings it to
        // 60, which passes 55 and is still included; small is never reached.
        assertEquals("[last, big]", ids(calls().GetListCallRecordsFromFileSize(null, null, 0, 0, 55)).toString());
    }

    @Test
    public void journalOfAnOlderVersionGainsEveryLaterColumn() {
        // Creates the journal at schema version 2 in the same database file the storage opens,
        // with a column list that has no type format.
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                app().getDatabasePath("storageRCS.db"), null);
        old.execSQL("CREATE TABLE mb_call_metadata (id_md INTEGER PRIMARY KEY AUTOINCREMENT, time_add INTEGER NOT NULL, "
                + "time_update INTEGER, phone_call TEXT, id_call_record TEXT, type_storage INTEGER NOT NULL, path_save TEXT, "
                + "call_type INTEGER, p_audio INTEGER, is_new INTEGER, is_fav INTEGER, duration_record INTEGER, record_comment TEXT)");
        old.setVersion(2);
        old.close();
        // Opening the storage here has to upgrade the old table; reading back type format 2 shows
        // the column was added.
        TblCalls table = calls();
        assertTrue(table.AddItem(call("a", ModeCall.InCall, "1", 100, 30, false)));
        assertEquals(2, table.GetCallFromIdCall("a").getTypeFormat());
    }

    @Test
    public void deletes() {
        TblCalls table = calls();
        table.AddItem(call("a", ModeCall.InCall, "1", 100, 30, true));
        table.AddItem(call("b", ModeCall.InCall, "2", 200, 200, false));
        table.AddItem(call("c", ModeCall.InCall, "3", 300, 90, false));
        table.AddItem(call("d", ModeCall.InCall, "4", 400, 600, true));
        assertTrue(table.DeleteFromIdCall("a"));
        // Deleting by id succeeds once, then reports false because the row is gone.
        assertFalse(table.DeleteFromIdCall("a"));
        // Only b (200) lies strictly inside 100 to 300: a is already gone, and c at 300 is kept
        // because the bounds are excluded.
        assertEquals(1, table.DeleteFromDateRange(100, 300, false));
        // Of c (90 s) and d (600 s), this removes c. The later non-favourite delete removes only
        // the new row e, which can happen only if the favourite d is the one left.
        assertEquals(1, table.DeleteFromMinDuration(2));
        assertEquals(1, table.Size());
        table.AddItem(call("e", ModeCall.InCall, "5", 500, 30, false));
        assertEquals(1, table.DeleteFromNonFavorite());
        // Clear returns the number of rows it removed, here just d.
        assertEquals(1, table.Clear());
        assertEquals(0, table.Size());
    }

    @Test
    public void phonesOfBothLists() {
        StoragePhonesWB storage = StoragePhonesWB.get(app(), Utils.ModeWorkStorage.WriteAndRead);
        PhonesWB phones = storage.getStorage();
        // AddItem returns the new row id, which grows with each insert.
        long anna = phones.AddItem("+79120000001", PhonesWB.ModeTypeValue.MFriendPhone);
        // A value that contains a quote is stored and later matched literally.
        long obrien = phones.AddItem("O'Brien", PhonesWB.ModeTypeValue.MBlockedText);
        phones.AddItem("+79990000002", PhonesWB.ModeTypeValue.MBlockedPhone);
        assertTrue(anna > 0 && obrien > anna);

        assertTrue(phones.IsExistItems("+79120000001", PhonesWB.ModeTypeValue.MFriendPhone));
        // Existence is checked per list type: the friend number is not found among blocked phones.
        assertFalse(phones.IsExistItems("+79120000001", PhonesWB.ModeTypeValue.MBlockedPhone));
        // Only the NoCase variant ignores letter case.
        assertTrue(phones.IsExistItemsNoCase("o'brien", PhonesWB.ModeTypeValue.MBlockedText));
        assertFalse(phones.IsExistItems("o'brien", PhonesWB.ModeTypeValue.MBlockedText));
        // When several types are given, a match under any one of them counts.
        assertTrue(phones.IsExistItems("O'Brien", PhonesWB.ModeTypeValue.MBlockedPhone, PhonesWB.ModeTypeValue.MBlockedText));
        // With several values, the check matches if any of them exists under the type.
        assertTrue(phones.IsExistItems(PhonesWB.ModeTypeValue.MBlockedPhone, "+70000000000", "+79990000002"));
        // An empty type array matches nothing.
        assertFalse(phones.IsExistItems("+79990000002", new PhonesWB.ModeTypeValue[0]));

        ContentValues comment = new ContentValues();
        comment.put(PhonesWB.F_COMMENT, "sister");
        assertTrue(phones.UpdateRecords((int) anna, comment));
        // Moves the row from the friend list to the blocked list, and the row keeps its comment.
        assertTrue(phones.UpdateRecords((int) anna, PhonesWB.ModeTypeValue.MFriendPhone, PhonesWB.ModeTypeValue.MBlockedPhone));
        List<ModelItemFilter> blocked = phones.getList(PhonesWB.ModeTypeValue.MBlockedPhone);
        // The blocked list shows +79990000002 first and the moved row, with its comment, second.
        assertEquals("+79990000002", blocked.get(0).getName());
        assertEquals("sister", blocked.get(1).getComment());
        // The same move can be done by value, here back to friends.
        assertTrue(phones.UpdateRecords("+79120000001", PhonesWB.ModeTypeValue.MBlockedPhone, PhonesWB.ModeTypeValue.MFriendPhone));
        assertEquals(1, phones.getList(PhonesWB.ModeTypeValue.MFriendPhone).size());

        assertTrue(phones.DeleteForValue("O'Brien", PhonesWB.ModeTypeValue.MBlockedText));
        // Deleting by value needs a matching type; once both types are given, the row is found.
        assertFalse(phones.DeleteForValue("+79990000002", PhonesWB.ModeTypeValue.MFriendPhone));
        assertTrue(phones.DeleteForValue("+79990000002", PhonesWB.ModeTypeValue.MFriendPhone, PhonesWB.ModeTypeValue.MBlockedPhone));
        assertTrue(phones.DeleteForIndex((int) anna));
        assertFalse(phones.DeleteForIndex((int) anna));
        phones.AddItem("x", PhonesWB.ModeTypeValue.MBlockedTextNoneCase);
        // ClearItems returns how many rows it removed; by now only x is left.
        assertEquals(1, phones.ClearItems());
        storage.close();
    }
}
