package com.nornenix.kmp.service.filedownloader;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.R;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.User;
import com.nornenix.kmp.api.util.android.HttpClient;
import com.nornenix.kmp.util.FileSystemTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Interacts with downloader service.
 * 
 */
public class DownloadHelper {
	public static final String LOG_TAG = DownloadHelper.class.getName();
    
	/**
	 * This must stay declared above the three fields below. Their getters read it during class
	 * initialization, and if it were declared later they would see the default false.
	 */
	public static final boolean USE_LEGACY_DOWNLOAD_SERVICE = isUseLegacyDownloadService();
	public static final String ACTION_DOWNLOAD_COMPLETE = getActionDownloadComplete();
	public static final String ACTION_NOTIFICATION_CLICKED = getActionNotificationClicked();
	public static final String EXTRA_DOWNLOAD_ID = getExtraDownloadId();
	public static final String EXTRA_DOWNLOAD_STATUS = "extra_download_status";
	/**
	 * enqueue returns this same Long.MIN_VALUE when it cannot schedule a download.
	 */
	public static final long UNDETERMINED_DOWNLOAD_ID = Long.MIN_VALUE;

	/**
	 * These are this class's own status codes, not DownloadManager's. convertDownloadManagerStatus
	 * translates between them.
	 */
	public static final int STATUS_FAILED = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_SUCCESSFUL = 3;
    public static final int STATUS_PAUSED = 4;
    
    public static final int STATUS_DOESNT_EXIST = -1;
	
	private static volatile DownloadHelper mInstance = null;
	
	/**
	 * enqueue returns early when this context is null.
	 */
	private Context mContext = FilmOnTV.getInstance();
	
	private ServiceConnection mDownloadServiceConnection = getDownloadServiceConnection();
	private DownloadService mDownloadService;
	private boolean mIsDownloadServiceBound = false;
	
	private DownloadHelper() {
		;
	}
	
	/**
	 * Returns null while the SD card is unavailable and also disconnects and drops the cached
	 * instance. A later call with the card present builds and connects a fresh helper. The
	 * double-checked lock depends on mInstance being volatile.
	 */
	public static DownloadHelper getInstance() {
		DownloadHelper result = mInstance;
		
		if (!FileSystemTools.isSdCardAvailable()) {
			if (result != null) {
				result.disconnect();
			}
			result = null;
			mInstance = result;
		} else if (result == null) {
			synchronized (DownloadHelper.class) {
				result = mInstance;
				
				if (result == null) {
					result = new DownloadHelper();
					mInstance = result;
					// Connecting inside the lock means only the instance that wins the race binds.
					mInstance.connect();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Binding is asynchronous, so mIsDownloadServiceBound stays false until onServiceConnected
	 * runs. A second call before then binds again.
	 */
	public void connect() {
		if (USE_LEGACY_DOWNLOAD_SERVICE && !mIsDownloadServiceBound) {
			bindDownloadService();
		}
	}
	
	public void disconnect() {
		if (USE_LEGACY_DOWNLOAD_SERVICE) {
			// mDownloadService is only set while bound, so the persistent flag is cleared only in
			// that state.
			if (mIsDownloadServiceBound) {
				mDownloadService.setPersistant(false);
			}
			unbindDownloadService();
		}
	}
	
	/**
	 * Returns true if it is required to use downloads without DownloadManager.
	 * Otherwise returns false to indicate that downloads will be done using
	 * target API DownloadManager.
	 * 
	 * @return True or false
	 */
	private static boolean isUseLegacyDownloadService() {
	    // DownloadManager first appeared in API 9 (GINGERBREAD). Below that, the in-app
	    // DownloadService is used.
	    return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
	}
	
	/**
	 * @param url Should contain escaped characters in it
	 * @param fileName
	 * @param path Path that should exist on external storage. Any folders that don't exist will be created.
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public long enqueue(String url, String path, String fileName) {
		// Returns UNDETERMINED_DOWNLOAD_ID on null arguments, a missing SD card or a missing scheduler.
		// Otherwise it returns an id derived from url, path and current user, so the same url and
		// path for the same user always give the same id.
		long downloadId = UNDETERMINED_DOWNLOAD_ID;
		
		if (mContext == null 
				|| url == null 
				|| path == null 
				|| fileName == null) {
			Log.e(LOG_TAG, "Arguments must not be null.");
			return downloadId;
		}
		
		if (!FileSystemTools.isSdCardAvailable()) {
			Log.d(LOG_TAG, "SD card is not available.");
			return downloadId;
		}
		
		// validate path (create necessary subfolders)
		File parentDir = new File(path);
		if (!parentDir.exists() || !parentDir.isDirectory()) {
			parentDir.mkdirs();
		}
		
		// The normalized url goes into both the DownloadManager request and the id. DownloadInfo
		// normalizes it once more in its constructor.
		url = HttpClient.getHttpConnectionString(url);
		// The file name is adjusted before it becomes part of the destination path and the id.
		fileName = FileSystemTools.verifyFileName(fileName);
		
        DownloadScheduler ds = DownloadScheduler.getInstance();
        
        if (ds == null) {
        	return downloadId;
        }
        
		File file = new File(path, fileName);
		String fullFilePath = file.getPath();
        DownloadInfo di = new DownloadInfo(url, fullFilePath, STATUS_PENDING);
        downloadId = di.getId();
		        
		if (!USE_LEGACY_DOWNLOAD_SERVICE) {
			verifyPath(path); // validate path (cut external storage start path from it)
	    	Uri destinationUri = Uri.fromFile(file);
	    	
			DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
			
	        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
	        request.setDestinationUri(destinationUri)
	        	.setTitle(fileName);
	        
	        // On API 9–10 setNotificationVisibility does not exist, so the older
	        // running-notification call is used there.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	        } else {
	        	request.setShowRunningNotification(true);
	        }
	        
	        // The DownloadManager row id is stored as the secondary id before the record is saved.
	        // Later queries and removals find the DownloadManager row only through it.
	        long downloadManagerId = dm.enqueue(request);
	        di.setSecondaryId(downloadManagerId);
	        
			ds.addOrUpdateDownload(di);
		} else {
			ds.addOrUpdateDownload(di);
			// startService keeps the service running apart from the binding. The binding itself
			// completes later on the main thread.
			Intent intent = new Intent(mContext, DownloadService.class);
			mContext.startService(intent);
			bindDownloadService();
		}
				
		return downloadId;
	}
	
	public static String getFileExtensionByUrl(String url) {
		String result = "";
		
		if (url != null) {
			result = url.substring(url.lastIndexOf(".") + 1);
		}
		
		return result;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public synchronized int remove(long... ids) {
    	int tasksDeleted = 0;
    	
    	if (ids == null || ids.length == 0) {
        	Log.d(LOG_TAG, "Parameter is null or empty. Download tasks deleted: " + tasksDeleted);
    		return tasksDeleted;
    	}
    	
    	if (!USE_LEGACY_DOWNLOAD_SERVICE) {
            DownloadScheduler ds = DownloadScheduler.getInstance();
            if (ds == null) {
            	return tasksDeleted;
            }
            
            List<DownloadInfo> diList = ds.getDownloadInfoList(ids);
            List<Long> secondaryIdsObj = new ArrayList<Long>();
            for (DownloadInfo currentDi : diList) {
            	if (currentDi != null) {
            		secondaryIdsObj.add(currentDi.getSecondaryId());
            	}
            }
            
            // convert List<Long> to long[]
            if (secondaryIdsObj.size() > 0) {
	            long[] secondaryIds = new long[secondaryIdsObj.size()];
	            for (int i = 0; i < secondaryIdsObj.size(); i++) {
	            	secondaryIds[i] = secondaryIdsObj.get(i);
	            }
	    		DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
	            tasksDeleted = downloadManager.remove(secondaryIds);
            }
    	} else {
    		// Returns null right after triggering a bind, in which case nothing is removed and 0
    		// is returned.
    		DownloadService downloadService = getDownloadService();
    		if (downloadService != null) {
    			tasksDeleted = downloadService.remove(ids);
    		}
    	}

    	Log.d(LOG_TAG, "Download tasks deleted: " + tasksDeleted);
    	
    	return tasksDeleted;
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int convertDownloadManagerStatus(int status) {
    	int result;
    	
	    switch (status) {
	    case DownloadManager.STATUS_PAUSED:
	    	result = STATUS_PAUSED;
	    	break;
	    case DownloadManager.STATUS_PENDING:
	    	result = STATUS_PENDING;
	    	break;         
	    case DownloadManager.STATUS_RUNNING:
	    	result = STATUS_RUNNING;
	    	break;
	    case DownloadManager.STATUS_SUCCESSFUL:
	    	result = STATUS_SUCCESSFUL;
	    	break;
	    case DownloadManager.STATUS_FAILED:
	    	result = STATUS_FAILED;
	    	break;
	    default:
	    	result = STATUS_DOESNT_EXIST;
	    }
	    
	    return result;
    }
	
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public synchronized List<DownloadInfo> requestDownloadsInfo(boolean onlyActive) {
		List<DownloadInfo> downloadsInfo = new ArrayList<DownloadInfo>();
		
		if (!USE_LEGACY_DOWNLOAD_SERVICE) {
			DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
			
			DownloadManager.Query query = new DownloadManager.Query();
			
			if (onlyActive) {
				// DownloadManager status constants are distinct bit flags, so OR-ing them matches
				// any of the three states.
				query.setFilterByStatus(DownloadManager.STATUS_PAUSED 
						| DownloadManager.STATUS_PENDING 
						| DownloadManager.STATUS_RUNNING);
			}
	
			Cursor cursor = downloadManager.query(query);
			
			while (cursor.moveToNext()) {
		        String filePath = null;
		        
		        String fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
		        
		        // A row with no local URI yet falls back to the path stored in the scheduler,
		        // looked up by the DownloadManager row id. Rows with no resolvable path are left
		        // out.
		        if (fileUri == null) {
		        	long secondaryId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		    		DownloadScheduler ds = DownloadScheduler.getInstance();
		    		
		    		if (ds == null) {
		    			continue;
		    		}
		    		
		    		DownloadInfo di = ds.getDownloadInfo(secondaryId, true); 
		    				
		    		if (di != null) {
		    			filePath = di.getFilePath();
		    		}
		        } else {
		        	filePath = FileSystemTools.getFilePathByUri(Uri.parse(fileUri));
		        }
		        
		        if (filePath != null) {
		        	
		        	int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
		        
		        	status = convertDownloadManagerStatus(status);
		        	
		        	String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
		        	int totalDownloadSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		        	// TODO create meaningful attributes of DownloadInfo class
		        	DownloadInfo di = new DownloadInfo(url, filePath, status);
		        	downloadsInfo.add(di);
		        }
			}
			cursor.close();
		} else {
			DownloadScheduler ds = DownloadScheduler.getInstance();
			if (ds != null) {
				downloadsInfo = ds.getDownloadInfoList(onlyActive);
			}
		}
		
		return downloadsInfo;
	}
    
    /**
     * @return Status of download with given ID or STATUS_DOESNT_EXIST if 
     * download with given ID doesn't exists.
     */
    public int requestDownloadStatus(long downloadId) {
    	int result = STATUS_DOESNT_EXIST;
    	
    	DownloadInfo di = requestDownloadInfo(downloadId); 
    	
    	if (di != null) {
    		result = di.getStatus();
    	}
    	
    	return result;
    }
    
    /**
     * @return File name of download with given ID or null if 
     * download with given ID doesn't exists.
     */
    public String requestDownloadFileName(long downloadId) {
    	String result = null;
    	
    	DownloadInfo di = requestDownloadInfo(downloadId); 
    	
    	if (di != null) {
    		result = di.getFileName();
    	}
    	
    	return result;
    }
    
    /**
     * @return File path of download with given ID or null if 
     * download with given ID doesn't exists.
     */
    public String requestDownloadFilePath(long downloadId) {
    	String result = null;
    	
    	DownloadInfo di = requestDownloadInfo(downloadId); 
    	
    	if (di != null) {
    		result = di.getFilePath();
    	}
    	
    	return result;
    }
    
    public List<DownloadInfo> requestDownloadsInfo() {
    	return requestDownloadsInfo(false);
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public synchronized DownloadInfo requestDownloadInfo(long downloadId) {
    	Log.d("DownloadHelper", "Requesting download info. Download ID: " + downloadId);
    	DownloadInfo result = null;
    	
		if (!USE_LEGACY_DOWNLOAD_SERVICE) {
			DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			
			DownloadScheduler ds = DownloadScheduler.getInstance();
			if (ds == null) {
				return result;
			}
			
			DownloadInfo di = ds.getDownloadInfo(downloadId);
			if (di == null) {
				return result;
			}
			long secondaryDownloadId = di.getSecondaryId();
			
			query.setFilterById(secondaryDownloadId);
	
			Cursor cursor = downloadManager.query(query);
			
			if (cursor.moveToFirst()) {
				
				String filePath;
				String fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
								
			    // The local URI is absent until DownloadManager has assigned a file, so the path
			    // recorded at enqueue is used instead.
			    if(fileUri != null) {
			    	filePath = FileSystemTools.getFilePathByUri(Uri.parse(fileUri));
				} else {
					filePath = di.getFilePath();
				}
							
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
	
				status = convertDownloadManagerStatus(status);
	
				String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
	
				result = new DownloadInfo(url, filePath, status);
			}
			cursor.close();
		} else {
			DownloadScheduler ds = DownloadScheduler.getInstance();
			if (ds != null) {
				result = ds.getDownloadInfo(downloadId);
			}
		}
	
		return result;
    }
    
	/**
	 * Returns null for null input. Otherwise it removes every occurrence of the external storage
	 * root path from the string.
	 */
	private static String verifyPath(String externalFolderPath) {
		String result = null;
		
		if (externalFolderPath != null) {
			String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			result = externalFolderPath.replace(externalStoragePath, "");
			if (result.indexOf(File.separator) == 1) {
				result = result.substring(1);
			}
		}
		
		return result;
	}

	/**
	 * Registers a BroadcastReceiver to be run on the main activity thread. The 
	 * receiver will be called with any broadcast Intents that match filter, 
	 * receiver can stop broadcast at any moment if it calls 
	 * abortBroadcast() method.
	 * 
	 * @param context
	 * @param receiver
	 */
	public static void registerFileDownloadCompleteBroadcastReceiver(Context context, BroadcastReceiver receiver) {
		// A null receiver is ignored. The action string depends on which download backend is
		// active.
		if (receiver != null) {
			String action = getActionDownloadComplete();
			IntentFilter filter = new IntentFilter(action);
			context.registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Unregister a previously registered BroadcastReceiver. All filters that have
	 * been registered for this BroadcastReceiver will be removed.
	 * 
	 * @param context
	 * @param receiver
	 */
	public static void unregisterFileDownloadBroadcastReceiver(Context context, BroadcastReceiver receiver) {
		if (context != null && receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static String getActionDownloadComplete() {
    	String result;
    	
    	if (!USE_LEGACY_DOWNLOAD_SERVICE) {
    		result = DownloadManager.ACTION_DOWNLOAD_COMPLETE;
    	} else {
        	// Below API 9 the DownloadManager constant cannot be referenced, so the same action
        	// string is written out.
        	result = "android.intent.action.DOWNLOAD_COMPLETE";
    	}
    	
    	return result;
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static String getActionNotificationClicked() {
    	String result;
    	
    	if (!USE_LEGACY_DOWNLOAD_SERVICE) {
    		result = DownloadManager.ACTION_NOTIFICATION_CLICKED;
    	} else {
        	// Same reason as above: the framework notification-click action spelled out for API
        	// levels without DownloadManager.
        	result = "android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED";
    	}
    	
    	return result;
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static String getExtraDownloadId() {
    	String result;
    	
    	if (!USE_LEGACY_DOWNLOAD_SERVICE) {
    		result = DownloadManager.EXTRA_DOWNLOAD_ID;
    	} else {
        	// Same reason: the framework extra key spelled out for API levels without
        	// DownloadManager.
        	result = "extra_download_id";
    	}
    	
    	return result;
    }
    
    /**
     * When not bound, this starts an asynchronous bind and returns null. A service is returned
     * only on a call made after onServiceConnected.
     */
    private DownloadService getDownloadService() {    	
    	if (!mIsDownloadServiceBound) {
    		mDownloadService = null;
    		bindDownloadService();
    	}
    	
		return mDownloadService;
    }
    
    private void bindDownloadService() {
        Intent intent = new Intent(mContext, DownloadService.class);
        mContext.bindService(intent, mDownloadServiceConnection, Context.BIND_AUTO_CREATE);
        
        Log.d(LOG_TAG, "Binding download service...");
    }
    
    private void unbindDownloadService() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the guard.
        if (mIsDownloadServiceBound) {
        	mContext.unbindService(mDownloadServiceConnection);
        	mIsDownloadServiceBound = false;
        }
    }
    
    private ServiceConnection getDownloadServiceConnection() {

    	ServiceConnection sc = new ServiceConnection() {
    		public void onServiceConnected(ComponentName className, IBinder service) {
    			// This is called when the connection with the service has been
    			// established, giving us the service object we can use to
    			// interact with the service.  Because we have bound to a explicit
    			// service that we know is running in our own process, we can
    			// cast its IBinder to a concrete class and directly access it.
    			mIsDownloadServiceBound = true;
    			mDownloadService = ((DownloadService.DownloaderBinder) service).getService();
    			Log.d(LOG_TAG, "Download service connected...");
    		}

    		public void onServiceDisconnected(ComponentName className) {
    			// This is called when the connection with the service has been
    			// unexpectedly disconnected -- that is, its process crashed.
    			mIsDownloadServiceBound = false;
    			mDownloadService = null;
    			Log.d(LOG_TAG, "Download service disconnected...");
    		}
    	};
    	
    	return sc;
    }

    /**
     * @return True if the current user was already informed that download 
     * resuming is not possible, or always true when DownloadManager is used.
     */
    public static boolean isUserInformedDownloadResumingIsNotPossible() {
		boolean result;
		
		if (!USE_LEGACY_DOWNLOAD_SERVICE) {
			result = true;
    	} else {
    		String spFileName = "download_service";
    		String spKey = "message_download_resuming_not_possible";
    		
    		// Bind "message about downloads resuming is not possible" to current user.
    		String userLogin = "";
    		User currentUser = API.getInstance().getUser();
    		if (currentUser != null) {
    			userLogin = API.md5(currentUser.getEmail());
    		}
    		spKey += userLogin;
    		
    		SharedPreferences sp = FilmOnTV.getInstance().getSharedPreferences(spFileName, Context.MODE_PRIVATE);
    		result = sp.getBoolean(spKey, false);
    	}
    	
    	return result;
    }

    /**
     * Writes the flag regardless of backend, although the reader ignores it when DownloadManager
     * is used. The key must be built exactly as in the getter.
     */
    public static void setUserInformedDownloadResumingIsNotPossible(boolean isInformed) {
		String spFileName = "download_service";
		String spKey = "message_download_resuming_not_possible";
		
		// Bind "message about downloads resuming is not possible" to current user.
		String userLogin = "";
		User currentUser = API.getInstance().getUser();
		if (currentUser != null) {
			userLogin = API.md5(currentUser.getEmail());
		}
		spKey += userLogin;
		
		SharedPreferences sp = FilmOnTV.getInstance().getSharedPreferences(spFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putBoolean(spKey, isInformed);
		// commit() writes synchronously, so the flag is on disk before this method returns.
		spEditor.commit();
    }
    
    /**
     * Informs user that it is not possible to resume downloads not started because 
     * of network issues. Shows the alert dialog only for the first time.
     * 
     * @param context
     * @param dialogListener 
     */
    public static void informUserDownloadResumingIsNotPossible(Context context, DialogInterface.OnClickListener dialogListener) {
		boolean isUserInformed = DownloadHelper.isUserInformedDownloadResumingIsNotPossible();
		
		if (!isUserInformed) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
				.setTitle(context.getText(R.string.file_download_service))
				.setMessage(context.getText(R.string.file_download_service_alert_resuming_is_not_supported))
				.setIcon(android.R.drawable.ic_dialog_info);
			
			DialogInterface.OnClickListener alertDialogListener;
			
			if (dialogListener == null) {
				alertDialogListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						;
					}
				};
			} else {
				alertDialogListener = dialogListener;
			}
			
			AlertDialog dialog = dialogBuilder.create();
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.buttons_continue), alertDialogListener);
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.buttons_cancel), alertDialogListener);
			dialog.show();
			
			DownloadHelper.setUserInformedDownloadResumingIsNotPossible(true);
		}
    }
}
