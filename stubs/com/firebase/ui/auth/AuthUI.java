// Stand-in for FirebaseUI Auth: builds the sign-in Intent (no sign-in screen is rebuilt) and signs
// the user out through the FirebaseAuth stand-in.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public final class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().setCurrentUser(null);
        return Tasks.forResult(null);
    }

    /**
     * The real AuthUI.delete also deletes the account from Firebase Authentication; here it only
     * clears the current user, as signOut does.
     */
    public Task<Void> delete(Context context) {
        FirebaseAuth.getInstance().setCurrentUser(null);
        return Tasks.forResult(null);
    }

    public static class IdpConfig {
        private final String providerId;
        private final Bundle params;

        private IdpConfig(String providerId, Bundle params) {
            this.providerId = providerId;
            this.params = params;
        }

        public static final class EmailBuilder {
            private final Bundle params = new Bundle();

            public EmailBuilder setAllowNewAccounts(boolean allow) {
                params.putBoolean("extra_allow_new_emails", allow);
                return this;
            }

            public EmailBuilder setRequireName(boolean requireName) {
                params.putBoolean("extra_require_name", requireName);
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig("password", new Bundle(params));
            }
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com", new Bundle());
            }
        }
    }

    public final class SignInIntentBuilder {
        private final List<IdpConfig> providers = new ArrayList<>();
        private int logo;

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            providers.addAll(idpConfigs);
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        /** The providers' ids as a string list extra "extra_providers", each one's settings as a Bundle extra under its id. */
        public Intent build() {
            Intent intent = new Intent(ACTION_SIGN_IN).putExtra("extra_logo", logo);
            ArrayList<String> ids = new ArrayList<>();
            for (IdpConfig config : providers) {
                ids.add(config.providerId);
                intent.putExtra(config.providerId, config.params);
            }
            return intent.putStringArrayListExtra("extra_providers", ids);
        }
    }
}
