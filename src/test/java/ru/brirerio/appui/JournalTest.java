package ru.brirerio.appui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.brirerio.TestApp;
import ru.brirerio.rmt.call.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class JournalTest extends TestApp {

    private w_one start() {
        w_one activity = Robolectric.buildActivity(w_one.class).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.list_records);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void recordsInStorageShowInTheJournal() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1, 2, 3});
        addRecord("c2", "+79120000002", new byte[]{4});
        RecyclerView list = start().findViewById(R.id.list_records);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView newest = list.getChildAt(0).findViewById(R.id.csName);
        assertEquals("+79120000002", newest.getText().toString());
    }
}
