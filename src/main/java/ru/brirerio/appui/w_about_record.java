/*
 * Shows the details of one recorded call and lets the user play it, mark or unmark it as favorite,
 * comment on it, delete it or open its file in another app. onCreate loads the record by id, from
 * saved state or the launching intent, through a read-only StorageCalls and wires the play button.
 * onResume sets the title, clears the call's notification and fills the cards through InitUI. Each
 * menu action opens storage for writing, changes one column and mirrors the result into
 * _itemCallRecord. Playback uses one MediaPlayer field that is created on the first tap, polled
 * every 500 ms by a Handler to move the seek bar, and released in onPause with its position kept
 * so the next start resumes from there.
 */
package ru.brirerio.appui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.brirerio.app.NotificationManagerMb;
import ru.brirerio.appui.cmn.CallRecordAdapter;
import ru.brirerio.call.EnumModeCall;
import ru.brirerio.call.OperationRecords;
import ru.brirerio.cs.ContactAccessor;
import ru.brirerio.cs.SinglePhonesContact;
import ru.brirerio.db.ItemCallRecord;
import ru.brirerio.db.StorageCalls;
import ru.brirerio.log.Loger;
import ru.brirerio.rmt.call.R;
import ru.brirerio.utils.AppDateTime;
import ru.brirerio.utils.AppFileIO;
import ru.brirerio.utils.Utils;

/**
 * The activity is its own seek bar listener, so beforePlayUi and updateProgressRecord can register
 * this instance directly.
 */
public class w_about_record extends w_base implements SeekBar.OnSeekBarChangeListener{

    /**
     * Key used both for the launching intent extra and for the saved-state bundle entry that hold
     * the call id.
     */
    public static final String EXTRA_ID_RECORD_FOR_VIEW = "EXTRA_ID_RECORD_FOR_VIEW";

    /**
     * Record on screen; stays null when the id is empty, storage cannot start or no row matches,
     * and every menu action and playback path checks it first.
     */
    private ItemCallRecord _itemCallRecord;
    /**
     * Playback position in milliseconds, captured when the player is closed or restored from
     * "MEDIA_PROGRESS"; startMediaPlayer seeks to it and then resets it to 0, so zero means start
     * from the beginning.
     */
    private int _lastPositionMedia = 0;

    /**
     * Cached in onCreateOptionsMenu so changeMenuItems can switch icons and visibility later; null
     * until the menu has been created.
     */
    private MenuItem menuAddFavorite;
    private MenuItem menuDelFavorite;
    private MenuItem menuComment;
    private MenuItem menuRemove;

    private ImageView playButton;
    private TextView stateSeek;
    private SeekBar playSeek;

    /**
     * Null means no prepared player exists; pauseCurrentRecord uses that to decide whether a tap
     * creates a new player or toggles the current one.
     */
    private MediaPlayer mediaPlayerRecord = null;
    /**
     * Created with the activity on the main thread, so the monitor runnables it posts run on the
     * UI thread and can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Remembers whether audio was playing when a drag began, so onStopTrackingTouch resumes
     * playback only in that case.
     */
    private boolean IsPlayingBeforeTouchTrack = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is neither stored nor read, so the screen keeps showing the record chosen
        // at creation.
        Loger.ToLogDebug("onNewIntent w_about_record!");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w_about_record);

        // Get a support ActionBar corresponding to this toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.materialup_toolbar);
        // The navigation arrow goes through onBackPressed, the same path as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Set the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolbar);
        // Enabling home-as-up produces android.R.id.home clicks, which onOptionsItemSelected also
        // turns into onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Saved state takes priority: after recreation both the position and the id come from the
        // bundle; on a fresh start the position is 0 and the id comes from the intent extra.
        _lastPositionMedia = savedInstanceState!=null? savedInstanceState.getInt("MEDIA_PROGRESS"):0;
        String idCallDetailUri = savedInstanceState != null ? savedInstanceState.getString(EXTRA_ID_RECORD_FOR_VIEW) : getIntent().getStringExtra(EXTRA_ID_RECORD_FOR_VIEW);

        // The empty-string test matters because onSaveInstanceState writes "" when no record was
        // loaded, so a recreated screen stays in the error state instead of querying storage.
        if (idCallDetailUri != null && !idCallDetailUri.equals("")) {
            Loger.ToLogDebug("onCreate w_about_record: " + idCallDetailUri);
            // Storage is opened read-only and closed right after, so _itemCallRecord is an
            // in-memory snapshot that later actions update by hand.
            StorageCalls bd = new StorageCalls(this, Utils.ModeWorkStorage.OnlyRead);
            // If IntWork fails, the record stays null and onResume shows the error dialog instead
            // of the cards.
            if(bd.IntWork())
                _itemCallRecord = bd.GetTableCalls().GetCallFromIdCall(idCallDetailUri);
            bd.CloseBd();
        }
        // Enter animation; onPause plays the matching exit animation.
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        // Runs before onResume fills the cards; it only needs the record for the total-duration
        // label and skips that label when the record is null.
        InitForPlay();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_itemCallRecord != null) {

            // Any mode other than InCall is titled as an outgoing call.
            setTitle((_itemCallRecord.getModeCall() == EnumModeCall.ModeCall.InCall) ? R.string.full_inc_call : R.string.full_out_call);
            // The call time is stored in seconds and converted to milliseconds with a long
            // literal, so values such as 1,500,000,000 seconds do not overflow int when multiplied
            // by 1000.
            getSupportActionBar().setSubtitle(AppDateTime.parseMsDateToUserFreendly(this, _itemCallRecord.getTimeCall() * 1000L));
            // СБРОСиТЬ УВЕДОМЛЕНИЕ
            NotificationManagerMb.getInstance(this).CloseNotiryForIdCall(_itemCallRecord.getIdCall());

            // Runs on every resume, redrawing all cards from the in-memory record.
            InitUI();
        } else {
            // Error path for a missing record: the title and a dialog explain it, and the menu
            // hides the favorite items.
            setTitle("Error get info for record!");
            new MaterialDialog.Builder(this).title(R.string.app_name).content(R.string.fail_get_record_info).show();
        }

    }

    /**
     * Fills the contact card, the recording-settings card and the file card, then wires the button
     * that opens the file in another app.
     */
    private void InitUI() {
        // Нарисуем эту запись
        SinglePhonesContact contact = ContactAccessor.getInstance().GetNameContactForPhone(this, _itemCallRecord.getPhoneCall());
        TextView nameCont = (TextView) findViewById(R.id.csName);
        TextView phoneCont = (TextView) findViewById(R.id.csPhone);
        TextView duration = (TextView) findViewById(R.id.csDur);

        nameCont.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
        phoneCont.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
        duration.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));

        // When the looked-up name equals the number, no contact matched, so the number is shown
        // once and the phone line is hidden.
        if (contact.getNameContact().equals(contact.getPhonesContact())) {
            nameCont.setText(contact.getNameContact());
            phoneCont.setVisibility(View.GONE);
        } else {
            nameCont.setText(contact.getNameContact());
            phoneCont.setVisibility(View.VISIBLE);
            phoneCont.setText(contact.getPhonesContact());
        }
        duration.setText(AppDateTime.formatDurationToMin(_itemCallRecord.getDurationCall()));
        ImageView avatar = (ImageView) findViewById(R.id.ava_cs);

        // A positive contact id means a real contact; its photo is tried first, and both a missing
        // photo and an unknown contact fall back to a default avatar picked by
        // getRndPosForInterval(9).
        if (contact.getContactId() > 0) {
            Bitmap bmp = ContactAccessor.getInstance().GetPhotoForContactByContactId(this, contact.getContactId());
            if (bmp != null)
                avatar.setImageBitmap(bmp);
            else
                avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), CallRecordAdapter.defAvatars[contact.getRndPosForInterval(9)]));
        } else
            avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), CallRecordAdapter.defAvatars[contact.getRndPosForInterval(9)]));

        // Set views for style font
        ((TextView)findViewById(R.id.textView1)).setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.bold));
        ((TextView)findViewById(R.id.textView2)).setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.bold));
        ((TextView)findViewById(R.id.textView3)).setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.bold));
        ((TextView)findViewById(R.id.textView4)).setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.bold));
        ((TextView)findViewById(R.id.textView5)).setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.bold));
        ((TextView)findViewById(R.id.textView6)).setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.bold));
        ((TextView)findViewById(R.id.textView7)).setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.bold));
        ((TextView)findViewById(R.id.textView8)).setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.bold));

        // Slot order here matches the rows of rs and rs_value and the comma positions in the
        // record's settings string: channels, source, bitrate, frequency, codec, output format.
        TextView sourceValues[] = new TextView[6];
        sourceValues[0] = (TextView)findViewById(R.id.value_chan);
        sourceValues[1] = (TextView)findViewById(R.id.value_source);
        sourceValues[2] = (TextView)findViewById(R.id.value_bitrate);
        sourceValues[3] = (TextView)findViewById(R.id.value_freq);
        sourceValues[4] = (TextView)findViewById(R.id.value_codec);
        sourceValues[5] = (TextView)findViewById(R.id.value_out);

        TextView value_fp = (TextView)findViewById(R.id.value_fp);
        TextView value_fz = (TextView)findViewById(R.id.value_fz);
        TextView value_final_out = (TextView)findViewById(R.id.value_final_out);

        for (TextView itv: sourceValues)
            itv.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
        value_fp.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
        value_fz.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));
        value_final_out.setTypeface(w_base.getCardTextStyle(w_base.TypeTextStyle.normal));

        // Получим все натройки записи
        String[] settings = _itemCallRecord.getSettingsRecord().split(",");
        // settings holds one integer per slot in that order, with an optional seventh entry used
        // below as quality; rs holds the display labels for each slot.
        String rs[][] = {getResources().getStringArray(R.array.rec_chanels),
                getResources().getStringArray(R.array.set_rec_source),
                getResources().getStringArray(R.array.rec_bitrate),
                getResources().getStringArray(R.array.set_rec_freq),
                Utils.generateSupportCodec(getString(R.string.txt_default)).split(","),
                Utils.generateSupportOF(getString(R.string.txt_default)).split(",")
        };

        // Parallel to rs: the label at rs[i][k] belongs to the value at rs_value[i][k]; the codec
        // and output-format lists come from the same Utils generators as the labels, called with
        // -1 instead of the default text.
        String rs_value[][] = {getResources().getStringArray(R.array.rec_chanels_value),
                getResources().getStringArray(R.array.set_rec_source_values),
                getResources().getStringArray(R.array.rec_bitrate_values),
                getResources().getStringArray(R.array.set_rec_freq_values),
                Utils.generateSupportCodec(-1).split(","),
                Utils.generateSupportOF(-1).split(",")
        };

        // For each slot, finds where the saved integer sits in rs_value and shows the label at
        // that same index.
        for (int i = 0; i < 6; ++i) {
            // Найдем позицию сохраненного значения настройки
            int current_settings = -1;
            int position = 0;
            // A missing slot or a value that is not an integer leaves -1, which sends the slot to
            // the fallback branch that shows the first label.
            if (settings.length > i) {
                try {
                    current_settings = Integer.parseInt(settings[i]);
                } catch (Exception e) {
                    current_settings = -1;
                }
            }
            if (current_settings >= 0) {
                // Linear search; an entry in rs_value that fails to parse counts as 0, and when
                // nothing matches, position stays 0. Example: saved 2 equal to rs_value[i][3]
                // shows rs[i][3].
                for (int ii = 0; ii < rs_value[i].length; ++ii) {
                    int value_of_setting = 0;
                    try {
                        value_of_setting = Integer.parseInt(rs_value[i][ii]);
                    } catch (Exception e) {
                        value_of_setting = 0;
                    }
                    if (value_of_setting == current_settings) {
                        position = ii;
                        break;
                    }
                }
                // For formats 1 and 2 the codec and output slots (i = 4, 5) show "---", and format
                // 2 also blanks bitrate (i = 2). Example: format 2 with i = 2 gives "---", format
                // 1 with i = 2 shows the label, and other formats show all six.
                if (_itemCallRecord.getTypeFormat() == 1 || _itemCallRecord.getTypeFormat() == 2) {
                    if (i < 4 && (i != 2 || _itemCallRecord.getTypeFormat() != 2))
                        sourceValues[i].setText(rs[i][position]);
                    else
                        sourceValues[i].setText("---");
                } else
                    sourceValues[i].setText(rs[i][position]);
            } else {
                // Same blanking rule as above, applied when the saved value is missing or
                // unparsable, so those slots show the first label or "---".
                if (_itemCallRecord.getTypeFormat() == 1 || _itemCallRecord.getTypeFormat() == 2) {
                    if (i < 4 && (i != 2 || _itemCallRecord.getTypeFormat() != 2)) {
                        sourceValues[i].setText(rs[i][0]);
                    } else {
                        sourceValues[i].setText("---");
                    }
                } else {
                    sourceValues[i].setText(rs[i][0]);
                }
            }
        }

        // Получить строку до записи
        final OperationRecords recordOpr = new OperationRecords(this, _itemCallRecord);
        // Path text comes from OperationRecords, built from the same record used for size, opening
        // and deletion.
        value_fp.setText(recordOpr.RecordPathForUser());
        // RecordSize returns -1 when it cannot report a size, and that case shows the
        // file-not-found-or-read-error text instead of a size.
        long fz = recordOpr.RecordSize();
        if (fz != -1)
            value_fz.setText(AppFileIO.UserFormatFileSize(fz));
        else
            value_fz.setText(getString(R.string.file_not_found_or_error_read));

        // The quality suffix stays empty unless the format is 1 or 2 and settings has a seventh
        // entry.
        String quality = "";
        // Качество для форматов со сжатием
        if (_itemCallRecord.getTypeFormat() == 1 && settings.length > 6) {
            // Format 1 shows the seventh setting exactly as stored.
            try {
                quality = " (" + getString(R.string.mp3_quality) + ": " + settings[6] + ")";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Format 2 parses the seventh setting and shows it plus one, so a stored 4 displays as 5;
        // a non-integer is caught and leaves the suffix empty.
        if (_itemCallRecord.getTypeFormat() == 2 && settings.length > 6) {
            try {
                int germanquality = Integer.parseInt(settings[6])+1;
                quality = " (" + getString(R.string.ogg_quality) + ": " + germanquality + ")";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // substring(1) drops the first character of the extension string returned for the format,
        // and the quality suffix is appended.
        value_final_out.setText(OperationRecords.getExtAudioFile(_itemCallRecord.getTypeFormat()).substring(1) + quality);

        // Теперь также кнопка на откроывание в стороннем приложении.
        Button btn_view_qnt = (Button) findViewById(R.id.buttonViewFile);
        // The null check lets a layout without this button skip the listener.
        if (btn_view_qnt != null)
            btn_view_qnt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String givenUriS = recordOpr.GetUriString();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(givenUriS), "*/*");
                    Intent intent = Intent.createChooser(i, "View file");
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        showTextMessage("Not support view file!" );
                    }
                }
            });
    }

    @Override
    protected void onPause() {
        // Releasing the player here records its position in _lastPositionMedia, so each resume
        // starts without a player and the next tap recreates it and seeks back.
        closeMediaPlayer();
        // Exit animation paired with the enter animation from onCreate.
        overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores "" when there is no record, which onCreate's empty check turns back into the
        // error state.
        outState.putString(EXTRA_ID_RECORD_FOR_VIEW, _itemCallRecord != null ? _itemCallRecord.getIdCall() : "");
        // Saves the last captured playback position in milliseconds so a recreated activity can
        // resume playback from it.
        outState.putInt("MEDIA_PROGRESS", _lastPositionMedia);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home is handled before the record check, so the back arrow works even on the error
        // screen.
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        // Without a record, the item actions are skipped and the click only reaches super.
        if (_itemCallRecord != null) {

            switch (item.getItemId()) {
                case R.id.about_add_favorite: {
                    // Добавить эту запись в избранное.
                    StorageCalls bd = new StorageCalls(this, Utils.ModeWorkStorage.WriteAndRead);
                    // Each action opens storage for writing and closes it in every branch once the
                    // update is done.
                    if (bd.IntWork()) {
                        Map<String, String> upd_vals = new HashMap<String, String>();
                        upd_vals.put("is_fav", "1");
                        // The in-memory flag and menu change only after the row update succeeds,
                        // so the visible add and remove items keep matching the stored is_fav
                        // value.
                        if (!bd.GetTableCalls().UpdateCallFromId(_itemCallRecord.getIdCall(), upd_vals)) {
                            showTextMessage(getString(R.string.fav_set_failed));
                        } else {
                            // Все ок, переключим менюс
                            // Заменим в объекте
                            _itemCallRecord.setIsFavorite(true);
                            changeMenuItems();
                            showTextMessage(getString(R.string.fav_add_good));
                        }
                    } else
                        showTextMessage(getString(R.string.fail_oper_bd));
                    bd.CloseBd();
                }
                break;
                // Mirror of the add case, writing is_fav "0" and showing the add item again on
                // success.
                case R.id.about_del_favorite: {

                    // Убрать эту запись из избранного.
                    StorageCalls bd = new StorageCalls(this, Utils.ModeWorkStorage.WriteAndRead);
                    if (bd.IntWork()) {
                        Map<String, String> upd_vals = new HashMap<String, String>();
                        upd_vals.put("is_fav", "0");
                        if (!bd.GetTableCalls().UpdateCallFromId(_itemCallRecord.getIdCall(), upd_vals)) {
                            showTextMessage(getString(R.string.fav_set_failed));
                        } else {
                            // Все ок, переключим менюс
                            // Заменим в объекте
                            _itemCallRecord.setIsFavorite(false);
                            changeMenuItems();
                            showTextMessage(getString(R.string.fav_del_good));
                        }
                    } else
                        showTextMessage(getString(R.string.fail_oper_bd));

                    bd.CloseBd();
                }
                break;
                // Nothing is deleted until the user confirms; only the positive button has a
                // callback.
                case R.id.about_delete: {
                    // Удалить эту запись и вернуться в журнал.
                    MaterialDialog dialog_adb = new MaterialDialog.Builder(this)
                            .content(R.string.q_delete_record)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Удалить файл и запись из базы
                                    StorageCalls storageCalls = new StorageCalls(w_about_record.this, Utils.ModeWorkStorage.WriteAndRead);
                                    if (storageCalls.IntWork()) {
                                        OperationRecords opr = new OperationRecords(w_about_record.this, _itemCallRecord);
                                        // The file is removed before the row; the activity
                                        // finishes only when both succeed, and otherwise a
                                        // snackbar names the part that failed while the screen
                                        // stays open.
                                        boolean isDeleteFileRecord = opr.DeleteFile();
                                        if (!storageCalls.GetTableCalls().DeleteFromIdCall(_itemCallRecord.getIdCall())) {
                                            showTextMessage(getString(R.string.fail_delete_db));
                                        } else {
                                            if (!isDeleteFileRecord)
                                                showTextMessage(getString(R.string.fail_delete_file));
                                            else
                                                finish();
                                        }
                                    } else {
                                        Loger.ToLogDebug("Error delete record: " + _itemCallRecord.getIdCall());
                                        showTextMessage(getString(R.string.fail_oper_bd));
                                    }
                                    storageCalls.CloseBd();
                                }
                            })
                            .positiveText(R.string.text_yes)
                            .negativeText(R.string.text_no)
                            .show();
                }
                break;
                // The input field is prefilled with the current comment, so the user edits it
                // rather than retyping it.
                case R.id.about_do_comment: {
                    // Комментировать запись
                    MaterialDialog dialog_input_comment = new MaterialDialog.Builder(this)
                            .title(R.string.txt_add_comment)
                            .negativeText(R.string.txt_cancel)
                            .content(getString(R.string.comment_record_caption) + " " + AppDateTime.parseMsDateToUserFreendly(this, _itemCallRecord.getTimeCall() * 1000L))
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .input(getString(R.string.enter_comment), _itemCallRecord.getCommentRecord(), new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    // Добавить комментарий в базу
                                    StorageCalls bd = new StorageCalls(w_about_record.this, Utils.ModeWorkStorage.WriteAndRead);
                                    if (bd.IntWork()) {
                                        Map<String, String> upd_vals = new HashMap<String, String>();
                                        upd_vals.put("record_comment", String.valueOf(input));

                                        // The in-memory comment is replaced only after the storage
                                        // update succeeds, so the next dialog prefill matches what
                                        // is stored.
                                        if (bd.GetTableCalls().UpdateCallFromId(_itemCallRecord.getIdCall(), upd_vals)) {
                                            _itemCallRecord.setCommentRecord(String.valueOf(input));
                                        } else
                                            showTextMessage(getString(R.string.fail_oper_bd));
                                    } else
                                        showTextMessage(getString(R.string.fail_oper_bd));
                                    bd.CloseBd();
                                }
                            })
                            .show();
                }
                break;
            }
        }
        // Every item, handled or not, still passes to super, whose return value is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows text in a long snackbar anchored to the coordinator layout; the empty listener only
     * adds an OK button, which dismisses the snackbar when tapped.
     */
    private void showTextMessage(String text) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.materialup_coordinatorlayout);
        Snackbar snackbar = Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_LONG);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        snackbar.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.w_about, menu);
        // Items are cached here because the favorite actions call changeMenuItems later, which
        // needs all four references.
        menuAddFavorite = menu.findItem(R.id.about_add_favorite);
        menuDelFavorite = menu.findItem(R.id.about_del_favorite);
        menuComment = menu.findItem(R.id.about_do_comment);
        menuRemove = menu.findItem(R.id.about_delete);
        // Applies theme icons and the favorite visibility as soon as the menu exists.
        changeMenuItems();
        return true;
    }

    private void changeMenuItems() {
        // Each icon has a dark and a light variant, chosen by whether the theme is Black.
        menuRemove.setIcon(getTypeColorTheme() == TypeColorTheme.Black ? R.drawable.ic_toolbar_remove_dark : R.drawable.ic_toolbar_remove_light);
        // With a record, exactly one of add and remove favorite is visible, following its flag;
        // without one, both are hidden.
        if (_itemCallRecord != null) {
            menuAddFavorite.setVisible(!_itemCallRecord.isIsFavorite());
            menuDelFavorite.setVisible(_itemCallRecord.isIsFavorite());
        } else {
            menuAddFavorite.setVisible(false);
            menuDelFavorite.setVisible(false);
        }
        menuComment.setIcon(getTypeColorTheme() == TypeColorTheme.Black ? R.drawable.ic_toolbar_comment_dark : R.drawable.ic_toolbar_comment_light);
        menuAddFavorite.setIcon(getTypeColorTheme() == TypeColorTheme.Black ? R.drawable.ic_toolbar_fav_need_dark : R.drawable.ic_toolbar_fav_need_light);
        menuDelFavorite.setIcon(getTypeColorTheme() == TypeColorTheme.Black ? R.drawable.ic_toolbar_fav_allready_dark : R.drawable.ic_toolbar_fav_allready_light);
    }

    /* Работа с проигрыванием записи */
    private void InitForPlay() {
        // Sets up the play button and the time labels; the player itself is created only on the
        // first tap.
        playButton = (ImageView) findViewById(R.id.actionRecord);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickPlayButton();
            }
        });
        // Time
        TextView time = (TextView) findViewById(R.id.allSeekRecord);
        // The total label shows " / " and the call duration, which is stored in seconds.
        if (time != null && _itemCallRecord != null) {
            time.setText(" / " + AppDateTime.formatDurationToMin(_itemCallRecord.getDurationCall()));
            time.setTypeface(getMainTextStyle(TypeTextStyle.normal));
        }
        stateSeek = (TextView) findViewById(R.id.seekStatusRecord);
        if(stateSeek!=null){
            stateSeek.setTypeface(getMainTextStyle(TypeTextStyle.normal));
            // A restored position is shown right away by converting milliseconds to seconds, so
            // the label shows where playback will resume.
            if(_lastPositionMedia!=0)
                stateSeek.setText(AppDateTime.formatDurationToMin(_lastPositionMedia/1000));
        }
    }

    /**
     * Prepares the controls just before a new player is created: resets the time label and sets up
     * the seek bar once.
     */
    private void beforePlayUi() {
        if (stateSeek == null)
            stateSeek = (TextView) findViewById(R.id.seekStatusRecord);
        stateSeek.setText("00:00");
        stateSeek.setTypeface(getMainTextStyle(TypeTextStyle.normal));
        // A pending resume position replaces "00:00", matching the seek done in startMediaPlayer.
        if(_lastPositionMedia!=0)
            stateSeek.setText(AppDateTime.formatDurationToMin(_lastPositionMedia/1000));
        // The seek bar uses a 0–100 percent scale, which updateProgressRecord and both seek
        // handlers rely on.
        if (playSeek == null) {
            playSeek = (SeekBar) findViewById(R.id.progressBarRecord);
            playSeek.setMax(100);
            playSeek.setOnSeekBarChangeListener(this);
            playSeek.setProgress(0);
        }
        // Switches to the pause icon before the player is created.
        playButton.setImageResource(R.drawable.do_pause);
    }

    // КЛИК по кнопке проигрывания
    private void clickPlayButton() {
        // Taps are ignored when no record was loaded.
        if (_itemCallRecord != null) {
            // If this is new call - do it not new now!
            if (_itemCallRecord.isIsNew()) {
                // The first playback marks the record as no longer new, in memory and in storage
                // with is_new "0".
                _itemCallRecord.setIsNew(false);

                StorageCalls bd = new StorageCalls(this, Utils.ModeWorkStorage.WriteAndRead);
                if (bd.IntWork()) {
                    Map<String, String> upd_vals = new HashMap<String, String>();
                    upd_vals.put("is_new", "0");
                    bd.GetTableCalls().UpdateCallFromId(_itemCallRecord.getIdCall(), upd_vals);
                }
                bd.CloseBd();
            }
            // Despite its name, pauseCurrentRecord toggles between play and pause or creates the
            // player.
            pauseCurrentRecord();
        }
    }

    /**
     * Three states: playing pauses; a paused or finished player starts again and restarts the
     * monitor; no player prepares the UI and creates one.
     */
    private void pauseCurrentRecord() {
        if (mediaPlayerRecord != null && mediaPlayerRecord.isPlaying()) {
            mediaPlayerRecord.pause();
            playButton.setImageResource(R.drawable.do_play);
        } else if (mediaPlayerRecord != null && !mediaPlayerRecord.isPlaying()) {
            mediaPlayerRecord.start();
            playButton.setImageResource(R.drawable.do_pause);
            // The monitor loop ends as soon as playback stops, so each resume must start it again.
            startThreadMonitorRecord();
        } else {
            beforePlayUi();
            startMediaPlayer(_itemCallRecord);
        }
    }

    // Поток мониторинга записи.
    private void startThreadMonitorRecord() {
        // Updates the progress, then reschedules itself every 500 ms for as long as the player
        // exists and is playing; once paused, finished or released, no runnable is posted and the
        // loop ends without any cancel.
        if (mediaPlayerRecord != null && mediaPlayerRecord.isPlaying()) {
            updateProgressRecord(-1);
            Runnable notification = new Runnable() {
                public void run() {
                    startThreadMonitorRecord();
                }
            };
            handler.postDelayed(notification, 500);
        }
    }

    /**
     * Called on completion: shows the play icon and puts the bar and label back at zero; the
     * player is kept, so the next tap starts it again from the beginning.
     */
    private void endPlayRecord() {
        playButton.setImageResource(R.drawable.do_play);
        updateProgressRecord(0);
    }

    //============================================================================================
    // media player
    //============================================================================================

    private void closeMediaPlayer() {
        // The position is read before the player is stopped so it can be restored later;
        // exceptions from any release step are caught and printed.
        try {
            if (mediaPlayerRecord != null) {
                _lastPositionMedia = mediaPlayerRecord.getCurrentPosition();
                mediaPlayerRecord.pause();
                mediaPlayerRecord.stop();
                mediaPlayerRecord.reset();
                mediaPlayerRecord.release();
                // Clearing the field makes the next tap take the create-new-player branch.
                mediaPlayerRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startMediaPlayer(ItemCallRecord itemCallRecord) {
        try {
            OperationRecords operationRecords = new OperationRecords(this, itemCallRecord);
            // The stream's descriptor is handed to the player, which keeps its own reference once
            // setDataSource returns, so the stream can be closed immediately.
            FileInputStream fis = operationRecords.GetStreamFile();

            // The field takes the player only once it is prepared, so a failed record leaves no
            // unprepared player for the next tap to start.
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(fis.getFD());
            fis.close();
            // prepare() is synchronous and blocks the UI thread until the file is ready or fails.
            player.prepare();
            mediaPlayerRecord = player;
            mediaPlayerRecord.start();
            mediaPlayerRecord.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    endPlayRecord();
                }
            });
            // A saved position is applied once and then cleared; for example, 42,000 ms saved in
            // onPause resumes 42 seconds in, and later new players start from zero.
            if(_lastPositionMedia!=0)
            {
                mediaPlayerRecord.seekTo(_lastPositionMedia);
                _lastPositionMedia = 0;
            }
            startThreadMonitorRecord();
        } catch (FileNotFoundException e) {
            // Every failure shows the failed_play_record text plus the exception message; a
            // failure before assignment leaves the field null, so the next tap tries again.
            showTextMessage(getString(R.string.failed_play_record)  + " " + e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            showTextMessage(getString(R.string.failed_play_record)  + " " + e.getLocalizedMessage());
        } catch (IOException e) {
            showTextMessage(getString(R.string.failed_play_record)  + " " + e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            showTextMessage(getString(R.string.failed_play_record)  + " " + e.getLocalizedMessage());
        } catch (Exception e) {
            showTextMessage(getString(R.string.failed_play_record)  + " " + e.getLocalizedMessage());
        }
    }

    /**
     * Moves the seek bar and the time label; endPlayRecord passes 0 and the monitor passes -1.
     */
    private void updateProgressRecord(int mode) {
        // < 0 - current position of the player, otherwise the given progress value
        if (playSeek == null) {
            // Looked up here as well so the method still works if beforePlayUi has not set the
            // field.
            playSeek = (SeekBar) findViewById(R.id.progressBarRecord);
            playSeek.setOnSeekBarChangeListener(this);
        }

        if (mode < 0) {
            // Multiplies before dividing to keep integer precision: 30,000 ms of 120,000 ms gives
            // 3,000,000 / 120,000 = 25 percent.
            playSeek.setProgress((mediaPlayerRecord.getCurrentPosition() * 100) / mediaPlayerRecord.getDuration());
        } else
            playSeek.setProgress(mode);

        if (stateSeek != null) {
            // For any non-negative mode the label shows "00:00", whatever the value passed.
            String stateTime = mode < 0 ? AppDateTime.formatDurationToMin(mediaPlayerRecord.getCurrentPosition() / 1000) : "00:00";
            stateSeek.setText(stateTime);
        }
    }

    ///#SEEK BAR
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
        // Only drags by the user change the label, converting percent back to seconds: 50 percent
        // of 200,000 ms is 100,000 ms, shown as 100 seconds.
        if (fromUser && stateSeek != null && mediaPlayerRecord != null)
            stateSeek.setText(AppDateTime.formatDurationToMin(((seekBar.getProgress() * mediaPlayerRecord.getDuration()) / 100) / 1000));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing during the drag also lets the monitor loop end, so it does not move the bar
        // under the user's finger.
        if (mediaPlayerRecord != null) {
            IsPlayingBeforeTouchTrack = mediaPlayerRecord.isPlaying();
            if (IsPlayingBeforeTouchTrack)
                mediaPlayerRecord.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mediaPlayerRecord != null) {
            // Converts the dropped percent to milliseconds, such as 75 percent of 80,000 ms giving
            // 60,000, then resumes and restarts the monitor only if audio was playing before the
            // drag.
            mediaPlayerRecord.seekTo((seekBar.getProgress() * mediaPlayerRecord.getDuration()) / 100);
            if (IsPlayingBeforeTouchTrack) {
                mediaPlayerRecord.start();
                startThreadMonitorRecord();
            }
        }
    }
}
