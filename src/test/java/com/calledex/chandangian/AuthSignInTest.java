/*
 * Sign-in paths of the auth extension. Each test starts from init with no user and reads the
 * result code from the onSignInResult or onCreateNewUserResult payload. Credentials come from
 * Host.credential, which fills every key AirCommand reads with "" and sets the given ones. Email
 * links and phone codes are read back from the sign-in service's outbox through sentCode.
 */
package com.calledex.chandangian;

import static com.calledex.chandangian.Host.credential;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthSignInTest {
    private static final String CREATE_ANN = "auth\tcreateUserWithEmailAndPassword\tann@example.com\tsecret1";
    /**
     * Full action-code settings for sendSignInLinkToEmail; the test at the end shows that url and
     * handleCodeInApp alone give -2.
     */
    private static final String SETTINGS = "{\"url\":\"https://example.com/finish\",\"handleCodeInApp\":true,\"iOSBundleID\":\"\","
            + "\"androidPackageName\":\"com.calledex.chandangian\",\"androidInstallIfNotAvailable\":false,\"androidMinVersion\":\"1\"}";
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.run("auth\tinit");
    }

    @Test
    public void createUserWithEmailAndPasswordMakesAndSignsInTheAccount() {
        // A new password user returns providerId password, an empty username, newUser true and an
        // empty profile.
        host.expect(CREATE_ANN, "event onCreateNewUserResult 0|||{\"providerId\":\"password\",\"username\":\"\",\"newUser\":true,\"profile\":{}}\n");
        host.expect("auth\tgetCurrentUser", "\"email\":\"ann@example.com\"");
    }

    @Test
    public void createUserFailuresCarryTheirResultCodes() {
        host.run(CREATE_ANN);
        // A second create with the same email gives 4, a 3-character password gives 5, and an
        // email without "@" gives 1.
        host.expect(CREATE_ANN, "event onCreateNewUserResult 4|||The email address is already in use by another account\n");
        host.expect("auth\tcreateUserWithEmailAndPassword\tbob@example.com\tabc", "event onCreateNewUserResult 5|||Password should be at least 6 characters\n");
        host.expect("auth\tcreateUserWithEmailAndPassword\tbob.example.com\tsecret1", "event onCreateNewUserResult 1|||");
    }

    @Test
    public void signInWithEmailPassSignsInTheAccount() {
        host.run(CREATE_ANN);
        host.run("auth\tsignOut");
        host.expect("auth\tsignInWithEmailPass\tann@example.com\tsecret1", "event onSignInResult 0|||{\"providerId\":\"password\",\"username\":\"\",\"newUser\":false");
    }

    @Test
    public void signInWithEmailPassRefusesUnknownEmailsWrongPasswordsAndTooManyTries() {
        host.run(CREATE_ANN);
        host.expect("auth\tsignInWithEmailPass\tbob@example.com\tsecret1", "event onSignInResult 2|||");
        // Three wrong passwords give 1 each and the fourth gives 8; the correct password still
        // succeeds right after.
        for (int i = 0; i < 3; i++) {
            host.expect("auth\tsignInWithEmailPass\tann@example.com\twrong-1", "event onSignInResult 1|||");
        }
        host.expect("auth\tsignInWithEmailPass\tann@example.com\twrong-1", "event onSignInResult 8|||");
        host.expect("auth\tsignInWithEmailPass\tann@example.com\tsecret1", "event onSignInResult 0|||");
    }

    @Test
    public void signInAnonymouslyMakesAnAnonymousAccount() {
        // An anonymous account has an empty providerId.
        host.expect("auth\tsignInAnonymously", "event onSignInResult 0|||{\"providerId\":\"\",\"username\":\"\",\"newUser\":true");
        host.expect("auth\tgetCurrentUser", "\"isAnonymous\":true");
    }

    @Test
    public void signInWithCustomTokenSignsInTheUidItNames() {
        // The first sign-in for uid7 creates the user (newUser true), the second finds it (false),
        // and an empty token gives 1.
        host.expect("auth\tsignInWithCustomToken\tuid7", "event onSignInResult 0|||", "\"newUser\":true");
        host.expect("auth\tgetCurrentUser", "\"userId\":\"uid7\"");
        host.expect("auth\tsignInWithCustomToken\tuid7", "\"newUser\":false");
        host.expect("auth\tsignInWithCustomToken\t", "event onSignInResult 1|||");
    }

    @Test
    public void signInWithCredentialSignsInWithEachProvider() {
        host.run(CREATE_ANN);
        host.expect("auth\tsignInWithCredential\t" + credential("password", "email", "ann@example.com", "password", "secret1"),
                "event onSignInResult 0|||{\"providerId\":\"password\"");
        // Each pair is a provider id and the key that carries its token; the credential JSON puts
        // "t-" plus the provider id under that key.
        String[][] providers = {{"facebook.com", "accessToken"}, {"google.com", "idToken"}, {"twitter.com", "token"},
                {"github.com", "token"}, {"playgames.google.com", "serverAuthCode"}};
        for (String[] provider : providers) {
            host.expect("auth\tsignInWithCredential\t" + credential(provider[0], provider[1], "t-" + provider[0]),
                    "event onSignInResult 0|||{\"providerId\":\"" + provider[0] + "\"");
        }
        host.run("auth\tsendSignInLinkToEmail\tbob@example.com\t" + SETTINGS);
        String link = host.sentCode();
        // An email-link credential signs in with providerId password, like email and password.
        host.expect("auth\tsignInWithCredential\t" + credential("emailLink", "email", "bob@example.com", "link", link),
                "event onSignInResult 0|||{\"providerId\":\"password\"");
        host.expect("auth\tsignInWithCredential\t" + host.phoneCredential("+15551234567"),
                "event onSignInResult 0|||{\"providerId\":\"phone\"");
    }

    @Test
    public void unknownOrUnparsableCredentialFailsSignInAndLinkAndSendsNothingForReauthenticate() {
        // One credential has an id no provider matches and one is cut-off JSON; both give -2 for
        // sign-in and link, while reauthenticate prints no event.
        String[] bad = {credential("example.org"), "{\"id\":"};
        for (String json : bad) {
            host.expect("auth\tsignInWithCredential\t" + json, "event onSignInResult -2|||");
        }
        host.run(CREATE_ANN);
        host.run("auth\tgetCurrentUser");
        for (String json : bad) {
            host.expect("auth\tlinkWithCredential\t" + json, "event onLinkWithResult -2|||");
            assertFalse(host.run("auth\treauthenticate\t" + json).contains("event"));
        }
    }

    @Test
    public void emailLinkIsSentRecognizedAndUsedOnce() {
        host.expect("auth\tsendSignInLinkToEmail\tann@example.com\t" + SETTINGS, "event onSendSignInLinkResult 0|||");
        String link = host.sentCode();
        host.expect("auth\tisSignInWithEmailLink\t" + link, "return true\n");
        // The bare continue URL is not recognised as a sign-in link.
        host.expect("auth\tisSignInWithEmailLink\thttps://example.com/finish", "return false\n");
        host.expect("auth\tsignInWithEmailLink\tann@example.com\t" + link, "event onSignInResult 0|||{\"providerId\":\"password\"", "\"newUser\":true");
        // A link works once; the second use gives 6.
        host.expect("auth\tsignInWithEmailLink\tann@example.com\t" + link, "event onSignInResult 6|||");
    }

    @Test
    public void sendSignInLinkFailsWithoutCompleteSettings() {
        host.expect("auth\tsendSignInLinkToEmail\tann@example.com\t", "event onSendSignInLinkResult -2|||");
        host.expect("auth\tsendSignInLinkToEmail\tann@example.com\t{\"url\":\"https://example.com\",\"handleCodeInApp\":true}",
                "event onSendSignInLinkResult -2|||");
    }

    @Test
    public void signOutLeavesNoCurrentUser() {
        host.run("auth\tsignInAnonymously");
        host.run("auth\tsignOut");
        // With nobody signed in, getCurrentUser returns an empty JSON object.
        host.expect("auth\tgetCurrentUser", "return {}\n");
    }

    @Test
    public void eachFailureArrivesAsOneEventWithItsResultCode() {
        host.run("auth\tsignInAnonymously");
        host.run("auth\tgetCurrentUser");
        // The whole output is compared, so the call returns null and exactly one event follows,
        // with code 7 and its message.
        assertEquals("return null\nevent onSendEmailVerificationResult 7|||This account has no email\n", host.run("auth\tsendEmailVerification\t"));
    }
}
