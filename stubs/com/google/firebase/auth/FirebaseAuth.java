/*
 * Stand-in for Firebase Authentication: one in-memory sign-in service per process. It keeps the
 * accounts, the current user, the language code, the listeners, the one-time codes it has sent
 * and the phone verifications it has started. What it sends, emails and SMS, it prints as one
 * line and keeps in outbox. Its tasks are complete when they are handed out.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public interface IdTokenListener {
        void onIdTokenChanged(FirebaseAuth auth);
    }

    /** What a task computes; a FirebaseException fails the task. */
    interface Work<T> {
        T run() throws FirebaseException;
    }

    private static FirebaseAuth instance;

    /** Each message sent, as "address: text". */
    public final List<String> outbox = new ArrayList<>();
    final List<FirebaseUser> accounts = new ArrayList<>();
    /** The one-time codes not yet used. */
    final Map<String, ActionCodeResult> codes = new HashMap<>();
    /** Phone verifications by id, each {phone number, SMS code}. */
    final Map<String, String[]> verifications = new HashMap<>();
    final Random random = new Random();
    private final List<AuthStateListener> authStateListeners = new ArrayList<>();
    private final List<IdTokenListener> idTokenListeners = new ArrayList<>();
    private FirebaseUser currentUser;
    private String languageCode;

    /**
     * No FirebaseApp is needed here, while the real getInstance throws when the default app was
     * never initialized.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    static <T> Task<T> task(Work<T> work) {
        try {
            return Task.forResult(work.run());
        } catch (FirebaseException e) {
            return Task.forException(e);
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void useAppLanguage() {
        languageCode = Locale.getDefault().toLanguageTag();
    }

    /**
     * The listener is called at once on the caller's thread, while Firebase calls it later on the
     * main thread.
     */
    public void addAuthStateListener(AuthStateListener listener) {
        authStateListeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        authStateListeners.remove(listener);
    }

    /**
     * As with auth-state listeners, this call comes at once here rather than later on the main
     * thread.
     */
    public void addIdTokenListener(IdTokenListener listener) {
        idTokenListeners.add(listener);
        listener.onIdTokenChanged(this);
    }

    public void removeIdTokenListener(IdTokenListener listener) {
        idTokenListeners.remove(listener);
    }

    /** Tells the ID-token listeners, and the auth-state ones too when the user changed. */
    void notifyListeners(boolean userChanged) {
        if (userChanged) {
            for (AuthStateListener listener : new ArrayList<>(authStateListeners)) {
                listener.onAuthStateChanged(this);
            }
        }
        for (IdTokenListener listener : new ArrayList<>(idTokenListeners)) {
            listener.onIdTokenChanged(this);
        }
    }

    public void signOut() {
        currentUser = null;
        notifyListeners(true);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return task(() -> {
            checkEmail(email);
            checkStrength(password);
            if (account(email) != null) {
                throw new FirebaseAuthUserCollisionException("The email address is already in use by another account", null);
            }
            AuthCredential credential = EmailAuthProvider.getCredential(email, password);
            FirebaseUser user = newAccount(null);
            user.add(credential, email);
            return signIn(user, credential, true);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public Task<AuthResult> signInWithEmailLink(String email, String link) {
        return signInWithCredential(EmailAuthProvider.getCredentialWithLink(email, link));
    }

    public Task<AuthResult> signInAnonymously() {
        return task(() -> {
            // A new anonymous account is made on each call, even while one is signed in, while
            // Firebase hands back the anonymous user already signed in.
            FirebaseUser user = newAccount(null);
            user.anonymous = true;
            return signIn(user, null, true);
        });
    }

    /** The token names the uid; no signature is checked. */
    public Task<AuthResult> signInWithCustomToken(String token) {
        return task(() -> {
            if (TextUtils.isEmpty(token)) {
                throw new FirebaseAuthInvalidCredentialsException("The custom token is empty");
            }
            for (FirebaseUser user : accounts) {
                if (user.uid.equals(token)) {
                    return signIn(user, null, false);
                }
            }
            return signIn(newAccount(token), null, true);
        });
    }

    /** Signs in the account that holds the credential's identity, or a new one. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return task(() -> {
            String identity = identity(credential);
            FirebaseUser user = holder(credential.provider, identity);
            if (credential.method.equals("password")) {
                if (user == null) {
                    throw new FirebaseAuthInvalidUserException("There is no user with the email " + identity);
                }
                user.checkPassword(credential.secret);
            }
            boolean created = user == null;
            if (created) {
                user = newAccount(null);
            }
            user.add(credential, identity);
            return signIn(user, credential, created);
        });
    }

    public boolean isSignInWithEmailLink(String link) {
        return oobCode(link) != null;
    }

    public Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings settings) {
        return task(() -> {
            if (settings == null || !settings.handleCodeInApp) {
                throw new FirebaseException("A sign-in link needs settings with handleCodeInApp true");
            }
            checkEmail(email);
            String code = newCode(ActionCodeResult.SIGN_IN_WITH_EMAIL_LINK, email, null);
            send(email, "Sign in with this link: " + Uri.parse(settings.url).buildUpon()
                    .appendQueryParameter("mode", "signIn").appendQueryParameter("oobCode", code).build());
            return null;
        });
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        return task(() -> {
            checkEmail(email);
            FirebaseUser user = account(email);
            List<String> methods = new ArrayList<>();
            if (user != null && user.password != null) {
                methods.add("password");
            }
            if (user != null && user.emailLink) {
                methods.add("emailLink");
            }
            return new SignInMethodQueryResult(methods);
        });
    }

    public Task<ProviderQueryResult> fetchProvidersForEmail(String email) {
        return task(() -> {
            FirebaseUser user = account(email);
            return new ProviderQueryResult(user == null ? new ArrayList<>() : new ArrayList<>(user.providers.keySet()));
        });
    }

    public Task<Void> sendPasswordResetEmail(String email, ActionCodeSettings settings) {
        return task(() -> {
            checkEmail(email);
            if (account(email) == null) {
                throw new FirebaseAuthInvalidUserException("There is no user with the email " + email);
            }
            send(email, "Reset your password with this code: " + newCode(ActionCodeResult.PASSWORD_RESET, email, null));
            return null;
        });
    }

    public Task<String> verifyPasswordResetCode(String code) {
        return task(() -> actionCode(code, ActionCodeResult.PASSWORD_RESET).getData(ActionCodeResult.EMAIL));
    }

    public Task<Void> confirmPasswordReset(String code, String newPassword) {
        return task(() -> {
            FirebaseUser user = account(actionCode(code, ActionCodeResult.PASSWORD_RESET).getData(ActionCodeResult.EMAIL));
            checkStrength(newPassword);
            if (user == null) {
                throw new FirebaseAuthInvalidUserException("The account of this code is gone");
            }
            user.password = newPassword;
            codes.remove(code);
            return null;
        });
    }

    /** Gives the code's operation and data without using it up. */
    public Task<ActionCodeResult> checkActionCode(String code) {
        return task(() -> actionCode(code));
    }

    public Task<Void> applyActionCode(String code) {
        return task(() -> {
            ActionCodeResult result = actionCode(code, ActionCodeResult.VERIFY_EMAIL, ActionCodeResult.RECOVER_EMAIL);
            boolean recover = result.getOperation() == ActionCodeResult.RECOVER_EMAIL;
            FirebaseUser user = account(result.getData(recover ? ActionCodeResult.FROM_EMAIL : ActionCodeResult.EMAIL));
            if (user == null) {
                throw new FirebaseAuthInvalidUserException("The account of this code is gone");
            }
            if (recover) {
                user.setEmail(result.getData(ActionCodeResult.EMAIL));
            }
            user.emailVerified = true;
            codes.remove(code);
            return null;
        });
    }

    /** Checks what the credential proves and gives the identity it names at its provider. */
    String identity(AuthCredential credential) throws FirebaseException {
        if (credential == null) {
            throw new NullPointerException("The credential is missing");
        }
        if (credential.provider.equals("phone")) {
            String[] verification = verifications.get(credential.id);
            if (verification == null || !verification[1].equals(credential.secret)) {
                throw new FirebaseAuthInvalidCredentialsException("The verification id or the SMS code is invalid");
            }
            return verification[0];
        }
        if (credential.provider.equals("password")) {
            checkEmail(credential.id);
        } else if (TextUtils.isEmpty(credential.id)) {
            throw new FirebaseAuthInvalidCredentialsException("The " + credential.provider + " token is empty");
        }
        if (credential.method.equals("emailLink")) {
            String code = oobCode(credential.secret);
            if (!credential.id.equals(actionCode(code, ActionCodeResult.SIGN_IN_WITH_EMAIL_LINK).getData(ActionCodeResult.EMAIL))) {
                throw new FirebaseAuthInvalidCredentialsException("The sign-in link was sent to another email");
            }
            codes.remove(code);
        }
        return credential.id;
    }

    /** The account that holds this identity at this provider, or null. */
    FirebaseUser holder(String provider, String identity) {
        if (provider.equals("password")) {
            return account(identity);
        }
        for (FirebaseUser user : accounts) {
            if (identity.equals(user.providers.get(provider))) {
                return user;
            }
        }
        return null;
    }

    /**
     * Emails match case-sensitively here, so "A@x" and "a@x" are two accounts, while the real
     * service ignores case.
     */
    FirebaseUser account(String email) {
        for (FirebaseUser user : accounts) {
            if (user.email != null && user.email.equals(email)) {
                return user;
            }
        }
        return null;
    }

    /** The unused code, of one of the operations when any are named. */
    private ActionCodeResult actionCode(String code, int... operations) throws FirebaseAuthActionCodeException {
        ActionCodeResult result = codes.get(code);
        boolean kind = operations.length == 0;
        for (int operation : operations) {
            kind |= result != null && result.getOperation() == operation;
        }
        if (result == null || !kind) {
            throw new FirebaseAuthActionCodeException("The action code is invalid, used or of another kind");
        }
        return result;
    }

    /** The one-time code of a sign-in link, or null when the link is none. */
    private static String oobCode(String link) {
        Uri uri = Uri.parse(link);
        return uri.isHierarchical() && "signIn".equals(uri.getQueryParameter("mode")) ? uri.getQueryParameter("oobCode") : null;
    }

    String newCode(int operation, String email, String fromEmail) {
        String code = Long.toString(random.nextLong() >>> 1, 36);
        codes.put(code, new ActionCodeResult(operation, email, fromEmail));
        return code;
    }

    void send(String address, String text) {
        String message = address + ": " + text;
        System.out.println("sent to " + message);
        outbox.add(message);
    }

    static void checkEmail(String email) throws FirebaseAuthInvalidCredentialsException {
        // Only a missing @ makes an email badly formatted here, while the real service checks the
        // whole address.
        if (email == null || !email.contains("@")) {
            throw new FirebaseAuthInvalidCredentialsException("The email address is badly formatted");
        }
    }

    static void checkStrength(String password) throws FirebaseAuthWeakPasswordException {
        if (password == null || password.length() < 6) {
            throw new FirebaseAuthWeakPasswordException("The given password is invalid", "Password should be at least 6 characters");
        }
    }

    private FirebaseUser newAccount(String uid) {
        FirebaseUser user = new FirebaseUser(this, uid != null ? uid : UUID.randomUUID().toString().replace("-", ""));
        accounts.add(user);
        return user;
    }

    private AuthResult signIn(FirebaseUser user, AuthCredential credential, boolean created) {
        user.lastSignIn = System.currentTimeMillis();
        user.recentLogin = SystemClock.elapsedRealtime();
        currentUser = user;
        notifyListeners(true);
        return new AuthResult(new AdditionalUserInfo(credential == null ? null : credential.provider, created));
    }
}
