package com.DaltaNo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * The host's part under Robolectric: what Android does for the app at install and start (the
 * native library folder, binding the service, the media provider), and test media made by ffmpeg.
 */
class Host {
	static MediaConvertService service;

	/** Starts DaltaNo as the launcher does, bound to a new MediaConvertService. */
	static DaltaNo start() {
		Application app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
		MediaProvider.scanned.clear();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		service = Robolectric.setupService(MediaConvertService.class);
		Intent intent = new Intent(app, MediaConvertService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, MediaConvertService.class), service.onBind(intent));
		DaltaNo main = Robolectric.setupActivity(DaltaNo.class);
		idle();
		return main;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper one message at a time until the condition holds, a minute at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (looper.isIdle())
				Thread.sleep(10);
			else
				looper.runOneTask();
		}
	}

	/** Picks file from DaltaNo's file list, and returns the dialog with its analysis. */
	static AlertDialog analyse(DaltaNo main, File file) throws InterruptedException {
		shadowOf(main).clickMenuItem(R.string.add_task);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		int i = 0;
		while (!list.getListView().getAdapter().getItem(i).equals(file))
			i++;
		shadowOf(list).clickOnItem(i);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != list);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks file and chooses the target format, as the user does. */
	static void convert(DaltaNo main, File file, String format) throws InterruptedException {
		shadowOf(analyse(main, file)).clickOnItem(Arrays.asList("mp3", "mp4", "wav").indexOf(format));
	}

	static IaConvertService service() {
		return IaConvertService.Stub.asInterface(service.onBind(null));
	}

	static boolean ffmpegRuns(File input) {
		return ProcessHandle.allProcesses().anyMatch(p -> p.info().command().orElse("").endsWith("/ffmpeg")
				&& p.info().commandLine().orElse("").contains(input.getPath()));
	}

	/** Asserts that the ffmpeg that converts input ends within half a second. */
	static void assertStops(File input) throws InterruptedException {
		long end = System.currentTimeMillis() + 500;
		while (ffmpegRuns(input)) {
			assertTrue("ffmpeg still runs", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** The state stored in the database for the task id, null when it has no row. */
	static Integer dbState(String id) {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		Cursor row = db.fetchDownloaded(id);
		Integer state = row == null ? null : row.getInt(DbAdapter.KEY_CONVERT_STATE_NUM);
		if (row != null)
			row.close();
		db.close();
		return state;
	}

	/** Makes a file on external storage with ffmpeg, from the given input arguments. */
	static File media(String name, String... input) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
		for (String arg : input)
			cmd.add(arg);
		cmd.add(file.getPath());
		assertTrue(new ProcessBuilder(cmd).inheritIO().start().waitFor() == 0);
		return file;
	}

	static File tone(String name, int seconds) throws Exception {
		return media(name, "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds);
	}

	/** An mp4 clip with mpeg4 video and aac audio. */
	static File clip(String name, int seconds) throws Exception {
		return media(name, "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=160x120:rate=10",
				"-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "mpeg4", "-c:a", "aac", "-shortest");
	}

	static ConvertItem row(DaltaNo main, int position) {
		return (ConvertItem) main.getListAdapter().getItem(position);
	}

	/** Runs the main looper until the list holds just one row, in the given state. */
	static void waitForOnlyRow(DaltaNo main, int state) throws InterruptedException {
		waitFor(() -> main.getListAdapter().getCount() == 1 && row(main, 0).getStatusCode() == state);
	}

	static ConvertItem row(DaltaNo main, File input) {
		for (int i = 0; i < main.getListAdapter().getCount(); i++)
			if (row(main, i).getURL().equals(input.getPath()))
				return row(main, i);
		return null;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The media provider, as far as the media scanner uses it: it takes the scanned paths. */
	public static class MediaProvider extends ContentProvider {
		static final List<String> scanned = new CopyOnWriteArrayList<String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned.add(arg);
			return new Bundle();
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
