/*
 * Stores and queries call-recording metadata in one SQLite table, one row per call part keyed by a
 * unique call id. GlobalCreate builds the table and its indexes, and GlobalUpdate adds the columns
 * for later schema versions. A row starts through PushNewCall or PushNewCall_LP with time_update
 * set to 0, is completed later through the UpdateCallFromId helpers, and is read back through the
 * GetListCallRecords family, which maps each cursor row into an ItemCallRecord. Every instance
 * works on the SQLiteDatabase handed to its constructor; most read and write methods catch errors,
 * log them and return null, false or 0.
 */
package ru.brirerio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.brirerio.app.AppMb;
import ru.brirerio.call.EnumModeCall;
import ru.brirerio.call.OperationRecords;
import ru.brirerio.log.Loger;
import ru.brirerio.utils.AppDateTime;
import ru.brirerio.utils.Utils;

public class TblCalls implements ITable {

	/**
	 * Table name shared by all queries, deletes and DDL in this class.
	 */
	public static final String NameTable = "mb_call_metadata";

	public static final String Field_Pk = "id_md";                  // 0 - first
	public static final String Field_TimeInsert = "time_add";       // 1 - second
	public static final String Field_TimeUpdate = "time_update";    // 2 - third
	public static final String Field_Phone = "phone_call";
	public static final String Field_IdCall = "id_call_record";
	public static final String Field_SaveFileStorage = "type_storage";
	public static final String Field_PathSave = "path_save";
	public static final String Field_TypeCall = "call_type";
	public static final String Field_PartAudio = "p_audio";
	public static final String Field_IsNew = "is_new";
	public static final String Field_IsFavorite = "is_fav";
	public static final String Field_DurationCall = "duration_record";
	public static final String Field_Comment = "record_comment";
	public static final String Field_SettingsRecord = "record_settings";
	public static final String Field_DocumentFile = "record_full_path";
	public static final String Field_DateSync = "sync_date";
	public static final String Field_TagSync = "sync_tag";
	public static final String Field_TypeFormat = "type_format";

	/**
	 * Full schema for a fresh install; GlobalUpdate adds the later columns to older tables, so
	 * both must list the same columns.
	 */
	private static final String SQL_CreateTable =
			"CREATE TABLE " + NameTable + " (" +
					Field_Pk + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					Field_TimeInsert + " INTEGER NOT NULL," +
					Field_TimeUpdate + " INTEGER," +
					Field_Phone + " TEXT," +
					Field_IdCall + " TEXT," +
					Field_SaveFileStorage + " INTEGER NOT NULL," +
					Field_PathSave + " TEXT," +
					Field_TypeCall + " INTEGER, " +
					Field_PartAudio + " INTEGER, " +
					Field_IsNew + " INTEGER, " +
					Field_IsFavorite + " INTEGER, " +
					Field_DurationCall + " INTEGER, " +
					Field_Comment + " TEXT, " +
					Field_SettingsRecord + " TEXT, " +
					Field_DocumentFile + " TEXT, " +
					Field_DateSync + " INTEGER, " +
					Field_TagSync + " TEXT, " +
					Field_TypeFormat + " INTEGER " +
					");";

	/**
	 * The unique index on id_call makes the call id the key used by the lookup, update and delete
	 * methods, and makes an insert with a repeated id fail; the other indexes cover the call type,
	 * phone and time_add filters used by the list query.
	 */
	private static final String[] SQL_Ext =
			{
					"CREATE UNIQUE INDEX uniq_id_call ON " + NameTable + "(" + Field_IdCall + ")",
					"CREATE INDEX t_call ON " + NameTable + "(" + Field_TypeCall + ")",
					"CREATE INDEX ph_call ON " + NameTable + "(" + Field_Phone + ")",
					"CREATE INDEX dt_call ON " + NameTable + "(" + Field_TimeInsert + ")",
					"CREATE INDEX tphdt_call ON " + NameTable + "(" + Field_TypeCall + ", " + Field_Phone + ", " + Field_TimeInsert + ")",
					"CREATE INDEX tph_call ON " + NameTable + "(" + Field_TypeCall + ", " + Field_Phone + ")",
					"CREATE INDEX tdt_call ON " + NameTable + "(" + Field_TypeCall + ", " + Field_TimeInsert + ")",
			};


	/**
	 * Database handle used by every query; it belongs to the caller and is never closed here.
	 */
	private SQLiteDatabase _bd = null;
	/**
	 * Used only to build OperationRecords when a size budget is passed to the main list query.
	 */
	private Context _context = null;

	public TblCalls(Context context, SQLiteDatabase db)
	{
		_bd = db;
		_context = context;
	}



	/**
	 * Drops any existing table before creating it, so all stored rows are lost; an error in any
	 * statement is logged and the remaining statements are skipped.
	 */
	public static void GlobalCreate(SQLiteDatabase db)
	{
		Loger.ToLogDebug("Create TblCalls!");
		try {
			db.execSQL("DROP TABLE IF EXISTS " + NameTable);
			db.execSQL(SQL_CreateTable);

			if ( SQL_Ext != null ) {
				for(String tsql: SQL_Ext)
					db.execSQL(tsql);
			}
		}
		catch (SQLException sqe)
		{ Loger.ToLogDebug("SQL_Error create SQL:" + sqe.getMessage()); }
		catch (Exception ex)
		{ Loger.ToLogDebug("Error create SQL:" + ex.getMessage()); }
	}

	/**
	 * Uses the version stored in the database, so it must run before that version is raised to the
	 * new one.
	 */
	public static void GlobalUpdate(SQLiteDatabase db) {
		Loger.ToLogDebug("GlobalUpdate from " + db.getVersion());

		// Each stored version applies its own step and falls through to every later one.
		switch (db.getVersion()) {
			// Starting at 2 runs every step below in order; starting at 5 only adds type_format.
			// Any other stored version changes nothing.
			case 2: {
				// Each step has its own try, so a failed ALTER (for example a column that already
				// exists) is logged and the next step still runs.
				try {
					db.execSQL("ALTER TABLE " + NameTable + " ADD COLUMN " + Field_SettingsRecord + " TEXT");
				} catch (SQLException sqe) {
					Loger.ToLogDebug("SQL_Error update SQL:" + sqe.getMessage());
				} catch (Exception ex) {
					Loger.ToLogDebug("Error update SQL:" + ex.getMessage());
				}
			}
			case 3: {
				try {
					db.execSQL("ALTER TABLE " + NameTable + " ADD COLUMN " + Field_DocumentFile + " TEXT");
				} catch (SQLException sqe) {
					Loger.ToLogDebug("SQL_Error update SQL:" + sqe.getMessage());
				} catch (Exception ex) {
					Loger.ToLogDebug("Error update SQL:" + ex.getMessage());
				}
			}
			case 4: {
				try {
					// Both columns are added in one try; if the first ALTER fails, the second is
					// skipped.
					db.execSQL("ALTER TABLE " + NameTable + " ADD COLUMN " + Field_TagSync + " TEXT");
					db.execSQL("ALTER TABLE " + NameTable + " ADD COLUMN " + Field_DateSync + " INTEGER");
				} catch (SQLException sqe) {
					Loger.ToLogDebug("SQL_Error update SQL:" + sqe.getMessage());
				} catch (Exception ex) {
					Loger.ToLogDebug("Error update SQL:" + ex.getMessage());
				}
			}

			case 5: {
				try {
					db.execSQL("ALTER TABLE " + NameTable + " ADD COLUMN " + Field_TypeFormat + " INTEGER");
				} catch (SQLException sqe) {
					Loger.ToLogDebug("SQL_Error update SQL:" + sqe.getMessage());
				} catch (Exception ex) {
					Loger.ToLogDebug("Error update SQL:" + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Favorite filter for the main list query: 0 applies no filter, 1 keeps only is_fav = 1 and 2
	 * keeps only is_fav = 0.
	 */
	public static final byte ALL_FAVORITE_TO = 0;
	public static final byte ONLY_FAVORITE = 1;
	public static final byte ONLY_NON_FAVORITE = 2;

	/**
	 * Uses the full query with no favorite filter, no count or size limit and no text search.
	 */
	public List<ItemCallRecord> GetListCallRecords(EnumModeCall.ModeCall mode_call, String num_phone,
												   long timeat_start, long timeat_end, boolean in_edge) {
		return GetListCallRecords(mode_call, num_phone, timeat_start, timeat_end, ALL_FAVORITE_TO, 0, 0, in_edge, null);
	}

	/**
	 * The fav argument is a byte, so a literal int such as 1 selects the max_items overload below
	 * instead; pass one of the byte constants.
	 */
	public List<ItemCallRecord> GetListCallRecords(EnumModeCall.ModeCall mode_call, String num_phone,
												   long timeat_start, long timeat_end, byte fav) {
		return GetListCallRecords(mode_call, num_phone, timeat_start, timeat_end, fav, 0, 0, false, null);
	}

	/**
	 * Same as the full query with no count or size limit.
	 */
	public List<ItemCallRecord> GetListCallRecords(EnumModeCall.ModeCall mode_call, String num_phone,
												   long timeat_start, long timeat_end, byte fav, boolean in_edge, final String search_params) {
		return GetListCallRecords(mode_call, num_phone, timeat_start, timeat_end, fav, 0, 0, in_edge, search_params);
	}

	/**
	 * Stops after max_items rows; 0 or less means no limit.
	 */
	public List<ItemCallRecord> GetListCallRecords(EnumModeCall.ModeCall mode_call, String num_phone,
												   long timeat_start, long timeat_end, int max_items) {

		return GetListCallRecords(mode_call, num_phone, timeat_start, timeat_end, ALL_FAVORITE_TO, max_items, 0, false, null);
	}

	/**
	 * Stops once the summed record sizes pass max_size_kb_records; 0 or less means no limit.
	 */
	public List<ItemCallRecord> GetListCallRecordsFromFileSize(EnumModeCall.ModeCall mode_call, String num_phone,
															   long timeat_start, long timeat_end,
															   int max_size_kb_records) {
		return GetListCallRecords(mode_call, num_phone, timeat_start, timeat_end, ALL_FAVORITE_TO, 0, max_size_kb_records, false, null);
	}

	/**
	 * Counts rows flagged as new by the cursor's row count; the sort order does not affect the
	 * count, and any error yields 0.
	 */
	public int GetNewTotal()
	{
		Cursor cursor = null;
		int result = 0;
		try {
			String selection = Field_IsNew + " = 1";

			cursor = _bd.query(NameTable,
					new String[]{Field_Pk},
					selection,
					null,
					null,
					null,
					Field_TimeInsert + " DESC");

			if(cursor != null)
				result = cursor.getCount();
		}
		catch (Exception ex)
		{
			Loger.ToLogDebug("GetNewTotal failed: " + ex.getLocalizedMessage());
			result = 0;
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns the newest row by time_add, with the highest part number first on ties, or null when
	 * the table is empty or the read fails.
	 */
	public ItemCallRecord GetLastRecord()
	{
		Cursor cursor = null;
		ItemCallRecord result = null;
		try {
			String selection = null;

			cursor = _bd.query(NameTable,
					new String[]{
							Field_Pk,
							Field_DurationCall,
							Field_PathSave,
							Field_Phone,
							Field_SaveFileStorage,
							Field_TimeInsert,
							Field_TypeCall,
							Field_PartAudio,
							Field_IsNew,
							Field_IsFavorite,
							Field_IdCall,
							Field_Comment,
							Field_SettingsRecord,
							Field_DocumentFile,
							Field_DateSync,
							Field_TagSync,
							Field_TypeFormat
					},
					selection,
					null,
					null,
					null,
					Field_TimeInsert + " DESC, " + Field_PartAudio + " DESC");

			// Column indexes follow the projection above, so the call id is read from index 10 and
			// sync data from 14 and 15.
			if(cursor != null && cursor.moveToFirst()) {
				result = new ItemCallRecord();
				result.setIdCall(cursor.getString(10));
				result.setDurationCall(cursor.getInt(1));
				result.setPath(cursor.getString(2));
				result.setPhoneCall(cursor.getString(3));
				result.setSaveStorage(ItemCallRecord.ModeSaveStorage.getMode(cursor.getInt(4)));
				result.setTimeCall(cursor.getLong(5));
				result.setModeCall(EnumModeCall.ModeCall.getMode(cursor.getInt(6)));
				result.setNumRecord(cursor.getInt(7));
				result.setIsNew(cursor.getInt(8) == 1);
				result.setIsFavorite(cursor.getInt(9) == 1);
				// A single record has no place in a list, so its order number is 0.
				result.setOrderNum(0);
				result.setCommentRecord(cursor.getString(11));
				result.setSettingsRecord(cursor.getString(12));
				result.setDocumentFile(cursor.getString(13));
				result.setTimeSync(cursor.getLong(14));
				result.setTagSync(cursor.getString(15));
				result.setTypeFormat(cursor.getInt(16));
			}
		}
		catch (Exception ex)
		{
			Loger.ToLogDebug("GetLastRecord failed: " + ex.getLocalizedMessage());
			result = null;
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Builds a WHERE clause step by step; phone numbers and the search text go through bound
	 * arguments while numbers are written into the SQL. Rows with time_update = 0 are always left
	 * out, so a call pushed but not yet ended is not listed.
	 */
	public List<ItemCallRecord> GetListCallRecords(EnumModeCall.ModeCall mode_call, String num_phone,
												   long timeat_start, long timeat_end, byte just_fav,
												   int max_items, int max_size_kb_records,
												   boolean in_edge, final String search_params) {

		List<String> selection_args = new ArrayList<>();
		// Because this condition is always present, every later clause is joined with AND.
		String selection = Field_TimeUpdate + " != 0";
		if(just_fav == ONLY_FAVORITE)
			selection += " AND " + Field_IsFavorite + " = 1";
		else if(just_fav == ONLY_NON_FAVORITE)
			selection += " AND " + Field_IsFavorite + " =  0";

		// The call type is compared as its integer code from EnumModeCall.
		if(mode_call != null)
			selection += ((selection != null && !selection.equals("")) ? " AND " : "") + Field_TypeCall + " = '" + EnumModeCall.ModeCall.getInt(mode_call) + "'";


		if(num_phone != null && !num_phone.equals(""))
		{
			// With one parsed number the prepared form of the whole input is bound; with several,
			// each parsed element is bound, giving for two numbers "(phone_call = ? OR phone_call
			// = ?)".
			String[] arr_nums = Utils.parsePhoneNumber(num_phone);
			String str_nums = "";
			if(arr_nums.length == 1) {
				str_nums = Field_Phone + " = ?";
				selection_args.add(String.valueOf(Utils.preparePhoneNumber(num_phone)));
			}
			else {
				for (String pnum : arr_nums) {
					str_nums += (str_nums != null && !str_nums.equals("")) ? " OR " : "";
					str_nums += Field_Phone + " = ?";
					selection_args.add(String.valueOf(pnum));
				}
			}

			str_nums = "(" + str_nums + ")";

			selection += ((selection != null && !selection.equals("")) ? " AND " : "") + str_nums;
		}

		// A bound of 0 adds no condition. in_edge makes both bounds inclusive: start 100 and end
		// 200 give "time_add >= 100 AND time_add <= 200", otherwise > and <.
		if(timeat_start != 0)
			selection += ((selection != null && !selection.equals("")) ? " AND " : "") + Field_TimeInsert + " >" + (in_edge ? "=" : "") + " " + timeat_start + "";

		if(timeat_end != 0)
			selection += ((selection != null && !selection.equals("")) ? " AND " : "") + Field_TimeInsert + " <" + (in_edge ? "=" : "") + " " + timeat_end + "";


		// Matches the text anywhere in the comment or the phone; the same pattern is bound twice,
		// once for each LIKE.
		if ( search_params != null && search_params.length() > 0 ) {
			selection +=
					((selection != null && !selection.equals("")) ? " AND " : "") +
							"(" + Field_Comment + " LIKE ? OR " +
							Field_Phone + " LIKE ?)";
			selection_args.add("%" + search_params + "%");
			selection_args.add("%" + search_params + "%");
		}


		Loger.ToLogDebug("GetListCallRecords [" + max_items + "/" + max_size_kb_records + "] " + selection);
		// The bounds are multiplied by 1000 only to format them for the log.
		Loger.ToLogDebug("GetListCallRecordsDateRange from " + AppDateTime.parseMsDateToUserFreendly(AppMb.getInstance(), timeat_start * 1000) + " to " +
				AppDateTime.parseMsDateToUserFreendly(AppMb.getInstance(), timeat_end * 1000));

		Cursor cursor = null;
		try {
			cursor = _bd.query(NameTable,
					new String[]{
							Field_Pk,
							Field_DurationCall,
							Field_PathSave,
							Field_Phone,
							Field_SaveFileStorage,
							Field_TimeInsert,
							Field_TypeCall,
							Field_PartAudio,
							Field_IsNew,
							Field_IsFavorite,
							Field_IdCall,
							Field_Comment,
							Field_SettingsRecord,
							Field_DocumentFile,
							Field_DateSync,
							Field_TagSync,
							Field_TypeFormat
					},
					selection,
					selection_args.isEmpty() ? null : selection_args.toArray(new String[0]),
					null,
					null,
					Field_TimeInsert + " DESC, " + Field_PartAudio + " DESC");

			List<ItemCallRecord> items = new ArrayList<>();

			if(cursor != null && cursor.moveToFirst()) {
				// Order numbers start at 1 and follow the sort, newest first.
				int order = 1;
				int kb_records = 0;
				do {
					ItemCallRecord item = new ItemCallRecord();
					item.setIdCall(cursor.getString(10));
					item.setDurationCall(cursor.getInt(1));
					item.setPath(cursor.getString(2));
					item.setPhoneCall(cursor.getString(3));
					item.setSaveStorage(ItemCallRecord.ModeSaveStorage.getMode(cursor.getInt(4)));
					item.setTimeCall(cursor.getLong(5));
					item.setModeCall(EnumModeCall.ModeCall.getMode(cursor.getInt(6)));
					item.setNumRecord(cursor.getInt(7));
					item.setIsNew(cursor.getInt(8) == 1);
					item.setIsFavorite(cursor.getInt(9) == 1);
					item.setOrderNum(order);
					item.setCommentRecord(cursor.getString(11));
					item.setSettingsRecord(cursor.getString(12));
					item.setDocumentFile(cursor.getString(13));
					item.setTimeSync(cursor.getLong(14));
					item.setTagSync(cursor.getString(15));
					item.setTypeFormat(cursor.getInt(16));


					items.add(item);

					++order;

					// order was already advanced, so order - 1 is the number of items added: with
					// max_items 3 the loop breaks right after the third item.
					if ( max_items > 0 ) {
						if ( max_items <= (order - 1) )
							break;
					}

					// The row that pushes the total over the limit is already in the list: with a
					// limit of 100 and sizes 60 and 50, both rows are returned.
					if ( max_size_kb_records > 0 ) {
						kb_records = (int)(kb_records + new OperationRecords(_context, item).RecordSize());
						if(kb_records > max_size_kb_records)
							break;
					}

				}while(cursor.moveToNext());
			}
			// No matching rows give an empty list, while a failure gives null, so callers must
			// handle both.
			return items;
		}
		catch (Exception ex)
		{
			Loger.ToLogDebug("GetListCallRecords failed: " + ex.getLocalizedMessage());
			return null;
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Lists every row shorter than the given minutes, compared as minute_record * 60 (2 gives
	 * duration_record < 120); unlike the main query it does not skip rows with time_update = 0.
	 */
	public List<ItemCallRecord> GetListCallRecords(int minute_record) {

		Cursor cursor = null;
		try {
			String selection = Field_DurationCall + " < " + (minute_record * 60);


			cursor = _bd.query(NameTable,
					new String[]{
							Field_Pk,
							Field_DurationCall,
							Field_PathSave,
							Field_Phone,
							Field_SaveFileStorage,
							Field_TimeInsert,
							Field_TypeCall,
							Field_PartAudio,
							Field_IsNew,
							Field_IsFavorite,
							Field_IdCall,
							Field_Comment,
							Field_SettingsRecord,
							Field_DocumentFile,
							Field_DateSync,
							Field_TagSync,
							Field_TypeFormat
					},
					selection,
					null,
					null,
					null,
					Field_TimeInsert + " DESC, " + Field_PartAudio + " DESC");

			List<ItemCallRecord> items = new ArrayList<>();

			if(cursor != null && cursor.moveToFirst()) {
				int order = 1;
				do {
					ItemCallRecord item = new ItemCallRecord();
					item.setIdCall(cursor.getString(10));
					item.setDurationCall(cursor.getInt(1));
					item.setPath(cursor.getString(2));
					item.setPhoneCall(cursor.getString(3));
					item.setSaveStorage(ItemCallRecord.ModeSaveStorage.getMode(cursor.getInt(4)));
					item.setTimeCall(cursor.getLong(5));
					item.setModeCall(EnumModeCall.ModeCall.getMode(cursor.getInt(6)));
					item.setNumRecord(cursor.getInt(7));
					item.setIsNew(cursor.getInt(8) == 1);
					item.setIsFavorite(cursor.getInt(9) == 1);
					item.setOrderNum(order);
					item.setCommentRecord(cursor.getString(11));
					item.setSettingsRecord(cursor.getString(12));
					item.setDocumentFile(cursor.getString(13));
					item.setTimeSync(cursor.getLong(14));
					item.setTagSync(cursor.getString(15));
					item.setTypeFormat(cursor.getInt(16));


					items.add(item);

					++order;

				}while(cursor.moveToNext());
			}
			return items;
		}
		catch (Exception ex)
		{
			Loger.ToLogDebug("GetListCallRecords failed: " + ex.getLocalizedMessage());
			return null;
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}


	/**
	 * Lists finished rows not yet synced: sync_date is NULL or not positive, and time_update is
	 * not 0.
	 */
	public List<ItemCallRecord> GetListCallRecordsNonSync() {

		Cursor cursor = null;
		try {
			String selection = "(" + Field_DateSync + " IS NULL OR " + Field_DateSync + " <= 0) " + " AND "
					+ Field_TimeUpdate + " != 0";

			cursor = _bd.query(NameTable,
					new String[]{
							Field_Pk,
							Field_DurationCall,
							Field_PathSave,
							Field_Phone,
							Field_SaveFileStorage,
							Field_TimeInsert,
							Field_TypeCall,
							Field_PartAudio,
							Field_IsNew,
							Field_IsFavorite,
							Field_IdCall,
							Field_Comment,
							Field_SettingsRecord,
							Field_DocumentFile,
							Field_DateSync,
							Field_TagSync,
							Field_TypeFormat
					},
					selection,
					null,
					null,
					null,
					Field_TimeInsert + " DESC, " + Field_PartAudio + " DESC");

			List<ItemCallRecord> items = new ArrayList<>();

			if(cursor != null && cursor.moveToFirst()) {
				int order = 1;
				do {
					ItemCallRecord item = new ItemCallRecord();
					item.setIdCall(cursor.getString(10));
					item.setDurationCall(cursor.getInt(1));
					item.setPath(cursor.getString(2));
					item.setPhoneCall(cursor.getString(3));
					item.setSaveStorage(ItemCallRecord.ModeSaveStorage.getMode(cursor.getInt(4)));
					item.setTimeCall(cursor.getLong(5));
					item.setModeCall(EnumModeCall.ModeCall.getMode(cursor.getInt(6)));
					item.setNumRecord(cursor.getInt(7));
					item.setIsNew(cursor.getInt(8) == 1);
					item.setIsFavorite(cursor.getInt(9) == 1);
					item.setOrderNum(order);
					item.setCommentRecord(cursor.getString(11));
					item.setSettingsRecord(cursor.getString(12));
					item.setDocumentFile(cursor.getString(13));
					item.setTimeSync(cursor.getLong(14));
					item.setTagSync(cursor.getString(15));
					item.setTypeFormat(cursor.getInt(16));


					items.add(item);

					++order;

				}while(cursor.moveToNext());
			}
			return items;
		}
		catch (Exception ex)
		{
			Loger.ToLogDebug("GetListCallRecords failed: " + ex.getLocalizedMessage());
			return null;
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}


	/**
	 * Looks up one row by call id and returns null unless exactly one row matches or if the read
	 * fails.
	 */
	public ItemCallRecord GetCallFromIdCall(String id_call) {
		Cursor cursor = null;
		ItemCallRecord item = null;
		try {
			// The call id is not in this projection, so every index after 9 is one lower than in
			// the list queries: the comment is at 10 and type_format at 15.
			cursor = _bd.query(NameTable,
					new String[]{
							Field_Pk,
							Field_DurationCall,    // 1
							Field_PathSave,        // 2
							Field_Phone,        // 3
							Field_SaveFileStorage,        // 4
							Field_TimeInsert,    // 5
							Field_TypeCall,        // 6
							Field_PartAudio,        // 7
							Field_IsNew,        // 8
							Field_IsFavorite,         // 9
							Field_Comment,           // 10
							Field_SettingsRecord,    // 11
							Field_DocumentFile,      // 12
							Field_DateSync,          // 13
							Field_TagSync,           // 14
							Field_TypeFormat         // 15
					},
					Field_IdCall + " = ?",
					new String[]{String.valueOf(id_call)},
					null,
					null,
					null);
			if(cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
				item = new ItemCallRecord();
				item.setDurationCall(cursor.getInt(1));
				item.setPath(cursor.getString(2));
				item.setPhoneCall(cursor.getString(3));
				item.setSaveStorage(ItemCallRecord.ModeSaveStorage.getMode(cursor.getInt(4)));
				item.setTimeCall(cursor.getLong(5));
				item.setModeCall(EnumModeCall.ModeCall.getMode(cursor.getInt(6)));
				item.setNumRecord(cursor.getInt(7));
				item.setIsNew(cursor.getInt(8) == 1);
				item.setIsFavorite(cursor.getInt(9) == 1);
				item.setCommentRecord(cursor.getString(10));
				item.setSettingsRecord(cursor.getString(11));
				item.setDocumentFile(cursor.getString(12));
				item.setTimeSync(cursor.getLong(13));
				item.setTagSync(cursor.getString(14));
				item.setTypeFormat(cursor.getInt(15));
				// The id is taken from the argument, and the order number is left unset.
				item.setIdCall(id_call);
			}
			else
				item = null;
		}
		catch (Exception ex)
		{
			Loger.ToLogDebug("GetCallFromIdCall failed: " + ex.getLocalizedMessage());
			item = null;
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return item;
	}

	/**
	 * True when at least one row has this call id; a failed query gives false.
	 */
	public boolean IsExistFromIdCall(String id_call)
	{
		Cursor cursor = null;
		boolean existRecord = false;
		try {
			cursor = _bd.query(NameTable,
					new String[]{
							Field_Pk
					},
					Field_IdCall + " = ?",
					new String[]{String.valueOf(id_call)},
					null,
					null,
					null);
			if(cursor.moveToFirst() && cursor.getCount() > 0) {
				existRecord = true;
			}
		}
		catch (Exception ex)
		{
			Loger.ToLogDebug("IsExistFromIdCall failed: " + ex.getLocalizedMessage());
			existRecord = false;
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		return existRecord;
	}


	/**
	 * Inserts a call part whose file is kept as a plain path in path_save. The row starts as new,
	 * not favorite, with an empty comment and time_update 0, so list queries hide it until
	 * UpdateCallFromIdOnlyTimeEnded writes a non-zero end time. Duration and sync columns stay
	 * NULL.
	 */
	public boolean PushNewCall(long tm_call, EnumModeCall.ModeCall mode, String num_phone,
							   String call_id, ItemCallRecord.ModeSaveStorage path_save, String path, int n_part,
							   String param_record, int type_format) {

		boolean result = false;
		ContentValues resources = new ContentValues();
		try {
			resources.put(Field_TimeInsert, tm_call);
			resources.put(Field_TypeCall, EnumModeCall.ModeCall.getInt(mode));
			resources.put(Field_Phone, num_phone);
			resources.put(Field_IdCall, call_id);
			resources.put(Field_SaveFileStorage, ItemCallRecord.ModeSaveStorage.getInt(path_save));
			resources.put(Field_PathSave, path);
			resources.put(Field_PartAudio, n_part);
			resources.put(Field_IsNew, "1");
			resources.put(Field_IsFavorite, "0");
			resources.put(Field_TimeUpdate, "0");
			resources.put(Field_Comment, "");
			resources.put(Field_SettingsRecord, param_record);
			resources.put(Field_TypeFormat, type_format);

			// insert returns -1 when it fails, for example on a repeated call id under the unique
			// index, so any positive row id counts as success.
			if (_bd.insert(NameTable, null, resources) > 0)
				result = true;
			else
				result = false;
		}
		catch (Exception ex)
		{
			Loger.ToLogDebug("PushNewCall failed: " + ex.getLocalizedMessage());
			result = false;
		}
		return result;
	}


	/**
	 * Same as PushNewCall, but the location goes to record_full_path and path_save stays NULL.
	 */
	public boolean PushNewCall_LP(long tm_call, EnumModeCall.ModeCall mode, String num_phone,
								  String call_id, ItemCallRecord.ModeSaveStorage path_save, String path_full, int n_part,
								  String param_record, int type_format) {

		boolean result = false;
		ContentValues resources = new ContentValues();
		try {
			resources.put(Field_TimeInsert, tm_call);
			resources.put(Field_TypeCall, EnumModeCall.ModeCall.getInt(mode));
			resources.put(Field_Phone, num_phone);
			resources.put(Field_IdCall, call_id);
			resources.put(Field_SaveFileStorage, ItemCallRecord.ModeSaveStorage.getInt(path_save));
			resources.put(Field_DocumentFile, path_full);
			resources.put(Field_PartAudio, n_part);
			resources.put(Field_IsNew, "1");
			resources.put(Field_IsFavorite, "0");
			resources.put(Field_TimeUpdate, "0");
			resources.put(Field_Comment, "");
			resources.put(Field_SettingsRecord, param_record);
			resources.put(Field_TypeFormat, type_format);

			if (_bd.insert(NameTable, null, resources) > 0)
				result = true;
			else
				result = false;
		}
		catch (Exception ex)
		{
			Loger.ToLogDebug("PushNewCall failed: " + ex.getLocalizedMessage());
			result = false;
		}
		return result;
	}


	/**
	 * Each map key is used as a column name and its value is stored as text on the rows with this
	 * call id; the result is true if at least one row changed, and an error is swallowed and gives
	 * false.
	 */
	public boolean UpdateCallFromId(String id_call, Map<String, String> update)
	{
		boolean result = false;
		ContentValues content = new ContentValues();
		try {
			for (String key : update.keySet())
				content.put(key, update.get(key));

			if (_bd.update(NameTable, content, Field_IdCall + " = ?", new String[]{String.valueOf(id_call)}) > 0)
				result = true;
			else
				result = false;
		}
		catch (Exception ex)
		{
			result = false;
		}
		return result;
	}

	/**
	 * Writes only the duration column for the call id.
	 */
	public boolean UpdateCallFromIdOnlyDuration(String id_call, int duration)
	{
		HashMap<String, String> for_put = new HashMap<String, String>();
		for_put.put(Field_DurationCall, String.valueOf(duration));
		return UpdateCallFromId(id_call, for_put);
	}

	/**
	 * Writing a non-zero end time here is what makes a pushed row visible to the list queries that
	 * filter on time_update.
	 */
	public boolean UpdateCallFromIdOnlyTimeEnded(String id_call, long time_ended)
	{
		HashMap<String, String> for_put = new HashMap<String, String>();
		for_put.put(Field_TimeUpdate, String.valueOf(time_ended));
		return UpdateCallFromId(id_call, for_put);
	}

	/**
	 * True if at least one row with this call id was removed.
	 */
	public boolean DeleteFromIdCall(String id_call)
	{
		Loger.ToLogDebug("DeleteFromIdCall: " + id_call);
		return _bd.delete(NameTable, Field_IdCall + "= ?", new String[]{String.valueOf(id_call)}) > 0;
	}

	/**
	 * Rows whose is_fav is NULL do not match "= 0" and are kept; returns the number of rows
	 * removed.
	 */
	public int DeleteFromNonFavorite()
	{
		return _bd.delete(NameTable, Field_IsFavorite + "= 0", null);
	}

	/**
	 * Unlike the list query, a bound of 0 is not skipped, so both conditions always apply; in_edge
	 * makes them inclusive.
	 */
	public int DeleteFromDateRange(long datetime_start, long datetime_end, boolean in_edge)
	{
		return _bd.delete(NameTable, Field_TimeInsert + ">" + (in_edge ? "=" : "") + datetime_start +
				" AND " + Field_TimeInsert + "<" + (in_edge ? "=" : "") + datetime_end, null);
	}

	/**
	 * Rows with a NULL duration never satisfy the comparison and are kept.
	 */
	public int DeleteFromMinDuration(int minute_record)
	{
		return _bd.delete(NameTable, Field_DurationCall + " < " + (minute_record * 60), null);
	}


	@Override
	public int Clear()
	{
		// The "1" clause matches every row, and the count of removed rows is returned.
		return _bd.delete(NameTable, "1", null);
	}

	@Override
	public int Size()
	{
		// Counts all rows through the cursor, with no time_update filter; an error yields 0.
		Cursor cursor = null;
		int result = 0;
		try {
			cursor = _bd.query(NameTable,
					null,
					null,
					null,   //selectionArgs
					null,   //groupBy
					null,   //having
					null);  //sortOrder (ORDER BY)

			result = cursor.getCount();
		}
		catch (Exception ex)
		{
			Loger.ToLogDebug("TblCalls Size Error: " + ex.getLocalizedMessage());
			result = 0;
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}


	/**
	 * Inserts a full copy of an existing item, for example one restored elsewhere, with both path
	 * columns filled. Setting time_update to the current time makes the row show in the list
	 * queries at once. Returns false on a null item, a repeated call id or any insert error.
	 */
	public boolean AddItem(ItemCallRecord item) {
		boolean result = false;


		if ( item == null )
				return false;

		ContentValues resources = new ContentValues();
		try {
			resources.put(Field_TimeInsert, item.getTimeCall());
			resources.put(Field_TypeCall, EnumModeCall.ModeCall.getInt(item.getModeCall()));
			resources.put(Field_Phone, item.getPhoneCall());
			resources.put(Field_IdCall, item.getIdCall());
			resources.put(Field_SaveFileStorage, ItemCallRecord.ModeSaveStorage.getInt(item.getSaveStorage()));
			resources.put(Field_DocumentFile, item.getDocumentFile());
			resources.put(Field_PartAudio, item.getNumRecord());
			resources.put(Field_IsNew, item.isIsNew() ? "1" : "0");
			resources.put(Field_IsFavorite, item.isIsFavorite() ? "1" : "0");
			resources.put(Field_TimeUpdate, AppDateTime.GetUnixTime());
			resources.put(Field_Comment, item.getCommentRecord());
			resources.put(Field_SettingsRecord, item.getSettingsRecord());
			resources.put(Field_DateSync, item.getTimeSync());
			resources.put(Field_TagSync, item.getTagSync());
			resources.put(Field_DurationCall, item.getDurationCall());
			resources.put(Field_PathSave, item.getPathOnly());
			resources.put(Field_TypeFormat, item.getTypeFormat());

			if (_bd.insert(NameTable, null, resources) > 0)
				result = true;
			else
				result = false;
		}
		catch (Exception ex)
		{
			Loger.ToLogDebug("PushNewCall failed: " + ex.getLocalizedMessage());
			result = false;
		}
		return result;
	}

}
