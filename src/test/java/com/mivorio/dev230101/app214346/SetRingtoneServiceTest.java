/*
 * Runs SetRingtoneService on one notification-sound request and checks what it leaves behind: a
 * copy of the asset in the public notifications folder, a row in the media store, the
 * NOTIFICATION_SOUND system setting, and one local broadcast. MediaStoreStandIn is registered
 * under MediaStore.AUTHORITY in listen, so the service's media-store inserts land in its lists,
 * and the uri it returns is what the test expects the setting to hold. The receiver records only
 * action names, so each test compares the whole sequence of results with a single list.
 */
package com.mivorio.dev230101.app214346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SetRingtoneServiceTest {

    /**
     * Asset folder of the soundboard's sounds; it is sent as the AUDIO_FOLDER extra and also used
     * as the prefix when measuring the asset.
     */
    private static final String FOLDER = "Audio20757/playlist_0";

    /**
     * Stands in for the device's media store, which takes a row with its file's path (Robolectric's
     * own media store refuses the path column, which apps of target SDK 28 write): keeps each row.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Every ContentValues passed to insert, in call order.
         */
        final List<ContentValues> rows = new ArrayList<>();
        /**
         * The uri returned for each row, with the row's 1-based position appended as its id, so
         * the first insert returns a uri ending in /1.
         */
        final List<Uri> entries = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // rows.size() is read after the add, which makes the ids start at 1 rather than 0.
            entries.add(ContentUris.withAppendedId(uri, rows.size()));
            return entries.get(entries.size() - 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public boolean onCreate() {
            // Reports a successful load; Robolectric.setupContentProvider creates the provider and
            // calls this.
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
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final List<String> broadcasts = new ArrayList<>();
    private Context context;
    private ContentResolver resolver;
    private MediaStoreStandIn mediaStore;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // Creates the provider and attaches it to the media store authority so the resolver sends
        // media-store calls to it; the instance is kept so its rows can be read.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept, so tests compare plain lists of action strings.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Runs the service on the intent that Audio20757.setItemAsSound sends for a notification sound. */
    private void setAsNotificationSound(AudioItem item) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER);
        // The tests expect this type to send the copy to DIRECTORY_NOTIFICATIONS and the setting
        // to NOTIFICATION_SOUND.
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, 2);
        // onHandleIntent is called directly on the created service, so the copy, the insert and
        // the setting are done before the next line.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
        // Runs the main looper so the service's local broadcast reaches the receiver before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstSoundBecomesTheNotificationSound() throws IOException {
        // Index 0 of the track arrays; its file name is both the asset's name under FOLDER and the
        // name of the copy.
        String file = context.getResources().getStringArray(R.array.Audio20757_track_files)[0];
        String title = context.getResources().getStringArray(R.array.Audio20757_track_titles)[0];

        setAsNotificationSound(new AudioItem(file, title, null, AudioItem.Type.ASSET));

        File copy = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_NOTIFICATIONS), file);
        // The copy must have exactly the asset's byte count, so a partial copy fails the test.
        assertEquals(assetLength(FOLDER + "/" + file), copy.length());

        assertEquals(1, mediaStore.rows.size());
        ContentValues values = mediaStore.rows.get(0);
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));

        // The setting has to hold the uri the provider returned for the single row, which ends in
        // id 1.
        assertEquals(mediaStore.entries.get(0).toString(),
                Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        assertEquals(Collections.singletonList(SetRingtoneService.RINGTONE_SET), broadcasts);
    }

    @Test
    public void missingAssetSetsNothing() {
        // No asset of this name exists, so nothing can be copied; the test expects no file, no
        // row, no setting and one ERROR broadcast.
        setAsNotificationSound(new AudioItem("missing.wav", "Missing", null, AudioItem.Type.ASSET));

        assertFalse(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_NOTIFICATIONS), "missing.wav").exists());
        assertTrue(mediaStore.rows.isEmpty());
        assertNull(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        assertEquals(Collections.singletonList(SetRingtoneService.ERROR), broadcasts);
    }

    /**
     * Counts the asset's bytes one read at a time until read returns -1 at the end of the stream;
     * an empty asset gives 0.
     */
    private long assetLength(String path) throws IOException {
        InputStream in = context.getAssets().open(path);
        long length = 0;
        while (in.read() != -1) {
            length++;
        }
        in.close();
        return length;
    }
}
