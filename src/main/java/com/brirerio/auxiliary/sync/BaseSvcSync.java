package com.brirerio.auxiliary.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.brirerio.auxiliary.logs.Loger;
import com.brirerio.auxiliary.mplugs.PlugItem;
import com.brirerio.auxiliary.utils.AppDateTime;
import com.brirerio.auxiliary.utils.cmn.WaitTimerTask;
import com.brirerio.auxiliary.utils.cmn.WaiterWorkItem;
import com.brirerio.auxiliary.utils.crypt.AppRnd;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.mb.plug.USyncPluginConnect;

public class BaseSvcSync extends Service {

	/**
	 * Read only in startServiceWork, so it must be set before the service is created for the wake
	 * lock to be taken.
	 */
	private static volatile boolean powerLock = false;
	/**
	 * One wake lock for the whole process, shared by every instance and created lazily in
	 * getLockService.
	 */
	private static volatile PowerManager.WakeLock lockGlobal = null;
	/**
	 * When non-empty, CheckTask syncs only this record id and then stops, ignoring the normal
	 * list; it is static, so it must be set before the service starts.
	 */
	private static volatile String preferedRecordSync = null;
	

	/**
	 * Single-threaded, so SendTaskToWork jobs run one after another in the order CheckTask submits
	 * them.
	 */
	private ExecutorService actionTask = null;  
	
	/**
	 * One-based offset from the end of the list. CheckTask increments it and picks list.get(size -
	 * countLastSync), so the list is walked from its last element towards its first.
	 */
	private int countLastSync = 0;
	private RefOperationPluginWork broadCastReceivePluginWork = null;
	/**
	 * The current timeout timer; startWaiter stops any previous one first, so at most one is
	 * running.
	 */
	private WaiterWorkItem waitAndKill = null;
	
	/**
	 * Base provider URI; file chunks are inserted at this URI with the record id appended.
	 */
	protected Uri nameShareStorage = null;
	/**
	 * Passed to the plugin in uploadRecord alongside the record details.
	 */
	protected String contentShareStorage = null;
	protected int typeStorage;
	/**
	 * Plugin connections keyed by record id. Entries are added on the executor thread and removed
	 * through the public disconnectPlugin, hence the concurrent map.
	 */
	protected Map<String, USyncPluginConnect> hashConnections = null;	
	
	/**
	 * Action broadcast by StopWork when the service ends all of its work.
	 */
	protected String broadEndAllSync = null;
	/**
	 * Result action: the receiver listens for it, the plugin is given it to reply on, and the
	 * timeout timer posts it too.
	 */
	protected String broadCastOperation = null;
	
	/**
	 * Seconds before the waiter posts a timeout result with code 9.
	 */
	protected int limitExecuteCommandSecond = 75; 
	/**
	 * When true, a successful result also calls DeleteAllRecord.
	 */
	protected boolean isDeleteFileAfterSync = false; 
	
	/**
	 * Bounds in seconds for the random pause taken before a task that follows a busy (10) or
	 * timeout (9) result.
	 */
	protected int startWaitSec = 3;
	protected int endWaitSec = 14;
	
	
@Override
public IBinder onBind(Intent arg0) {
		Loger.ToInfo("onBind...", BaseSvcSync.class);
		return null;
	}

@Override
public boolean onUnbind(Intent intent) {
	Loger.ToInfo("onUnbind...", BaseSvcSync.class);
	return super.onUnbind(intent);
}


/**
 * Synchronized on the class, so it shares one monitor with setPrefRecord and getLockService.
 */
public static synchronized void setPowerLock(boolean aPowerLock){
	powerLock = aPowerLock;
	Loger.ToInfo("setPowerLock: " + aPowerLock, BaseSvcSync.class);
}

public static synchronized void setPrefRecord(String aPreferedRecord){
	preferedRecordSync = aPreferedRecord;
	Loger.ToInfo("setPrefRecord: " + aPreferedRecord, BaseSvcSync.class);
}

/**
 * Creates the lock only once. Because it is reference-counted, each acquire needs its own release;
 * startServiceWork acquires only when the lock is not held and onDestroy releases once, which
 * keeps the count at one.
 */
private static synchronized PowerManager.WakeLock getLockService(Context aContext)
{
    if (lockGlobal == null)
    {
        PowerManager mgr = (PowerManager)aContext.getSystemService(Context.POWER_SERVICE);        
        lockGlobal = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BaseSvcSync.class.getName());
        lockGlobal.setReferenceCounted(true);
    }
    return (lockGlobal);
}

@Override
public void onCreate() {
    super.onCreate();
    Loger.ToLdbg("onCreate...", BaseSvcSync.class);
    startServiceWork();
}

/**
 * Drains the executor first, then unregisters the receiver, then releases the wake lock if it is
 * held, whether or not powerLock was set.
 */
@Override
public void onDestroy() {
	super.onDestroy();
	Loger.ToLdbg("onDestroy...", BaseSvcSync.class);
	shutdownAndAwaitTermination();
	unregReceive();
    PowerManager.WakeLock wakeLock = getLockService(getApplicationContext());
    if (wakeLock.isHeld())
    	wakeLock.release();
}

/**
 * Two-phase shutdown: waits up to 60 s for the running task, then interrupts it and waits another
 * 60 s. If this thread is interrupted while waiting, it forces shutdown and restores its interrupt
 * flag.
 */
private void shutdownAndAwaitTermination() {
	Loger.ToLdbg("[shutdownAndAwaitTermination] shutdownAndAwaitTermination...", BaseSvcSync.class);
	 actionTask.shutdown(); 
	 try {
		   if (!actionTask.awaitTermination(60, TimeUnit.SECONDS)) { 
		     actionTask.shutdownNow(); 
		     if (!actionTask.awaitTermination(60, TimeUnit.SECONDS))
		    	 Loger.ToLdbg("[shutdownAndAwaitTermination] Pool did not terminate", BaseSvcSync.class);
		   }
		 } catch (InterruptedException ie) {
		   actionTask.shutdownNow();
		   Thread.currentThread().interrupt();
		 }		
	}

/**
 * The executor and map are created before the receiver is registered, so a result broadcast
 * arriving early finds them; CheckTask runs last.
 */
private void startServiceWork()
{
	Loger.ToLdbg("startServiceWork...[SvcSync] Power Lock: " + powerLock, BaseSvcSync.class);
    // The isHeld check stops a restarted instance from raising the reference count above one.
    if (powerLock)
    {
	    PowerManager.WakeLock wakeLock = getLockService(getApplicationContext());
	    if (!wakeLock.isHeld())	    	
	    	wakeLock.acquire();
    }
	countLastSync = 0;
	
	actionTask = Executors.newSingleThreadExecutor();
	
	hashConnections = new ConcurrentHashMap<String, USyncPluginConnect>();
	
	regReceive();
	
	CheckTask(TypeRequest.Start, 0);
}

/**
 * Public way to continue after a local error; with records available it always leads to StopWork.
 */
public void CheckTaskAfterLocaError()
{
	CheckTask(TypeRequest.LocalError, 0);	
}

/**
 * Chooses the next record, or stops, based on why it was called and on the result code of the last
 * upload.
 */
private void CheckTask(TypeRequest aTypeRequest, int aTypeError)
{
	if (!TextUtils.isEmpty(preferedRecordSync))
	{
		if (aTypeRequest == TypeRequest.Start)
		{
			BaseTaskSync item = GetItemSyncById(preferedRecordSync);
			Loger.ToLdbg("PreferedRecordSync: " + preferedRecordSync + " item: " + (item == null ? "null" : "exist"), BaseSvcSync.class);
			if (item != null)
				actionTask.execute(new SendTaskToWork(item, false));
			else
				StopWork();
		} else if (aTypeRequest == TypeRequest.LocalError)
		{
			Loger.ToLdbg("PreferedRecordSync LocalError Stop!", BaseSvcSync.class);
			StopWork();
		} else if (aTypeRequest == TypeRequest.EndSync)
		{
			Loger.ToLdbg("PreferedRecordSync EndSync Stop!", BaseSvcSync.class);
			StopWork();
		}
		// Preferred-record mode never falls through to the list logic below.
		return;
	}
	
	List<BaseTaskSync> list = GetItemsForSync();
	if(list != null && list.size() > 0)
	{
		boolean mIsStop = false;
		boolean mIsEndQuene = false;
		
		countLastSync ++;
		// Wrap-around example with 3 items: calls 1, 2 and 3 pick indices 2, 1 and 0; call 4
		// resets the counter to 1, picks index 2 again and flags that a full pass has been made.
		if (countLastSync > list.size())
		{
			countLastSync = 1;
			mIsEndQuene = true;
		}	

		if (aTypeRequest == TypeRequest.Start)
		{
			Loger.ToLdbg("Start...", BaseSvcSync.class);
			
		} else if (aTypeRequest == TypeRequest.EndSync)
		{
			// Codes 1, 6, 7, 9 and any unlisted code stop only once a full pass has been
			// completed; codes 2, 4 and 5 stop at once; codes 0 and 10 always go on.
			switch (aTypeError) {
			case 1:
			case 6: //remote error
			case 7: //remote error
			case 9: //time limit exucute
				if (mIsEndQuene)
					mIsStop = true;
				break;
			case 2: //no network
			case 4: //no buyed
			case 5: //error pay
				mIsStop = true;
				break;
			case 0: //OK!
			case 10: //busy
				//Do nothing.. 
				break;
			default:
				if (mIsEndQuene)
					mIsStop = true;
				break;
			}			
		}
		else if (aTypeRequest == TypeRequest.LocalError)
		{
			Loger.ToLdbg("LocalError...", BaseSvcSync.class);
			mIsStop = true;		
		}
	
		Loger.ToLdbg("CheckTask EndSync-> aTypeError: " + aTypeError 
				+ " mIsStop: " + mIsStop
				+ " mIsEndQuene: " + mIsEndQuene 
				+ " countLastSync: " + countLastSync 
				+ " AllSize: " + list.size(), BaseSvcSync.class);
		
		if(!mIsStop){
			// With 5 items and countLastSync at 2, this picks index 3.
			BaseTaskSync item = list.get(list.size() - countLastSync);
			// After a busy or timeout result the next task starts with a random pause.
			actionTask.execute(new SendTaskToWork(item, aTypeError == 10 || aTypeError == 9));
		}
		else
			StopWork();
	}
	else
	{
		StopWork();
	}
}

/**
 * Broadcasts the end action, runs the subclass hook and stops the service; onDestroy then drains
 * the executor and frees the wake lock.
 */
private void StopWork()
{
	Loger.ToLdbg("StopWorkBroadCast!", BaseSvcSync.class);
	sendBroadcast(new Intent(broadEndAllSync));
	CheckAndRunJobIfNeed();
	stopSelf();
}

/**
 * Called just before stopSelf; here it only logs.
 */
protected void CheckAndRunJobIfNeed(){
	Loger.ToLdbg("CheckAndRunJobIfNeed...", BaseSvcSync.class);
}


private void regReceive()
{
	broadCastReceivePluginWork = new RefOperationPluginWork();
    // The permission argument means only broadcasters holding that permission can deliver results
    // to this receiver.
    registerReceiver(broadCastReceivePluginWork, new IntentFilter(broadCastOperation), "com.brirerio.storage.lrec.READ", null);    
}

/**
 * Any error while unregistering is printed and ignored; clearing the field makes a second call do
 * nothing.
 */
private void unregReceive()
{
	if (broadCastReceivePluginWork != null)
	{
    	try{
    		unregisterReceiver(broadCastReceivePluginWork);								
        } catch (Exception ex){
        	ex.printStackTrace();
    	} 
		broadCastReceivePluginWork = null;
	}
}

/**
 * Unbinds and forgets the plugin connection for a record id; an unknown id only logs a warning.
 */
public void disconnectPlugin(String aIdCallSync)
{
	if (hashConnections.containsKey(aIdCallSync))
	{
		USyncPluginConnect pl = hashConnections.get(aIdCallSync);
		pl.unBindPlugin();
		hashConnections.remove(aIdCallSync);				
		Loger.ToInfo("[!] removed connection for id cs: " + aIdCallSync, BaseSvcSync.class);
	}
	else
		Loger.ToWrngs("[!!!] not removed connection for id cs: " + aIdCallSync, BaseSvcSync.class);
}

/**
 * After limitExecuteCommandSecond seconds the timer broadcasts a result with code 9, which the
 * receiver handles like a real plugin reply, so the list still moves on when a plugin never
 * answers.
 */
private void startWaiter(final String aCurrentIdCallSync, final String aTagPlugin){
	stopWaiter();
	waitAndKill = new WaiterWorkItem();
	waitAndKill.Process(limitExecuteCommandSecond, new WaitTimerTask() {	
	@Override
	public void run() {
		Loger.ToLdbg("startWaiter kill...", BaseSvcSync.class);
			//Necessarily call for return next record!
			Intent intent = new Intent(broadCastOperation);
            intent.putExtra("BROAD_TAG", aTagPlugin);
    		intent.putExtra("BROAD_IDCALL", aCurrentIdCallSync);
			// Stored as a short because the receiver reads it with getShortExtra; an int extra
			// would be read back as the default -1.
			intent.putExtra("BROAD_RESULT", (short) 9);
			intent.putExtra("BROAD_RESULT_DESC", "Timeout limit execute command!");
			sendBroadcast(intent);				
		super.run();
		}
	});
	Loger.ToLdbg("startWaiter init...", BaseSvcSync.class);
}

/**
 * Does nothing when no timer is set.
 */
private void stopWaiter(){
	Loger.ToLdbg("stopWaiter...", BaseSvcSync.class);
	if (waitAndKill != null)
	{
		waitAndKill.Stop();
		waitAndKill = null;
		Loger.ToLdbg("stopWaiter!", BaseSvcSync.class);
	}
}

/**
 * Returning null here makes CheckTask call StopWork right away.
 */
protected List<BaseTaskSync> GetItemsForSync(){
	return null;
}

/**
 * Also used by the receiver to fetch the item for the Event hooks, so those hooks may receive
 * null.
 */
protected BaseTaskSync GetItemSyncById(String aIdRecord){
	return null;
}

protected IIRecordForSync GetRecordForSync(String aIdRecord){
	return null;
}

protected PlugItem GetPluginUpload(String aTag){
	return null;
}

protected boolean RefreshInfoSyncForRecord(String aIdRecord, String aTagPlugin){
	return false;
}
protected boolean DelMetadataTask(String aIdRecord) {
	return false;
}

protected boolean DelDataTask(String aIdRecord) {
	return false;
}

protected boolean DeleteAllRecord(String aIdRecord) {
	return false;
}

protected void CloseConnection(String aIdRecord, boolean aIsOnlyCloseOfException){
	
}


protected void EventTimeoutUploadModule(BaseTaskSync aItemSync){
	
}

protected void EventSyncing(BaseTaskSync aItemSync){
	
}

protected void EventBusyUploadModule(BaseTaskSync aItemSync){
	
}


protected void EventRemoteErrorSync(BaseTaskSync aItemSync, String aTagPlugin){
	
}

protected void EventLocalErrorSync(BaseTaskSync aItemSync, String aDescError)
{
	
}

protected void EventEndSyncBeforeDelete(BaseTaskSync aItemSync)
{
}

protected void EventEndSync(BaseTaskSync aItemSync, String aTag)
{
}

protected void EventBadPay(BaseTaskSync aItemSync, String aTagPlugin){
	
}

protected void EventNoneNetwork(BaseTaskSync aItemSync){
	
}

protected void EventNoneBuy(BaseTaskSync aItemSync){

}

private enum TypeRequest{ 
	Start,
	EndSync,
	LocalError
}

/**
 * Processes one record on the executor thread: it checks the plugin and record, stages file data
 * if needed, then binds the plugin.
 */
private class SendTaskToWork implements Runnable {
    private BaseTaskSync mTaskSync = null;
    private boolean mLastBusy = false;

    public SendTaskToWork(BaseTaskSync aTaskSync, boolean aIsLastBusy) {
    	this.mTaskSync = aTaskSync;
    	this.mLastBusy = aIsLastBusy;
    }
 
        @SuppressWarnings("deprecation")
		public void run() {
    	    EventSyncing(mTaskSync);
    	    
    	    // An interrupted sleep is only logged, and the task carries on.
    	    if (mLastBusy)
    	    {
    	    	int mSec = AppRnd.GenerateRndIntRange(startWaitSec, endWaitSec);
    	    	Loger.ToInfo("Wait becose busy... " + mSec + " sec.", BaseSvcSync.class);
    	    	try {
           		 Thread.sleep((mSec * 1000));
           	 	} catch (InterruptedException e) {
           	 		Loger.ToErrs("sleep error: " + e.getLocalizedMessage());
           	 	}
    	    }    	
    	    
    	    Loger.ToLdbg("SendTaskToWork: " + Thread.currentThread().getId() + " / " + this.mTaskSync.toString(), BaseSvcSync.class);
	    	PlugItem plugThis = GetPluginUpload(this.mTaskSync.getTagPlugin());
	    	// Every early failure follows the same steps: report a local error, stop the timer,
	    	// and close the connection with the exception-only flag set. This path does not call
	    	// CheckTask itself; CheckTaskAfterLocaError is the public route to continue.
	    	if (plugThis == null)
	    	{
	    		Loger.ToErrs("[E3] Error get plugin info for " + this.mTaskSync.getTagPlugin(), BaseSvcSync.class);
    			EventLocalErrorSync(this.mTaskSync, "[E3] Not found plugin!");
	    		stopWaiter();
	    		CloseConnection(this.mTaskSync.getIdRecord(), true); 
	    		return;
	    	}
	    	if (this.mTaskSync.getTypeDataUpload() == BaseTaskSync.TypeDataUpload.FileData)
	    	{
		    	Loger.ToInfo("FileData Task: " + this.mTaskSync.getIdRecord(), BaseTaskSync.class);
		    	final IIRecordForSync aSyncRecord = GetRecordForSync(mTaskSync.getIdRecord());
		    	if (aSyncRecord == null)
		    	{
		    		Loger.ToErrs("[E5] Error get record item: " + this.mTaskSync.getIdRecord() , BaseSvcSync.class);
	    			EventLocalErrorSync(this.mTaskSync, "[E5] Error get record item in database!");
		    		stopWaiter();
		    		CloseConnection(this.mTaskSync.getIdRecord(), true);
		    		return;
		    	}

		    	// A size of zero or less is treated as an unreadable file.
		    	if (aSyncRecord.RecordSize() <= 0 ){
		    		Loger.ToErrs("[E16] Error get file size!" , BaseSvcSync.class);
	    			EventLocalErrorSync(this.mTaskSync, "[E6] Error read file from record!");
		    		stopWaiter();
		    		CloseConnection(this.mTaskSync.getIdRecord(), true);
		    		return;		    		
		    	}
	    		boolean mIsFixBD  = false;
	    		Uri nameBufferCall = Uri.withAppendedPath(nameShareStorage, this.mTaskSync.getIdRecord());
	    		FileInputStream stream = null; 
	    		try
	    		{
		    		stream = aSyncRecord.GetStreamFile();
		    		
		    		// Each chunk is min(available, 524288) bytes. A 1,200,000-byte file gives
		    		// chunks of 524288, 524288 and 151424 with order indices 0, 1 and 2; then
		    		// available is 0, the read returns 0, and the loop ends.
		    		byte bytes[] = new byte[Math.min(stream.available(), (512*1024))];
		    		int read = stream.read(bytes, 0, bytes.length);
		    		// false once any chunk insert fails
		    		boolean mIsFixChunk = true;
		    		int count = 0;
		    		while(read > 0)
		    		{
			    		ContentValues newValues = new ContentValues();
			    		newValues.put("LSR_IDCALL", this.mTaskSync.getIdRecord());
			    		newValues.put("LSR_REFRESH", AppDateTime.GetUnixTime());
			    		newValues.put("LSR_DATA", bytes);
			    		// The order index lets the reader rebuild the file from its chunks.
			    		newValues.put("LSR_ORDER_DATA", count);				
			    		Uri mUri = getContentResolver().insert(nameBufferCall, newValues);		
			    		// One failed insert makes the whole result false, but the loop still
			    		// copies the remaining chunks.
			    		mIsFixChunk = (mUri != null ? mIsFixChunk : false);
			    		count ++;
			    		Loger.ToLdbg("[" + count + "] BD fix: " + mIsFixChunk + ", Read: " + read + " / " + bytes.length, BaseSvcSync.class);
			    		bytes = new byte[Math.min(stream.available(), (512*1024))];
			    		read = stream.read(bytes, 0, bytes.length);
		    		}	 
		    		// Set only after the whole loop finishes, so an I/O exception leaves it false.
		    		mIsFixBD = mIsFixChunk;
	    		} catch (FileNotFoundException e) {
	    			Loger.ToErrs("[1] Error fix bd: " + e.getLocalizedMessage(), BaseSvcSync.class);
	    		}catch (IOException e) {
	    			Loger.ToErrs("[2] Error fix bd: " + e.getLocalizedMessage(), BaseSvcSync.class);
				} finally{
					if (stream != null)
					{
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} 
	    		if (!mIsFixBD){
	    			Loger.ToInfo("[E9] Error fix buffer!" , BaseSvcSync.class);
	    			EventLocalErrorSync(this.mTaskSync, "[E9] Global error send file!");
		    		stopWaiter();
		    		CloseConnection(this.mTaskSync.getIdRecord(), true);
		    		return;
	    		}
	    		
	    		Loger.ToLdbg("ItemSync fix [" + mIsFixBD + "]: " + aSyncRecord.toString(), BaseSvcSync.class);
	    		// A new connection is made for each task; the upload is requested only when its
	    		// listener reports CONNECTED.
	    		final USyncPluginConnect connetPlugin = new USyncPluginConnect(BaseSvcSync.this);
	    		connetPlugin.setDataStateListener(new USyncPluginConnect.DataPluginSyncConnectState() {
				@Override
				public void OnStatusChanged(String aPlugName, USyncPluginConnect.DataSyncPluginState aState) {
					if (aState == USyncPluginConnect.DataSyncPluginState.CONNECTED)
		        	{
						try {
							// Passes the result action so the plugin replies to this service's
							// receiver; the folder name is derived from the record's time.
							connetPlugin.getPlugin().uploadRecord(broadCastOperation, mTaskSync.getIdRecord(), 
										aSyncRecord.RecordSize(),
										aSyncRecord.GetUserFrendlyFileName(), 
										AppDateTime.GetDirNameByUnixTime(aSyncRecord.GetTimeRecord()), 
										contentShareStorage, 
										aSyncRecord.GetComment());
							} catch (RemoteException e) {
								Loger.ToErrs("[!!!] Error upload " + e.getLocalizedMessage(), BaseSvcSync.class);
								EventLocalErrorSync(mTaskSync, "[E4] Global error send file!");
								stopWaiter();
								CloseConnection(mTaskSync.getIdRecord(), true);
							} 
		        	}										
				}
			});
	    		
	    		// Only when both start and bind succeed is the connection stored and the timer
	    		// started; otherwise a local error is reported and no timeout result will follow.
	    		if (connetPlugin.startPlugin(plugThis.getPckgName()))
	    			if (connetPlugin.bindPlugin())
	    			{
	    				hashConnections.put(this.mTaskSync.getIdRecord(), connetPlugin);
	    				startWaiter(this.mTaskSync.getIdRecord(), this.mTaskSync.getTagPlugin());
	    			} else 
	    			{
	    				Loger.ToErrs("Not found plug [" + plugThis.getTag() + "]: " + plugThis.getPckgName(), BaseSvcSync.class);
	    				EventLocalErrorSync(this.mTaskSync, "[E7] Not found plugin for connect!");
	    			}
	    		else
	    		{
	    			Loger.ToErrs("Not found plug [" + plugThis.getTag() + "]: " + plugThis.getPckgName(), BaseSvcSync.class);
	    			EventLocalErrorSync(this.mTaskSync, "[E7] Not found plugin for connect!");
	    		}
	    	} else if (this.mTaskSync.getTypeDataUpload() == BaseTaskSync.TypeDataUpload.CloudData)
	    	{
	    		// Same plugin flow without the chunk copy; the plugin is given only the record id
	    		// and typeStorage.
	    		Loger.ToInfo("Cloud Task: " + this.mTaskSync.getIdRecord(), BaseTaskSync.class);
	    		final USyncPluginConnect connetPlugin = new USyncPluginConnect(BaseSvcSync.this);
	    		connetPlugin.setDataStateListener(new USyncPluginConnect.DataPluginSyncConnectState() {
				@Override
				public void OnStatusChanged(String aPlugName, USyncPluginConnect.DataSyncPluginState aState) {
					if (aState == USyncPluginConnect.DataSyncPluginState.CONNECTED)
		        	{
						try {
							connetPlugin.getPlugin().uploadCloudData(broadCastOperation, mTaskSync.getIdRecord(), typeStorage);
							} catch (RemoteException e) {
								Loger.ToErrs("[!!!] Error upload cloud" + e.getLocalizedMessage(), BaseSvcSync.class);
								EventLocalErrorSync(mTaskSync, "[E4] Global error send cloud data!");
								stopWaiter();
								CloseConnection(mTaskSync.getIdRecord(), true);
							} 
		        	}										
				}
			});
	    		if (connetPlugin.startPlugin(plugThis.getPckgName()))
	    			if (connetPlugin.bindPlugin())
	    			{
	    				hashConnections.put(this.mTaskSync.getIdRecord(), connetPlugin);
	    				startWaiter(this.mTaskSync.getIdRecord(), this.mTaskSync.getTagPlugin());
	    			} else 
	    			{
	    				Loger.ToErrs("Not found plug [" + plugThis.getTag() + "]: " + plugThis.getPckgName(), BaseSvcSync.class);
	    				EventLocalErrorSync(this.mTaskSync, "[E7] Not found plugin for connect!");
	    			}
	    		else
	    		{
	    			Loger.ToErrs("Not found plug [" + plugThis.getTag() + "]: " + plugThis.getPckgName(), BaseSvcSync.class);
	    			EventLocalErrorSync(this.mTaskSync, "[E7] Not found plugin for connect!");
	    		}
	    		
	    	} else Loger.ToErrs("Unkown type task!", BaseTaskSync.class);
    }
 
}

 /**
  * Handles result broadcasts, whether from a plugin or from the timeout timer, and drives the list
  * forward.
  */
 public class RefOperationPluginWork extends BroadcastReceiver
 {
     @Override
     public void onReceive(Context context, Intent intent)
     {
    	 String mTag = intent.getStringExtra( "BROAD_TAG");		
    	 // Intents without a tag are ignored and do not advance the list.
    	 if (mTag != null)
    	 {
    		 // A missing result reads as -1, which falls to the final else and is treated as a
    		 // remote error.
    		 short mRes = intent.getShortExtra( "BROAD_RESULT", (short) -1);
    		 String mResDesc = intent.getStringExtra("BROAD_RESULT_DESC");
    		 String mIdCallSync = intent.getStringExtra("BROAD_IDCALL");
    		 Loger.ToLdbg("BaseSvcSync RefOperationPluginWork [" + mTag + "]: " + mRes + " / " + mResDesc + " / " + mIdCallSync, BaseSvcSync.class); 
    		 // The item is looked up before anything is deleted, so the hooks can still receive
    		 // it.
    		 BaseTaskSync itemCs = GetItemSyncById(mIdCallSync);
    		 // Data is deleted for every result; metadata is deleted only on success or an
    		 // unlisted code, so it is kept for codes 2, 4, 5, 6, 7, 9 and 10.
    		 DelDataTask(mIdCallSync);
    		 if (mRes == 0)
	    	 	{
    			 		DelMetadataTask(mIdCallSync);
    					RefreshInfoSyncForRecord(mIdCallSync, mTag);
    					// EventEndSyncBeforeDelete is used only when DeleteAllRecord reports
    					// success; otherwise EventEndSync is called.
    					if (isDeleteFileAfterSync)
    					{
    						if (DeleteAllRecord(mIdCallSync))
    							EventEndSyncBeforeDelete(itemCs);
    						else 
    							EventEndSync(itemCs, mResDesc);
    					}
    					else
    						EventEndSync(itemCs, mResDesc);
	    	 	}
	    	 else if (mRes == 2)//No network!
	    	 {
	    		 EventNoneNetwork(itemCs);
	    	 }
	    	 else if (mRes == 4)//Not payed!
	    	 {
	    		 EventNoneBuy(itemCs);
	    	 }
	    	 else if (mRes == 6)//Remote global error!
	    	 {
	    		 EventRemoteErrorSync(itemCs, mResDesc);
	    	 } 
    		 else if (mRes == 5)//Problem pay
    		 {
    			 EventBadPay(itemCs, mResDesc);
    		 }
    		 else if (mRes == 9)
    		 {
    			 Loger.ToInfo("TIMEOUT..." + mIdCallSync, BaseSvcSync.class);
    			 EventTimeoutUploadModule(itemCs);
    		 }
    		 else if (mRes == 7)
    		 {
    			 EventRemoteErrorSync(itemCs, mResDesc);
    		 }
    		 else if (mRes == 10)
    		 {
    			//BUSY..
    			 Loger.ToInfo("BUSY..." + mIdCallSync, BaseSvcSync.class);
    			 EventBusyUploadModule(itemCs);
    		 }
    		 else
    		 {
    			 DelMetadataTask(mIdCallSync);
    			 EventRemoteErrorSync(itemCs, mResDesc);
    		 }
    		 
    		 // The timer is stopped and the connection closed before CheckTask queues the next
    		 // record, so a stale timeout cannot fire for the new task.
    		 stopWaiter();
    		 CloseConnection(mIdCallSync, false);
    		 CheckTask(TypeRequest.EndSync, mRes);
    	 }
    	 else
    		 Loger.ToErrs("null tag for action!", BaseSvcSync.class); 
     }
 }

}
