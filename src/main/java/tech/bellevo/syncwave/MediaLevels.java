/*
 * Maps one 0 to MAX_UI volume slider onto two controls. Up to 100, the slider is the Android music
 * stream volume as a percent, with the app volume left at 1.0. Above 100, the system stream is
 * pinned at maximum and the excess becomes an app volume of ui/100. For the local device this
 * drives the AudioManager and the session engine, while for another device in the room it only
 * sends a volume patch through the session. bindSeekBar reads the current level, shows it, and
 * wires a listener that writes changes back.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaLevels {
    /**
     * 150 allows an app volume of up to 1.5 on top of full system volume.
     */
    static final int MAX_UI = 150;

    private MediaLevels() {
    }

    public static AudioManager am(Context ctx) {
        return (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    public static int systemMax(Context ctx) {
        AudioManager am = am(ctx);
        if (am == null) {
            // This is the fallback when there is no AudioManager; the Math.max below keeps the
            // result at least 1, so the percent math in combinedUi never divides by zero.
            return 15;
        }
        return Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    public static int systemNow(Context ctx) {
        AudioManager am = am(ctx);
        if (am == null) {
            return 0;
        }
        return am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static void setSystemPercent(Context ctx, int pct) {
        AudioManager am = am(ctx);
        if (am == null) {
            return;
        }
        int max = systemMax(ctx);
        // The percent is clamped to 0..100 and then scaled to the stream's index range, so 60% of
        // a maximum of 15 is round(9.0) = 9.
        int idx = Math.round(Math.max(0, Math.min(100, pct)) / 100f * max);
        try {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, idx, 0);
        } catch (Exception ignored) {
        }
    }

    public static int combinedUi(Context ctx, double engineVol) {
        int sys = Math.round(systemNow(ctx) * 100f / systemMax(ctx));
        // A small tolerance keeps a stored 1.0 with rounding noise from counting as boost.
        // Example: an engine volume of 1.25 gives 125, while 1.0 with system index 9 of 15 gives
        // 60.
        if (engineVol > 1.001) {
            return Math.min(MAX_UI, (int) Math.round(engineVol * 100d));
        }
        return Math.max(0, Math.min(100, sys));
    }

    /**
     * Used for other devices, where only the app volume is known: 0.8 gives 80, and anything above
     * 1.5 clamps to 150.
     */
    public static int remoteUi(double vol) {
        return Math.max(0, Math.min(MAX_UI, (int) Math.round(vol * 100d)));
    }

    public static String labelText(int ui) {
        if (ui <= 100) {
            return JsFormat.wrap(ui, "Media level ", "%");
        }
        return JsFormat.wrap(ui, "Media max \u00b7 App boost ", "%");
    }

    public static void applyCombined(Context ctx, RoomSession session, String playback, int ui, TextView label) {
        ui = Math.min(MAX_UI, ui);
        ui = Math.max(0, ui);
        if (label != null) {
            label.setText(labelText(ui));
        }
        // Self means the session's own device is the playback target, so session.deviceId must be
        // non-null whenever session is.
        boolean isSelf = session != null && session.deviceId.equals(playback);
        if (ui <= 100) {
            if (isSelf) {
                setSystemPercent(ctx, ui);
            }
            if (session != null) {
                try {
                    // At or below 100, the app volume is reset to 1.0 so an earlier boost does not
                    // linger, and the system level only changes for the local device.
                    session.patchDevice(playback, new JSONObject().put("volume", 1d));
                } catch (Exception ignored) {
                }
            }
        } else {
            if (isSelf) {
                setSystemPercent(ctx, 100);
            }
            if (session != null) {
                try {
                    // Example: a ui of 120 pins the system at 100% and sends volume 1.2.
                    session.patchDevice(playback, new JSONObject().put("volume", ui / 100d));
                } catch (Exception ignored) {
                }
            }
        }
        // Only the local device's engine is stepped, while a remote device only receives the
        // patch.
        if (isSelf && session != null && session.engine != null) {
            session.engine.step();
        }
    }

    public static void bindSeekBar(final Context ctx, final RoomSession session, final String playbackDeviceId,
                                   boolean enabled, final SeekBar bar, final TextView val) {
        bindSeekBar(ctx, session, playbackDeviceId, enabled, bar, val, null);
    }

    public static void bindSeekBar(final Context ctx, final RoomSession session, final String playbackDeviceId,
                                   boolean enabled, final SeekBar bar, final TextView val, final Runnable onInteract) {
        // Defaults to 1.0 when there is no session or when the device is not found in
        // session.devices().
        double engineVol = 1d;
        if (session != null) {
            if (session.deviceId.equals(playbackDeviceId)) {
                engineVol = session.volume;
            } else {
                JSONArray devices = session.devices();
                JSONObject d = null;
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject o = devices.optJSONObject(i);
                    // playbackDeviceId must be non-null on this path, because equals is called on
                    // it.
                    if (o != null && playbackDeviceId.equals(o.optString("id"))) {
                        d = o;
                        break;
                    }
                }
                if (d != null) {
                    engineVol = d.optDouble("volume", 1d);
                }
            }
        }
        boolean isSelf = session != null && session.deviceId.equals(playbackDeviceId);
        // The local device shows its system level or boost, while a remote device shows only its
        // app volume.
        int ui = isSelf ? combinedUi(ctx, engineVol) : remoteUi(engineVol);
        bar.setMax(MAX_UI);
        bar.setProgress(ui);
        val.setText(isSelf ? labelText(ui) : JsFormat.wrap(ui, "App volume ", "%"));
        bar.setEnabled(enabled);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int ui2, boolean fromUser) {
                // Only user drags act here, so the setProgress call above writes nothing back.
                if (fromUser) {
                    val.setText(isSelf ? labelText(ui2) : JsFormat.wrap(ui2, "App volume ", "%"));
                    if (onInteract != null) {
                        onInteract.run();
                    }
                    // While dragging, the local device updates its system volume and
                    // session.volume directly; remote devices only update their label until the
                    // touch ends, so each drag sends one patch.
                    if (isSelf && session != null) {
                        if (ui2 <= 100) {
                            setSystemPercent(ctx, ui2);
                            session.volume = 1d;
                        } else {
                            setSystemPercent(ctx, 100);
                            session.volume = ui2 / 100d;
                        }
                        if (session.engine != null) {
                            session.engine.step();
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                if (onInteract != null) {
                    onInteract.run();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                if (isSelf) {
                    // applyCombined repeats the local writes and also sends the final level
                    // through session.patchDevice.
                    applyCombined(ctx, session, playbackDeviceId, sb.getProgress(), val);
                } else if (session != null) {
                    try {
                        session.patchDevice(playbackDeviceId,
                                new JSONObject().put("volume", sb.getProgress() / 100d));
                    } catch (Exception ignored) {
                    }
                    val.setText("App volume " + sb.getProgress() + "%");
                }
            }
        });
    }

}
