package com.calledex.chandangian;

import static com.calledex.chandangian.Host.credential;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthAccountTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.run("auth\tinit");
        host.run("auth\tcreateUserWithEmailAndPassword\tann@example.com\tsecret1");
        host.run("auth\tgetCurrentUser");
    }

    @Test
    public void getCurrentUserDescribesTheUserWithOneEntryPerLinkedProvider() throws Exception {
        host.expect("auth\tgetCurrentUser", "\"email\":\"ann@example.com\"", "\"providerId\":\"firebase\"",
                "\"providersData\":[{\"providerId\":\"password\",\"userId\":\"ann@example.com\"");
        host.run("auth\tlinkWithCredential\t" + credential("google.com", "idToken", "g-ann"));
        String user = host.expect("auth\tgetCurrentUser", "{\"providerId\":\"google.com\",\"userId\":\"g-ann\"");
        // Stripping "return " leaves the JSON of the user, whose providersData now holds two
        // entries: password and google.com.
        assertEquals(2, new JSONObject(user.substring("return ".length())).getJSONArray("providersData").length());
    }

    @Test
    public void reloadCurrentUserSendsTheUserBeforeTheResult() {
        String out = host.expect("auth\treloadCurrentUser", "event onAuthStateChanged {\"email\":\"ann@example.com\"", "event onReloadUserInfo 0|||");
        // The state-change event for the reloaded user must be printed before the reload result.
        assertTrue(out.indexOf("onAuthStateChanged") < out.indexOf("onReloadUserInfo"));
    }

    @Test
    public void fetchProvidersAndSignInMethodsForEmail() {
        host.expect("auth\tfetchProvidersForEmail\tann@example.com", "event onFetchProvidersForEmailResult 0|||[\"password\"]\n");
        host.expect("auth\tfetchSignInMethodsForEmail\tann@example.com", "event onFetchSigninMethodsForEmailResult 0|||[\"password\"]\n");
        // An email with no account still gives code 0, with an empty list.
        host.expect("auth\tfetchSignInMethodsForEmail\tbob@example.com", "event onFetchSigninMethodsForEmailResult 0|||[]\n");
    }

    @Test
    public void passwordResetCodeIsSentVerifiedAndConfirmed() {
        host.expect("auth\tsendPasswordResetEmail\tann@example.com\t", "event onSendPassResetEmailResult 0|||");
        // Host replaces {sent} with the code at the end of the last outbox message. Verifying it
        // gives back ann's email, confirming sets secret2, and the sign-in with secret2 shows the
        // new password took effect.
        host.expect("auth\tverifyPasswordResetCode\t{sent}", "event onVerifyPassResetCodeResult 0|||ann@example.com\n");
        host.expect("auth\tconfirmPasswordResetWithCode\t{sent}\tsecret2", "event onConfirmPassResetWithCodeResult 0|||");
        host.expect("auth\tsignInWithEmailPass\tann@example.com\tsecret2", "event onSignInResult 0|||");
    }

    @Test
    public void actionCodeIsCheckedThenAppliedOnce() {
        host.run("auth\tsendEmailVerification\t");
        // The code is the text after the last space of the last message the sign-in service sent.
        String code = host.sentCode();
        host.expect("auth\tcheckActionCode\t" + code, "event onCheckActionCodeResult 0|||1|||ann@example.com|||null\n");
        host.expect("auth\tapplyActionCode\t" + code, "event onApplyActionCodeResult 0|||");
        host.expect("auth\tgetCurrentUser", "\"isEmailVerified\":true");
        // Applying the same code a second time gives 6, so a code works only once; the email is
        // already verified by then.
        host.expect("auth\tapplyActionCode\t" + code, "event onApplyActionCodeResult 6|||");
    }

    @Test
    public void sendEmailVerificationSendsACodeToTheEmail() {
        host.expect("auth\tsendEmailVerification\t", "event onSendEmailVerificationResult 0|||");
        assertTrue(host.sent().startsWith("ann@example.com: "));
    }

    @Test
    public void updateProfileEmailAndPasswordChangeTheAccount() {
        host.expect("auth\tupdateProfile\tAnn\t", "event onProfileUpdateResult 0|||");
        // An empty name field with a photo URL: the next check still finds displayName "Ann", so
        // the empty field does not clear the earlier name.
        host.run("auth\tupdateProfile\t\thttps://example.com/ann.png");
        host.expect("auth\tgetCurrentUser", "\"displayName\":\"Ann\"", "ann.png");
        host.expect("auth\tupdateEmail\tann@example.org", "event onEmailUpdateResult 0|||");
        host.expect("auth\tupdatePassword\tsecret2", "event onPasswordUpdateResult 0|||");
        host.expect("auth\tsignInWithEmailPass\tann@example.org\tsecret2", "event onSignInResult 0|||");
    }

    @Test
    public void deleteUserNeedsARecentSignInThenRemovesTheAccount() {
        // "wait 360" idles the main looper for 360 seconds, after which deleteUser gives 3. A
        // fresh sign-in lets it succeed, and afterwards the same credentials give 2.
        host.run("wait\t360");
        host.expect("auth\tdeleteUser", "event onDeleteUserResult 3|||");
        host.run("auth\tsignInWithEmailPass\tann@example.com\tsecret1");
        host.expect("auth\tdeleteUser", "event onDeleteUserResult 0|||");
        host.expect("auth\tsignInWithEmailPass\tann@example.com\tsecret1", "event onSignInResult 2|||");
    }

    @Test
    public void reauthenticateChecksThePasswordAndRenewsTheRecentSignIn() {
        host.run("wait\t360");
        // A wrong password gives 1 and the right one 0. The right one also renews the sign-in,
        // since updatePassword then succeeds without one after the 360-second wait.
        host.expect("auth\treauthenticate\t" + credential("password", "email", "ann@example.com", "password", "wrong-1"), "event onReauthenticateResult 1|||");
        host.expect("auth\treauthenticate\t" + credential("password", "email", "ann@example.com", "password", "secret1"), "event onReauthenticateResult 0|||");
        host.expect("auth\tupdatePassword\tsecret2", "event onPasswordUpdateResult 0|||");
    }

    @Test
    public void linkWithCredentialAndUnlinkChangeTheProviders() {
        host.expect("auth\tlinkWithCredential\t" + credential("github.com", "token", "gh-ann"),
                "event onLinkWithResult 0|||{\"providerId\":\"github.com\",\"username\":\"\",\"newUser\":false");
        host.expect("auth\tunlink\tgithub.com", "event onUnlinkResult 0|||");
        // Unlinking a provider that is no longer linked gives -2.
        host.expect("auth\tunlink\tgithub.com", "event onUnlinkResult -2|||");
        // g-bob first signs in as an account of its own, then ann signs in again, so linking g-bob
        // to ann gives 4 with the message.
        host.run("auth\tsignInWithCredential\t" + credential("google.com", "idToken", "g-bob"));
        host.run("auth\tsignInWithEmailPass\tann@example.com\tsecret1");
        host.expect("auth\tlinkWithCredential\t" + credential("google.com", "idToken", "g-bob"),
                "event onLinkWithResult 4|||The credential is already linked to another account\n");
    }

    @Test
    public void getTokenGivesTheIdToken() {
        // Host turns "false" into a boolean FREObject; only the success code is checked.
        host.expect("auth\tgetToken\tfalse", "event onGetUserToken 0|||");
    }
}
