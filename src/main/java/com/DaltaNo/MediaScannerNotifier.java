/*
 * Hands file paths to the Android media scanner one at a time. The queue methods add paths to a
 * shared FIFO list and, when no pass is running, connect the scanner. The connect callback starts
 * the first scan, and each completion starts the next path until the list is empty. At that point
 * the connection is closed and mIsScanning is cleared, so the next queued path reconnects. All
 * entry points are synchronized on the instance, so a path added during a pass is picked up by
 * that pass.
 */
package com.DaltaNo;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
    private Context mContext;
    private MediaScannerConnection mConnection;
    /**
     * A null MIME type lets the scanner infer the type from the file extension.
     */
    private String mMimeType = null;
    /**
     * True from connect() until the queue drains, which keeps a second connect() from starting
     * while a pass runs.
     */
    boolean mIsScanning = false;
    List<String> mScanQueue = new ArrayList<String>();  //用于放置扫描队列      
    public MediaScannerNotifier(Context context) {
        mContext = context;
    }
      
    /**
     * 队列新增后，立即调用开始扫描， 每次调用spath 将二次以上的调用加到队列中，
     * 然后scanNext()自动开始单次扫描
     * @param spath 要扫描的路径
     */
    public synchronized void queueScanPath(String spath) {   
        mScanQueue.add(spath);  
        if (mIsScanning == false) {
        	mIsScanning = true;
        	// The connection is created on first use and reused for later passes.
        	if (mConnection == null) {
        		mConnection = new MediaScannerConnection(mContext, this);
        	}
        	mConnection.connect();
        }
    }   
    
    /**
     * 队列新增后，立即调用开始扫描， 每次调用spath 将二次以上的调用加到队列中，
     * 然后scanNext()自动开始单次扫描
     * @param spaths 路径形成的字符串数组
     */
    public synchronized void queueScanPathArray(String[] spaths) {
        // An empty array adds nothing but still connects when idle. The connect callback then
        // finds the queue empty and disconnects at once.
        for(int i = 0; i < spaths.length; i++){  
            mScanQueue.add(spaths[i]);  
        }
        if (mIsScanning == false) {
        	mIsScanning = true;
        	if (mConnection == null) {
        		mConnection = new MediaScannerConnection(mContext, this);
        	}
        	mConnection.connect();
        }
    }   
    
    /**
     * 扫描立即开始
     * @return  是否开始了下一个扫描（队列不为空）
     */
    private boolean scanNext() { 
    	// Not synchronized itself, but it is called only from the synchronized onScanCompleted.
    	boolean bRet = false;
        if (mConnection != null && mScanQueue.size() != 0) { 
            String sNextPath = mScanQueue.remove(0);   
            mConnection.scanFile(sNextPath, mMimeType);  
            bRet  = true;  
        }
        return bRet;
    }   
    
    public synchronized void onMediaScannerConnected() {    
        // Starts the first scan, or disconnects at once when the queue is empty.
        onScanCompleted(null, null);
    }
    
    /**
     * The path and uri are not read. A completion only moves to the next path or ends the pass.
     */
    public synchronized void onScanCompleted(String path, Uri uri) {  
        if (!scanNext()) {   
            mConnection.disconnect();  
            mIsScanning = false;
        }
    }  
}
