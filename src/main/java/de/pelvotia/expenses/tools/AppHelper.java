/*
 * Static helpers the screens share: labels and locale-dependent date formats, whole-day and month
 * arithmetic on Calendar, tolerant reads of numeric preferences, device and input checks, view
 * set-up from ExpenseDatabase's category cache, and long snackbars. The calendar helpers work on
 * truncated copies and never change the Calendar passed in, so callers can chain them. Apart from
 * the single shared touch listener, which keeps no state of its own, the class holds no state.
 */
package de.pelvotia.expenses.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelvotia.expenses.R;
import de.pelvotia.expenses.data.Expense;
import de.pelvotia.expenses.data.ExpenseDatabase;
import de.pelvotia.expenses.data.Favorite;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for labels, dates, preferences, checks, views and snackbars.
 */
public final class AppHelper {

    // Dims a view while it is pressed
    private static final View.OnTouchListener TOUCH_FEEDBACK = new View.OnTouchListener() {
        // ACTION_MOVE and other actions leave alpha as it is, so a finger sliding off keeps the
        // view dimmed until it lifts or the gesture is cancelled.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1f);
                    break;
            }
            // Not consumed, so clicks still happen
            return false;
        }
    };

    /**
     * Private, so the class cannot be instantiated from outside; it only holds static methods.
     */
    private AppHelper() {
    }

    // Labels and formats

    /** Joins a category and a sub-category name as "name - subName", leaving out an empty one. */
    public static String formatGroupLabel(Context context, String name, String subName) {
        // If both parts are empty, subName is returned as given, which may be empty or null. For
        // "Food" and "Restaurant" the result is "Food - Restaurant".
        if (TextUtils.isEmpty(name)) {
            return subName;
        }
        if (TextUtils.isEmpty(subName)) {
            return name;
        }
        return name + " - " + subName;
    }

    public static String formatDateLong(Date date) {
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }

    public static String formatDayOfMonth(Date date) {
        // Each call makes its own SimpleDateFormat, so no formatter is shared between threads
        // (that class is not thread-safe). The default locale decides the digits and month names,
        // as it does in the sibling formatters.
        return new SimpleDateFormat("d", Locale.getDefault()).format(date);
    }

    public static String formatMonth(Date date) {
        return new SimpleDateFormat("MMM", Locale.getDefault()).format(date);
    }

    public static String formatMonthYear(Date date) {
        return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(date);
    }

    public static String formatYear(Date date) {
        return new SimpleDateFormat("yyyy", Locale.getDefault()).format(date);
    }

    /** 3 gives "03"; ASCII digits in any locale, as SQLite's date() needs. */
    public static String padTwoDigits(int value) {
        // Values of 10 and more are returned unchanged; for example, 12 gives "12".
        return (value < 10 ? "0" : "") + value;
    }

    // Days and periods

    /** The day, at most the last day of cal's month (31 in February gives 28 or 29). */
    public static int clampDayOfMonth(int day, Calendar cal) {
        // getActualMaximum uses cal's current month and year, so day 31 against April gives 30 and
        // against a leap-year February gives 29.
        return Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /** The start of the (clamped) day in cal's month. */
    public static Calendar getDayOfMonthDate(int day, Calendar cal) {
        return getDayInMonth(day, cal, 0);
    }

    /** The start of the (clamped) day in the month after cal's. */
    public static Calendar getDayInNextMonth(int day, Calendar cal) {
        return getDayInMonth(day, cal, 1);
    }

    /** The start of the (clamped) day in the month before cal's. */
    public static Calendar getDayInPreviousMonth(int day, Calendar cal) {
        return getDayInMonth(day, cal, -1);
    }

    private static Calendar getDayInMonth(int day, Calendar cal, int monthOffset) {
        Calendar result = truncateToDay(cal);
        // Day 1 first, so moving the month never overflows into the month after
        result.set(Calendar.DAY_OF_MONTH, 1);
        result.add(Calendar.MONTH, monthOffset);
        // The clamp uses result after the month has moved, so it applies the target month's
        // length. From 31 January with day 31 and offset 1, the steps give 1 January, then 1
        // February, then 28 or 29 February.
        result.set(Calendar.DAY_OF_MONTH, clampDayOfMonth(day, result));
        return result;
    }

    /** Whole days from the start of from's day to the start of to's day; rounded over DST changes. */
    public static long daysBetween(Calendar from, Calendar to) {
        // Both ends are truncated copies, so the time of day never counts; the result is negative
        // when to lies before from.
        long millis = truncateToDay(to).getTimeInMillis() - truncateToDay(from).getTimeInMillis();
        // A day across a DST change lasts 23 or 25 hours. Dividing by 86,400,000 ms gives about
        // 0.96 or 1.04, and both round to 1.
        return Math.round(millis / 86400000.0);
    }

    public static Calendar toStartOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return truncateToDay(cal);
    }

    /** A copy of cal at 00:00:00.000 of its day. */
    public static Calendar truncateToDay(Calendar cal) {
        // The clone keeps the date and time zone and only the time fields are reset, so the
        // argument is never changed.
        Calendar result = (Calendar) cal.clone();
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    // Preferences: a restore writes unknown keys back as text, so text values are parsed too

    /** A text that is no number throws NumberFormatException. */
    public static int getIntPreference(SharedPreferences prefs, String key, int defaultValue) {
        // getAll() is used because getInt would throw ClassCastException for a value stored as
        // text. Any Number type is accepted and narrowed, so a Long beyond the int range loses its
        // high bits.
        Object value = prefs.getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Text is trimmed first, so " 12 " gives 12. A missing key, or a value of another type
        // such as a boolean, gives defaultValue.
        return value instanceof String ? Integer.parseInt(((String) value).trim()) : defaultValue;
    }

    /** 0 when missing; a text that is no number throws NumberFormatException. */
    public static float getFloatPreference(SharedPreferences prefs, String key) {
        Object value = prefs.getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        // Float.parseFloat takes only '.', so a stored "1,5" throws here, unlike
        // isNonNegativeNumber.
        return value instanceof String ? Float.parseFloat(((String) value).trim()) : 0f;
    }

    /** 0 when missing; a text that is no number throws NumberFormatException. */
    public static long getLongPreference(SharedPreferences prefs, String key) {
        Object value = prefs.getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // A stored Float is cut to its whole part by longValue, so 2.9f gives 2.
        return value instanceof String ? Long.parseLong(((String) value).trim()) : 0L;
    }

    // Checks

    public static boolean isApi10OrNewer() {
        return isApiLevelAtLeast(10);
    }

    public static boolean isApi11OrNewer() {
        return isApiLevelAtLeast(11);
    }

    /**
     * Compares with the running device's SDK_INT, so isApi10OrNewer is true on level 10 and on
     * every later one.
     */
    public static boolean isApiLevelAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo returns null. That counts as offline, as
        // does a network that is not connected yet.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True for a number of at least 0 with '.' or ',' as decimal point, as Main parses the budget. */
    public static boolean isNonNegativeNumber(String text) {
        try {
            // The comma becomes a point first, so "1,5" passes. Zero and "-0" have signum 0 and
            // pass. "-1", "abc" and "" fail, and BigDecimal also accepts exponents such as "1e3".
            // A null text throws NullPointerException, which is not caught here.
            return new BigDecimal(text.replace(',', '.')).signum() >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // Views

    public static void addTouchFeedback(View view) {
        // One listener instance serves every view, and it replaces any touch listener the view
        // already had.
        view.setOnTouchListener(TOUCH_FEEDBACK);
    }

    /** Shows the drawable named iconName, or no image if there is none of that name. */
    public static void loadImage(ImageView imageView, String iconName) {
        imageView.setImageResource(getDrawableId(imageView.getContext(), iconName));
    }

    /** Shows the sub-category's icon, or the category's if the sub-category has none. */
    public static void loadCategoryImage(ImageView imageView, int categoryId, int subCategoryId, ExpenseDatabase database) {
        Context context = imageView.getContext();
        // Id 0 means the sub-category is not in the cache, has no icon part, or names no drawable.
        // In that case the category's icon is tried, and if that also gives 0 the view shows no
        // image.
        int drawableId = getDrawableId(context, getIconName(database, subCategoryId));
        if (drawableId == 0) {
            drawableId = getDrawableId(context, getIconName(database, categoryId));
        }
        imageView.setImageResource(drawableId);
    }

    // The category cache holds "name#icon"
    private static String getIconName(ExpenseDatabase database, int categoryId) {
        String data = database.categoryNames.get(categoryId);
        // Takes the text after the last '#', so "Food#ic_food" gives "ic_food" and a '#' inside
        // the name does no harm. With no '#' at all, lastIndexOf gives -1 and the whole text is
        // returned.
        return data == null ? null : data.substring(data.lastIndexOf('#') + 1);
    }

    private static int getDrawableId(Context context, String name) {
        // An empty or null name returns 0 without a lookup; otherwise getIdentifier searches the
        // app's drawables by name at runtime and returns 0 when there is none.
        return TextUtils.isEmpty(name) ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static void setAmountText(TextView view, Expense expense, ExpenseDatabase database) {
        setAmount(view, expense.details.amount, database);
    }

    public static void setEntryAmountText(TextView view, Favorite favorite, ExpenseDatabase database) {
        setAmount(view, favorite.details.amount, database);
    }

    private static void setAmount(TextView view, float amount, ExpenseDatabase database) {
        view.setText(database.formatAmount(amount));
        // Zero counts as positive and gets the Plus color; the text itself comes from the
        // database's formatAmount.
        view.setTextColor(ContextCompat.getColor(view.getContext(), amount >= 0 ? R.color.Plus : R.color.Minus));
    }

    // Snackbars

    public static void showSuccessSnackbar(View view, String message) {
        // The success, warning and error snackbars are all LENGTH_LONG with no action; they differ
        // only in the message they are given.
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showWarning(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showWarningResource(View view, int messageId) {
        Snackbar.make(view, messageId, Snackbar.LENGTH_LONG).show();
    }

    public static void showErrorSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /** The Undo action runs undoListener. */
    public static void showUndoSnackbar(View view, String message, View.OnClickListener undoListener) {
        // Tapping the Undo action calls undoListener and dismisses the bar.
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction(R.string.Undo, undoListener).show();
    }

    public static void showFavoriteSavedSnackbar(View view) {
        Snackbar.make(view, R.string.FavoriteSaved, Snackbar.LENGTH_LONG).show();
    }

    public static void showIncorrectInputSnackbar(View view) {
        Snackbar.make(view, R.string.InvalidValue, Snackbar.LENGTH_LONG).show();
    }

    public static void showParseError(View view) {
        Snackbar.make(view, R.string.ParseError, Snackbar.LENGTH_LONG).show();
    }
}
