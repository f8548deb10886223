/*
 * Carries the settings for one conversion between Android components as a Parcelable: source and
 * destination paths, target format, source stream info, output choices and ranges, and metadata
 * tags. writeToParcel writes every field in a fixed order, and the private Parcel constructor
 * reads them back in exactly that order. Any field added, removed or reordered must change in both
 * places together, or every later value is read into the wrong field.
 */
package com.DaltaNo;

import android.os.Parcel;
import android.os.Parcelable;

public class ConvertParams implements Parcelable {
	
    /**
     * Reads must mirror writeToParcel field by field and type by type, with each long read as a
     * long and each float as a float.
     */
    private ConvertParams(Parcel p) {
    	key = p.readString();
    	mOrigPath = p.readString();
        mDestPath = p.readString();
        mTargetFormat = p.readString();
        
        mVideoInfo = p.readString();
        mAudioInfo = p.readString();
        mDuration = p.readLong();
        mOrigVideoBitrate = p.readInt();
        mOrigVideoFramerate = p.readFloat();
        mOrigVideoWidth = p.readInt();
        mOrigVideoHeight = p.readInt();
        mOrigAudioBitrate = p.readInt();
        mOrigAudioSampleRate = p.readInt();
        mOrigAudioChannels = p.readInt();
        
        mOutputVideo = p.readInt();
        mOutputAudio = p.readInt();
        mOutputSubtitle = p.readInt();
        mOutputData = p.readInt();
        mDurationStart = p.readLong();
        mDurationEnd = p.readLong();
        mVideoBitrate = p.readInt();
        mVideoFramerate = p.readFloat();
        mVideoWidth = p.readInt();
        mVideoHeight = p.readInt();
        mAudioBitrate = p.readInt();
        mAudioSampleRate = p.readInt();
        mAudioChannels = p.readInt();
        
        mTagTitle = p.readString();
        mTagArtist = p.readString();
        mTagAlbum = p.readString();
        mTagCopyright = p.readString();
        mTagYear = p.readString();
        mTagTrack = p.readString();
        mTagComment = p.readString();
        mTagComposer = p.readString();
        mTagAlbumArtist = p.readString();
        mTagGenre = p.readString();
    }

	/**
	 * Required by Parcelable so the platform can rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<ConvertParams> CREATOR = new Parcelable.Creator<ConvertParams>() {
        public ConvertParams createFromParcel(Parcel p) {
            return new ConvertParams(p);
        }

        public ConvertParams[] newArray(int size) {
            return new ConvertParams[size];
        }
    };

    public String key = null;
    
    /**
     * The mOrig* fields and the info strings describe the source and stay 0 or null until
     * assigned.
     */
    public String mOrigPath = null;
    public String mDestPath = null;
    public String mTargetFormat = null;
    
    public String mVideoInfo = null;
    public String mAudioInfo = null;
    public long mDuration = 0;
    public int mOrigVideoBitrate = 0;
    public float mOrigVideoFramerate = 0.f;
    public int mOrigVideoWidth = 0;
    public int mOrigVideoHeight = 0;
    public int mOrigAudioBitrate = 0;
    public int mOrigAudioSampleRate = 0;
    public int mOrigAudioChannels = 0;
    
    
    /**
     * These flags default to 1. mOutputVideo and mOutputAudio are passed as they are to
     * doDecodeConvert in ConvertItem.startConvert.
     */
    public int mOutputVideo = 1;
    public int mOutputAudio = 1;
    public int mOutputSubtitle = 1;
    public int mOutputData = 1;
    
    /**
     * mDurationStart, mDurationEnd, mVideoBitrate, mVideoWidth, mVideoHeight and mAudioBitrate are
     * also handed to doDecodeConvert; the framerate, sample rate and channel fields are not passed
     * there.
     */
    public long mDurationStart = 0;
    public long mDurationEnd = 0;
    public int mVideoBitrate = 0;
    public float mVideoFramerate = 0.f;
    public int mVideoWidth = 0;
    public int mVideoHeight = 0;
    public int mAudioBitrate = 0;
    public int mAudioSampleRate = 0;
    public int mAudioChannels = 0;
    
    public String mTagTitle = null;
    public String mTagArtist = null;
    public String mTagAlbum = null;
    public String mTagCopyright = null;
    public String mTagYear = null;
    public String mTagTrack = null;
    public String mTagComment = null;
    public String mTagComposer = null;
    public String mTagAlbumArtist = null;
    public String mTagGenre= null;
    
    
    /**
     * Package-private; sets only the key, the two paths and the target format, and every other
     * field keeps its default.
     */
    ConvertParams(
            String key,
            String origFile, 
            String destFile,
            String mid) {
    	this.key = key;
        mOrigPath = origFile;
        mDestPath = destFile;
        mTargetFormat = mid;
    }

	/**
	 * No file descriptors are written, so the content flags are 0.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * flag is ignored. The order here defines the parcel layout that the Parcel constructor reads.
	 */
	public void writeToParcel(Parcel p, int flag) {
		p.writeString(key);
	    p.writeString(mOrigPath);
        p.writeString(mDestPath);
        p.writeString(mTargetFormat);
        
        p.writeString(mVideoInfo);
        p.writeString(mAudioInfo);
        p.writeLong(mDuration);
        p.writeInt(mOrigVideoBitrate);
        p.writeFloat(mOrigVideoFramerate);
        p.writeInt(mOrigVideoWidth);
        p.writeInt(mOrigVideoHeight);
        p.writeInt(mOrigAudioBitrate);
        p.writeInt(mOrigAudioSampleRate);
        p.writeInt(mOrigAudioChannels);
        
        p.writeInt(mOutputVideo);
        p.writeInt(mOutputAudio);
        p.writeInt(mOutputSubtitle);
        p.writeInt(mOutputData);
        p.writeLong(mDurationStart);
        p.writeLong(mDurationEnd);
        p.writeInt(mVideoBitrate);
        p.writeFloat(mVideoFramerate);
        p.writeInt(mVideoWidth);
        p.writeInt(mVideoHeight);
        p.writeInt(mAudioBitrate);
        p.writeInt(mAudioSampleRate);
        p.writeInt(mAudioChannels);
        
        p.writeString(mTagTitle);
        p.writeString(mTagArtist);
        p.writeString(mTagAlbum);
        p.writeString(mTagCopyright);
        p.writeString(mTagYear);
        p.writeString(mTagTrack);
        p.writeString(mTagComment);
        p.writeString(mTagComposer);
        p.writeString(mTagAlbumArtist);
        p.writeString(mTagGenre);
	}
}
