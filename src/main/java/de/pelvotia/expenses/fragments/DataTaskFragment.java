/*
 * Runs one backup, restore or export job on a background AsyncTask inside a retained, view-less
 * fragment and reports the outcome to the hosting activity. onCreate starts DataTask with the
 * fragment's arguments, which must carry a BackupOperation under ARG_OPERATION_KEY and the
 * security key under ARG_SECURITY_KEY. runTask switches on the operation. Local backup, restore
 * and CSV export go through ExpenseDatabase, the email variants then hand the written files to a
 * chooser, and the Firebase variants encrypt or decrypt every entity with EncryptedEntityMapper
 * while the worker thread blocks on a Task. Results reach the TaskListener that onAttach takes
 * from the host, and onDetach clears it, so results arriving while no activity is attached are
 * dropped.
 */
package de.pelvotia.expenses.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import de.pelvotia.expenses.ExpenseApplication;
import de.pelvotia.expenses.R;
import de.pelvotia.expenses.crypto.EncryptedCategory;
import de.pelvotia.expenses.crypto.EncryptedEntityMapper;
import de.pelvotia.expenses.crypto.EncryptedExpense;
import de.pelvotia.expenses.crypto.EncryptedFavorite;
import de.pelvotia.expenses.crypto.EncryptedSetting;
import de.pelvotia.expenses.data.Category;
import de.pelvotia.expenses.data.Expense;
import de.pelvotia.expenses.data.ExpenseDatabase;
import de.pelvotia.expenses.data.Favorite;
import de.pelvotia.expenses.data.KeyValue;
import de.pelvotia.expenses.tools.AppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DataTaskFragment extends Fragment {
    /**
     * Callback interface through which the fragment can report the task's
     * progress and results back to the Activity.
     */
    public interface TaskListener {
        void onTaskCancelled();

        /**
         * Receives the operation read from the arguments together with its TaskResult. runTask
         * never publishes intermediate steps, so this carries only the final or cancelled result.
         */
        void onTaskProgress(BackupOperation operation, TaskResult result);

        void onTaskFinished();
    }

    /**
     * Hold a reference to the parent Activity so we can report the task's
     * current progress and results. The Android framework will pass us a
     * reference to the newly created Activity after each configuration change.
     */
    private TaskListener listener;

    // Keys of the fragment's arguments
    private static final String ARG_OPERATION_KEY = "DataTaskFragment.BackupOperation";
    /**
     * Package-visible so code in this package can put the user's security key into the arguments.
     * runTask reads it before the switch and passes it to EncryptedEntityMapper for both Firebase
     * operations.
     */
    static final String ARG_SECURITY_KEY = "DataTaskFragment.Security.Key";

    // Preference keys of the export range
    private static final String KEY_EXPORT_RANGE_MODE = "de.example.expenses.export.range.key.mode";
    /**
     * These six keys hold the custom range used by EXPORT_RANGE_RANGE. The month values go
     * straight into Calendar.set, so they are zero-based: 0 is January and 11 is December. A key
     * left unset falls back to today's value of that field.
     */
    private static final String KEY_EXPORT_RANGE_FROM_YEAR = "de.example.expenses.export.range.key.from.year";
    private static final String KEY_EXPORT_RANGE_FROM_MONTH = "de.example.expenses.export.range.key.from.month";
    private static final String KEY_EXPORT_RANGE_FROM_DAY = "de.example.expenses.export.range.key.from.day";
    private static final String KEY_EXPORT_RANGE_TO_YEAR = "de.example.expenses.export.range.key.to.year";
    private static final String KEY_EXPORT_RANGE_TO_MONTH = "de.example.expenses.export.range.key.to.month";
    private static final String KEY_EXPORT_RANGE_TO_DAY = "de.example.expenses.export.range.key.to.day";

    // Export range modes
    private static final int EXPORT_RANGE_ALL = 1;
    /**
     * The integer stored under KEY_EXPORT_RANGE_MODE is matched against these values, and a
     * missing preference means EXPORT_RANGE_ALL. A stored value outside 1 to 6 matches no case, so
     * no export method is called.
     */
    private static final int EXPORT_RANGE_THIS_MONTH = 2;
    private static final int EXPORT_RANGE_PREVIOUS_MONTH = 3;
    private static final int EXPORT_RANGE_THIS_YEAR = 4;
    private static final int EXPORT_RANGE_PREVIOUS_YEAR = 5;
    private static final int EXPORT_RANGE_RANGE = 6;

    /**
     * A non-static inner class so it can reach the fragment's listener and getActivity. Because
     * the fragment is retained, the same task keeps running across a rotation.
     */
    @SuppressLint("StaticFieldLeak")
    final class DataTask extends AsyncTask<Bundle, TaskResult, TaskResult> {
        /**
         * Set from the arguments on the worker thread in runTask, and read on the UI thread by
         * onProgressUpdate to label each reported result.
         */
        private BackupOperation operation;

        @Override
        protected TaskResult doInBackground(Bundle... args) {
            return runTask(args);
        }

        /**
         * Returns CANCELED when the fragment has no activity; otherwise runs the chosen operation
         * and maps its failures. A false return from any ExpenseDatabase import or export becomes
         * SD_CARD_REMOVED. Any exception thrown on this thread, including from Tasks.await, is
         * logged to Crashlytics and becomes ERROR. Falling out of the switch means SUCCESS.
         */
        private TaskResult runTask(Bundle... args) {
            Activity activity = DataTaskFragment.this.getActivity();
            if (activity == null) {
                return TaskResult.CANCELED;
            }
            // Get the database
            ExpenseDatabase db = ExpenseDatabase.getInstance(DataTaskFragment.this.getActivity());

            // Retrieve the security key
            String key = args[0].getString(ARG_SECURITY_KEY);
            // Retrieve the operation we are currently performing
            operation = (BackupOperation) args[0].getSerializable(ARG_OPERATION_KEY);

            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

                // A null operation makes this switch throw NullPointerException, which the outer
                // catch turns into ERROR.
                switch (operation) {
                    case RESTORE:
                    {
                        if (!db.importBackup()) {
                            return TaskResult.SD_CARD_REMOVED;
                        }
                        break;
                    }
                    case AUTO_BACKUP:
                    {
                        // AUTO_BACKUP writes the same backup as BACKUP but never opens an email
                        // chooser.
                        if (!db.exportBackup()) {
                            return TaskResult.SD_CARD_REMOVED;
                        }
                        break;
                    }
                    case EXPORT_EMAIL:
                    case EXPORT:
                    {
                        // current date
                        Calendar now = Calendar.getInstance();
                        // get the export parameters from the settings
                        int mode = settings.getInt(KEY_EXPORT_RANGE_MODE, EXPORT_RANGE_ALL);
                        // The month and year modes pass a calendar positioned in the wanted period
                        // and leave the bounds to the database. For example, in January,
                        // now.add(MONTH, -1) moves to December of the previous year, so
                        // exportMonth receives that December.
                        switch (mode) {
                            case EXPORT_RANGE_ALL:
                                // no reduction
                                if (!db.exportAll()) {
                                    return TaskResult.SD_CARD_REMOVED;
                                }
                                break;
                            case EXPORT_RANGE_THIS_MONTH:
                                if (!db.exportMonth(now)) {
                                    return TaskResult.SD_CARD_REMOVED;
                                }
                                break;
                            case EXPORT_RANGE_PREVIOUS_MONTH:
                                now.add(Calendar.MONTH, -1);
                                if (!db.exportMonth(now)) {
                                    return TaskResult.SD_CARD_REMOVED;
                                }
                                break;
                            case EXPORT_RANGE_THIS_YEAR:
                                if (!db.exportYear(now)) {
                                    return TaskResult.SD_CARD_REMOVED;
                                }
                                break;
                            case EXPORT_RANGE_PREVIOUS_YEAR:
                                now.add(Calendar.YEAR, -1);
                                if (!db.exportYear(now)) {
                                    return TaskResult.SD_CARD_REMOVED;
                                }
                                break;
                            case EXPORT_RANGE_RANGE:
                            {
                                // custom range from the settings
                                Calendar from = Calendar.getInstance();
                                // Calendar.set(year, month, day) keeps the time of day from
                                // getInstance. Since "to" is created just after "from", equal days
                                // still compare as from before to, and compareTo effectively
                                // compares days.
                                from.set(settings.getInt(KEY_EXPORT_RANGE_FROM_YEAR, from.get(Calendar.YEAR)),
                                        settings.getInt(KEY_EXPORT_RANGE_FROM_MONTH, from.get(Calendar.MONTH)),
                                        settings.getInt(KEY_EXPORT_RANGE_FROM_DAY, from.get(Calendar.DAY_OF_MONTH)));
                                Calendar to = Calendar.getInstance();
                                to.set(settings.getInt(KEY_EXPORT_RANGE_TO_YEAR, to.get(Calendar.YEAR)),
                                        settings.getInt(KEY_EXPORT_RANGE_TO_MONTH, to.get(Calendar.MONTH)),
                                        settings.getInt(KEY_EXPORT_RANGE_TO_DAY, to.get(Calendar.DAY_OF_MONTH)));
                                // Example: a start on the 10th and an end on the 1st of the same
                                // month makes compareTo positive, giving INVALID_DATE_RANGE before
                                // anything is written. A one-day range with equal dates is
                                // accepted.
                                if (from.compareTo(to) > 0) {
                                    // invalid
                                    return TaskResult.INVALID_DATE_RANGE;
                                } else if (!db.exportExpensesRange(from, to)) {
                                    return TaskResult.SD_CARD_REMOVED;
                                }
                                break;
                            }
                        }
                        // The email variant attaches the fixed path expenses/export.csv under
                        // external storage. FileProvider turns it into a content URI, and its
                        // authority string must match a provider the app declares.
                        if (operation == BackupOperation.EXPORT_EMAIL) {
                            String path = Environment.getExternalStorageDirectory().getPath();
                            Uri uri = FileProvider.getUriForFile(activity, "de.example.expenses.data.backupActivity.email.file.provider",
                                    new File(path + "/expenses/export.csv"));
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("plain/text");
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, activity.getString(R.string.ExportAndEmail));
                            // The subject range is recomputed here, separately from the export
                            // above. Both calendars start at now, and each mode moves them to the
                            // bounds shown to the user, so any change to the export switch needs
                            // the same change here.
                            Calendar date_from = Calendar.getInstance();
                            Calendar date_to = Calendar.getInstance();
                            String subject = activity.getString(R.string.app_name) + ": " + activity.getString(R.string.Export) + ": ";
                            switch (mode) {
                                case EXPORT_RANGE_ALL:
                                    // A null date_from later selects the "Until <today>" form of
                                    // the subject.
                                    date_from = null;
                                    break;
                                case EXPORT_RANGE_THIS_MONTH:
                                    date_from.set(Calendar.DAY_OF_MONTH, 1);
                                    break;
                                // Each calendar is moved to the previous month before its day is
                                // set, so getActualMaximum reads that month's length. For example,
                                // if the previous month is February in a non-leap year, date_to
                                // lands on the 28th.
                                case EXPORT_RANGE_PREVIOUS_MONTH:
                                    date_from.add(Calendar.MONTH, -1);
                                    date_from.set(Calendar.DAY_OF_MONTH, 1);
                                    date_to.add(Calendar.MONTH, -1);
                                    date_to.set(Calendar.DAY_OF_MONTH, date_to.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    break;
                                case EXPORT_RANGE_THIS_YEAR:
                                    // Calendar months are zero-based, so 0 sets January and the
                                    // range starts on the first of the year.
                                    date_from.set(Calendar.MONTH, 0);
                                    date_from.set(Calendar.DAY_OF_MONTH, 1);
                                    break;
                                case EXPORT_RANGE_PREVIOUS_YEAR:
                                    date_from.add(Calendar.YEAR, -1);
                                    date_from.set(Calendar.MONTH, 0);
                                    date_from.set(Calendar.DAY_OF_MONTH, 1);
                                    date_to.add(Calendar.YEAR, -1);
                                    // 11 is December, whose actual maximum of 31 ends the previous
                                    // year.
                                    date_to.set(Calendar.MONTH, 11);
                                    date_to.set(Calendar.DAY_OF_MONTH, date_to.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    break;
                                case EXPORT_RANGE_RANGE:
                                    // Uses the same keys and the same today fallbacks as the
                                    // export branch, so the subject shows the range that was
                                    // exported.
                                    date_from.set(settings.getInt(KEY_EXPORT_RANGE_FROM_YEAR, date_from.get(Calendar.YEAR)),
                                            settings.getInt(KEY_EXPORT_RANGE_FROM_MONTH, date_from.get(Calendar.MONTH)),
                                            settings.getInt(KEY_EXPORT_RANGE_FROM_DAY, date_from.get(Calendar.DAY_OF_MONTH)));
                                    date_to.set(settings.getInt(KEY_EXPORT_RANGE_TO_YEAR, date_to.get(Calendar.YEAR)),
                                            settings.getInt(KEY_EXPORT_RANGE_TO_MONTH, date_to.get(Calendar.MONTH)),
                                            settings.getInt(KEY_EXPORT_RANGE_TO_DAY, date_to.get(Calendar.DAY_OF_MONTH)));
                                    break;
                            }
                            // Example subjects: EXPORT_RANGE_ALL yields "<app>: <Export>: <Until>
                            // <today>", and every other mode yields "<app>: <Export>: <from> -
                            // <to>", with dates formatted by formatDateLong.
                            if (date_from == null) {
                                subject += activity.getString(R.string.Until) + " " + AppHelper.formatDateLong(date_to.getTime());
                            } else {
                                subject += AppHelper.formatDateLong(date_from.getTime()) + " - " + AppHelper.formatDateLong(date_to.getTime());
                            }
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.DataInAttachment));
                            // Grants the receiving app read access to the content URI, without
                            // which it could not open the attachment.
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            Intent chooser_intent = Intent.createChooser(sendIntent, activity.getString(R.string.SendEmail));
                            activity.startActivity(chooser_intent);
                        }
                        break;
                    }
                    case BACKUP_FIREBASE:
                    {
                        // The Firebase callback completes this source, and Tasks.await below
                        // blocks the worker thread until a result is set. Every path in the
                        // listener must therefore call setResult.
                        final TaskCompletionSource<TaskResult> taskCompletionSource = new TaskCompletionSource<>();
                        Task<TaskResult> task = taskCompletionSource.getTask();

                        DatabaseReference ref = ExpenseApplication.getDatabaseReference();
                        // Removes the whole node first, so no child from an earlier backup
                        // survives. Encryption and the new writes happen only once the removal
                        // reports no error.
                        ref.removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public final void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    try {
                                        FirebaseAuth mAuth = FirebaseAuth.getInstance();
                                        FirebaseUser currentUser = mAuth.getCurrentUser();
                                        assert currentUser != null;
                                        String uid = currentUser.getUid();

                                        // A fresh 64-byte salt is generated for every backup. The
                                        // mapper is built from the key, this salt and the user id.
                                        // The stored hash of key and salt lets a restore detect a
                                        // wrong key before decrypting anything.
                                        byte[] salt = EncryptedEntityMapper.generateSalt(64);
                                        EncryptedEntityMapper mapper = new EncryptedEntityMapper(key, salt, uid);

                                        List<EncryptedExpense> encrypted_expenses = new ArrayList<>();
                                        for (Expense expense : db.getAllExpenses()) {
                                            encrypted_expenses.add(mapper.convert(expense));
                                        }
                                        List<EncryptedFavorite> encrypted_favorites = new ArrayList<>();
                                        for (Favorite favorite : db.getAllFavorites()) {
                                            encrypted_favorites.add(mapper.convert(favorite));
                                        }
                                        List<EncryptedCategory> encrypted_categories = new ArrayList<>();
                                        for (Category category : db.getAllCategories()) {
                                            encrypted_categories.add(mapper.convert(category));
                                        }
                                        List<EncryptedSetting> encrypted_settings = new ArrayList<>();
                                        for (KeyValue setting : db.getPreferenceEntries()) {
                                            encrypted_settings.add(mapper.convert(setting));
                                        }
                                        String hash = EncryptedEntityMapper.hash(key, salt);

                                        // The salt is stored as a list of integers via toInteger,
                                        // and restore reverses this with toByte. These setValue
                                        // calls have no completion listeners, so SUCCESS below is
                                        // set once the writes are issued, not once the server
                                        // confirms them.
                                        ref.child("salt").setValue(Arrays.asList(EncryptedEntityMapper.toInteger(salt)));
                                        ref.child("hash").setValue(hash);
                                        ref.child("categories").setValue(encrypted_categories);
                                        ref.child("expenses").setValue(encrypted_expenses);
                                        ref.child("favorites").setValue(encrypted_favorites);
                                        ref.child("preferences").setValue(encrypted_settings);

                                        taskCompletionSource.setResult(TaskResult.SUCCESS);
                                    } catch (Exception e) {
                                        // Any exception while reading the user, converting the
                                        // entities or issuing the writes yields NOT_SUPPORTED
                                        // rather than ERROR.
                                        Crashlytics.logException(e);
                                        taskCompletionSource.setResult(TaskResult.NOT_SUPPORTED);
                                    }
                                } else {
                                    // A failed removal yields ERROR, and nothing is written.
                                    Crashlytics.logException(databaseError.toException());
                                    taskCompletionSource.setResult(TaskResult.ERROR);
                                }
                            }
                        });

                        // Called on the AsyncTask worker thread. An ExecutionException or
                        // InterruptedException reaches the outer catch and becomes ERROR.
                        Tasks.await(task);
                        return task.getResult();
                    }
                    case RESTORE_FIREBASE:
                    {
                        final TaskCompletionSource<TaskResult> taskCompletionSource = new TaskCompletionSource<>();
                        Task<TaskResult> task = taskCompletionSource.getTask();

                        DatabaseReference ref = ExpenseApplication.getDatabaseReference();
                        // Reads the whole node once, and the listener settles the completion
                        // source from the snapshot.
                        ref.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public final void onDataChange(DataSnapshot dataSnapshot) {
                                // An empty node yields CLOUD_NO_DATA without touching the local
                                // database.
                                boolean hasData = dataSnapshot.getChildrenCount() > 0;
                                if (!hasData) {
                                    // no data
                                    taskCompletionSource.setResult(TaskResult.CLOUD_NO_DATA);
                                    return;
                                }

                                try {
                                    FirebaseAuth mAuth = FirebaseAuth.getInstance();
                                    FirebaseUser currentUser = mAuth.getCurrentUser();
                                    assert currentUser != null;
                                    String uid = currentUser.getUid();

                                    // data is present, check for hash
                                    String db_hash = dataSnapshot.child("hash").getValue(String.class);
                                    assert db_hash != null;
                                    // initialize some stuff
                                    DataSnapshot db_salt = dataSnapshot.child("salt");
                                    GenericTypeIndicator<List<Integer>> type_indicator = new GenericTypeIndicator<List<Integer>>() {
                                    };
                                    // The anonymous GenericTypeIndicator subclass keeps the
                                    // List<Integer> element type for Firebase's deserializer, and
                                    // toByte turns it back into the salt bytes.
                                    byte[] salt = EncryptedEntityMapper.toByte(db_salt.getValue(type_indicator));

                                    EncryptedEntityMapper mapper = new EncryptedEntityMapper(key, salt, uid);
                                    String hash = EncryptedEntityMapper.hash(key, salt);
                                    // The hash is compared before any table is deleted, so a wrong
                                    // key returns WRONG_SECURITY_KEY and leaves the local data as
                                    // it was.
                                    if (!db_hash.equals(hash)) {
                                        // wrong security key
                                        taskCompletionSource.setResult(TaskResult.WRONG_SECURITY_KEY);
                                        return;
                                    }

                                    // restore the data from cloud

                                    // categories
                                    db.db.delete("categories", null, null);
                                    // Categories are re-added through addCategory. Expenses and
                                    // favorites below are inserted raw through db.db with their
                                    // stored ids.
                                    for (DataSnapshot data : dataSnapshot.child("categories").getChildren()) {
                                        Category category = mapper.convert(data.getValue(EncryptedCategory.class));
                                        db.addCategory(category);
                                    }

                                    // expenses
                                    db.db.delete("expenses", null, null);
                                    for (DataSnapshot data : dataSnapshot.child("expenses").getChildren()) {
                                        Expense expense = mapper.convert(data.getValue(EncryptedExpense.class));
                                        ContentValues values = db.expenseValues(expense);
                                        // very important, insert the unique id as well!!
                                        values.put("_id", expense.id);
                                        // insert into database
                                        db.db.insert("expenses", null, values);
                                    }

                                    // favorites
                                    db.db.delete("favorite", null, null);
                                    for (DataSnapshot data : dataSnapshot.child("favorites").getChildren()) {
                                        Favorite fav = mapper.convert(data.getValue(EncryptedFavorite.class));
                                        ContentValues values = ExpenseDatabase.favoriteValues(fav);
                                        // very important, insert the unique id as well!!
                                        values.put("id", fav.id);
                                        // insert into db
                                        db.db.insert("favorite", null, values);
                                    }

                                    // Preferences are applied one at a time without clearing
                                    // first, so local keys absent from the backup keep their
                                    // values. db.reload runs only after all tables and preferences
                                    // are written.
                                    for (DataSnapshot data : dataSnapshot.child("preferences").getChildren()) {
                                        KeyValue setting = mapper.convert(data.getValue(EncryptedSetting.class));
                                        db.applyPreference(setting.key, setting.value);
                                    }
                                    db.reload();

                                    taskCompletionSource.setResult(TaskResult.SUCCESS);
                                } catch (Exception e) {
                                    // An exception after the deletions above leaves each table as
                                    // far as the refill got, and the result is NOT_SUPPORTED.
                                    Crashlytics.logException(e);
                                    taskCompletionSource.setResult(TaskResult.NOT_SUPPORTED);
                                }
                            }

                            @Override
                            public final void onCancelled(DatabaseError databaseError) {
                                // A read cancelled by Firebase is reported as CANCELED.
                                Crashlytics.logException(databaseError.toException());
                                taskCompletionSource.setResult(TaskResult.CANCELED);
                            }
                        });
                        Tasks.await(task);
                        return task.getResult();
                    }
                    case BACKUP_EMAIL:
                    case BACKUP:
                    {
                        // BACKUP and BACKUP_EMAIL both write the backup first. Only the email
                        // variant then attaches four CSVs by fixed names under the external
                        // expenses folder: expenses, categories, favorites and settings.
                        if (!db.exportBackup()) {
                            return TaskResult.SD_CARD_REMOVED;
                        }
                        if (operation == BackupOperation.BACKUP_EMAIL) {
                            String path = Environment.getExternalStorageDirectory().getPath();
                            ArrayList<Uri> backup_uris = new ArrayList<>();
                            backup_uris.add(FileProvider.getUriForFile(activity, "de.example.expenses.data.backupActivity.email.file.provider",
                                    new File(path + "/expenses/expenses_backup.csv")));
                            backup_uris.add(FileProvider.getUriForFile(activity, "de.example.expenses.data.backupActivity.email.file.provider",
                                    new File(path + "/expenses/expenses_backup_categories.csv")));
                            backup_uris.add(FileProvider.getUriForFile(activity, "de.example.expenses.data.backupActivity.email.file.provider",
                                    new File(path + "/expenses/expenses_backup_favorites.csv")));
                            backup_uris.add(FileProvider.getUriForFile(activity, "de.example.expenses.data.backupActivity.email.file.provider",
                                    new File(path + "/expenses/expenses_backup_settings.csv")));
                            // ACTION_SEND_MULTIPLE with a parcelable ArrayList in EXTRA_STREAM
                            // carries all four attachments at once. The subject is stamped with
                            // the current date.
                            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            sendIntent.setType("plain/text");
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, activity.getString(R.string.BackupAndEmail));
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + ": " + activity.getString(R.string.Backup) + ": " + AppHelper.formatDateLong(new Date()));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.DataInAttachment));
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, backup_uris);
                            Intent chooser_intent = Intent.createChooser(sendIntent, activity.getString(R.string.SendEmail));
                            activity.startActivity(chooser_intent);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                return TaskResult.ERROR;
            }
            return TaskResult.SUCCESS;
        }

        /**
         * Sends the final result through publishProgress so that onProgressUpdate delivers it
         * together with the operation, and then signals onTaskFinished. With no attached listener,
         * both are dropped.
         */
        @Override
        protected void onPostExecute(TaskResult result) {
            // Update the UI
            publishProgress(result);

            if (listener != null) {
                listener.onTaskFinished();
            }
        }

        @Override
        protected void onProgressUpdate(TaskResult... result) {
            // Update the UI
            if (listener != null) {
                // Only result[0] is read, because each publishProgress call in this class passes
                // exactly one value.
                listener.onTaskProgress(operation, result[0]);
            }
        }

        /**
         * Cancelling the AsyncTask reports CANCELED through the same progress path and then calls
         * onTaskCancelled.
         */
        @Override
        protected void onCancelled() {
            // Update the UI
            publishProgress(TaskResult.CANCELED);

            if (listener != null) {
                listener.onTaskCancelled();
            }
        }

    }

    /**
     * Hold a reference to the parent Context so we can report the
     * task's current progress and results. The Android framework
     * will pass us a reference to the newly created Activity after
     * each configuration change.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement TaskListener. After a
        // configuration change, each new activity replaces the reference here.
        listener = (TaskListener) activity;
    }

    /**
     * Retains this fragment and starts the background task with its arguments.
     */
    @Override
    public void onCreate(Bundle args) {
        // A retained fragment is created only once, so the task starts once per fragment, not on
        // every rotation. getArguments must return a Bundle holding both keys, because runTask
        // reads args[0] without a check.
        super.onCreate(args);

        // Retain this fragment across configuration changes. This method call
        // is all we need to retain all our class members including the
        // AsyncTask instance.
        setRetainInstance(true);

        // Create and execute the background task.
        new DataTask().execute(getArguments());
    }

    /**
     * Set the callback to null so we don't accidentally leak the
     * Activity instance.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * These values are returned to the listener once the task is finished to indicate the result.
     */
    public enum TaskResult {
        SUCCESS,
        /**
         * Any exception thrown on the worker thread, or a failed Firebase removal.
         */
        ERROR,
        /**
         * Only when EXPORT_RANGE_RANGE has a start later than its end.
         */
        INVALID_DATE_RANGE,
        /**
         * The restore hash computed from the given key and the stored salt differs from the stored
         * hash.
         */
        WRONG_SECURITY_KEY,
        /**
         * The Firebase node has no children to restore.
         */
        CLOUD_NO_DATA,
        /**
         * Any ExpenseDatabase import or export that returns false.
         */
        SD_CARD_REMOVED,
        /**
         * An exception inside a Firebase callback while converting or writing data.
         */
        NOT_SUPPORTED,
        /**
         * No activity when the task runs, a Firebase read cancelled, or the AsyncTask cancelled.
         */
        CANCELED
    }

    /**
     * These values are used to identify an operation
     */
    public enum BackupOperation {
        /**
         * AUTO_BACKUP and BACKUP run the same exportBackup, and the _EMAIL variants also open a
         * chooser. The _FIREBASE variants use the Firebase node and the security key.
         */
        AUTO_BACKUP,
        BACKUP,
        BACKUP_EMAIL,
        BACKUP_FIREBASE,
        RESTORE,
        RESTORE_FIREBASE,
        EXPORT,
        EXPORT_EMAIL,
    }
}
