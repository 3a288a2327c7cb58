/*
 * Shows white-list or black-list filter entries in a RecyclerView. One shared list of
 * ModelItemFilter serves both as the rows and as the selection state. Rows whose type is 1 use an
 * empty-list placeholder layout; every other row is a record with a name, an optional comment and
 * two icons. The adapter edits the list in place (insert at the top, remove, replace) and notifies
 * RecyclerView, while selection flags live on the models themselves, so multi-select mode and the
 * selection queries just scan the list. Clicks go to a WbClickListListener that is set after
 * construction: the menu icon opens a popup chosen by the white/black flag, and the other icon
 * reports a media click.
 */
package ru.brirerio.appui.cmn;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.brirerio.appui.w_base;
import ru.brirerio.appui.w_one;
import ru.brirerio.rmt.call.R;
import ru.brirerio.utils.ModelItemFilter;

/**
 * Специальный адаптер для вывода в RecyclerView списка записей белого/черного списков
 *
 */
public class WbAdapter extends RecyclerView.Adapter<WbAdapter.ViewHolderWb> {

    /**
     * View type for a normal record row; the holder also stores it to decide whether its child
     * views were looked up.
     */
    public static final int VIEW_RECORD = 1;
    /**
     * View type for the placeholder row, inflated from a separate layout that has none of the
     * record views.
     */
    public static final int VIEW_TEXT_EMPTY_DATA = 2;

    /**
     * Stays null until SetWbListener is called; while it is null, onBindViewHolder attaches no
     * click handlers, so rows bound before that stay unclickable until they are rebound.
     */
    private WbClickListListener _ClickListListener;
    private List<ModelItemFilter> _dataSet;
    private Context _context;
    /**
     * Read at bind time, so a change only shows on rows bound afterwards.
     */
    private boolean _IsMultiSelectMode = false;
    /**
     * Chooses which popup menu resource the record icon opens; it is fixed for the adapter's
     * lifetime.
     */
    private boolean _IsWhite = false;

    public WbAdapter(Context context, List<ModelItemFilter> dataSet, boolean isWhite) {
        this._dataSet = dataSet;
        this._context = context;
        this._IsWhite = isWhite;
    }

    /**
     * Включение/отключение режима множественного выделения
     */
    public void setMultiSelectMode(boolean mode) {
        // No notify call is made here, so the caller must refresh the list for visible rows to
        // switch icons. Leaving the mode clears every selection flag, so entering it again starts
        // with nothing selected.
        _IsMultiSelectMode = mode;
        if (!_IsMultiSelectMode) {
            unsetAllSelectedRecord();
        }
    }

    /**
     * Замещение списка новым
     */
    public void initNewData(List<ModelItemFilter> dataSet) {
        // The new list is held by reference and RecyclerView is not notified; the caller has to
        // refresh the view itself.
        this._dataSet = dataSet;
    }

    @Override
    public int getItemCount() {
        return _dataSet.size();
    }

    /**
     * Удалить элемент в датасете + переупорядочить идекс
     */
    public void removeItem(int position) {
        // position must lie in 0..size-1 or List.remove throws; a full data-set change is
        // signalled so every row is rebound and its click handlers capture the shifted positions.
        this._dataSet.remove(position);
        reOrdering(position, false);
        notifyDataSetChanged();
    }

    /**
     * Добавить елемент в датасет
     */
    public void pushItem(ModelItemFilter newModel) {
        // единственная строка-заглушка удаляется перед добавлением
        if (_dataSet.size() == 1 && _dataSet.get(0).getTypeRow() != 0) {
            _dataSet.clear();
        }
        // New entries go to index 0, so the newest item is shown first.
        this._dataSet.add(0, newModel);
        reOrdering(0, true);
        notifyDataSetChanged();
    }

    public List<ModelItemFilter> getDataSet(){
        return _dataSet;
    }

    /**
     * Переупорядочить индекс
     */
    private void reOrdering(int startOrder, boolean pushItem) {
        for (int i = startOrder; i < _dataSet.size(); i++) {
            ModelItemFilter m = _dataSet.get(i);
            _dataSet.set(i, m);
        }
    }

    /**
     * Replaces the model at an existing position and rebinds only that one row.
     */
    public void updateItem(int position, ModelItemFilter newModel)
    {
        this._dataSet.set(position, newModel);
        notifyItemChanged(position);
    }
    /**
     * Вернуть список записей, которые отмечены как выделенные
     */
    public List<ModelItemFilter> getSelectedIdsRecords() {
        // Returns the selected model objects themselves in list order, or an empty list when
        // nothing is selected or no list is set.
        List<ModelItemFilter> ids = new ArrayList<>();
        if (_dataSet != null) {
            for (ModelItemFilter model :
                    _dataSet) {
                if (model.IsSelect())
                    ids.add(model);
            }
        }
        return ids;
    }

    /**
     * Counts the same selection flags as getSelectedIdsRecords without building a list.
     */
    public int getSelectedCountRecords() {
        int result = 0;
        if (_dataSet != null) {
            for (ModelItemFilter model :
                    _dataSet) {
                if (model.IsSelect())
                    result++;
            }
        }
        return result;
    }


    /**
     * Убрать выделение со всех записей
     */
    private void unsetAllSelectedRecord() {
        if (_dataSet != null) {
            for (int i = 0; i < _dataSet.size(); i++) {
                if (_dataSet.get(i).IsSelect()) {
                    ModelItemFilter modelRecord = _dataSet.get(i);
                    modelRecord.setIsSelect(false);
                    _dataSet.set(i, modelRecord);
                }
            }
        }
    }

    public boolean IsWhite() {
        return _IsWhite;
    }
    /**
     * Класс для бинда данных в каждый отдельный элемент RecView
     */
    public static class ViewHolderWb extends RecyclerView.ViewHolder {

        /**
         * Record-row views; they remain null in a placeholder holder, which is why onBind and
         * onBindViewHolder check the holder type first.
         */
        protected TextView _RecordName;
        protected ImageView _RecordCommon;
        protected ImageView _RecordPlay;
        protected TextView _RecordComment;

        private int typeHolderView = VIEW_RECORD;

        /**
         * typeHolder is the view type passed from onCreateViewHolder; only VIEW_RECORD looks up
         * the child views and applies the card fonts from w_base.
         */
        public ViewHolderWb(View v, int typeHolder) {
            super(v);
            typeHolderView = typeHolder;

            if (typeHolder == VIEW_RECORD) {
                _RecordName = (TextView) v.findViewById(R.id.wbPhone);
                _RecordCommon = (ImageView) v.findViewById(R.id.imageCommon);
                _RecordPlay = (ImageView) v.findViewById(R.id.press_play_btn);
                _RecordComment = (TextView)v.findViewById(R.id.wbComment);

                _RecordName.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
                _RecordComment.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.italic));
            }
        }

        /**
         * Метод, который биндит данные из ModelItemFilter в UI элементы
         *
         * @param model - класс-представитель отдельной записи
         * @param context - контекст приложения
         * @param IsMultiSelectMode - включен ли режим множественного выделения элементов
         *
         */
        public void onBind(ModelItemFilter model, Context context, boolean IsMultiSelectMode, boolean IsWhite) {
            if (typeHolderView ==  VIEW_RECORD)
            {
                _RecordName.setText(model.getName());



                // In multi-select mode the menu icon becomes INVISIBLE rather than GONE, so it
                // keeps its space and the row does not shift; the second icon shows a checkmark
                // for a selected model and the base image otherwise.
                if (IsMultiSelectMode) {
                    _RecordCommon.setVisibility(View.INVISIBLE);
                    _RecordPlay.setVisibility(View.VISIBLE);
                    if (model.IsSelect())
                        _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_checkmark));
                    else
                        _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.base));
                } else {
                    // Outside multi-select the second icon is taken out of the layout entirely.
                    _RecordCommon.setVisibility(View.VISIBLE);
                    _RecordPlay.setVisibility(View.GONE);
                }

                // An empty comment hides the comment line, so the row shows the name only.
                if(model.getComment().length() == 0)
                {
                    _RecordComment.setVisibility(View.GONE);
                }
                else
                {
                    _RecordComment.setVisibility(View.VISIBLE);
                    _RecordComment.setText(model.getComment());
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolderWb holder, final int position) {
        final ModelItemFilter model = _dataSet.get(position);
        // Views are filled first, then the listeners are created anew on every bind, so they
        // capture this row's current position and model.
        holder.onBind(model, _context, _IsMultiSelectMode, _IsWhite);


        if (holder.typeHolderView ==  VIEW_RECORD) {
            if (_ClickListListener != null) {
                holder._RecordCommon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The popup is anchored to the tapped icon, and its menu resource depends
                        // on the adapter-wide white flag.
                        PopupMenu popup = new PopupMenu(w_one._instance, v);
                        MenuInflater inflater = popup.getMenuInflater();

                        //Всплывающее меню с доп функционалом.
                        if(IsWhite()) {
                            inflater.inflate(R.menu.clipboard_popup_wb_white, popup.getMenu());
                        }
                        else
                        {
                            inflater.inflate(R.menu.clipboard_popup_wb_black, popup.getMenu());
                        }
                        popup.show();

                        //инициализация нажатий.
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The listener is checked again at click time; the popup always
                                // reports the click as handled and ignores the listener's boolean
                                // result.
                                if (_ClickListListener != null)
                                    _ClickListListener.OnPopupMenuClick(position, model, item.getItemId());
                                return true;
                            }
                        });
                    }
                });

                holder._RecordPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_ClickListListener != null) {
                            _ClickListListener.OnMediaRecordClick(position, model);
                        }
                    }
                });
            }
        }
    }

    @Override
    public ViewHolderWb onCreateViewHolder(ViewGroup objParent, int itemType) {
        View v;

        // Any type other than VIEW_TEXT_EMPTY_DATA gets the record layout, matching
        // getItemViewType, which returns only the two constants.
        if (itemType != VIEW_TEXT_EMPTY_DATA) {
            v = LayoutInflater.from(objParent.getContext()).inflate(R.layout.item_wb, objParent, false);
        } else {
            v = LayoutInflater.from(objParent.getContext()).inflate(R.layout.item_none_wb, objParent, false);
        }
        ViewHolderWb holder = new ViewHolderWb(v, itemType);
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // строка с типом 1 - заглушка пустого списка
        if (_dataSet.get(position).getTypeRow() != 1) {
            // Any row type other than 1, including 0, is treated as a record.
            return VIEW_RECORD;
        } else {
            return VIEW_TEXT_EMPTY_DATA;
        }
    }

    /**
     * Set this before rows are bound, because handlers are attached only when a listener exists at
     * bind time.
     */
    public void SetWbListener(WbClickListListener listListener) {
        _ClickListListener = listListener;
    }

    /**
     * Класс, описывающий возможные варианты нажатий
     */
    public interface WbClickListListener {
        /**
         * Если нажата иконка в RecView
         *
         * @param position = позиция в списке
         * @param model    = модель
         */
        void OnMediaRecordClick(int position, ModelItemFilter model);

        /**
         * Если нажат элемент в PopupMenu
         *
         * @param position = позиция в списке
         * @param model    = модель
         * @param idItem = ИД элемента
         */
        boolean OnPopupMenuClick(int position, ModelItemFilter model, int idItem);
    }
}
