/*
 * Tests the filter screen w_filters, a ViewPager of two f_wb pages: page 0 lists MFriendPhone
 * numbers and page 1 MBlockedPhone numbers, as the move test shows. Actions go through the menu,
 * the page's popup handler and MaterialDialog input. Each check compares the page adapter's rows
 * with what StoragePhonesWB holds. Selection mode is kept by the activity and counted by the page
 * adapter.
 */
package ru.brirerio.appui;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.brirerio.TestApp;
import ru.brirerio.appui.cmn.ViewPagerAdapterWB;
import ru.brirerio.appui.cmn.WbAdapter;
import ru.brirerio.db.PhonesWB;
import ru.brirerio.db.StoragePhonesWB;
import ru.brirerio.rmt.call.R;
import ru.brirerio.utils.ModelItemFilter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest extends TestApp {

    private static w_filters open() {
        w_filters activity = Robolectric.buildActivity(w_filters.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * The fragment the pager adapter registered for page index 0 or 1.
     */
    private static f_wb page(w_filters aActivity, int aPage) {
        return (f_wb) ((ViewPagerAdapterWB) ((ViewPager) aActivity.findViewById(R.id.pager_wb)).getAdapter()).getRegisteredFragment(aPage);
    }

    private static List<ModelItemFilter> rows(w_filters aActivity, int aPage) {
        return page(aActivity, aPage).getAdapterPage().getDataSet();
    }

    /**
     * Reads through a new storage and closes it, so the check sees what was written rather than
     * the page's copy.
     */
    private static List<ModelItemFilter> stored(PhonesWB.ModeTypeValue aMode) {
        StoragePhonesWB storage = StoragePhonesWB.get(app());
        List<ModelItemFilter> list = storage.getStorage().getList(aMode);
        storage.close();
        return list;
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Types into the latest dialog and presses its positive button; used for add, change and
     * comment alike.
     */
    private static void input(String aText) {
        dialog().getInputEditText().setText(aText);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static void addNumber(w_filters aActivity, String aNumber) {
        shadowOf(aActivity).clickMenuItem(R.id.menu_wb_add);
        input(aNumber);
    }

    @Test
    public void emptyListShowsItsPlaceholderRow() {
        w_filters activity = open();
        RecyclerView list = page(activity, 0).getView().findViewById(R.id.list_wb);
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView bind its children, so
        // child 0 exists to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // An empty list still has a row at position 0, of the placeholder view type, showing the
        // empty-list text.
        assertEquals(WbAdapter.VIEW_TEXT_EMPTY_DATA, list.getAdapter().getItemViewType(0));
        assertEquals(activity.getString(R.string.txt_empty_list), ((TextView) list.getChildAt(0)).getText().toString());

        // the page's view made again, as when the page comes back, shows the page's list
        f_wb friends = page(activity, 0);
        // Detach and attach with commitNow rebuild the fragment's view at once; the new list must
        // get the same adapter object.
        activity.getSupportFragmentManager().beginTransaction().detach(friends).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(friends).commitNow();
        RecyclerView again = friends.getView().findViewById(R.id.list_wb);
        assertSame(friends.getAdapterPage(), again.getAdapter());
    }

    @Test
    public void addChangeCommentAndDeleteANumber() {
        w_filters activity = open();
        addNumber(activity, "+79120000001");
        assertEquals("+79120000001", rows(activity, 0).get(0).getName());
        assertEquals(1, rows(activity, 0).size());
        assertEquals("+79120000001", stored(PhonesWB.ModeTypeValue.MFriendPhone).get(0).getName());

        f_wb friends = page(activity, 0);
        // Popups take the row position and item; change and comment each open an input dialog for
        // that row.
        friends.OnPopupMenuClick(0, rows(activity, 0).get(0), R.id.popup_wb_change);
        input("+79120000009");
        friends.OnPopupMenuClick(0, rows(activity, 0).get(0), R.id.popup_wb_comment);
        input("my brother");
        // Both edits reach storage, and the comment also reaches the page's row.
        ModelItemFilter saved = stored(PhonesWB.ModeTypeValue.MFriendPhone).get(0);
        assertEquals("+79120000009", saved.getName());
        assertEquals("my brother", saved.getComment());
        assertEquals("my brother", rows(activity, 0).get(0).getComment());

        // Delete asks for confirmation before it removes the number.
        friends.OnPopupMenuClick(0, rows(activity, 0).get(0), R.id.popup_wb_delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(stored(PhonesWB.ModeTypeValue.MFriendPhone).isEmpty());
        assertTrue(rows(activity, 0).isEmpty());
    }

    @Test
    public void moveToTheOtherListRefreshesThatPage() {
        w_filters activity = open();
        addNumber(activity, "+79120000001");
        // Moving to the blocked list empties the friend list in storage and shows the number on
        // page 1 without reopening the screen; moving back does the reverse.
        page(activity, 0).OnPopupMenuClick(0, rows(activity, 0).get(0), R.id.popup_wb_send_to_black);
        assertTrue(stored(PhonesWB.ModeTypeValue.MFriendPhone).isEmpty());
        assertEquals("+79120000001", rows(activity, 1).get(0).getName());

        page(activity, 1).OnPopupMenuClick(0, rows(activity, 1).get(0), R.id.popup_wb_send_to_white);
        assertTrue(stored(PhonesWB.ModeTypeValue.MBlockedPhone).isEmpty());
        assertEquals("+79120000001", rows(activity, 0).get(0).getName());
    }

    @Test
    public void selectSeveralAndDeleteThemOrLeaveTheMode() {
        w_filters activity = open();
        addNumber(activity, "+79120000001");
        addNumber(activity, "+79120000002");
        addNumber(activity, "+79120000003");
        f_wb friends = page(activity, 0);
        // The select popup turns on multi-select mode with row 0 selected. Clicking row 2 adds it,
        // so the title counts 2 after four spaces.
        friends.OnPopupMenuClick(0, rows(activity, 0).get(0), R.id.popup_wb_select);
        assertEquals(w_filters.ModeWork.MultiSelectForRemove, activity.getCurrentModeWork());
        friends.OnMediaRecordClick(2, rows(activity, 0).get(2));
        assertEquals("    " + String.format(activity.getString(R.string.selected_for_remove), 2), activity.getTitle().toString());

        // Cancel leaves the mode and clears the selection; a click in normal mode then selects
        // nothing.
        shadowOf(activity).clickMenuItem(R.id.menu_wb_cancel);
        assertEquals(w_filters.ModeWork.Normal, activity.getCurrentModeWork());
        assertEquals(0, friends.getAdapterPage().getSelectedCountRecords());
        friends.OnMediaRecordClick(1, rows(activity, 0).get(1));
        assertEquals(0, friends.getAdapterPage().getSelectedCountRecords());

        friends.OnPopupMenuClick(0, rows(activity, 0).get(0), R.id.popup_wb_select);
        friends.OnMediaRecordClick(2, rows(activity, 0).get(2));
        // With rows 0 and 2 selected, delete keeps only the middle number and returns to normal
        // mode.
        shadowOf(activity).clickMenuItem(R.id.menu_wb_delete);
        List<ModelItemFilter> left = stored(PhonesWB.ModeTypeValue.MFriendPhone);
        assertEquals(1, left.size());
        assertEquals("+79120000002", left.get(0).getName());
        assertEquals(1, rows(activity, 0).size());
        assertEquals(w_filters.ModeWork.Normal, activity.getCurrentModeWork());
    }
}
