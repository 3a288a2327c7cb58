/*
 * Builds and posts Android status-bar notifications for the app's on/off state, call recording,
 * the "save this call?" question and upload sync results. A single instance registers itself with
 * EventManager when constructed and then receives onEventApp, onEventRecord and onEventSync
 * callbacks. Each handler checks a SettingsManager flag, builds a Notification through one of the
 * Make* methods and posts it under an id derived from the call id's hash. Record and sync
 * notifications are cancelled after a configured delay by WaiterWorkItem timers. Record timers are
 * kept in _closeWaiters so that NotifyQuestion, which reuses the same id, can stop them first.
 */
package ru.brirerio.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.brirerio.auxiliary.sync.BaseTaskSync;
import com.brirerio.auxiliary.utils.cmn.WaitTimerTask;
import com.brirerio.auxiliary.utils.cmn.WaiterWorkItem;

import java.util.concurrent.ConcurrentHashMap;

import ru.brirerio.appui.cmn.CallRecordAdapter;
import ru.brirerio.appui.w_about_record;
import ru.brirerio.appui.w_hwdg;
import ru.brirerio.appui.w_one;
import ru.brirerio.appui.w_question;
import ru.brirerio.call.EnumModeCall;
import ru.brirerio.cs.ContactAccessor;
import ru.brirerio.cs.SinglePhonesContact;
import ru.brirerio.db.ItemCallRecord;
import ru.brirerio.db.StorageCalls;
import ru.brirerio.log.Loger;
import ru.brirerio.plugs.PlugItem;
import ru.brirerio.rmt.call.R;
import ru.brirerio.settings.SettingsManager;
import ru.brirerio.storage.StoragePlugs;
import ru.brirerio.sync.ItemTaskSync;
import ru.brirerio.utils.AppDateTime;
import ru.brirerio.utils.Utils;

/**
 * Класс управления уведомлениями
 */
public class NotificationManagerMb implements AppEvents.CallbackAppEvents {
    /**
     * Fixed id of the global state notification, so each new state notification replaces the
     * previous one instead of stacking.
     */
    public static final int IDLE_NOTIFICATION_MB_APP = 271114;
    /**
     * Separate id for the auto-delete report, so it does not overwrite the ongoing state
     * notification posted under IDLE_NOTIFICATION_MB_APP.
     */
    public static final int IDLE_NOTIFICATION_MB_APP_AR = 271122;

    /**
     * Context given at creation. It is used for resources, settings, storage access and
     * PendingIntent creation.
     */
    private Context _context = null;
    /**
     * System notification service, set in SetupStartNotify. All posting and cancelling goes
     * through it, so it must be set before any event handler runs.
     */
    private NotificationManager _notify = null;
    /**
     * Shared instance created lazily by getInstance.
     */
    private static NotificationManagerMb _instance = null;
    // pending auto-close timers of record notifications, by notification id
    private final ConcurrentHashMap<Integer, WaiterWorkItem> _closeWaiters = new ConcurrentHashMap<>();

    //----------------------------------------------------------------------------------------------
    // construct object
    //----------------------------------------------------------------------------------------------
    public static NotificationManagerMb getInstance(Context _c) {
        // Double-checked creation under the class lock. Only the first caller's Context is stored,
        // and contexts passed later are ignored.
        if (_instance == null) {
            synchronized (NotificationManagerMb.class) {
                if (_instance == null)
                    _instance = new NotificationManagerMb(_c);
            }
        }
        // Later calls return the same object, so only one registration with EventManager happens
        // through this path.
        return _instance;
    }

    //----------------------------------------------------------------------------------------------
    // constructor
    //----------------------------------------------------------------------------------------------
    public NotificationManagerMb(Context _c) {
        // The constructor is public and always runs SetupStartNotify, so an instance created
        // directly also registers itself for events.
        this._context = _c;
        SetupStartNotify();
    }

    //----------------------------------------------------------------------------------------------
    // Init
    //----------------------------------------------------------------------------------------------
    private void SetupStartNotify() {
        // Must happen before registration, because callbacks may arrive as soon as the object is
        // registered and they all use _notify.
        _notify = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered under the class name as key. CloseManager removes the callback by the same
        // key.
        EventManager.getInstance(AppMb.getInstance()).AddCallbackItem(
                NotificationManagerMb.class.getName(), this);
    }

    //----------------------------------------------------------------------------------------------
    // Close
    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("unused")
    public void CloseManager() {
        // Unregisters by the same class-name key used in SetupStartNotify. After this call no
        // events reach this object.
        EventManager.getInstance(AppMb.getInstance()).
                ClearCallbackItem(NotificationManagerMb.class.getName());
    }

    //----------------------------------------------------------------------------------------------
    // get global notify for start service
    //----------------------------------------------------------------------------------------------
    public Notification GetGlobalNotificationStartup() {
        // Only builds the STARTUP notification and returns it without posting. The text and icon
        // follow the CALL_IS_RECORD setting, and txt is null because STARTUP does not read it.
        return MakeGlobalNotify(AppEvents.TypeEventsApp.STARTUP, null);
    }

    //----------------------------------------------------------------------------------------------
    // на запросы записи звонка...
    //----------------------------------------------------------------------------------------------
    public Notification GetRecordNotification(AppEvents.TypeEventsRecord op_type, String txt) {
        // Builds a record notification with an empty call id and does not post it. This path also
        // schedules no auto-close timer, so the caller decides how the result is shown and
        // removed.
        return MakeRecordNotify(op_type, txt, "");
    }


    //----------------------------------------------------------------------------------------------
    // Интерфейс класса...
    //----------------------------------------------------------------------------------------------
    /**
     * Обработка событий приложения
     *
     * @param event_type соответствующие перечисление
     * @param txt        текст к событию
     */
    @Override
    public void onEventApp(AppEvents.TypeEventsApp event_type,
                           String txt) {
        // The auto-delete report is always posted, whatever the settings say. The other app events
        // show the global notification only when NOTIFY_ALLWAYS is enabled.
        if (event_type == AppEvents.TypeEventsApp.AUTO_DELETE_RECORDS) {
            _notify.notify(IDLE_NOTIFICATION_MB_APP_AR, MakeGlobalNotify(event_type, txt));
        } else {
            if (IsNeedGlobalNotify()) {
                _notify.notify(IDLE_NOTIFICATION_MB_APP, MakeGlobalNotify(event_type, txt));
            }
        }
    }

    /**
     * Replaces the record notification for this call with the save question. A null id does
     * nothing.
     */
    public void NotifyQuestion(String id_call) {
        if (id_call != null) {
            // the question takes the record notification's id, so that one's auto-close must not remove it
            WaiterWorkItem closeWaiter = _closeWaiters.remove(GetIdNotifyFromCall(id_call));
            // Stopping the timer keeps the earlier auto-close from cancelling the question a few
            // moments after it appears.
            if (closeWaiter != null)
                closeWaiter.Stop();
            // Posting under the same hash id as the record notification replaces it in place
            // rather than adding a second entry.
            _notify.notify(GetIdNotifyFromCall(id_call),
                    MakeQuestionNotification(id_call));
        }
    }

    //----------------------------------------------------------------------------------------------
    // Make question for save or no auto record call...
    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("deprecation")
    private Notification MakeQuestionNotification(String id_call) {
        // Builds the text as action_save + incoming/outgoing label + duration + txt_with + caller
        // + " ?". For example: save, incoming call, duration in minutes, "with", contact name with
        // the number in brackets, then " ?".
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context);
        // The call row is read through a read-only storage handle. CloseBd runs even when IntWork
        // fails, so the handle is always released before the method builds the notification.
        StorageCalls calls = new StorageCalls(_context, Utils.ModeWorkStorage.OnlyRead);
        ItemCallRecord item_call = null;
        if (calls.IntWork()) {
            item_call = calls.GetTableCalls().GetCallFromIdCall(id_call);
        }
        calls.CloseBd();
        // When the call row is missing, a fixed English prompt is used and no large icon is set.
        if (item_call != null) {
            String _txt = _context.getString(R.string.action_save) + " ";
            _txt += _context.getString((item_call.getModeCall() == EnumModeCall.ModeCall.InCall)
                    ? R.string.full_inc_call : R.string.full_out_call);
            String _tmp_str = AppDateTime.formatDurationToMin(item_call.getDurationCall());
            _txt += " " + _tmp_str;
            _txt += " " + _context.getString(R.string.txt_with);
            // если с именем
            SinglePhonesContact _singlePhonesContact =
                    ContactAccessor.getInstance().
                            GetNameContactForPhone(_context, item_call.getPhoneCall());
            // A name equal to the number is treated as a caller without a contact name. Only the
            // number is shown, with a default avatar picked by getRndPosForInterval(9).
            if (_singlePhonesContact.getNameContact().equals(_singlePhonesContact.getPhonesContact())) {
                _txt += " " + _singlePhonesContact.getPhonesContact();
                Bitmap lrBitmap = BitmapFactory.decodeResource(_context.getResources(),
                        CallRecordAdapter.defAvatars[_singlePhonesContact.getRndPosForInterval(9)]);
                mBuilder.setLargeIcon(lrBitmap);
            } else {
                _txt += " " + _singlePhonesContact.getNameContact();
                _txt += " (" + _singlePhonesContact.getPhonesContact() + ")";
                // A photo lookup is attempted only for a positive contact id. Otherwise, or when
                // no photo exists, the default avatar path is used.
                if (_singlePhonesContact.getContactId() > 0) {
                    Bitmap logo = ContactAccessor.getInstance().
                            GetPhotoForContactByContactId(_context,
                                    _singlePhonesContact.getContactId());
                    if (logo != null) {
                        mBuilder.setLargeIcon(logo);
                    } else {
                        Bitmap lrBitmap = BitmapFactory.decodeResource(_context.getResources(),
                                CallRecordAdapter.defAvatars[_singlePhonesContact.getRndPosForInterval(9)]);
                        mBuilder.setLargeIcon(lrBitmap);
                    }
                } else {
                    Bitmap lrBitmap = BitmapFactory.decodeResource(_context.getResources(),
                            CallRecordAdapter.defAvatars[_singlePhonesContact.getRndPosForInterval(9)]);
                    mBuilder.setLargeIcon(lrBitmap);
                }
            }
            // BigTextStyle lets the full sentence be read when expanded, while setContentText
            // gives the collapsed one-line form.
            _txt += " ?";
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(_txt);
            mBuilder.setStyle(bigStyle);
            mBuilder.setContentText(_txt);
        } else {
            mBuilder.setContentText("Save last call?");
        }
        // High priority together with the full-screen intent below lets the question pop up at
        // once instead of only appearing in the shade.
        mBuilder.setCategory(Notification.CATEGORY_RECOMMENDATION);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setSmallIcon(R.drawable.ic_question);
        // Neither auto-cancelled nor ongoing, so the question stays until the user dismisses it or
        // it is cancelled by its id, for example through CloseNotiryForIdCall.
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(false);
        mBuilder.setOnlyAlertOnce(false);
        if (item_call != null) {
            // Debug trace of which call the question refers to.
            Loger.ToLogDebug("==>" + item_call.getIdCall() + " / " + item_call.getPhoneCall());
        }
        // The "yes" action opens w_hwdg with the call id under EXTRA_ID_CALL. The key must match
        // what that activity reads.
        Intent start_activity = new Intent(_context, w_hwdg.class);
        start_activity.putExtra("EXTRA_ID_CALL", id_call);
        // All three PendingIntents share the call-hash request code. They still stay distinct
        // because their target activity classes differ, and FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing match.
        mBuilder.addAction(R.drawable.ic_record_done,
                _context.getText(R.string.text_yes),
                PendingIntent.getActivity(_context,
                        GetIdNotifyFromCall(id_call),
                        start_activity,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        // The "no" action opens w_question with the id and EXTAR_ONLY_DELETE set to true, so that
        // screen runs its delete-only path.
        Intent start_activity2 = new Intent(_context, w_question.class);
        start_activity2.putExtra("EXTRA_QUESTION_ID_CALL", id_call);
        start_activity2.putExtra("EXTAR_ONLY_DELETE", true);
        mBuilder.addAction(R.drawable.ic_content_remove,
                _context.getText(R.string.text_no),
                PendingIntent.getActivity(_context,
                        GetIdNotifyFromCall(id_call),
                        start_activity2,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        // Full-screen target w_one carries no extras. It only brings up the main screen.
        Intent pop_up_activity = new Intent(_context, w_one.class);
        mBuilder.setFullScreenIntent(
                PendingIntent.getActivity(_context,
                        GetIdNotifyFromCall(id_call),
                        pop_up_activity,
                        PendingIntent.FLAG_UPDATE_CURRENT),
                true);
        // All builders end through buildNotifyForCompat, so build-time handling stays in one
        // place.
        return buildNotifyForCompat(mBuilder);
    }

    //----------------------------------------------------------------------------------------------
    // Уведомление об операциях с записью звонка
    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("deprecation")
    private Notification MakeRecordNotify(AppEvents.TypeEventsRecord op_type,
                                          String txt, String id_call) {
        // The content text is the same txt for every record type. For a failure it carries the
        // error code passed in by onEventRecord.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context);
        // Timestamp shown on the notification is the moment of building, not the call time.
        mBuilder.setWhen(AppDateTime.GetMs());
        mBuilder.setAutoCancel(false);
        mBuilder.setOnlyAlertOnce(false);
        mBuilder.setContentText(txt);
        Notification _notification = null;
        switch (op_type) {
            case RECORDING_CALL:
                // The in-progress notification is ongoing and cannot be swiped away. onEventRecord
                // schedules no timer for it, so it is only replaced by the next event for the same
                // call.
                mBuilder.setOngoing(true);
                Bitmap lrBitmap0 = BitmapFactory.decodeResource(
                        _context.getResources(), R.drawable.do_record);
                mBuilder.setLargeIcon(lrBitmap0);
                mBuilder.setContentTitle(_context.getString(R.string.do_recording));
                mBuilder.setSmallIcon(R.drawable.ic_record_doing_che);
                Intent start_activity =
                        new Intent(_context, w_one.class);
                // Request code 0 means every in-progress notification shares one PendingIntent
                // that only opens w_one.
                mBuilder.setContentIntent(
                        PendingIntent.getActivity(_context, 0, start_activity,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                _notification = buildNotifyForCompat(mBuilder);
                break;
            case END_RECORD_CALL:
                // Debug trace of the call whose recording finished.
                Loger.ToLogDebug("END_RECORD_CALL: " + id_call);
                mBuilder.setOngoing(false);
                Bitmap lrBitmap2 = BitmapFactory.decodeResource(
                        _context.getResources(), R.drawable.do_record_end);
                mBuilder.setLargeIcon(lrBitmap2);
                mBuilder.setContentTitle(_context.getString(R.string.do_recording_end));
                // On Lollipop and later a different small icon is used than on older systems.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setSmallIcon(R.drawable.ic_record_done);
                } else {
                    mBuilder.setSmallIcon(R.drawable.ic_record_success);
                }
                Intent start_activity_en =
                        new Intent(_context, w_about_record.class);
                // Tapping opens the record details screen for this call id. The request code is
                // the call hash, so each call gets its own PendingIntent extras.
                start_activity_en.putExtra("EXTRA_ID_RECORD_FOR_VIEW", id_call);
                mBuilder.setContentIntent(
                        PendingIntent.getActivity(_context,
                                GetIdNotifyFromCall(id_call), start_activity_en,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                // The finished-record notification is not ongoing, so the user can swipe it away
                // or the auto-close timer removes it.
                _notification = buildNotifyForCompat(mBuilder);
                break;
            case RECORD_CALL_FAILED:
                mBuilder.setOngoing(false);
                Bitmap lrBitmap = BitmapFactory.decodeResource(
                        _context.getResources(), R.drawable.do_record_end);
                mBuilder.setLargeIcon(lrBitmap);
                mBuilder.setContentTitle(_context.getString(R.string.do_recording_end));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setSmallIcon(R.drawable.ic_record_error);
                } else {
                    mBuilder.setSmallIcon(R.drawable.ic_record_failed);
                }
                Intent one_intent = new Intent(_context, w_one.class);
                // The error text and call id travel to w_one as extras under these exact keys,
                // which the receiving activity must read back.
                one_intent.putExtra("EXTRA_ERROR_STRING_XYZ", txt);
                one_intent.putExtra("EXTRA_IDCALL_STRING_XYZ", id_call);
                mBuilder.setContentIntent(PendingIntent.getActivity(_context,
                        GetIdNotifyFromCall(id_call), one_intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                // Failure uses the call hash as request code, so extras of different failed calls
                // do not overwrite each other.
                _notification = buildNotifyForCompat(mBuilder);
                break;
            case RECORD_SKIP:
                mBuilder.setOngoing(false);
                Bitmap lrBitmap2skip = BitmapFactory.decodeResource(
                        _context.getResources(), R.drawable.do_record_end);
                mBuilder.setLargeIcon(lrBitmap2skip);
                mBuilder.setContentTitle(_context.getString(R.string.txt_skip_record));
                mBuilder.setSmallIcon(R.drawable.ic_skip_call);
                Intent one_intent_skip = new Intent(_context, w_one.class);
                // Skipped recordings share request code 0 and carry no extras, so every skip
                // notification opens the same plain w_one screen.
                mBuilder.setContentIntent(PendingIntent.getActivity(_context,
                        0, one_intent_skip, PendingIntent.FLAG_UPDATE_CURRENT));
                _notification = buildNotifyForCompat(mBuilder);
                break;
            default:
                // Other operation types get only the shared settings above: time, text and
                // non-auto-cancel.
                _notification = buildNotifyForCompat(mBuilder);
                break;
        }
        return _notification;
    }

    //----------------------------------------------------------------------------------------------
    // rebuild notify...
    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("deprecation")
    private Notification MakeGlobalNotify(AppEvents.TypeEventsApp event_type,
                                          String txt) {
        // глобальные уведомления...
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context);
        // Time, ongoing flag, title, large icon and tap target are common to every app event. The
        // switch below sets only the icon and text.
        mBuilder.setWhen(AppDateTime.GetMs());
        mBuilder.setAutoCancel(false);
        // Ongoing by default, so the state notification stays pinned. Only AUTO_DELETE_RECORDS
        // turns this off below.
        mBuilder.setOngoing(true);
        mBuilder.setContentTitle(_context.getString(R.string.app_name));
        Bitmap lrBitmap = BitmapFactory.decodeResource(
                _context.getResources(), R.mipmap.ic_call_module);
        mBuilder.setLargeIcon(lrBitmap);
        Intent start_activity =
                new Intent(_context, w_one.class);
        // ARGUMENTS_MB tells w_one which notification opened it. Request code 0 is shared with the
        // sync tap intents, and FLAG_UPDATE_CURRENT overwrites this extra with whichever was built
        // last.
        start_activity.putExtra("ARGUMENTS_MB", "MakeGlobalNotify");
        mBuilder.setContentIntent(
                PendingIntent.getActivity(_context, 0, start_activity,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        switch (event_type) {
            case STARTUP:
                // включаем или нет
                if (SettingsManager.getInstance(_context).
                        GetBool("CALL_IS_RECORD", true)) {
                    mBuilder.setSmallIcon(R.drawable.app_on);
                    mBuilder.setContentText(_context.getString(R.string.app_record_on));
                } else {
                    mBuilder.setSmallIcon(R.drawable.app_off);
                    mBuilder.setContentText(_context.getString(R.string.app_record_off));
                }
                break;
            case CHANGE_STATE_APP_ON:
                mBuilder.setSmallIcon(R.drawable.app_on);
                mBuilder.setContentText(_context.getString(R.string.app_record_on));
                break;
            case CHANGE_STATE_APP_OFF:
                mBuilder.setSmallIcon(R.drawable.app_off);
                mBuilder.setContentText(_context.getString(R.string.app_record_off));
                break;
            case AUTO_DELETE_RECORDS:
                // The auto-delete report can be swiped away. Its text is the txt passed with the
                // event.
                mBuilder.setOngoing(false);
                mBuilder.setSmallIcon(R.drawable.stat_backup_deleted);
                mBuilder.setContentText(txt);
                break;
            default:
                // Unhandled event types are only logged, and the notification gets placeholder
                // text "...".
                Loger.ToLogDebug("[!!!] Unknown type " + event_type);
                mBuilder.setContentText("...");
                break;
        }
        return buildNotifyForCompat(mBuilder);
    }

    /**
     * процедура сборки уведомления
     *
     * @param mBuilder объект возможностей
     * @return уведомление
     */
    private Notification buildNotifyForCompat(NotificationCompat.Builder mBuilder) {
        // Builds through the support-library builder, so the same code works across Android
        // versions.
        return mBuilder.build();
    }

    //----------------------------------------------------------------------------------------------
    // Нужно-ли показывать глобальное уведомление?
    //----------------------------------------------------------------------------------------------
    private boolean IsNeedGlobalNotify() {
        // The global state notification is off unless NOTIFY_ALLWAYS is set, because the default
        // is false.
        return SettingsManager.getInstance(_context).
                GetBool("NOTIFY_ALLWAYS", false);
    }

    //----------------------------------------------------------------------------------------------
    // Нужно-ли показывать уведомления для записи звонка?
    //----------------------------------------------------------------------------------------------
    private boolean IsNeedRecordNotify() {
        // Record notifications are on unless NOTIFY_RECORDING is set to false.
        return SettingsManager.getInstance(_context).
                GetBool("NOTIFY_RECORDING", true);
    }

    //----------------------------------------------------------------------------------------------
    // Нужно-ли показывать уведомления для событий синхронизации?
    //----------------------------------------------------------------------------------------------
    private boolean IsNeedSyncNotify() {
        // Sync notifications are on unless AUTO_SYNC_NOTIFY is set to false.
        return SettingsManager.getInstance(_context).
                GetBool("AUTO_SYNC_NOTIFY", true);
    }

    /**
     * получаем номер нотификации из записи
     *
     * @param id_call запись о звонке
     * @return хэш идентификатора записи
     */
    public static int GetIdNotifyFromCall(String id_call) {
        // Notification id and PendingIntent request code are the String hash of the call id. Two
        // ids with equal hashes would share one notification slot, and a null id throws
        // NullPointerException.
        return id_call.hashCode();
    }

    /**
     * Prefixing "sync" gives a different hash from the plain call id. For example, "abc" and
     * "syncabc" hash differently, so the sync notification can sit beside the record notification
     * instead of replacing it.
     */
    public static int GetIdNotifyFromCallBySync(String id_call) {
        return ("sync" + id_call).hashCode();
    }

    //----------------------------------------------------------------------------------------------
    // Интерфейс класса...
    //----------------------------------------------------------------------------------------------
    /**
     * Процедура отображения уведомления о записи
     *
     * @param id_call    см. AppEvents
     * @param op_type    см. AppEvents
     * @param error_code см. AppEvents
     */
    @Override
    public void onEventRecord(String id_call,
                              AppEvents.TypeEventsRecord op_type,
                              String error_code) {
        // показ всплывающей плашки или нет...
        if (IsNeedRecordNotify()) {
            // проверка рабочей выборки
            if (id_call != null && id_call.length() > 0) {
                // хэш
                final int idNotifyCall = GetIdNotifyFromCall(id_call);
                // нотификация о записи
                _notify.notify(idNotifyCall,
                        MakeRecordNotify(op_type, error_code, id_call));
                // процедура автоматического закрытия спустя время
                if (op_type != AppEvents.TypeEventsRecord.RECORDING_CALL) {
                    // Delay value read from AUTO_CLOSE_NOTIFY, with default 5. Zero or a negative
                    // value disables auto-close, and the notification then stays until dismissed.
                    int waitSim = SettingsManager.getInstance(_context).
                            GetInt("AUTO_CLOSE_NOTIFY", 5);
                    if (waitSim > 0) {
                        // The timer is stored by notification id before it starts, so
                        // NotifyQuestion can find and stop it if a question takes over this slot.
                        final WaiterWorkItem closeWaiter = new WaiterWorkItem();
                        _closeWaiters.put(idNotifyCall, closeWaiter);
                        closeWaiter.Process(waitSim,
                                new WaitTimerTask() {
                                    @Override
                                    public void run() {
                                        // The two-argument remove deletes the entry only if it
                                        // still maps to this timer, so a newer timer stored later
                                        // for the same id is not dropped.
                                        _closeWaiters.remove(idNotifyCall, closeWaiter);
                                        // Cancels by id, which removes whatever notification holds
                                        // this call hash at that moment.
                                        _notify.cancel(idNotifyCall);
                                        // Lets the base WaitTimerTask finish its own run handling
                                        // after the cancel.
                                        super.run();
                                    }
                                });
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Закрытие уведомления звонка
    //----------------------------------------------------------------------------------------------
    public void CloseNotiryForIdCall(String idCall) {
        // Cancels the record or question notification for this call. The sync notification uses
        // the "sync"-prefixed id and stays.
        Loger.ToLogDebug("CloseNotiryForIdCall: " + idCall);
        _notify.cancel(GetIdNotifyFromCall(idCall));
    }

    /**
     * Процедура отображения сведений о процессе синхронизации
     *
     * @param event_sync    Тип события синхронизации
     * @param event_txt     Текст для ошибки события
     * @param task_sync_obj Указатель на объект задачи синка
     */
    @Override
    public void onEventSync(ItemTaskSync task_sync_obj, AppEvents.TypeEventsSync event_sync, String event_txt) {
        // показ всплывающей плашки или нет...
        if (IsNeedSyncNotify()) {
            // проверка рабочей выборки
            if (task_sync_obj != null && task_sync_obj.getIdRecord().length() > 0) {
                // SYNCING progress events post nothing. Only final, error and waiting states are
                // shown.
                if (event_sync != AppEvents.TypeEventsSync.SYNCING) {
                    // хэш
                    final int idNotifySyncCall = GetIdNotifyFromCallBySync(task_sync_obj.getIdRecord());
                    // нотификация о синхронизации
                    _notify.notify(idNotifySyncCall,
                            MakeSyncNotify(event_sync, event_txt, task_sync_obj));
                    // процедура автоматического закрытия спустя время
                    if (event_sync != AppEvents.TypeEventsSync.SYNCING) {
                        // Delay value read from AUTO_SYNC_NOTIFY_CLOSE_PAUSE, with default 5, and
                        // zero or negative disables auto-close. This timer is not stored, so
                        // nothing can stop it once started.
                        int waitSim = SettingsManager.getInstance(_context).
                                GetInt("AUTO_SYNC_NOTIFY_CLOSE_PAUSE", 5);
                        if (waitSim > 0) {
                            new WaiterWorkItem().Process(waitSim,
                                    new WaitTimerTask() {
                                        @Override
                                        public void run() {
                                            // Removes the sync notification by its "sync"-prefixed
                                            // id, leaving any record notification for the same
                                            // call in place.
                                            _notify.cancel(idNotifySyncCall);
                                            super.run();
                                        }
                                    });
                        }
                    }
                }
            }
        }
    }

    /**
     * процедура создания сведений о синхронизации...
     *
     * @param operation_sync см AppEvents
     * @param err_text       см AppEvents
     * @param item_task      см AppEvents
     * @return удобоваримое уведомление
     */
    @SuppressWarnings("deprecation")
    private Notification MakeSyncNotify(AppEvents.TypeEventsSync operation_sync,
                                        String err_text, ItemTaskSync item_task) {
        // Content depends on the upload type. FileData describes the single call being uploaded,
        // and CloudData describes the call history as a whole. Any other type returns a builder
        // with no fields set.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context);
        // Stays empty for event types that no case handles, which leaves the notification without
        // text.
        String str_txt = "";
        if (item_task.getTypeDataUpload() == BaseTaskSync.TypeDataUpload.FileData) {
            mBuilder.setWhen(AppDateTime.GetMs());
            mBuilder.setAutoCancel(false);
            mBuilder.setOnlyAlertOnce(false);
            // The call row is loaded read-only so the text can name direction, number, time and
            // duration. The handle is closed before use, and a failed open leaves item_call null.
            StorageCalls calls = new StorageCalls(_context, Utils.ModeWorkStorage.OnlyRead);
            ItemCallRecord item_call = null;
            if (calls.IntWork())
                item_call = calls.GetTableCalls().GetCallFromIdCall(item_task.getIdRecord());
            calls.CloseBd();
            Intent start_activity =
                    new Intent(_context, w_one.class);
            start_activity.putExtra("ARGUMENTS_MB", "MakeSyncNotify");
            mBuilder.setContentIntent(
                    PendingIntent.getActivity(_context, 0, start_activity,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            // Both END_SYNC_PLUS_DELETE and END_SYNC share one success layout. Event types not
            // listed leave title and icon unset.
            switch (operation_sync) {
                case END_SYNC_PLUS_DELETE:
                case END_SYNC:
                    PlugItem plugItem = new StoragePlugs(_context).
                            GetPluginForTag(item_task.getTagPlugin());
                    mBuilder.setOngoing(false);
                    Bitmap lrBitmap_s6 = BitmapFactory.decodeResource(
                            _context.getResources(), R.mipmap.ic_call_module);
                    mBuilder.setLargeIcon(lrBitmap_s6);
                    mBuilder.setContentTitle(_context.getString(R.string.title_end_sync));
                    mBuilder.setSmallIcon(R.drawable.ic_sync_done);
                    // опробуем получить внятное имя плагина...
                    str_txt = (plugItem != null) ? plugItem.getName() : item_task.getTagPlugin();
                    if (item_call != null) {
                        // The success text reads like "PluginName, incoming call <number> <date>
                        // <duration>". When the call row is missing, only the plugin name remains.
                        str_txt += ", " + _context.getString(
                                (item_call.getModeCall() == EnumModeCall.ModeCall.InCall) ?
                                        R.string.str_user_incomig_call :
                                        R.string.str_user_outgoing_call);
                        str_txt += " " + item_call.getPhoneCall();
                        str_txt += " " + AppDateTime.parseMsDateToUserFreendly(_context,
                                item_call.getTimeCall() * 1000L);
                        str_txt += " " + AppDateTime.formatDurationToMin(item_call.getDurationCall());
                    }
                    mBuilder.setContentText(str_txt);
                    mBuilder.setStyle(
                            new NotificationCompat.BigTextStyle().bigText(str_txt));
                    break;
                case SYNC_ERROR:
                    mBuilder.setOngoing(false);
                    Bitmap lrBitmap_s7 = BitmapFactory.decodeResource(
                            _context.getResources(), R.mipmap.ic_call_module);
                    mBuilder.setLargeIcon(lrBitmap_s7);
                    mBuilder.setContentTitle(_context.getString(R.string.title_error_sync));
                    mBuilder.setSmallIcon(R.drawable.ic_sync_error);
                    // The error text comes first, followed by the direction and number when known.
                    // The expanded BigTextStyle shows only err_text.
                    str_txt = err_text + ", ";
                    if (item_call != null) {
                        str_txt += _context.getString(
                                (item_call.getModeCall() == EnumModeCall.ModeCall.InCall) ?
                                        R.string.str_user_incomig_call :
                                        R.string.str_user_outgoing_call);
                        str_txt += " " + item_call.getPhoneCall();
                    }
                    mBuilder.setContentText(str_txt);
                    mBuilder.setStyle(
                            new NotificationCompat.BigTextStyle().bigText(err_text));
                    break;
                case SYNCING_WAIT:
                    mBuilder.setOngoing(false);
                    Bitmap lrBitmap_s8 = BitmapFactory.decodeResource(
                            _context.getResources(), R.mipmap.ic_call_module);
                    mBuilder.setLargeIcon(lrBitmap_s8);
                    mBuilder.setContentTitle(_context.getString(R.string.title_wait_sync));
                    mBuilder.setSmallIcon(R.drawable.ic_sync_done);
                    // The waiting state lists only the call details, without a plugin name. It is
                    // empty when the call row is missing.
                    str_txt = "";
                    if (item_call != null) {
                        str_txt += _context.getString(
                                (item_call.getModeCall() == EnumModeCall.ModeCall.InCall) ?
                                        R.string.str_user_incomig_call :
                                        R.string.str_user_outgoing_call);
                        str_txt += " " + item_call.getPhoneCall();
                        str_txt += " " + AppDateTime.parseMsDateToUserFreendly(_context,
                                item_call.getTimeCall() * 1000L);
                        str_txt += " " + AppDateTime.formatDurationToMin(item_call.getDurationCall());
                    }
                    mBuilder.setContentText(str_txt);
                    mBuilder.setStyle(
                            new NotificationCompat.BigTextStyle().bigText(str_txt));
                    break;
            }
        } else {
            // Cloud uploads carry no single call, so every text ends with the hist_calls label
            // instead of call details.
            if (item_task.getTypeDataUpload() == BaseTaskSync.TypeDataUpload.CloudData) {
                mBuilder.setWhen(AppDateTime.GetMs());
                mBuilder.setAutoCancel(false);
                mBuilder.setOnlyAlertOnce(false);
                Intent start_activity =
                        new Intent(_context, w_one.class);
                start_activity.putExtra("ARGUMENTS_MB", "MakeSyncNotify");
                mBuilder.setContentIntent(
                        PendingIntent.getActivity(_context, 0, start_activity,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                switch (operation_sync) {
                    case END_SYNC_PLUS_DELETE:
                    case END_SYNC:
                        PlugItem plugItem = new StoragePlugs(_context).
                                GetPluginForTag(item_task.getTagPlugin());
                        mBuilder.setOngoing(false);
                        Bitmap lrBitmap_s6 = BitmapFactory.decodeResource(
                                _context.getResources(), R.mipmap.ic_call_module);
                        mBuilder.setLargeIcon(lrBitmap_s6);
                        mBuilder.setContentTitle(_context.getString(R.string.title_end_sync));
                        mBuilder.setSmallIcon(R.drawable.ic_sync_done);
                        // опробуем получить внятное имя плагина...
                        str_txt = (plugItem != null) ? plugItem.getName() : item_task.getTagPlugin();
                        str_txt += ", " + _context.getString(R.string.hist_calls);
                        mBuilder.setContentText(str_txt);
                        mBuilder.setStyle(
                                new NotificationCompat.BigTextStyle().bigText(str_txt));
                        break;
                    case SYNC_ERROR:
                        mBuilder.setOngoing(false);
                        Bitmap lrBitmap_s7 = BitmapFactory.decodeResource(
                                _context.getResources(), R.mipmap.ic_call_module);
                        mBuilder.setLargeIcon(lrBitmap_s7);
                        mBuilder.setContentTitle(_context.getString(R.string.title_error_sync));
                        mBuilder.setSmallIcon(R.drawable.ic_sync_error);
                        // Error text followed by the history label, while the expanded view again
                        // shows only err_text.
                        str_txt = err_text + ", " + _context.getString(R.string.hist_calls);
                        mBuilder.setContentText(str_txt);
                        mBuilder.setStyle(
                                new NotificationCompat.BigTextStyle().bigText(err_text));
                        break;
                    case SYNCING_WAIT:
                        mBuilder.setOngoing(false);
                        Bitmap lrBitmap_s8 = BitmapFactory.decodeResource(
                                _context.getResources(), R.mipmap.ic_call_module);
                        mBuilder.setLargeIcon(lrBitmap_s8);
                        mBuilder.setContentTitle(_context.getString(R.string.title_wait_sync));
                        mBuilder.setSmallIcon(R.drawable.ic_sync_done);
                        // Waiting state for a cloud upload shows only the history label.
                        str_txt = "" + _context.getString(R.string.hist_calls);
                        mBuilder.setContentText(str_txt);
                        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(str_txt));
                        break;
                }
            }
        }
        // A builder that no branch filled is still built here, so the caller always receives a
        // Notification object.
        return buildNotifyForCompat(mBuilder);
    }

}
