package ru.brirerio.appui;

import android.app.Activity;
import android.os.Bundle;

import ru.brirerio.app.NotificationManagerMb;

/**
 * "Yes" of the question after a call: the record stays; the question closes.
 */
public class w_hwdg extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a call id there is nothing to close. The activity shows nothing and finishes
        // either way.
        String idCall = getIntent().getStringExtra("EXTRA_ID_CALL");
        if (idCall != null)
            NotificationManagerMb.getInstance(this).CloseNotiryForIdCall(idCall);
        finish();
    }
}
