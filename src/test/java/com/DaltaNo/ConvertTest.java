package com.DaltaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.ListView;
import android.widget.TextView;

import com.DaltaNo.util.MyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

	private static File converted(File input, String format) {
		return new File(MyUtils.getDefaultSavePath(null) + MyUtils.extractFileNameOnly(input.getPath()) + "." + format);
	}

	/** What ffprobe reads of a file: its stream codecs, then its duration. */
	private static List<String> probe(File file) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name:format=duration",
				"-of", "csv=p=0", file.getPath()).start();
		List<String> lines = new ArrayList<String>();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line = out.readLine(); line != null; line = out.readLine())
			lines.add(line);
		return lines;
	}

	@Test
	public void analysisShowsDurationAndTypesWithTheTargetFormats() throws Exception {
		DaltaNo main = Host.start();
		File clip = Host.clip("clip.mp4", 2);
		AlertDialog analysis = Host.analyse(main, clip);
		String info = ((TextView) shadowOf(analysis).getCustomTitleView()).getText().toString();
		assertEquals("clip.mp4\nDuration: 00:00:02\nVideo: mpeg4\nAudio: aac", info);
		assertEquals(Arrays.asList("mp3", "mp4", "wav"), Arrays.asList(shadowOf(analysis).getItems()));
	}

	@Test
	public void convertedFileIsRealListedStoredScannedAndNotified() throws Exception {
		DaltaNo main = Host.start();
		File tone = Host.tone("tone.wav", 3);
		Host.convert(main, tone, "mp3");
		ConvertListView row = new ConvertListView(main, new ConvertItem("", "", "", 0, "", 0, 0, 0, null));
		Set<String> seen = new HashSet<String>();
		Host.waitFor(() -> {
			if (main.getListAdapter().getCount() == 0)
				return false;
			row.setData(Host.row(main, 0));
			seen.add(Host.text(row, R.id.progress_peers));
			if (Host.row(main, 0).getStatusCode() == ConvertItem.STATUS_CONVERTING)
				assertTrue(Host.text(row, R.id.progress_size).matches("00:00:0\\d / 00:00:03 \\(\\d+\\.\\d%\\)"));
			return Host.row(main, 0).getStatusCode() == ConvertItem.STATUS_CONVERTED;
		});
		assertTrue(seen.containsAll(Arrays.asList("Waiting: wav to mp3", "Converting wav to mp3", "Converted wav to mp3")));

		File mp3 = converted(tone, "mp3");
		assertEquals("mp3", probe(mp3).get(0));
		assertEquals(MyUtils.fileSizeToString(mp3.length()), Host.text(row, R.id.progress_size));
		assertTrue(Host.text(row, R.id.progress_speed).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(2, (int) Host.dbState(MyUtils.toMd5(tone.getPath())));
		Host.waitFor(() -> Host.MediaProvider.scanned.contains(mp3.getPath()));
		MediaScannerNotifier scanner = new MediaScannerNotifier(main);
		scanner.queueScanPathArray(new String[0]);
		scanner.queueScanPath(tone.getPath());
		Host.waitFor(() -> Host.MediaProvider.scanned.contains(tone.getPath()));
		assertEquals("Conversion finished", ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(nm).getNotification(19);
		Intent view = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(mp3), view.getData());
		assertEquals("audio/mpeg", view.getType());
	}

	@Test
	public void optionsLeaveVideoOutAndEndEarly() throws Exception {
		Host.start();
		File clip = Host.clip("clip.mp4", 3);
		ConvertParams param = new ConvertParams(MyUtils.toMd5(clip.getPath()), clip.getPath(), null, "mp4");
		param.mOutputVideo = 0;
		param.mDurationEnd = 1000;
		Host.service().QueueConvertEx(param);
		File out = converted(clip, "mp4");
		Host.waitFor(() -> !Host.service.isConverting() && out.isFile());
		List<String> streams = probe(out);
		assertEquals(2, streams.size());
		assertEquals("aac", streams.get(0));
		assertEquals(1.0, Double.parseDouble(streams.get(1)), 0.1);
	}

	@Test
	public void queueConvertsOneAtATimeAndRefusesTheSameFileTwice() throws Exception {
		DaltaNo main = Host.start();
		File first = Host.tone("first.wav", 600);
		File second = Host.tone("second.wav", 1);
		Host.convert(main, first, "mp3");
		Host.convert(main, first, "mp3");
		Host.waitFor(() -> "This file is already queued".equals(ShadowToast.getTextOfLatestToast()));
		Host.convert(main, second, "mp3");
		Host.waitFor(() -> {
			ConvertItem a = Host.row(main, first), b = Host.row(main, second);
			if (b != null && b.getStatusCode() != ConvertItem.STATUS_WAITING)
				assertEquals(ConvertItem.STATUS_CONVERTED, a.getStatusCode());
			return b != null && b.getStatusCode() == ConvertItem.STATUS_CONVERTED;
		});
		assertEquals(2, main.getListAdapter().getCount());
	}

	@Test
	public void unconvertibleFileShowsTheErrorAndItsReason() throws Exception {
		DaltaNo main = Host.start();
		File bad = new File(Environment.getExternalStorageDirectory(), "bad.mp4");
		new FileOutputStream(bad).write("no media here".getBytes());
		Host.convert(main, bad, "mp3");
		Host.waitForOnlyRow(main, ConvertItem.STATUS_CONVERTING_ERROR);
		ConvertListView row = (ConvertListView) main.getListAdapter().getView(0, null, main.getListView());
		assertEquals("convert error -1", Host.text(row, R.id.progress_peers));
		assertEquals("Conversion failed", ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(18));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private static void longPress(DaltaNo main, File input) {
		ListView list = main.getListView();
		int position = ((ConvertListAdapter) list.getAdapter()).getPosition(Host.row(main, input));
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	@Test
	public void cancelStopsOnlyThatTaskAndStartsTheNext() throws Exception {
		DaltaNo main = Host.start();
		File longer = Host.tone("long.wav", 600);
		File waiting = Host.tone("waiting.wav", 1);
		File next = Host.tone("next.wav", 1);
		Host.convert(main, longer, "mp3");
		Host.convert(main, waiting, "mp3");
		Host.convert(main, next, "mp3");
		Host.waitFor(() -> Host.row(main, next) != null && Host.row(main, longer).getDownloadedEver() > 0);

		longPress(main, waiting);
		assertNull(Host.row(main, waiting));
		assertNull(Host.dbState(MyUtils.toMd5(waiting.getPath())));
		long done = Host.row(main, longer).getDownloadedEver();
		Host.waitFor(() -> Host.row(main, longer).getDownloadedEver() > done);

		longPress(main, longer);
		assertNull(Host.row(main, longer));
		assertNull(Host.dbState(MyUtils.toMd5(longer.getPath())));
		Host.assertStops(longer);
		Host.waitFor(() -> Host.row(main, next).getStatusCode() == ConvertItem.STATUS_CONVERTED);

		Host.convert(main, longer, "mp3");
		Host.waitFor(() -> Host.ffmpegRuns(longer));
		shadowOf(main).clickMenuItem(R.string.remove_all_tasks);
		assertEquals(0, main.getListAdapter().getCount());
		Host.assertStops(longer);
	}

	@Test
	public void historyListsFinishedConversionsInANewStart() throws Exception {
		DaltaNo main = Host.start();
		File tone = Host.tone("tone.wav", 1);
		Host.convert(main, tone, "mp3");
		Host.waitForOnlyRow(main, ConvertItem.STATUS_CONVERTED);
		main.finish();

		DaltaNo again = Host.start();
		assertEquals(1, again.getListAdapter().getCount());
		assertEquals(ConvertItem.STATUS_CONVERTED, Host.row(again, 0).getStatusCode());
		assertEquals(converted(tone, "mp3").getPath(), Host.row(again, 0).getFileSavedTo());
	}

	@Test
	public void shutdownStopsConvertingSavesStateAndQueuesTheExit() throws Exception {
		DaltaNo main = Host.start();
		File longer = Host.tone("long.wav", 600);
		Host.convert(main, longer, "mp3");
		Host.waitFor(() -> Host.ffmpegRuns(longer));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(18));
		shadowOf(main).clickMenuItem(R.string.shutdown);
		assertTrue(main.isFinishing());

		// the exit message is taken off the main looper before the looper runs again
		Field field = MediaConvertService.class.getDeclaredField("mMainHandler");
		field.setAccessible(true);
		Handler handler = (Handler) field.get(Host.service);
		long end = System.currentTimeMillis() + 60000;
		while (!handler.hasMessages(MediaConvertService.MSG_COMPLETE_EXIT_PROCESS)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		handler.removeMessages(MediaConvertService.MSG_COMPLETE_EXIT_PROCESS);
		Host.assertStops(longer);
		assertEquals(ConvertItem.STATUS_CONVERTING, (int) Host.dbState(MyUtils.toMd5(longer.getPath())));
		assertTrue(shadowOf(Host.service).isForegroundStopped());
		assertNull(shadowOf(nm).getNotification(18));
	}
}
