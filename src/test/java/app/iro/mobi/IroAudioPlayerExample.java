/*
 * Runs IroAudioPlayerPlugin under Robolectric against an IroAudioPlayerService, feeding it script
 * lines and printing each result, event and foreground start. start wires the plug-in to the
 * service, run executes lines one by one, and destroy ends the session. The unit tests reuse these
 * three steps with echo off and read output.
 */
package app.iro.mobi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: plays Capacitor's and Android's part around IroAudioPlayerPlugin and runs the JS calls
 * of a file (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class IroAudioPlayerExample {
    /**
     * Every printed line in order; tests clear it before each step and compare it afterwards.
     */
    final List<String> output = new ArrayList<>();
    /**
     * Only the run test echoes to standard output.
     */
    private boolean echo;
    Application app;
    ServiceController<IroAudioPlayerService> serviceController;
    IroAudioPlayerPlugin plugin;

    @Test
    public void run() throws Exception {
        echo = true;
        start();
        // One step per line; the path comes from the calls system property, or else
        // example/calls.txt relative to the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            run(line);
        }
        destroy();
    }

    void start() {
        app = RuntimeEnvironment.getApplication();
        // create() runs onCreate but not onStartCommand, which runs only when the plug-in asks to
        // start the service; see run.
        serviceController = Robolectric.buildService(IroAudioPlayerService.class).create();
        // Makes the plug-in's bindService connect to this service's LocalBinder, and the
        // connection is delivered on the main looper, so it arrives at the next wait.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, IroAudioPlayerService.class), serviceController.get().onBind(null));
        plugin = new IroAudioPlayerPlugin();
        plugin.setContext(app);
        for (String event : new String[] {"stateChanged", "trackChanged", "playbackError"}) {
            // Each event prints as "event name data".
            plugin.addListener(event, data -> print("event " + event + " " + data));
        }
        plugin.load();
        // Drops any service start made while loading, so later checks see only the starts caused
        // by call lines.
        shadowOf(app).clearStartedServices();
    }

    void run(String... lines) throws Exception {
        for (String line : lines) {
            // The first word is the command and the rest, spaces and all, is its argument; blank
            // lines and lines starting with # are skipped.
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("media")) {
                String[] media = words[1].split("\\s+");
                DataSource source = DataSource.toDataSource(media[0]);
                // "media x 1000" registers a 1000 ms track that prepares at once; "media x error"
                // makes setDataSource throw that IOException.
                if (media[1].equals("error")) {
                    ShadowMediaPlayer.addException(source, new IOException("the device cannot open it"));
                } else {
                    ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(Integer.parseInt(media[1]), 0));
                }
            } else if (words[0].equals("wait")) {
                // "wait n" advances the paused main looper's clock by n ms and runs whatever falls
                // due, such as prepare, seek and completion callbacks or the service connection;
                // "wait 0" runs only what is already due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
            } else {
                // Anything else is a plug-in method name with optional JSON data; org.json also
                // accepts single-quoted strings.
                call(words[0], new JSObject(words.length > 1 ? words[1] : "{}"));
            }
            // getNextStartedService removes the intent it returns, so each start is handled once:
            // onStartCommand runs here and the notification title is printed.
            if (shadowOf(app).getNextStartedService() != null) {
                serviceController.startCommand(0, 1);
                Notification notification = shadowOf(serviceController.get()).getLastForegroundNotification();
                print("foreground service: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            }
        }
    }

    /** As Capacitor's runtime dispatches a JS call to the plug-in's method of that name. */
    private void call(String name, JSObject data) throws Exception {
        // getMethod finds only public methods, and an exception thrown by the method comes out
        // wrapped in InvocationTargetException.
        Method method = IroAudioPlayerPlugin.class.getMethod(name, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(name);
        }
        method.invoke(plugin, new PluginCall(data, (result, error) ->
                print(name + (error == null ? " resolved " + result : " rejected " + error))));
    }

    void destroy() {
        plugin.handleOnDestroy();
        // An empty list of unbound connections means handleOnDestroy did not unbind.
        print("handleOnDestroy: service connection "
                + (shadowOf(app).getUnboundServiceConnections().isEmpty() ? "still bound" : "unbound"));
    }

    private void print(String line) {
        output.add(line);
        if (echo) {
            System.out.println(line);
        }
    }
}
