package com.DaltaNo;

import com.DaltaNo.ConvertParams;
import com.DaltaNo.IaConvertCbk;

/** The calls that MediaConvertService takes from its clients. */
interface IaConvertService {
	void registerCallback(IaConvertCbk cb);
	void unregisterCallback(IaConvertCbk cb);
	void reloadPreferences();
	int QueueConvert(String initUrl, String saveDir, String targetFormat);
	int CancelConvert(String itemId);
	void shutdown();
	int AnalyzeMedia(String initUrl);
	int QueueConvertEx(in ConvertParams param);
	int setLibPath(String ffmpegLib, String mp3LameLib, String convertLib);
}
