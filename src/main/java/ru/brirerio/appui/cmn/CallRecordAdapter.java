/*
 * Binds a list of call-record items to RecyclerView cards, choosing a layout per item from a
 * negative marker in its record number (loading, load error, no data) and a full record card for
 * any other value. After each insert or removal the adapter renumbers the items from the changed
 * index, keeping them numbered 1..n. It also tracks which record is playing so that card can be
 * tinted, and caches contact lookups by phone number. Card taps go to a RecordClickListListener,
 * and a NumRecordChanged listener hears when an edit shifts a watched position. The flag setters
 * do not refresh the list, so their effect shows only when rows are next bound.
 */
package ru.brirerio.appui.cmn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.brirerio.appui.w_base;
import ru.brirerio.appui.w_one;
import ru.brirerio.call.OperationRecords;
import ru.brirerio.cs.ContactAccessor;
import ru.brirerio.cs.SinglePhonesContact;
import ru.brirerio.db.ItemCallRecord;
import ru.brirerio.rmt.call.R;
import ru.brirerio.settings.ItemsSettings;
import ru.brirerio.settings.SettingsManager;
import ru.brirerio.utils.AppDateTime;

public class CallRecordAdapter extends RecyclerView.Adapter<CallRecordAdapter.ViewHolderCallRecord> {
    public final static int drawablePlay = R.drawable.record_play;
    /**
     * Ten fallback avatars, used when a contact has no photo or no contact id; onBind picks one
     * through the contact's getRndPosForInterval(9).
     */
    public final static int[] defAvatars = {R.drawable.a1, R.drawable.a2, R.drawable.a3,
            R.drawable.a4, R.drawable.a5, R.drawable.a6, R.drawable.a7, R.drawable.a8,
            R.drawable.a9, R.drawable.a10};
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    public final static int VIEW_PROGRESS = 0x0001;
    public final static int VIEW_RECORD = 0x0002;
    public final static int VIEW_TEXT_EMPTY_DATA = 0x0003;
    public final static int VIEW_TEXT_ERROR_LOAD = 0x0004;
    /**
     * The comment and file-format flags start from settings read in the constructor; all four
     * flags are passed to ViewHolderCallRecord.onBind at each bind.
     */
    private boolean _IsShowCommentForRecord = false;
    private boolean _IsShowTypeFormatRecord = false;
    private boolean _IsMultiSelectMode = false;
    private boolean _IsClickPhone = false;
    /**
     * Id of the record whose card gets the play icon and tinted background; the empty string
     * matches no card because onBind checks the length first.
     */
    private String _CurrentPlayId = "";
    /**
     * Row last passed to setCurrentPlayId(id, position); pushItem and removeItem shift it so it
     * keeps pointing at the same record.
     */
    private int _LastCurrentPosPlay = 0;

    private Context _context;
    private List<ItemCallRecord> _dataSet;
    private NumRecordChanged _ChangerNum;
    /**
     * Watched position for reOrdering: an insert or removal at or above it makes _ChangerNum
     * receive the shifted value.
     */
    private int _listenPosition;
    private RecordClickListListener _ClickListListener;
    /**
     * Filled lazily in onBindViewHolder, keyed by the raw phone string; entries are never removed
     * here.
     */
    private Map<String, SinglePhonesContact> casheNameCs;//Кэш имен по номеру телефона

    /**
     * Shared by every record holder as the background of the new-record strip, painted with the
     * primary colour.
     */
    private ShapeDrawable drawableNotReaded;

    /**
     * The list is held, not copied, so later edits made by the caller to record_list are what the
     * adapter shows; both settings flags default to true when unset.
     */
    public CallRecordAdapter(Context context, List<ItemCallRecord> record_list) {
        this._dataSet = record_list;
        this._context = context;
        drawableNotReaded = new ShapeDrawable(new RectShape());
        drawableNotReaded.getPaint().setColor(w_base.getPrimaryColor());
        casheNameCs = new ConcurrentHashMap<>(50, 0.75f);
        _IsShowCommentForRecord = SettingsManager.getInstance(context).GetBool("VISIBLE_COMMENT_RECORD", true);
        _IsShowTypeFormatRecord = SettingsManager.getInstance(context).GetBool("VISIBLE_EXT_FILE_RECORD", true);
    }

    /**
     * Установить воспроизводимый сейчас pkey записи
     */
    public void setCurrentPlayId(String idCurrentRec) {
        this._CurrentPlayId = idCurrentRec;
    }

    /**
     * ОБработчик для данных по кнопке Play
     */
    public void setCurrentPlayId(String idCurrentRec, int position) {
        this._CurrentPlayId = idCurrentRec;
        notifyItemChanged(_LastCurrentPosPlay);
        this._LastCurrentPosPlay = position;
    }

    public void setIsClickPhone(boolean is_click) {
        _IsClickPhone = is_click;
    }

    public void setIsShowTypeFormatRecord(boolean is_show) {
        _IsShowTypeFormatRecord = is_show;
    }

    public void setIsShowCommentForRecord(boolean is_show) {
        _IsShowCommentForRecord = is_show;
    }

    /**
     * Leaving multi-select clears every selection flag but does not refresh the list.
     */
    public void setMultiSelectMode(boolean is_start) {
        _IsMultiSelectMode = is_start;
        if (!is_start)
            unsetAllSelectedRecord();
    }

    /**
     * Swaps the list without notifying or renumbering; the caller must refresh the view and ensure
     * order numbers are set.
     */
    public void initNewData(List<ItemCallRecord> record_list) {
        _dataSet = record_list;
    }

    @Override
    public int getItemCount() {
        return _dataSet.size();
    }

    /**
     * Renumbers from the removed index and then moves the play row down if it was after the
     * removed one. Example: playing row 4, remove row 1, play row becomes 3. Removing the playing
     * row itself leaves the value unchanged.
     */
    public void removeItem(int position) {
        _dataSet.remove(position);
        reOrdering(position, false);

        if (_LastCurrentPosPlay >= 0 && _LastCurrentPosPlay > position)
            _LastCurrentPosPlay--;

        notifyDataSetChanged();
    }

    /**
     * If idCall is not found, counter ends up equal to size(), and nothing is removed.
     */
    public void removeItem(String idCall) {
        int counter = 0;
        for (ItemCallRecord item : _dataSet) {
            if (item.getIdCall().equals(idCall))
                break;
            counter++;
        }

        if (counter < _dataSet.size())
            removeItem(counter);
    }

    /**
     * Inserts at the top, so every item is renumbered from 1, the play row moves down by one, and
     * any watched position above 0 is reported as one higher.
     */
    public void pushItem(ItemCallRecord itemCall) {
        _dataSet.add(0, itemCall);
        reOrdering(0, true);

        if (_LastCurrentPosPlay >= 0)
            _LastCurrentPosPlay++;

        notifyDataSetChanged();
    }

    /**
     * Получица список всех выбранных в режиме "Множественный выбор"
     * записей
     */
    public List<ItemCallRecord> getSelectedIdsRecords() {
        List<ItemCallRecord> selected_list = new ArrayList<>();
        if (_dataSet != null) {
            for (ItemCallRecord item : _dataSet) {
                if (item.IsSelect())
                    selected_list.add(item);
            }
        }
        return selected_list;
    }

    public int getSelectedCountRecords() {
        int selected_list = 0;
        if (_dataSet != null) {
            for (ItemCallRecord item : _dataSet) {
                if (item.IsSelect())
                    selected_list++;
            }
        }
        return selected_list;
    }

    /**
     * Clears only items that are selected; it runs from setMultiSelectMode without a notify.
     */
    private void unsetAllSelectedRecord() {
        if (_dataSet != null) {
            for (int i = 0; i < _dataSet.size(); i++) {
                if (_dataSet.get(i).IsSelect()) {
                    ItemCallRecord temp_rec = _dataSet.get(i);
                    temp_rec.setIsSelect(false);
                    _dataSet.set(i, temp_rec);
                }
            }
        }
    }

    /**
     * Clears the flag on every item, then redraws all rows.
     */
    public void DeselectAll() {
        if (_dataSet != null) {
            for (int i = 0; i < _dataSet.size(); i++) {
                ItemCallRecord temp_rec = _dataSet.get(i);
                temp_rec.setIsSelect(false);
                _dataSet.set(i, temp_rec);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Marks every item, placeholder rows included, then redraws all rows.
     */
    public void SelectAll() {
        if (_dataSet != null) {
            for (int i = 0; i < _dataSet.size(); i++) {
                ItemCallRecord temp_rec = _dataSet.get(i);
                temp_rec.setIsSelect(true);
                _dataSet.set(i, temp_rec);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Stores the item as given, so its order number must already be right; the id-based overload
     * copies it in for that reason.
     */
    public void updateItem(int position, ItemCallRecord itemCall) {
        _dataSet.set(position, itemCall);
        notifyItemChanged(position);
    }

    public void updateItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Copies the old item's order number into the replacement so the card keeps its number; if no
     * id matches, counter ends at size() and nothing changes.
     */
    public void updateItem(String idCall, ItemCallRecord itemCall) {
        int counter = 0;
        for (ItemCallRecord item : _dataSet) {
            if (item.getIdCall().equals(idCall)) {
                itemCall.setOrderNum(item.getOrderNum());
                break;
            }

            counter++;
        }

        if (counter < _dataSet.size())
            updateItem(counter, itemCall);
    }

    public List<ItemCallRecord> getDataSet() {
        return _dataSet;
    }

    /**
     * Reports the shifted watched position, then numbers each item from the given index as index +
     * 1, leaving earlier items untouched. Example: _listenPosition 5 and removal at 2 gives 2 <=
     * 4, so the listener gets 4; a push at 0 gives 6. A watched position of 0 is never reported,
     * and _listenPosition itself is not changed here.
     */
    private void reOrdering(int position, boolean flag_push) {
        if (_ChangerNum != null) {
            if ((_listenPosition > 0) && (position <= _listenPosition - 1)) {
                _ChangerNum.OnChangeNum(flag_push ? _listenPosition + 1 : _listenPosition - 1);
            }
        }

        for (; position < _dataSet.size(); position++) {
            ItemCallRecord temp_ic = _dataSet.get(position);
            temp_ic.setOrderNum(position + 1);
            _dataSet.set(position, temp_ic);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolderCallRecord holder, int position) {
        final int pos = position;
        final ItemCallRecord item = _dataSet.get(position);    //взяли объект данных
        SinglePhonesContact temp_cs;
        if (item.getPhoneCall() != null) {
            //Следует воспользоваться кэшем с именами
            if (casheNameCs.containsKey(item.getPhoneCall())) {
                temp_cs = casheNameCs.get(item.getPhoneCall());
            } else {
                temp_cs = ContactAccessor.getInstance().GetNameContactForPhone(_context, item.getPhoneCall());
                casheNameCs.put(item.getPhoneCall(), temp_cs);
            }
        } else {
            temp_cs = new SinglePhonesContact("...", "...");
        }

        holder.onBind(item, _context, temp_cs, _IsShowCommentForRecord,
                _IsShowTypeFormatRecord, _IsMultiSelectMode, _CurrentPlayId);

        // Placeholder holders have none of these views, and without a listener no handlers are
        // attached.
        if (holder.typeHolderView == VIEW_RECORD && _ClickListListener != null) {
            holder._RecordFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The favourite flag flips locally and the row is redrawn only when the
                    // listener returns true.
                    if (_ClickListListener.OnFavoriteClick(pos, item.getIdCall(), !item.isIsFavorite())) {
                        //любимая запись
                        item.setIsFavorite(!item.isIsFavorite());
                        _dataSet.set(pos, item);
                        notifyItemChanged(pos);
                    }
                }
            });

            holder._RecordCommon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Создадим меню и покажем
                    PopupMenu popup = new PopupMenu(w_one._instance, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.clipboard_popup, popup.getMenu());

                    //покажем варианты избранно ли оно
                    if (item.isIsFavorite()) {
                        popup.getMenu().removeItem(R.id.popup_in_favorite);
                    } else {
                        popup.getMenu().removeItem(R.id.popup_out_favorite);
                    }

                    //покажем варианты кнопка для старта/стопа
                    if (w_one._instance.getCurrentIdrecordPlay().equals(item.getIdCall())) {
                        popup.getMenu().removeItem(R.id.popup_do_play);
                    } else {
                        popup.getMenu().removeItem(R.id.popup_end_play);
                    }
                    popup.show();//showing popup menu

                    // The handler is attached after show() and always reports the click as
                    // handled.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item1) {
                            if (_ClickListListener != null)
                                _ClickListListener.OnPopupMenuClick(pos, item, item1.getItemId());
                            return true;
                        }
                    });
                }
            });

            holder._RecordPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_ClickListListener != null)
                        _ClickListListener.OnMediaRecordClick(pos, item);
                }
            });

            // Returns the listener's answer so it can consume the long press; with no listener the
            // press is not consumed.
            holder._RecordPlay.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (_ClickListListener != null)
                        return _ClickListListener.OnMediaRecordLongClick(pos, item);

                    return false;
                }
            });

            // The name listener is set only while _IsClickPhone is true and is cleared otherwise,
            // so a recycled holder stops reacting to clicks after the flag is turned off.
            if (_IsClickPhone) {
                holder._RecordName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_ClickListListener != null)
                            _ClickListListener.OnPhoneClick(pos, item);
                    }
                });
            } else
                holder._RecordName.setOnClickListener(null);

        }
    }

    @Override
    public ViewHolderCallRecord onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        switch (viewType) {
            case VIEW_PROGRESS:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_wait_records, parent, false);
                break;
            case VIEW_TEXT_EMPTY_DATA:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_none_records, parent, false);
                break;
            case VIEW_TEXT_ERROR_LOAD:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_error_records, parent, false);
                break;

            default:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_call_record, parent, false);
                break;
        }
        return new ViewHolderCallRecord(itemView, viewType, drawableNotReaded);
    }

    @Override
    public int getItemViewType(int position) {
        int typeView = VIEW_RECORD;

        switch (_dataSet.get(position).getNumRecord()) {
            case -1:
                typeView = VIEW_PROGRESS;
                break;
            case -2:
                typeView = VIEW_TEXT_ERROR_LOAD;
                break;
            case -3:
                typeView = VIEW_TEXT_EMPTY_DATA;
                break;
        }

        return typeView;
    }

    /**
     * Stores the listener together with the position it watches; reOrdering reads both.
     */
    public void SetNumRecordChanged(NumRecordChanged rc, int pos) {
        _listenPosition = pos;
        _ChangerNum = rc;
    }

    public void SetClickListListener(RecordClickListListener cp) {
        _ClickListListener = cp;
    }

    /**
     * Only VIEW_RECORD holders look up child views; for other types every view field stays null,
     * which is why the adapter and onBind test typeHolderView first.
     */
    public static class ViewHolderCallRecord extends RecyclerView.ViewHolder {
        private int typeHolderView = VIEW_RECORD;

        protected LinearLayout _RecordFlagNew;

        protected TextView _RecordName;
        protected TextView _RecordDate;
        protected TextView _RecordDuration;
        protected TextView _RecordType;
        protected ImageView _RecordFavorite;
        protected ImageView _RecordCommon;
        protected ImageView _RecordSync;
        protected ImageView _RecordPlay;
        protected TextView _RecordOrder;
        protected TextView _RecordComment;
        protected TextView _RecordTypeFormat;
        protected CardView _Panel;

        /**
         * The shared ShapeDrawable becomes the background of the new-record strip; main texts get
         * the normal card typeface, and order and comment get italic.
         */
        public ViewHolderCallRecord(View v, int viewType, ShapeDrawable lp) {
            super(v);
            typeHolderView = viewType;
            if (typeHolderView == VIEW_RECORD) {
                _RecordName = (TextView) v.findViewById(R.id.csName);
                _RecordDate = (TextView) v.findViewById(R.id.csTime);
                _RecordDuration = (TextView) v.findViewById(R.id.csDuration);
                _RecordType = (TextView) v.findViewById(R.id.csType);
                _RecordFavorite = (ImageView) v.findViewById(R.id.imageFav);
                _RecordCommon = (ImageView) v.findViewById(R.id.imageCommon);
                _RecordSync = (ImageView) v.findViewById(R.id.imageSync);
                _RecordPlay = (ImageView) v.findViewById(R.id.press_play_btn);
                _RecordOrder = (TextView) v.findViewById(R.id.orderRecord);
                _RecordComment = (TextView) v.findViewById(R.id.csComment);
                _RecordTypeFormat = (TextView) v.findViewById(R.id.typeFormatFile);
                _Panel = (CardView) v.findViewById(R.id.card_call_record);
                _RecordFlagNew = (LinearLayout) v.findViewById(R.id.lp_flag_new);
                _RecordFlagNew.setBackgroundDrawable(lp);

                //ТИПОВ уоктура для текста в плитке
                _RecordName.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
                _RecordDate.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
                _RecordDuration.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
                _RecordType.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
                _RecordTypeFormat.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));

                _RecordOrder.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.italic));
                _RecordComment.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.italic));
            }
        }

        /**
         * item - Просто данные которые обрабатываем
         * _temp_cs - данные по имя контакта, если есть
         */
        public void onBind(ItemCallRecord item, Context context, SinglePhonesContact _temp_cs,
                           boolean _IsShowCommentForRecord,
                           boolean _IsShowTypeFormatRecord,
                           boolean _IsMultiSelectMode, String _CurrentPlayId) {
            if (typeHolderView == VIEW_RECORD) {
                _RecordName.setText(_temp_cs.getNameContact());//тут имя
                _RecordDate.setText(AppDateTime.parseMsDateToUserFreendly(context, (long) item.getTimeCall() * 1000L));
                _RecordDuration.setText(AppDateTime.formatDurationToMin(item.getDurationCall()));
                //тип звонка

                switch (item.getModeCall()) {
                    case OutCall:
                        _RecordType.setText(R.string.str_user_outgoing_call);
                        break;

                    case InCall:
                        _RecordType.setText(R.string.str_user_incomig_call);
                        break;

                    default:
                        _RecordType.setText(R.string.str_user_missed_call);
                        break;
                }

                //рисунок фаворитности
                _RecordFavorite.setImageResource(item.isIsFavorite() ? R.drawable.fav_on : R.drawable.fav_off);
                _RecordFlagNew.setVisibility(item.isIsNew() ? View.VISIBLE : View.INVISIBLE);
                _RecordOrder.setText(String.valueOf(item.getOrderNum()));

                // In multi-select mode the menu icon is hidden and the play button shows a check
                // mark or base image. Otherwise the playing card shows the play icon on colour
                // index 3, and the rest show a contact photo or a fallback avatar.
                if (_IsMultiSelectMode) {
                    _RecordCommon.setVisibility(View.INVISIBLE);
                    _Panel.setCardBackgroundColor(Color.WHITE);
                    if (item.IsSelect()) {
                        _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_checkmark));
                    } else {
                        _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.base));
                    }
                } else {
                    _RecordCommon.setVisibility(View.VISIBLE);
                    // Checking the length first keeps an empty id from matching a record whose id
                    // is empty.
                    if (_CurrentPlayId.length() > 0 && item.getIdCall().equals(_CurrentPlayId)) {
                        _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.record_play));
                        _Panel.setCardBackgroundColor(w_base.getColorFromIndex(3));
                    } else {
                        _Panel.setCardBackgroundColor(Color.WHITE);
                        // A contact id above 0 means the number resolved to a contact; its photo
                        // is fetched at each bind without caching.
                        if (_temp_cs.getContactId() > 0) {
                            Bitmap _temp_contact_bm = ContactAccessor.getInstance()
                                    .GetPhotoForContactByContactId(context, _temp_cs.getContactId());

                            if (_temp_contact_bm != null)
                                _RecordPlay.setImageBitmap(_temp_contact_bm);
                            else
                                _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                                        defAvatars[_temp_cs.getRndPosForInterval(9)]));
                        } else {
                            _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                                    defAvatars[_temp_cs.getRndPosForInterval(9)]));
                        }
                    }
                }

                //Коммментарий если надо показываем
                if (_IsShowCommentForRecord) {
                    // An empty comment hides the view, so no blank line takes up room on the card.
                    if (item.getCommentRecord().length() == 0) {
                        _RecordComment.setVisibility(View.GONE);
                    } else {
                        _RecordComment.setVisibility(View.VISIBLE);
                        _RecordComment.setText(item.getCommentRecord());
                    }
                } else {
                    _RecordComment.setVisibility(View.GONE);
                }

                //Формат файла если надо показываем
                if (_IsShowTypeFormatRecord) {
                    // The format index selects both the label and its colour, so OUTS_EXT and
                    // OUTS_EXT_COLOR must share the same order and length.
                    int index_ext = OperationRecords.getIndexAudioFile(item.getTypeFormat());
                    _RecordTypeFormat.setVisibility(View.VISIBLE);
                    _RecordTypeFormat.setText(ItemsSettings.OUTS_EXT[index_ext]);
                    _RecordTypeFormat.setTextColor(ContextCompat.getColor(context, ItemsSettings.OUTS_EXT_COLOR[index_ext]));
                } else {
                    _RecordTypeFormat.setVisibility(View.GONE);
                }

                //уведомление о том что запись выложена
                if (item.getTimeSync() > 0) {
                    _RecordSync.setVisibility(View.VISIBLE);
                } else {
                    _RecordSync.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    //Интерфейс для слушалки изменений позиции в списке
    public interface NumRecordChanged {
        /**
         * Receives the watched position after an insert (+1) or removal (-1) at or above it.
         */
        void OnChangeNum(int position);
    }

    //Интерфейс для слушалки кликов на записи
    public interface RecordClickListListener {
        /**
         * OnFavoriteClick returns whether the adapter should flip the flag locally;
         * OnMediaRecordLongClick's result decides whether the long press is consumed, and
         * OnPopupMenuClick's result is not used here.
         */
        boolean OnFavoriteClick(int position, String idRec, boolean is_favorite);

        void OnMediaRecordClick(int position, ItemCallRecord item);//клик на кнопку воспроизведения

        boolean OnMediaRecordLongClick(int position, ItemCallRecord item);//Долгое нажатие на кнопку воспроизведения

        void OnPhoneClick(int position, ItemCallRecord item); //Щлелчок по номеру телефона

        boolean OnPopupMenuClick(int position, ItemCallRecord item, int id_menu);
    }
}
