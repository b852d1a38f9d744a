// Stand-in for FirebaseUI Auth's sign-in result: carries nothing beyond the result Intent itself.
package com.firebase.ui.auth;

import android.content.Intent;

public final class IdpResponse {
    private IdpResponse() {
    }

    /**
     * Any non-null Intent gives a response here; FirebaseUI reads it from an extra and gives null
     * when that extra is missing.
     */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return resultIntent == null ? null : new IdpResponse();
    }
}
