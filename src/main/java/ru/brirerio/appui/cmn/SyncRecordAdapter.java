/*
 * Feeds a RecyclerView with call records held in a caller-supplied list, and picks one of four row
 * layouts from each item's record number: negative values mark progress, error and empty
 * placeholder rows. Binding splits into cloud rows (path "__cloud__") and local rows. For local
 * rows the contact for the phone number is looked up once and kept in a concurrent map for later
 * binds. Removing or pushing items renumbers order numbers from the changed index and shifts the
 * remembered play position, and may tell a NumRecordChanged listener that a watched position
 * moved. Selection state lives on the items themselves; in multi-select mode the avatar is
 * replaced by a checkmark or blank image, and popup menu choices on a record's common icon go to
 * the click listener with position and item.
 */
package ru.brirerio.appui.cmn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.brirerio.appui.w_base;
import ru.brirerio.appui.w_one;
import ru.brirerio.cs.ContactAccessor;
import ru.brirerio.cs.SinglePhonesContact;
import ru.brirerio.db.ItemCallRecord;
import ru.brirerio.rmt.call.R;
import ru.brirerio.settings.SettingsManager;
import ru.brirerio.utils.AppDateTime;

// Main list of cloud and local records
public class SyncRecordAdapter extends RecyclerView.Adapter<SyncRecordAdapter.ViewHolderCallRecord> {

    /**
     * Set together with _listenPosition by SetNumRecordChanged and only called from reOrdering.
     */
    private NumRecordChanged _ChangerNum;
    /**
     * Watched position; reOrdering reports only when it is above zero and the changed index is
     * below it, e.g. with 5 watched, removing index 2 reports 4 and pushing at index 0 reports 6.
     */
    private int _listenPosition;
    private Context _context;
    private List<ItemCallRecord> _dataSet;
    /**
     * The false here is replaced in the constructor by the stored setting, which defaults to true.
     */
    private boolean _IsShowCommentForRecord = false;
    private boolean _IsMultiSelectMode = false;
    private RecordSyncClickListListener _ClickListListener;

    /**
     * An empty id means nothing is playing; onBind checks the length before comparing ids.
     */
    private String _CurrentPlayId = "";
    /**
     * Index of the row last marked as playing, so the next setCurrentPlayId(id, pos) can redraw
     * it; removeItem and pushItem shift it to follow the same record.
     */
    private int _LastCurrentPosPlay = 0;

    private ShapeDrawable drawableNotReaded;
    /**
     * Maps a phone number to its resolved contact, filled lazily in onBindViewHolder; nothing in
     * this class removes entries.
     */
    private Map<String,SinglePhonesContact> casheNameCs;

    /**
     * Returned by getItemViewType from an item's record number and used by onCreateViewHolder to
     * choose the layout.
     */
    public static final int VIEW_PROGRESS = 1;
    public static final int VIEW_RECORD = 2;
    public static final int VIEW_TEXT_EMPTY_DATA = 3;
    public static final int VIEW_TEXT_ERROR_LOAD = 4;

    public static final int drawablePlay = R.drawable.record_play;

    /**
     * Ten fallback avatars; cloud rows always use index 0, local rows pick one through the
     * contact's getRndPosForInterval(9).
     */
    public static final int[] defAvatars = new int[]{R.drawable.a1, R.drawable.a2, R.drawable.a3, R.drawable.a4,
            R.drawable.a5, R.drawable.a6, R.drawable.a7, R.drawable.a8, R.drawable.a9, R.drawable.a10};

    public SyncRecordAdapter(Context context, List<ItemCallRecord> dataSet){
        _dataSet = dataSet;
        _context = context;

        // Oval tinted with the app's primary colour, passed to every holder that
        // onCreateViewHolder builds.
        drawableNotReaded = new ShapeDrawable(new OvalShape());
        drawableNotReaded.getPaint().setColor(w_base.getPrimaryColor());

        // Initial capacity 50 with the default load factor of 0.75.
        casheNameCs = new ConcurrentHashMap<>(50, .75f);

        // Comment visibility starts from the stored setting, true when it has never been saved.
        _IsShowCommentForRecord = SettingsManager.getInstance(context)
                        .GetBool("VISIBLE_COMMENT_RECORD",true);
    }

    /**
     * Only stores the id; no row is redrawn, so the caller must notify the rows it needs.
     */
    public void setCurrentPlayId(String id){
        _CurrentPlayId = id;
    }

    /**
     * Redraws the previously playing row so it loses its highlight, then remembers the new index;
     * e.g. moving playback from row 2 to row 7 rebinds row 2 and stores 7, while row 7 itself is
     * not notified here.
     */
    public void setCurrentPlayId(String id, int pos){
        _CurrentPlayId = id;
        notifyItemChanged(_LastCurrentPosPlay);
        _LastCurrentPosPlay = pos;
    }

    /**
     * Unlike controlComments, this does not redraw, so rows already shown keep their comment state
     * until rebound.
     */
    public void setIsShowCommentForRecord(boolean visible){
        _IsShowCommentForRecord = visible;
    }

    /**
     * Leaving multi-select clears every item's selection flag, but nothing is redrawn here.
     */
    public void setMultiSelectMode(boolean on){
        _IsMultiSelectMode = on;
        if (!on)
            unsetAllSelectedRecord();
    }

    /**
     * Swaps the list reference without any notify call; the caller must refresh the view.
     */
    public void initNewData(List<ItemCallRecord> newDataSet){
        _dataSet = newDataSet;
    }

    public int getItemCount() {
        return _dataSet.size();
    }

    public void controlComments(boolean visible){
        _IsShowCommentForRecord = visible;
        notifyDataSetChanged();
    }

    /**
     * Removes, renumbers from pos, then moves the play index; e.g. playing row 5 and removing row
     * 3 leaves the play index at 4, while removing the playing row itself leaves it unchanged.
     */
    public void removeItem(int pos){
        _dataSet.remove(pos);
        reOrdering(pos,false);
        if ((_LastCurrentPosPlay >= 0) && (_LastCurrentPosPlay > pos))
            _LastCurrentPosPlay-=1;

        notifyDataSetChanged();
    }

    /**
     * Inserting at the top shifts every row down by one, so all order numbers are rewritten and
     * the play index grows by one.
     */
    public void pushItem(ItemCallRecord pushItem){
        _dataSet.add(0, pushItem);
        reOrdering(0,true);
        if (_LastCurrentPosPlay >= 0) _LastCurrentPosPlay+=1;
        notifyDataSetChanged();
    }

    public List<ItemCallRecord> getDataSet(){
        return _dataSet;
    }

    /**
     * The listener is told before renumbering; then each item from pos to the end gets order
     * number index + 1, e.g. index 0 becomes 1.
     */
    private void reOrdering(int pos, boolean enter) {
        if ((_ChangerNum != null) && (_listenPosition > 0) && (pos <= _listenPosition - 1))
            _ChangerNum.OnChangeNum(enter ? (_listenPosition + 1) : (_listenPosition - 1));

        for (int p = pos; p < _dataSet.size(); ++p){
            ItemCallRecord curEl = _dataSet.get(p);
            curEl.setOrderNum(p + 1);
            _dataSet.set(p,curEl);
        }
    }

    /**
     * Replaces the item and redraws only that row; order numbers are not recomputed, so the caller
     * keeps the new item's number right.
     */
    public void updateItem(int pos, ItemCallRecord updateItem){
        _dataSet.set(pos,updateItem);
        notifyItemChanged(pos);
    }

    public void updateItem(int pos){
        notifyItemChanged(pos);
    }

    /**
     * Linear search by call id; only the first match is removed, and with no match the list is
     * left as it is.
     */
    public void removeItemSyncRecord(String itemSyncId){
        int pos = 0;
        for (ItemCallRecord item : _dataSet)
            if (item.getIdCall().equals(itemSyncId)) break;
            else pos++;
        // pos equals the list size when no record matched
        if (pos < _dataSet.size())
            removeItem(pos);
    }

    /**
     * Builds a new list of the items flagged as selected, in list order; a null data set gives an
     * empty list.
     */
    public List<ItemCallRecord> getSelectedIdsRecords(){
        List<ItemCallRecord> outList = new ArrayList<>();

        if (_dataSet != null)
            for (ItemCallRecord item : _dataSet){
                if (item.IsSelect())
                    outList.add(item);
            }

        return outList;
    }

    public int getSelectedCountRecords(){
        int count = 0;

        if (_dataSet != null)
            for (ItemCallRecord item : _dataSet){
                if (item.IsSelect())
                    count++;
            }

        return count;
    }

    /**
     * Clears the flags without redrawing; setMultiSelectMode relies on this when multi-select is
     * switched off.
     */
    private void unsetAllSelectedRecord(){
        if (_dataSet != null)
            for (int pos=0;pos<_dataSet.size(); pos++){
                if (_dataSet.get(pos).IsSelect()) {
                    ItemCallRecord item = _dataSet.get(pos);
                    item.setIsSelect(false);
                    _dataSet.set(pos,item);
                }
            }
    }

    /**
     * Clears every flag and then redraws all rows.
     */
    public void DeselectAll(){
        if (_dataSet != null)
            for (int pos=0;pos<_dataSet.size(); pos++) {
                ItemCallRecord item = _dataSet.get(pos);
                item.setIsSelect(false);
                _dataSet.set(pos,item);
            }
        notifyDataSetChanged();
    }

    /**
     * Flags every item and then redraws all rows so the checkmarks appear.
     */
    public void SelectAll(){
        if (_dataSet != null)
            for (int pos=0;pos<_dataSet.size(); pos++) {
                ItemCallRecord item = _dataSet.get(pos);
                item.setIsSelect(true);
                _dataSet.set(pos,item);
            }
        notifyDataSetChanged();
    }

    public void onBindViewHolder(ViewHolderCallRecord holder, final int position) {
        final ItemCallRecord item = _dataSet.get(position);
        final String itemPathFile = item.getPathOnly();

        // CLOUD
        if ((!TextUtils.isEmpty(itemPathFile)) && itemPathFile.equals("__cloud__")){
            holder.onBindCloudData(_context, item, _IsMultiSelectMode);
        }
        else
        {
            // A null phone number gets a "..." placeholder contact that is not cached; otherwise
            // the contact comes from the cache or a lookup.
            SinglePhonesContact csName = null;
            if (item.getPhoneCall() != null) {
                if (casheNameCs.containsKey(item.getPhoneCall())){
                    csName = casheNameCs.get(item.getPhoneCall());
                }
                else{
                    // The first bind for a number queries the contacts, and every later bind of
                    // any row with the same number reuses that result.
                    csName = ContactAccessor.getInstance().GetNameContactForPhone(_context, item.getPhoneCall());
                    casheNameCs.put(item.getPhoneCall(),csName);
                }
            }
            else
                csName = new SinglePhonesContact("...", "...");

            holder.onBind(item, _context, csName, _IsShowCommentForRecord,_IsMultiSelectMode, _CurrentPlayId);
        }

        //CONTEXT
        if ((holder.typeHolderView == VIEW_RECORD) && (_ClickListListener != null)){

            // Each bind sets a new listener on the common icon, replacing the last one and
            // capturing this bind's position and item.
            holder._RecordCommon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu policePopup = new PopupMenu(w_one._instance, view);
                    policePopup.getMenuInflater().inflate(R.menu.clipboard_popup_sync, policePopup.getMenu());
                    policePopup.show();
                    policePopup.setOnMenuItemClickListener(popupClick);
                }
                PopupMenu.OnMenuItemClickListener popupClick = new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The listener is read again at click time because it may be replaced
                        // after binding; the click is always consumed and the listener's result is
                        // not used.
                        if (_ClickListListener != null)
                            _ClickListListener.OnPopupMenuClick(position,item,menuItem.getItemId());
                        return true;
                    }
                };
            });
        }
    }

    /**
     * Any type other than the three placeholders, including VIEW_RECORD, gets the record layout.
     */
    public ViewHolderCallRecord onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView;

        switch (viewType){
            case VIEW_PROGRESS:
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wait_records,parent,false);
                break;
            case VIEW_TEXT_EMPTY_DATA:
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_none_records,parent,false);
                break;
            case VIEW_TEXT_ERROR_LOAD:
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_error_records,parent,false);
                break;
            default:
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sync_record,parent,false);
                break;
        }

        return new ViewHolderCallRecord(rootView,viewType,drawableNotReaded);
    }

    public int getItemViewType(int position) {
        // Record numbers -3, -2 and -1 mark placeholder rows; any other value, including 0, is a
        // real record.
        switch(_dataSet.get(position).getNumRecord()) {
            case -3:
                return VIEW_TEXT_EMPTY_DATA;
            case -2:
                return VIEW_TEXT_ERROR_LOAD;
            case -1:
                return VIEW_PROGRESS;
            default:
                return VIEW_RECORD;
        }
    }

    /**
     * For placeholder types only the type is stored and the view fields stay null, which is why
     * both bind methods return early.
     */
    public static class ViewHolderCallRecord extends RecyclerView.ViewHolder{
        private int typeHolderView = VIEW_RECORD;

        public ViewHolderCallRecord(View itemView, int typeHolder, ShapeDrawable drawableNotRead) {
            super(itemView);

            typeHolderView = typeHolder;
            // Placeholder layouts have no record views, so the lookups and typefaces are skipped.
            if (typeHolderView != VIEW_RECORD) return;

            _RecordName = (TextView) itemView.findViewById(R.id.csName);

            _RecordDate = (TextView) itemView.findViewById(R.id.csTime);
            _RecordDuration = (TextView) itemView.findViewById(R.id.csDuration);
            _RecordType = (TextView) itemView.findViewById(R.id.csType);

            _RecordFavorite = (ImageView) itemView.findViewById(R.id.imageFav);
            _RecordCommon = (ImageView) itemView.findViewById(R.id.imageCommon);
            _RecordPlay = (ImageView) itemView.findViewById(R.id.press_play_btn);

            _RecordSyncPlugin = (TextView) itemView.findViewById(R.id.syncPlugin);
            _RecordComment = (TextView) itemView.findViewById(R.id.csComment);

            _Panel = (CardView) itemView.findViewById(R.id.card_call_record);

            _RecordName.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
            _RecordDate.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
            _RecordDuration.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
            _RecordType.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
            _RecordSyncPlugin.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.italic));
            _RecordComment.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.italic));
        }

        protected TextView _RecordName;

        protected TextView _RecordDate;
        protected TextView _RecordDuration;
        protected TextView _RecordType;

        protected ImageView _RecordFavorite;
        protected ImageView _RecordCommon;
        protected ImageView _RecordPlay;

        protected TextView _RecordSyncPlugin;
        protected TextView _RecordComment;

        protected CardView _Panel;

        /**
         * Cloud rows show fixed text, the favourite off, the first default avatar and no comment;
         * only the date and sync tag come from the item.
         */
        public void onBindCloudData(Context cntx, ItemCallRecord item, boolean multiSelect){
            if (typeHolderView != VIEW_RECORD) return;

            _RecordName.setText(cntx.getString(R.string.load_history));
            // The stored time is in seconds; multiplying by 1000L gives milliseconds in long
            // arithmetic, e.g. 1500000000 becomes 1500000000000 with no int overflow.
            _RecordDate.setText( AppDateTime.parseMsDateToUserFreendly(cntx,item.getTimeCall() * 1000L));
            _RecordDuration.setText("");
            _RecordType.setText("cloud");

            _RecordFavorite.setImageResource(R.drawable.fav_off);

            // In multi-select the common icon is hidden so no popup can be opened, and the play
            // image shows the selection state.
            if (multiSelect){
                _RecordCommon.setVisibility(View.INVISIBLE);
                _Panel.setCardBackgroundColor(Color.WHITE);
                if (item.IsSelect())
                    _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(cntx.getResources(),R.drawable.ic_checkmark));
                else
                    _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(cntx.getResources(),R.drawable.base));
            }
            else{
                _RecordCommon.setVisibility(View.VISIBLE);

                _Panel.setCardBackgroundColor(Color.WHITE);
                _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(cntx.getResources(), defAvatars[0]));
            }

            _RecordComment.setVisibility(View.GONE);
            _RecordSyncPlugin.setText(item.getTagSync());
        }

        /**
         * Fills a local row: name from the resolved contact, date and duration, call type,
         * favourite, avatar or play state, and comment.
         */
        public void onBind(ItemCallRecord item, Context cntx, SinglePhonesContact csName, boolean showComm, boolean multiSelect, String currentPlayId) {
            if (typeHolderView != VIEW_RECORD) return;

            _RecordName.setText(csName.getNameContact());

            _RecordDate.setText(AppDateTime.parseMsDateToUserFreendly(cntx,item.getTimeCall() * 1000L));
            _RecordDuration.setText(AppDateTime.formatDurationToMin(item.getDurationCall()));

            // Any mode other than incoming or outgoing is shown as missed.
            switch (item.getModeCall()){
                case InCall:
                    _RecordType.setText(R.string.str_user_incomig_call);
                    break;
                case OutCall:
                    _RecordType.setText(R.string.str_user_outgoing_call);
                    break;
                default:
                    _RecordType.setText(R.string.str_user_missed_call);
                    break;
            }

            _RecordFavorite.setImageResource( item.isIsFavorite() ? R.drawable.fav_on : R.drawable.fav_off );

            if (multiSelect){
                _RecordCommon.setVisibility(View.INVISIBLE);
                _Panel.setCardBackgroundColor(Color.WHITE);
                if (item.IsSelect())
                    _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(cntx.getResources(),R.drawable.ic_checkmark));
                else
                    _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(cntx.getResources(),R.drawable.base));
            }
            else{
                _RecordCommon.setVisibility(View.VISIBLE);

                // The playing record gets the play icon and a highlight colour; an empty play id
                // never matches.
                if ((currentPlayId.length() > 0) && (item.getIdCall().equals(currentPlayId))){
                    _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(cntx.getResources(), drawablePlay));
                    _Panel.setCardBackgroundColor(w_base.getColorFromIndex(3));
                }
                else
                {
                    _Panel.setCardBackgroundColor(Color.WHITE);

                    // A contact id above zero means a known contact: its photo is used when one
                    // exists, otherwise a default avatar.
                    if (csName.getContactId() > 0) {
                        Bitmap csPhoto = ContactAccessor.getInstance().GetPhotoForContactByContactId(cntx, csName.getContactId());
                        if (csPhoto != null)
                            _RecordPlay.setImageBitmap(csPhoto);
                        else
                            _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(cntx.getResources(), defAvatars[csName.getRndPosForInterval(9)]));
                    }
                    else{
                        _RecordPlay.setImageBitmap(BitmapFactory.decodeResource(cntx.getResources(), defAvatars[csName.getRndPosForInterval(9)]));
                    }
                }
            }

            // The comment is shown only when the setting is on and the text is not empty.
            if (showComm){
                if (item.getCommentRecord().length() == 0)
                    _RecordComment.setVisibility(View.GONE);
                else{
                    _RecordComment.setVisibility(View.VISIBLE);
                    _RecordComment.setText(item.getCommentRecord());
                }
            }
            else
                _RecordComment.setVisibility(View.GONE);

            _RecordSyncPlugin.setText(item.getTagSync());
        }
    }

    public interface NumRecordChanged {
        void OnChangeNum(int newPos);
    }

    /**
     * The listener and its watched position are set together; a position of 0 or less turns
     * notifications off.
     */
    public void SetNumRecordChanged(NumRecordChanged changerNum, int listenPosition){
        _listenPosition = listenPosition;
        this._ChangerNum = changerNum;
    }

    /**
     * menuType receives the id of the chosen item from the clipboard_popup_sync menu.
     */
    public interface RecordSyncClickListListener {
        boolean OnPopupMenuClick(int pos, ItemCallRecord record, int menuType);
    }

    public void SetClickListListener(RecordSyncClickListListener listener){
        _ClickListListener = listener;
    }
}
