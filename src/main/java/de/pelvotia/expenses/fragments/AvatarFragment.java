/*
 * Loads the signed-in Firebase user's profile photo off the main thread and hands it, made
 * circular, to the host activity. The fragment is retained and starts its one load in onCreate, so
 * a configuration change does not start a second one. The host becomes the listener on attach and
 * is dropped on detach; when the load ends, onPostExecute passes the drawable on only if a
 * listener is attached. A missing photo or a failed download falls back to an account icon, and
 * having no signed-in user gives a login icon.
 */
package de.pelvotia.expenses.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.content.res.AppCompatResources;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import de.pelvotia.expenses.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class AvatarFragment extends Fragment {

    private AvatarListener listener;

    public interface AvatarListener {
        void onAvatarLoaded(Drawable avatar);
    }

    @Override
    public final void onAttach(Context context) {

        super.onAttach(context);
        // The host must implement AvatarListener; any other host makes this cast throw
        // ClassCastException.
        this.listener = (AvatarListener) context;

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Retaining keeps this instance and its running task across recreation of the activity,
        // whose new instance attaches as the listener.
        setRetainInstance(true);
        new AvatarLoadTask().execute();

    }

    @Override
    public final void onDetach() {

        this.listener = null;
        super.onDetach();

    }

    @SuppressLint("StaticFieldLeak")
    final class AvatarLoadTask extends AsyncTask {

        private Drawable loadAvatar() {

            final Activity activity = AvatarFragment.this.getActivity();
            // Without an activity there are no resources to build a drawable from, so the listener
            // receives null.
            if (activity == null) {
                return null;
            }

            Drawable avatar = null;
            int defaultIcon;

            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {

                final Uri icon = user.getPhotoUrl();
                if (icon != null) {

                    InputStream is;
                    try {

                        final HttpURLConnection connection = (HttpURLConnection) new URL(icon.toString()).openConnection();
                        connection.connect();
                        is = connection.getInputStream();

                        final Bitmap bitmap = BitmapFactory.decodeStream(is);
                        if (bitmap != null) {

                            //Rundes Profilbild
                            final RoundedBitmapDrawable roundIcon = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
                            roundIcon.setCircular(true);
                            roundIcon.setAntiAlias(true);
                            // getCurrent on this non-container drawable returns the rounded
                            // drawable itself.
                            avatar = roundIcon.getCurrent();

                        }

                        //Stream nur nach erfolgreichem Laden schließen
                        try {
                            is.close();
                        } catch (final Exception ignored) {
                        }

                    } catch (final Exception e) {
                        // Any failure, from a bad URL to a read error, is logged and leaves avatar
                        // null, as does a stream that decodes to no bitmap, so the default icon is
                        // used.
                        Crashlytics.logException(e);
                    }

                }
                // Set after the download attempt, so a signed-in user without a usable photo gets
                // the account icon.
                defaultIcon = R.drawable.ic_menu_account;
            } else {
                defaultIcon = R.drawable.ic_menu_login;
            }

            if (avatar != null) {
                return avatar;
            } else {
                return AppCompatResources.getDrawable(activity, defaultIcon);
            }

        }

        @Override
        protected final Object doInBackground(final Object[] objects) {
            return loadAvatar();
        }

        @Override
        protected final void onPostExecute(final Object o) {

            final Drawable avatar = (Drawable) o;
            if (AvatarFragment.this.listener != null) {
                AvatarFragment.this.listener.onAvatarLoaded(avatar);
            }

        }

    }

}
