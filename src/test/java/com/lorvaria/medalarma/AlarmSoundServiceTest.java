/*
 * Robolectric tests of the ringing service. The bridge starts the service, the test runs the
 * recorded start intent through a ServiceController, and a shadow MediaPlayer plays the sound.
 * setUp gives the shadow player media for the raw alarm URI and records every player created, so
 * the tests can count players and check their state.
 */
package com.lorvaria.medalarma;

import static com.lorvaria.medalarma.MainActivityTest.bridgeOf;
import static com.lorvaria.medalarma.MainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmSoundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity.NativeAlarmBridge bridge;

    @Before
    public void setUp() {
        // Registers media under the same URI that startPlayer builds, 1000 ms long with no
        // preparation delay, so prepare and start succeed.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every MediaPlayer the service constructs is added here, so the list's size counts the
        // runs of startPlayer.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        bridge = bridgeOf(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void startAlarmNowRingsInTheForegroundWithOnePlayer() {
        bridge.startAlarmNow("7", "Amoxicilina", "500 mg", "08:00", "Con agua");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmSoundService.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("med_id"));
        assertEquals("Con agua", started.getStringExtra("med_instructions"));

        // The service is built with the very intent the bridge sent, so the notification shows
        // what the page passed.
        ServiceController<AlarmSoundService> controller =
                Robolectric.buildService(AlarmSoundService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Amoxicilina", notification.extras.getString(Notification.EXTRA_TITLE));
        // Dosage, time and instructions are joined by single spaces.
        assertEquals("500 mg 08:00 Con agua", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, players.size());
        assertTrue(players.get(0).isLooping());
        assertTrue(players.get(0).isPlaying());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(players.get(0)).getAudioAttributes().getUsage());

        // A second start while the alarm rings keeps the one player.
        controller.startCommand(0, 2);
        assertEquals(1, players.size());

        // Null arguments reach the service as defaults: "0", "Medicamento" and empty strings.
        bridge.startAlarmNow(null, null, null, null, null);
        Intent defaults = shadowOf(app).getNextStartedService();
        assertEquals("0", defaults.getStringExtra("med_id"));
        assertEquals("Medicamento", defaults.getStringExtra("med_name"));
        assertEquals("", defaults.getStringExtra("med_dosage"));
    }

    @Test
    public void stopAlarmNowStopsThePlayerAndTheService() {
        // A pending triggered alarm, which stopping must clear.
        prefs(app).edit().putString("active_triggered_alarm", "{\"id\":\"7\"}").commit();
        bridge.startAlarmNow("7", "Amoxicilina", "500 mg", "08:00", "Con agua");
        ServiceController<AlarmSoundService> controller = Robolectric.buildService(
                AlarmSoundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        bridge.stopAlarmNow();
        assertNull(prefs(app).getString("active_triggered_alarm", null));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.lorvaria.medalarma.ACTION_STOP_ALARM", stop.getAction());

        // The stop intent sent to the running service releases the player, leaving it in END, and
        // takes the service out of the foreground before it stops itself.
        controller.withIntent(stop).startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
