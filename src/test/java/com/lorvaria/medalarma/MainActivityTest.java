/*
 * Robolectric tests of MainActivity and the JavaScript bridge it registers on its WebView under
 * the name MedNativeAlarm. Each test builds the activity, gets the bridge with bridgeOf and calls
 * it as the page would. It then checks the effect through shadows: window flags, saved
 * preferences, permission requests, started settings screens and MediaStore inserts. The static
 * helpers bridgeOf and prefs are shared with the alarm and sound tests in this package.
 */
package com.lorvaria.medalarma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeWebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The object that MainActivity registered on its WebView, as the page sees it. */
    static MainActivity.NativeAlarmBridge bridgeOf(MainActivity activity) {
        return (MainActivity.NativeAlarmBridge) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("MedNativeAlarm");
    }

    /**
     * The same MedNativePrefs file that AlarmReceiver reads and writes.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("MedNativePrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void startsOnWebViewWithTheNativeBridge() {
        // An alarm opens the app over a locked screen.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class))
                .setKeyguardLocked(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        Object bridge = bridgeOf(activity);
        assertNotNull(bridge);
        // The WebView itself is the content view.
        assertSame(webView, shadowOf(activity).getContentView());
        // Audio may start from script without a user tap.
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());

        // The chrome client is Capacitor's BridgeWebChromeClient, and the next lines show it
        // granting geolocation to a page origin.
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof BridgeWebChromeClient);
        AtomicBoolean granted = new AtomicBoolean();
        // The prompt is answered through a lambda, and granted is set only for allow without
        // retain.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                "https://app.local", (origin, allow, retain) -> granted.set(allow && !retain));
        assertTrue(granted.get());

        // Both the window flags and the setShowWhenLocked call are checked.
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue(shadowOf(activity).getShowWhenLocked());

        // After a full restart and a new intent, the same bridge object is still registered.
        controller.pause().stop().restart().start().resume().newIntent(new Intent());
        assertSame(bridge, bridgeOf(activity));
    }

    @Test
    public void persistentDeviceIdPrefersStoredThenPageThenAndroidId() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.NativeAlarmBridge bridge = bridgeOf(activity);

        // The first ID given is stored, and later page values are ignored, even well-formed ones.
        assertEquals("DEV-4321", bridge.getPersistentDeviceId("DEV-4321"));
        assertEquals("DEV-4321", bridge.getPersistentDeviceId("DEV-9999"));

        prefs(activity).edit().clear().commit();
        // With nothing stored, an empty page value falls back to an ID derived from ANDROID_ID and
        // saved at once: DEV- and four digits from 1000 to 9999.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String derived = bridge.getPersistentDeviceId("");
        assertTrue(derived, derived.matches("DEV-[1-9][0-9]{3}"));
        assertEquals(derived, prefs(activity).getString("persistent_device_id", null));
        prefs(activity).edit().clear().commit();
        // The page value "ABC" is not taken, and the same ANDROID_ID yields the same ID again.
        assertEquals(derived, bridge.getPersistentDeviceId("ABC"));

        prefs(activity).edit().clear().commit();
        // "polygenelubricants".hashCode() is Integer.MIN_VALUE, whose Math.abs stays negative.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "polygenelubricants");
        // A null page value also falls back to derivation, and the result stays in range even for
        // that hash.
        String fromMostNegativeHash = bridge.getPersistentDeviceId(null);
        assertTrue(fromMostNegativeHash, fromMostNegativeHash.matches("DEV-[1-9][0-9]{3}"));
    }

    @Test
    public void triggeredAlarmIsReturnedOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String alarm = "{\"id\":\"1\",\"name\":\"Ibuprofeno\"}";
        prefs(activity).edit().putString("active_triggered_alarm", alarm).commit();
        // The first read returns the stored JSON and clears it, so the second gets an empty
        // string.
        assertEquals(alarm, bridgeOf(activity).getAndClearTriggeredAlarm());
        assertEquals("", bridgeOf(activity).getAndClearTriggeredAlarm());
    }

    @Test
    public void permissionStateFollowsTheSystem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.NativeAlarmBridge bridge = bridgeOf(activity);
        PowerManager power = activity.getSystemService(PowerManager.class);

        // Both answers are read from the system at each call, so they follow the shadowed
        // settings.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), false);
        assertFalse(bridge.hasOverlayPermission());
        assertFalse(bridge.isIgnoringBatteryOptimizations());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertTrue(bridge.hasOverlayPermission());
        assertTrue(bridge.isIgnoringBatteryOptimizations());
    }

    @Test
    public void locationPermissionIsAskedOnlyWhenMissing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridgeOf(activity).requestLocationPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Fine location is asked first, then coarse, under request code 701.
        assertEquals(701, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[1]);

        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fine location alone counts as granted, so no request is made.
        shadowOf(granted.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        bridgeOf(granted).requestLocationPermission();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void lockScreenAndBatteryRequestOpensOnlyTheMissingScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PowerManager power = activity.getSystemService(PowerManager.class);
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), false);
        bridgeOf(activity).requestLockScreenAndBatteryPermissions();

        Set<String> opened = new HashSet<>();
        // Drains every started activity into a set, so the check ignores the order they were
        // opened in.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Each settings screen is opened for this app's package URI.
            assertEquals("package:com.lorvaria.medalarma", intent.getDataString());
            opened.add(intent.getAction());
        }
        assertEquals(new HashSet<>(Arrays.asList(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION)), opened);

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        // With both already granted, nothing is opened.
        bridgeOf(activity).requestLockScreenAndBatteryPermissions();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
    @Test
    public void savesPngToPicturesAndDownloads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Inserts then get IDs 1 and 2, which match the URIs whose output streams are registered
        // below.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream pictures = new ByteArrayOutputStream();
        ByteArrayOutputStream downloads = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), pictures);
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/2"), downloads);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

        // The data URL prefix never reaches the written bytes, and only the last path segment of
        // the label is kept, giving label.png.
        String result = bridgeOf(activity).saveBase64PngToDownloads(
                "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "a/b/label");

        assertEquals("OK:label.png", result);
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // One copy goes to Pictures/MedAlarma and one to Download, with the same name and MIME
        // type.
        assertEquals(2, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("Pictures/MedAlarma", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, inserts.get(1).getUri());
        assertEquals("Download", inserts.get(1).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        for (ShadowContentResolver.InsertStatement insert : inserts) {
            assertEquals("label.png", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals("image/png", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        }
        // Both streams receive exactly the decoded bytes.
        assertArrayEquals(png, pictures.toByteArray());
        assertArrayEquals(png, downloads.toByteArray());
        // The toast names the saved file.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("label.png"));

        // Empty input gives ERR:EMPTY, and undecodable base64 returns an ERR: string instead of
        // throwing.
        assertEquals("ERR:EMPTY", bridgeOf(activity).saveBase64PngToDownloads("", "x"));
        assertTrue(bridgeOf(activity).saveBase64PngToDownloads("data:image/png;base64,A", "x").startsWith("ERR:"));
    }
}
