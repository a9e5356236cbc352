/*
 * Drives one run of the app from a single test method. start reads the system properties and may
 * start StubMediaServer first. It then loops in quarter-second steps: idle the main looper, open
 * any newly started activity, close finished ones, print the current screen when it changed, and
 * try the next pending tap. open, print, withText and texts serve that loop, and the list of live
 * controllers is the state it carries between steps.
 */
package com.obtazo.nmh.streamingapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.nmh.streamingapp.common.RenderSettings;

import mediaserver.StubMediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The app's start in its host, Robolectric: not a test, Surefire runs it only when named
 * (mvn -B test -Dtest=AppStart). It starts SplashActivity as the launcher does (or the activity
 * given with -Dstart.screen), runs the main looper through the delays, follows every activity that
 * is started, and prints each screen reached with its visible texts. As on a device, an activity that
 * finishes in onCreate is not started or resumed, and each activity that has finished is destroyed.
 * -Dstart.click names view ids that the user taps, in order, as each appears (or texts: the view
 * showing it, a list's row or a grid's cell through its list); -Dstart.seconds is how long to run.
 * -Dstart.ssdp=host:port is where the app searches for media servers (TestMainApplication sets it);
 * -Dstart.server=folder[,friendlyName,modelName,modelNumber] first starts the stand-in media server
 * on that folder, on 127.0.0.1 and the port of start.ssdp.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("start.screen", "");
        if (screen.isEmpty()) screen = "SplashActivity";
        // A name without a dot is taken as a class in the app's package, e.g. MainActivity becomes
        // com.obtazo.nmh.streamingapp.MainActivity; Class.forName throws when the name does not
        // resolve, ending the run.
        Class<?> first = Class.forName(screen.contains(".") ? screen : "com.obtazo.nmh.streamingapp." + screen);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), first);
        if (first == SplashActivity.class) {
            // Only the splash screen gets the launcher action and category, as a start from the
            // launcher would.
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        List<String> clicks = new ArrayList<>();
        String clickList = System.getProperty("start.click", "");
        // Entries are taken in order; an entry stays at the head until its view is shown, so later
        // entries wait for it.
        if (!clickList.isEmpty()) clicks.addAll(Arrays.asList(clickList.split(",")));
        int seconds = Integer.parseInt(System.getProperty("start.seconds", "20"));
        // An empty property splits into one empty string, so server[0] is empty when no server is
        // asked for.
        String[] server = System.getProperty("start.server", "").split(",");
        if (!server[0].isEmpty()) {
            String ssdp = RenderSettings.getInstance().getSsdpSearchAddress();
            // The port is the text after the last colon of the SSDP search address, e.g. host:5000
            // gives 5000; missing optional fields take the defaults given here.
            new StubMediaServer(new File(server[0]), Integer.parseInt(ssdp.substring(ssdp.lastIndexOf(':') + 1)),
                    server.length > 1 ? server[1] : "MediaHome Stand-in", server.length > 2 ? server[2] : "MediaHome",
                    server.length > 3 ? server[3] : "2").start();
        }

        // Every controller opened and not yet closed, including activities that finished in
        // onCreate; the sweep below closes each once it is finishing.
        List<ActivityController<? extends Activity>> live = new ArrayList<>();
        Activity current = open(live, (Class<? extends Activity>) first, intent);
        String printed = "";
        // Each step advances the looper's clock by 250 ms, so seconds * 4 steps cover the
        // requested time; the short real sleep gives background threads time to post back.
        for (int step = 0; step < seconds * 4; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(25);
            // Each call takes one started intent; an intent without a component is not followed.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            boolean started = next != null && next.getComponent() != null;
            if (started) {
                // The screen being left is printed first, so its last state appears before the new
                // activity's.
                printed = print(current, printed);
                current = open(live, (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
            }
            for (Iterator<ActivityController<? extends Activity>> it = live.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> controller = it.next();
                // close runs the rest of the finished activity's lifecycle through destroy, and
                // removing it keeps it from being closed twice.
                if (controller.get().isFinishing()) {
                    controller.close();
                    it.remove();
                }
            }
            // A step that opened an activity skips printing and tapping, so the new screen gets
            // another step before it is read.
            if (started) continue;
            printed = print(current, printed);
            if (!clicks.isEmpty()) {
                // getIdentifier returns 0 when no id has that name, and the entry is then looked
                // up as a text in the view tree.
                int id = current.getResources().getIdentifier(clicks.get(0), "id", current.getPackageName());
                View view = id == 0 ? withText(current.getWindow().getDecorView(), clicks.get(0)) : current.findViewById(id);
                if (view != null && view.isShown()) {
                    System.out.println("  [tap " + clicks.remove(0) + "]");
                    // Climbs to the child directly under an AdapterView, if there is one, so a
                    // text inside a row or cell taps that row through the list's item click.
                    View row = view;
                    while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
                    if (row.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) row.getParent();
                        list.performItemClick(row, list.getPositionForView(row), 0);
                    } else {
                        view.performClick();
                    }
                }
            }
        }
    }

    /** Creates the activity, and starts, resumes and shows it unless it finished in onCreate. */
    private static Activity open(List<ActivityController<? extends Activity>> live, Class<? extends Activity> cls,
            Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        // An activity that finished in onCreate is only created, and the next step's sweep closes
        // it.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        live.add(controller);
        return controller.get();
    }

    private static String print(Activity activity, String printed) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : "") + "\n");
        if (activity.getTitle() != null) out.append("  title: ").append(activity.getTitle()).append('\n');
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        Toast toast = ShadowToast.getLatestToast();
        // The latest toast is read on every print, so once one has been shown each later print
        // includes it.
        if (toast != null) out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        String text = out.toString();
        // The text is returned even when unchanged, so a screen is printed again only when
        // something on it differs.
        if (!text.equals(printed)) System.out.print(text);
        return text;
    }

    /** The first view showing text: a view to tap by what it shows. */
    private static View withText(View view, String text) {
        // Depth-first in child order; only an exact match on the whole text counts.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
