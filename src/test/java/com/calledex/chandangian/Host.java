package com.calledex.chandangian;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the AIR runtime and the ActionScript caller on the Android host: launches the app's
 * launcher activity, loads both extensions as the runtime does, and runs one call a line.
 */
public class Host {
    public final Map<String, FREContext> contexts = new LinkedHashMap<>();
    private final Map<String, FREFunction> functions = new LinkedHashMap<>();
    public final Activity activity;
    private String verificationId = "";

    public Host() throws Exception {
        // A new process: no sign-in service yet and no client of the core extension.
        java.lang.reflect.Field service = FirebaseAuth.class.getDeclaredField("instance");
        service.setAccessible(true);
        service.set(null, null);
        com.zalvolio.firebase.core.MyExtension.GOOGLE_API_CLIENT = null;

        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> entry = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        activity = Robolectric.buildActivity(entry, launch).setup().get();
        load("auth", new com.zalvolio.firebase.auth.MyExtension());
        load("dynamicLinks", new com.zalvolio.firebase.dynamicLinks.MyExtension());
    }

    private void load(String name, FREExtension extension) {
        extension.initialize();
        FREContext context = extension.createContext(null);
        contexts.put(name, context);
        functions.put(name, context.getFunctions().get("command"));
    }

    /** The last message the sign-in service sent, as "address: text". */
    public String sent() {
        List<String> outbox = FirebaseAuth.getInstance().outbox;
        return outbox.get(outbox.size() - 1);
    }

    /** The code or link that ends the last message the sign-in service sent. */
    public String sentCode() {
        return sent().replaceAll(".* ", "");
    }

    /** Verifies the number without auto-retrieval and gives the phone credential of the code sent. */
    public String phoneCredential(String number) {
        run("auth\tverifyPhoneNumber\t" + number + "\t0");
        return credential("phone", "verificationId", "{verificationId}", "smsCode", "{sent}");
    }

    /** Runs one line and checks that it shows each of the texts. */
    public String expect(String line, String... texts) {
        String out = run(line);
        for (String text : texts) {
            assertTrue(line + " showed:\n" + out, out.contains(text));
        }
        return out;
    }

    /** A credential's JSON with every key that AirCommand reads, the given ones set. */
    public static String credential(String id, String... keysAndValues) {
        Map<String, String> json = new LinkedHashMap<>();
        for (String key : "id email password link accessToken idToken token secret verificationId smsCode serverAuthCode".split(" ")) {
            json.put(key, key.equals("id") ? id : "");
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(json).toString();
    }

    /**
     * Runs one tab-separated line and gives what it shows, one item a line. {sent} stands for
     * sentCode() and {verificationId} for the id of the last onPhoneCodeSent event.
     */
    public String run(String line) {
        if (line.contains("{sent}")) {
            line = line.replace("{sent}", sentCode());
        }
        line = line.replace("{verificationId}", verificationId);
        String[] fields = line.split("\t", -1);
        StringBuilder out = new StringBuilder();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        try {
            if (fields[0].equals("intent")) {
                activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(fields[1])));
            } else if (fields[0].equals("wait")) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(fields[1]) * 1000)));
            } else {
                FREObject[] args = new FREObject[fields.length - 1];
                for (int i = 1; i < fields.length; i++) {
                    String field = fields[i];
                    args[i - 1] = field.matches("true|false") ? FREObject.newObject(Boolean.parseBoolean(field))
                            : field.matches("-?\\d+(\\.\\d+)?") ? FREObject.newObject(Double.parseDouble(field))
                            : FREObject.newObject(field);
                }
                out.append("return ").append(functions.get(fields[0]).call(contexts.get(fields[0]), args)).append('\n');
            }
            shadowOf(getMainLooper()).idle();
        } catch (RuntimeException e) {
            out.append("error ").append(e).append('\n');
        }
        for (FREContext context : contexts.values()) {
            for (String[] event : context.events) {
                if (event[0].equals("onPhoneCodeSent")) {
                    verificationId = event[1];
                }
                out.append("event ").append(event[0]).append(' ').append(event[1]).append('\n');
            }
            context.events.clear();
        }
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        if (shown != null && shown != dialog) {
            out.append("dialog ").append(shadowOf(shown).getTitle()).append(": ").append(shadowOf(shown).getMessage()).append('\n');
        }
        return out.toString();
    }
}
