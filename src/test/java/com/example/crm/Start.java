/*
 * Launches the app once and then sends each call in turn. After each call it idles the main looper
 * for a fixed time so background work can post back. It then prints one block per call: the line,
 * the reply's toString, every activity started, the newest toast when the toast count has grown,
 * and the visible texts of a dialog not printed before. The toast count and the last printed
 * dialog carry over between lines, so each toast and dialog is reported once.
 */
package com.example.crm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallania.newcore.app.Vallania;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The README's start, not a test: launches the app in Robolectric and plays the Dart side. Each
 * line of the file named by -Dcalls is "<method> <JSON arguments>"; -Dgrant lists the permissions
 * the user grants, -Dserver is the update server's address. The phone it plays has AMap and Baidu
 * Map installed and a last known location.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Every call waits this whole time, because idleUntil is given a condition that never holds.
     */
    private static final long SETTLE_MILLIS = 2000;

    @Test
    public void run() throws Exception {
        MainActivity activity = DartReply.launch();
        Application application = activity.getApplication();
        // Without -Dserver the update address is the empty string.
        Vallania.sVersionApi = System.getProperty("server", "");
        for (String permission : System.getProperty("grant", "").split(",")) {
            if (!permission.isEmpty()) {
                // Bare names get the platform prefix, so CAMERA becomes android.permission.CAMERA;
                // names that contain a dot are used as given.
                shadowOf(application).grantPermissions(permission.contains(".") ? permission : "android.permission." + permission);
            }
        }
        for (String map : new String[]{"com.autonavi.minimap", "com.baidu.BaiduMap"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = map;
            shadowOf(application.getPackageManager()).installPackage(info);
        }
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        int toasts = 0;
        Dialog printed = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            // Everything after the first space is read as one JSON value. A line such as openNavi
            // {"lat":"39.9"} sends a map, and a line with no space sends null arguments.
            Object arguments = space < 0 ? null : decode(new JSONTokener(line.substring(space + 1)).nextValue());
            DartReply reply = DartReply.call(activity, method, arguments);
            DartReply.idleUntil(() -> false, SETTLE_MILLIS);

            StringBuilder out = new StringBuilder("> " + line + "\n  reply: " + reply + "\n");
            // Takes every intent started during the call, so none of them show up in the next
            // line's report.
            for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; ) {
                out.append("  started: ").append(started.getAction()).append(' ').append(started.getData())
                        .append(" package=").append(started.getPackage()).append('\n');
            }
            // Only the newest toast is printed, so when one call shows two toasts the earlier one
            // is not reported.
            if (shadowOf(application).getShownToasts().size() > toasts) {
                toasts = shadowOf(application).getShownToasts().size();
                out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The same Dialog instance is printed once, however many later lines leave it showing.
            if (dialog != null && dialog != printed && dialog.isShowing()) {
                printed = dialog;
                List<String> texts = new ArrayList<>();
                collectTexts(dialog.getWindow().getDecorView(), texts);
                out.append("  dialog: ").append(String.join(" | ", texts)).append('\n');
            }
            System.out.print(out);
        }
    }

    /**
     * Only a top-level JSON object becomes a HashMap, with JSON null turned into Java null. Nested
     * objects and arrays stay org.json types, and strings, numbers and booleans pass through
     * unchanged.
     */
    private static Object decode(Object json) {
        if (!(json instanceof JSONObject)) {
            return json;
        }
        JSONObject object = (JSONObject) json;
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.isNull(key) ? null : object.opt(key));
        }
        return map;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and the tree is walked depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
