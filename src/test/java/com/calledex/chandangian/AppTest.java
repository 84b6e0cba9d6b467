/*
 * Robolectric tests of the app shell, each on a fresh Host that launches the launcher activity and
 * loads both extensions. They check the printed version, which activity the contexts hand out,
 * that each extension's "command" function and static context are wired up, and the licence
 * dialog.
 */
package com.calledex.chandangian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.adobe.fre.FREContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void getVersionCodePrintsTheAppsVersion() throws Exception {
        // System.out is swapped for a buffer to capture what main prints.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            GetVersionCode.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        Context app = RuntimeEnvironment.getApplication();
        // The expected text is the package's versionName followed by the platform line separator,
        // which is what a single println of it prints.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName + System.lineSeparator(), printed.toString());
    }

    @Test
    public void launcherStartsAirAppEntryWhichTheContextsHandOut() throws Exception {
        Host host = new Host();
        // Host starts whatever the launch intent names, so this pins that class to AIRAppEntry,
        // and every loaded context must return that same instance.
        assertTrue(host.activity instanceof AIRAppEntry);
        for (FREContext context : host.contexts.values()) {
            assertSame(host.activity, context.getActivity());
        }
    }

    @Test
    public void eachExtensionLoadsItsCommandFunctionAndDispatchesThroughItsContext() throws Exception {
        Host host = new Host();
        assertTrue(host.contexts.get("auth").getFunctions().get("command") instanceof com.zalvolio.firebase.auth.AirCommand);
        assertTrue(host.contexts.get("dynamicLinks").getFunctions().get("command") instanceof com.zalvolio.firebase.dynamicLinks.AirCommand);
        // assertSame checks that the static AS3_CONTEXT holds the very context Host loaded, the
        // one AirCommand dispatches events through.
        assertSame(host.contexts.get("auth"), com.zalvolio.firebase.auth.MyExtension.AS3_CONTEXT);
        assertSame(host.contexts.get("dynamicLinks"), com.zalvolio.firebase.dynamicLinks.MyExtension.AS3_CONTEXT);
    }

    @Test
    public void isTestVersionShowsTheDemoNoticeWhileTheLicenceCheckRefuses() throws Exception {
        Host host = new Host();
        for (String extension : host.contexts.keySet()) {
            // Host reports a dialog only if it differs from the latest one before the call, so
            // each extension must raise its own new dialog and return null.
            host.expect(extension + "\tisTestVersion", "return null", "dialog This is a DEMO: You are using the demo license");
        }
    }
}
