/*
 * Stand-in for Firebase Authentication's FirebaseUser: one account of the in-memory service, with
 * the providers linked to it, each with its identity there. Changing the email or the password
 * and deleting the account need a sign-in within the last five minutes of the device clock.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseUser implements UserInfo {
    private static final long RECENT_LOGIN_MILLIS = 5 * 60 * 1000;

    private final FirebaseAuth auth;
    final String uid;
    /** Each linked provider's id, with the identity at that provider. */
    final Map<String, String> providers = new LinkedHashMap<>();
    private final long creation = System.currentTimeMillis();
    String email;
    String password;
    boolean emailVerified;
    boolean emailLink;
    boolean anonymous;
    long lastSignIn;
    long recentLogin;
    private String displayName;
    private Uri photoUrl;
    private String phoneNumber;
    private boolean deleted;
    private int failedPasswords;
    private int tokenCount;
    private String token;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public Uri getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public FirebaseUserMetadata getMetadata() {
        return new FirebaseUserMetadata(creation, lastSignIn);
    }

    public List<UserInfo> getProviderData() {
        // Firebase also lists an entry with provider id "firebase", while this list holds only the
        // linked providers.
        List<UserInfo> data = new ArrayList<>();
        for (Map.Entry<String, String> provider : providers.entrySet()) {
            data.add(new ProviderData(provider.getKey(), provider.getValue()));
        }
        return data;
    }

    /** Links the credential's provider with the identity it proved there. */
    void add(AuthCredential credential, String identity) {
        providers.put(credential.provider, identity);
        anonymous = false;
        if (credential.provider.equals("phone")) {
            phoneNumber = identity;
        } else if (credential.method.equals("password")) {
            email = identity;
            password = credential.secret;
        } else if (credential.method.equals("emailLink")) {
            email = identity;
            emailLink = true;
            emailVerified = true;
        }
    }

    void setEmail(String newEmail) {
        email = newEmail;
        if (providers.containsKey("password")) {
            providers.put("password", newEmail);
        }
    }

    /** From the fourth wrong password in a row the service refuses for a while. */
    void checkPassword(String given) throws FirebaseException {
        if (password != null && password.equals(given)) {
            failedPasswords = 0;
            return;
        }
        // From the fourth wrong password in a row, only wrong ones get the too-many-requests error
        // here, and the right password still passes and resets the count, while Firebase blocks
        // every attempt for a time.
        if (++failedPasswords > 3) {
            throw new FirebaseTooManyRequestsException("Too many wrong passwords for " + email + "; try again later");
        }
        throw new FirebaseAuthInvalidCredentialsException("The password is invalid");
    }

    private void checkRecentLogin() throws FirebaseAuthRecentLoginRequiredException {
        if (SystemClock.elapsedRealtime() - recentLogin > RECENT_LOGIN_MILLIS) {
            throw new FirebaseAuthRecentLoginRequiredException("This operation needs a recent sign-in");
        }
    }

    private void checkExists() throws FirebaseAuthInvalidUserException {
        if (deleted) {
            throw new FirebaseAuthInvalidUserException("This account has been deleted");
        }
    }

    public Task<Void> reload() {
        return FirebaseAuth.task(() -> {
            checkExists();
            return null;
        });
    }

    /** The token is made from the uid and a counter; forceRefresh makes a new one. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return FirebaseAuth.task(() -> {
            checkExists();
            // The token never expires here, so without forceRefresh the first one is kept, while
            // Firebase ID tokens are signed JWTs that last an hour and are renewed once stale.
            if (token == null || forceRefresh) {
                token = uid + "." + ++tokenCount;
                if (forceRefresh) {
                    auth.notifyListeners(false);
                }
            }
            return new GetTokenResult(token);
        });
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return FirebaseAuth.task(() -> {
            if (request.displayName != null) {
                displayName = request.displayName;
            }
            if (request.photoUri != null) {
                photoUrl = request.photoUri;
            }
            return null;
        });
    }

    /** Sends the old address a code that puts it back. */
    public Task<Void> updateEmail(String newEmail) {
        return FirebaseAuth.task(() -> {
            checkRecentLogin();
            FirebaseAuth.checkEmail(newEmail);
            FirebaseUser holder = auth.account(newEmail);
            if (holder != null && holder != this) {
                throw new FirebaseAuthUserCollisionException("The email address is already in use by another account", null);
            }
            String oldEmail = email;
            setEmail(newEmail);
            emailVerified = false;
            if (oldEmail != null) {
                auth.send(oldEmail, "Your email was changed to " + newEmail + "; undo it with this code: "
                        + auth.newCode(ActionCodeResult.RECOVER_EMAIL, oldEmail, newEmail));
            }
            return null;
        });
    }

    public Task<Void> updatePassword(String newPassword) {
        return FirebaseAuth.task(() -> {
            checkRecentLogin();
            FirebaseAuth.checkStrength(newPassword);
            password = newPassword;
            return null;
        });
    }

    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        return FirebaseAuth.task(() -> {
            String number = auth.identity(credential);
            FirebaseUser holder = auth.holder("phone", number);
            if (holder != null && holder != this) {
                throw new FirebaseAuthUserCollisionException("The phone number is already in use by another account", credential);
            }
            add(credential, number);
            return null;
        });
    }

    public Task<Void> sendEmailVerification(ActionCodeSettings settings) {
        return FirebaseAuth.task(() -> {
            if (email == null) {
                throw new FirebaseAuthEmailException("This account has no email");
            }
            // The email carries the bare code here, while Firebase's verification email carries a
            // link that holds it.
            auth.send(email, "Verify your email with this code: " + auth.newCode(ActionCodeResult.VERIFY_EMAIL, email, null));
            return null;
        });
    }

    public Task<Void> delete() {
        return FirebaseAuth.task(() -> {
            checkExists();
            checkRecentLogin();
            deleted = true;
            auth.accounts.remove(this);
            if (auth.getCurrentUser() == this) {
                auth.signOut();
            }
            return null;
        });
    }

    /** The credential must prove this account; success renews the recent sign-in. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.task(() -> {
            String identity = auth.identity(credential);
            if (auth.holder(credential.provider, identity) != this) {
                throw new FirebaseAuthInvalidUserException("The credential belongs to another account");
            }
            if (credential.method.equals("password")) {
                checkPassword(credential.secret);
            }
            recentLogin = SystemClock.elapsedRealtime();
            return null;
        });
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.task(() -> {
            String identity = auth.identity(credential);
            FirebaseUser holder = auth.holder(credential.provider, identity);
            if (holder != null && holder != this) {
                throw new FirebaseAuthUserCollisionException("The credential is already linked to another account",
                        credential.provider.equals("password") ? null : credential);
            }
            if (providers.containsKey(credential.provider)) {
                throw new FirebaseException("This account is already linked to " + credential.provider);
            }
            add(credential, identity);
            return new AuthResult(new AdditionalUserInfo(credential.provider, false));
        });
    }

    public Task<AuthResult> unlink(String provider) {
        return FirebaseAuth.task(() -> {
            if (providers.remove(provider) == null) {
                throw new FirebaseException("This account is not linked to " + provider);
            }
            if (provider.equals("password")) {
                password = null;
                emailLink = false;
            } else if (provider.equals("phone")) {
                phoneNumber = null;
            }
            return new AuthResult(null);
        });
    }

    /** One linked provider; its uid is the identity there. */
    private class ProviderData implements UserInfo {
        private final String providerId;
        private final String providerUid;

        ProviderData(String providerId, String providerUid) {
            this.providerId = providerId;
            this.providerUid = providerUid;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public String getUid() {
            return providerUid;
        }

        /**
         * Each entry shows the account's own name, email, photo and phone, while in Firebase an
         * entry carries the profile from its own provider.
         */
        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public Uri getPhotoUrl() {
            return photoUrl;
        }

        @Override
        public String getPhoneNumber() {
            return phoneNumber;
        }

        @Override
        public boolean isEmailVerified() {
            return emailVerified;
        }
    }
}
