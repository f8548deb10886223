/*
 * Runs a background Android service that queues media conversion jobs, starts them on a native
 * conversion library, and reports progress, errors, finished items and media analysis results to
 * bound clients through a remote callback list. Clients call the binder stub. Each job goes into
 * the in-memory vector and a database row, and tryStartQueuedWaitingDownload starts the first
 * waiting job while fewer than the allowed number are active, entering the foreground state and
 * holding a wake lock while any job runs. The static report methods post Messages to mMainHandler,
 * so updates from other threads are applied and broadcast on the handler's thread. They
 * dereference mThis, so onCreate must run before any of them. Shutdown cancels and saves every job
 * on a worker thread, then posts a message that stops the service and ends the process.
 */
package com.DaltaNo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.DaltaNo.util.ApiFeatures;
import com.DaltaNo.util.ApiPlatformAdapter;
import com.DaltaNo.util.MyUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Keeps one live instance in mThis so that static report methods, called without a reference, can
 * reach the handler and the queue.
 */
public class MediaConvertService extends Service {
	  
	private static String TAG = "MediaConvertService";
	/**
	 * Set in onCreate and never cleared; it stays null until then, so static report methods called
	 * earlier throw NullPointerException.
	 */
	private static MediaConvertService mThis = null;

	/**
	 * Id of the ongoing progress notification, which is also the notification used for the
	 * foreground state; it must differ from the finished-item id below so the two do not replace
	 * each other.
	 */
	private static final int GETVIDEOSERVICE_NOTIFICATION_PGS_ID = 18;
	private static final int GETVIDEOSERVICE_NOTIFICATION_FINISHED_ID = 19;

	
	/**
	 * Built lazily by initNotification and reused for every progress update, so its flags are set
	 * once only.
	 */
	private   Notification      mNotification 		= null;
    private   PendingIntent     mNotifyPendingIntent = null; 	
    private   NotificationManager   mNotificationMgr = null;
    /**
     * Replaced for each finished item but posted under one fixed id, so only the latest finished
     * item's notification is shown.
     */
    private   Notification      mNotificationFinished = null;
	
	private ApiPlatformAdapter apiPlatformAdapter = null;  
  
	/**
	 * Created in onCreate; acquired and released only through acquireFullPower and
	 * releaseFullPower.
	 */
	private PowerManager.WakeLock mWakeLock; 
    private int                  mOrigWifiSleepPolicy;
    
	// a vector to save the current converting tasks. 
	// tasks will be moved out of this vector when finished or error.
	private Vector<ConvertItem>     mDownloadQueue = null;
	
    /**
     * Opened lazily by openDownloadDb; null while closed or after a failed open, which makes the
     * next openDownloadDb call try again.
     */
    DbAdapter                   mdbAdapter = null;
    // the paths for the native libs
    private String              mFfmpegLibPath = null;
    private String              mMp3LameLibPath = null;
    private String              mConvertLibPath = null;
    
    // used to notify the media database after a new file is finished downloading
    MediaScannerNotifier 		mMediaScanner = null;

	
	// the list of service activities to be notified
	final RemoteCallbackList<IaConvertCbk> mCallbacks = new RemoteCallbackList<IaConvertCbk>();
	
	  
    // status record
    private boolean             mFullPowerHeld = false;
    /**
     * Number of items in the queue in any state, as shown in the status bar; recomputed in
     * tryStartQueuedWaitingDownload.
     */
    private int                 mStatusTaskNum = 0;
    /**
     * Last rate from a progress report; reset to 0 when the queue empties.
     */
    private int                 mStatusDownRate = 0;
    /**
     * Count of items finished since the service was created; it only grows.
     */
    private int                 mStatusFinished = 0;
    
    // preferences
	private String              mPrefDefaultDownloadPath = "";
	/**
	 * loadPreferences does not change this value, so tryStartQueuedWaitingDownload runs at most
	 * one conversion at a time.
	 */
	private int 			    mPrefMaxActiveDownloading = 1;
	/**
	 * Read by loadPreferences; when true, a finished item shows a toast and a notification that
	 * opens the output file.
	 */
	private boolean				mPrefNotifyOpen = true;
	
	/**
	 * The mFullPowerHeld flag makes repeated calls harmless, and the isHeld check keeps the lock
	 * from being acquired twice while already held.
	 */
	private void acquireFullPower() {
		if( !mFullPowerHeld )
		{
			mFullPowerHeld = true;
			if( mWakeLock!=null && !mWakeLock.isHeld() )	
				mWakeLock.acquire();
		}
	}

	/**
	 * Mirrors acquireFullPower: only the first call after an acquire releases the lock, and later
	 * calls do nothing.
	 */
	private void releaseFullPower()
	{
		if( mFullPowerHeld )
		{
			mFullPowerHeld = false;
			if( mWakeLock!=null && mWakeLock.isHeld() )
				mWakeLock.release();
		}
	}
	
	
	// handle message types:
	public static final int MSG_PARSE_TORRENT_REQ = 6;
	/**
	 * These codes share one msg.what space with the REPORT_MSG_* codes below in mMainHandler's
	 * switch, so a new code must not reuse a value that the switch already handles.
	 */
	public static final int MSG_START_UPDATE_THREAD_REQ = 7;
	public static final int MSG_SCHEDULE_ERROR_DOWNLOAD_RETRY = 12;
	public static final int MSG_NETWORK_STATUS_CHANGED = 13;
	public static final int REPORT_MSG_UPDATE_TORRENT_PGS_FINISHED = 14;
	public static final int MSG_RESUME_TORRENT_REQ = 16;
	public static final int MSG_PAUSE_TORRENT_REQ = 17;
	public static final int MSG_TORRENT_SEEDING_TIMEOUT = 18;
	public static final int MSG_START_NEXT_WAITING_TASK = 19;
	public static final int MSG_MANUAL_REMOVE_REQUIRED = 20;
	public static final int MSG_COMPLETE_EXIT_PROCESS = 21;
	public static final int MSG_SCAN_MEDIA_FILE = 22;
	public static final int MSG_QUEUE_TORRENT_DOWNLOAD = 23;
	public static final int MSG_UPDATE_DOWNLOADED2DB = 24;
	public static final int MSG_REMOVE_FROM_DB = 25;
	public static final int MSG_THREAD_LOAD_PREFERENCES = 26;
	public static final int MSG_BACKUP_TORRENT2QUEUE_TORRENT_DOWNLOAD = 27;
	public static final int MSG_HANDLE_NETWORK_AVAILABLE_IN_THREAD = 28;
	public static final int MSG_SHOW_HISTORY_IN_THREAD = 29;
	public static final int MSG_TRY_RESTORE_WIFI_SLEEP_POLICY_IN_THREAD = 30;
	public static final int MSG_ENABLE_WIFI_SLEEP_NEVER_IN_THREAD = 31;
	public static final int MSG_DISABLE_WIFI_SLEEP_NEVER_IN_THREAD = 32;
	public static final int MSG_ANALYZE_MEDIA_READY = 33;
	
	// the message keys for the thread communication between the convert service and its activity
	public static String MSG_TORRENT_PATH_KEY	 				= "MSG_TORRENT_PATH_KEY"; 
	/**
	 * Bundle keys that sender and handler must both use; each value equals its constant's name.
	 */
	public static String MSG_TORRENT_ID_KEY 					= "MSG_TORRENT_ID_KEY";
	public static String MSG_TORRENT_NAME_KEY 					= "MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_STATE_KEY 					= "MSG_TORRENT_STATE_KEY";
	public static String MSG_TORRENT_TOTAL_SIZE_KEY				= "MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String MSG_TORRENT_DOWNLOADED_SIZE_KEY		= "MSG_TORRENT_DOWNLOADED_SIZE_KEY";
	public static String MSG_TORRENT_UPLOADED_KEY 				= "MSG_TORRENT_UPLOADED_KEY";
	public static String MSG_TORRENT_PROGRESS_KEY 				= "MSG_TORRENT_PROGRESS_KEY";
	public static String MSG_TORRENT_DOWN_RATE_KEY 				= "MSG_TORRENT_DOWN_RATE_KEY";
	public static String MSG_TORRENT_UPLOAD_RATE_KEY 			= "MSG_TORRENT_UPLOAD_RATE_KEY";
	public static String MSG_TORRENT_TOTAL_PEERS_KEY			= "MSG_TORRENT_TOTAL_PEERS_KEY";
	public static String MSG_TORRENT_CONNECT_PEERS_KEY			= "MSG_TORRENT_CONNECT_PEERS_KEY";
	public static String MSG_TORRENT_DESC_KEY 					= "MSG_TORRENT_DESC_KEY";
	public static String MSG_TORRENT_FILE_NAME_LIST_KEY			= "MSG_TORRENT_FILE_NAME_LIST_KEY";
	public static String MSG_TORRENT_FILE_SIZE_LIST_KEY		    = "MSG_TORRENT_FILE_SIZE_LIST_KEY";
	public static String MSG_TORRENT_RESUAMBLEKEY 				= "MSG_TORRENT_RESUAMBLEKEY";
	public static String MSG_IS_TORRENT_KEY 					= "MSG_IS_TORRENT_KEY"; 
	public static String MSG_SAVE_PATH_KEY  					= "MSG_SAVE_PATH_KEY"; 
	public static String MSG_SAVE_DATE_KEY						= "MSG_SAVE_DATE_KEY";
	public static String MSG_TORRENT_SELECTED_LIST_KEY			= "MSG_TORRENT_SELECTED_LIST_KEY";
	public static String MSG_TORRENT_REMOVE_FILES_KEY 			= "MSG_TORRENT_REMOVE_FILES_KEY";
	public static String MSG_CONVERT_ERROR_REASON_KEY 			= "MSG_CONVERT_ERROR_REASON_KEY";
	public static String MSG_MEDIA_ID_KEY 						= "MSG_MEDIA_ID_KEY";
	public static String MSG_MEDIA_NAME_KEY 					= "MSG_MEDIA_NAME_KEY";
	public static String MSG_MEDIA_PATH_KEY 					= "MSG_MEDIA_PATH_KEY";
	public static String MSG_DURATION_KEY 						= "MSG_DURATION_KEY";
	public static String MSG_VIDEO_TYPE_KEY 					= "MSG_VIDEO_TYPE_KEY";
	public static String MSG_VIDEO_BITRATE_KEY 					= "MSG_VIDEO_BITRATE_KEY";
	public static String MSG_FRAME_RATE_KEY 					= "MSG_FRAME_RATE_KEY";
	public static String MSG_VIDEO_WIDTH				 		= "MSG_VIDEO_WIDTH";
	public static String MSG_VIDEO_HEIGHT 						= "MSG_VIDEO_HEIGHT";
	public static String MSG_AUDIO_TYPE_KEY 					= "MSG_AUDIO_TYPE_KEY";
	public static String MSG_AUDIO_BITRATE_KEY 					= "MSG_AUDIO_BITRATE_KEY";
	public static String MSG_SAMPLE_RATE_KEY 					= "MSG_SAMPLE_RATE_KEY";
	public static String MSG_AUDIO_CHANNELS_KEY 				= "MSG_AUDIO_CHANNELS_KEY";
	  
  
    /**
     * Codes for messages posted to mMainHandler by the static report methods.
     */
    private static final int REPORT_MSG = 1;
    public static final int REPORT_MSG_DOWNLOAD_ERROR = 2;
	public static final int REPORT_MSG_DOWNLOAD_PROGRESS = 3;
	public static final int REPORT_MSG_DOWNLOAD_FINISHED = 4;
	public static final int REPORT_MSG_PARSE_TORRENT_READY = 5;
	public static final int REPORT_MSG_HTTP_DOWNLOAD_PROGRESS = 8;
	public static final int REPORT_MSG_HTTP_DOWNLOAD_ERROR = 9;
	public static final int REPORT_MSG_HTTP_RESUME_CAPABILITY = 10;
	public static final int REPORT_MSG_SHOW_HISTORY = 11;
	public static final int REPORT_MSG_INSERT_DOWNLOADED2DB = 15;

	public static final int CUSTOM_STATUS_BAR_FTR = 0;
	 
	  
    /**
     * Binder entry points for clients. Calls from another process run on binder pool threads, not
     * on the thread that runs mMainHandler; a local caller runs them on its own thread.
     */
    private IaConvertService.Stub myRemoteServiceStub = new IaConvertService.Stub() {
		
		@Override
		public void registerCallback(IaConvertCbk cb) throws RemoteException {
			// A new client is registered before the history replay, so the replayed finished and
			// queued items reach it too. The replay is posted through the handler, so every
			// registered client receives it.
			if( cb != null ) {
				mCallbacks.register(cb);          
				callbackShowHistory();
			}
		}

		@Override
		public void unregisterCallback(IaConvertCbk cb) throws RemoteException {
			// A null callback is ignored; unregistering one that was never registered has no
			// effect.
			if( cb != null ) 
				mCallbacks.unregister(cb);	
		}

		@Override
		public void reloadPreferences() throws RemoteException {
			loadPreferences();
		}

		@Override
		public int QueueConvert(String initUrl, String saveDir, String targetFormat)
				throws RemoteException {
			// Returns 0 once the request is handled, or -1 when the id is already queued or the
			// target folder or file path is refused.
			return _QueueConvert(initUrl, saveDir,targetFormat);
		}

		@Override
		public int CancelConvert(String itemId) throws RemoteException {
			// Always returns 0. An empty itemId cancels and removes every queued item.
			_CancelConvert(itemId);
			return 0;
		}

		@Override
		public void shutdown() throws RemoteException {
			// Returns before shutdown completes; the work runs on saveAndShutdown's thread, and
			// the process then exits.
			saveAndShutdown();
		}

		@Override
		public int AnalyzeMedia(String initUrl) throws RemoteException {
			// startAnalyzeMedia's result is not passed on: the client gets 0 whether or not a new
			// analysis thread started.
			startAnalyzeMedia(initUrl);
			return 0;
		}

		@Override
		public int QueueConvertEx(ConvertParams param) throws RemoteException {
			// Uses the caller's key as the item id and the caller's params object as-is. A null
			// title falls back to the source file name and a null folder to the default save path.
			return _QueueConvertEx(param.key, null, param.mOrigPath,null,
					param.mTargetFormat,0,0,ConvertItem.STATUS_WAITING,param);
		}

		@Override
		public int setLibPath(String ffmpegLib, String mp3LameLib,
				String convertLib) throws RemoteException {
			// The paths are stored on every call, but the library instance is created only when
			// none exists, so a later call with other paths leaves the existing instance
			// unchanged.
			mFfmpegLibPath = ffmpegLib;
			mMp3LameLibPath = mp3LameLib;
			mConvertLibPath = convertLib;
            if( libMediaConvert.getInstance() == null )
          		 libMediaConvert.createInstance(mThis,ffmpegLib,mp3LameLib,mConvertLibPath);
			return 0;
		}
	};
	
	
	
	/**
	 * Returns null until onCreate has run.
	 */
	static MediaConvertService getInstance() {
        return mThis;
    }

	public void PrepareCompat(){
		 // Must run before startForegroundCompat and stopForegroundCompat, which do nothing while
		 // the adapter is null; onCreate calls it.
		 apiPlatformAdapter = ApiFeatures.getInstance().getApiPlatformAdapter();
	}

	/**
	 * Starts the foreground state through the platform adapter.
	 */	
	void startForegroundCompat(int id, Notification notification) {
		 
	    // Does nothing when either the notification manager or the platform adapter is missing.
	    if( mNotificationMgr!=null && apiPlatformAdapter!=null )
	    	apiPlatformAdapter.startForeground(this, mNotificationMgr, id, notification);
	}

	/**
	  * Stops the foreground state through the platform adapter.
	  */
	void stopForegroundCompat(int id) {
	    // The direct cancel after the adapter call removes the progress notification even when no
	    // adapter is set.
	    if( mNotificationMgr!=null && apiPlatformAdapter!=null )
	    	apiPlatformAdapter.stopForeground(this, mNotificationMgr, id);

	    // also cancel the notification directly
	    if( mNotificationMgr!= null )
	    	mNotificationMgr.cancel(id);
	}	
	
    /**
     * True only when external storage is mounted for reading and writing; a read-only mount
     * returns false.
     */
    public static boolean isSdPresent() {
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
	
  
	 
	@Override
	public void onCreate() { 
		super.onCreate();
		
		// Set first so that static report methods and message posting work from this point on.
		mThis = this; 
		 
		// Every queue method dereferences this vector, so none of them may run before onCreate.
		mDownloadQueue = new Vector<ConvertItem>();

		mNotificationMgr  = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
		// 支持前后台的自适应
        PrepareCompat();
		PowerManager power = (PowerManager)getSystemService(POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off, and ON_AFTER_RELEASE
		// lights the screen briefly when the lock is released.
		mWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, TAG);
	
		// Fills the default save path that _QueueConvertEx uses when no folder is given.
		loadPreferences();
	}	
  
	/**
	 * Creates the notification and its PendingIntent only once, then resets the text; a tap opens
	 * the main activity.
	 */
	void initNotification() {
		
		if( mNotification == null )
		{
			mNotification = new Notification(R.drawable.app_icon, getString(R.string.app_name), System.currentTimeMillis());
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT; 
			mNotification.flags |= Notification.FLAG_NO_CLEAR;
			mNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		}

		if( mNotifyPendingIntent == null )
		{
			Intent notifyIntent = new Intent(this, DaltaNo.class); 
			// FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the same intent and
			// updates its extras.
			mNotifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent,PendingIntent.FLAG_UPDATE_CURRENT); 
		}
	 
		// This text is shown only briefly: notifyDownloadingInit replaces it right after in
		// tryStartQueuedWaitingDownload.
		mNotification.setLatestEventInfo(this, getString(R.string.app_name), "DaltaNo service is running", mNotifyPendingIntent);
	}

	 
	/**
	 * Needs initNotification to have run first, because it dereferences mNotification and
	 * mNotifyPendingIntent.
	 */
	private void notifyDownloadingInit() {
		
		String sTitle = getString(R.string.app_name);
		String sDownloadInfo = "Active Downloading: " + getActiveConverting();
		
		mNotification.setLatestEventInfo(this, sTitle, sDownloadInfo, mNotifyPendingIntent);
		mNotificationMgr.notify(GETVIDEOSERVICE_NOTIFICATION_PGS_ID, mNotification);
	}
	
	/*
	 **
	 *  This method is called on several occasions:
	 *     1) service activity initiated a new request to convert
	 *     2) a requested task is finished (either successful or error)
	 *     3) user manually cancelled an ongoing task
	 *     4) the reported convert rate changed
	 */
	public void updateStatusBar() {
		 
		// Skipped once shutdown begins, so the progress notification that shutdown cancels is not
		// posted again.
		if( mShutdownState == SHUTDOWN_NOT_STARTED ) { 
			
			 
			if( mNotification != null && mNotificationMgr!=null ) {
				String sTitle = getString(R.string.app_name);

				// Format arguments in order: items in the queue, items finished, last reported
				// rate.
				String sDownloadInfo = getString( R.string.status_bar_info, mStatusTaskNum, mStatusFinished, mStatusDownRate );
				mNotification.setLatestEventInfo(this, sTitle, sDownloadInfo, mNotifyPendingIntent);
				mNotificationMgr.notify(GETVIDEOSERVICE_NOTIFICATION_PGS_ID, mNotification);
			}
		}
	}

	
	private void notifyOpenVideoFile(String title,String filePath) {
		if( filePath==null || filePath.length() == 0 )
			return;

		if( mNotificationMgr!=null)
		{
			mNotificationFinished = new Notification(R.drawable.app_icon, getString(R.string.app_name), System.currentTimeMillis());
			
			Intent viewIntent = new Intent();
			viewIntent.setAction(android.content.Intent.ACTION_VIEW);
			File file = new File( filePath );
			String mimeType = "*/*";
			int extPos = filePath.lastIndexOf(".");
			// extPos > 0 rejects a dot at the start, and extPos < length - 1 rejects a dot at the
			// end. For "/sdcard/a.mp4" the extension passed on is "mp4".
			if( extPos > 0 && extPos < filePath.length() - 1 ){
				mimeType = MyUtils.getMimeTypeForExt(
						filePath.substring( extPos + 1 ));
			}
			viewIntent.setDataAndType(Uri.fromFile(file), mimeType);
			// Auto-cancel removes the notification once it is tapped.
			mNotificationFinished.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationFinished.flags |= Notification.FLAG_SHOW_LIGHTS;
			PendingIntent pending = PendingIntent.getActivity(this, 0, viewIntent, 0);	
			
			if( title == null )
				title = filePath;
			
			// Keeps the title at 16 characters at most: a 20-character title becomes its first 13
			// characters plus "...", which is 16.
			if( title.length() > 16 ) {
				title = title.substring(0, 13) + "...";
			}
			
			mNotificationFinished.setLatestEventInfo(this, getString(R.string.app_name), title + getString( R.string.downloaded_click_watch), pending);
			mNotificationMgr.notify(GETVIDEOSERVICE_NOTIFICATION_FINISHED_ID, mNotificationFinished);
		}
		
	}

  
	
	
	/**
	 * Synchronized because the shutdown thread and the main thread both use it. Returns true at
	 * once when the adapter is already open; a failed open resets it to null and returns false.
	 */
	private synchronized boolean openDownloadDb() {
		boolean ret = true;
		if( mdbAdapter==null ){
			mdbAdapter = new DbAdapter(getApplicationContext());
			ret = mdbAdapter.open();
			if( !ret ) mdbAdapter = null;
		}
		return ret;
	}
	
	
	/**
	 * Always leaves mdbAdapter null, so the next openDownloadDb opens a new adapter.
	 */
	private synchronized void closeDownloadDb() {
		if( mdbAdapter!=null ){
			mdbAdapter.close();
		}
		mdbAdapter = null;
	}
	
	
	/**
	 * Looks the item up in the queue, so it must be called after the item has been added, as
	 * _QueueConvertEx does. The stored time has no year: a call at 14:05:09 on 3 March stores
	 * "03-03 14:05:09".
	 */
	private void insertDownloaded2Db(String itemId) {
		
		ConvertItem item = getConvertItemById(itemId);
		if( item!=null && openDownloadDb() ){
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
			String currentDateTimeString = dateFormat.format(new Date());	
			String extra = "";
			mdbAdapter.createDownloadedItem(item.getHashId(), item.getLabelName(), item.getTotalSize(), 
							item.getDownloadedEver(),item.getURL(),item.getFileSavedTo(), currentDateTimeString,
							item.getStatusCode(),extra);
		}
	}
	
	
	/**
	 * Stamps the item with the current time before writing, so the saved date records the last
	 * update, not the time it was queued.
	 */
	private void updateDownloaded2Db(ConvertItem item) {
		if( item!=null && openDownloadDb()  ){
			item.setSaveDate(new Date());
			mdbAdapter.updateDownloadedItem
				(item.getHashId(), item.getLabelName(), item.getTotalSize(),
						item.getDownloadedEver(),item.getURL(),item.getFileSavedTo(), 
						item.getSaveDateString(),item.getStatusCode(),"");
		}
	}
	
	
	/**
	 * Uses its own short-lived adapter rather than mdbAdapter, so it does not disturb the shared
	 * connection; the result of open is not checked.
	 */
	private void removeFromDb(ConvertItem item) {
		DbAdapter dbAdapter = new DbAdapter(getApplicationContext());
		dbAdapter.open();
		dbAdapter.deleteDownloadedItem(item.getHashId());
		dbAdapter.close();
	}
	

	
	
	/**
	 * Deletes on a new thread so the caller is not blocked. When prependFolder is true, each name
	 * is joined to the default save path with one slash: "clip.mp4" and "/sdcard/out" give
	 * "/sdcard/out/clip.mp4". Missing files are skipped, and the result of each delete is ignored.
	 */
	private void deleteFilesAsync(String[] sPathArray,boolean prependFolder) {
		
		class DeleteFilesThread implements Runnable {
			 
			String[] msPathArray = null;
			boolean mPrependDefaultFolder = false;
			
			public DeleteFilesThread(String[] pathArray,boolean prependFolder)
			{
				msPathArray = pathArray;
				mPrependDefaultFolder  = prependFolder;
			}

			
			@Override
			public void run()
			{
				if( msPathArray != null)
				{
					String defaultDownloadPath = mPrefDefaultDownloadPath;
					if( !defaultDownloadPath.endsWith("/") )
						defaultDownloadPath += "/";
					
					for( int i=0; i<msPathArray.length; ++i)
					{
						File file;
						if( mPrependDefaultFolder )
							file = new File(defaultDownloadPath + msPathArray[i]);
						else
							file = new File(msPathArray[i]);
						
						
						if( file.exists() )
						{
							file.delete();
						}
					}
				}
			}
		}	
		
		
		Runnable r = new DeleteFilesThread(sPathArray,prependFolder);   
	    (new Thread(r)).start();	
	}

	
	/**
	 * Removes the folder tree on a new thread; a null or empty path does nothing.
	 */
	private void deleteFolderAsync(String sFolderPath) {
		
		class DeleteFolderThread implements Runnable {
			 
			String mTopFolder = null;  

			public DeleteFolderThread(String parameter) {
				mTopFolder = parameter;
			}
			
			@Override
			public void run() {
				if( mTopFolder!=null && mTopFolder.length()!=0 )
					MyUtils.DeleteRecursive(mTopFolder);
			}
		}	 
		
		Runnable r = new DeleteFolderThread(sFolderPath);  
	    (new Thread(r)).start();	
	}
	
	
	
	
	/**
	 * Uses the shared adapter; when the database cannot be opened, nothing is deleted.
	 */
	private void removeFromDb(String itemId) {
		if( openDownloadDb() )
			mdbAdapter.deleteDownloadedItem(itemId);
	}
	

	
	/**
	 * Starts at most one waiting item per call, and only while fewer items are active than
	 * mPrefMaxActiveDownloading. Foreground state and the wake lock begin only when the count
	 * before the start was zero. The status bar is then refreshed, and active items are counted
	 * again to leave the foreground once none remain.
	 */
	private void tryStartQueuedWaitingDownload() {
		
		int nActiveDownloading = getActiveConverting();
	
		if( nActiveDownloading < mPrefMaxActiveDownloading ) {
			
			ConvertItem firstWaitingItem = getFirstWaitingConvertItem();
			if( firstWaitingItem != null )
			{
				// The item is started before its status is set to converting; the counts that
				// follow see the new status.
				firstWaitingItem.startConvert();
				firstWaitingItem.setStatusCode(ConvertItem.STATUS_CONVERTING);
			
				// nActiveDownloading is the count taken before this start, so 0 means this item is
				// the first to run.
				if( nActiveDownloading==0 )
				{
					// starting Foreground here:
					initNotification();
					notifyDownloadingInit();	 
					startForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID,mNotification);	 
		
					acquireFullPower();  
				}
			}
			   
		}
		
		// Counts every queued item, including waiting items and items in error, not just the
		// active ones.
		mStatusTaskNum = getConvertingNumber();
		if( mStatusTaskNum == 0 )
			mStatusDownRate = 0;
		updateStatusBar();
		
		// Once nothing converts, the foreground state is left and the wake lock freed. Items that
		// ended in error keep their place in the queue, but not the service in the foreground.
		if( getActiveConverting() == 0 )
		{
			// nothing converts: leave the foreground state
			stopForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID);
			releaseFullPower();	
		}

	}

	
	/*
	/*============================================================
	/*  CALLED when converting task is finished
	/*============================================================
	*/
	 
	 
	 public void handleDownloadVideoFinished(String videoID) {
		 	 
		 // Ignored while shutdown is ongoing, because the shutdown thread is then clearing the
		 // queue and database state.
		 if( mShutdownState != SHUTDOWN_ONGOING )
		 {
			 ConvertItem item = getConvertItemById( videoID ); 
			 if( item != null ) {
			 
				 item.setStatusCode(ConvertItem.STATUS_CONVERTED);
				 // The media scan is posted through the handler and runs later, on the handler's
				 // thread.
				 postScanDownloadedMedias(item.getFileSavedTo());
				 
				 // update the database
			 	 updateDownloaded2Db(item); 
			 	 
				 // remove this file from the convert list 
				 for( int i=0; i<mDownloadQueue.size(); ++i )
				 {
					 // Removal matches the id exactly, while getConvertItemById above matches on
					 // an id ending; only the first exact match is removed.
					 if( mDownloadQueue.get(i).getHashId().equals(videoID) ) {
						 mDownloadQueue.remove( i );
						 break;
					 }
				 }
				 
				// update status bar:
				mStatusFinished += 1;
				// popup:
				if( mPrefNotifyOpen ) {
					
					// The toast and the open-file notification appear only when the notify
					// preference is on.
					Toast.makeText(mThis, getString(R.string.download_finished), Toast.LENGTH_SHORT).show(); 
					notifyOpenVideoFile(item.getLabelName(),item.getFileSavedTo());
				}	
				
				
				// start the next task:
	 			tryStartQueuedWaitingDownload();
			 }
		 }
	 }
	 
	 
	 /**
	  * Creates the scanner on first use; a null or empty path is ignored.
	  */
	 private void scanDownloadedMedias(String path) {
	  
		 if( path != null )
		 	 if( path.length() > 0 ) {
		 		 if( mMediaScanner == null )
		 			 mMediaScanner = new MediaScannerNotifier(this);
		 		 mMediaScanner.queueScanPath(path);
		 	 }
		 
	 }
	 
	 
	 /**
	  * The failed item stays in the queue, marked as an error. getActiveConverting skips error
	  * items, so its slot is freed for the next waiting item. The item still counts in the status
	  * bar, and the same id is refused as already queued until it is cancelled.
	  */
	 public void ConvertVideoError(String videoID) {

		 	if( mShutdownState != SHUTDOWN_ONGOING )
		 	{
				// change the status for this item:
				Toast.makeText(mThis, getString(R.string.download_error), Toast.LENGTH_SHORT).show();

				for( int i=0; i<mDownloadQueue.size(); ++i )
				{
					ConvertItem errItem = mDownloadQueue.get(i);
					if( errItem.getHashId().equals( videoID )) {
						errItem.setStatusCode(ConvertItem.STATUS_CONVERTING_ERROR);
						break;
					}
				}
	
				tryStartQueuedWaitingDownload(); 
		 	}
	 }
	 
	 
	 
	 /*
	/*============================================================
	/*  CALLED when a video convert request is initiated
	/*============================================================
	*/
	public int _QueueConvert(String initUrl,String saveDir,String targetFormat) {
		// The id is the MD5 of the source URL, so queuing the same URL twice is refused while the
		// first is still in the queue.
		return _QueueConvertEx(MyUtils.toMd5(initUrl), null, initUrl, saveDir, targetFormat, 0,0,ConvertItem.STATUS_WAITING,null);
	}
	
	
	
	/**
	 * Counts items that report converting and are not marked as errors, so failed items do not
	 * block new starts.
	 */
	private int getActiveConverting() {
		int ret = 0;
		for( int i=0; i< mDownloadQueue.size(); ++i )
		{
			ConvertItem item = mDownloadQueue.get(i);
			if( item.isConverting() && item.getStatusCode() != ConvertItem.STATUS_CONVERTING_ERROR )
				ret ++; 
		}
		
		return ret;
	}
	
	/**
	 * Returns the size of the whole queue, in every state; 0 if the queue is not yet created.
	 */
	private int getConvertingNumber() {
		int ret = 0;
		if( mDownloadQueue != null )
			ret = mDownloadQueue.size();
		return ret;
	}
	
	
	/**
	 * Returns the first waiting item in insertion order, so waiting items start first in, first
	 * out; null when none is waiting.
	 */
	private ConvertItem getFirstWaitingConvertItem() {
		ConvertItem ret = null;
		for( int i=0; i<mDownloadQueue.size(); ++i )
		{
			ConvertItem item = mDownloadQueue.get(i);
			if( item.isWaiting4Convert() ) {
				ret = item;
				break;
			}
			
		}
		return ret;
	}
	
	
	
	/**
	 * Returns -1 without queuing when the id is already queued, the folder cannot be created, the
	 * path is not a folder, or the target equals the source. A null source URL queues nothing but
	 * still returns 0. For example, an empty folder, default "/sdcard/out/", title "clip" and
	 * format "mp3" give the target "/sdcard/out/clip.mp3".
	 */
	private int _QueueConvertEx(String video_id,String video_title, String video_init_url, 
			String saveDir, String targetFormat,long totalSize,long convertedSize,
			int convertState,ConvertParams param) {
		
		
		// Uses the id-ending match of getConvertItemById, so an id that ends another queued id
		// also counts as a duplicate.
		if( getConvertItemById(video_id) != null ) {
			Toast.makeText(mThis, getString(R.string.download_already_queued), Toast.LENGTH_SHORT).show();
			return -1;
		}
		
		if( video_init_url != null )
		{
			if( saveDir==null || saveDir.length() == 0 )
				saveDir = mPrefDefaultDownloadPath;
			 
			
			if(video_title == null || video_title.length() == 0) 
				video_title = MyUtils.extractFileNameOnly(video_init_url);
			 
			
			// make sure the save dir ends with a "/", then we append the 
			// filename
			if( !saveDir.endsWith("/")) saveDir+="/";
			File targetDir = new File(saveDir);
			if( !targetDir.exists() )
			{
				if( !targetDir.mkdirs() )
				{
					return -1;
				}
			} else{
				if( !targetDir.isDirectory() ){
					Toast.makeText(mThis, getString(R.string.path_not_valid)+":" + saveDir, Toast.LENGTH_SHORT).show();
					return -1;
				} 
			}
			
			// From here on, saveDir holds the full output file path, not the folder.
			saveDir = saveDir + video_title + "." + targetFormat;
			 
			// refuse to overwrite the source file
			if( saveDir.equals(video_init_url) ){ 
				return -1;
			}
			
			// The item is always created as waiting; the convertState argument is used only in the
			// progress report below.
			ConvertItem convertItem = new ConvertItem(video_id,video_init_url,
					video_title, ConvertItem.STATUS_WAITING,saveDir,0,convertedSize,totalSize,new Date());	 
			
			if( param==null ) 
				convertItem.setConvertParam( new ConvertParams(video_id,video_init_url,saveDir,targetFormat) );	
			else
				convertItem.setConvertParam(param);
		
			mDownloadQueue.add( convertItem );
			// The insert runs after the add because insertDownloaded2Db finds the item by id in
			// the queue.
			insertDownloaded2Db(convertItem.getHashId());
			
			// The report is posted and delivered later, with rate 0. The handler broadcasts it
			// only if the item is still queued and not yet converted.
			reportConvertProgress(video_id, video_title ,video_init_url, 
					saveDir,convertState, totalSize,0,0);
			
			
		}  
		 
		// Runs even when nothing was queued, which also refreshes the status bar.
		tryStartQueuedWaitingDownload(); 
		
		return 0;
	}
	
	
	 
	/*============================================================
	/*  CALLED when a video convert request is cancelled
	/*============================================================
	*/
	public int _CancelConvert(String videoId) {
		 
		
		// Items are cancelled before they are removed, so each one stops before it leaves the
		// queue. A null id throws NullPointerException at length().
		for( int i=0; i<mDownloadQueue.size(); ++i ){
			ConvertItem item  = mDownloadQueue.get(i);
			if( videoId.length()==0 ||  item.getHashId().equals(videoId) )
				item.cancelConvert();
		}
		
		// A non-empty id removes only its first exact match; an empty id clears the whole queue.
		if( videoId.length() != 0 )
		{
			for( int i=0; i<mDownloadQueue.size(); ++i )
			{
				ConvertItem item  = mDownloadQueue.get(i);
				if( item.getHashId().equals(videoId) ) {
					mDownloadQueue.remove(i);
					break;
				}
			} 
		}else{
			mDownloadQueue.clear();
		}
		 
		
		// The database delete receives the same id, the empty string included.
		removeFromDb(videoId);

		tryStartQueuedWaitingDownload();
		return 0;
	}
	

	/**
	 * Returns the first item whose id ends with itemId, so an exact id matches, and an empty
	 * string matches the first queued item; null when the queue has no match.
	 */
	private ConvertItem getConvertItemById(String itemId) {
		
		int size = mDownloadQueue.size();
		
		for( int i=0; i<size; ++i ) {
			ConvertItem item = mDownloadQueue.get(i);
			if( item.getHashId().endsWith( itemId ) ) {
				return item;
			}	
		}
		
		return null;
	}
	
	
	/**
	 * An exact id match in any state counts, waiting and error items included.
	 */
	private boolean isConverting(String videoId) {
		for( int i=0; i<mDownloadQueue.size(); ++i ){
			ConvertItem item = mDownloadQueue.get(i);
			if( item.getHashId().equals(videoId) )
				return true;
		}
		return false;
	} 
	
	
	
	/**
	 * Unlike getActiveConverting, items marked as errors are not excluded here.
	 */
	boolean isConverting()
	{ 
		for( int i = 0; i< mDownloadQueue.size(); ++i )
		{
			ConvertItem item = mDownloadQueue.get(i);
			if( item.isConverting() )
				return true;
		}
		return false;
	}
 
	
	/**
	 * An empty stored path is replaced by the default and written back. A trailing slash is then
	 * added in memory only, so "/sdcard/out" becomes "/sdcard/out/".
	 */
	public void loadPreferences() {
		
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		this.mPrefDefaultDownloadPath = myPrefs.getString("pref_default_save_path_key","");	
		
		if( this.mPrefDefaultDownloadPath.length()==0 ) {
			this.mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath(this);
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString("pref_default_save_path_key", this.mPrefDefaultDownloadPath);
			editor.commit();	// don't forget to commit
		}
		
		if( !mPrefDefaultDownloadPath.endsWith("/") )
			mPrefDefaultDownloadPath += "/";
		 
		mPrefNotifyOpen = myPrefs.getBoolean("pref_notify_finished_open_key", true);
	}	 

	
	/**
	 * Holds the running analysis thread, so only one analysis runs at a time.
	 */
	private Thread mAnalyzeThread = null;
	private String mCurrAnaUrl = null;
	
	/**
	 * Returns -1 while an earlier analysis is still running, otherwise starts a thread and returns
	 * 0. mCurrAnaUrl changes only when no thread is alive, so the running thread reads a stable
	 * URL. Its id is the MD5 of the URL, the same as _QueueConvert uses.
	 */
	public int startAnalyzeMedia( String initUrl ) {
	
		 if( mAnalyzeThread!=null && mAnalyzeThread.isAlive() )
			 return -1;
		 
		 mCurrAnaUrl = initUrl;
		 mAnalyzeThread = new Thread() {
			 @Override
			 public void run() {
				  
				 if( libMediaConvert.getInstance() != null )
					 libMediaConvert.AnalyzeMedia(  MyUtils.toMd5(mCurrAnaUrl), mCurrAnaUrl );
			 }
		 };
		 mAnalyzeThread.start();
		 
		 return 0;
		 
	}
	
	/**
	 * Saved by onStart and passed to stopSelf when the exit message is handled.
	 */
	private int       mServiceStartId  = -1;      

		
	 @Override
	 public IBinder onBind(Intent intent) {
		// During shutdown the stub is still returned; the client only sees a toast.
		if( mShutdownState != SHUTDOWN_NOT_STARTED )
			Toast.makeText(mThis, getString(R.string.shutdown_in_progress), Toast.LENGTH_SHORT).show();  
		
		return myRemoteServiceStub;
	}

    @Override
    public boolean onUnbind(Intent intent) {
     
    	// Returning true asks the system to call onRebind, rather than onBind, for later clients.
    	return true;
    }
    
 
    @Override
    public void onDestroy() { 
    	super.onDestroy();
    }

	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		// Keeps the latest start id, so that stopSelf(startId) at exit stops the service.
		mServiceStartId = startId;
	} 
 

	  
   
    private long mLastReportHttpStatusTime = 0;
	 
	/**
	 * Can be called from any thread: it only packs a Bundle and posts it to mMainHandler, which
	 * handles it on the handler's thread.
	 */
	public static void reportConvertError(String itemId,String itemName,String reason,String date)
	{
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, itemId);
		data.putString(MSG_TORRENT_NAME_KEY, itemName);
		data.putString(MSG_CONVERT_ERROR_REASON_KEY, reason);
		data.putString(MSG_SAVE_DATE_KEY, date);
		
		Message msg = new Message();
		msg.what = REPORT_MSG_DOWNLOAD_ERROR;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);	
	}
	
	
	/**
	 * Also used by callbackShowHistory to replay finished items from the database.
	 */
	public static void reportConvertFinished(String itemId,String itemName, String srcUrl,long itemSize,
									String savePath,String date) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, itemId);
		data.putString(MSG_TORRENT_NAME_KEY, itemName);
		data.putString(MSG_TORRENT_PATH_KEY, srcUrl);
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, itemSize);
		data.putString(MSG_SAVE_PATH_KEY, savePath);
		data.putString(MSG_SAVE_DATE_KEY, date);
		
		Message msg = new Message();
		msg.what = REPORT_MSG_DOWNLOAD_FINISHED;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}

	
	/**
	 * Also called from the queue code itself, on the first report and on history replay, with rate
	 * 0.
	 */
	public static void reportConvertProgress(String itemId,String itemName, String srcUrl,String savePath,
			int state,long totalSize,long convertedSize, int dlrate) {
		 
		 
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, itemId);
		data.putString(MSG_TORRENT_NAME_KEY, itemName);
		data.putString(MSG_TORRENT_PATH_KEY, srcUrl);
		data.putString(MSG_SAVE_PATH_KEY, savePath);
		data.putInt(MSG_TORRENT_STATE_KEY, state);
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, totalSize);
		data.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, convertedSize);
	    data.putInt(MSG_TORRENT_DOWN_RATE_KEY, dlrate);
		
		Message msg = new Message();
		msg.what = REPORT_MSG_DOWNLOAD_PROGRESS;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	
	/**
	 * Packs every analysis field under its own key for the MSG_ANALYZE_MEDIA_READY case of the
	 * handler.
	 */
	public static void postAnalyzeReady(String id, String name,String url,
            long duration,String videoType,int videoBitrate,float framerate,
            int videoWidth,int videoHeight,String audioType,int audioBitrate,
            int audioSampleRate,int audioChannels ){
		
		Bundle data = new Bundle();
		
		data.putString(MSG_MEDIA_ID_KEY, id);
		data.putString(MSG_MEDIA_NAME_KEY, name);
		data.putString(MSG_MEDIA_PATH_KEY, url);
		data.putLong(MSG_DURATION_KEY, duration);
	
		data.putString(MSG_VIDEO_TYPE_KEY, videoType);
		data.putInt(MSG_VIDEO_BITRATE_KEY, videoBitrate);
		data.putFloat(MSG_FRAME_RATE_KEY, framerate);
		data.putInt(MSG_VIDEO_WIDTH, videoWidth);	
		data.putInt(MSG_VIDEO_HEIGHT, videoHeight);	
		
		data.putString(MSG_AUDIO_TYPE_KEY, audioType);
		data.putInt(MSG_AUDIO_BITRATE_KEY, audioBitrate);
		data.putInt(MSG_SAMPLE_RATE_KEY, audioSampleRate);
		data.putInt(MSG_AUDIO_CHANNELS_KEY, audioChannels);
		
		Message msg = new Message();
		msg.what = MSG_ANALYZE_MEDIA_READY;
		msg.setData( data );
		mThis.mMainHandler.sendMessage(msg);
	}
	 
 
	/**
	 * The handler has no case for this code, so the message reaches the default branch.
	 */
	public static void onUpdateTorrentProgressFinished() { 
		
		Message msg = new Message();
		msg.what = REPORT_MSG_UPDATE_TORRENT_PGS_FINISHED;
		mThis.mMainHandler.sendMessage(msg); 
	}
	
 
	
	public static void postMsgManualRemoveRequired(String itemName) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_NAME_KEY, itemName);
		
		Message msg = new Message();
		msg.what = MSG_MANUAL_REMOVE_REQUIRED;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	
	/**
	 * Posting defers the scan to the handler's thread, where the scanner is created and used.
	 */
	public static void postScanDownloadedMedias(String path) {
		Bundle data = new Bundle();
		data.putString(MSG_SAVE_PATH_KEY, path);
		
		Message msg = new Message();
		msg.what = MSG_SCAN_MEDIA_FILE;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	public static void postQueueConvert(String videoPath,String videoId,String torrentTitle, long totalSize,
			long convertedSize,int convertState) {
	
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, videoId);
		data.putString(MSG_TORRENT_PATH_KEY, videoPath);
	
		data.putString(MSG_TORRENT_NAME_KEY, torrentTitle);
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, totalSize);
		data.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, convertedSize);
		data.putInt(MSG_TORRENT_STATE_KEY, convertState);
		
		Message msg = new Message();
		msg.what = MSG_QUEUE_TORRENT_DOWNLOAD;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
	
	/**
	 * Handled by stopping the service and ending the process.
	 */
	public static void postExitProcess() {
		 
		Message msg = new Message();
		msg.what = MSG_COMPLETE_EXIT_PROCESS;
		mThis.mMainHandler.sendMessage(msg);
	}
	
	
	
		 
	// -------------------------------------------------------------------------	
	// handle the messages and reports
	// -------------------------------------------------------------------------
 
	private final Handler mMainHandler = new Handler() {

		// Drops every message while shutdown is ongoing. saveAndShutdown sets the finished state
		// before posting the exit message, so that message still passes.
		@Override
		public void handleMessage(Message msg) { 
			
			if( mThis == null || mShutdownState == SHUTDOWN_ONGOING ) {
				super.handleMessage(msg);
				return; 
			}
			
			Bundle data;  
			int i, N;
			
			switch (msg.what) {  
			case REPORT_MSG_DOWNLOAD_ERROR:
				
				 data = msg.getData();
				 String itemId = data.getString(MSG_TORRENT_ID_KEY);
				 String itemName = data.getString(MSG_TORRENT_NAME_KEY);
				 String reason = data.getString(MSG_CONVERT_ERROR_REASON_KEY);
				 String date = data.getString(MSG_SAVE_DATE_KEY);
				 ConvertItem vItem = getConvertItemById(itemId);
				 // An empty or missing date falls back to the queued item's save date, if the item
				 // is found.
				 if( (date==null || date.length()==0) && vItem != null  )
					 date = vItem.getSaveDateString();
				
				 // Marks the item as an error and lets the next waiting item start before clients
				 // are told.
				 ConvertVideoError(itemId);
				 
				// Broadcast the error to all clients
				N = mCallbacks.beginBroadcast();
				// Every beginBroadcast must be matched by finishBroadcast. A client that throws
				// RemoteException is skipped, and the loop goes on.
				for (i=0; i<N; i++) {
					try {			
						mCallbacks.getBroadcastItem(i).onConvertError(itemId,itemName,reason,date);	
					} catch (RemoteException e) { 
					}
				}
				mCallbacks.finishBroadcast();
		
				break;
				
				
			case REPORT_MSG_DOWNLOAD_PROGRESS:
									
				 data = msg.getData();
				 itemId = data.getString(MSG_TORRENT_ID_KEY);
				 itemName = data.getString(MSG_TORRENT_NAME_KEY);
				 String itemUrl = data.getString(MSG_TORRENT_PATH_KEY);
				 String itemSavePath = data.getString(MSG_SAVE_PATH_KEY);
				 int state = data.getInt(MSG_TORRENT_STATE_KEY, 0);
				 long totalSize = data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY,0); 
				 long convertedSize = data.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY,0); 
				 int dlrate = data.getInt(MSG_TORRENT_DOWN_RATE_KEY,0);
				 ConvertItem item = null;
				 
				 // Both branches update the status-bar rate; only a non-empty id looks up the
				 // item.
				 if( itemId!=null && itemId.length()!=0 ) {
					if( mStatusDownRate != dlrate ) {
						mStatusDownRate = dlrate;
						updateStatusBar();
					}
					item = getConvertItemById(itemId); 
				}else{
					if( mStatusDownRate != dlrate ) {
						mStatusDownRate = dlrate;
						updateStatusBar();
					}
				}
				
				 // Reports for unknown ids or items already converted are not broadcast and do not
				 // update any item.
				 if( item != null && item.getStatusCode() != ConvertItem.STATUS_CONVERTED ){ 
					 item.setConvertedSize(convertedSize);
					 item.setVideoSize(totalSize);
					// Broadcast to all clients the new value.
					N = mCallbacks.beginBroadcast();
					for (i=0; i<N; i++) {
						try {			
							mCallbacks.getBroadcastItem(i).onConvertProcess(
									itemId, itemName, itemUrl, itemSavePath, state, totalSize,convertedSize, dlrate);	
						} catch (RemoteException e) { 
						}
					}
					mCallbacks.finishBroadcast();
					 
				 }
				 
				break;
				
			case REPORT_MSG_DOWNLOAD_FINISHED: 
				 
				data = msg.getData();
				itemId = data.getString(MSG_TORRENT_ID_KEY);
				itemName = data.getString(MSG_TORRENT_NAME_KEY);
				itemUrl = data.getString(MSG_TORRENT_PATH_KEY);
				totalSize = data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY);
				itemSavePath = data.getString(MSG_SAVE_PATH_KEY); 
				String saveDate = data.getString(MSG_SAVE_DATE_KEY);
			
				// The item is fetched before handleDownloadVideoFinished removes it from the
				// queue; a lookup afterwards would return null.
				vItem = getConvertItemById(itemId); 
				handleDownloadVideoFinished(itemId);
				
				
				// Only null triggers the fallback here; an empty string is passed on as-is.
				if( (saveDate==null ) && vItem != null  )
					 saveDate = vItem.getSaveDateString(); 
				if( (itemSavePath==null ) && vItem != null  )
					 itemSavePath = vItem.getFileSavedTo();
			 
				 
				// Broadcast the finished item to all clients
				N = mCallbacks.beginBroadcast();
				for (i=0; i<N; i++) {
					try {			
						mCallbacks.getBroadcastItem(i).onConvertFinished(itemId,itemName,itemUrl,totalSize,itemSavePath,saveDate);	
					} catch (RemoteException e) { 
					}
				}
				mCallbacks.finishBroadcast();

				break;
				 
				 
			case MSG_ANALYZE_MEDIA_READY:
				
				data = msg.getData();
				
				 String id = data.getString(MSG_MEDIA_ID_KEY);
				 String name = data.getString(MSG_MEDIA_NAME_KEY);
				 String url = data.getString(MSG_MEDIA_PATH_KEY);
				 long duration = data.getLong(MSG_DURATION_KEY);
				
				 String videoType = data.getString(MSG_VIDEO_TYPE_KEY);
				 int videoBitrate = data.getInt(MSG_VIDEO_BITRATE_KEY);
				 float framerate = data.getFloat(MSG_FRAME_RATE_KEY);
				 int videoWidth = data.getInt(MSG_VIDEO_WIDTH);
				 int videoHeight = data.getInt(MSG_VIDEO_HEIGHT);
				 
				 String audioType = data.getString(MSG_AUDIO_TYPE_KEY);
				 int audioBitrate = data.getInt(MSG_AUDIO_BITRATE_KEY);
				 int audioSampleRate = data.getInt(MSG_SAMPLE_RATE_KEY);
				 int audioChannels = data.getInt(MSG_AUDIO_CHANNELS_KEY);
				 
				 // Broadcast the analyze result to all clients
				 N = mCallbacks.beginBroadcast();
				 for (i=0; i<N; i++) {
					try {			
						mCallbacks.getBroadcastItem(i).onAnalyzeReady(id, name,url,
								duration,
								videoType,videoBitrate,framerate,videoWidth,videoHeight,
								audioType,audioBitrate,audioSampleRate,
								audioChannels );	
					} catch (RemoteException e) {
						 
					}
				 }
				 mCallbacks.finishBroadcast();	

				 break;
				 
			case MSG_COMPLETE_EXIT_PROCESS:
				// The service is stopped with its last start id, and then the whole process is
				// ended.
				stopSelf(mServiceStartId);
				System.exit(0);
				break;

			case MSG_SCAN_MEDIA_FILE:
				
				data = msg.getData();
				String path = data.getString(MSG_SAVE_PATH_KEY);
				scanDownloadedMedias(path);
		 	
				break;
			
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	
	// REPORT_MSG_SHOW_HISTORY
	private void callbackShowHistory(){
		// Replays finished database rows whose ids are not in the queue, then the state of each
		// queued item. Both go through posted messages, so every registered client gets them
		// later, on the handler's thread.
		if( openDownloadDb() ) {
			
			Cursor cur = mdbAdapter.fetchDownloaded();
			if( cur!=null ){
				if( cur.moveToFirst() )
				{
					do{
						// The cursor columns are read by position, the *_NUM indexes of DbAdapter.
						// Changing the query's column order breaks these reads.
						String itemId = cur.getString(DbAdapter.KEY_CONVERT_ID_NUM);
						String itemTitle = cur.getString(DbAdapter.KEY_CONVERT_TITLE_NUM);
						long totalSize = cur.getLong(DbAdapter.KEY_CONVERT_TOTAL_SIZE_NUM);
						long downloadedSize = cur.getLong(DbAdapter.KEY_CONVERT_DOWNLOADED_SIZE_NUM);
						String downloadTime = cur.getString(DbAdapter.KEY_CONVERT_DOWNLOAD_TIME_NUM);
						String savePath = cur.getString(DbAdapter.KEY_CONVERT_SAVE_PATH_NUM);
						String itemUrl = cur.getString(DbAdapter.KEY_CONVERT_URL_NUM);
						int downloadState = cur.getInt(DbAdapter.KEY_CONVERT_STATE_NUM);
						
						ConvertItem queueItem = getConvertItemById(itemId);
					 	 
						if (queueItem==null && downloadState==ConvertItem.STATUS_CONVERTED) 
						{							
							// A stored size of 0 or less is replaced by the converted size: total
							// 0 and converted 5000 report 5000.
							if( totalSize <= 0 ) totalSize = downloadedSize;
							
							reportConvertFinished(itemId, itemTitle, itemUrl,
								 totalSize,savePath, downloadTime);
						}
					
					}while(cur.moveToNext());
				}	
			 
				cur.close();
			}
		   
			// update the queued items here
			for( int i =0; i<mDownloadQueue.size(); ++i ) {
				ConvertItem queueItem = mDownloadQueue.get(i);
				reportConvertProgress(queueItem.getHashId(), 
						queueItem.getLabelName(), queueItem.getURL(), queueItem.getFileSavedTo(),
						queueItem.getStatusCode(),
						queueItem.getTotalSize(),queueItem.getDownloadedEver(), 0);
			}
		}
	}

	/**
	 * Requeues every unfinished database row as waiting by posting MSG_QUEUE_TORRENT_DOWNLOAD;
	 * finished rows and rows with an empty id are skipped.
	 */
	private void loadDbHistory(){
		if( openDownloadDb() ) {
			
			Cursor cur = mdbAdapter.fetchDownloaded();
			if( cur!=null ){
				if( cur.moveToFirst() )
				{
					do{
						String itemId = cur.getString(DbAdapter.KEY_CONVERT_ID_NUM);
						String itemTitle = cur.getString(DbAdapter.KEY_CONVERT_TITLE_NUM);
						long totalSize = cur.getLong(DbAdapter.KEY_CONVERT_TOTAL_SIZE_NUM);
						long downloadedSize = cur.getLong(DbAdapter.KEY_CONVERT_DOWNLOADED_SIZE_NUM);
						String itemUrl = cur.getString(DbAdapter.KEY_CONVERT_URL_NUM);
						int downloadState = cur.getInt(DbAdapter.KEY_CONVERT_STATE_NUM);
					 	 
						// Any state other than converted, errors included, is reset to waiting
						// before it is posted.
						if( downloadState != ConvertItem.STATUS_CONVERTED)
							downloadState = ConvertItem.STATUS_WAITING;	
						if( itemId.length()>0 && downloadState != ConvertItem.STATUS_CONVERTED )
							postQueueConvert(itemUrl, itemId, 
									itemTitle, totalSize, downloadedSize, downloadState);
						
					
					}while(cur.moveToNext());
				}	
			 
				cur.close();
			}
		 
		}
	}
	

	
	// -------------------------------------------------------------------------	
	// handle the complicated procedure, that we have to wait for the handling to be
	// finished, then we want the process to exit.
	// -------------------------------------------------------------------------
	private final int SHUTDOWN_NOT_STARTED = 1;
	private final int SHUTDOWN_ONGOING = 2;
	private final int SHUTDOWN_FINISHED = 3;
	
	/**
	 * Moves one way, from not started to ongoing to finished; saveAndShutdown makes both changes,
	 * and the handler and queue callbacks check this state.
	 */
	private int mShutdownState = SHUTDOWN_NOT_STARTED;	
	
	/**
	 * The ongoing state is set first, so the handler and finish or error callbacks ignore work
	 * from then on. The queue is then cancelled and saved on a worker thread, so the caller
	 * returns at once.
	 */
	private void saveAndShutdown() {
	 
		mShutdownState = SHUTDOWN_ONGOING;
		// The foreground state is left here and again at the end of the worker thread, so the
		// notification goes away at once.
		stopForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID); 
		
		Thread shutdownThread = new Thread() {
			 
			@Override
			public void run() {
				 
				// Each item is cancelled and then its state is written to the database, before the
				// queue is cleared and the database closed.
				for( int i=0; i<mDownloadQueue.size(); ++i ) {
					 ConvertItem ditem = mDownloadQueue.get(i);
					 ditem.cancelConvert();
					 // update status to the database
					 updateDownloaded2Db(ditem);
				}
				mDownloadQueue.clear();
				
				closeDownloadDb();	 
				stopForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID); 
				releaseFullPower();
				
			 	// Set before posting the exit message, because the handler drops every message
			 	// while the state is still ongoing.
			 	mShutdownState = SHUTDOWN_FINISHED;
				
				// post message:
				postExitProcess();
			}
	    };
	    shutdownThread.start(); 	
		
	}
	
	
}
