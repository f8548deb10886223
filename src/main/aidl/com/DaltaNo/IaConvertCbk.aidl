package com.DaltaNo;

/** What MediaConvertService reports to its clients. */
interface IaConvertCbk {
	void onConvertError(String itemId, String itemName, String reason, String date);
	void onConvertProcess(String itemId, String itemName, String itemUrl, String itemSavePath,
			int state, long totalSize, long convertedSize, int dlrate);
	void onConvertFinished(String itemId, String itemName, String itemUrl, long totalSize,
			String savePath, String saveDate);
	void onAnalyzeReady(String id, String name, String url, long duration,
			String videoType, int videoBitrate, float framerate, int videoWidth, int videoHeight,
			String audioType, int audioBitrate, int audioSampleRate, int audioChannels);
}
