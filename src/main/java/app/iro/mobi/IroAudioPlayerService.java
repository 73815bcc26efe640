/*
 * Plays a list of audio URLs one at a time in a bound Android service and reports progress to a
 * single listener. A client binds, takes the service from LocalBinder, sets a StateChangeListener
 * and hands over the playlist. playTrack then swaps in a new MediaPlayer, prepares it
 * asynchronously and starts it once it is prepared. The player's completion callback moves on to
 * the next track until the last one has played. The controls act only while isPrepared is true, so
 * calls made before preparation ends or after an error do nothing. A start intent puts the service
 * in the foreground with a media-playback notification, and onDestroy releases the player.
 */
package app.iro.mobi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IroAudioPlayerService extends Service {
    private static final String TAG = "IroAudioPlayerService";
    private static final String CHANNEL_ID = "iro_audio_player";
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new LocalBinder();
    private final List<PlaylistItem> playlist = new ArrayList<>();
    /**
     * Index of the track last passed to playTrack.
     */
    private int currentTrackIndex = 0;
    private MediaPlayer mediaPlayer;
    /**
     * True only from the player's onPrepared until releasePlayer or reportError; every control and
     * getter checks it before touching mediaPlayer.
     */
    private boolean isPrepared = false;
    /**
     * One listener at a time; while it is null, events are dropped.
     */
    private StateChangeListener stateChangeListener;

    /**
     * Lets a client in the same process reach the service object directly, with no IPC interface.
     */
    public class LocalBinder extends Binder {
        public IroAudioPlayerService getService() {
            return IroAudioPlayerService.this;
        }
    }

    public interface StateChangeListener {
        void onStateChanged(int currentTrackIndex, long position, boolean isPlaying);

        void onTrackChanged(int newTrackIndex);

        void onPlaybackError(String error);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel must exist before the notification is built on it; creating one that already
        // exists leaves it in place, so repeated starts do no harm.
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Audio playback", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Playing audio")
                .build();
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        // If the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public void setStateChangeListener(StateChangeListener listener) {
        stateChangeListener = listener;
    }

    /**
     * items must be non-empty and startIndex must lie inside it, because playTrack reads
     * playlist.get(startIndex); the elements go into the service's own list, so later changes to
     * items do not reach it.
     */
    public void setPlaylist(List<PlaylistItem> items, int startIndex) {
        playlist.clear();
        playlist.addAll(items);
        playTrack(startIndex);
    }

    public void play() {
        if (isPrepared) {
            mediaPlayer.start();
            notifyStateChanged();
        }
    }

    public void pause() {
        if (isPrepared) {
            mediaPlayer.pause();
            notifyStateChanged();
        }
    }

    /**
     * Reports nothing itself: seekTo(0) ends in the seek-complete callback, which sends position 0
     * with isPlaying false.
     */
    public void stop() {
        if (isPrepared) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
    }

    public void seekTo(long position) {
        if (isPrepared) {
            // Positions are milliseconds; the int cast keeps only the low 32 bits, so values above
            // Integer.MAX_VALUE wrap, and the new position is reported from the seek-complete
            // callback.
            mediaPlayer.seekTo((int) position);
        }
    }

    public void skipToNext() {
        // On the last track this does nothing and sends no event.
        if (currentTrackIndex < playlist.size() - 1) {
            playTrack(currentTrackIndex + 1);
        }
    }

    public void skipToPrevious() {
        // On the first track it restarts that track instead, which sends no onTrackChanged, only
        // the seek's state change.
        if (currentTrackIndex > 0) {
            playTrack(currentTrackIndex - 1);
        } else {
            seekTo(0);
        }
    }

    public int getCurrentTrackIndex() {
        return currentTrackIndex;
    }

    public PlaylistItem getCurrentTrack() {
        return playlist.isEmpty() ? null : playlist.get(currentTrackIndex);
    }

    public long getCurrentPosition() {
        // Gives 0 rather than querying a player that is not prepared.
        return isPrepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return isPrepared ? mediaPlayer.getDuration() : 0;
    }

    public boolean isPlaying() {
        return isPrepared && mediaPlayer.isPlaying();
    }

    private void playTrack(int index) {
        // Releasing first drops the old player and its callbacks and clears isPrepared, so the
        // controls ignore calls until the new track is prepared.
        releasePlayer();
        // Set before onTrackChanged so that a listener calling getCurrentTrack already sees the
        // new track.
        currentTrackIndex = index;
        if (stateChangeListener != null) {
            stateChangeListener.onTrackChanged(index);
        }
        String url = playlist.get(index).getUrl();
        mediaPlayer = new MediaPlayer();
        // prepareAsync ends here, and playback starts at once without waiting for play().
        mediaPlayer.setOnPreparedListener(player -> {
            isPrepared = true;
            player.start();
            notifyStateChanged();
        });
        // The position moves once the seek is done.
        mediaPlayer.setOnSeekCompleteListener(player -> notifyStateChanged());
        mediaPlayer.setOnCompletionListener(player -> {
            // Auto-advance: when b ends in a, b, c, c starts through playTrack; after the last
            // track only a state change is sent, with isPlaying false.
            if (currentTrackIndex < playlist.size() - 1) {
                playTrack(currentTrackIndex + 1);
            } else {
                notifyStateChanged();
            }
        });
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            reportError("Playback failed for " + url + " (error " + what + ", " + extra + ")");
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener, which would move on to the next track.
            return true;
        });
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // The error is reported and the player stays unprepared, so the track neither plays
            // nor advances.
            reportError("Cannot open " + url + ": " + e.getMessage());
        }
    }

    private void reportError(String error) {
        Log.e(TAG, error);
        // Clearing isPrepared turns the controls into no-ops and makes the getters return 0 until
        // another track is played; the player itself is released only by the next playTrack or by
        // onDestroy.
        isPrepared = false;
        if (stateChangeListener != null) {
            stateChangeListener.onPlaybackError(error);
        }
    }

    private void notifyStateChanged() {
        if (stateChangeListener != null) {
            // Position and isPlaying are read at call time, so after a pause the position is the
            // point where playback stopped.
            stateChangeListener.onStateChanged(currentTrackIndex, getCurrentPosition(), isPlaying());
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Once mediaPlayer is null, further calls only reset the flag.
        isPrepared = false;
    }
}
