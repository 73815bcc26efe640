/*
 * Checks the plug-in's JS methods and events end to end by feeding lines to an
 * IroAudioPlayerExample host and comparing what it printed. Binding, preparation, seeks and track
 * ends all run on Robolectric's paused main looper. Each expectation therefore pins down which
 * output appears on the call itself and which appears only after a wait.
 */
package app.iro.mobi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ServiceInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives the plug-in through the start's host, with tracks a, b and c of 1000 ms each. JSON is
 * written with single quotes here.
 */
@RunWith(RobolectricTestRunner.class)
public class IroAudioPlayerPluginTest {
    /**
     * Left without its closing brace so that a startIndex can be appended, as in playing(1), which
     * sends ITEMS + ", 'startIndex': 1}".
     */
    private static final String ITEMS = "setPlaylist {'items': [{'url': 'a'}, {'url': 'b'}, {'url': 'c'}]";
    private final IroAudioPlayerExample host = new IroAudioPlayerExample();

    @Before
    public void setUp() throws Exception {
        host.start();
        run("media a 1000", "media b 1000", "media c 1000", "media bad error");
    }

    /** What the given lines printed. */
    private List<String> run(IroAudioPlayerExample host, String... lines) throws Exception {
        host.output.clear();
        host.run(lines);
        // Double quotes in the printed JSON become single quotes to match the expectations.
        return host.output.stream().map(line -> line.replace('"', '\'')).collect(Collectors.toList());
    }

    private List<String> run(String... lines) throws Exception {
        return run(host, lines);
    }

    private void playing(int startIndex) throws Exception {
        // The first "wait 0" delivers the pending service connection, without which the controls
        // reject; the last lets the first track prepare and start.
        run("wait 0", ITEMS + ", 'startIndex': " + startIndex + "}", "wait 0");
    }

    private static String track(int index) {
        // track(1) gives {'url':'b'}.
        return "{'url':'" + "abc".charAt(index) + "'}";
    }

    private static String trackChanged(int index) {
        return "event trackChanged {'currentTrackIndex':" + index + ",'currentTrack':" + track(index) + "}";
    }

    private static String stateChanged(int index, int position, boolean isPlaying) {
        // duration is 1000 because every test track is 1000 ms long.
        return "event stateChanged {'currentTrackIndex':" + index + ",'position':" + position + ",'isPlaying':"
                + isPlaying + ",'duration':1000,'currentTrack':" + track(index) + "}";
    }

    @Test
    public void controlsRejectUntilConnectedWhileTestResolves() throws Exception {
        for (String method : new String[] {"play", "pause", "stop", "skipToNext", "skipToPrevious", "seekTo", "getState"}) {
            // Before any wait the connection has not arrived, so every control rejects, while test
            // needs no service.
            assertEquals(List.of(method + " rejected Audio service not available"), run(method));
        }
        assertEquals(List.of("test resolved {}"), run("test"));
    }

    @Test
    public void setPlaylistPlaysFromClampedStartIndexAndGetStateReportsIt() throws Exception {
        String full = "{'url':'c','title':'T','artist':'R','album':'L','artwork':'W'}";
        // startIndex 7 with three items plays the last one, index 2; trackChanged and the resolve
        // come on the call, and stateChanged comes only after the following wait.
        assertEquals(List.of("event trackChanged {'currentTrackIndex':2,'currentTrack':" + full + "}",
                "setPlaylist resolved {}", stateChanged(2, 0, true).replace(track(2), full)),
                run("wait 0", "setPlaylist {'items': [{'url': 'a'}, {'url': 'b'}, " + full + "], 'startIndex': 7}", "wait 0"));
        // After 300 ms of playback, getState reports position 300.
        assertEquals(List.of("getState resolved {'currentTrackIndex':2,'position':300,'duration':1000,'isPlaying':true,"
                + "'currentTrack':" + full + "}"), run("wait 300", "getState"));
    }

    @Test
    public void setPlaylistRejectsMissingEmptyOrMalformedItems() throws Exception {
        String required = "setPlaylist rejected Playlist items are required";
        // The third call fails on the item without a url, through the JSONException from
        // PlaylistItem.fromJSON.
        assertEquals(List.of(required, required, "setPlaylist rejected Invalid playlist format: No value for url"),
                run("wait 0", "setPlaylist {}", "setPlaylist {'items': []}",
                        "setPlaylist {'items': [{'url': 'a'}, {'title': 'B'}]}"));
    }

    @Test
    public void setPlaylistBeforeConnectionStartsForegroundServiceAndResolvesOnceConnected() throws Exception {
        // Before the connection, setPlaylist only starts the foreground service; it resolves
        // later, once a wait delivers the connection.
        assertEquals(List.of("foreground service: Playing audio"), run(ITEMS + "}"));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                host.serviceController.get().getForegroundServiceType());
        assertEquals(List.of(trackChanged(0), "setPlaylist resolved {}", stateChanged(0, 0, true)), run("wait 100"));

        IroAudioPlayerExample unconnected = new IroAudioPlayerExample();
        // With binding refused, the second host never connects: nothing is printed within 1000 ms,
        // and by 1200 ms the call is rejected.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, IroAudioPlayerService.class));
        unconnected.start();
        assertEquals(List.of("foreground service: Playing audio"), run(unconnected, ITEMS + "}", "wait 1000"));
        assertEquals(List.of("setPlaylist rejected Failed to start audio service"), run(unconnected, "wait 200"));
    }

    @Test
    public void playPauseAndStop() throws Exception {
        playing(0);
        // pause reports the state before the call resolves, and the position stays at 300 through
        // 200 ms of pause.
        assertEquals(List.of(stateChanged(0, 300, false), "pause resolved {}"), run("wait 300", "pause", "wait 200"));
        assertEquals(List.of(stateChanged(0, 300, true), "play resolved {}"), run("play", "wait 100"));
        // stop resolves at once, and its state, with position 0, comes from the seek-complete
        // callback on the next wait.
        assertEquals(List.of("stop resolved {}", stateChanged(0, 0, false)), run("stop", "wait 0"));
    }

    @Test
    public void seekToTakesWholeOrTruncatedFractionalPositions() throws Exception {
        playing(0);
        assertEquals(List.of("seekTo resolved {}", stateChanged(0, 250, true)), run("seekTo {'position': 250}", "wait 0"));
        // 400.9 plays from 400, with the fraction dropped.
        assertEquals(List.of("seekTo resolved {}", stateChanged(0, 400, true)), run("seekTo {'position': 400.9}", "wait 0"));
        assertEquals(List.of("seekTo rejected Position is required"), run("seekTo {}"));
    }

    @Test
    public void skipsStopAtTheEndsOfThePlaylist() throws Exception {
        playing(1);
        assertEquals(List.of(trackChanged(2), "skipToNext resolved {}", stateChanged(2, 0, true)),
                run("skipToNext", "wait 0"));
        // On the last track, skipToNext resolves without any event.
        assertEquals(List.of("skipToNext resolved {}"), run("skipToNext", "wait 0"));
        playing(0);
        // On the first track, skipToPrevious restarts it after 300 ms of play: no trackChanged,
        // and position returns to 0.
        assertEquals(List.of("skipToPrevious resolved {}", stateChanged(0, 0, true)),
                run("wait 300", "skipToPrevious", "wait 0"));
        playing(1);
        assertEquals(List.of(trackChanged(0), "skipToPrevious resolved {}", stateChanged(0, 0, true)),
                run("skipToPrevious", "wait 0"));
    }

    @Test
    public void finishedTrackGivesWayToTheNextUntilTheLast() throws Exception {
        playing(1);
        // Track b ends after 1000 ms and c starts at once; b's end sends no stateChanged of its
        // own.
        assertEquals(List.of(trackChanged(2), stateChanged(2, 0, true)), run("wait 1000"));
        // The last track ends with position 1000 and isPlaying false, and nothing further plays.
        assertEquals(List.of(stateChanged(2, 1000, false)), run("wait 1000"));
    }

    @Test
    public void tracksThatCannotBeOpenedOrPlayedReportErrors() throws Exception {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The "fails" track errors 500 ms into playback, with what 1 and extra -1004.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("fails"), failing);
        // The open error arrives between trackChanged and the resolve, and the call still
        // resolves.
        assertEquals(List.of("event trackChanged {'currentTrackIndex':0,'currentTrack':{'url':'bad'}}",
                "event playbackError {'error':'Cannot open bad: the device cannot open it'}", "setPlaylist resolved {}"),
                run("wait 0", "setPlaylist {'items': [{'url': 'bad'}]}"));
        assertEquals("event playbackError {'error':'Playback failed for fails (error 1, -1004)'}",
                run("setPlaylist {'items': [{'url': 'fails'}]}", "wait 600").get(3));
    }

    @Test
    public void handleOnDestroyUnbindsTheServiceEvenAfterItsProcessDied() throws Exception {
        run("wait 0");
        // Calls onServiceDisconnected as Android does when the service's process dies; destroy
        // must still unbind.
        shadowOf(host.app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        host.destroy();
        assertEquals(List.of("handleOnDestroy: service connection unbound"), host.output);
    }
}
