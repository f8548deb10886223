/*
 * Holds the state of one media conversion job and turns it into display strings for a list row.
 * Progress numbers come in through the constructor and updateValues, which derive the done
 * fraction and an estimated finish time. The getProgress*Text methods then pick a string by status
 * code. startConvert runs the conversion on a background thread through libMediaConvert, reading
 * the ConvertParams set by setConvertParam, and cancelConvert stops it through the same library.
 */
package com.DaltaNo;

import android.content.Context;
import android.content.res.Resources;

import com.DaltaNo.util.MyUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class ConvertItem {
	private final String TAG = "ConvertItem";
	
	/**
	 * Status codes read by every getProgress*Text switch; any other value gives an empty string in
	 * each of them.
	 */
	public static final int STATUS_WAITING = 1;
	public static final int STATUS_CONVERTED = 2;
	public static final int STATUS_CONVERTING = 3;
	public static final int STATUS_CONVERTING_ERROR = 4;
	public static final int STATUS_SEEKING = 5;
	
	private int statusCode;
	private String savedPath;
	private String downloadedDate = "";
	private int rateDownload;
	/**
	 * Seconds left, or -1 when the rate is zero; only updateValues sets it, so it reads 0 until
	 * the first update.
	 */
	private int eta;
	private long downloadedEver;
	private long totalSize;
	/**
	 * downloadedEver divided by totalSize, recomputed only by the constructor and updateValues.
	 */
	private float partDone;
	private Date dateAdded;
	private Date dateDone; // estimated or actual completion time
	
	private String mHashId = null;
	private String mUrl = null;
	private String label;
	private final String name;
	private String mSrcFormat = null;
	private String mTargetFormat = null;
	
	private float available;
	
	private boolean mIsCanceled = false;
	
	// Constructor
	public ConvertItem(String hashId, String url, String label, int code, String saved_to, int rate_download, long downloaded_ever, long totalSize, Date add_date) {
		mHashId = hashId;
		mUrl = url;
		
		this.name = MyUtils.cleanFileName(label, "");
		this.label = label;
		this.statusCode = code;
		this.savedPath = saved_to;
		this.rateDownload = rate_download;
		this.downloadedEver = downloaded_ever;
		this.totalSize = totalSize;
		partDone = (float) downloadedEver / (float) totalSize;
		this.dateAdded = add_date;
		
		// Both format fields start null here, so they always come from the extensions of the
		// source URL and the saved path; these are the values the status strings show.
		if(mSrcFormat == null || mSrcFormat.length() == 0)
			mSrcFormat = MyUtils.extractFileExt(url);
		if(mTargetFormat == null || mTargetFormat.length() == 0)
			mTargetFormat = MyUtils.extractFileExt(saved_to);
		
		// Remaining time is the part not yet done divided by the rate: totalSize 1000,
		// downloadedEver 250 and rate 50 give partDone 0.25 and 1000 × 0.75 / 50 = 15 seconds. A
		// zero rate gives -1 instead of dividing by zero.
		int rem = rate_download == 0 ? -1 : (int) ((totalSize * (1f - partDone)) / rate_download);
		
		Calendar c = Calendar.getInstance();
		if (rem == -1 || rem == -2) { // unknown remaining time
			c.clear();
			c.set(9999, Calendar.DECEMBER, 31); // far-future date
		} else {
			// With a known remaining time the finish date is now plus rem seconds, 15 seconds
			// ahead in the example above.
			c.add(Calendar.SECOND, rem);
		}
		this.dateDone = c.getTime();
	}
	
	ConvertParams mParam = null;
	public void setConvertParam(ConvertParams param) {
		mParam = param;
	}
	
	public String getFileSavedTo() {
		return savedPath;
	}
	
	public void setFileSavedTo(String strPath) {
	    savedPath = strPath;
	}
	
	public String getURL() {
		return mUrl;
	}
	
	public String getHashId() {
		// Falls back to MyUtils.toMd5 of the URL when no id was given; that value is recomputed on
		// each call, not stored.
		return mHashId != null ? mHashId : MyUtils.toMd5(mUrl);
	}
	
	public void setSaveDate(Date date) {
	    dateDone = date;
	}
	
	public String getSaveDateString() {
	    // A null finish date is replaced by the current time and kept, so later calls return that
	    // same moment.
	    if(dateDone == null) dateDone = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
        return sdf.format(dateDone);
	}
	
	private static final String DECIMAL_FORMATTER = "%.1f";
	
	/**
	 * File name cleaned from the label, set once at construction.
	 */
	public String getName() {
		return name;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public String getDownloadedDate() {
		return downloadedDate;
	}
	
	public int getRateDownload() {
		return rateDownload;
	}
	
	public int getEta() {
		return eta;
	}
	
	public long getDownloadedEver() {
		return downloadedEver;
	}
	
	public long getTotalSize() {
		return totalSize;
	}
	
	public float getPartDone() {
		return partDone;
	}
	
	public float getAvailability() {
		return available;
	}
	
	public String getLabelName() {
		return label;
	}
	
	public Date getDateAdded() {
		return dateAdded;
	}
	
	public Date getDateDone() {
		return dateDone;
	}
	
	public void setStatusCode(int code){
		this.statusCode = code;
	}
	
	/**
	 * Stores only the path and the finish text that getProgressSpeedText shows; the status is
	 * changed separately through setStatusCode.
	 */
	public void updateValuesOnFinished(String saved_to, String downloaded_on){
	    this.savedPath = saved_to;
	    downloadedDate = downloaded_on;
	}
	
	public void updateValues(int code, int rate_download, long downloaded_ever, long totalSize){
		this.statusCode = code;
		this.rateDownload = rate_download;
		this.downloadedEver = downloaded_ever;
		this.totalSize = totalSize;
		// Same formula as the constructor, but here the result is kept in eta, which the
		// remaining-time text reads.
		partDone = (float) downloadedEver / (float) totalSize;
		this.eta = rate_download == 0 ? -1 : (int) ((totalSize * (1f - partDone)) / rate_download);
		
		Calendar c = Calendar.getInstance();
		if (eta == -1 || eta == -2) { // unknown remaining time
			c.clear();
			c.set(9999, Calendar.DECEMBER, 31); // far-future date
		} else {
			c.add(Calendar.SECOND, eta);
		}
		this.dateDone = c.getTime();
	}
	
	
    public float getDownloadedPercentage() {
        return partDone;
    }
	

	/**
	 * Converted items show the size of the output file on disk. Converting or seeking items treat
	 * downloadedEver and totalSize as milliseconds: 90000 of 180000 becomes 90 and 180 seconds for
	 * secondsToHMS, and partDone 0.5 becomes "50.0%".
	 */
	public String getProgressSizeText(Resources resources) {
		String res = "";
		switch (getStatusCode()) {
		case STATUS_CONVERTED:
		    File convertedFile = new File(getFileSavedTo());
			res = MyUtils.fileSizeToString(convertedFile.length());
			break;

		case STATUS_CONVERTING:
		case STATUS_SEEKING:
			if (this.getTotalSize() >= 0) {
				String d = MyUtils.secondsToHMS((int)(this.getDownloadedEver() / 1000), true, false);
				String t = MyUtils.secondsToHMS((int)(this.getTotalSize() / 1000), true, false);
				res = resources.getString(R.string.status_size1, d, t, String.format(DECIMAL_FORMATTER, this.getDownloadedPercentage() * 100f) + "%");
			} else if (this.getDownloadedEver() > 0) {
				String d = MyUtils.secondsToHMS((int)(this.getDownloadedEver() / 1000), true, false);
				res = d + "/" + "-";
			}
			break;
		default:
		    res = "";
		    break;
		}
		return res;
	}
	
	public String getRemainingTimeString(Resources resources, boolean showFullFormat) {
		String remaining = "";
		// -1 and -2 are the unknown markers, the same ones the finish-date code maps to the
		// far-future date.
		if (getEta() != -1 && getEta() != -2) {
			String eta = MyUtils.getTime(getEta(), showFullFormat);
			remaining = resources.getString(R.string.status_eta, eta);
		} else {
			remaining = resources.getString(R.string.status_unknowneta);
		}
		return remaining;
	}
	
	public String getProgressEtaRatioText(Resources resources) {
		String res = "";
		switch (getStatusCode()) {
		case STATUS_CONVERTING:
		case STATUS_SEEKING:
			res = getRemainingTimeString(resources, false);
			break;
		case STATUS_CONVERTING_ERROR:
			res = getErrorReason();
			break;

		default:
			res = "";
			break;
		}
		return res;
	}
	
	public String getProgressConnectionText(Resources resources) {
		String res = "";
		switch (getStatusCode()) {
		case STATUS_WAITING:
			res = resources.getString(R.string.waiting_to_info, mSrcFormat, mTargetFormat);
			break;
		case STATUS_CONVERTED:
			res = resources.getString(R.string.converted_to_info, mSrcFormat, mTargetFormat);
			break;
		case STATUS_CONVERTING:
			res = resources.getString(R.string.converting_to_info, mSrcFormat, mTargetFormat);
			break;
		case STATUS_SEEKING:
			res = resources.getString(R.string.seeking_to_info, mSrcFormat, mTargetFormat);
			break;
		case STATUS_CONVERTING_ERROR:
			res = getErrorReason();
			break;

		default:
			res = "";
			break;
		}
		return res;
	}
	
	public String getProgressSpeedText(Resources resources) {
		String res = "";
		switch (getStatusCode()) {
		case STATUS_CONVERTED:
			// Converted items show the finish text stored by updateValuesOnFinished, or nothing if
			// it is null.
			res = getDownloadedDate() != null ? getDownloadedDate() : "";
			break;
		case STATUS_CONVERTING:
		case STATUS_SEEKING:
		    // The raw rate gets the per-second unit string appended, then is wrapped in the speed
		    // template.
		    String t = getRateDownload() + resources.getString(R.string.status_persecond);
			res = resources.getString(R.string.status_speed_down, t);
			break;

		default:
			res = "";
			break;
		}
		return res;
	}
	
	
    /**
     * Returns ERR_ALREADY_CONVERTING while the previous worker thread is still alive. Otherwise it
     * starts a new thread and returns ERR_NO_ERROR at once, before any work runs. Failures inside
     * the thread go to mLastError, not to this return value.
     */
    public int startConvert() {
        int nRet = ERR_NO_ERROR;
        
        if(isConverting()) {
            nRet = ERR_ALREADY_CONVERTING;
        }
        else {
            mThread = new Thread() {
                @Override
                public void run() {
                    File f = new File(getURL());
                    if(!f.exists()) {
                        mLastError = ERR_FILE_NOT_FOUND;
                        return;
                    }
                    
                    if(libMediaConvert.getInstance() == null) {
                        mLastError = ERR_FILE_NOT_FOUND;
                        return;
                    }
                    
                    // mParam must be set through setConvertParam before startConvert is called,
                    // because its fields are read here on the worker thread.
                    libMediaConvert.getInstance().doDecodeConvert(
                            getHashId(), getName(), 
                            getURL(), savedPath,
                            mParam.mOutputVideo, mParam.mOutputAudio,
                            mParam.mDurationStart, mParam.mDurationEnd, mParam.mVideoBitrate,
                            mParam.mVideoWidth, mParam.mVideoHeight, mParam.mAudioBitrate);
                }
            };
            
            mThread.start();
        }
        
        return nRet;
    }
    
    public boolean isConverting() {
        boolean bRet = false;
        
        // True only while the thread from startConvert is running; false before the first start
        // and after the thread ends.
        if(mThread != null) {
            bRet = mThread.isAlive();
        }
        
        return bRet;
    }
    
    public boolean isWaiting4Convert() {
        return statusCode == STATUS_WAITING;
    }
    
    /**
     * Always returns true. The stop call is static, not tied to this item, so only an item that
     * is converting calls it.
     */
    public boolean cancelConvert() {
        mIsCanceled = true;
        if(isConverting())
            libMediaConvert.ConvertStop();
        
        return true;
    }
    
    public boolean isCanceled() {
        return mIsCanceled;
    }
    
    /**
     * setConvertedSize and setVideoSize change the raw counts only; partDone, eta and dateDone
     * stay as they were until updateValues runs.
     */
    public void setConvertedSize(long success) {
        downloadedEver = success;
    }
    
    public void setVideoSize(long total) {
        totalSize = total;
    }

	Context mContext = null;
	Thread mThread = null;
	
	public static final int ERR_NO_ERROR = 0;
	public static final int ERR_ALREADY_CONVERTING = -1;
	public static final int ERR_FILE_NOT_FOUND = -2;
	public static final int ERR_CREATE_DIR_ERROR = -3;
	
    private int mLastError = ERR_NO_ERROR;
    
    /**
     * A non-empty reason replaces the format line in ConvertListView, whatever the status.
     */
    public String mErrReason = "";

    public void setErrorReason(String errReason) {
        mErrReason = errReason;
    }
    
    public String getErrorReason() {
        return mErrReason;
    }
}
