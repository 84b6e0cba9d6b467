/*
 * Phone verification through Host. The number "+15551234567" begins with "+", so Host's numeric
 * pattern does not match it and it is sent as a string. The timeout "0" or "60" is sent as a
 * Double: 0 leaves the code to be entered, while 60 lets auto-retrieval complete the sign-in.
 */
package com.calledex.chandangian;

import static com.calledex.chandangian.Host.credential;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthPhoneTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.run("auth\tinit");
    }

    @Test
    public void verifyPhoneNumberWithoutAutoRetrievalSendsACodeAndStaysInProgress() {
        // With timeout 0, both the code-sent and the auto-retrieval timeout events arrive, and the
        // in-progress flag stays true.
        String out = host.expect("auth\tverifyPhoneNumber\t+15551234567\t0", "event onPhoneCodeSent ", "event onPhoneAutoRetrievalTimeOut ");
        host.expect("auth\tisPhoneVerificationInProgress", "return true\n");
        // Keeps the first token after "onPhoneCodeSent"; verifying the same number again must
        // report that same id.
        String verificationId = out.replaceAll("(?s).*onPhoneCodeSent (\\S+).*", "$1");
        host.expect("auth\treVerifyPhoneNumber\t+15551234567\t0", "event onPhoneCodeSent " + verificationId + "\n");
        // Host fills {verificationId} from the last onPhoneCodeSent event and {sent} from the last
        // outbox code.
        host.expect("auth\tsignInWithCredential\t" + credential("phone", "verificationId", "{verificationId}", "smsCode", "{sent}"),
                "event onSignInResult 0|||{\"providerId\":\"phone\"");
    }

    @Test
    public void autoRetrievalCompletesTheVerificationSignsInAndClearsTheFlag() {
        String out = host.expect("auth\tverifyPhoneNumber\t+15551234567\t60", "event onSignInResult 0|||{\"providerId\":\"phone\"");
        // The auto-retrieval path reports the code it received before the sign-in completes.
        assertTrue(out.contains("event onPhoneVerificationResult 0|||" + host.sentCode() + "\n"));
        host.expect("auth\tisPhoneVerificationInProgress", "return false\n");
    }

    @Test
    public void invalidPhoneNumberFailsAndClearsTheFlag() {
        host.run("auth\tverifyPhoneNumber\t+15551234567\t0");
        // "555-1234" stays a string and fails with 1, which also clears the flag the previous call
        // left set.
        host.expect("auth\tverifyPhoneNumber\t555-1234\t0", "event onPhoneVerificationResult 1|||");
        host.expect("auth\tisPhoneVerificationInProgress", "return false\n");
    }

    @Test
    public void updatePhoneNumberSetsTheNumberUnlessAnotherAccountHoldsIt() {
        // The phone account signs in first, so its number is held by another account once ann is
        // created and fetched.
        host.run("auth\tsignInWithCredential\t" + host.phoneCredential("+15551234567"));
        host.run("auth\tcreateUserWithEmailAndPassword\tann@example.com\tsecret1");
        host.run("auth\tgetCurrentUser");
        String taken = host.phoneCredential("+15551234567");
        String code = host.sentCode();
        // A number already held gives 4 with the message, and the sent code as a third field.
        host.expect("auth\tupdatePhoneNumber\t" + taken, "event onPhoneUpdateResult 4|||The phone number is already in use by another account|||" + code + "\n");
        host.expect("auth\tupdatePhoneNumber\t" + host.phoneCredential("+15557654321"), "event onPhoneUpdateResult 0|||");
        host.expect("auth\tgetCurrentUser", "\"phoneNumber\":\"+15557654321\"");
    }
}
