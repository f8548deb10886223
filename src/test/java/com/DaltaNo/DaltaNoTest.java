package com.DaltaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DaltaNoTest {

	@Test
	public void startBindsTheServiceAndShowsTheTaskList() throws Exception {
		DaltaNo main = Host.start();
		assertSame(main, DaltaNo.getInstance());
		assertNotNull(libMediaConvert.getInstance());
		assertEquals(1, Host.service.mCallbacks.getRegisteredCallbackCount());
		assertEquals(ConvertListAdapter.class, main.getListAdapter().getClass());
	}

	@Test
	public void fileListOpensFoldersAndGoesUp() throws Exception {
		DaltaNo main = Host.start();
		File root = Environment.getExternalStorageDirectory();
		File folder = new File(root, "music");
		folder.mkdirs();
		File song = new File(folder, "song.mp3");
		new FileOutputStream(song).write(new byte[1536]);

		shadowOf(main).clickMenuItem(R.string.add_task);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter rows = dialog.getListView().getAdapter();
		assertEquals("..", text(rows, 0, R.id.result_title));
		assertEquals("music", text(rows, 1, R.id.result_title));
		assertEquals(R.drawable.folder, icon(rows, 1));

		shadowOf(dialog).clickOnItem(1);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		rows = dialog.getListView().getAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("song.mp3", text(rows, 1, R.id.result_title));
		assertEquals("1.5 KB", text(rows, 1, R.id.result_size));
		assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(new Date(song.lastModified())),
				text(rows, 1, R.id.result_date));
		assertEquals(R.drawable.fmt_media, icon(rows, 1));

		shadowOf(dialog).clickOnItem(0);
		rows = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertEquals(folder, rows.getItem(1));
	}

	private static String text(ListAdapter rows, int position, int id) {
		return Host.text(rows.getView(position, null, null), id);
	}

	private static int icon(ListAdapter rows, int position) {
		View row = rows.getView(position, null, null);
		return shadowOf(((ImageView) row.findViewById(R.id.result_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void settingsRefuseAFileMakeANewPathAndReachTheService() throws Exception {
		DaltaNo main = Host.start();
		File tone = Host.tone("tone.wav", 1);
		shadowOf(main).clickMenuItem(R.string.setting);
		Intent started = shadowOf(main).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		EditTextPreference path = (EditTextPreference) settings.findPreference("pref_default_save_path_key");
		Preference.OnPreferenceChangeListener listener = path.getOnPreferenceChangeListener();

		assertFalse(listener.onPreferenceChange(path, tone.getPath()));
		assertEquals(settings.getString(R.string.path_not_valid), ShadowToast.getTextOfLatestToast());
		File folder = new File(tone.getParentFile(), "converted/new");
		assertTrue(listener.onPreferenceChange(path, folder.getPath()));
		assertTrue(folder.isDirectory());
		path.setText(folder.getPath());
		((CheckBoxPreference) settings.findPreference("pref_notify_finished_open_key")).setChecked(false);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);

		int toasts = ShadowToast.shownToastCount();
		Host.convert(main, tone, "mp3");
		Host.waitForOnlyRow(main, ConvertItem.STATUS_CONVERTED);
		assertTrue(new File(folder, "tone.mp3").isFile());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(19));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void taskRowsShowEachState() throws Exception {
		DaltaNo main = Host.start();
		File saved = new File(Environment.getExternalStorageDirectory(), "clip.mp3");
		new FileOutputStream(saved).write(new byte[2048]);
		ConvertItem item = new ConvertItem("id", "/sdcard/clip.mp4", "clip", ConvertItem.STATUS_WAITING,
				saved.getPath(), 0, 0, 120000, new Date());
		ConvertListView row = new ConvertListView(main, item);
		assertEquals("Waiting: mp4 to mp3", Host.text(row, R.id.progress_peers));
		assertEquals("", Host.text(row, R.id.progress_size));

		item.updateValues(ConvertItem.STATUS_CONVERTING, 3000, 30000, 120000);
		row.setData(item);
		assertEquals("00:00:30 / 00:02:00 (25.0%)", Host.text(row, R.id.progress_size));
		assertEquals("ETA 0m 30s", Host.text(row, R.id.progress_eta_ratio));
		assertEquals("Converting mp4 to mp3", Host.text(row, R.id.progress_peers));
		assertEquals("Speed 3000/s", Host.text(row, R.id.progress_speed));
		assertEquals(25, ((ConvertProgressBar) row.findViewById(R.id.progressbar)).getProgress());

		item.setStatusCode(ConvertItem.STATUS_CONVERTED);
		item.updateValuesOnFinished(saved.getPath(), "12-17 10:00:00");
		row.setData(item);
		assertEquals("2.0 KB", Host.text(row, R.id.progress_size));
		assertEquals("Converted mp4 to mp3", Host.text(row, R.id.progress_peers));
		assertEquals("12-17 10:00:00", Host.text(row, R.id.progress_speed));
		assertEquals(100, ((ConvertProgressBar) row.findViewById(R.id.progressbar)).getProgress());

		item.setStatusCode(ConvertItem.STATUS_CONVERTING_ERROR);
		item.setErrorReason("convert error -1");
		row.setData(item);
		assertEquals("convert error -1", Host.text(row, R.id.progress_peers));
		assertEquals("convert error -1", Host.text(row, R.id.progress_eta_ratio));
	}

	@Test
	public void convertParamsComeBackFromAParcel() {
		ConvertParams param = new ConvertParams("id", "/sdcard/clip.mp4", "/sdcard/clip.mp3", "mp3");
		param.mOrigVideoFramerate = 25f;
		param.mOutputVideo = 0;
		param.mDurationEnd = 2000;
		param.mAudioBitrate = 64000;
		param.mTagGenre = "pop";
		Parcel parcel = Parcel.obtain();
		param.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		ConvertParams back = ConvertParams.CREATOR.createFromParcel(parcel);
		assertEquals("/sdcard/clip.mp4", back.mOrigPath);
		assertEquals("mp3", back.mTargetFormat);
		assertEquals(25f, back.mOrigVideoFramerate, 0);
		assertEquals(0, back.mOutputVideo);
		assertEquals(1, back.mOutputAudio);
		assertEquals(2000, back.mDurationEnd);
		assertEquals(64000, back.mAudioBitrate);
		assertEquals("pop", back.mTagGenre);
	}
}
