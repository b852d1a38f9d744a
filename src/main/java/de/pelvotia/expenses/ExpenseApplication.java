/*
 * Holds process-wide static values: the banner ad keywords and the Firebase Realtime Database
 * references under the signed-in user's id, which cloud backup and restore read and write.
 */
package de.pelvotia.expenses;

import android.app.Application;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Application class; holds the banner keywords and the cloud database nodes of the signed-in user.
 */
public class ExpenseApplication extends Application {

    /** Keywords of the banner ad request. */
    public static final String[] adConfig = {"finance", "budget"};

    /** The signed-in user's backup node, read and written by cloud backup and restore. */
    public static DatabaseReference getDatabaseReference() {
        return getUserDataReference().child("backup");
    }

    /** All cloud data of the signed-in user. Throws if nobody is signed in. */
    public static DatabaseReference getUserDataReference() {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The path is users/<uid>, so each user's data sits under their own uid and the backup
        // node is users/<uid>/backup.
        return FirebaseDatabase.getInstance().getReference("users").child(uid);
    }
}
