/*
 * Shows the signed-in user's photo and name in a dialog with logout and delete-account buttons,
 * and hands both actions to the hosting activity through ProfileActions. The photo comes from the
 * Drawable held by DrawableCacheFragment, so it shows only what other code stored there.
 */
package de.pelvotia.expenses.fragments;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import de.pelvotia.expenses.R;

/**
 * Displays the Firebase profile dialog.
 */
public final class ProfileDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();

        // get the view
        View view = inflater.inflate(R.layout.profiledialog, container);

        // initialize and set the drawable
        ImageView profilePhoto = view.findViewById(R.id.profilePhoto);
        // now fetch the drawable stored in the fragment
        Crashlytics.setString("Calling DrawableCacheFragment.findOrCreate", "ProfileDialogFragment.onCreateView");
        // When no drawable has been stored, the field is null and the ImageView shows no image.
        DrawableCacheFragment drawableCacheFragment = DrawableCacheFragment.findOrCreate(getFragmentManager());
        profilePhoto.setImageDrawable(drawableCacheFragment.drawable);

        // set the user name
        TextView profileName = view.findViewById(R.id.profileName);
        // With no signed-in user, the localized "you" string stands in for the display name.
        profileName.setText(currentUser != null ? currentUser.getDisplayName() : getString(R.string.you));

        // initialize and set the logout button behavior
        Button logout = view.findViewById(R.id.profileLogout);
        // The host activity must implement ProfileActions, or the click throws ClassCastException.
        // The dialog is dismissed after logout is requested.
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ProfileActions) getActivity()).logout();
                dismiss();
            }
        });

        // initialize and set the delete account button behavior
        Button delete = view.findViewById(R.id.profileDelete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting asks for confirmation first, and only the positive button calls
                // deleteAccount and dismisses the profile dialog. Cancel closes just the
                // confirmation.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.deleteAccountProceed)
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.Delete), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ((ProfileActions) getActivity()).deleteAccount();
                                dismiss();
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // set the title
        getDialog().setTitle(R.string.profile);

        // return to caller
        return view;
    }

    /**
     * Interface implemented by all activities which use this fragment.
     */
    public interface ProfileActions {
        /**
         * Logs the user out.
         */
        void logout();

        /**
         * Deletes the user account.
         */
        void deleteAccount();
    }
}
