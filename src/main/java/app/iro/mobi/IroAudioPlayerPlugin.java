/*
 * Bridges JavaScript calls to a separately running audio playback service and relays that
 * service's events back to JavaScript. load asks Android to bind the service, and the binding
 * arrives later through the connection callback, which stores the service reference and installs a
 * listener that turns service callbacks into "stateChanged", "trackChanged" and "playbackError"
 * events. The audioService and isBound fields are shared by that callback and every plugin method.
 * Most methods reject when the service is not yet available, while setPlaylist instead starts the
 * service and polls on the main thread until the binding shows up.
 */
package app.iro.mobi;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers the class under the name that JavaScript uses to reach these plugin methods.
 */
@CapacitorPlugin(name = "IroAudioPlayer")
public class IroAudioPlayerPlugin extends Plugin {
    private static final String TAG = "IroAudioPlayer";

    /**
     * Set when the connection is established and cleared on disconnect; each plugin method and
     * notify helper checks it for null before use.
     */
    private IroAudioPlayerService audioService;
    /**
     * Becomes true only in onServiceConnected and false only in handleOnDestroy.
     */
    private boolean isBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This cast succeeds only because the service hands back its own LocalBinder, which
            // happens when it runs in this app's process.
            IroAudioPlayerService.LocalBinder binder = (IroAudioPlayerService.LocalBinder) service;
            audioService = binder.getService();
            isBound = true;
            // A new listener is installed on every connection, so events resume after the service
            // reconnects.
            audioService.setStateChangeListener(new IroAudioPlayerService.StateChangeListener() {
                @Override
                public void onStateChanged(int currentTrackIndex, long position, boolean isPlaying) {
                    notifyStateChanged(currentTrackIndex, position, isPlaying);
                }

                @Override
                public void onTrackChanged(int newTrackIndex) {
                    notifyTrackChanged(newTrackIndex);
                }

                @Override
                public void onPlaybackError(String error) {
                    notifyPlaybackError(error);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is cleared and isBound stays true, so the null check in each
            // method rejects calls and handleOnDestroy still unbinds.
            audioService = null;
        }
    };

    /**
     * The duration and currentTrack fields appear only when the service is present and has a
     * current track, so JavaScript listeners must treat them as optional.
     */
    private void notifyStateChanged(int currentTrackIndex, long position, boolean isPlaying) {
        JSObject data = new JSObject();
        data.put("currentTrackIndex", currentTrackIndex);
        data.put("position", position);
        data.put("isPlaying", isPlaying);
        if (audioService != null) {
            data.put("duration", audioService.getDuration());
            PlaylistItem currentTrack = audioService.getCurrentTrack();
            if (currentTrack != null) {
                JSObject trackData = new JSObject();
                trackData.put("url", currentTrack.getUrl());
                trackData.put("title", currentTrack.getTitle());
                trackData.put("artist", currentTrack.getArtist());
                trackData.put("album", currentTrack.getAlbum());
                trackData.put("artwork", currentTrack.getArtwork());
                data.put("currentTrack", trackData);
            }
        }
        notifyListeners("stateChanged", data);
    }

    /**
     * This payload carries only the index and track details, with no position, duration or playing
     * flag.
     */
    private void notifyTrackChanged(int newTrackIndex) {
        JSObject data = new JSObject();
        data.put("currentTrackIndex", newTrackIndex);
        if (audioService != null) {
            PlaylistItem currentTrack = audioService.getCurrentTrack();
            if (currentTrack != null) {
                JSObject trackData = new JSObject();
                trackData.put("url", currentTrack.getUrl());
                trackData.put("title", currentTrack.getTitle());
                trackData.put("artist", currentTrack.getArtist());
                trackData.put("album", currentTrack.getAlbum());
                trackData.put("artwork", currentTrack.getArtwork());
                data.put("currentTrack", trackData);
            }
        }
        notifyListeners("trackChanged", data);
    }

    private void notifyPlaybackError(String error) {
        JSObject data = new JSObject();
        data.put("error", error);
        notifyListeners("playbackError", data);
    }

    @Override
    public void load() {
        super.load();
        Intent intent = new Intent(getContext(), IroAudioPlayerService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, but the connection arrives
        // asynchronously, so calls made right after load can still be rejected.
        getContext().bindService(intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
    }

    @Override
    public void handleOnDestroy() {
        // If the connection never arrived, isBound is still false and unbindService is skipped.
        if (isBound) {
            getContext().unbindService(serviceConnection);
            isBound = false;
        }
        super.handleOnDestroy();
    }

    @PluginMethod
    public void play(PluginCall call) {
        // Every control method shares this guard and rejects instead of waiting for the binding.
        if (!isBound || audioService == null) {
            call.reject("Audio service not available");
            return;
        }

        audioService.play();
        call.resolve();
    }

    @PluginMethod
    public void pause(PluginCall call) {
        if (!isBound || audioService == null) {
            call.reject("Audio service not available");
            return;
        }

        audioService.pause();
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (!isBound || audioService == null) {
            call.reject("Audio service not available");
            return;
        }

        audioService.stop();
        call.resolve();
    }

    @PluginMethod
    public void skipToNext(PluginCall call) {
        if (!isBound || audioService == null) {
            call.reject("Audio service not available");
            return;
        }

        audioService.skipToNext();
        call.resolve();
    }

    @PluginMethod
    public void skipToPrevious(PluginCall call) {
        if (!isBound || audioService == null) {
            call.reject("Audio service not available");
            return;
        }

        audioService.skipToPrevious();
        call.resolve();
    }

    @PluginMethod
    public void seekTo(PluginCall call) {
        if (!isBound || audioService == null) {
            call.reject("Audio service not available");
            return;
        }

        // Try multiple ways to get position (could be long, double, or int from JS)
        Long positionLong = call.getLong("position");
        // The fallbacks run in order: long, then double truncated toward zero (for example 1500.9
        // becomes 1500), then int.
        if (positionLong == null) {
            Double positionDouble = call.getDouble("position");
            if (positionDouble != null) {
                positionLong = positionDouble.longValue();
            } else {
                Integer positionInt = call.getInt("position");
                if (positionInt != null) {
                    positionLong = positionInt.longValue();
                }
            }
        }
        // Rejects when the key is absent or cannot be read as any of the three number types.
        if (positionLong == null) {
            call.reject("Position is required");
            return;
        }

        audioService.seekTo(positionLong);
        call.resolve();
    }

    @PluginMethod
    public void setPlaylist(PluginCall call) {
        JSONArray items = call.getArray("items");
        // Rejecting an empty array here keeps playlist.size() - 1 at zero or above in the clamp
        // below.
        if (items == null || items.length() == 0) {
            Log.w(TAG, "setPlaylist: no items");
            call.reject("Playlist items are required");
            return;
        }

        try {
            List<PlaylistItem> playlist = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                // A malformed item throws JSONException, which rejects the whole call, so the
                // service never receives a partial playlist.
                playlist.add(PlaylistItem.fromJSON(items.getJSONObject(i)));
            }

            int startIndex = 0;
            Integer startIndexInt = call.getInt("startIndex");
            if (startIndexInt != null) {
                // The index is clamped into range. With 5 items, a startIndex of 9 gives min(9, 4)
                // = 4, and -3 gives max(0, -3) = 0.
                startIndex = Math.max(0, Math.min(startIndexInt, playlist.size() - 1));
            }

            if (!isBound || audioService == null) {
                Intent intent = new Intent(getContext(), IroAudioPlayerService.class);
                // The service is only started here; the wait below relies on the binding requested
                // in load to deliver onServiceConnected.
                getContext().startForegroundService(intent);

                // Poll with handler instead of blocking Thread.sleep
                final int finalStartIndex = startIndex;
                final Handler handler = new Handler(Looper.getMainLooper());
                final int maxRetries = 10;
                // A one-element array lets the anonymous Runnable change the counter, since
                // captured locals must be effectively final.
                final int[] retryCount = {0};

                // The first check runs after 100 ms, and each failed check posts another one 100
                // ms later. That gives 11 checks, about 1.1 seconds, before the call is rejected.
                Runnable checkService = new Runnable() {
                    @Override
                    public void run() {
                        if (isBound && audioService != null) {
                            audioService.setPlaylist(playlist, finalStartIndex);
                            call.resolve();
                        } else if (retryCount[0] < maxRetries) {
                            retryCount[0]++;
                            handler.postDelayed(this, 100);
                        } else {
                            Log.e(TAG, "setPlaylist: failed to bind after " + maxRetries + " retries");
                            call.reject("Failed to start audio service");
                        }
                    }
                };
                handler.postDelayed(checkService, 100);
                // The method returns without settling the call, which stays pending until the
                // Runnable resolves or rejects it.
                return;
            }

            // When the service is already bound, the playlist is applied synchronously and the
            // call resolves at once.
            audioService.setPlaylist(playlist, startIndex);
            call.resolve();
        } catch (JSONException e) {
            Log.e(TAG, "setPlaylist: invalid format", e);
            call.reject("Invalid playlist format: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getState(PluginCall call) {
        if (!isBound || audioService == null) {
            call.reject("Audio service not available");
            return;
        }

        // The result has the same fields as the stateChanged event, but position is read directly
        // from the service instead of being passed in.
        JSObject result = new JSObject();
        result.put("currentTrackIndex", audioService.getCurrentTrackIndex());
        result.put("position", audioService.getCurrentPosition());
        result.put("duration", audioService.getDuration());
        result.put("isPlaying", audioService.isPlaying());
        PlaylistItem currentTrack = audioService.getCurrentTrack();
        if (currentTrack != null) {
            JSObject trackData = new JSObject();
            trackData.put("url", currentTrack.getUrl());
            trackData.put("title", currentTrack.getTitle());
            trackData.put("artist", currentTrack.getArtist());
            trackData.put("album", currentTrack.getAlbum());
            trackData.put("artwork", currentTrack.getArtwork());
            result.put("currentTrack", trackData);
        }
        call.resolve(result);
    }

    /**
     * Resolves immediately with no data and touches no service state, so it succeeds even when the
     * service is not bound.
     */
    @PluginMethod
    public void test(PluginCall call) {
        // This method will be called from JavaScript
        call.resolve();
    }
}
