/*
 * Runs the app as one Robolectric test steered by system properties, turning each user action into
 * printed output. It may copy a folder onto external storage and start a local plug-in server for
 * the plugins root. It then launches the chosen launcher through AppDriver and replays the
 * semicolon-separated actions. Each action goes through act, which maps its prefix onto an
 * AppDriver call, and then print lists the shown controls. Interactive controls get a running #N
 * mark that tap:#N counts in the same app.shown() order. The server is stopped in a finally block,
 * so a failed launch still frees its port.
 */
package in.bravebex.launcher;

import android.os.Bundle;
import android.os.Environment;

import example.plugins.PluginServer;

import in.bravebex.common.framework.Scene;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see the README): runs it in Robolectric, its host, and prints what the shown
 * scene displays after the launch and after each of the user's actions.
 * Settings: -Dlauncher=plain|daydream, -Droot=videos|folders|plugins, -Dvideos=DIR (copied onto
 * the device's external storage first), -Dserver=off (no plug-in server), -Dactions="A;B;..."
 * with actions tap:TEXT, tap:#N (the N-th control that takes the gaze), tap:X,Y (view units),
 * type:TEXT (taps each key), speak:TEXT, look:down, swipe:left|right, back, wait:MS.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws IOException {
        String videos = System.getProperty("videos");
        if (videos != null) {
            // Copying comes before the launch, so the files are already on the storage when the
            // app starts.
            copyTree(new File(videos).toPath(), Environment.getExternalStorageDirectory().toPath());
        }
        String root = System.getProperty("root", "videos");
        // The server only runs for the plugins root and can be left off with -Dserver=off; 18089
        // is the same port PluginScenesTest uses.
        PluginServer server = "plugins".equals(root) && !"off".equals(System.getProperty("server"))
                ? PluginServer.start(18089) : null;
        try {
            Bundle extras = new Bundle();
            extras.putString("root", root);
            AppDriver app = new AppDriver().launch("daydream".equals(System.getProperty("launcher"))
                    ? DayDreamLauncherActivity.class : VideoLauncherActivity.class, extras);
            // 3000 ms of app time let the launch settle before the first print.
            app.run(3000);
            print(app, "launch");
            for (String action : System.getProperty("actions", "").split(";")) {
                // Blank entries are skipped, as from a trailing ';' or from an empty actions
                // property, which splits into one empty string. Once the app has no scene left,
                // every later action is skipped too.
                if (!action.trim().isEmpty() && app.scene() != null) {
                    try {
                        act(app, action.trim());
                    } catch (AssertionError | IllegalArgumentException e) {
                        System.out.println("== " + action.trim() + " not done: " + e.getMessage());
                    }
                    // Each action is followed by 2000 ms of app time so its effects show in the
                    // print.
                    app.run(2000);
                    print(app, action.trim());
                }
            }
            app.close();
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private static void act(AppDriver app, String action) {
        // The argument is everything after the first colon, so "tap:a:b" gives "a:b"; an action
        // without a colon gets an empty argument.
        String argument = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
        if (action.startsWith("tap:#")) {
            // The argument still begins with '#', hence substring(1): "tap:#2" gives n = 2.
            int n = Integer.parseInt(argument.substring(1));
            for (AppDriver.Shown shown : app.shown()) {
                // n drops only for interactive controls, matching print's #N marks; with n = 2 the
                // third interactive control is tapped. After the tap n is -1, so no further
                // control matches, and an n past the last control taps nothing.
                if (shown.control.isInteractive() && n-- == 0) {
                    app.tap(shown.x, shown.y);
                }
            }
        } else if (action.matches("tap:-?[\\d.]+,-?[\\d.]+")) {
            String[] xy = argument.split(",");
            app.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
        } else if (action.startsWith("tap:")) {
            app.tap(argument);
        } else if (action.startsWith("type:")) {
            // Each character is tapped as a key label, so "type:ab" taps "a" and then "b".
            for (char c : argument.toCharArray()) {
                app.tap(String.valueOf(c));
            }
        } else if (action.startsWith("speak:")) {
            app.speak(argument);
        } else if (action.equals("look:down")) {
            // The same drag that VideoScenesTest uses to unlock the player by looking down.
            app.drag(0, -10, 0, 20, 300);
        } else if (action.startsWith("swipe:")) {
            // Any argument other than "left" swipes right: the horizontal amount is -14 for left
            // and 14 for anything else.
            app.drag(0, 0, "left".equals(argument) ? -14 : 14, 0, 500);
        } else if (action.equals("back")) {
            app.back();
        } else if (action.startsWith("wait:")) {
            app.run(Long.parseLong(argument));
        } else {
            // Caught in start, so an unknown action is printed as not done and the run goes on.
            throw new IllegalArgumentException("unknown action: " + action);
        }
    }

    /**
     * An anonymous scene is named by its superclass, since an anonymous class has an empty simple
     * name. Each control's line ends with " (transparent)" when its draw alpha is zero or less.
     */
    private static void print(AppDriver app, String after) {
        Scene scene = app.scene();
        System.out.println("== after " + after + ": " + (scene == null ? "no scene (the app finished)"
                : (scene.getClass().isAnonymousClass() ? scene.getClass().getSuperclass() : scene.getClass()).getSimpleName()));
        if (scene == null) {
            return;
        }
        int n = 0;
        for (AppDriver.Shown shown : app.shown()) {
            // The counter advances only for interactive controls, in the same order act counts
            // them for tap:#N; %-3d left-aligns the number in three columns.
            String mark = shown.control.isInteractive() ? String.format("#%-3d", n++) : "    ";
            String text = shown.text == null || shown.text.isEmpty() ? "" : " \"" + shown.text + "\"";
            System.out.printf("  %s %s%s at %.1f,%.1f%s%n", mark, shown.control.getClass().getSimpleName(), text,
                    shown.x, shown.y, shown.control.getDrawAlpha() > 0 ? "" : " (transparent)");
        }
    }

    /**
     * Files.walk yields a directory before its contents, so each folder exists before files are
     * copied into it. The root relativizes to an empty path, which resolves to the target itself.
     * Resolving through toString lets the source and target lie on different file systems.
     */
    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
