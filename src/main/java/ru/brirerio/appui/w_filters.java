/*
 * Shows two pages of numbers in a tabbed pager, friends on page 0 and blocked on page 1, and keeps
 * a mode that switches the menu between adding and deleting. The add dialog stores a number in
 * StoragePhonesWB under the current page's mode and pushes it onto that page's list. In delete
 * mode the selected numbers of the current page are removed and the page reloads. Page fragments
 * call back through setMultiMode, refreshNeighbor and showTextMessage. Back and Cancel leave
 * delete mode before the screen can close.
 */
package ru.brirerio.appui;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.brirerio.appui.cmn.ViewPagerAdapterWB;
import ru.brirerio.db.PhonesWB;
import ru.brirerio.db.StoragePhonesWB;
import ru.brirerio.rmt.call.R;
import ru.brirerio.utils.ModelItemFilter;
import ru.brirerio.utils.Utils;

/**
 * The friends list (page 0) and the blocked list (page 1) of numbers.
 */
public class w_filters extends w_base {

    private ViewPager pager;
    private ViewPagerAdapterWB pagerAdapter;
    /**
     * Decides both which menu items are visible and what Back does; it starts as Normal.
     */
    private ModeWork currentModeWork = ModeWork.Normal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w_filters);
        Toolbar toolbar = findViewById(R.id.materialup_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_filters);

        pager = findViewById(R.id.pager_wb);
        pagerAdapter = new ViewPagerAdapterWB(getSupportFragmentManager());
        // The order of the titles fixes the page indexes that currentPageMode and refreshNeighbor
        // rely on.
        pagerAdapter.addTitles(getString(R.string.friends_list), getString(R.string.blocked_list));
        pager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.tabs_wb)).setupWithViewPager(pager);
    }

    public ModeWork getCurrentModeWork() {
        return currentModeWork;
    }

    /**
     * The menu then deletes the selected numbers of the current page.
     */
    public void setMultiMode() {
        currentModeWork = ModeWork.MultiSelectForRemove;
        // Makes the menu run onPrepareOptionsMenu again, which shows Delete and Cancel in place of
        // Add.
        invalidateOptionsMenu();
    }

    private void setNormalMode() {
        currentModeWork = ModeWork.Normal;
        // The page is told to leave its own selection mode too; unlike refreshNeighbor, this
        // assumes the current page's fragment exists.
        currentPage().SetNormalMode();
        setTitle(R.string.title_filters);
        invalidateOptionsMenu();
    }

    /**
     * Reloads that page, when it is shown.
     */
    public void refreshNeighbor(int aPage) {
        // getRegisteredFragment gives null for a page the adapter has not created, so such a page
        // is skipped.
        f_wb page = (f_wb) pagerAdapter.getRegisteredFragment(aPage);
        if (page != null)
            page.refreshData();
    }

    public void showTextMessage(String aText) {
        Snackbar.make((CoordinatorLayout) findViewById(R.id.materialup_coordinatorlayout), aText, Snackbar.LENGTH_LONG).show();
    }

    private f_wb currentPage() {
        return (f_wb) pagerAdapter.getRegisteredFragment(pager.getCurrentItem());
    }

    private PhonesWB.ModeTypeValue currentPageMode() {
        // Any page other than 0 counts as the blocked list.
        return pager.getCurrentItem() == 0 ? PhonesWB.ModeTypeValue.MFriendPhone : PhonesWB.ModeTypeValue.MBlockedPhone;
    }

    private void addNumber(String aNumber) {
        StoragePhonesWB storage = StoragePhonesWB.get(this, Utils.ModeWorkStorage.WriteAndRead);
        // The id of the new row; a value of 0 or less is taken as a failure.
        long id = storage.getStorage().AddItem(aNumber, currentPageMode());
        storage.close();
        if (id > 0) {
            ModelItemFilter model = new ModelItemFilter(aNumber);
            // The id is narrowed to int for the model, so it must fit in an int.
            model.setIdItem((int) id);
            currentPage().getAdapterPage().pushItem(model);
        } else {
            showTextMessage(getString(R.string.fail_oper_bd));
        }
    }

    private void deleteSelected() {
        StoragePhonesWB storage = StoragePhonesWB.get(this, Utils.ModeWorkStorage.WriteAndRead);
        // The storage stays open for the whole loop and closes once, after all selected rows are
        // deleted.
        for (ModelItemFilter model : currentPage().getAdapterPage().getSelectedIdsRecords())
            storage.getStorage().DeleteForIndex(model.getIdItem());
        storage.close();
        // Mode returns to Normal first, then the current page reloads its data.
        setNormalMode();
        currentPage().refreshData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.w_filters, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Add shows only in Normal mode; Delete and Cancel show only while selecting.
        boolean isMulti = currentModeWork == ModeWork.MultiSelectForRemove;
        menu.findItem(R.id.menu_wb_add).setVisible(!isMulti);
        menu.findItem(R.id.menu_wb_delete).setVisible(isMulti);
        menu.findItem(R.id.menu_wb_cancel).setVisible(isMulti);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // In delete mode Back only cancels the selection, and the screen stays open.
        if (currentModeWork == ModeWork.MultiSelectForRemove)
            setNormalMode();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow follows the same rule as Back.
                onBackPressed();
                return true;
            case R.id.menu_wb_add:
                new MaterialDialog.Builder(this)
                        .title(R.string.add_phone)
                        .negativeText(R.string.txt_cancel)
                        .inputType(InputType.TYPE_CLASS_PHONE)
                        .input(getString(R.string.enter_phone), "", false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                addNumber(input.toString());
                            }
                        }).show();
                return true;
            case R.id.menu_wb_delete:
                deleteSelected();
                return true;
            case R.id.menu_wb_cancel:
                setNormalMode();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public enum ModeWork {
        Normal,
        MultiSelectForRemove
    }
}
