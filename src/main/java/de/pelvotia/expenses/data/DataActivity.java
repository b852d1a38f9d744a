/*
 * Preference screen that shows export, backup or restore options, picked by a Mode extra, and runs
 * the chosen operation in a DataTaskFragment. Preference clicks and confirmed dialogs map to a
 * BackupOperation, and cloud operations first ask for a security key in their own dialog.
 * runOperation checks the storage permission, parking the operation and key until it is granted,
 * then shows a spinner and adds a fresh task fragment carrying both as arguments. The fragment
 * reports back through TaskListener: onTaskProgress turns the result into a message, shown as a
 * snackbar or, for the automatic backup, broadcast before the activity finishes, while
 * onTaskFinished and onTaskCancelled close the spinner.
 */
package de.pelvotia.expenses.data;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import de.pelvotia.expenses.R;
import de.pelvotia.expenses.fragments.DataTaskFragment;
import de.pelvotia.expenses.tools.AppHelper;
import de.pelvotia.expenses.tools.DialogPreferenceImpl;
import de.pelvotia.expenses.tools.ExportRangeDialogPreferenceImpl;

import java.util.Calendar;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class DataActivity
        extends PreferenceActivity
        implements DialogInterface.OnClickListener, Preference.OnPreferenceClickListener,
        DataTaskFragment.TaskListener, EasyPermissions.PermissionCallbacks {

    /**
     * Set only in BACKUP mode. onPreferenceClick compares the clicked preference against these
     * three by reference, so in other modes no preference matches them.
     */
    private Preference backupPreference = null;
    private Preference backupEmailPreference = null;
    private Preference backupFirebasePreference = null;
    /**
     * Spinner shown while a non-automatic operation runs; null until one is created and again
     * after dismissProgress closes it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Operation parked while the storage permission is requested; onPermissionsGranted runs it and
     * then clears it, and onSaveInstanceState keeps it across recreation.
     */
    private DataTaskFragment.BackupOperation pendingOperation = null;
    /**
     * Key that belongs to pendingOperation; empty for operations that take no key.
     */
    private String pendingKey = "";
    /**
     * Request code passed to EasyPermissions with the storage request.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Supplied by the caller through the intent extra read in onCreate; decides which preference
     * screen is loaded.
     */
    public enum Mode {
        EXPORT, BACKUP, RESTORE
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Input-Parameter
        final Bundle bundle = getIntent().getExtras();
        assert bundle != null;
        // The caller must put the Mode under this full key; the asserts state that both the bundle
        // and the mode are expected to be present.
        final Mode mode = (Mode) bundle.get("de.pelvotia.expenses.data.DataActivity.Mode");
        assert mode != null;

        DialogPreferenceImpl dialogPreference;
        //Einstellungen je nach Modus laden
        switch (mode) {
            // Both export entries open a dialog whose positive button calls back into onClick; the
            // casts need these keys to be ExportRangeDialogPreferenceImpl entries in R.xml.export.
            case EXPORT:
                addPreferencesFromResource(R.xml.export);
                dialogPreference = (ExportRangeDialogPreferenceImpl) this.findPreference("Export");
                dialogPreference.positiveListener = this;
                dialogPreference = (ExportRangeDialogPreferenceImpl) this.findPreference("ExportAndEmail");
                dialogPreference.positiveListener = this;
                break;
            // Backup entries act on a plain click, handled in onPreferenceClick, with no
            // confirming dialog.
            case BACKUP:
                addPreferencesFromResource(R.xml.backup);
                this.backupFirebasePreference = this.findPreference("BackupFirebase");
                this.backupFirebasePreference.setOnPreferenceClickListener(this);
                this.backupPreference = this.findPreference("Backup");
                this.backupPreference.setOnPreferenceClickListener(this);
                this.backupEmailPreference = this.findPreference("BackupAndEmail");
                this.backupEmailPreference.setOnPreferenceClickListener(this);
                break;
            // Restore entries confirm through a dialog first, as the export entries do, and so
            // also land in onClick.
            case RESTORE:
                addPreferencesFromResource(R.xml.restore);
                dialogPreference = (DialogPreferenceImpl) this.findPreference("RestoreFirebase");
                dialogPreference.positiveListener = this;
                dialogPreference = (DialogPreferenceImpl) this.findPreference("Restore");
                dialogPreference.positiveListener = this;
                break;
        }

        //Automatische Sicherung
        if (bundle.getBoolean(getString(R.string.AutoBackupIntent))) {

            // The run time is stored before the backup starts, so it records when the run began
            // and is written even if the run later fails.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            final long lastRunTime = Calendar.getInstance().getTimeInMillis();
            prefs.edit().putLong(getString(R.string.AutoBackupLast), lastRunTime).apply();
            // Automatic runs pass an empty key.
            runOperation(DataTaskFragment.BackupOperation.AUTO_BACKUP, "");

        }

        // Brings back an operation that was still waiting for the permission answer when the
        // activity was recreated.
        if (savedInstanceState != null) {
            pendingOperation = (DataTaskFragment.BackupOperation) savedInstanceState.get("SAVE_INSTANCE_BACKUP_OPERATION");
        }

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {

        // The enum is Serializable, so the pending operation, possibly null, goes into the bundle
        // directly.
        outState.putSerializable("SAVE_INSTANCE_BACKUP_OPERATION", this.pendingOperation);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        final Resources resources = this.getResources();
        DataTaskFragment.BackupOperation op;

        // Maps the dialog's which value to an operation by comparing it with action codes from
        // integer resources; a value matching none is ignored. A cloud restore first asks for a
        // key and starts later from that dialog.
        if (which == resources.getInteger(R.integer.backupActionRestore)) {
            op = DataTaskFragment.BackupOperation.RESTORE;
        } else if (which == resources.getInteger(R.integer.backupActionExport)) {
            op = DataTaskFragment.BackupOperation.EXPORT;
        } else if (which == resources.getInteger(R.integer.backupActionExportAndEmail)) {
            op = DataTaskFragment.BackupOperation.EXPORT_EMAIL;
        } else if (which == resources.getInteger(R.integer.backupActionRestoreFirebase)) {
            //SecurityKey abfragen
            this.askSecurityKey(DataTaskFragment.BackupOperation.RESTORE_FIREBASE);
            return;
        } else {
            return;
        }

        // Local restore and both exports run without a key.
        this.runOperation(op, "");

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        DataTaskFragment.BackupOperation op;

        // Each branch returns false, so the click is not marked as handled and the preference's
        // default handling still runs.
        if (preference == this.backupPreference) {
            op = DataTaskFragment.BackupOperation.BACKUP;
        } else if (preference == this.backupEmailPreference) {
            op = DataTaskFragment.BackupOperation.BACKUP_EMAIL;
        } else if (preference == this.backupFirebasePreference) {
            //SecurityKey abfragen
            this.askSecurityKey(DataTaskFragment.BackupOperation.BACKUP_FIREBASE);
            return false;
        } else {
            return false;
        }

        // Local backups run without a key.
        this.runOperation(op, "");

        return false;

    }

    @Override
    public void onTaskProgress(final DataTaskFragment.BackupOperation op, final DataTaskFragment.TaskResult result) {

        // Resource of the operation's name; if op has no case here, the name stays empty.
        int opRes = -1;
        switch (op) {

            case RESTORE:
                opRes = R.string.Restore;
                break;
            case BACKUP:
                opRes = R.string.Backup;
                break;
            case BACKUP_FIREBASE:
                opRes = R.string.backupCloudTitle;
                break;
            case RESTORE_FIREBASE:
                opRes = R.string.restoreCloudTitle;
                break;
            case EXPORT:
                opRes = R.string.Export;
                break;
            case EXPORT_EMAIL:
                opRes = R.string.ExportAndEmail;
                break;
            case BACKUP_EMAIL:
                opRes = R.string.BackupAndEmail;
                break;
            case AUTO_BACKUP:
                opRes = R.string.AutoBackupTitle;
                break;

        }
        String opName = "";
        if (opRes > -1) {
            opName = getString(opRes);
        }

        final StringBuilder msg = new StringBuilder();

        String resultName = "";

        int resultRes = -1;
        //Nur bei diesen Ergebnissen folgt der Name des Vorgangs
        boolean appendOpName = false;
        // For SUCCESS, ERROR and CANCELED the message is the result text, a space, then the
        // operation name; the other results stand alone. For example, ERROR during EXPORT_EMAIL
        // gives the OperationError text, a space, then the ExportAndEmail text, while
        // SD_CARD_REMOVED gives only its own text.
        switch (result) {

            case SUCCESS:
                resultRes = R.string.OperationSuccess;
                appendOpName = true;
                break;
            case ERROR:
                resultRes = R.string.OperationError;
                appendOpName = true;
                break;
            case CANCELED:
                resultRes = R.string.OperationCancelled;
                appendOpName = true;
                break;
            case SD_CARD_REMOVED:
                resultRes = R.string.toast_sdcard_removed;
                break;
            case CLOUD_NO_DATA:
                resultRes = R.string.toast_no_data_found;
                break;
            case NOT_SUPPORTED:
                resultRes = R.string.OperationNotSupported;
                break;
            case WRONG_SECURITY_KEY:
                resultRes = R.string.toast_wrong_encryption_key;
                break;
            case INVALID_DATE_RANGE:
                resultRes = R.string.toast_invalid_period_specified;
                break;

        }
        // A result with no case leaves msg empty.
        if (resultRes > -1) {
            resultName = getString(resultRes);
            msg.append(resultName);
            if (appendOpName) {
                msg.append(" ");
                msg.append(opName);
            }
        }

        // The automatic run reports to Main through LocalBroadcastManager and then finishes its
        // activity, which had to stay alive for the task's result. The code is RESULT_OK only for
        // SUCCESS.
        if (op == DataTaskFragment.BackupOperation.AUTO_BACKUP) {

            // The broadcast action and extra keys come from resources, so the receiver has to read
            // the same resource strings.
            final String AUTO_BACKUP_RETURN = getString(R.string.AutoBackupReturn);
            final String AUTO_BACKUP_RETURN_CODE = getString(R.string.AutoBackupReturnCode);
            final String AUTO_BACKUP_RETURN_MSG = getString(R.string.AutoBackupReturnMessage);

            //Ergebnisse melden
            final Intent i = new Intent(AUTO_BACKUP_RETURN);
            i.putExtra(AUTO_BACKUP_RETURN_MSG, msg.toString());
            i.putExtra(AUTO_BACKUP_RETURN_CODE, (result == DataTaskFragment.TaskResult.SUCCESS ? Activity.RESULT_OK : Activity.RESULT_CANCELED));

            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            finish();

        } else {

            // Severity picks the snackbar: success for SUCCESS, a warning for canceled, missing
            // cloud data or a bad date range, an error for the rest listed. Any other result shows
            // nothing. Each snackbar is anchored on the preference list.
            switch (result) {

                case SUCCESS:
                    AppHelper.showSuccessSnackbar(this.getListView(), msg.toString());
                    break;
                case CANCELED:
                case CLOUD_NO_DATA:
                case INVALID_DATE_RANGE:
                    AppHelper.showWarning(this.getListView(), msg.toString());
                    break;
                case ERROR:
                case NOT_SUPPORTED:
                case SD_CARD_REMOVED:
                case WRONG_SECURITY_KEY:
                    AppHelper.showErrorSnackbar(this.getListView(), msg.toString());
                    break;

            }

        }

    }

    @Override
    public void onTaskFinished() {
        this.dismissProgress();
    }

    @Override
    public void onTaskCancelled() {
        this.dismissProgress();
    }

    /**
     * Starts op in a new DataTaskFragment, or first asks for the storage permission. Above API 22
     * (LOLLIPOP_MR1) write access is granted at runtime, so without it the op and key are parked
     * and onPermissionsGranted calls back here. This gate applies to every operation, the cloud
     * ones included.
     */
    private void runOperation(final DataTaskFragment.BackupOperation op, final String securityKey) {

        //Prüfen Schreibrechte auf SdCard vorhanden
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && !EasyPermissions.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            this.pendingOperation = op;
            this.pendingKey = securityKey;
            EasyPermissions.requestPermissions(this, getString(R.string.PermissionWriteExternalStorageRationale),
                    REQUEST_WRITE_EXTERNAL_STORAGE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {

            // The automatic run gets no progress dialog, since its activity closes with the result.
            if (op != DataTaskFragment.BackupOperation.AUTO_BACKUP) {
                this.ensureProgress();
            }

            final DataTaskFragment dataTaskFragment;
            final FragmentManager fm = getFragmentManager();
            // Any earlier task fragment under this tag is removed in the same transaction that
            // adds the new one, so only one stays registered under FRAGMENT_DATA_TASK.
            final Fragment fragment = fm.findFragmentByTag("FRAGMENT_DATA_TASK");
            final FragmentTransaction ft = fm.beginTransaction();
            if (fragment != null) {
                ft.remove(fragment);
            }
            dataTaskFragment = new DataTaskFragment();
            // The fragment reads the operation and the key under these argument keys.
            final Bundle bundle = new Bundle();
            bundle.putSerializable("DataTaskFragment.BackupOperation", op);
            bundle.putString("DataTaskFragment.Security.Key", securityKey);
            dataTaskFragment.setArguments(bundle);
            // Added without a container, so the fragment has no view of its own.
            ft.add(dataTaskFragment, "FRAGMENT_DATA_TASK").commit();

        }

    }

    private void ensureProgress() {
        // Keeps a single dialog: a second call while one is showing does not stack another on top.
        if (!this.isProgressShowing()) {
            this.showProgress(getString(R.string.OperationInProgress));
        }
    }

    private void showProgress(final String message) {

        // Always builds a new dialog and overwrites the field; callers go through ensureProgress
        // so one still showing is not replaced.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setTitle(getString(R.string.PleaseWait));
        this.progressDialog.setMessage(message);
        this.progressDialog.show();

    }

    private boolean isProgressShowing() {
        return this.progressDialog != null && this.progressDialog.isShowing();
    }

    private void dismissProgress() {

        // The field is cleared only when the dialog was showing. With nothing showing the call
        // does nothing, so onTaskFinished arriving after onStop has no effect.
        if (this.isProgressShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

    }

    @Override
    protected void onStop() {

        // Closes the spinner when the activity leaves the screen; it does not come back on return,
        // even if the task is still running.
        this.dismissProgress();
        super.onStop();

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system's answer to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    @Override
    public void onPermissionsGranted(final int requestCode, final List<String> list) {

        // Reruns the operation parked by runOperation with its key, then clears it.
        runOperation(this.pendingOperation, this.pendingKey);
        this.pendingOperation = null;

    }

    @Override
    public void onPermissionsDenied(final int requestCode, final List<String> list) {

        // The settings dialog opens only if at least one denied permission is permanently denied;
        // its title falls back to the library's default.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            new AppSettingsDialog.Builder(this)
                    .setRationale(this.getString(R.string.PermissionWriteExternalStorageRationale))
                    .build().show();
        }

    }

    /**
     * Cloud operations need a network connection and a signed-in Firebase user; otherwise an error
     * snackbar names what is missing and nothing runs. With both present, a dialog asks for the
     * key and its OK button passes the text to runOperation.
     */
    private void askSecurityKey(final DataTaskFragment.BackupOperation op) {

        if (AppHelper.isNetworkAvailable(this)) {

            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {

                final boolean isBackup = op.equals(DataTaskFragment.BackupOperation.BACKUP_FIREBASE);
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, since setView on the dialog supplies one.
                final View view = inflater.inflate(R.layout.securitykeyinput, null);
                final ProgressBar progressbar = view.findViewById(R.id.securitykey_strength_progressbar);
                final TextView description = view.findViewById(R.id.securitykey_quality);
                final TextInputEditText input = view.findViewById(R.id.securitykey_input);

                // No cancel button is set, so the OK listener is the only path that starts the
                // operation.
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.encryption_key)
                        .setIcon(R.drawable.ic_security)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                //Vorgang mit dem Schlüssel starten
                                final String securityKey = input.getText().toString();
                                runOperation(op, securityKey);
                            }
                        })
                        .show();

                // Only a cloud backup sets a new key, so only it gets the strength meter and the
                // minimum length; a restore hides both and accepts any input.
                if (isBackup) {

                    // The button is fetched after show() because AlertDialog creates its buttons
                    // only when shown. It starts disabled because the field starts empty.
                    final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    okButton.setEnabled(false);

                    // The bar starts with the same tint the WEAK case uses, matching the empty
                    // field.
                    progressbar.getProgressDrawable().setColorFilter(com.b.a.a_2.WEAK.l, PorterDuff.Mode.SRC_IN);

                    input.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                        }

                        @Override
                        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                            // Runs on every edit. Under 5 characters OK is disabled and the bar is
                            // emptied: "abcd" gives 0 and the too-short text, while "abcde"
                            // enables OK and gets rated.
                            final String key = s.toString();
                            if (key.length() < 5) {

                                okButton.setEnabled(false);
                                progressbar.setProgress(0);

                                progressbar.getProgressDrawable().setColorFilter(com.b.a.a_2.WEAK.l, PorterDuff.Mode.SRC_IN);
                                description.setText(DataActivity.this.getText(R.string.password_strength_too_short));

                            } else {

                                okButton.setEnabled(true);

                                // The rated value drives three things: its k field picks the text
                                // shown, its l field the tint, and its constant the bar level of
                                // 25, 50, 75 or 100.
                                final com.b.a.a_2 strength = com.b.a.a_2.a(key);

                                final Context context = description.getContext();
                                description.setText(context.getText(strength.k));
                                progressbar.getProgressDrawable().setColorFilter(strength.l, PorterDuff.Mode.SRC_IN);
                                // A constant not listed here leaves the bar at its previous level.
                                switch (strength) {

                                    case WEAK:
                                        progressbar.setProgress(25);
                                        break;
                                    case MEDIUM:
                                        progressbar.setProgress(50);
                                        break;
                                    case STRONG:
                                        progressbar.setProgress(75);
                                        break;
                                    case VERY_STRONG:
                                        progressbar.setProgress(100);
                                        break;
                                }

                            }

                        }

                        @Override
                        public void afterTextChanged(final Editable s) {
                        }

                    });

                } else {

                    progressbar.setVisibility(View.GONE);
                    description.setVisibility(View.GONE);

                }

            } else {
                AppHelper.showErrorSnackbar(this.getListView(), this.getString(R.string.toast_not_logged_in));
            }

        } else {
            AppHelper.showErrorSnackbar(this.getListView(), this.getString(R.string.toast_offline));
        }

    }

}
