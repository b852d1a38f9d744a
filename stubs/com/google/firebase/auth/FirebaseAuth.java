// Stand-in for Firebase Authentication: holds the signed-in user for the life of the process.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Test hook: what a sign-in screen would do; null signs the user out. */
    public void setCurrentUser(FirebaseUser user) {
        currentUser = user;
    }
}
