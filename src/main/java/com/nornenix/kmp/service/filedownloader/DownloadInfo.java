package com.nornenix.kmp.service.filedownloader;

import android.os.Parcel;
import android.os.Parcelable;

import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.User;
import com.nornenix.kmp.api.util.android.HttpClient;

import java.io.File;

/**
 * Parcelable download record. id is a hash of url, file path and the current user's login hash.
 * secondaryId is the DownloadManager row id, or UNDETERMINED_SECONDARY_ID when there is none.
 */
public class DownloadInfo implements Parcelable {
	public static final long UNDETERMINED_SECONDARY_ID = -1;
	
	private long id;
	private long secondaryId;
	private String url;
	private String filePath;
	private int status;
	 
	/**
	 * Every constructor path, including the database record, normalizes the url here.
	 */
	public DownloadInfo(long id, long secondaryId, String url, String filePath, int status) {
		this.id = id;
		this.secondaryId = secondaryId;
		this.url = HttpClient.getHttpConnectionString(url);
		this.filePath = filePath;
		this.status = status;
	}
	
	/**
	 * The id is computed from the normalized url, so raw and normalized forms of one url give the
	 * same id.
	 */
	public DownloadInfo(String url, String filePath, int status) {
		this(generateId(HttpClient.getHttpConnectionString(url), filePath), 
				UNDETERMINED_SECONDARY_ID, url, filePath, status);
	}
	
	public DownloadInfo(String url, String filePath) {
		this(url, filePath, DownloadHelper.STATUS_DOESNT_EXIST);
	}
	
	public DownloadInfo(DownloadSchedulerRecord dbRecord) {
		this(dbRecord.getId(), 
				dbRecord.getSecondaryId(), 
				dbRecord.getUrl(), 
				dbRecord.getFilePath(), 
				dbRecord.getStatus());
	}
	
	/**
	 * @return Hash code of user login or null if there is no registered user
	 */
	private static String getUserLoginHash(User user) {
		String result = null;
	
		if (user != null) {
			result = API.md5(user.getEmail());
		}
		
		return result;
	}
	
	/**
	 * Checks that the file exists at download path and that the scheduler 
	 * has this download recorded as successful.
	 * 
	 * @return True if file with filePath attribute exists and its download 
	 * completed successfully, false otherwise.
	 */
	public boolean isDownloaded() {
		boolean result = false;
		File file = new File(filePath);
		
		if (file.exists()) {
			DownloadScheduler ds = DownloadScheduler.getInstance();
			if (ds != null) {
				DownloadInfo di = ds.getDownloadInfo(getId());
				if (di != null) {
					if (di.getStatus() == DownloadHelper.STATUS_SUCCESSFUL) {
						result = true;
					} else {
						result = false;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * @return True if file is downloading or false if file download 
	 * is not in progress or completed.
	 */
	public boolean isDownloadInProgress() {
		boolean result = false;
		
		if (isDownloaded()) {
			return result;
		}
		
		DownloadHelper dh = DownloadHelper.getInstance();
		if (dh == null) {
			return result;
		}
		
		int downloadStatus = dh.requestDownloadStatus(id);
		
		if (downloadStatus == DownloadHelper.STATUS_PAUSED
				|| downloadStatus == DownloadHelper.STATUS_PENDING
				|| downloadStatus == DownloadHelper.STATUS_RUNNING) {
			result = true;
		} else {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * @return True if file with filePath attribute was deleted and 
	 * false if it wasn't deleted.
	 */
	public boolean deleteDownload() {
		boolean result = true;
		
		if (isDownloaded() || isDownloadBroken()) {
			File file = new File(filePath);
			if (file.canWrite()) {
				result = file.delete();
				if (result) {
					DownloadScheduler ds = DownloadScheduler.getInstance();
					if (ds != null) {
						ds.deleteDownload(getId());
					}
				}				
			} else {
				result = false;
			}
		} else {
			DownloadScheduler ds = DownloadScheduler.getInstance();
			if (ds != null) {
				ds.deleteDownload(getId());
			}
		}
		
		return result;
	}
	
	/**
	 * Checks if download is in progress but is not working. Returns
	 * true if download is broken and false if download is in progress
	 * and still loading.
	 * 
	 * @return True or false
	 */
	public boolean isDownloadBroken() {
		// A null path returns false. True means the file exists but the download is neither
		// successful nor active.
		boolean result = false;
		
		if (filePath != null) {
			File f = new File(filePath);
			if (f.exists() && (isDownloaded() == false) 
					&& (isDownloadInProgress() == false)) {
				result = true;
			} else {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Generates long identificator from given strings.
	 * Algorithm is based on hashcode generation algorithm of String class.
	 * 
	 * @param url
	 * @param filePath
	 * 
	 * @return Hash code as long
	 */
	private static long generateId(String url, String filePath) {
		StringBuilder sb = new StringBuilder();
		if (url != null) {
			sb.append(url);
		}
		
		if (filePath != null) {
			sb.append(filePath);
		}
		
		String currentUserLoginHash = getUserLoginHash(API.getInstance().getUser());
		
		if (currentUserLoginHash != null) {
			sb.append(currentUserLoginHash);
		}
		
		return getLongFromString(sb.toString());
	}
	
	/**
	 * Converts String to long. Algorithm is based on hashcode generation algorithm 
	 * of String class.
	 * 
	 * @param value
	 * @return long representation of String parameter
	 */
	private static long getLongFromString(String value) {
		// Polynomial hash with multiplier 31 over a long, wrapping on overflow. Example: "a" (97)
		// gives 1125899906842597 * 31 + 97 = 34902897112120604.
		long result = 1125899906842597L; // Very big number.
		int len = value.length();
		 
		for (int i = 0; i < len; i++) {
		      result = 31 * result + value.charAt(i);
		}
		
		return result;
	}
	
	public long getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		String result = null;
		
		String path = getFilePath();
		
		if (path != null) {
			File f = new File(path);
			result = f.getName();
		}
		
		return result;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getSecondaryId() {
		return secondaryId;
	}

	public void setSecondaryId(long secondaryId) {
		this.secondaryId = secondaryId;
	}
	
	@Override
	  public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append("ID: ").append(this.getId())
	    	.append(" Secondary ID: ").append(this.getSecondaryId())
	    	.append(" URL: ").append(this.getUrl())
	    	.append(" File path: ").append(this.getFilePath())
	     	.append(" Status: ").append(this.getStatus());
	    	
	    return sb.toString();
	  }
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
	        public DownloadInfo createFromParcel(Parcel in) {
	            return new DownloadInfo(in);
	        }

		      public DownloadInfo[] newArray(int size) {
		          return new DownloadInfo[size];
		      }
	    }; 

		public DownloadInfo(Parcel in) throws IllegalArgumentException {
			readFromParcel(in);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Field order must match readFromParcel exactly.
		 */
		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeLong(this.getId());
			out.writeLong(this.getSecondaryId());
			out.writeString(this.getUrl());
			out.writeString(this.getFilePath());
			out.writeInt(this.getStatus());
		}

		public void readFromParcel(Parcel in) {
			this.id = in.readLong();
			this.setSecondaryId(in.readLong());
			// Unlike the constructors, this does not normalize the url; it is restored as written.
			this.setUrl(in.readString());
			this.setFilePath(in.readString());
			this.setStatus(in.readInt());
		}
		
		/**
		 * Returns null for null input. System.arraycopy throws ArrayStoreException if any element
		 * is not a DownloadInfo.
		 */
		public static DownloadInfo[] toDownloadInfo(Parcelable[] parcelables) {
			DownloadInfo[] result = null;
			
			if (parcelables != null) {
		    	result = new DownloadInfo[parcelables.length];
				
		    	System.arraycopy(parcelables, 0, result, 0, parcelables.length);
			}
			
			return result;
		}
}
