/*
 * Hosts the Capacitor web app and connects it to native medication alarms by exposing a JavaScript
 * object named MedNativeAlarm on the bridge WebView and letting the activity show over the lock
 * screen. The lifecycle callbacks onCreate, onStart, onNewIntent and onResume each retry the
 * injection, because the WebView may not exist yet, and a flag keeps the interface from being
 * registered again once that succeeds. Alarm state is shared through the "MedNativePrefs"
 * SharedPreferences under the keys bg_alarms_enabled, scheduled_alarms_json,
 * active_triggered_alarm and persistent_device_id. When the activity stops or is destroyed it
 * reschedules the saved alarms through AlarmReceiver. On resume, or on a launch from an alarm, it
 * asks the page to check for a fired alarm after a short delay.
 */
package com.lorvaria.medalarma;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Subclasses BridgeActivity, so Capacitor builds the bridge and its WebView during super.onCreate,
 * and every getBridge() call below depends on that.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Becomes true only once the JavaScript interface and chrome client are both installed, so
     * repeated lifecycle calls reapply the WebView settings but do not register MedNativeAlarm or
     * replace the chrome client again.
     */
    private boolean bridgeAttached = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come first because attachNativeAlarmBridge needs the bridge that super.onCreate
        // creates; if the WebView is still null, the injection is skipped and onStart tries again.
        super.onCreate(savedInstanceState);

        // Permitir que la app aparezca por encima de la pantalla de bloqueo
        enableLockScreenSuperimposition();

        // Inyectamos el puente nativo inmediatamente después de crear la actividad de Capacitor
        attachNativeAlarmBridge();

        // Verificar si la actividad se inició desde una alarma nativa
        handleAlarmIntent(getIntent());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reintentar la inyección por si el WebView no estaba listo en onCreate
        attachNativeAlarmBridge();
    }

    /**
     * WebView settings are applied on every call, while the interface and chrome client are
     * installed once. Any exception is swallowed so a lifecycle callback never fails here, and
     * bridgeAttached stays false so the next callback retries.
     */
    private void attachNativeAlarmBridge() {
        try {
            // Intentar obtener el bridge de Capacitor de manera segura
            if (getBridge() != null && getBridge().getWebView() != null) {
                android.webkit.WebView webView = getBridge().getWebView();

                // Habilitar reproducción multimedia sin gesto del usuario
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                
                // Habilitar la geolocalización HTML5
                webView.getSettings().setGeolocationEnabled(true);

                // Evitar múltiples inyecciones de la interfaz JS en el mismo WebView
                if (!bridgeAttached) {
                    // Inyectar el puente nativo con el nombre MedNativeAlarm
                    webView.addJavascriptInterface(new NativeAlarmBridge(), "MedNativeAlarm");
                    
                    // Configurar ChromeClient para autorizar el GPS solicitado por window.navigator.geolocation,
                    // sobre el del bridge para conservar lo demás que este gestiona
                    webView.setWebChromeClient(new com.getcapacitor.BridgeWebChromeClient(getBridge()) {
                        // Grants location to every requesting origin without showing a prompt;
                        // invoke(origin, true, false) allows access but does not retain the
                        // decision, so the WebView asks this method again on the next request.
                        @Override
                        public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
                            callback.invoke(origin, true, false);
                        }
                    });

                    // Set only after both calls have returned; if either throws, the catch leaves
                    // it false and a later callback repeats the whole injection.
                    bridgeAttached = true;
                }
            }
        } catch (Exception e) {
            // Ignorar si el bridge de Capacitor todavía no está listo
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see this launch rather than the
        // one that first created the activity.
        setIntent(intent);
        
        // Re-inyectamos el puente al recibir un nuevo intent
        enableLockScreenSuperimposition();
        attachNativeAlarmBridge();
        // An activity that is already running receives a new launch here instead of in onCreate,
        // so an alarm that reopens it is handled at this point.
        handleAlarmIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Re-inyectamos el puente nativo por si Capacitor recreó el WebView interno mientras estaba en segundo plano
        enableLockScreenSuperimposition();
        // Runs on every return to the foreground, so together with onCreate one alarm launch can
        // trigger two page checks; getAndClearTriggeredAlarm removes the stored alarm, so the
        // second check gets "".
        attachNativeAlarmBridge();
        
        // Avisar al WebView para que compruebe si hay una alarma nativa disparada
        notifyWebViewOfTriggeredAlarm();
    }

    @Override
    public void onStop() {
        try {
            // Re-registers alarms from the saved JSON as the activity leaves the foreground. A
            // missing bg_alarms_enabled key counts as true, so only an explicit cancelAllAlarms
            // stops this; empty or absent JSON is skipped. Exceptions are ignored so super.onStop
            // is always reached, which Android requires.
            android.content.SharedPreferences prefs = getSharedPreferences("MedNativePrefs", android.content.Context.MODE_PRIVATE);
            boolean bgEnabled = prefs.getBoolean("bg_alarms_enabled", true);
            String savedJson = prefs.getString("scheduled_alarms_json", "");
            if (bgEnabled && savedJson != null && !savedJson.isEmpty()) {
                AlarmReceiver.scheduleAlarmsFromJson(getApplicationContext(), savedJson);
            }
        } catch (Exception ignored) {}
        super.onStop();
    }

    @Override
    public void onDestroy() {
        try {
            // Repeats the onStop rescheduling with the same keys and defaults; any change to that
            // logic has to be made in both places.
            android.content.SharedPreferences prefs = getSharedPreferences("MedNativePrefs", android.content.Context.MODE_PRIVATE);
            boolean bgEnabled = prefs.getBoolean("bg_alarms_enabled", true);
            String savedJson = prefs.getString("scheduled_alarms_json", "");
            if (bgEnabled && savedJson != null && !savedJson.isEmpty()) {
                AlarmReceiver.scheduleAlarmsFromJson(getApplicationContext(), savedJson);
            }
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    private void enableLockScreenSuperimposition() {
        try {
            // On API 27 and later the activity-level calls show it over the keyguard and wake the
            // screen, and requestDismissKeyguard with a null callback asks the system to dismiss
            // the keyguard. The window flags that follow are added on every version, so newer
            // devices get both mechanisms.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);

                android.app.KeyguardManager km = (android.app.KeyguardManager) getSystemService(android.content.Context.KEYGUARD_SERVICE);
                if (km != null) {
                    km.requestDismissKeyguard(this, null);
                }
            }

            // Mantener la pantalla encendida y la vista visible sobre la pantalla de bloqueo
            getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        } catch (Exception ignored) {}
    }

    /**
     * Reacts only to intents carrying from_native_alarm set to true; a null intent or a missing
     * extra falls back to false and does nothing.
     */
    private void handleAlarmIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("from_native_alarm", false)) {
            notifyWebViewOfTriggeredAlarm();
        }
    }

    /**
     * Posting to the WebView runs the script on its UI thread 400 ms later. The script checks that
     * window.checkNativeTriggeredAlarm exists first, so if the page has not defined it yet the
     * call does nothing.
     */
    private void notifyWebViewOfTriggeredAlarm() {
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().postDelayed(() -> {
                    try {
                        // The bridge is fetched again inside the delayed task, and any failure at
                        // that point is ignored.
                        getBridge().getWebView().evaluateJavascript(
                                "if(window.checkNativeTriggeredAlarm){window.checkNativeTriggeredAlarm();}",
                                null
                        );
                    } catch (Exception ignored) {}
                }, 400);
            }
        } catch (Exception ignored) {}
    }

    /**
     * An inner, non-static class, so its methods can use the activity's preferences, content
     * resolver and system services. WebView calls these methods on a background thread, not the UI
     * thread.
     */
    public class NativeAlarmBridge {

        @JavascriptInterface
        public void scheduleAlarms(String jsonStr) {
            // Hands the JSON to AlarmReceiver unchanged; bg_alarms_enabled is left as it is, so
            // onStop and onDestroy keep following the last value written by cancelAllAlarms.
            AlarmReceiver.scheduleAlarmsFromJson(getApplicationContext(), jsonStr);
        }

        @JavascriptInterface
        public void cancelAllAlarms() {
            android.content.SharedPreferences prefs = getSharedPreferences("MedNativePrefs", android.content.Context.MODE_PRIVATE);
            // The flag is written before cancelling so the next onStop or onDestroy does not
            // restore the cancelled alarms from scheduled_alarms_json; apply updates the in-memory
            // value at once and writes to disk later.
            prefs.edit().putBoolean("bg_alarms_enabled", false).apply();
            
            AlarmReceiver.cancelAllAlarms(getApplicationContext());
        }

        @JavascriptInterface
        public void startAlarmNow(String medId, String medName, String medDosage, String medTime, String medInstructions) {
            // Null arguments become defaults ("0", "Medicamento" or ""). The service is started as
            // a foreground service, and if that call throws, a plain startService is tried; if
            // that also throws, nothing happens.
            Intent serviceIntent = new Intent(getApplicationContext(), AlarmSoundService.class);
            serviceIntent.putExtra("med_id", medId != null ? medId : "0");
            serviceIntent.putExtra("med_name", medName != null ? medName : "Medicamento");
            serviceIntent.putExtra("med_dosage", medDosage != null ? medDosage : "");
            serviceIntent.putExtra("med_time", medTime != null ? medTime : "");
            serviceIntent.putExtra("med_instructions", medInstructions != null ? medInstructions : "");

            try {
                ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
            } catch (Exception e) {
                try {
                    getApplicationContext().startService(serviceIntent);
                } catch (Exception ignored) {
                }
            }
        }

        @JavascriptInterface
        public void stopAlarmNow() {
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("MedNativePrefs", android.content.Context.MODE_PRIVATE);
                // The pending fired alarm is removed first so a later page check does not show it
                // again. The service is stopped by sending it the stop action, and if starting
                // that intent throws, stopService is called directly.
                prefs.edit().remove("active_triggered_alarm").apply();

                Intent stopIntent = new Intent(getApplicationContext(), AlarmSoundService.class);
                stopIntent.setAction("com.lorvaria.medalarma.ACTION_STOP_ALARM");
                getApplicationContext().startService(stopIntent);
            } catch (Exception e) {
                try {
                    getApplicationContext().stopService(new Intent(getApplicationContext(), AlarmSoundService.class));
                } catch (Exception ignored) {}
            }
        }

        @JavascriptInterface
        public void scheduleSnooze(String medId, String medName, String medDosage, String medTime, int minutes) {
            // Converts minutes to milliseconds from now; for example, 10 minutes adds 10 * 60 *
            // 1000 = 600,000 ms.
            long triggerAt = System.currentTimeMillis() + minutes * 60 * 1000L;
            // Gives a request code from SNOOZE_FIRST_CODE to SNOOZE_FIRST_CODE + 999, taken from
            // the last three digits of the current time in milliseconds; a clock ending in 347
            // gives SNOOZE_FIRST_CODE + 347.
            int snoozeReqCode = (int) (System.currentTimeMillis() % 1000) + AlarmReceiver.SNOOZE_FIRST_CODE;
            AlarmReceiver.scheduleSingleExactAlarm(
                getApplicationContext(),
                snoozeReqCode,
                triggerAt,
                medId,
                medName,
                medDosage,
                medTime,
                "Alarma pospuesta (" + minutes + " min)",
                false
            );
        }

        /**
         * Resolves the ID in a fixed order: a stored value always wins; otherwise a page ID
         * starting with "DEV-" is adopted and stored; otherwise one is derived from ANDROID_ID or
         * drawn at random and stored. On any exception it returns the page ID, or "DEV-1001" if
         * that is empty, and stores nothing.
         */
        @JavascriptInterface
        public String getPersistentDeviceId(String currentJsId) {
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("MedNativePrefs", android.content.Context.MODE_PRIVATE);
                String savedNativeId = prefs.getString("persistent_device_id", "");
                
                if (savedNativeId != null && !savedNativeId.isEmpty()) {
                    return savedNativeId;
                }
                
                // Si la web manda un ID ya formateado, lo respetamos
                if (currentJsId != null && !currentJsId.isEmpty() && currentJsId.startsWith("DEV-")) {
                    prefs.edit().putString("persistent_device_id", currentJsId).apply();
                    return currentJsId;
                }
                
                // Generar un ID determinista de 4 dígitos a partir del Android ID (aleatorio si no está disponible)
                String androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                String hwId;
                // A null ANDROID_ID, or one shorter than four characters, takes the random branch,
                // whose value cannot be rebuilt, so it lasts only as long as the stored
                // preference.
                if (androidId != null && androidId.length() >= 4) {
                    // The remainder is taken before Math.abs, which stays negative for
                    // Integer.MIN_VALUE.
                    int hash = Math.abs(androidId.hashCode() % 9000);
                    // Maps the Android ID hash to 1000–9999. For example, hash code 123456 gives
                    // 123456 % 9000 = 6456, plus 1000, so "DEV-7456".
                    // The same Android ID yields the same code again if the stored value is lost.
                    int fourDigits = hash + 1000;
                    hwId = "DEV-" + fourDigits;
                } else {
                    // Math.random() * 9000 lies in [0, 9000), so the cast gives 0 to 8999 and the
                    // result is 1000 to 9999.
                    int rand = (int)(Math.random() * 9000) + 1000;
                    hwId = "DEV-" + rand;
                }
                
                prefs.edit().putString("persistent_device_id", hwId).apply();
                return hwId;
            } catch (Exception e) {
                return currentJsId != null && !currentJsId.isEmpty() ? currentJsId : "DEV-1001";
            }
        }

        @JavascriptInterface
        public String getAndClearTriggeredAlarm() {
            android.content.SharedPreferences prefs = getSharedPreferences("MedNativePrefs", android.content.Context.MODE_PRIVATE);
            String json = prefs.getString("active_triggered_alarm", "");
            if (json != null && !json.isEmpty()) {
                prefs.edit().remove("active_triggered_alarm").apply();
                return json;
            }
            return "";
        }

        @JavascriptInterface
        public boolean hasOverlayPermission() {
            // Before API 23 there is no runtime overlay check, so the method reports the
            // permission as present.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                return android.provider.Settings.canDrawOverlays(getApplicationContext());
            }
            return true;
        }

        @JavascriptInterface
        public boolean isIgnoringBatteryOptimizations() {
            // Before API 23, or if PowerManager is unavailable, the method returns true, so
            // callers treat the app as exempt.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                android.os.PowerManager pm = (android.os.PowerManager) getSystemService(android.content.Context.POWER_SERVICE);
                if (pm != null) {
                    return pm.isIgnoringBatteryOptimizations(getPackageName());
                }
            }
            return true;
        }

        @JavascriptInterface
        public void requestLocationPermission() {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Requests fine and coarse location only while fine location is not granted;
                    // 701 is the request code that the permission result carries back to this
                    // activity.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION
                        }, 701);
                    }
                }
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void requestLockScreenAndBatteryPermissions() {
            try {
                // Opens the battery-optimization screen and the overlay-permission screen when
                // each is missing; if both are missing, both are started in one call, with the
                // overlay screen started second. FLAG_ACTIVITY_NEW_TASK is set on each intent.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // 1) Solicitar desactivar optimización de batería
                    android.os.PowerManager pm = (android.os.PowerManager) getSystemService(android.content.Context.POWER_SERVICE);
                    if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                        android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    // 2) Solicitar permiso de superponer la app sobre otras (Overlay)
                    if (!android.provider.Settings.canDrawOverlays(getApplicationContext())) {
                        android.content.Intent intent = new android.content.Intent(
                                android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                android.net.Uri.parse("package:" + getPackageName())
                        );
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public String saveBase64PngToDownloads(String base64Data, String fileName) {
            try {
                if (base64Data == null || base64Data.isEmpty()) {
                    return "ERR:EMPTY";
                }
                
                // Remover cabecera opcional de Data URL (data:image/png;base64,)
                String cleanBase64 = base64Data;
                // Drops everything up to the first comma, so "data:image/png;base64,iVBOR..."
                // becomes "iVBOR..."; input without a comma is decoded as it is, and malformed
                // Base64 throws into the outer catch.
                if (cleanBase64.contains(",")) {
                    cleanBase64 = cleanBase64.substring(cleanBase64.indexOf(",") + 1);
                }
                
                byte[] imageBytes = android.util.Base64.decode(cleanBase64, android.util.Base64.DEFAULT);
                
                // With no name given, a timestamped default is used. The ".png" check ignores
                // case, so "label.PNG" is kept and "label" becomes "label.png".
                String safeName = (fileName != null && !fileName.isEmpty()) ? fileName : ("Etiqueta_QR_" + System.currentTimeMillis() + ".png");
                if (!safeName.toLowerCase().endsWith(".png")) {
                    safeName += ".png";
                }
                // Conservar solo el nombre del archivo, sin componentes de directorio
                safeName = new java.io.File(safeName).getName();
                
                android.content.ContentResolver resolver = getContentResolver();
                boolean savedInPictures = false;
                
                // On API 29 and later, two independent MediaStore copies are written; each block
                // catches its own errors, and only a completed write to Pictures sets
                // savedInPictures, which chooses the toast text.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // 1) Guardar en Pictures (Galería)
                    try {
                        android.content.ContentValues picValues = new android.content.ContentValues();
                        picValues.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, safeName);
                        picValues.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png");
                        picValues.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES + "/MedAlarma");
                        
                        android.net.Uri picUri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picValues);
                        if (picUri != null) {
                            try (java.io.OutputStream os = resolver.openOutputStream(picUri)) {
                                if (os != null) {
                                    os.write(imageBytes);
                                    os.flush();
                                    savedInPictures = true;
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                    
                    // 2) Guardar en Descargas
                    try {
                        android.content.ContentValues dlValues = new android.content.ContentValues();
                        dlValues.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, safeName);
                        dlValues.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png");
                        dlValues.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
                        
                        android.net.Uri dlUri = resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, dlValues);
                        if (dlUri != null) {
                            try (java.io.OutputStream os = resolver.openOutputStream(dlUri)) {
                                if (os != null) {
                                    os.write(imageBytes);
                                    os.flush();
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                    
                } else {
                    // Android 9 o inferior
                    java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
                    // Falls back to the app-specific Downloads folder when the public folder is
                    // null or cannot be created.
                    if (dir == null || (!dir.exists() && !dir.mkdirs())) {
                        dir = getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
                    }
                    java.io.File outFile = new java.io.File(dir, safeName);
                    String dirPath = dir.getCanonicalPath();
                    // The canonical path must lie directly under the target folder, otherwise the
                    // method returns "ERR:INVALID_NAME" without writing.
                    if (!outFile.getCanonicalPath().startsWith(dirPath + java.io.File.separator)) {
                        return "ERR:INVALID_NAME";
                    }
                    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(outFile)) {
                        fos.write(imageBytes);
                        fos.flush();
                    }
                }
                
                final String finalName = safeName;
                final boolean inGallery = savedInPictures;
                // The toast is posted to the UI thread because this method runs on the WebView's
                // background thread.
                runOnUiThread(() -> {
                    android.widget.Toast.makeText(getApplicationContext(), 
                        inGallery ? "✅ Etiqueta QR guardada en Galería (MedAlarma) y Descargas: " + finalName 
                                  : "✅ Etiqueta QR guardada en Descargas: " + finalName, 
                        android.widget.Toast.LENGTH_LONG).show();
                });
                
                return "OK:" + safeName;
            } catch (Exception e) {
                return "ERR:" + e.getMessage();
            }
        }
    }
}
