/*
 * Shows one of two stored phone lists in a RecyclerView and lets the user edit, comment, delete,
 * select or move rows through a popup menu. In white mode the list is the friend phones, otherwise
 * the blocked phones. Each resume reads the list from StoragePhonesWB, then either builds the
 * WbAdapter or hands the existing one the new data. Each write opens storage in read-write mode,
 * writes, closes it, and changes the adapter row only when the write succeeded. The hosting
 * activity must be a w_filters, because messages, multi-select mode, the title and the refresh of
 * the other list all go through casts to it.
 */
package ru.brirerio.appui;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import ru.brirerio.appui.cmn.WbAdapter;
import ru.brirerio.db.PhonesWB;
import ru.brirerio.db.StoragePhonesWB;
import ru.brirerio.log.Loger;
import ru.brirerio.rmt.call.R;
import ru.brirerio.utils.ModelItemFilter;
import ru.brirerio.utils.Utils;

public class f_wb extends Fragment implements WbAdapter.WbClickListListener {

    /**
     * True selects MFriendPhone records and false selects MBlockedPhone records; onCreate
     * overwrites it from the fragment arguments.
     */
    private boolean _white = false;
    /**
     * Stays null until the first refreshData, and is kept when the view is rebuilt so onCreateView
     * can attach it again.
     */
    private WbAdapter _adapter;

    /**
     * Stores the mode under the key "white_black", which onCreate reads back; fragment arguments
     * are kept when the system recreates the fragment.
     */
    public static f_wb newInstance(boolean isWhiteMode) {
        f_wb fragment = new f_wb();
        Bundle args = new Bundle();
        args.putBoolean("white_black", isWhiteMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created without arguments falls back to white mode.
        _white = (getArguments() != null) ? getArguments().getBoolean("white_black") : true;
    }

    private RecyclerView _list;
    private RecyclerView.LayoutManager _layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_wb, container, false);
        _list = (RecyclerView) view.findViewById(R.id.list_wb);
        _layoutManager = new LinearLayoutManager(getActivity());
        _list.setLayoutManager(_layoutManager);
        // a view made again for this fragment shows the adapter it already has
        _list.setAdapter(_adapter);
        Loger.ToLogDebug("onCreateView: " + _white);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Loger.ToLogDebug("onActivityCreated: " + _white);
    }

    @Override
    public void onResume() {
        super.onResume();
        Loger.ToLogDebug("onResume: " + _white);
        // Reloads on every resume, so the rows match storage each time the fragment comes back to
        // the front.
        refreshData();
    }

    /**
     * Precondition: onCreateView has already run, because the first call sets the adapter on
     * _list.
     */
    public void refreshData(){
        StoragePhonesWB storage = StoragePhonesWB.get(getActivity());
        List<ModelItemFilter> data = storage.getStorage().getList(
                _white ? PhonesWB.ModeTypeValue.MFriendPhone : PhonesWB.ModeTypeValue.MBlockedPhone
        );
        // An empty or null result becomes a one-element list holding a row of type 1 with an empty
        // name. For example, an empty friend list reaches the adapter as one placeholder row,
        // never as zero rows.
        if (data == null || data.size() <= 0) {
            if (data == null) {
                data = new ArrayList<>();
            }
            // placeholder row shown when the list is empty
            ModelItemFilter msg = new ModelItemFilter("");
            msg.setTypeRow((byte) 1);
            data.add(msg);
        }
        // Storage is closed before the adapter is touched, because all data has already been
        // copied into the list.
        storage.close();
        // The first call builds the adapter with the mode and registers this fragment as its click
        // listener. Later calls only swap the data, so the listener stays in place.
        if (_adapter == null) {
            _adapter = new WbAdapter(getActivity(), data, _white);
            _adapter.SetWbListener(this);
            _list.setAdapter(_adapter);
        } else {
            _adapter.initNewData(data);
        }
        _adapter.notifyDataSetChanged();
    }

    /*****************************************************************************
     * События
     **/
    @Override
    public boolean OnPopupMenuClick(final int aPosRecord, final ModelItemFilter aCallRecord, int menuId) {
        // aPosRecord is the adapter position and aCallRecord is that row's model. Both are final
        // because the dialog callbacks capture them and run later. Every menu id, including ones
        // not handled here, returns true.
        switch (menuId) {
            case R.id.popup_wb_change: {
                // The input is prefilled with the current number and, on confirm, is written to
                // the record's "value_phone" column by its id.
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.change_phone)
                        .negativeText(R.string.txt_cancel)
                        .inputType(InputType.TYPE_CLASS_PHONE)
                        .input(getString(R.string.enter_phone), aCallRecord.getName(), new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                // Opens storage in WriteAndRead mode because this path writes;
                                // refreshData only reads and uses the default mode.
                                StoragePhonesWB storage = StoragePhonesWB.get(getActivity(), Utils.ModeWorkStorage.WriteAndRead);
                                PhonesWB dbStorage = storage.getStorage();
                                ContentValues valToUpdate = new ContentValues();
                                valToUpdate.put("value_phone", String.valueOf(input));
                                boolean update = dbStorage.UpdateRecords(aCallRecord.getIdItem(), valToUpdate);
                                storage.close();
                                // The in-memory row changes only after the database update
                                // succeeds, so the list never shows a value that was not saved.
                                if (update) {
                                    aCallRecord.setName(String.valueOf(input));  //обновляем значение в списке
                                    _adapter.updateItem(aPosRecord, aCallRecord);
                                } else {
                                    ((w_filters) getActivity()).showTextMessage(getString(R.string.fail_oper_bd));
                                }
                            }
                        }).show();
            }
            break;
            case R.id.popup_wb_comment: {
                // Shows the number as the dialog text and prefills the current comment; the
                // confirmed text goes to the "comerc_phone" column.
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.txt_add_comment)
                        .negativeText(R.string.txt_cancel)
                        .content(aCallRecord.getName())
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input(getString(R.string.enter_comment), aCallRecord.getComment(), new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                StoragePhonesWB storage = StoragePhonesWB.get(getActivity(), Utils.ModeWorkStorage.WriteAndRead);
                                PhonesWB dbStorage = storage.getStorage();

                                ContentValues valToUpdate = new ContentValues();
                                valToUpdate.put("comerc_phone", String.valueOf(input));
                                boolean update = dbStorage.UpdateRecords(aCallRecord.getIdItem(), valToUpdate);
                                storage.close();
                                if (update) {
                                    aCallRecord.setComment(String.valueOf(input));
                                    _adapter.updateItem(aPosRecord, aCallRecord);
                                } else {
                                    ((w_filters) getActivity()).showTextMessage(getString(R.string.fail_oper_bd));
                                }
                            }
                        }).show();
            }
            break;
            case R.id.popup_wb_delete: {
                // Storage is opened only from the positive button; the negative button just closes
                // the dialog.
                new MaterialDialog.Builder(getActivity())
                        .content(String.format(getString(R.string.txt_delete_parameter), aCallRecord.getName()))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                StoragePhonesWB storage = StoragePhonesWB.get(getActivity(), Utils.ModeWorkStorage.WriteAndRead);
                                PhonesWB dbStorage = storage.getStorage();
                                // Deletes by the record's id; on success the row at aPosRecord is
                                // removed from the adapter.
                                boolean delete = dbStorage.DeleteForIndex(aCallRecord.getIdItem());
                                storage.close();
                                if (delete) {
                                    _adapter.removeItem(aPosRecord);
                                } else {
                                    ((w_filters) getActivity()).showTextMessage(getString(R.string.fail_oper_bd));
                                }
                            }
                        }).positiveText(R.string.text_yes).negativeText(R.string.text_no)
                        .show();
            }
            break;
            case R.id.popup_wb_select: {
                ((w_filters) getActivity()).setMultiMode();
                // Switches the host and the adapter into multi-select, then toggles this row so
                // the row that opened the menu becomes the first selected.
                _adapter.setMultiSelectMode(true);
                _adapter.notifyDataSetChanged();
                setSelectItem(aPosRecord, aCallRecord);
            }
            break;
            case R.id.popup_wb_send_to_black: {
                StoragePhonesWB storage = StoragePhonesWB.get(getActivity(), Utils.ModeWorkStorage.WriteAndRead);
                PhonesWB dbStorage = storage.getStorage();
                // Changes the record's type from friend to blocked, so it leaves this list. On
                // success the host refreshes its other page, with argument 1 here and 0 in the
                // opposite move.
                boolean delete = dbStorage.UpdateRecords(aCallRecord.getIdItem(),
                                                         PhonesWB.ModeTypeValue.MFriendPhone,
                                                         PhonesWB.ModeTypeValue.MBlockedPhone);
                storage.close();
                if (delete) {
                    _adapter.removeItem(aPosRecord);
                    ((w_filters) getActivity()).refreshNeighbor(1);
                } else {
                    ((w_filters) getActivity()).showTextMessage(getString(R.string.fail_oper_bd));
                }
            }
            break;
            case R.id.popup_wb_send_to_white: {
                StoragePhonesWB storage = StoragePhonesWB.get(getActivity(), Utils.ModeWorkStorage.WriteAndRead);
                PhonesWB dbStorage = storage.getStorage();
                // The reverse move, from blocked to friend, following the same remove-then-refresh
                // steps.
                boolean delete = dbStorage.UpdateRecords(aCallRecord.getIdItem(),
                                                         PhonesWB.ModeTypeValue.MBlockedPhone,
                                                         PhonesWB.ModeTypeValue.MFriendPhone);
                storage.close();
                if (delete) {
                    _adapter.removeItem(aPosRecord);
                    ((w_filters) getActivity()).refreshNeighbor(0);
                } else {
                    ((w_filters) getActivity()).showTextMessage(getString(R.string.fail_oper_bd));
                }
            }
            break;
        }
        return true;
    }

    //выключить режим выделения
    public void SetNormalMode() {
        // Does nothing before the first refreshData, when there is no adapter yet.
        Loger.ToLogDebug("SetNormalMode: " + _white);
        if (_adapter != null) {
            _adapter.setMultiSelectMode(false);
            _adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null until refreshData has built the adapter.
     */
    public WbAdapter getAdapterPage() {
        return _adapter;
    }

    @Override
    public void OnMediaRecordClick(int aPosRecord, ModelItemFilter aPhRecord) {
        // Row taps act only while the host is in MultiSelectForRemove mode; every other mode
        // ignores them.
        switch (((w_filters) getActivity()).getCurrentModeWork()) {
            case MultiSelectForRemove:
                setSelectItem(aPosRecord, aPhRecord);
                break;
            default:
        }
    }

    //установить выделение записи для ее дальнейшего удаления
    private void setSelectItem(int aPosRecord, ModelItemFilter aPhRecord) {
        // Toggles the flag and redraws the row. The title then shows the adapter's selected count
        // formatted into selected_for_remove, with four leading spaces.
        aPhRecord.setIsSelect(!aPhRecord.IsSelect());
        _adapter.updateItem(aPosRecord, aPhRecord);
        ((w_filters) getActivity())
                .setTitle("    " + String.format(getString(R.string.selected_for_remove), _adapter.getSelectedCountRecords()));
    }
}
