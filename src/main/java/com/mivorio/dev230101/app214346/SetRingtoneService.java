package com.mivorio.dev230101.app214346;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a sound of the app's assets the device's ringtone, notification sound or alarm sound.
 * The extras name the AudioItem (AUDIO_ITEM), the asset folder of its playlist (AUDIO_FOLDER)
 * and the type (RINGTONE_TYPE: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 * The sound is copied to the public folder of that type on external storage, added to the media
 * store, and made the default of that type; then RINGTONE_SET is broadcast. When a step fails,
 * ERROR is broadcast and the default is left as it was.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.mivorio.dev230101.app214346.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev230101.app214346.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev230101.app214346.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev230101.app214346.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev230101.app214346.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, 0);

        String result = ERROR;
        try {
            setSound(item, folder, type);
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // A RuntimeException comes from the platform: no item, or no right to the media store
            // or the settings.
            e.printStackTrace();
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the asset folder/item.uri to the public folder of type, adds the copy to the media
     * store and makes it the default sound of type. An exception tells which step failed.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String isTypeColumn;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                isTypeColumn = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                isTypeColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                isTypeColumn = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                throw new IOException("Unknown sound type " + type);
        }

        String assetPath = folder != null && folder.length() > 0
                ? folder + "/" + item.uri : item.uri;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        File file = new File(dir, new File(item.uri).getName());
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();

        // The media store holds one entry for a path, so the entry of a sound set before gives way
        // to the new one. It goes before the copy, since the media store may delete its file too.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        copyAsset(assetPath, file);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
        values.put(isTypeColumn, true);
        Uri entry = resolver.insert(contentUri, values);
        if (entry == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
    }

    /**
     * Writes the asset at assetPath to file; a partly written file is deleted.
     */
    private void copyAsset(String assetPath, File file) throws IOException {
        InputStream in = getAssets().open(assetPath);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            in.close();
        }
    }
}
