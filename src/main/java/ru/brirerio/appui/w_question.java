/*
 * Runs with no screen of its own: it reads the call id from the intent, may remove the record,
 * closes the call's notification and finishes.
 */
package ru.brirerio.appui;

import android.app.Activity;
import android.os.Bundle;

import ru.brirerio.app.NotificationManagerMb;
import ru.brirerio.call.OperationRecords;
import ru.brirerio.db.ItemCallRecord;
import ru.brirerio.db.StorageCalls;
import ru.brirerio.utils.Utils;

/**
 * "No" of the question after a call: the record's file and row go; the question closes.
 */
public class w_question extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String idCall = getIntent().getStringExtra("EXTRA_QUESTION_ID_CALL");
        if (idCall != null) {
            // Deletion happens only when the intent also carries this flag set to true; otherwise
            // the notification is just closed.
            if (getIntent().getBooleanExtra("EXTAR_ONLY_DELETE", false)) {
                StorageCalls calls = new StorageCalls(this, Utils.ModeWorkStorage.WriteAndRead);
                if (calls.IntWork()) {
                    ItemCallRecord item = calls.GetTableCalls().GetCallFromIdCall(idCall);
                    if (item != null)
                        new OperationRecords(this, item).DeleteFile();
                    // The row deletion is attempted even when the lookup found no item.
                    calls.GetTableCalls().DeleteFromIdCall(idCall);
                }
                calls.CloseBd();
            }
            NotificationManagerMb.getInstance(this).CloseNotiryForIdCall(idCall);
        }
        finish();
    }
}
