/*
 * Setup tests: the language code and the two listeners, each of which must be initialised before
 * adding it has any effect.
 */
package com.calledex.chandangian;

import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AuthSetupTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.run("auth\tinit");
    }

    @Test
    public void languageCodeIsEmptyUntilSetThenHeldOrTakenFromTheApp() {
        // With no code set, the return prints as "return " followed directly by the newline.
        host.expect("auth\tgetLanguageCode", "return \n");
        host.run("auth\tsetLanguageCode\tfr");
        host.expect("auth\tgetLanguageCode", "return fr\n");
        host.run("auth\tuseAppLanguage");
        // After useAppLanguage, the code equals the default Locale's language tag.
        host.expect("auth\tgetLanguageCode", "return " + Locale.getDefault().toLanguageTag() + "\n");
    }

    @Test
    public void authStateListenerReportsEachChangeOnceAddedUntilRemoved() {
        // Adding before initAuthListener produces no event at all.
        assertFalse(host.run("auth\taddAuthStateListener").contains("event"));
        host.run("auth\tinitAuthListener");
        // Once initialised, adding reports the current state at once: {} since nobody is signed
        // in.
        host.expect("auth\taddAuthStateListener", "event onAuthStateChanged {}\n");
        host.expect("auth\tsignInAnonymously", "event onAuthStateChanged {\"email\":\"\"");
        host.run("auth\tremoveAuthStateListener");
        // After removal, signOut raises no state event.
        assertFalse(host.run("auth\tsignOut").contains("onAuthStateChanged"));
    }

    @Test
    public void idTokenListenerReportsSignInsAndNewTokensUntilRemoved() {
        assertFalse(host.run("auth\taddIdTokenListener").contains("event"));
        host.run("auth\tinitIdTokenListener");
        host.expect("auth\taddIdTokenListener", "event onIdTokenChanged {}\n");
        host.expect("auth\tsignInAnonymously", "event onIdTokenChanged {\"email\":\"\"");
        // getToken with true raises an id-token event as well as the token result.
        host.expect("auth\tgetToken\ttrue", "event onIdTokenChanged {\"email\":\"\"", "event onGetUserToken 0|||");
        host.run("auth\tremoveIdTokenListener");
        assertFalse(host.run("auth\tsignOut").contains("onIdTokenChanged"));
    }
}
