package com.telderen.kumpulansuarahantulengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a bundled sound the device's default ringtone, notification sound or alarm sound: it
 * copies the asset into the public folder for that type, enters the copy in MediaStore with that
 * type's flag, and sets it as the default. The screens hear RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "com.telderen.kumpulansuarahantulengkap.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.telderen.kumpulansuarahantulengkap.SetRingtoneService.AUDIO_FOLDER";
	/** A RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM value. */
	public static final String RINGTONE_TYPE = "com.telderen.kumpulansuarahantulengkap.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.telderen.kumpulansuarahantulengkap.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.telderen.kumpulansuarahantulengkap.SetRingtoneService.ERROR";

	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String result = ERROR;
		try {
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			String folder = intent.getStringExtra(AUDIO_FOLDER);
			int type = intent.getIntExtra(RINGTONE_TYPE, -1);
			setSound(item, folder, type);
			result = RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Could not set the sound", e);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			throw new IllegalArgumentException("Unknown sound type " + type);
		}

		String asset = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		File file = new File(dir, new File(item.url).getName());
		InputStream in = getAssets().open(asset);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.getName()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// A sound set before from the same file is entered once only.
		Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		ContentResolver resolver = getContentResolver();
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		Uri sound = resolver.insert(table, values);
		if (sound == null) {
			throw new IOException("MediaStore refused " + file);
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
	}

	private static String mimeType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".ogg")) {
			return "audio/ogg";
		} else if (lower.endsWith(".wav")) {
			return "audio/x-wav";
		}
		return "audio/mpeg";
	}
}
