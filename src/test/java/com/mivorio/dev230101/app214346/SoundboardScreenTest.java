/*
 * Runs the Audio20757 screen against a real SoundboardService under Robolectric, with the test
 * doing the host's work by hand. setUp makes every sound a 1 s clip, routes the screen's bind to
 * one service instance, and builds the activity. deliver then passes each service start the screen
 * queued to that same instance and runs the main looper, which is why tests call it after every
 * click. Tests read the result from the service, from views and toasts, and from the activities
 * and services started by the settings and permission flow.
 */
package com.mivorio.dev230101.app214346;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Process;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The soundboard screen as the app starts it, bound to its playback service.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardScreenTest {
    private Application app;
    private SoundboardService service;
    private ActivityController<Audio20757> controller;
    private Audio20757 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: every sound is a 1 s clip, and binding reaches the running service.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A MediaInfo of 1000 ms duration and 0 ms preparation delay, returned for any
                // data source.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // One service object answers both binding and started commands, so its state is what the
        // screen sees.
        service = Robolectric.buildService(SoundboardService.class).create().get();
        // Set before the activity is built, so any bind made while the screen starts connects with
        // this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Audio20757.class).setup();
        activity = controller.get();
        // Runs work that the screen's start posted to the main looper, so the tests begin from a
        // settled screen.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part: hands each service start of the screen to the running playback service. */
    private void deliver() {
        Intent intent;
        // Takes queued starts oldest first until none remain; starts of other services, such as
        // SetRingtoneService, are taken from the queue and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SoundboardService.class.getName().equals(intent.getComponent().getClassName())) {
                // Each start is handed over with flags 0 and start id 1, and the return value is
                // ignored.
                service.onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a position with no bound view, so row
        // expects that row to be laid out already.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    /** The user's answer on the system's page for changing settings. */
    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package: MODE_ALLOWED for a grant,
        // MODE_ERRORED for a refusal.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String playing() {
        // A null result means nothing is playing, so one equality check covers both whether a
        // sound plays and which one.
        return service.isPlaying() ? service.getCurrentItem().uri : null;
    }

    private Menu optionsMenu() {
        // A fresh menu each time, filled by the screen's own create and prepare callbacks, so item
        // check states reflect the screen's current state.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void listsTheSoundsWithTheirDescriptions() {
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        TextView title = row(0).findViewById(R.id.playlist_item_title);
        TextView description = row(0).findViewById(R.id.playlist_item_description);
        assertEquals("Low tone", title.getText().toString());
        assertEquals("A short low beep", description.getText().toString());
        // The second sound's description view is expected to be GONE rather than visible and
        // empty.
        assertEquals(View.GONE, row(1).findViewById(R.id.playlist_item_description).getVisibility());
    }

    @Test
    public void tappingASoundPlaysItAndTappingItAgainStartsItOver() {
        row(1).performClick();
        deliver();
        assertEquals("tone_middle.wav", playing());

        // Advances the main looper clock by 400 ms, which the shadow player uses for its position,
        // so the 1 s clip is at least 400 ms in; a second tap on the same row has to bring the
        // position back below 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(service.getCurrentPosition() >= 400);
        row(1).performClick();
        deliver();
        assertEquals("tone_middle.wav", playing());
        assertTrue(service.getCurrentPosition() < 400);
    }

    @Test
    public void transportButtonsDriveTheService() {
        row(1).performClick();
        deliver();
        // From the middle sound, next is expected to reach the high one and prev to return to the
        // middle one.
        click(R.id.next);
        assertEquals("tone_high.wav", playing());
        click(R.id.prev);
        assertEquals("tone_middle.wav", playing());
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertEquals("tone_middle.wav", playing());
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void withAnotherPlaylistInTheServiceNextOnlyMovesTheListCursor() {
        // An empty playlist set straight into the service makes it hold a list other than the
        // screen's; next then only moves the screen's cursor from 0 to 1, and nothing plays.
        service.setPlaylist(new Playlist.Builder(app).build());
        click(R.id.next);
        assertNull(playing());

        // play hands the screen's playlist over, at the cursor that next moved
        click(R.id.play);
        assertEquals("tone_middle.wav", playing());
    }

    @Test
    public void repeatIndicatorCyclesThroughTheModesWithAToast() {
        // Each tap moves the mode one step, from off to one track, to all tracks and back to off,
        // with a toast naming the new mode.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSoundThatCannotPlayShowsTheErrorInTheTrackTitle() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
                // The error fires 10 ms into playback; idling 100 ms below goes past that point,
                // so the screen has handled it before the title is read.
                info.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                return info;
            }
        });
        row(2).performClick();
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(playing());
        assertEquals(app.getString(R.string.audio_error_unable_to_play, "High tone"),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void optionsMenuStopsShowsTheCurrentTrackAndKeepsTheRepeatMode() {
        row(0).performClick();
        deliver();
        // Items come from a freshly prepared menu, so the selection carries the same ids the
        // screen builds.
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
        deliver();
        assertTrue(service.isStopped());

        // After stopping, asking for the current track is expected to show the toast instead of
        // moving the list.
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Repeat is off on this fresh screen; choosing all tracks must both check that item and
        // write the enum name under REPEAT_MODE in the preferences file named for
        // SoundBoardActivity.
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals("ALL_TRACKS", app.getSharedPreferences(
                "com.mivorio.dev230101.app214346.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void contextMenuSetsASoundThroughTheSettingsAndStoragePermissions() {
        // Storage is mounted so the flow can reach the storage permission, while WRITE_SETTINGS
        // starts out refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        // Drains the starts queued so far, so the assertNull further down sees only starts made by
        // the permission flow.
        deliver();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(0).createContextMenu(menu);
        // With the default phone setup the row offers three context items.
        assertEquals(3, menu.size());

        // The second item is chosen; the service start at the end is expected to carry ringtone
        // type 2 and the first sound's file.
        activity.onContextItemSelected(menu.getItem(1));
        AlertDialog settingsDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog is expected to open the system page for changing settings, started
        // for a result.
        settingsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The grant is set before the result returns, so the screen sees it on return and goes on
        // to request the storage permission.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // No SetRingtoneService start yet, because the storage permission is still pending.
        assertNull(shadowOf(app).getNextStartedService());

        // The grant is recorded before onRequestPermissionsResult is called directly with request
        // code 2; only after that is the service start expected.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(2, set.getIntExtra("com.mivorio.dev230101.app214346.SetRingtoneService.RINGTONE_TYPE", 0));
        AudioItem item = set.getParcelableExtra("com.mivorio.dev230101.app214346.SetRingtoneService.AUDIO_ITEM");
        assertEquals("tone_low.wav", item.uri);
    }

    @Test
    public void withoutAPhoneRadioNoRingtoneIsOffered() {
        // With no phone radio, the row is expected to offer only the notification and alarm items.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(0).createContextMenu(menu);
        assertEquals(2, menu.size());
        assertEquals("Set as notification sound", menu.getItem(0).getTitle().toString());
        assertEquals("Set as alarm sound", menu.getItem(1).getTitle().toString());
    }

    @Test
    public void leavingTheScreenStopsTheSoundButARotationDoesNot() {
        row(0).performClick();
        deliver();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // A rotation followed by recreate is a configuration change, after which the sound is
        // expected to keep playing.
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        deliver();
        assertEquals("tone_low.wav", playing());

        // Pausing and stopping without recreating means leaving the screen, which is expected to
        // stop the service's playback.
        controller.pause().stop();
        deliver();
        assertTrue(service.isStopped());
    }
}
