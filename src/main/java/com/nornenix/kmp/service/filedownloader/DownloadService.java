/*
 * Runs queued file downloads one at a time on the IntentService worker thread. Each start intent
 * makes handleDownload take the next entry from DownloadScheduler, stream it over an HTTP
 * connection into path/fileName, and call proceedToNextTask. That method either sends another
 * start intent, or releases the wake and Wi-Fi locks and, when not persistent, starts
 * ServiceKiller to stop the idle service. mCurrentTask is shared between the worker thread and
 * callers of remove, for example through DownloaderBinder; remove invalidates a task, and the
 * worker notices it through checkTask and waitForConnection. Status changes are written back to
 * the scheduler, and each task has one notification that is updated as it progresses.
 */
package com.nornenix.kmp.service.filedownloader;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.R;
import com.nornenix.kmp.api.util.android.HttpClient;
import com.nornenix.kmp.util.ConnectionInfoTools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;

public class DownloadService extends IntentService
{
	/**
	 * Connect timeout of 60 000 ms and, below, read timeout of 30 000 ms; a read that times out
	 * throws inside the copy loop and goes through its retry handling.
	 */
	private static final int CONNECTION_TIMEOUT = 1000 * 60;
	private static final int READ_TIMEOUT = 1000 * 30;
	/**
	 * 8192 bytes, used both for the BufferedInputStream and for the copy array.
	 */
	private static final int BUFFER_SIZE = 1024 * 8;
	/**
	 * ServiceKiller waits these 30 000 ms before checking the queue once more.
	 */
	private static final long SERVICE_IDLE_TIME = 1000 * 30;
	/**
	 * Used as the 10 000 ms poll interval in waitForConnection; read retries in the copy loop
	 * happen immediately, without this delay.
	 */
	private static final int RETRY_ATTEMPTS_INTERVAL = 1000 * 10;
	/**
	 * A read that fails while the network is up is retried this many times in a row: from 0, five
	 * failures raise the counter to 5 and the sixth failure throws; any successful read resets it.
	 */
	private static final int RETRY_ATTEMPTS_MAX_COUNT = 5;
	
	private static String LOG_TAG = DownloadService.class.getName();

	private String						messageDownloadInProgress;
	private String						messageDownloadCompleted;
	private String						messageDownloadPending;
	private String						messageDownloadWaitingForConnection;
	private String						messageDownloadFailed;
	private int							iconIdDownloadInProgress;
	private int							iconIdDownloadCompleted;
	private int							iconIdDownloadFailed;
	private Context						mContext;
	/**
	 * Task being processed by the worker thread; also read by remove and onDestroy, and set to
	 * null once a task ends so onDestroy sees no active download.
	 */
	private DownloadTask				mCurrentTask;
	/**
	 * Defaults to true, so the service schedules its own stop only after setPersistant(false).
	 */
	private boolean						mPersistant = true;
	private WakeLock					mWakeLock;
	private WifiLock					mWifiLock;
	/**
	 * Returned from onBind so bound clients can call remove and setPersistant directly.
	 */
	private IBinder						mBinder;
	
	public class DownloaderBinder extends Binder
	{
		public DownloadService getService()
		{
			return DownloadService.this;
		}
	}
	
	public DownloadService()
	{
		super(LOG_TAG);
		// A service killed while a download runs is restarted with its intent
		setIntentRedelivery(true);
		// The service's base context is not attached yet during construction, so
		// prepareNotifications reads its strings through the application context.
		mContext = FilmOnTV.getInstance().getApplicationContext();
		mBinder = new DownloaderBinder();
		
		prepareNotifications();
	}
	
	@Override 
	public void onCreate()
	{
		super.onCreate();
		// Runs before initLocks; if proceedToNextTask releases the locks here, setLocks skips them
		// because they are still null.
		processExistingTasks();
		initLocks();
	}
	
	/**
	 * Processes existing downloads on startup. 
	 * Shows notification and proceeds to next download if there are pending downloads. 
	 */
	private void processExistingTasks()
	{
		DownloadHelper dh = DownloadHelper.getInstance();
		if(dh != null)
		{
			// Each stored entry is shown as pending with an indeterminate bar; only the list size
			// decides whether processing is kicked off.
			List<DownloadInfo> existingDownloadsList = dh.requestDownloadsInfo(true);
			Iterator<DownloadInfo> it = existingDownloadsList.iterator();
			while(it.hasNext())
			{
				DownloadInfo currentDownloadInfo = it.next();
				if(currentDownloadInfo != null)
				{
					DownloadTask currentDownloadTask = new DownloadTask(currentDownloadInfo);
					String fileName = currentDownloadTask.getFileName();
					int notificationId = currentDownloadTask.getNotificationId();
					showNotification(notificationId, fileName, fileName, messageDownloadPending, 100, 0, true, iconIdDownloadInProgress);
				}
			}
			if(existingDownloadsList.size() > 0)
			{
				proceedToNextTask();
			}
		}
	}
	
	/**
	 * Initializes WakeLock needed to keep system from going in stand by mode while downloader service is running 
	 */
	private void initLocks()
	{
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadServiceWakeLock");
		// Reference counting is on, but setLocks acquires only when a lock is not held, so each
		// lock is held at most once and one release frees it.
		mWakeLock.setReferenceCounted(true);
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// WIFI_MODE_FULL keeps the Wi-Fi radio active while the screen is off, so the transfer is
		// not cut by Wi-Fi sleep.
		mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "DownloadServiceWifiLock");
		mWifiLock.setReferenceCounted(true);
	}
	
	/**
	 * Sets or removes needed locks to control system behavior while downloads are in progress 
	 * @param lock
	 */
	private void setLocks(boolean lock)
	{
		if(lock)
		{
			if(mWakeLock != null && !mWakeLock.isHeld())
			{
				mWakeLock.acquire();
				Log.d(LOG_TAG, "Wake lock acquired.");
			}
			if(mWifiLock != null && !mWifiLock.isHeld())
			{
				mWifiLock.acquire();
				Log.d(LOG_TAG, "Wifi lock acquired.");
			}
		}
		else
		{
			if(mWakeLock != null && mWakeLock.isHeld())
			{
				mWakeLock.release();
				Log.d(LOG_TAG, "Wake lock released.");
			}
			if(mWifiLock != null && mWifiLock.isHeld())
			{
				mWifiLock.release();
				Log.d(LOG_TAG, "Wifi lock realeased.");
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Locks are taken on every start, before the intent is queued, and released only in
		// proceedToNextTask when the queue is empty.
		setLocks(true);
		// The queued entry gets its pending notification now, before the worker thread reaches it.
		DownloadTask lastTask = getLastTask();
		if(lastTask != null)
		{
			String fileName = lastTask.getFileName();
			int notificationId = lastTask.getNotificationId();
			showNotification(notificationId, fileName, fileName, messageDownloadPending, 100, 0, true, iconIdDownloadInProgress);
		}
		// Returns START_REDELIVER_INTENT, as set in the constructor.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.d(LOG_TAG, "Service has been started.");
		super.onStart(intent, startId);
	}
	
	@Override 
	public void onDestroy()
	{
		// A valid task still set at destruction did not finish, so its notification switches to
		// failed; the stored status is not changed here.
		if(mCurrentTask != null && mCurrentTask.isValid())
		{
			String fileName = mCurrentTask.getFileName();
			int notificationId = mCurrentTask.getNotificationId();
			showNotification(notificationId, fileName, fileName, messageDownloadFailed, iconIdDownloadFailed);
		}
		
		Log.d(LOG_TAG, "Service has been destroyed.");
		super.onDestroy();
	}
	
	@Override 
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}
	
	/**
	 * Writes the status into the task's own DownloadInfo and then, by id, into the scheduler's
	 * record, so the in-memory task and the stored entry agree.
	 */
	private void setTaskStatus(DownloadTask task, int status)
	{
		if(task != null)
		{
			DownloadInfo di = task.getDownloadInfo();
			if(di != null)
			{
				di.setStatus(status);
			}
			setTaskStatus(task.getId(), status);
			
		}
	}
	
	private void setTaskStatus(long taskId, int status)
	{
		DownloadScheduler ds = DownloadScheduler.getInstance();
		if(ds != null)
		{
			DownloadInfo di = ds.getDownloadInfo(taskId);
			if(di != null)
			{
				di.setStatus(status);
				// Persists the changed status.
				ds.addOrUpdateDownload(di);
			}
			// Proceed broadcasting action
			if(status == DownloadHelper.STATUS_SUCCESSFUL || status == DownloadHelper.STATUS_FAILED || status == DownloadHelper.STATUS_DOESNT_EXIST)
			{
				// Only terminal statuses are broadcast, such as SUCCESSFUL after the last byte or
				// FAILED from onHandleIntent; RUNNING is stored without a broadcast. The broadcast
				// is sent even when the scheduler has no entry for the id.
				Intent statusIntent = new Intent(DownloadHelper.ACTION_DOWNLOAD_COMPLETE);
				statusIntent.putExtra(DownloadHelper.EXTRA_DOWNLOAD_ID, taskId);
				statusIntent.putExtra(DownloadHelper.EXTRA_DOWNLOAD_STATUS, status);
				sendBroadcast(statusIntent);
			}
		}
	}
	
	/**
	 * Prepares texts and icons resources that are used in notifications
	 */
	private void prepareNotifications()
	{
		messageDownloadInProgress = mContext.getString(R.string.file_download_service_download_in_progress);
		messageDownloadCompleted = mContext.getString(R.string.file_download_service_download_complete);
		messageDownloadPending = mContext.getString(R.string.file_download_service_download_pending);
		messageDownloadWaitingForConnection = mContext.getString(R.string.file_download_service_download_waiting_for_connection);
		messageDownloadFailed = mContext.getString(R.string.file_download_service_download_failed);
		iconIdDownloadInProgress = android.R.drawable.stat_sys_download;
		iconIdDownloadCompleted = android.R.drawable.stat_sys_download_done;
		iconIdDownloadFailed = android.R.drawable.stat_notify_error;
		
	}
	
	/**
	 * Grabs next task from the downloads database and returns it
	 * @return
	 */
	private DownloadTask getNextTask()
	{
		// Returns null when the scheduler is unavailable or has nothing queued; proceedToNextTask
		// and ServiceKiller treat null as an empty queue.
		DownloadTask task = null;
		DownloadScheduler ds = DownloadScheduler.getInstance();
		if(ds != null)
		{
			DownloadInfo di = ds.getNextDownload();
			if(di != null)
			{
				task = new DownloadTask(di);
			}
		}
		return task;
	}
	
	/**
	 * Marks selected tasks as invalid and deletes their download entries 
	 * @param ids- IDs of task to remove
	 * @return Total number of successfully removed tasks
	 */
	public int remove(long... ids)
	{
		// Example: remove(5, 9) with task 5 running and 9 queued marks 5 invalid so the copy loop
		// stops at its next check, deletes the entry for 9, and returns 2; an id the scheduler
		// does not know adds nothing.
		int result = 0;
		
		if(ids != null)
		{
			long currentId;
			for(int i = 0; i < ids.length; i++)
			{
				currentId = ids[i];
				// Read once: the download thread may clear the field meanwhile.
				DownloadTask currentTask = mCurrentTask;
				if(currentTask != null && currentTask.getId() == currentId)
				{
					currentTask.setValid(false);
					// checkTask deletes the entry and cancels the notification now; the worker
					// thread then sees the invalid task at its next checkTask or waitForConnection
					// and, if the file was already opened, deletes the partly written file.
					checkTask(currentTask);
					result++;
				}
				else
				{
					DownloadScheduler ds = DownloadScheduler.getInstance();
					if(ds != null)
					{
						DownloadInfo di = ds.getDownloadInfo(currentId);
						if(di != null)
						{
							DownloadTask dt = new DownloadTask(di);
							dt.setValid(false);
							checkTask(dt);
							result++;
						}
					}
					else
					{
						// Without a scheduler the remaining ids cannot be looked up, so the loop
						// stops and the count so far is returned.
						break;
					}
				}			
			}
		}
		
		return result;
	}
	
	/**
	 * Grabs latest task from the downloads database and returns it
	 * @return
	 */
	private DownloadTask getLastTask()
	{
		DownloadTask task = null;
		DownloadScheduler ds = DownloadScheduler.getInstance();
		if(ds != null)
		{
			// Unlike getNextTask, passes false to getNextDownload; the result is used only for the
			// pending notification in onStartCommand.
			DownloadInfo di = ds.getNextDownload(false);
			if(di != null)
			{
				task = new DownloadTask(di);
			}
		}
		return task;
	}
	
	/**
	 * Checks status of the task and deletes entries from DB if necessary 
	 * @param task
	 * @return True if Task is valid
	 */
	private boolean checkTask(DownloadTask task)
	{
		boolean result = false;
		if(task != null)
		{
			result = task.isValid();
			if(!result)
			{
				DownloadInfo di = task.getDownloadInfo();
				// An invalid task loses its stored entry; callers treat the false result as a
				// reason to skip the task.
				di.deleteDownload();
				// Clear notification if any
				int notificationId = task.getNotificationId();	
				NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE); 
				nm.cancel(notificationId);
			}
		}
		return result;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			handleDownload(intent);
		}
		// If error occurred while handling downloads - marks current downloads as failed
		catch(DownloadException ex)
		{
			setTaskStatus(mCurrentTask, DownloadHelper.STATUS_FAILED);	
			if(mCurrentTask != null)
			{
				// A removed task gets no failure notification; checkTask deletes its entry and
				// cancels its notification instead.
				if(mCurrentTask.isValid())
				{
					String fileName = mCurrentTask.getFileName();
					int notificationId = mCurrentTask.getNotificationId();
					String detailedMessage = ex.getMessage();
					// The localized reason carried by the DownloadException is appended to the
					// failed text.
					showNotification(notificationId, fileName, fileName, messageDownloadFailed + " " + detailedMessage, iconIdDownloadFailed);
					
				}
				else
				{
					checkTask(mCurrentTask);
				}
			}
			// Cleared so that onDestroy does not replace the failure shown above.
			mCurrentTask = null;
			// Proceed to next task
			proceedToNextTask();
		}
	}
	
	/**
	 * Handles file download task 
	 * @param intent
	 * @throws DownloadException
	 */
	private void handleDownload(Intent intent) throws DownloadException
	{
		// Each intent handles one task; normal and DownloadException exits end in
		// proceedToNextTask, directly or through onHandleIntent, which chains the next start
		// intent.
		mCurrentTask = getNextTask();
		if(mCurrentTask == null)
		{
			proceedToNextTask();
		}
		else
		{	
			// Check all necessary parameters
			if(mCurrentTask.getUrl() == null || 
			   mCurrentTask.getPath() == null || 
			   mCurrentTask.getFileName() == null)
			{
				Log.e(LOG_TAG, "Failed to start dowload - file URL, directory and name should be specified.");
				String errorMessage = getString(R.string.file_download_service_error_resource_not_found);
				throw new DownloadException(errorMessage);
			}
			
			if(!checkTask(mCurrentTask))
			{
				proceedToNextTask();
			}
			else
			{
			
				String url = mCurrentTask.getUrl();
				String path = mCurrentTask.getPath();
				String fileName = mCurrentTask.getFileName();
				String fileFullPath = new File(path, fileName).getPath();
				int notificationId = mCurrentTask.getNotificationId();
				// Blocks until a network is available or the task is invalidated; the isValid
				// checks below then skip the directory and file checks for a removed task.
				waitForConnection();
				
				File rootDirectory = new File(path);
				if(mCurrentTask.isValid())
				{
					// If the directory exists, or is missing while its parent is not writable, the
					// writability of the path itself decides; only a missing directory under a
					// writable parent is created, and mkdir creates just that last level.
					if((rootDirectory.exists() && rootDirectory.isDirectory()) || !rootDirectory.getParentFile().canWrite())
					{
						if(!rootDirectory.canWrite())
						{
							Log.e(LOG_TAG, "Failed to start dowload - cannot write to specified path: " + path);
							String errorMessage = getString(R.string.file_download_service_error_cannot_write_file);
							throw new DownloadException(errorMessage);
						}
					}
					else
					{
						if(rootDirectory.mkdir())
						{
							Log.d(LOG_TAG, "New directory has been created successfully. Path: " + path);
						}
						else
						{
							Log.e(LOG_TAG, "Failed to start dowload - cannot create directory: " + path);
							String errorMessage = getString(R.string.file_download_service_error_cannot_write_file);
							throw new DownloadException(errorMessage);
						}
					}
				}
				
				// Check whether payload already exists
				File outputFile = new File(fileFullPath);
	
				// An existing file is never overwritten; the task fails with the already-exists
				// message, and this throw comes before the try whose handlers delete the output
				// file.
				if(mCurrentTask.isValid() && outputFile.exists())
				{
					Log.e(LOG_TAG, "File: " + fileFullPath + " already exists.");
					String errorMessage = getString(R.string.file_download_service_error_file_already_exists);
					throw new DownloadException(errorMessage);
				}
				else
				{
					
					if(mCurrentTask.isValid())
					{
						Log.i(LOG_TAG, "Download started. File: " + fileName + " URL: " + url);
						// RUNNING is stored but not broadcast.
						setTaskStatus(mCurrentTask, DownloadHelper.STATUS_RUNNING);
					}
					InputStream input = null;
					OutputStream output = null;
					URLConnection connection = null;
					try
					{
						// Establish connection and check available disk space
						long fileSizeBytes;
						// Waits again just before connecting; the checkTask after it ends the task
						// early if it was removed meanwhile.
						waitForConnection();
						if(!checkTask(mCurrentTask))
						{
							proceedToNextTask();
							return;
						}
						else
						{
							try
							{	
								// Any failure here, including a URL that fails the
								// HttpURLConnection cast in getUrlConnection, becomes a connection
								// error.
								connection = getUrlConnection(url);
								// getContentLength returns -1 when no length is sent; that counts
								// as unknown size below, and since freeBytes is never negative it
								// also passes the space check.
								fileSizeBytes = connection.getContentLength();
							}
							catch(Exception ex)
							{
								throw new DownloadException(getString(R.string.file_download_service_error_connection_error));
							}
							
							
							long freeBytes;
							
							StatFs sdStatFs = new StatFs(path);
				            
				            // The cast to long comes before the multiplication so it is not done
				            // in int: 4096-byte blocks times 1 000 000 available blocks give 4 096
				            // 000 000, above the int maximum of 2 147 483 647.
				            freeBytes = (long)sdStatFs.getBlockSize() * 
				            			sdStatFs.getAvailableBlocks();
				            
				            // For a task already removed no error is raised; the flow falls
				            // through to the end of the method and moves to the next task.
				            if(freeBytes < fileSizeBytes)
				            {
				            	if(mCurrentTask.isValid())
								{
									Log.e(LOG_TAG, "File: " + fileFullPath + ". Not enough space on disk for downloading the file. File size: " + fileSizeBytes + " bytes, Available space: " + freeBytes + " bytes");
									String errorMessage = getString(R.string.file_download_service_error_insufficient_disk_space);
									throw new DownloadException(errorMessage);
				            	}
							}
				            else
				            {
				            	// Start actual download
								InputStream connectionInput;
								waitForConnection();
								if(!checkTask(mCurrentTask))
								{
									proceedToNextTask();
									return;
								}
								else
								{	
									try
									{
										connectionInput = connection.getInputStream();
									}
									catch(Exception ex)
									{
										throw new DownloadException(getString(R.string.file_download_service_error_connection_error));
									}
									
									try
									{
										input = new BufferedInputStream(connectionInput, BUFFER_SIZE);
									}
									catch(Exception ex)
									{
										throw new DownloadException(getString(R.string.file_download_service_error_cannot_write_file));
									}
									
									try
									{
										// The file is created only after every earlier check
										// passes; from here on output is non-null, which the catch
										// blocks use to decide whether to delete the file.
										output = new FileOutputStream(fileFullPath);
									}
									catch(Exception ex)
									{
										throw new DownloadException(getString(R.string.file_download_service_error_cannot_write_file));
									}
									
									byte data[] = new byte[BUFFER_SIZE];
									int downloadedBytesCount = 0;
									int progress = 0;
									int downloadedCount;
									int retryAttempts = 0;
									boolean downloadCompleted = false;
									
									String tokenCurrentProgress;
									// checkTask also deletes the entry of a task invalidated by
									// remove, so the loop ends without a completed download.
									while(checkTask(mCurrentTask))
									{
										try
										{
											downloadedCount = input.read(data);
										}
										catch(Exception ex)
										{
											// Wait for the network to come back, otherwise retry reading
											if(!ConnectionInfoTools.isNetworkAvailable())
											{
												// Without a network the read is retried after
												// waitForConnection and does not count against
												// retryAttempts.
												waitForConnection();
												continue;
											}
											// Read failures while a network is present count
											// toward RETRY_ATTEMPTS_MAX_COUNT; a removed task
											// stops retrying at once.
											if(mCurrentTask == null || !mCurrentTask.isValid() || retryAttempts >= RETRY_ATTEMPTS_MAX_COUNT)
											{
												Log.d(LOG_TAG, "Failed to read input stream. Task: " + mCurrentTask + " Out of retry attempts - proceeding to next task...");
												throw new DownloadException(getString(R.string.file_download_service_error_connection_error));
											}
											Log.d(LOG_TAG, "Failed to read input stream.... Retry attempt " + (retryAttempts + 1) + " of " + (RETRY_ATTEMPTS_MAX_COUNT));
											retryAttempts++;
											continue;
										}
										
										// End of stream reached
										if(downloadedCount <= 0)
										{
											// read returns -1 at end of stream; a 0 is handled the
											// same way.
											try
											{
												output.flush();
											}
											catch(Exception ex)
											{
												throw new DownloadException(getString(R.string.file_download_service_error_cannot_write_file));
											}
											setTaskStatus(mCurrentTask, DownloadHelper.STATUS_SUCCESSFUL);
											showNotification(notificationId, fileName, fileName, messageDownloadCompleted, iconIdDownloadCompleted);
											Log.i(LOG_TAG, "Download completed. File: " + fileName + " URL: " + url);
											downloadCompleted = true;
											break;
										}
										
										// Only consecutive failures count, so a successful read
										// clears the counter.
										retryAttempts = 0;
										
										try
										{
											output.write(data, 0, downloadedCount);
										}
										catch(Exception ex)
										{
											throw new DownloadException(getString(R.string.file_download_service_error_cannot_write_file));
										}
	
										downloadedBytesCount += downloadedCount;
										
										int progressValue = 0;
										
										boolean isUnknownSize = false;
										// -1 is the unknown length from getContentLength.
										if(fileSizeBytes == -1)
										{
											isUnknownSize = true;
										}

										// A zero length is excluded so no division by zero
										// happens; in both excluded cases progressValue stays 0,
										// equal to the starting progress, so no progress
										// notification is posted.
										if(!isUnknownSize && fileSizeBytes != 0)
										{
											// Example: 3 000 000 of 12 000 000 bytes gives 0.25
											// and a progress of 25; truncation means 100 is
											// reached only once every byte has arrived.
											double partWritten = (double)downloadedBytesCount / fileSizeBytes;
											progressValue = (int)(100.0 * partWritten);
										}
										
										// The notification is replaced only when the whole percent
										// changes, so a download posts at most about a hundred
										// updates, not one per 8192-byte buffer.
										if(progressValue != progress)
										{
											progress = progressValue;
											tokenCurrentProgress = "";
											if(!isUnknownSize)
											{
												tokenCurrentProgress = " (" + progress + "%)";
											}
											
											
											//Proceed notification
											
											showNotification(
																 notificationId, 
																 fileName, 
																 fileName, 
																 messageDownloadInProgress + tokenCurrentProgress,
																 100,
																 progress,
																 isUnknownSize,
																 iconIdDownloadInProgress
															 );
										}
									}
									
									// Task has been invalidated before the download finished
									if(!downloadCompleted)
									{
										// The message stays empty; the loop exits this way only
										// for an invalid task, for which onHandleIntent just runs
										// checkTask and shows nothing.
										throw new DownloadException("");
									}
								}
					        }
						}	
					}
					catch(DownloadException ex)
					{
						Log.i(LOG_TAG, "Download failed. File: " + fileName + " URL: " + url + " Exception: " + ex.getMessage());
						// A partly written file is deleted, so the same file can be queued again
						if(output != null)
						{
							outputFile.delete();
						}
						// Passed on to onHandleIntent, which marks the task failed and moves on;
						// the finally block closes the streams and the connection first.
						throw new DownloadException(ex.getMessage());
					}
					// Any other exception that is not related to DownloadException
					catch(Exception ex)
					{
						// Unexpected errors are handled here rather than in onHandleIntent: the
						// task is marked failed and notified, then the flow continues past finally
						// to the next task.
						setTaskStatus(mCurrentTask, DownloadHelper.STATUS_FAILED);
						showNotification(notificationId, fileName, fileName, messageDownloadFailed, iconIdDownloadFailed);
						Log.i(LOG_TAG, "Download failed. Task: " + mCurrentTask.toString() + " Exception: " + ex.getMessage());
						if(output != null)
						{
							outputFile.delete();
						}
					}
					finally
					{
						if(output != null)
						{
							try
							{
								output.close();	
							}
							catch(IOException e)
							{
								e.printStackTrace();
							}
						}
						if(input != null)
						{
							try
							{
								input.close();
							}
							catch(IOException e)
							{
								e.printStackTrace();
							}
						}
						// finally runs on every path through the try, including returns and
						// rethrown exceptions; the cast matches getUrlConnection, which returns an
						// HttpURLConnection.
						if(connection != null)
						{
							((HttpURLConnection) connection).disconnect();
						}
					}
					
					
					// Cleared before proceedToNextTask so onDestroy does not report a finished
					// task as failed.
					mCurrentTask = null;
					proceedToNextTask();
				}
			}
		}
	}
	
	/**
	 * Suspends thread until Internet connection is available.
	 */
	private void waitForConnection()
	{
		// Returns at once without a valid task, so a removed task never blocks here.
		if(mCurrentTask == null || !mCurrentTask.isValid())
		{
			return;
		}
		else
		{
			int notificationId = mCurrentTask.getNotificationId();
			String fileName = mCurrentTask.getFileName();
			// The field is re-read on each pass, so remove invalidating the task ends the wait
			// after the current interval.
			while(mCurrentTask != null && mCurrentTask.isValid())
			{
				if(ConnectionInfoTools.isNetworkAvailable())
				{
					showNotification(notificationId, fileName, fileName, messageDownloadPending, iconIdDownloadInProgress);
					break;
				}
				else
				{
					try
					{
						Log.d(LOG_TAG, "Task: " + mCurrentTask + " Waiting for connection...");
						showNotification(notificationId, fileName, fileName, messageDownloadWaitingForConnection, iconIdDownloadInProgress);
						synchronized(this)
						{
							// Waits on the service's monitor for RETRY_ATTEMPTS_INTERVAL, then
							// polls the network again.
							wait(RETRY_ATTEMPTS_INTERVAL);
						}
					}
					catch(InterruptedException ex)
					{
						Log.d(LOG_TAG, "Waiting for connection. Failed to put service on sleep!");
						// An interrupt ends the wait and returns to the caller without a further
						// network check.
						break;
					}
				}
			}
		}
		
	}
	
	/**
	 * Passes the URL through HttpClient.getHttpConnectionString, then opens and connects the
	 * connection; connecting here means getContentLength in handleDownload reads this request's
	 * response headers. HttpURLConnection follows redirects only within the same protocol.
	 */
	private URLConnection getUrlConnection(String url) throws IOException
	{
		String httpConnectionString = HttpClient.getHttpConnectionString(url);
		URL currentUrl = new URL(httpConnectionString);
		HttpURLConnection connection = (HttpURLConnection) currentUrl.openConnection();
		connection.setConnectTimeout(CONNECTION_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setInstanceFollowRedirects(true);
		connection.connect();
		return connection;
	}
	
	/**
	 * Proceeds to next Download task if there is one 
	 */
	private void proceedToNextTask()
	{
		// The next intent is queued behind the current one on the same worker thread, so downloads
		// stay sequential, and onStartCommand takes the locks again for it.
		DownloadTask nextTask = getNextTask();
		if(nextTask == null)
		{
			// Release locks
			setLocks(false);
			
			// With an empty queue and persistence off, the stop is left to ServiceKiller, which
			// checks the queue again after SERVICE_IDLE_TIME.
			if(!mPersistant)
			{
				Log.i(LOG_TAG, "No tasks left, initializing service killer.");
				ServiceKiller sk = new ServiceKiller();
				sk.start();
			}
		}
		else
		{
			Intent intent = new Intent(mContext, DownloadService.class);
			mContext.startService(intent);
		}
	}
	
	private void showNotification(int notificationId, String ticker, String title, String text, int iconId)
	{
		// A total of 0 with indeterminate false removes any progress bar from the notification.
		showNotification(notificationId, ticker, title, text, 0, 0, false, iconId);
	}
	
	private void showNotification(int notificationId, String ticker, String title, String text, int progressTotal, int progressValue, boolean indeterminate, int iconId)
	{
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder notifyBuilder;
		notifyBuilder = new NotificationCompat.Builder(mContext).setTicker(ticker).setContentTitle(title).setContentText(text).setSmallIcon(iconId).setAutoCancel(false);
		notifyBuilder.setProgress(progressTotal, progressValue, indeterminate);
		Notification notification = notifyBuilder.build();
		Intent notificationIntent = new Intent(DownloadHelper.ACTION_NOTIFICATION_CLICKED);
		
		// Using notificationId as the request code gives each download its own PendingIntent, and
		// FLAG_UPDATE_CURRENT reuses it on later updates.
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		// Posting with the same id replaces the task's earlier notification, so each download
		// keeps one notification that is updated in place.
		nm.notify(notificationId, notification);
	}
	
	public boolean isPersistant()
	{
		return mPersistant;
	}

	public void setPersistant(boolean persistant)
	{
		mPersistant = persistant;
		// Turning persistence off with an empty queue schedules the stop at once; otherwise
		// proceedToNextTask schedules it after the last download.
		if(getNextTask() == null && !persistant)
		{
			Log.i(LOG_TAG, "No tasks left, initializing service killer.");
			ServiceKiller sk = new ServiceKiller();
			sk.start();
		}
	}
	
	/**
	 * Kills service after idle period of {@link #SERVICE_IDLE_TIME} in milliseconds 
	 */
	private class ServiceKiller extends Thread
	{	
		@Override
		public void run()
		{
			synchronized(this)
			{
				try
				{
					// Waits on the thread's own monitor for SERVICE_IDLE_TIME; an interrupt just
					// ends the wait early.
					wait(SERVICE_IDLE_TIME);
				}
				catch(InterruptedException ex)
				{
					
				}
			}
			// A task queued during the idle period keeps the service running.
			if(getNextTask() == null)
			{
				Log.i(LOG_TAG, "No tasks left, stopping service");
				stopSelf();
			}
		}
	}
}
