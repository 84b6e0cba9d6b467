/*
 * Connects calls from an Adobe AIR native extension to Firebase Authentication on Android. `call`
 * reads a command name from the first argument, maps it to the `commands` enum and runs the
 * matching `FirebaseAuth` or `FirebaseUser` operation with the remaining arguments. Four commands
 * return a value directly; the others report back later through status events. Each event payload
 * is a result code, then "|||", then optional data, and `dispatchTaskException` classifies
 * failures. State is shared across calls: the auth instance, the cached `_user`, the listeners,
 * the phone resend token and a persisted in-progress flag. `init` must run before anything touches
 * `_auth` or the preferences, and user-level commands need `_user` already set by `getCurrentUser`
 * or a listener callback.
 */
package com.zalvolio.firebase.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.ActionCodeResult;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AdditionalUserInfo;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthActionCodeException;
import com.google.firebase.auth.FirebaseAuthEmailException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GithubAuthProvider;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.auth.ProviderQueryResult;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.zalvolio.Conversions;

import java.util.List;
import java.util.concurrent.TimeUnit;

import welriTra.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance answers every command through `call`. The fields below carry state from one command
 * to the next, such as the listener built by `initAuthListener` and later added by
 * `addAuthStateListener`, or the resend token saved by one verification and reused by the next.
 * That state persists only while the same instance keeps receiving the calls.
 */
public class AirCommand implements FREFunction {
    /**
     * Constant names must match the command string exactly, because `call` looks them up with
     * `valueOf`, which is case-sensitive. `ActionCodeResult_getData` and
     * `ActionCodeResult_getOperation` have no case in the switch, so they reach `default` and
     * return null.
     */
    private enum commands {
        isTestVersion,
        init,
        initAuthListener,
        initIdTokenListener,
        addAuthStateListener,
        removeAuthStateListener,
        addIdTokenListener,
        removeIdTokenListener,
        createUserWithEmailAndPassword,
        signInWithEmailPass,
        signInWithEmailLink,
        signInWithCredential,
        signInAnonymously,
        signInWithCustomToken,
        signOut,
        fetchProvidersForEmail,
        fetchSignInMethodsForEmail,
        sendSignInLinkToEmail,
        isSignInWithEmailLink,
        sendPasswordResetEmail,
        confirmPasswordResetWithCode,
        checkActionCode,
        verifyPasswordResetCode,
        applyActionCode,
        setLanguageCode,
        getLanguageCode,
        useAppLanguage,
        getCurrentUser,
        reloadCurrentUser,
        updatePhoneNumber,
        updateProfile,
        updateEmail,
        updatePassword,
        sendEmailVerification,
        deleteUser,
        reauthenticate,
        linkWithCredential,
        unlink,
        getToken,
        ActionCodeResult_getData,
        ActionCodeResult_getOperation,
        isPhoneVerificationInProgress,
        verifyPhoneNumber,
        reVerifyPhoneNumber,
    }

    //activity stuff
    private Activity _activity;

    //basic firebase stuff
    private FirebaseUser _user;
    /**
     * Assigned by `init`, and replaced by the listener callbacks whenever they see a signed-in
     * user. The `setLanguageCode`, `getLanguageCode`, `useAppLanguage` and `signOut` cases use it
     * without a null check, so `init` has to come first.
     */
    private FirebaseAuth _auth;
    /**
     * Private preferences file named "FirebaseAuth". Here it holds only the
     * phone-verification-in-progress flag. Because the value is written to storage, a verification
     * started before an app restart still reads as in progress afterwards, until a completed or
     * failed callback clears it.
     */
    private SharedPreferences _sharedPreferences;

    //listeners
    private FirebaseAuth.AuthStateListener _authListener;
    /**
     * Built by `initIdTokenListener`. While it is null, the add and remove id-token commands do
     * nothing and report nothing.
     */
    private FirebaseAuth.IdTokenListener _idTokenListener;
    /**
     * Replaced on every `verifyPhoneNumber` call, so only the newest request's callbacks are held
     * here.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Null until the first `onCodeSent`. Before that, `reVerifyPhoneNumber` passes null exactly as
     * `verifyPhoneNumber` does, so it starts a fresh request rather than a resend.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;

    //dialog stuff
    private boolean isDialogCalled = false;
    /**
     * Both dialog flags are written only by `showTestVersionDialog`: this one by the OK button,
     * `isDialogCalled` right after the dialog is shown.
     */
    private boolean isDialogClicked = false;

    /**
     * Shows a modal dialog built on the current `_activity` when both `MyExtension` checks return
     * false. It sends no event and returns nothing to the caller.
     */
    private void showTestVersionDialog() {
        // Both negated conditions must hold. If either check returns true, no dialog is built and
        // neither flag changes.
        if(!com.zalvolio.dependency.overrideAir.MyExtension.isAneLabIdAlreadyCompared() && !com.zalvolio.dependency.overrideAir.MyExtension.doesAneLabIdMatch()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
            dialogBuilder.setTitle("This is a DEMO");
            dialogBuilder.setMessage("You are using the demo license of SampleVendor.example Products.");
            // Non-cancelable, so the back key and outside touches cannot close it; only the OK
            // button dismisses it.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    isDialogClicked = true;
                }
            });
            AlertDialog myAlert = dialogBuilder.create();
            myAlert.show();

            // Set straight after `show()`, before any tap. True means the dialog was displayed,
            // not that it was acknowledged; `isDialogClicked` records the tap.
            isDialogCalled = true;
        }
    }

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // The first argument is always the command name. Each case then reads its own further
        // arguments by position, starting at index 1.
        String air_command = Conversions.AirToJava_String(args[0]);
        // Stays null for every command that only starts asynchronous work. Only `getCurrentUser`,
        // `isSignInWithEmailLink`, `getLanguageCode` and `isPhoneVerificationInProgress` put a
        // value here.
        FREObject output = null;
        // Refreshed on every call, so dialogs and activity-scoped completion listeners registered
        // by this command bind to the activity current at that moment.
        _activity = context.getActivity();

        // An unknown command string makes `valueOf` throw `IllegalArgumentException` before any
        // case runs, so `default` is reached only by enum constants without a case.
        switch (commands.valueOf(air_command)) {

            case isTestVersion:
                showTestVersionDialog();
                break;

            case init:
                toTrace("init started");
                _auth = FirebaseAuth.getInstance();
                // Runs after `FirebaseAuth.getInstance()`. Until this has run,
                // `isPhoneVerificationInProgress` and every phone verification step that writes
                // the flag would dereference a null field.
                _sharedPreferences = _activity.getSharedPreferences("FirebaseAuth", Context.MODE_PRIVATE);
                toTrace("init finished");
                break;

            case initAuthListener:
                initAuthListener();
                break;

            case initIdTokenListener:
                initIdTokenListener();
                break;

            case addAuthStateListener:
                // Both `init` and `initAuthListener` must have run. Otherwise nothing is
                // registered and no event tells the caller so.
                if(_auth != null && _authListener != null) {
                    _auth.addAuthStateListener(_authListener);
                }
                break;

            case removeAuthStateListener:
                // Removal passes whatever object the field holds now. If `initAuthListener` has
                // run again since the add, the new object is passed and the old listener stays
                // registered.
                if(_auth != null && _authListener != null) {
                    _auth.removeAuthStateListener(_authListener);
                }
                break;

            case addIdTokenListener:
                if(_auth != null && _idTokenListener != null) {
                    _auth.addIdTokenListener(_idTokenListener);
                }
                break;

            case removeIdTokenListener:
                if(_auth != null && _idTokenListener != null) {
                    _auth.removeIdTokenListener(_idTokenListener);
                }
                break;

            case getCurrentUser:
                // Synchronous. Returns the user JSON as a string, and also refreshes `_user` as a
                // side effect; when nobody is signed in the string is "{}".
                output = Conversions.JavaToAir_String(getCurrentUser().toString());
                break;

            case reloadCurrentUser:
                reloadCurrentUser();
                break;

            case updatePhoneNumber:
                updatePhoneNumber(Conversions.AirToJava_String(args[1]));
                break;

            case updateProfile:
                updateProfile(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            case updateEmail:
                updateEmail(Conversions.AirToJava_String(args[1]));
                break;

            case updatePassword:
                updatePassword(Conversions.AirToJava_String(args[1]));
                break;

            case sendEmailVerification:
                sendEmailVerification(Conversions.AirToJava_String(args[1]));
                break;

            case fetchProvidersForEmail:
                fetchProvidersForEmail(Conversions.AirToJava_String(args[1]));
                break;

            case fetchSignInMethodsForEmail:
                fetchSignInMethodsForEmail(Conversions.AirToJava_String(args[1]));
                break;

            case sendSignInLinkToEmail:
                sendSignInLinkToEmail(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            case isSignInWithEmailLink:
                output = Conversions.JavaToAir_Boolean(isSignInWithEmailLink(Conversions.AirToJava_String(args[1])));
                break;

            case sendPasswordResetEmail:
                sendPasswordResetEmail(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            case confirmPasswordResetWithCode:
                confirmPasswordResetWithCode(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            case checkActionCode:
                checkActionCode(Conversions.AirToJava_String(args[1]));
                break;

            case verifyPasswordResetCode:
                verifyPasswordResetCode(Conversions.AirToJava_String(args[1]));
                break;

            case applyActionCode:
                applyActionCode(Conversions.AirToJava_String(args[1]));
                break;

            case setLanguageCode:
                _auth.setLanguageCode(Conversions.AirToJava_String(args[1]));
                break;

            case getLanguageCode:
                // Maps a missing language code to an empty string, so the caller always receives a
                // string.
                if(_auth.getLanguageCode() != null) {
                    output = Conversions.JavaToAir_String(_auth.getLanguageCode());
                } else {
                    output = Conversions.JavaToAir_String("");
                }
                break;

            case useAppLanguage:
                _auth.useAppLanguage();
                break;

            case deleteUser:
                deleteUser();
                break;

            case reauthenticate:
                reauthenticate(Conversions.AirToJava_String(args[1]));
                break;

            case linkWithCredential:
                linkWithCredential(Conversions.AirToJava_String(args[1]));
                break;

            case unlink:
                unlink(Conversions.AirToJava_String(args[1]));
                break;

            case createUserWithEmailAndPassword:
                createUserWithEmailAndPassword(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            case signInWithEmailPass:
                signInWithEmailPass(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            case signInWithEmailLink:
                signInWithEmailLink(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            case signInWithCredential:
                signInWithCredential(Conversions.AirToJava_String(args[1]));
                break;

            case signInAnonymously:
                signInAnonymously();
                break;

            case signInWithCustomToken:
                signInWithCustomToken(Conversions.AirToJava_String(args[1]));
                break;

            case signOut:
                // Synchronous and sends no result event. Registered auth state listeners then
                // report the signed-out user as "{}".
                _auth.signOut();
                break;

            case getToken:
                // The boolean decides whether `getIdToken` forces a refresh or may return a cached
                // token.
                getToken(Conversions.AirToJava_Boolean(args[1]));
                break;

            case isPhoneVerificationInProgress:
                // Reads the persisted flag and defaults to false when it was never written.
                output = Conversions.JavaToAir_Boolean(_sharedPreferences.getBoolean(ExConsts.PHONE_VERIFICATION_IN_PROGRESS, false));
                break;

            case verifyPhoneNumber:
                // The timeout arrives as a double and the cast truncates it, e.g. 60.9 becomes 60
                // seconds. A null resend token makes this a new verification.
                verifyPhoneNumber(Conversions.AirToJava_String(args[1]), (long)Conversions.AirToJava_Double(args[2]), null);
                break;

            case reVerifyPhoneNumber:
                // Same as `verifyPhoneNumber`, but reuses the token saved by the last
                // `onCodeSent`, so the provider resends the code for the earlier request.
                verifyPhoneNumber(Conversions.AirToJava_String(args[1]), (long)Conversions.AirToJava_Double(args[2]), mResendToken);
                break;

            default:
                break;
        }

        // Null for every asynchronous command; those commands send their outcome later as status
        // events.
        return output;
    }

    /**
     * Delegates to `_auth`. The boxed result is converted for AIR in `call`, and a null `_auth`
     * here means `init` was skipped.
     */
    private Boolean isSignInWithEmailLink(String emailLink) {
        return _auth.isSignInWithEmailLink(emailLink);
    }

    /**
     * Starts phone verification and marks it in progress. Its callbacks send code-sent, timeout
     * and result events, and on automatic verification it signs in directly.
     */
    private void verifyPhoneNumber(String phoneNumber, long timeout, PhoneAuthProvider.ForceResendingToken resendToken) {
        toTrace("verifyPhoneNumber: " + phoneNumber);
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // The flag is cleared with a synchronous `commit` before any event goes out, so a
                // caller that queries `isPhoneVerificationInProgress` in response already sees
                // false.
                _sharedPreferences.edit().putBoolean(ExConsts.PHONE_VERIFICATION_IN_PROGRESS, false).commit();
                toTrace("onVerificationCompleted" + credential);
                // The data field is the credential's SMS code. When the credential carries none,
                // string concatenation writes the text "null".
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.PHONE_VERIFICATION_RESULT, ExConsts.RESULT_SUCCESS + "|||" + credential.getSmsCode());
                // Signs in with the auto-verified credential at once. The caller therefore also
                // receives a `SIGN_IN_RESULT` event after this verification result.
                signInWithCredentialNative(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // The flag is cleared here too. The failure is then classified like any task
                // exception, but reported under the phone verification event name.
                _sharedPreferences.edit().putBoolean(ExConsts.PHONE_VERIFICATION_IN_PROGRESS, false).commit();
                dispatchTaskException(ExConsts.PHONE_VERIFICATION_RESULT, e);
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                toTrace("onCodeSent > verificationId = " + verificationId);

                // Save the resending token so we can use it later
                mResendToken = token;

                // The payload is the bare verification id, with no result prefix. The caller later
                // sends it with the typed SMS code as "verificationId" and "smsCode" in a "phone"
                // credential JSON to `signInWithCredential`.
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.PHONE_CODE_SENT, verificationId);
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(String verificationId) {
                toTrace("onCodeAutoRetrievalTimeOut > verificationId = " + verificationId);

                // A timeout does not clear the in-progress flag. It stays true until a completed
                // or failed callback arrives.
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.PHONE_AUTO_RETRIEVAL_TIME_OUT, verificationId);
            }
        };

        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                timeout,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                _activity,               // Activity (for callback binding)
                mCallbacks,         // OnVerificationStateChangedCallbacks
                resendToken
        );
        // The flag is set after the request has been started, and only the completed and failed
        // callbacks reset it.
        _sharedPreferences.edit().putBoolean(ExConsts.PHONE_VERIFICATION_IN_PROGRESS, true).commit();
    }

    /**
     * Applies an out-of-band action code through `_auth` and reports the outcome as
     * `APPLY_ACTION_CODE_RESULT`. On success there is no data after the separator.
     */
    private void applyActionCode(String actionCode) {
        toTrace("applyActionCode started...");
        _auth.applyActionCode(actionCode).addOnCompleteListener(_activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Exception taskException = task.getException();
                // The exception is checked before `isSuccessful`. A cancelled task has no
                // exception and is not successful, so it falls through to `RESULT_UNKNOWN`. Every
                // completion handler below follows this same three-way split.
                if (taskException != null) {
                    toTrace("applyActionCode finished with exception");
                    dispatchTaskException(ExConsts.APPLY_ACTION_CODE_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("applyActionCode finished with success");

                    // The trailing separator keeps the two-field shape of the payload even though
                    // there is no data, e.g. the success code followed by "|||" and nothing.
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.APPLY_ACTION_CODE_RESULT, ExConsts.RESULT_SUCCESS + "|||");
                } else {
                    toTrace("applyActionCode finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.APPLY_ACTION_CODE_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Verifies a password reset code without using it. On success the data field is the string the
     * task returns.
     */
    private void verifyPasswordResetCode(String code) {
        toTrace("verifyPasswordResetCode started...");
        _auth.verifyPasswordResetCode(code).addOnCompleteListener(_activity, new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("verifyPasswordResetCode finished with exception");
                    dispatchTaskException(ExConsts.VERIFY_PASSWORD_RESET_CODE_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("verifyPasswordResetCode finished with success");
                    // The task's string result is the email address the reset code belongs to, and
                    // it becomes the data field.
                    String email = task.getResult();
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.VERIFY_PASSWORD_RESET_CODE_RESULT, ExConsts.RESULT_SUCCESS + "|||" + email);
                } else {
                    toTrace("verifyPasswordResetCode finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.VERIFY_PASSWORD_RESET_CODE_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Inspects an action code without applying it. On success it sends the operation and two data
     * entries from the `ActionCodeResult`.
     */
    private void checkActionCode(String code) {
        toTrace("checkActionCode started...");
        _auth.checkActionCode(code).addOnCompleteListener(_activity, new OnCompleteListener<ActionCodeResult>() {
            @Override
            public void onComplete(@NonNull Task<ActionCodeResult> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("checkActionCode finished with exception");
                    dispatchTaskException(ExConsts.CHECK_ACTION_CODE_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("checkActionCode finished with success");
                    // The success payload has four fields: the result code, the operation as an
                    // integer, then the data entries at index 0 and 1. An entry the result lacks
                    // is concatenated as "null".
                    int operation =  task.getResult().getOperation();
                    String data1 =  task.getResult().getData(0);
                    String data2 = task.getResult().getData(1);

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CHECK_ACTION_CODE_RESULT, ExConsts.RESULT_SUCCESS + "|||" + operation + "|||" + data1 + "|||" + data2);
                } else {
                    toTrace("checkActionCode finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CHECK_ACTION_CODE_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Completes a password reset with the code and the new password, and reports
     * `CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT` with no data.
     */
    private void confirmPasswordResetWithCode(String code, String pass) {
        toTrace("confirmPasswordResetWithCode started...");
        _auth.confirmPasswordReset(code, pass).addOnCompleteListener(_activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("confirmPasswordResetWithCode finished with exception");
                    dispatchTaskException(ExConsts.CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("confirmPasswordResetWithCode finished with success");

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT, ExConsts.RESULT_SUCCESS + "|||");
                } else {
                    toTrace("confirmPasswordResetWithCode finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CONFIRM_PASSWORD_RESET_WITH_CODE_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Signs in with a custom token. Like the other sign-in paths, it reports under
     * `SIGN_IN_RESULT` with the additional user info as JSON.
     */
    private void signInWithCustomToken(String token) {
        toTrace("signInWithCustomToken started...");
        _auth.signInWithCustomToken(token).addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("signInWithCustomToken finished with exception");
                    dispatchTaskException(ExConsts.SIGN_IN_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("signInWithCustomToken finished with success");
                    // Starts as "{}" so the payload still carries a JSON object when the task
                    // result is null.
                    String additionalUserInfo = "{}";
                    if (task.getResult() != null) {
                        JSONObject userInfo = convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo());
                        additionalUserInfo = userInfo.toString();
                    }
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SIGN_IN_RESULT, ExConsts.RESULT_SUCCESS + "|||" + additionalUserInfo);
                } else {
                    toTrace("signInWithCustomToken finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SIGN_IN_RESULT, ExConsts.RESULT_UNKNOWN + "|||");

                }
            }
        });
    }

    /**
     * Completes email-link sign-in. The link is the one received by email, and
     * `isSignInWithEmailLink` can check it first.
     */
    private void signInWithEmailLink(String email, String emailLink) {
        toTrace("signInWithEmailLink started...");
        _auth.signInWithEmailLink(email, emailLink).addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("signInWithEmailLink finished with exception");
                    dispatchTaskException(ExConsts.SIGN_IN_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("signInWithEmailLink finished with success");
                    String additionalUserInfo = "{}";
                    if (task.getResult() != null) {
                        JSONObject userInfo = convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo());
                        additionalUserInfo = userInfo.toString();
                    }
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SIGN_IN_RESULT, ExConsts.RESULT_SUCCESS + "|||" + additionalUserInfo);
                } else {
                    toTrace("signInWithEmailLink finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SIGN_IN_RESULT, ExConsts.RESULT_UNKNOWN + "|||");

                }
            }
        });
    }

    /**
     * Email and password sign-in. It shares the `SIGN_IN_RESULT` event and payload shape with
     * every other sign-in method, so the caller cannot tell from the event which method produced
     * it.
     */
    private void signInWithEmailPass(String email, String pass) {
        toTrace("signInWithEmailPass started...");
        _auth.signInWithEmailAndPassword(email, pass).addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("signInWithEmailPass finished with exception");
                    dispatchTaskException(ExConsts.SIGN_IN_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("signInWithEmailPass finished with success");
                    String additionalUserInfo = "{}";
                    if (task.getResult() != null) {
                        JSONObject userInfo = convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo());
                        additionalUserInfo = userInfo.toString();
                    }

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SIGN_IN_RESULT, ExConsts.RESULT_SUCCESS + "|||" + additionalUserInfo);

                } else {
                    toTrace("signInWithEmailPass finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SIGN_IN_RESULT, ExConsts.RESULT_UNKNOWN + "|||");

                }
            }
        });
    }

    /**
     * Builds `ActionCodeSettings` from a JSON string. It returns null for an empty string or for
     * any JSON missing one of the six required keys, and callers pass that null straight to
     * Firebase.
     */
    private ActionCodeSettings convertJsonToActionCodeSettings(String json) {
        ActionCodeSettings.Builder builder = null;
        ActionCodeSettings result = null;
        // An empty string skips parsing entirely and leaves the result null.
        if (json.length() >= 1) {
            builder = ActionCodeSettings.newBuilder();

            try {
                JSONObject jsonObject = new JSONObject(json);
                // The strict getters throw when a key is absent or has the wrong type. A full
                // input looks like
                // {"url":"…","handleCodeInApp":true,"iOSBundleID":"…","androidPackageName":"…","androidInstallIfNotAvailable":false,"androidMinVersion":"…"}.
                builder.setUrl(jsonObject.getString("url"));
                builder.setHandleCodeInApp(jsonObject.getBoolean("handleCodeInApp"));
                builder.setIOSBundleId(jsonObject.getString("iOSBundleID"));
                builder.setAndroidPackageName(
                        jsonObject.getString("androidPackageName"),
                        jsonObject.getBoolean("androidInstallIfNotAvailable"),
                        jsonObject.getString("androidMinVersion")
                );
                result = builder.build();
            } catch (JSONException e) {
                // Only the message is traced; `result` stays null because `build()` was never
                // reached.
                toTrace(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Serialises a `FirebaseUser` to the JSON sent in auth-state and id-token events and returned
     * by `getCurrentUser`. Null string fields become "", and the object has a "providersData"
     * array and a "metadata" object.
     */
    private JSONObject convertUserToJson(FirebaseUser user) {
        JSONObject jsonUpObj = new JSONObject();

        // A null user yields an empty object, which the AS3 side receives as "{}" to mean signed
        // out.
        if (user != null) {
            try {
                String userDisplayName = "";
                String userUId = "";
                String userPhone = "";
                String userEmail = "";
                String userPhotoUrl = "";
                String userProviderId = "";

                // Each nullable getter is checked so that absent values are stored as "" rather
                // than omitted, giving the receiver a fixed set of keys.
                if (user.getEmail() != null)
                    userEmail = user.getEmail();
                if (user.getDisplayName() != null)
                    userDisplayName = user.getDisplayName();
                if (user.getPhotoUrl() != null)
                    userPhotoUrl = user.getPhotoUrl().toString();
                if (user.getPhoneNumber() != null)
                    userPhone = user.getPhoneNumber();
                if (user.getUid() != null)
                    userUId = user.getUid();
                if (user.getProviderId() != null)
                    userProviderId = user.getProviderId();

                jsonUpObj.put("email", userEmail);
                jsonUpObj.put("displayName", userDisplayName);
                jsonUpObj.put("photoUrl", userPhotoUrl);
                jsonUpObj.put("phoneNumber", userPhone);
                jsonUpObj.put("userId", userUId);
                jsonUpObj.put("providerId", userProviderId);
                jsonUpObj.put("isAnonymous",  user.isAnonymous());
                jsonUpObj.put("isEmailVerified",  user.isEmailVerified());

                JSONArray jsonProviderArray = new JSONArray();

                // Each linked provider becomes one object in "providersData", carrying the same
                // string keys as the top level plus "isEmailVerified".
                for (UserInfo userInfo : user.getProviderData()) {
                    JSONObject jsonUpInfoObj =  new JSONObject();
                    // The reused locals are reset on every pass. Without this, a provider whose
                    // getter returns null would inherit the previous provider's value.
                    userProviderId = "";
                    userUId = "";
                    userDisplayName = "";
                    userEmail = "";
                    userPhotoUrl = "";
                    userPhone = "";


                    if (userInfo.getProviderId() != null)
                        userProviderId = userInfo.getProviderId();
                    if (userInfo.getUid() != null)
                        userUId = userInfo.getUid();
                    if (userInfo.getDisplayName() != null)
                        userDisplayName = userInfo.getDisplayName();
                    if (userInfo.getEmail() != null)
                        userEmail = userInfo.getEmail();
                    if (userInfo.getPhotoUrl() != null)
                        userPhotoUrl = userInfo.getPhotoUrl().toString();
                    if (userInfo.getPhoneNumber() != null)
                        userPhone = userInfo.getPhoneNumber();

                    jsonUpInfoObj.put("providerId", userProviderId);
                    jsonUpInfoObj.put("userId", userUId);
                    jsonUpInfoObj.put("displayName", userDisplayName);
                    jsonUpInfoObj.put("email", userEmail);
                    jsonUpInfoObj.put("photoUrl", userPhotoUrl);
                    jsonUpInfoObj.put("phoneNumber", userPhone);
                    jsonUpInfoObj.put("isEmailVerified", userInfo.isEmailVerified());
                    jsonProviderArray.put(jsonUpInfoObj);
                }

                jsonUpObj.put("providersData", jsonProviderArray);


                JSONObject jsonMetaDataObj =  new JSONObject();

                // Without metadata the "metadata" key still appears, as an empty object. With
                // metadata it holds the two timestamps as the longs Firebase returns.
                FirebaseUserMetadata metadata = user.getMetadata();
                if (metadata != null) {
                    jsonMetaDataObj.put("creationTime", metadata.getCreationTimestamp());
                    jsonMetaDataObj.put("lastSignInTime", metadata.getLastSignInTimestamp());
                }

                jsonUpObj.put("metadata", jsonMetaDataObj);

            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        return jsonUpObj;
    }

    /**
     * Turns the credential JSON into an `AuthCredential` chosen by its "id" field. Returns null
     * for an unknown id or when "id" could not be read.
     */
    private AuthCredential convertJsonToAuthCredential(JSONObject jsonBodyObj) {
        AuthCredential credential = null;
        String type = "";
        String userEmail = "";
        String userPassword = "";
        String userLink = "";
        String userAccessToken = "";
        String userIdToken = "";
        String userToken = "";
        String userSecret = "";
        String verificationId = "";
        String verificationSmsCode = "";
        String serverAuthCode = "";

        // Keys are read in a fixed order and the first missing one throws, leaving every later
        // field as "". Every key must therefore be present even when unused. For example, a
        // "google.com" JSON without "link" loses "accessToken" and "idToken", which come after it,
        // while a "password" JSON still keeps its email and password.
        try {
            type = jsonBodyObj.getString("id");
            userEmail = jsonBodyObj.getString("email");
            userPassword = jsonBodyObj.getString("password");
            userLink = jsonBodyObj.getString("link");
            userAccessToken = jsonBodyObj.getString("accessToken");
            userIdToken = jsonBodyObj.getString("idToken");
            userToken = jsonBodyObj.getString("token");
            userSecret = jsonBodyObj.getString("secret");
            verificationId = jsonBodyObj.getString("verificationId");
            verificationSmsCode = jsonBodyObj.getString("smsCode");
            serverAuthCode = jsonBodyObj.getString("serverAuthCode");
        } catch (JSONException e) {
            // Parse errors are only printed. The method goes on with whatever fields were filled,
            // and `type` stays "" if "id" was the missing key.
            e.printStackTrace();
        }

        // Matches exact id strings. Each branch uses only the fields its provider needs, such as
        // token and secret for "twitter.com".
        if (type.equals("password")){
            credential = EmailAuthProvider.getCredential(userEmail, userPassword);
        } else if (type.equals("emailLink")) {
            credential = EmailAuthProvider.getCredentialWithLink(userEmail, userLink);
        } else if (type.equals("facebook.com")) {
            // Facebook credential
            credential = FacebookAuthProvider.getCredential(userAccessToken);
        } else if (type.equals("google.com")) {
            // Google credential
            credential = GoogleAuthProvider.getCredential(userIdToken, userAccessToken);
        } else if (type.equals("twitter.com")) {
            // Twitter credential
            credential = TwitterAuthProvider.getCredential(userToken, userSecret);
        } else if (type.equals("github.com")) {
            // GitHub credential
            credential = GithubAuthProvider.getCredential(userToken);
        } else if (type.equals("phone")) {
            // Phone credential
            credential = PhoneAuthProvider.getCredential(verificationId, verificationSmsCode);
        } else if (type.equals("playgames.google.com")) {
            // Play Games credential
            credential = PlayGamesAuthProvider.getCredential(serverAuthCode);
        }

        // Null when no branch matched. `signInWithCredential` and `linkWithCredential` report that
        // as `RESULT_FAILED`, `reauthenticate` and `updatePhoneNumber` send nothing.
        return credential;
    }

    /**
     * Only builds the listener; `addAuthStateListener` must follow for it to receive anything.
     * Calling this again replaces the field with a new object.
     */
    private void initAuthListener() {
        toTrace("initAuthListener added");
        _authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Writes the shared `_user` that the update, delete, reload, link and token
                // commands act on. A sign-out seen here therefore leaves those commands with a
                // null user.
                _user = firebaseAuth.getCurrentUser();
                if (_user != null) {
                    // Keeps `_auth` pointing at the instance that reported a signed-in user.
                    _auth = firebaseAuth;
                    toTrace("onAuthStateChanged > new _user data");
                } else {
                    _user = null;
                    toTrace("onAuthStateChanged > _user is null now");
                }

                // The payload is the user JSON alone, with no result-code prefix, and "{}" when
                // signed out.
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.AUTH_STATE_CHANGED, convertUserToJson(_user).toString());
            }
        };
    }

    /**
     * Mirrors `initAuthListener` but for id-token changes. It writes the same `_user` field and
     * needs `addIdTokenListener` afterwards to take effect.
     */
    private void initIdTokenListener() {
        toTrace("initIdTokenListener added");
        _idTokenListener = new FirebaseAuth.IdTokenListener() {
            @Override
            public void onIdTokenChanged(@NonNull FirebaseAuth firebaseAuth) {
                _user = firebaseAuth.getCurrentUser();
                if (_user != null) {
                    _auth = firebaseAuth;
                    toTrace("onIdTokenChanged > new _user data");
                } else {
                    _user = null;
                    toTrace("onIdTokenChanged > _user is null now");
                }

                // Same JSON shape as the auth-state event, sent under the id-token event name.
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ID_TOKEN_CHANGED, convertUserToJson(_user).toString());
            }
        };
    }

    /**
     * Reads the current user from `_auth` and caches it in `_user`. This is how user-level
     * commands get a user when no listener has run yet.
     */
    private JSONObject getCurrentUser() {
        _user = _auth.getCurrentUser();
        JSONObject jsonUserObj = convertUserToJson(_user);
        toTrace("getCurrentUser > new _user data: " + jsonUserObj.toString());
        return jsonUserObj;
    }

    /**
     * Maps a failed task's exception to a result code and sends it under the caller's event name.
     * The data field is the exception message, or the reason for a weak password.
     */
    private void dispatchTaskException(String callBackType, Exception taskException) {
        toTrace("dispatchTaskException > eCode = " + callBackType);
        // The order of the checks matters: `FirebaseAuthWeakPasswordException` is a subclass of
        // `FirebaseAuthInvalidCredentialsException`, so testing the parent first would report weak
        // passwords as invalid credentials.
        if (taskException instanceof FirebaseAuthWeakPasswordException) {
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(callBackType, ExConsts.RESULT_AUTH_WEAK_PASSWORD + "|||" + ((FirebaseAuthWeakPasswordException)taskException).getReason());
        } else if (taskException instanceof FirebaseAuthInvalidCredentialsException) {
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(callBackType, ExConsts.RESULT_AUTH_INVALID_CREDENTIALS + "|||" + taskException.getMessage());
        } else if (taskException instanceof FirebaseAuthRecentLoginRequiredException) {
            // Sensitive user updates such as `updateEmail`, `updatePassword` or `deleteUser` can
            // end here. The caller is then expected to `reauthenticate` and retry.
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(callBackType, ExConsts.RESULT_AUTH_RECENT_LOGIN_REQUIERD + "|||" + taskException.getMessage());
        } else if (taskException instanceof FirebaseAuthInvalidUserException) {
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(callBackType, ExConsts.RESULT_AUTH_INVALID_USER + "|||" + taskException.getMessage());
        } else if (taskException instanceof FirebaseAuthUserCollisionException) {
            // On a collision the payload gets a third field, the SMS code, when the exception
            // carries an updated phone credential. Without one it has only two fields, so the
            // receiver has to cope with both lengths.
            AuthCredential credential = ((FirebaseAuthUserCollisionException) taskException).getUpdatedCredential();
            if(credential instanceof PhoneAuthCredential) {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(callBackType, ExConsts.RESULT_AUTH_USER_COLLISION + "|||" + taskException.getMessage() + "|||" + ((PhoneAuthCredential) credential).getSmsCode());
            } else {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(callBackType, ExConsts.RESULT_AUTH_USER_COLLISION + "|||" + taskException.getMessage());
            }
        } else if (taskException instanceof FirebaseAuthActionCodeException) {
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(callBackType, ExConsts.RESULT_AUTH_INVALID_ACTION_CODE + "|||" + taskException.getMessage());
        } else if (taskException instanceof FirebaseAuthEmailException) {
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(callBackType, ExConsts.RESULT_AUTH_EMAIL_EXCEPTION + "|||" + taskException.getMessage());
        } else if (taskException instanceof FirebaseTooManyRequestsException) {
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(callBackType, ExConsts.RESULT_TOO_MANY_REQUESTS + "|||" + taskException.getMessage());
        } else {
            // Any exception not matched above, including non-auth Firebase errors, is sent as
            // `RESULT_FAILED` with its message.
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(callBackType, ExConsts.RESULT_FAILED + "|||" + taskException.getMessage());
        }
    }

    /**
     * Refreshes the cached user from the server. On success it sends the refreshed user JSON as an
     * auth-state change, then the reload result.
     */
    private void reloadCurrentUser() {
        toTrace("reloadCurrentUser started...");
        // `_user` must already be set; a null `_user` throws `NullPointerException` here, before
        // any event is sent.
        _user.reload().addOnCompleteListener(_activity, new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("reloadCurrentUser finished with Exception");
                    dispatchTaskException(ExConsts.RELOAD_USER_INFO, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("reloadCurrentUser finished with success");

                    // Sent before the reload result, so a listener on the AS3 side already holds
                    // the new user data when `RELOAD_USER_INFO` arrives. The JSON is built from
                    // the same `_user` object the reload was run on.
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.AUTH_STATE_CHANGED, convertUserToJson(_user).toString());
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.RELOAD_USER_INFO, ExConsts.RESULT_SUCCESS + "|||");
                } else {
                    toTrace("reloadCurrentUser finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.RELOAD_USER_INFO, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Updates the user's phone number from a credential JSON. The "id" must be "phone" because the
     * credential is cast to `PhoneAuthCredential`, and any other provider type throws
     * `ClassCastException`.
     */
    private void updatePhoneNumber(String phoneJson) {
        JSONObject jsonBodyObj;
        AuthCredential credential = null;
        try {
            jsonBodyObj = new JSONObject(phoneJson);
            credential = convertJsonToAuthCredential(jsonBodyObj);
        } catch (JSONException e) {
            toTrace("updatePhoneNumber json error = " + e.toString());
            e.printStackTrace();
        }

        // When the JSON cannot be parsed or names an unknown id, nothing runs and no event is
        // sent.
        if(credential != null) {
            // This listener is registered without an activity, so it is not tied to the activity's
            // lifecycle, unlike the activity-scoped listeners elsewhere.
            _user.updatePhoneNumber((PhoneAuthCredential) credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Exception taskException = task.getException();
                    if (taskException != null) {
                        toTrace("updatePhoneNumber finished with Exception");
                        dispatchTaskException(ExConsts.PHONE_UPDATE_RESULT, taskException);
                    } else if (task.isSuccessful()) {
                        toTrace("updatePhoneNumber finished with success");
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.PHONE_UPDATE_RESULT, ExConsts.RESULT_SUCCESS + "|||");
                    } else {
                        toTrace("updatePhoneNumber finished with unknown error!");
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.PHONE_UPDATE_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                    }
                }
            });
        }
    }

    /**
     * Builds a profile change from a display name and a photo URI, applies it to `_user`, and
     * reports `PROFILE_UPDATE_RESULT`.
     */
    private void updateProfile(String displayName, String photoUri) {
        toTrace("updateProfile started...");
        UserProfileChangeRequest.Builder profileUpdateBuilder = new UserProfileChangeRequest.Builder();
        if (displayName.length() > 0)
            profileUpdateBuilder.setDisplayName(displayName);
        if (photoUri.length() > 0)
            profileUpdateBuilder.setPhotoUri(Uri.parse(photoUri));
        UserProfileChangeRequest profileUpdates = profileUpdateBuilder.build();
        _user.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("updateProfile finished with Exception");
                    dispatchTaskException(ExConsts.PROFILE_UPDATE_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("updateProfile finished with success");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.PROFILE_UPDATE_RESULT, ExConsts.RESULT_SUCCESS + "|||");
                } else {
                    toTrace("updateProfile finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.PROFILE_UPDATE_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Changes the signed-in user's email. A recent-login failure comes back as
     * `RESULT_AUTH_RECENT_LOGIN_REQUIERD` through `dispatchTaskException`.
     */
    private void updateEmail(String email) {
        toTrace("updateEmail started...");
        _user.updateEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("updateEmail finished with Exception");
                    dispatchTaskException(ExConsts.EMAIL_UPDATE_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("updateEmail finished with success");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.EMAIL_UPDATE_RESULT, ExConsts.RESULT_SUCCESS + "|||");
                } else {
                    toTrace("updateEmail finished with unknown error");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.EMAIL_UPDATE_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Changes the signed-in user's password. A weak password is reported with its reason, and a
     * stale login with the recent-login code.
     */
    private void updatePassword(String password) {
        toTrace("updatePassword started...");
        _user.updatePassword(password).addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("updatePassword finished with Exception");
                    dispatchTaskException(ExConsts.PASSWORD_UPDATE_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("updatePassword finished with success");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.PASSWORD_UPDATE_RESULT, ExConsts.RESULT_SUCCESS + "|||");
                } else {
                    toTrace("updatePassword finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.PASSWORD_UPDATE_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Sends a verification email to `_user`. Empty or incomplete settings JSON produces null
     * `ActionCodeSettings`, which is passed on as is.
     */
    private void sendEmailVerification(String jsonConfig) {
        toTrace("sendEmailVerification started...");
        ActionCodeSettings actionCodeSettings = convertJsonToActionCodeSettings(jsonConfig);
        _user.sendEmailVerification(actionCodeSettings).addOnCompleteListener(_activity, new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("sendEmailVerification finished with exception");
                    dispatchTaskException(ExConsts.SEND_EMAIL_VERIFICATION_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("sendEmailVerification finished with success");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SEND_EMAIL_VERIFICATION_RESULT, ExConsts.RESULT_SUCCESS + "|||");
                } else {
                    toTrace("sendEmailVerification finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SEND_EMAIL_VERIFICATION_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Looks up the sign-in methods registered for an email and sends them as a JSON array.
     */
    private void fetchSignInMethodsForEmail(String email) {
        toTrace("fetchSignInMethodsForEmail started...");
        _auth.fetchSignInMethodsForEmail(email).addOnCompleteListener(_activity, new OnCompleteListener<SignInMethodQueryResult>() {
            @Override
            public void onComplete(@NonNull Task<SignInMethodQueryResult> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("fetchSignInMethodsForEmail finished with exception");
                    dispatchTaskException(ExConsts.FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("fetchSignInMethodsForEmail finished with success");
                    // A list such as ["password","google.com"] becomes the payload
                    // success-code|||["password","google.com"]. A null list is reported as
                    // `RESULT_UNKNOWN` even though the task succeeded.
                    List<String> strings = task.getResult().getSignInMethods();
                    if (strings != null) {
                        JSONArray jsonArr = new JSONArray(strings );
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT, ExConsts.RESULT_SUCCESS + "|||" + jsonArr.toString());
                    } else {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                    }
                } else {
                    toTrace("fetchSignInMethodsForEmail finished with unknown error");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.FETCH_SIGNIN_METHODS_FOR_EMAIL_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Same flow as `fetchSignInMethodsForEmail`, but it uses the provider-list query and its own
     * result event.
     */
    private void fetchProvidersForEmail(String email) {
        toTrace("fetchProvidersForEmail started...");
        _auth.fetchProvidersForEmail(email).addOnCompleteListener(_activity, new OnCompleteListener<ProviderQueryResult>() {
            @Override
            public void onComplete(@NonNull Task<ProviderQueryResult> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("fetchProvidersForEmail finished with exception");
                    dispatchTaskException(ExConsts.FETCH_PROVIDERS_FOR_EMAIL_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("fetchProvidersForEmail finished with success");
                    // Provider ids become a JSON array in the data field, and a null list is
                    // reported as `RESULT_UNKNOWN`.
                    List<String> strings = task.getResult().getProviders();
                    if (strings != null) {
                        JSONArray jsonArr = new JSONArray(strings);
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.FETCH_PROVIDERS_FOR_EMAIL_RESULT, ExConsts.RESULT_SUCCESS + "|||" + jsonArr.toString());
                    } else {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.FETCH_PROVIDERS_FOR_EMAIL_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                    }
                } else {
                    toTrace("fetchProvidersForEmail finished with unknown error");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.FETCH_PROVIDERS_FOR_EMAIL_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Emails a sign-in link. The settings come from `convertJsonToActionCodeSettings`, so an empty
     * config string passes null settings.
     */
    private void sendSignInLinkToEmail(String email, String configJSON) {
        toTrace("sendSignInLinkToEmail started...");
        ActionCodeSettings actionCodeSettings = convertJsonToActionCodeSettings(configJSON);
        _auth.sendSignInLinkToEmail(email, actionCodeSettings).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("sendSignInLinkToEmail finished with exception");
                    dispatchTaskException(ExConsts.SEND_SIGNIN_LINK_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("sendSignInLinkToEmail finished with success");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SEND_SIGNIN_LINK_RESULT, ExConsts.RESULT_SUCCESS + "|||");
                } else {
                    toTrace("sendSignInLinkToEmail finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SEND_SIGNIN_LINK_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Emails a password-reset message. An empty or incomplete config JSON yields null
     * `ActionCodeSettings`.
     */
    private void sendPasswordResetEmail(String email, String jsonConfig) {
        toTrace("sendPasswordResetEmail started...");
        ActionCodeSettings actionCodeSettings = convertJsonToActionCodeSettings(jsonConfig);
        _auth.sendPasswordResetEmail(email, actionCodeSettings).addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("sendPasswordResetEmail finished with exception");
                    dispatchTaskException(ExConsts.SEND_PASSWORD_RESET_EMAIL_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("sendPasswordResetEmail finished with success");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SEND_PASSWORD_RESET_EMAIL_RESULT, ExConsts.RESULT_SUCCESS + "|||");
                } else {
                    toTrace("sendPasswordResetEmail finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SEND_PASSWORD_RESET_EMAIL_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Deletes the cached `_user` account and reports `DELETE_USER_RESULT`. It needs `_user` set,
     * and a stale login is reported with the recent-login code.
     */
    private void deleteUser() {
        toTrace("deleteUser started...");
        _user.delete().addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("deleteUser finished with exception");
                    dispatchTaskException(ExConsts.DELETE_USER_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("deleteUser finished with success");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DELETE_USER_RESULT, ExConsts.RESULT_SUCCESS + "|||");
                } else {
                    toTrace("deleteUser finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DELETE_USER_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Re-authenticates `_user` with a credential built from JSON, usually after a recent-login
     * failure, so that a sensitive update can be retried.
     */
    private void reauthenticate(String reauthJSON) {
        toTrace("reauthenticate started...");
        JSONObject jsonBodyObj;
        AuthCredential credential = null;
        try {
            jsonBodyObj = new JSONObject(reauthJSON);
            credential = convertJsonToAuthCredential(jsonBodyObj);
        } catch (JSONException e) {
            toTrace("reauthenticate json error = " + e.toString());
            e.printStackTrace();
        }

        // Unparseable JSON or an unknown id leaves the credential null, and then no event is sent
        // at all.
        if(credential != null) {
            _user.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {

                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Exception taskException = task.getException();
                    if (taskException != null) {
                        toTrace("reauthenticate finished with exception");
                        dispatchTaskException(ExConsts.REAUTHENTICATE_RESULT, taskException);
                    } else {
                        toTrace("reauthenticate finished with success");
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.REAUTHENTICATE_RESULT, ExConsts.RESULT_SUCCESS + "|||");

                    }
                }
            });
        }
    }

    /**
     * Links another sign-in provider to `_user` and reports `LINK_WITH_RESULT` with additional
     * user info JSON on success.
     */
    private void linkWithCredential(String credentialJSON) {
        toTrace("linkWithCredential started...");
        JSONObject jsonBodyObj;
        AuthCredential credential = null;
        try {
            jsonBodyObj = new JSONObject(credentialJSON);
            credential = convertJsonToAuthCredential(jsonBodyObj);
        } catch (JSONException e) {
            toTrace("linkWithCredential json error = " + e.toString());
            e.printStackTrace();
        }
        // Unlike `reauthenticate`, a bad credential JSON is reported as an explicit
        // `RESULT_FAILED`, so the caller always gets an answer.
        if (credential == null) {
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LINK_WITH_RESULT, ExConsts.RESULT_FAILED + "|||The credential JSON is unparsable or has an unknown id");
            return;
        }

        _user.linkWithCredential(credential).addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("linkWithCredential finished with exception");
                    dispatchTaskException(ExConsts.LINK_WITH_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("linkWithCredential finished with success");
                    String additionalUserInfo = "{}";
                    if (task.getResult() != null) {
                        JSONObject userInfo = convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo());
                        additionalUserInfo = userInfo.toString();
                    }

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LINK_WITH_RESULT, ExConsts.RESULT_SUCCESS + "|||" + additionalUserInfo);
                } else {
                    toTrace("linkWithCredential finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LINK_WITH_RESULT, ExConsts.RESULT_UNKNOWN + "|||");

                }
            }
        });
    }

    /**
     * Detaches the provider whose id is given, e.g. "google.com", from `_user`. The success
     * payload carries no data.
     */
    private void unlink(String provider) {
        toTrace("unlink started...");
        _user.unlink(provider).addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("unlink finishe with exception");
                    dispatchTaskException(ExConsts.UNLINK_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("unlink finishe with success");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.UNLINK_RESULT, ExConsts.RESULT_SUCCESS + "|||");
                } else {
                    toTrace("unlink finishe with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.UNLINK_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Creates an account and signs it in. The success payload carries the additional user info
     * JSON, with "newUser" set by Firebase.
     */
    private void createUserWithEmailAndPassword(String email, String password) {
        toTrace("createUserWithEmailAndPassword started...");
        _auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("createUserWithEmailAndPassword finished with exception");
                    dispatchTaskException(ExConsts.CREATE_NEW_USER_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("createUserWithEmailAndPassword finished with success");
                    String additionalUserInfo = "{}";
                    if (task.getResult() != null) {
                        JSONObject userInfo = convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo());
                        additionalUserInfo = userInfo.toString();
                    }

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CREATE_NEW_USER_RESULT, ExConsts.RESULT_SUCCESS + "|||" + additionalUserInfo);
                } else {
                    toTrace("createUserWithEmailAndPassword finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CREATE_NEW_USER_RESULT, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Serialises `AdditionalUserInfo` into "providerId", "username", "newUser" and "profile". A
     * null input gives "{}".
     */
    private JSONObject convertAdditionalUserInfoToJson(AdditionalUserInfo info) {
        JSONObject jsonObj =  new JSONObject();
        if(info != null) {
            try {
                String providerId = "";
                String username = "";
                JSONObject profile = new JSONObject();

                if(info.getProviderId() != null)
                    providerId = info.getProviderId();
                if(info.getUsername() != null)
                    username = info.getUsername();
                // The profile map is wrapped as a nested JSON object. When it is null, "profile"
                // is still present as an empty object.
                if(info.getProfile() != null)
                    profile = new JSONObject(info.getProfile());

                jsonObj.put("providerId", providerId);
                jsonObj.put("username", username);
                jsonObj.put("newUser", info.isNewUser());
                jsonObj.put("profile", profile);
            } catch (JSONException e) {
                // A JSON error returns the keys put so far.
                toTrace(e.getMessage());
            }
        }

        return jsonObj;
    }

    /**
     * Parses a credential JSON and signs in with it. An unusable JSON produces an immediate
     * `RESULT_FAILED` sign-in event instead of a Firebase call.
     */
    private void signInWithCredential(String credentialJSON) {
        toTrace("signInWithCredential started...");
        JSONObject jsonBodyObj;
        AuthCredential credential = null;
        try {
            jsonBodyObj = new JSONObject(credentialJSON);
            credential = convertJsonToAuthCredential(jsonBodyObj);
        } catch (JSONException e) {
            toTrace("signInWithCredential json error = " + e.toString());
            e.printStackTrace();
        }
        if (credential == null) {
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SIGN_IN_RESULT, ExConsts.RESULT_FAILED + "|||The credential JSON is unparsable or has an unknown id");
            return;
        }

        signInWithCredentialNative(credential);
    }

    /**
     * Shared sign-in step used both by `signInWithCredential` and by phone auto-verification. Both
     * paths report under `SIGN_IN_RESULT`.
     */
    private void signInWithCredentialNative(AuthCredential authCredential) {
        _auth.signInWithCredential(authCredential).addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("signInWithCredential finished with exception");
                    dispatchTaskException(ExConsts.SIGN_IN_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("signInWithCredential finished with success");
                    String additionalUserInfo = "{}";
                    if (task.getResult() != null) {
                        JSONObject userInfo = convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo());
                        additionalUserInfo = userInfo.toString();
                    }

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SIGN_IN_RESULT, ExConsts.RESULT_SUCCESS + "|||" + additionalUserInfo);

                } else {
                    toTrace("signInWithCredential finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SIGN_IN_RESULT, ExConsts.RESULT_UNKNOWN + "|||");

                }
            }
        });
    }

    /**
     * Creates or resumes an anonymous session and reports it like any other sign-in.
     */
    private void signInAnonymously() {
        toTrace("signInAnonymously started...");
        _auth.signInAnonymously().addOnCompleteListener(_activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("signInAnonymously finished with exception");
                    dispatchTaskException(ExConsts.SIGN_IN_RESULT, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("signInAnonymously finished with success");
                    String additionalUserInfo = "{}";
                    if (task.getResult() != null) {
                        JSONObject userInfo = convertAdditionalUserInfoToJson(task.getResult().getAdditionalUserInfo());
                        additionalUserInfo = userInfo.toString();
                    }
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SIGN_IN_RESULT, ExConsts.RESULT_SUCCESS + "|||" + additionalUserInfo);

                } else {
                    toTrace("signInAnonymously finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SIGN_IN_RESULT, ExConsts.RESULT_UNKNOWN + "|||");

                }
            }
        });
    }

    /**
     * Fetches an id token for `_user`, which must already be set, and passes `forceRefresh`
     * through to `getIdToken`.
     */
    private void getToken(boolean forceRefresh) {
        toTrace("getToken started...");
        _user.getIdToken(forceRefresh).addOnCompleteListener(_activity, new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    toTrace("getToken finished with exception");
                    dispatchTaskException(ExConsts.GET_USER_TOKEN, taskException);
                } else if (task.isSuccessful()) {
                    toTrace("getToken finished with success");
                    // The token string is the entire data field after the separator.
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.GET_USER_TOKEN, ExConsts.RESULT_SUCCESS + "|||" + task.getResult().getToken());
                } else {
                    toTrace("getToken finished with unknown error!");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.GET_USER_TOKEN, ExConsts.RESULT_UNKNOWN + "|||");
                }
            }
        });
    }

    /**
     * Forwards trace messages with the extension name and this class's simple name, so each log
     * line shows its source.
     */
    private void toTrace(String msg) {
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), msg);
    }
}
