/*
 * Connects Java to a native conversion library. createInstance loads three native libraries once
 * and builds the single shared instance, and getInstance returns it, or null if loading failed or
 * createInstance never ran. doDecodeConvert stores the current item in instance fields and then
 * runs native DecodeConvert. During that call, native code calls the static reportConvertProgress,
 * which reads those fields through mThis and forwards progress to MediaConvertService.
 * onAnalyzeReady forwards analysis results the same way. Both static callbacks use mThis, so
 * createInstance must have succeeded before native code calls them.
 */
package com.DaltaNo;

import android.content.Context;

public class libMediaConvert {
	@SuppressWarnings("unused")
	private static final String TAG = "libMediaPlay";

	static libMediaConvert mThis = null;
	public static final int CPU_NOT_ARM = 1;
	public static final int CPU_ARM_V5TE = 2;
	public static final int CPU_ARM_V7NEON = 3;
	public static final int CPU_ARM_V7VFP3 = 4;

	public static final int FFMPEG_CODEC_ARM = 1;
	
	/**
	 * Static, so after one successful load later calls skip loading. After a failure it stays
	 * false, and the next call tries all three libraries again.
	 */
	private static boolean mNdkLibLoaded = false;
    Context mContext 		= null;	
    private int mAvailableCodecVersion = -1;
    
    private String mCurrentItemId;
    private String mCurrentItemTitle;
    private String mFileInputName;
    
	private boolean mCancelled = false;
	
	private long mLastReportTimeStamp = 0;
	private long mLastReportConvertedSize = 0;
	
	private String mInputFile = "";
	private String mOutputFile = "";
	
	/**
	 * System.load takes a full file path, while System.loadLibrary takes a library name that the
	 * system resolves. The libraries are loaded in the order shown.
	 */
	private static boolean checkCPUandLoadLibraries(String ffmpegLib, String mp3LameLib, String convertLib) {
		boolean bRet = true;
		if(!mNdkLibLoaded) {
			try {
				System.load(mp3LameLib);
				System.load(ffmpegLib);
				System.loadLibrary(convertLib);
				mNdkLibLoaded = true;
			}
			catch(UnsatisfiedLinkError ule) {
				ule.printStackTrace();
				mNdkLibLoaded = false;
			}
			bRet = mNdkLibLoaded;
		}
		return bRet;
	}

	public libMediaConvert(Context ctx) {
		classInitNative();
		
	}
	
	public void cancelConvert() {
			mCancelled = true;
	}
	
	/**
	 * Only the first successful call creates the instance, and arguments to later calls are
	 * ignored. If loading fails, mThis stays null.
	 */
	public static	void createInstance(Context ctx, String ffmpegLib, String mp3LameLib, String convertLib) {
		if (mThis == null) {
			if (!checkCPUandLoadLibraries(ffmpegLib, mp3LameLib, convertLib))
				return;
			mThis = new libMediaConvert(ctx);
		}
	}

	public static	libMediaConvert	getInstance() {
		return mThis;
	}

	private native int DecodeConvert(String inputFile,String outFile,
			int outputVideo, 
			int outputAudio, 
			long durationStart, 
			long durationEnd,
			int videoBitrate,
			int videoWidth,
			int videoHeight,
			int audioBitrate
			);
	
	/**
	 * For example, -3 becomes "convert error -3".
	 */
	private String getErrorString(int failCode) {
		return "convert error " + failCode;
	}
	
	public synchronized void doDecodeConvert(String itemId,String itemTitle,
			String inputFile,String outFile,
			int outputVideo, int outputAudio, 
			long durationStart, long durationEnd,
			int videoBitrate, int videoWidth, int videoHeight, int audioBitrate)
	{
		// DecodeConvert runs on the calling thread, so this method returns only after the
		// conversion ends. Concurrent callers wait for this method's lock.
		mCurrentItemId = itemId;
		mCurrentItemTitle = itemTitle;
		mInputFile = inputFile;
		mOutputFile = outFile;
		// These are the baselines that reportConvertProgress measures against, reset for each
		// conversion.
		mLastReportTimeStamp = System.currentTimeMillis();
		mLastReportConvertedSize = 0;
		int iRet = DecodeConvert(inputFile, outFile, 
				outputVideo, outputAudio, 
				durationStart, durationEnd,
				videoBitrate, videoWidth, videoHeight, audioBitrate);
		// A negative result is reported as an error and a positive one as finished. A result of 0
		// reports nothing.
		if (iRet < 0) {
			String sError = getErrorString(iRet);
			MediaConvertService.reportConvertError(mThis.mCurrentItemId, mThis.mCurrentItemTitle, sError, null);
		} else if (iRet > 0) {
			MediaConvertService.reportConvertFinished(mThis.mCurrentItemId, mThis.mCurrentItemTitle, inputFile, 0, outFile, null);
		}
	}
	
	public static native int DetectCPU();
	public static native int AnalyzeMedia(String inputFile,String outFile);
	
	public static native void ConvertStop();

	private static native void classInitNative();
	
	// called from native code
	@SuppressWarnings("unused")
	public static int reportConvertProgress(int state, long totalSize, long convertedSize, int rateKBSec) {
		
		long now = System.currentTimeMillis();
		long newSize = convertedSize - mThis.mLastReportConvertedSize;
		long newTime = now - mThis.mLastReportTimeStamp;
		
		// Two calls within the same millisecond would otherwise divide by zero.
		newTime = newTime == 0 ? 1 : newTime;
		
		int curRate = (int)((newSize * 1000) / newTime);
		MediaConvertService.reportConvertProgress(mThis.mCurrentItemId, mThis.mCurrentItemTitle, 
				mThis.mInputFile, mThis.mOutputFile, 
				state==0 ? ConvertItem.STATUS_SEEKING : ConvertItem.STATUS_CONVERTING, 
				totalSize, convertedSize, curRate);
		
		return 0;
	}

	// called from native code
	public static int onAnalyzeReady(String id, 
			String name, 
			String url, 
			long	duration, 
			String videoType, 
			int	videoBitrate, 
			float	framerate, 
			int	videoWidth, 
			int	videoHeight, 
			String audioType, 
			int	audioBitrate, 			
			int	audioSampleRate, 
			int	audioChannels) 
	{
		// Passes every analysis field through unchanged and returns 0 to the native caller.
		MediaConvertService.postAnalyzeReady(id, name, url, duration,
				videoType, videoBitrate, framerate, videoWidth, videoHeight,
				audioType, audioBitrate, audioSampleRate, audioChannels);
		
		return 0; 
	}	

}
