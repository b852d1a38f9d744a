/*
 * Runs the expense app's main screen: it lists expenses for one day, or shows per-category and
 * per-subcategory sums for a month, a year or all time, and shows budget progress bars for the
 * shown period. The view state, the viewed date and the drilled-into category and subcategory ids
 * are held in fields. Every navigation path (swipes, the period toggle, list taps, back, the date
 * picker, results from other activities, preference changes) changes those fields and then calls
 * reloadEntries. reloadEntries rebuilds the SQL query, refills the adapter and refreshes the title
 * and progress bars. A contextual action mode over the adapter's selection supports delete with
 * undo and saving entries as favorites, and a drawer hosts backup, settings and the Firebase
 * sign-in profile.
 */
package de.pelvotia.expenses;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import de.pelvotia.expenses.data.DataActivity;
import de.pelvotia.expenses.data.Expense;
import de.pelvotia.expenses.data.ExpenseDatabase;
import de.pelvotia.expenses.data.Favorite;
import de.pelvotia.expenses.fragments.AvatarFragment;
import de.pelvotia.expenses.fragments.DrawableCacheFragment;
import de.pelvotia.expenses.fragments.ProfileDialogFragment;
import de.pelvotia.expenses.tools.AdRequestHelper;
import de.pelvotia.expenses.tools.AppHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Receives shared-preference changes, drawer item selections, profile dialog actions and
 * avatar-load callbacks, and all of these feed the same view fields that reloadEntries reads.
 */
public class Main extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		NavigationView.OnNavigationItemSelectedListener, ProfileDialogFragment.ProfileActions, AvatarFragment.AvatarListener {

	// Intent parameters
	public static final class ActivityMode {
		/**
		 * Mode codes passed between activities. Intents carry them as zero-based indexes (mode -
		 * 1), and getValues() maps an index back to its code.
		 */
		public static final int ADD = 1;
		public static final int EDIT = 2;
		public static final int FAVORITE = 3;
		public static final int SHOW_DETAIL = 4;
		public static final int SHOW_LIST = 5;
		public static final int SHOW_CALENDAR = 6;
		public static final int SHOW_SUMMARY = 7;

		/**
		 * Index i holds the code i + 1. onActivityResult depends on this order to turn the index
		 * it receives back into a mode, so new codes must be appended in sequence.
		 */
		private static final int[] modeValues = {
				ActivityMode.ADD,
				ActivityMode.EDIT,
				ActivityMode.FAVORITE,
				ActivityMode.SHOW_DETAIL,
				ActivityMode.SHOW_LIST,
				ActivityMode.SHOW_CALENDAR,
				ActivityMode.SHOW_SUMMARY
		};

		/**
		 * Returns a copy, so callers cannot rewrite the shared table that index decoding relies
		 * on.
		 */
		public static int[] getValues() {
			return modeValues.clone();
		}

		protected ActivityMode() {
		}
	}

	/**
	 * Animation direction for list transitions. GOING_LEFT slides the old rows out to the right
	 * and the new ones in from the left, GOING_RIGHT does the reverse, and NONE fades.
	 */
	enum Direction {
		GOING_LEFT, GOING_RIGHT, NONE
	}

	/**
	 * The ordinal is written to the saved-instance bundle and read back with values()[ordinal], so
	 * reordering these constants would restore the wrong view after recreation.
	 */
	public enum ViewState {
		DAY, MONTH, MONTH_CATEGORY, MONTH_SUBCATEGORY, YEAR, YEAR_CATEGORY, YEAR_SUBCATEGORY, ALL, ALL_CATEGORY, ALL_SUBCATEGORY
	}

	/**
	 * Drives the contextual action bar opened by a long press. The activity's actionMode field is
	 * non-null exactly while this mode is active, and other handlers test that field to decide
	 * whether to finish it first.
	 */
	final class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
			// An unmodifiable view of the adapter's live selection list, not a copy, so it
			// reflects later changes to that list.
			List<Expense> tmpSelected = Collections.unmodifiableList(adapter.selectedItems);
			switch (menuItem.getItemId()) {
				case R.id.main_menu_contextual_delete:
					// In aggregate views each selected row stands for many stored expenses, and
					// deleteExpenses expands them to every matching expense. The rows it returns
					// are the ones the undo snackbar can put back.
					final List<Expense> undoExpenses = deleteExpenses(tmpSelected);
					showDeleteUndo(undoExpenses);
					break;
				case R.id.main_menu_contextual_select_all:
					// Starting from an empty selection keeps every row from being added twice when
					// some rows were already selected.
					adapter.clearSelection();
					for (int i = 0; i < adapter.getCount(); i++) {
						adapter.selectedItems.add(adapter.getItem(i));
					}
					adapter.notifyDataSetChanged();
					updateActionModeTitle(actionMode);
					// Returns without finishing, so the mode stays open with every row selected
					// and the title showing the new count and sum.
					return true;
				case R.id.main_menu_contextual_save_as_favorite:
					// Each selected row is stored as a new favorite built from its details, then
					// its category icon is animated toward the favorites button from the row's
					// current list position.
					for (Expense expense : tmpSelected) {
						database.saveFavorite(new Favorite(expense.details));
						final int position = adapter.getPosition(expense);
						animateToFavoriteButton(expense, position);
					}
					break;
				default:
					// Only the three inflated menu items are expected, and any other id is treated
					// as a programming error.
					throw new IllegalArgumentException("Unknown menuId: " + menuItem.getItemId());
			}
			// Delete and save-as-favorite both end the mode, which runs onDestroyActionMode and
			// clears the selection.
			actionMode.finish();
			return true;
		}

		/**
		 * False tells the framework the menu did not change, so no re-layout of the action bar is
		 * needed.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			MenuInflater inflater = actionMode.getMenuInflater();
			inflater.inflate(R.menu.main_contextual, menu);
			// The drawer is locked closed while selecting, so a swipe from the edge cannot open it
			// over the contextual bar.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			return true;
		}

		/**
		 * Undoes what onCreateActionMode set up. Clearing the activity field here is what lets
		 * later code treat a null actionMode as "not selecting".
		 */
		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			adapter.clearSelection();
			Main.this.actionMode = null;
		}
	}

	/**
	 * Turns horizontal flings on the list or on the empty view into day, month or year steps.
	 */
	final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Rewrites the starting event as a cancel and feeds it to the list, so the row under the
		 * finger loses its pressed state and is not treated as a tap. This mutates the event
		 * object passed in.
		 */
		private void sendCancelEvent(MotionEvent motionEvent) {
			motionEvent.setAction(MotionEvent.ACTION_CANCEL);
			listView.onTouchEvent(motionEvent);
		}

		/**
		 * A right-to-left fling moves forward in time: starting at x 400 and lifting at x 200 is
		 * 200 px > 120, so with enough speed it calls onSwipeRight. The opposite fling calls
		 * onSwipeLeft.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// A vertical drift over 250 px is treated as a scroll, not a swipe.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					// Reject fling when the vertical distance is too large
					return false;
				}
				// Both the distance and the horizontal speed must pass their limits; a slow 200 px
				// drag under 25 px/s does nothing.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					sendCancelEvent(e1);
					onSwipeRight(null);
					return true;

				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					sendCancelEvent(e1);
					onSwipeLeft(null);
					return true;
				}
			} catch (Exception ignored) {
			}
			return false;
		}
	}

	/**
	 * Fling limits in pixels, and pixels per second for the velocity, used by
	 * GestureListener.onFling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 25;
	private static final int SWIPE_MAX_OFF_PATH = 250;

	/**
	 * Id for the legacy showDialog/onCreateDialog date picker.
	 */
	private static final int DIALOG_DATE_PICKER = 10;
	/**
	 * Result code for DetailActivity, used for both adding and editing an entry.
	 */
	private static final int REQUEST_CODE_EDIT_ENTRY = 60;
	/**
	 * Result code for FavoriteActivity; its result either adds an expense from a favorite or opens
	 * a detail screen.
	 */
	private static final int REQUEST_CODE_NEW_ENTRY = 80;

	private static final int REQUEST_CODE_SIGN_IN = 100;

	/**
	 * Created with the activity but not read in this class; banner requests go through the static
	 * AdRequestHelper.buildAdRequest.
	 */
	private final AdRequestHelper adHelper = new AdRequestHelper();

	/**
	 * Current screen; every load, title, progress and navigation switch branches on it. Starts in
	 * the day view.
	 */
	ViewState viewState = ViewState.DAY;
	/**
	 * Set once in onCreate; back navigation in the day view compares against it and jumps back to
	 * it.
	 */
	private Calendar today;
	/**
	 * The day, month or year being viewed. For month and year views only its month and year fields
	 * matter, but the full day is kept so toggling back to the day view returns to the same day.
	 */
	private Calendar viewedDate;
	/**
	 * Monthly budget parsed from the "budget" preference, rounded to the currency's fraction
	 * digits. getPeriodBudget scales it to the shown period.
	 */
	private float budget;
	ExpenseDatabase database;
	// ui components
	ActionMode actionMode;
	private AdView adView;
	DrawerLayout drawerLayout;
	NavigationView navigationView;
	/**
	 * Holds the rows of the current view and the selection the action mode works on.
	 */
	private ExpenseDayAdapter adapter;
	private ProgressBar moneyProgress;
	private TextView amountProgressText;
	private ProgressBar periodProgress;
	private TextView periodProgressText;
	private TextView dateDisplay;
	ListView listView;
	private ImageView swipeLeftButton;
	private ImageView swipeRightButton;
	private ImageView favoriteButton;
	private ImageView togglePeriodButton;
	private TextView toggleText;
	private TextView amountSumText;
	private EditText budgetInput;
	/**
	 * Created after restoreState in onCreate and shared by the list and the empty view through
	 * touchListener.
	 */
	GestureDetector gestureDetector;
	View.OnTouchListener touchListener;
	ImageView profileImage;
	TextView profileName;
	/**
	 * Category and subcategory drilled into by list taps. They are meaningful only in the matching
	 * category and subcategory states, and both are saved across recreation.
	 */
	int categoryId = 0;
	int subCategoryId = 0;

	/**
	 * Turns the selected rows into real expense ids, loads each expense so it can be restored,
	 * deletes it by id and then reloads the list. Day and subcategory rows are single expenses
	 * with real ids. Summed rows carry only category or subcategory ids, so the matching expenses
	 * are queried again with the same filters the list was built with.
	 */
	private List<Expense> deleteExpenses(List<Expense> deleteExpenses) {
		final int[] expenseIds;

		Cursor cursor;

		// Only the listed states can delete; any other state throws UnsupportedOperationException.
		switch (viewState) {
			case DAY:
			case ALL_SUBCATEGORY:
			case YEAR_SUBCATEGORY:
			case MONTH_SUBCATEGORY:
				// View 1: All entries on selected date (category/subcat makes no difference)
				// These statistics allow to access the actual ExpenseId (View 5-11: sums, no individual expenseIds)
				expenseIds = new int[deleteExpenses.size()];
				for (int i = 0; i < deleteExpenses.size(); i++) {
					expenseIds[i] = deleteExpenses.get(i).id;
				}
				break;

			// Builds "catID = ? OR catID = ?" with one placeholder per row, followed by month and
			// year filters. Selecting categories 3 and 5 gives the arguments "3", "5", then the
			// two-digit month and the four-digit year.
			case MONTH:
				// View 2: Last categories on selected month
				StringBuilder catQueryMonth = new StringBuilder(deleteExpenses.size() * 13);
				// The capacity of 13 per row is the length of "catID = ? OR ".
				for (int i = 0; i < deleteExpenses.size(); ++i) {
					catQueryMonth.append("catID = ?");
					if (i != deleteExpenses.size() - 1) {
						catQueryMonth.append(" OR ");
					}
				}

				// Two extra slots hold the month and year arguments after the category ids, in the
				// order the placeholders appear in the SQL.
				final String[] stringArrayMonth = new String[deleteExpenses.size() + 2];
				int index = 0;
				for (Expense expense : deleteExpenses) {
					stringArrayMonth[index] = String.valueOf(expense.details.categoryId);
					index++;
				}
				// strftime('%m') yields a zero-padded month in Latin digits, and Calendar.MONTH is
				// 0-based. March is 2, which is formatted "03".
				stringArrayMonth[index] = String.format(Locale.US, "%02d", viewedDate.get(Calendar.MONTH) + 1);
				stringArrayMonth[index + 1] = String.valueOf(viewedDate.get(Calendar.YEAR));
				// Placeholders bind the ids and dates, while the OR chain is generated text whose
				// length matches the number of selected rows.
				cursor = database.db.rawQuery("SELECT _id FROM expenses WHERE ( " + catQueryMonth.toString() + " ) " +
						"AND ((strftime('%m', date) = ?) AND (strftime('%Y', date) = ?))", stringArrayMonth);
				// Sized from the cursor, so one selected category can expand into many expense
				// ids.
				expenseIds = new int[cursor.getCount()];

				int counterMonth = 0;
				while (cursor.moveToNext()) {
					expenseIds[counterMonth] = cursor.getInt(0);
					counterMonth++;
				}
				cursor.close();
				break;

			case YEAR:
				// View 3: Last categories on selected year
				StringBuilder catQueryYear = new StringBuilder(deleteExpenses.size() * 13);
				// Same OR chain as in the month view, with one trailing year argument instead of
				// month and year.
				for (int i = 0; i < deleteExpenses.size(); ++i) {
					catQueryYear.append("catID = ?");
					if (i != deleteExpenses.size() - 1) {
						catQueryYear.append(" OR ");
					}
				}
				// One extra slot for the year, matched by the single strftime('%Y') placeholder.
				final String[] stringArrayYear = new String[deleteExpenses.size() + 1];
				int counterYear = 0;
				for (Expense sum : deleteExpenses) {
					stringArrayYear[counterYear] = String.valueOf(sum.details.categoryId);
					counterYear++;
				}
				stringArrayYear[counterYear] = String.valueOf(viewedDate.get(Calendar.YEAR));
				cursor = database.db.rawQuery("SELECT _id FROM expenses WHERE ( " + catQueryYear.toString() + " ) " +
						"AND ((strftime('%Y', date) = ?))", stringArrayYear);
				expenseIds = new int[cursor.getCount()];

				counterYear = 0;
				while (cursor.moveToNext()) {
					expenseIds[counterYear] = cursor.getInt(0);
					counterYear++;
				}
				cursor.close();
				break;

			case ALL:
				// View 4: Last categories
				StringBuilder catQueryAll = new StringBuilder(deleteExpenses.size() * 13);
				for (int i = 0; i < deleteExpenses.size(); ++i) {
					catQueryAll.append("catID = ?");
					if (i != deleteExpenses.size() - 1) {
						catQueryAll.append(" OR ");
					}
				}
				// No date filter here, so every expense in the selected categories is deleted.
				final String[] stringArrayAll = new String[deleteExpenses.size()];
				int counterAll = 0;
				for (Expense sum : deleteExpenses) {
					stringArrayAll[counterAll] = String.valueOf(sum.details.categoryId);
					counterAll++;
				}
				cursor = database.db.rawQuery("SELECT _id FROM expenses WHERE ( " + catQueryAll.toString() + " )",
						stringArrayAll);
				expenseIds = new int[cursor.getCount()];

				counterAll = 0;
				while (cursor.moveToNext()) {
					expenseIds[counterAll] = cursor.getInt(0);
					counterAll++;
				}
				cursor.close();
				break;

			// Subcategory rows come from a query that returns '-1' as catID, so the category comes
			// from the categoryId field and the subcategory from the row, giving one "(catID = ?
			// AND subCatID = ?)" pair per row.
			case ALL_CATEGORY:
				// View 5: Last sugcategories for selected category
				StringBuilder subQueryAll = new StringBuilder(deleteExpenses.size() * 32);
				// The capacity of 32 per row is the length of "(catID = ? AND subCatID = ?) OR ".
				for (int i = 0; i < deleteExpenses.size(); ++i) {
					subQueryAll.append("(catID = ? AND subCatID = ?)");
					if (i != deleteExpenses.size() - 1) {
						subQueryAll.append(" OR ");
					}
				}
				// Two arguments per row in placeholder order: category, then subcategory.
				final String[] stringArray5 = new String[deleteExpenses.size() * 2];
				int counter5 = 0;
				for (Expense sum : deleteExpenses) {
					stringArray5[counter5++] = String.valueOf(categoryId);
					stringArray5[counter5++] = String.valueOf(sum.details.subCategoryId);
				}
				cursor = database.db.rawQuery("SELECT _id FROM expenses WHERE ( " + subQueryAll.toString() + " )",
						stringArray5);
				expenseIds = new int[cursor.getCount()];

				counter5 = 0;
				while (cursor.moveToNext()) {
					expenseIds[counter5] = cursor.getInt(0);
					counter5++;
				}
				cursor.close();
				break;

			case MONTH_CATEGORY:
				// View 6: Last subcategories for selected category in selected month
				StringBuilder subQueryMonth = new StringBuilder(deleteExpenses.size() * 32);
				for (int i = 0; i < deleteExpenses.size(); ++i) {
					subQueryMonth.append("(catID = ? AND subCatID = ?)");
					if (i != deleteExpenses.size() - 1) {
						subQueryMonth.append(" OR ");
					}
				}
				// Two arguments per row, then month and year. Two selected subcategories give six
				// arguments.
				final String[] stringArray6 = new String[deleteExpenses.size() * 2 + 2];
				int counter6 = 0;
				for (Expense sum : deleteExpenses) {
					stringArray6[counter6++] = String.valueOf(categoryId);
					stringArray6[counter6++] = String.valueOf(sum.details.subCategoryId);
				}
				stringArray6[counter6++] = String.format(Locale.US, "%02d", viewedDate.get(Calendar.MONTH) + 1);
				stringArray6[counter6] = String.valueOf(viewedDate.get(Calendar.YEAR));
				cursor = database.db.rawQuery("SELECT _id FROM expenses WHERE ( " + subQueryMonth.toString() + " ) " +
						"AND ((strftime('%m', date) = ?) AND (strftime('%Y', date) = ?))", stringArray6);
				expenseIds = new int[cursor.getCount()];

				counter6 = 0;
				while (cursor.moveToNext()) {
					expenseIds[counter6++] = cursor.getInt(0);
				}
				cursor.close();
				break;

			case YEAR_CATEGORY:
				// View 8: Last subcategories for selected category in selected year
				StringBuilder subQueryYear = new StringBuilder(deleteExpenses.size() * 32);
				for (int i = 0; i < deleteExpenses.size(); ++i) {
					subQueryYear.append("(catID = ? AND subCatID = ?)");
					if (i != deleteExpenses.size() - 1) {
						subQueryYear.append(" OR ");
					}
				}
				// Two arguments per row plus the year.
				final String[] stringArray8 = new String[deleteExpenses.size() * 2 + 1];
				int counter8 = 0;
				for (Expense sum : deleteExpenses) {
					stringArray8[counter8++] = String.valueOf(categoryId);
					stringArray8[counter8++] = String.valueOf(sum.details.subCategoryId);
				}

				stringArray8[counter8] = String.valueOf(viewedDate.get(Calendar.YEAR));
				cursor = database.db.rawQuery("SELECT _id FROM expenses WHERE ( " + subQueryYear.toString() + " ) " +
						"AND ((strftime('%Y', date) = ?))", stringArray8);

				expenseIds = new int[cursor.getCount()];
				counter8 = 0;
				while (cursor.moveToNext()) {
					expenseIds[counter8] = cursor.getInt(0);
					counter8++;
				}
				cursor.close();
				break;

			default:
				throw new UnsupportedOperationException();
		}
		// Each expense is loaded before its row is deleted. The undo handler saves these copies
		// again.
		List<Expense> deletedExpenses = new ArrayList<>();
		for (int expenseId : expenseIds) {
			deletedExpenses.add(database.getExpenseOrNew(expenseId, null));
			// Rows are removed one by one by id; a failure part way leaves the earlier ones
			// deleted.
			database.db.delete("expenses", "_ID == " + String.valueOf(expenseId), null);
		}

		// Refreshes the list, sums and bars without animation once the rows are gone.
		reloadEntries(false, false, Direction.NONE);
		return deletedExpenses;
	}

	/**
	 * Fills the overall money bar. ProgressBar clamps values below zero, so an overspent period
	 * shows an empty bar, and the colour filter marks the overspending.
	 */
	private void updateMoneyBar(float periodBudget, float sum) {
		// Expenses enter as negative amounts, so this is the remaining money. A 500 period budget
		// with a -620 sum gives -120, which is drawn in the negative colour. The cast truncates toward
		// zero.
		int moneyLeft = (int) (periodBudget + sum);
		moneyProgress.setProgress(moneyLeft);
		if (moneyLeft < 0) {
			final int negativeMoneyColor = getResources().getColor(R.color.money_bar_foreground_negative);
			moneyProgress.getProgressDrawable().setColorFilter(negativeMoneyColor, PorterDuff.Mode.SRC_IN);
		} else {
			// Clearing the filter restores the drawable's own colour after a previous negative
			// period.
			moneyProgress.getProgressDrawable().setColorFilter(null);
		}
	}

	/**
	 * Starts DetailActivity with zero-based mode, expense id (-1 when adding) and a date in epoch
	 * milliseconds. Every path waits for a result with the edit request code, and onActivityResult
	 * reads the mode it sends back.
	 */
	@SuppressLint("RestrictedApi")
	private void openDetail(int mode, int id, long date) {
		final Intent intent = new Intent(this, DetailActivity.class);
		// Sent as mode - 1; EDIT (2) goes out as 1, which onActivityResult turns back into EDIT
		// with getValues()[1].
		intent.putExtra("detail.activity.extra.mode", mode - 1);
		intent.putExtra("detail.ctivity.extra.id", id);
		intent.putExtra("detail.activity.extra.date", date);

		if ((mode == ActivityMode.EDIT) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
			startActivityForResult(intent, REQUEST_CODE_EDIT_ENTRY);
		} else if ((mode == ActivityMode.ADD) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
			// When adding on Lollipop or later, the add button is the shared element of a scene
			// transition into the detail screen; other cases start the activity without one.
			final View addImage = findViewById(R.id.main_add_expense);
			final String transitionAddExpense = getString(R.string.transitionAddExpense);
			final ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat
					.makeSceneTransitionAnimation(this, addImage, transitionAddExpense);
			startActivityForResult(intent, REQUEST_CODE_EDIT_ENTRY, transitionActivityOptions.toBundle());
		} else {
			startActivityForResult(intent, REQUEST_CODE_EDIT_ENTRY);
		}

	}

	/**
	 * Flips one row's selection and then either ends the mode when nothing is left selected or
	 * refreshes the count and sum in the title.
	 */
	private void toggleSelection(int position, ActionMode actionMode) {
		adapter.toggleSelection(position);

		final List<Expense> selectedExpenses = Collections.unmodifiableList(adapter.selectedItems);
		if (selectedExpenses.size() == 0) {
			actionMode.finish();
		} else {
			updateActionModeTitle(actionMode);
		}
	}

	/**
	 * A null bundle means a fresh start: load the current day, show the changelog if the app
	 * version changed, and start an automatic backup when one is due. Otherwise it restores the
	 * view fields, the selection and an open budget dialog from the bundle.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			// First instance: Initialize
			reloadEntries(false, false, Direction.NONE);
			// Show changelog
			try {
				final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				// Any failure while reading the package info or prefs is reported to Crashlytics
				// and skips only the changelog step.
				final String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				final String versionWhenLastLaunched = sharedPref.getString("LastVersion", "");
				final boolean appUpdated = !versionWhenLastLaunched.equals(currentVersion);
				// An empty stored version means the first launch; the changelog is shown only on
				// an upgrade, never on first install.
				final boolean firstTimeStartApp = versionWhenLastLaunched.equals("");
				if (appUpdated && !firstTimeStartApp) {
					final LayoutInflater inflater = LayoutInflater.from(this);
					final View view = inflater.inflate(R.layout.changelog, null);
					new AlertDialog.Builder(this)
							.setTitle(R.string.changelog)
							.setIcon(R.drawable.ic_info)
							.setView(view)
							.setNegativeButton(R.string.Close, null)
							.show();
				}
				// The current version is stored on every fresh start, so the changelog appears
				// once per upgrade.
				sharedPref.edit().putString("LastVersion", currentVersion).apply();
			} catch (Exception exception) {
				Crashlytics.logException(exception);
			}
			// Auto backup
			if (shouldAutoBackup()) {
				// Register Message Return
				final String returnMessageText = getString(R.string.AutoBackupReturn);
				// The action string, result-code key and message key of the backup result
				// broadcast come from string resources, so the backup side must use the same
				// resources.
				final String returnMessageCode = getString(R.string.AutoBackupReturnCode);
				final String returnMessageMessage = getString(R.string.AutoBackupReturnMessage);

				// The receiver is registered before the backup activity starts, so a result sent
				// quickly is not missed. The receiver unregisters itself after the first result.
				final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
				final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						// Unregister this receiver: only one backup result is handled
						broadcastManager.unregisterReceiver(this);
						final int resultCode = intent.getIntExtra(returnMessageCode, -1);
						final String message = intent.getStringExtra(returnMessageMessage);
						// A missing code defaults to -1, which is RESULT_OK, and any other code
						// shows nothing.
						if (resultCode == RESULT_OK) {
							AppHelper.showSuccessSnackbar(findViewById(R.id.main_list), message);
						} else if (resultCode == RESULT_CANCELED) {
							AppHelper.showWarning(findViewById(R.id.main_list), message);
						}
					}
				};
				// Registered with the local broadcast manager, so it only receives broadcasts sent
				// inside this app.
				broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(returnMessageText));

				// Start backup job
				final Intent intent = new Intent(this, DataActivity.class);
				// The same DataActivity that the drawer's backup item opens, with an extra flag
				// from the AutoBackupIntent resource marking this run as automatic.
				intent.putExtra("de.pelvotia.expenses.data.DataActivity.Mode", DataActivity.Mode.BACKUP);
				intent.putExtra(getString(R.string.AutoBackupIntent), true);
				startActivity(intent);
			}
		} else {
			// Recreation after destruction (eg orientation change)
			viewedDate.setTimeInMillis(savedInstanceState.getLong("SAVE_INSTANCE_VIEWED_DATE"));
			// Restores the enum by ordinal, which onSaveInstanceState wrote with
			// viewState.ordinal().
			viewState = ViewState.values()[savedInstanceState.getInt("SAVE_INSTANCE_VIEW_STATE")];
			categoryId = savedInstanceState.getInt("SAVE_INSTANCE_VIEW_STATE_CATEGORY");
			subCategoryId = savedInstanceState.getInt("SAVE_INSTANCE_VIEW_STATE_SUBCATEGORY");
			// The list is reloaded before the selection is restored, because the saved selection
			// is a list of row positions.
			reloadEntries(false, false, Direction.NONE);

			// restore action mode
			final boolean actionMode = savedInstanceState.getBoolean("SAVE_INSTANCE_ACTION_MODE");
			// Positions are re-selected one by one through toggleSelection, which also refreshes
			// the action mode title. They only match if the reloaded rows come back in the same
			// order.
			if (actionMode) {
				startActionMode();
				final int[] selectedItems = savedInstanceState.getIntArray("SAVE_INSTANCE_ACTION_MODE_SELECTION");
				assert selectedItems != null;
				for (int selectedItem : selectedItems) {
					// this.actionMode is needed because the local boolean named actionMode shadows
					// the field.
					toggleSelection(selectedItem, this.actionMode);
				}
			}

			// restore budget dialog (if open)
			final String budgetText = savedInstanceState.getString("SAVE_INSTANCE_BUDGET");
			// The dialog is reopened only if it was open at save time, with the text the user had
			// typed rather than the stored budget.
			if (budgetText != null) {
				showBudgetDialog(budgetText);
			}
		}
	}

	/**
	 * Subtitle is the summed amount of the selection, formatted like the list total; the title is
	 * the count followed by the localized word for selected.
	 */
	private void updateActionModeTitle(ActionMode actionMode) {
		final List<Expense> selectedItems = Collections.unmodifiableList(adapter.selectedItems);
		// Expense amounts are negative, so selecting two rows of -10 and -5 shows a sum of -15.
		float currentSum = 0;
		for (Expense expense : selectedItems) {
			currentSum += expense.details.amount;
		}
		String currentSumText = formatSum(currentSum);
		actionMode.setSubtitle(currentSumText);

		String selectedString = getString(R.string.selected);
		actionMode.setTitle(selectedItems.size() + " " + selectedString);
	}

	/**
	 * Replaces a progress bar's drawable. Before Ice Cream Sandwich the new drawable does not pick
	 * up the old bounds or the current progress on its own, so both are copied over by hand.
	 */
	private void setProgressBarDrawable(ProgressBar progressBar, int resource) {
		Drawable drawable = getResources().getDrawable(resource);

		Rect bounds = null;
		if (!AppHelper.isApiLevelAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
			// Must save bounds of the old drawable so they can be set in the new drawable
			bounds = progressBar.getProgressDrawable().getBounds();
		}

		progressBar.setProgressDrawable(drawable);

		if (bounds != null) {
			// Set bounds of new drawable equal to those of previous drawable
			progressBar.getProgressDrawable().setBounds(bounds);
			final int progress = progressBar.getProgress();
			// Moving through 1 before restoring the real value makes the final setProgress a
			// change, so the new drawable is redrawn at the current level.
			progressBar.setProgress(1);
			progressBar.setMax(progressBar.getMax());
			// set correct progress in the new drawable
			progressBar.setProgress(progress);
		}
	}

	/**
	 * Starts the out animation on the rows now visible; reloadEntries delays loading by the same
	 * duration so the animation can finish.
	 */
	private void animateListOut(Direction direction, long animationDuration) {
		final int outAnimationId;
		// The out direction matches the in direction in animateListIn: going left slides out to
		// the right and later slides in from the left.
		switch (direction) {
			case GOING_LEFT:
				outAnimationId = R.anim.slide_out_right;
				break;
			case GOING_RIGHT:
				outAnimationId = R.anim.slide_out_left;
				break;
			case NONE:
				outAnimationId = R.anim.fade_out;
				break;
			default:
				throw new IllegalArgumentException("Unknown Direction: " + direction);
		}
		final Animation animationOut = AnimationUtils.loadAnimation(this, outAnimationId);
		animationOut.setDuration(animationDuration);
		// One Animation instance is shared by every visible child, so all rows move together.
		for (int i = 0; i < listView.getChildCount(); i++) {
			final View listChild = listView.getChildAt(i);
			listChild.startAnimation(animationOut);
		}
	}

	/**
	 * Flies a copy of the row's category icon from the row to the favorites button, shrinking it
	 * to 20 %, as feedback for save-as-favorite. The icon is added to the activity's content frame
	 * and removed when the animation ends.
	 */
	private void animateToFavoriteButton(Expense sum, int listItemPosition) {
		final ImageView icon = new ImageView(this);
		icon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		AppHelper.loadCategoryImage(icon, sum.details.categoryId, sum.details.subCategoryId, database);
		icon.setVisibility(View.VISIBLE);

		// The content frame is used as an overlay so the icon can travel across the whole screen
		// above the list.
		final FrameLayout layout = findViewById(android.R.id.content);
		layout.addView(icon);

		try {
			// getChildAt takes an index among visible rows, so the adapter position is offset by
			// the first visible position. A row scrolled off screen gives null, and the catch
			// below then removes the icon.
			final View listChild = listView.getChildAt(listItemPosition - listView.getFirstVisiblePosition());
			final View listChildIcon = listChild.findViewById(R.id.EntryIcon);
			// The start point is the centre of the row's icon. Y adds the list's top and the row's
			// top so the point is in the content frame's coordinates.
			final int listChildIconX = (listChildIcon.getLeft() + (listChildIcon.getWidth() / 2));
			final int listChildIconY = listView.getTop() + listChild.getTop() +
					listChildIcon.getTop() + (listChildIcon.getHeight() / 2);
			final int favButtonX = favoriteButton.getLeft() + (favoriteButton.getWidth() / 2);
			final int favButtonY = favoriteButton.getTop() + (favoriteButton.getHeight() / 2);
			// The translation runs from the row icon's centre to the favorite button's centre.
			final TranslateAnimation moveAnimation = new TranslateAnimation(listChildIconX, favButtonX,
					listChildIconY, favButtonY);
			// Scales to one fifth around the icon's own centre, so it shrinks in place while it
			// moves.
			final ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F, 0.2F, 1.0F, 0.2F,
					Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);

			// True makes both child animations share the set's 750 ms duration and accelerating
			// interpolator.
			final AnimationSet set = new AnimationSet(true);
			set.setDuration(750);
			set.setInterpolator(new AccelerateInterpolator());
			set.addAnimation(scaleAnimation);
			set.addAnimation(moveAnimation);
			set.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					// The removal is posted instead of done inside the animation callback, so the
					// view is taken out of the frame after the callback returns.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							layout.removeView(icon);
						}
					});
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});

			// A failure while measuring the row or button lands in the catch below, which removes
			// the overlay icon.
			icon.startAnimation(set);
		} catch (Exception ignored) {
			// If the animation fails for whatever reason, just remove the view
			layout.removeView(icon);
		}
	}

	/**
	 * Waits for the next pre-draw pass, when the list has laid out the new rows, and then starts
	 * the in animation on them.
	 */
	private void animateListIn(final Direction direction, final long animationDuration) {
		final ViewTreeObserver viewTreeObserver = listView.getViewTreeObserver();
		// Children exist only after layout, so starting the animation right after
		// notifyDataSetChanged would find none or the old rows.
		viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// The listener removes itself first, so it runs for exactly one frame.
				viewTreeObserver.removeOnPreDrawListener(this);

				final int childCount = listView.getChildCount();
				if (childCount > 0) {
					final int inAnimationId;
					switch (direction) {
						case GOING_LEFT:
							inAnimationId = R.anim.slide_in_left;
							break;
						case GOING_RIGHT:
							inAnimationId = R.anim.slide_in_right;
							break;
						case NONE:
							inAnimationId = R.anim.fade_in;
							break;
						default:
							throw new IllegalArgumentException("Unknown Direction: " + direction);
					}
					// The empty case is skipped because with no children there is nothing to
					// animate.
					final Animation animationIn = AnimationUtils.loadAnimation(Main.this, inAnimationId);
					animationIn.setDuration(animationDuration);
					for (int i = 0; i < childCount; i++) {
						final View v = listView.getChildAt(i);
						v.startAnimation(animationIn);
					}
				}
				// True lets the frame draw; the animations start from this frame.
				return true;
			}
		});
	}

	/**
	 * Shows a budget editor seeded with budgetText. budgetInput stays set while the dialog is
	 * open, which is how onSaveInstanceState knows to save the typed text; every close path sets
	 * it back to null.
	 */
	private void showBudgetDialog(String budgetText) {
		// Any open selection is finished first, since the dialog covers the list.
		if (actionMode != null) {
			actionMode.finish();
		}
		final LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.budgetdialog, null);

		// Built with create() and setButton rather than Builder buttons, so the listeners can
		// refer to this dialog instance.
		final AlertDialog budgetDialog = new AlertDialog.Builder(Main.this).create();
		budgetDialog.setTitle(getString(R.string.Budget));
		budgetDialog.setCancelable(true);

		// Kept in a field rather than a local so onSaveInstanceState can read the unsaved text.
		budgetInput = view.findViewById(R.id.dialog_budget);
		budgetInput.setText(budgetText);
		budgetInput.requestFocus();
		// Stores the budget as a string preference, which also fires onSharedPreferenceChanged
		// with the "budget" key to parse it into the budget field. Invalid or negative text leaves
		// the stored value unchanged and shows a warning.
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Context context = getApplicationContext();
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final String budget = budgetInput.getText().toString();
				// Validation happens here; the preference listener does not check the sign.
				if (AppHelper.isNonNegativeNumber(budget)) {
					prefs.edit().putString("budget", budget).apply();
					updateProgress();
				} else {
					AppHelper.showWarningResource(listView, R.string.InvalidValue);
				}
				// Cleared on every outcome, so a rotation after OK does not reopen the dialog.
				budgetInput = null;
			}
		};
		final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				budgetDialog.dismiss();
				budgetInput = null;
			}
		};
		final DialogInterface.OnCancelListener closeListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				budgetDialog.dismiss();
				budgetInput = null;
			}
		};
		budgetDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
				okListener);
		budgetDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
				cancelListener);
		// Back or an outside tap lands here and clears the field the same way Cancel does.
		budgetDialog.setOnCancelListener(closeListener);
		final Window window = budgetDialog.getWindow();
		if (window != null) {
			// Keeps the keyboard open with the dialog, since the field takes focus right away.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		budgetDialog.setView(view);
		budgetDialog.show();
	}

	/**
	 * Reloads the entries of the current view state and updates the sums and progress bars.
	 *
	 * @param animate Whether the visible entries should be animated out before loading.
	 * @param animateIn Whether an animate in transition should be shown after loading data.
	 * @param direction The direction of the transition animations.
	 */
	private void reloadEntries(boolean animate, final boolean animateIn, final Direction direction) {
		// Uses the platform's short animation time for both out and in animations and for the load
		// delay.
		final long animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
		// The load step: sets the period label, builds one SQL query for the view state, fills the
		// adapter and totals the amounts, then refreshes the title, swipe buttons and bars. It
		// runs either right away or after the out animation.
		final Runnable sqlTask = new Runnable() {
			@Override
			public void run() {
				// The small toggle label shows the month, the year, the day of month, or an
				// infinity sign for all-time views.
				switch (viewState) {
					case MONTH:
					case MONTH_CATEGORY:
					case MONTH_SUBCATEGORY:
						toggleText.setText(AppHelper.formatMonth(viewedDate.getTime()));
						break;
					case ALL:
					case ALL_CATEGORY:
					case ALL_SUBCATEGORY:
						toggleText.setText(Html.fromHtml("&infin;"));
						break;
					case DAY:
						toggleText.setText(AppHelper.formatDayOfMonth(viewedDate.getTime()));
						break;
					case YEAR:
					case YEAR_CATEGORY:
					case YEAR_SUBCATEGORY:
						toggleText.setText(AppHelper.formatYear(viewedDate.getTime()));
						break;
				}
				// The adapter is emptied before querying, so the rows of the previous view are
				// never mixed with the new ones.
				adapter.clear();
				float expenseSum = 0;

				final String query;

				// Day and subcategory views select full expense rows. Month, year and all views
				// sum by category and return '-1' as subCatID; category views sum by subcategory
				// and return '-1' as catID.
				switch (viewState) {
					case DAY:
						// View 1: All entries on selected date (category/subcat makes no difference)
						// These statistics allow to access the actual ExpenseId
						final StringBuilder stringBuilder = new StringBuilder("SELECT * FROM expenses WHERE date ='");
						// The day is truncated and formatted with the database's date format, so
						// it matches the stored date text exactly.
						stringBuilder.append(database.dateFormat.format(AppHelper.truncateToDay(viewedDate).getTime()));
						stringBuilder.append("'");
						query = stringBuilder.toString();
						break;
					// Filtered by the drilled category and subcategory ids from the fields and
					// limited to the viewed month, newest first.
					case MONTH_SUBCATEGORY:
						// Detail view
						query = "SELECT * from expenses WHERE " + database.buildDateClause(viewedDate, false) +
								" AND (catID = '" + String.valueOf(categoryId) +
								"') AND (subCatID = '" + String.valueOf(subCategoryId) +
								"') ORDER BY date desc";
						break;
					case YEAR_SUBCATEGORY:
						// Detail view
						query = "SELECT * from expenses WHERE  " + ExpenseDatabase.yearRangeClause(viewedDate.get(Calendar.YEAR)) +
								"  AND (catID = '" + String.valueOf(categoryId) +
								"') AND (subCatID = '" + String.valueOf(subCategoryId) +
								"') ORDER BY date desc";
						break;
					case ALL_SUBCATEGORY:
						// Detail view
						query = ExpenseDatabase.buildExpenseQuery(categoryId, subCategoryId);
						break;
					// One summed row per category. ORDER BY amount puts the most negative sums,
					// the largest spending, first.
					case MONTH:
						// View 2: Last categories on selected month
						query = "SELECT sum(amount) as amount, catID, '-1' as subCatID from expenses WHERE " +
								database.buildDateClause(viewedDate, false) +
								" GROUP BY catID ORDER BY amount";
						break;
					case YEAR:
						// View 3: Last categories on selected year
						query = "SELECT sum(amount) as amount, catID, '-1' as subCatID from expenses WHERE " +
								ExpenseDatabase.yearRangeClause(viewedDate.get(Calendar.YEAR)) +
								" GROUP BY catID ORDER BY amount";
						break;
					case ALL:
						// View 4: Last categories
						query = ExpenseDatabase.sumByCategoryQuery();
						break;
					// One summed row per subcategory inside the drilled category.
					case MONTH_CATEGORY:
						// View 6: Last subcategories for selected category in selected month
						query = "SELECT sum(amount) as amount, '-1' as catID, subCatID from expenses WHERE " +
								database.buildDateClause(viewedDate, false) +
								" AND (catID = '" + String.valueOf(categoryId) +
								"') GROUP BY subCatID ORDER BY amount";
						break;
					case YEAR_CATEGORY:
						// View 8: Last subcategories for selected category in selected year
						query = "SELECT sum(amount) as amount, '-1' as catID, subCatID from expenses WHERE  " +
								ExpenseDatabase.yearRangeClause(viewedDate.get(Calendar.YEAR)) + "  AND (catID = '" +
								String.valueOf(categoryId) + "') GROUP BY subCatID ORDER BY amount";
						break;
					case ALL_CATEGORY:
						// View 5: Last subcategories for selected category
						query = ExpenseDatabase.sumBySubCategoryQuery(categoryId);
						break;
					default:
						throw new IllegalArgumentException("Unknown ViewState: " + viewState);
				}

				// All rows are read into a list and the cursor is closed before the adapter is
				// touched.
				final Cursor cursor = database.query(query);
				final List<Expense> expenses = new ArrayList<>(cursor.getCount());
				while (cursor.moveToNext()) {
					final Expense entry = database.readExpense(cursor);
					expenses.add(entry);
				}
				cursor.close();

				// listTotal sums what the list shows, which appears in the sum text;
				// updateProgress queries its own totals for the bars.
				for (Expense entry : expenses) {
					// In category views the rows come back with catID '-1', so the drilled
					// category id is written back onto each row for icons, later taps and deletes.
					if (isCategoryView()) {
						entry.setCategoryId(categoryId);
					}
					adapter.add(entry);
					expenseSum += entry.details.amount;
				}

				// notifyDataSetChanged is called once after all adds rather than per row.
				adapter.notifyDataSetChanged();
				amountSumText.setText(formatSum(expenseSum));

				// Update title
				updateTitle();
				// All-time views have no neighbouring period, so the arrow buttons are hidden; the
				// fling gesture still reaches onSwipeLeft and onSwipeRight, which leave the date
				// alone in those views.
				if (isAllView()) {
					// Hide buttons
					hideSwipeButtons();
				} else {
					// Show buttons
					showSwipeButtons();
				}
				// Money bar
				updateProgress();
				if (animateIn) {
					animateListIn(direction, animationDuration);
				}
			}
		};
		// With nothing visible there is no out animation to wait for, so the data loads at once
		// even when animate is true.
		if (animate && (listView.getChildCount() > 0)) {
			animateListOut(direction, animationDuration);
			// The load is posted to run after the out animation, so the old rows finish sliding
			// out before the adapter is emptied.
			new Handler().postDelayed(sqlTask, animationDuration);
		} else {
			// Nothing to animate out: load immediately
			sqlTask.run();
		}
	}

	/**
	 * Updates the in-period budget text and colour. The money still allowed covers the days left
	 * including today; with a budget of 300 over a 30-day period and progress 10, 300 / 30 × 21 =
	 * 210, and a day sum of -50 leaves 160.
	 */
	private void updateBudgetBar(float sum) {
		final int maxDays = periodProgress.getMax();
		final int currentProgress = periodProgress.getProgress();
		// This reads the bar's max and progress, so updatePeriodMax and updatePeriodProgress must
		// run before it, as updateProgress does.
		final float allowedForPeriod = budget / maxDays * ((maxDays - currentProgress) + 1);
		final float leftForPeriod = allowedForPeriod + sum;
		final String budgetText = database.formatAmount(leftForPeriod);
		periodProgressText.setText(budgetText);
		// A negative remainder swaps in the negative drawable; setProgressBarDrawable keeps the
		// bar's progress.
		if (leftForPeriod < 0) {
			setProgressBarDrawable(periodProgress, R.drawable.period_bar_negative);
		} else {
			setProgressBarDrawable(periodProgress, R.drawable.period_bar);
		}
	}

	/**
	 * Offers an undo for the rows removed by deleteExpenses. The message uses the singular
	 * resource for one row and the plural one otherwise, with {1} replaced by the count.
	 */
	private void showDeleteUndo(final List<Expense> deleteExpenses) {
		final int expenseCount = deleteExpenses.size();
		final int resource = expenseCount == 1 ? R.string.UndoDeleteEntry : R.string.UndoDeleteEntries;
		final String template = getString(resource);
		final String msg = template.replace("{1}", String.valueOf(expenseCount));
		AppHelper.showUndoSnackbar(listView, msg,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for (Expense e : deleteExpenses) {
							// The id is reset to -1, the same id the add flow passes for a new
							// entry, before each stored copy is saved again; then the list is
							// reloaded.
							e.id = -1;
							database.saveExpense(e);
						}
						reloadEntries(false, false, Direction.NONE);
					}
				});
	}

	/**
	 * Prefixes the formatted amount with a sigma sign, for the list total and the action mode
	 * subtitle.
	 */
	private String formatSum(float expenseSum) {
		return Html.fromHtml("&sum;") + " " + database.formatAmount(expenseSum);
	}

	// AutoBackup functionality
	private boolean shouldAutoBackup() {
		// The "AutoBackupPreference" value is "-" when disabled or a number of days between
		// backups.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final String autoBackupValue = prefs.getString("AutoBackupPreference", "-");

		// A missing preference also yields "-" and means no backup.
		if (autoBackupValue.equals("-")) {
			return false;
		}

		try {
			// A non-numeric value throws here and the outer catch returns false.
			final int days = Integer.parseInt(autoBackupValue);

			// If no last-backup time is stored or it cannot be read, it stays 0, so the first
			// enabled check always finds a backup due.
			long lastBackup = 0;
			try {
				lastBackup = AppHelper.getLongPreference(prefs, getString(R.string.AutoBackupLast));
			} catch (Exception e) {
				// Ignore
			}

			// The multiplication is done in long, so large day counts do not overflow int. With 7
			// days, the next backup is due exactly 7 × 86 400 000 ms after the last one.
			final long nextBackup = lastBackup + (days * DateUtils.DAY_IN_MILLIS);
			final long now = Calendar.getInstance().getTimeInMillis();
			// A backup is due when that time has been reached or passed.
			return nextBackup <= now;
		} catch (Exception ignored) {
			// If the value is not a parsable integer, return false
		}
		return false;
	}

	/**
	 * Starts the support action mode and stores it in the field, which marks selection as active.
	 */
	final void startActionMode() {
		ActionMode.Callback actionModeCallback = new ActionModeCallback();
		actionMode = startSupportActionMode(actionModeCallback);
	}

	/**
	 * Reloads on every resume, so changes made in detail, favorites, settings or backup screens
	 * show up on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		reloadEntries(false, false, Direction.NONE);
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * Saves whether selection was active, the selected rows as adapter positions, the viewed date
	 * in epoch milliseconds, the view state ordinal, both drill ids, and the budget dialog text or
	 * null when it is closed. restoreState reads the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("SAVE_INSTANCE_ACTION_MODE", actionMode != null);
		final List<Expense> selectedItems = adapter.selectedItems;
		// Positions are stored instead of Expense objects, so they only match if the list reloads
		// in the same order.
		final int[] positions = new int[selectedItems.size()];
		int counter = 0;
		for (Expense selectedItem : selectedItems) {
			final int position = adapter.getPosition(selectedItem);
			positions[counter] = position;
			counter++;
		}
		savedInstanceState.putIntArray("SAVE_INSTANCE_ACTION_MODE_SELECTION", positions);
		savedInstanceState.putLong("SAVE_INSTANCE_VIEWED_DATE", viewedDate.getTimeInMillis());
		savedInstanceState.putInt("SAVE_INSTANCE_VIEW_STATE", viewState.ordinal());
		savedInstanceState.putInt("SAVE_INSTANCE_VIEW_STATE_CATEGORY", categoryId);
		savedInstanceState.putInt("SAVE_INSTANCE_VIEW_STATE_SUBCATEGORY", subCategoryId);
		// A null budget text is how restoreState tells that no dialog was open.
		final String budgetText = budgetInput == null ? null : budgetInput.getText().toString();
		savedInstanceState.putString("SAVE_INSTANCE_BUDGET", budgetText);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Refreshes the drawer header: the signed-in user's display name or the login text, and the
	 * avatar. A cached avatar drawable is shown at once; otherwise an AvatarFragment is started to
	 * load it and onAvatarLoaded later fills the cache.
	 */
	private void updateAccount() {
		final StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("start.\n");

		FirebaseAuth auth = FirebaseAuth.getInstance();

		final FirebaseUser user = auth.getCurrentUser();
		// Breadcrumbs go to Crashlytics as custom keys so crash reports show which branch ran.
		if (user != null) {
			stringBuffer.append("user != null\n");
			profileName.setText(user.getDisplayName());
		} else {
			stringBuffer.append("user == null\n");
			profileName.setText(R.string.login);
		}
		Crashlytics.setString("updateAccount", stringBuffer.toString());

		final FragmentManager fragmentManager = getFragmentManager();
		Crashlytics.setString("Calling DrawableCacheFragment.findOrCreate", "Main.updateAccount");
		// The avatar cache lives in a fragment looked up or created by tag, so a loaded drawable
		// can be reused by a later call.
		final DrawableCacheFragment drawableCacheFragment = DrawableCacheFragment.findOrCreate(fragmentManager);
		final Drawable cachedDrawable = drawableCacheFragment.drawable;
		if (cachedDrawable == null) {
			// Start task to load the profile image.
			final StringBuffer flowFragmentProfilePhoto = new StringBuffer();
			try {
				flowFragmentProfilePhoto.append("start.\n");
				// Any earlier loader fragment under the same tag is removed in the same
				// transaction, so only one avatar load is registered at a time.
				final Fragment fragment = fragmentManager.findFragmentByTag("FRAGMENT_PROFILE_PHOTO_TASK");
				flowFragmentProfilePhoto.append("fragmentManager.beginTransaction()\n");
				final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				if (fragment != null) {
					flowFragmentProfilePhoto.append("fragmentTransaction.remove(fragment)\n");
					fragmentTransaction.remove(fragment);
				}
				flowFragmentProfilePhoto.append("new ProfilePhotoTaskFragment()\n");
				AvatarFragment avatarFragment = new AvatarFragment();
				flowFragmentProfilePhoto.append("fragmentTransaction.add(profilePhotoTaskFragment, FRAGMENT_PROFILE_PHOTO_TASK).commit()\n");
				// commit() throws IllegalStateException after the activity has saved its state;
				// that case is logged and the avatar is simply not loaded.
				fragmentTransaction.add(avatarFragment, "FRAGMENT_PROFILE_PHOTO_TASK").commit();
			} catch (IllegalStateException e) {
				flowFragmentProfilePhoto.append("error. " + e.getMessage()).append("\n");
				Crashlytics.setString("flowFragmentProfilePhoto", flowFragmentProfilePhoto.toString());
				Crashlytics.logException(e);
			}

		} else {
			// With a cached drawable no load fragment is started.
			profileImage.setImageDrawable(cachedDrawable);
		}


	}

	@SuppressLint("SetTextI18n")
	private void updateProgress() {
		final float expenseSum;
		// The year test comes first, so year category views also use the whole-year total rather
		// than a category total.
		if (isYearView()) {
			expenseSum = database.getYearTotal(viewedDate);
		} else {
			expenseSum = database.getPeriodTotal(viewedDate, viewState);
		}
		if (isAllView()) {
			moneyProgress.setVisibility(View.GONE);
			amountProgressText.setVisibility(View.GONE);
		} else {
			moneyProgress.setVisibility(View.VISIBLE);
			amountProgressText.setVisibility(View.VISIBLE);
			// Overall budget
			final float overallBudget = getPeriodBudget();
			// The bar's max is the period budget truncated to int; updateMoneyBar then sets the
			// remaining money as progress.
			moneyProgress.setMax((int) overallBudget);
			updateMoneyBar(overallBudget, expenseSum);
			final String amountText = database.formatAmount(overallBudget + expenseSum);
			amountProgressText.setText(amountText + " / " + database.formatAmount(overallBudget));
		}

		// Update budget status
		if (viewState == ViewState.DAY) {
			// The in-period bar only makes sense for a single day, so other views hide it.
			periodProgress.setVisibility(View.VISIBLE);
			periodProgressText.setVisibility(View.VISIBLE);
			// Max first, then progress, then the budget text, because the later steps read the
			// bar's max and progress.
			updatePeriodMax();
			updatePeriodProgress();
			updateBudgetBar(expenseSum);
		} else {
			periodProgress.setVisibility(View.GONE);
			periodProgressText.setVisibility(View.GONE);
		}
	}

	/**
	 * Scales the monthly budget to the viewed period: ×1 for day and month views, ×12 for year
	 * views, and for all-time views the number of calendar months from the earliest to the latest
	 * expense, counting both ends.
	 */
	private float getPeriodBudget() {
		float dayFactor;
		switch (viewState) {
			case YEAR:
			case YEAR_CATEGORY:
			case YEAR_SUBCATEGORY:
				// Day views use factor 1 through the default branch, so the day view compares
				// against the whole monthly budget.
				dayFactor = 12;
				break;
			case ALL:
			case ALL_CATEGORY:
			case ALL_SUBCATEGORY:
				// The range spans the first to the last stored expense, so the all-time budget
				// grows as data covers more months.
				Date minDate = database.getMinDate();
				Date maxDate = database.getMaxDate();

				Calendar minDateCalendar = Calendar.getInstance();
				minDateCalendar.setTime(minDate);

				Calendar maxDateCalendar = Calendar.getInstance();
				maxDateCalendar.setTime(maxDate);

				// From November of one year to February of the next: 1 × 12 + (1 − 10) + 1 = 4
				// months. Calendar.MONTH is zero-based, but both ends use it, so the offset
				// cancels.
				int monthCount = (maxDateCalendar.get(Calendar.YEAR) - minDateCalendar.get(Calendar.YEAR)) * 12;
				monthCount += maxDateCalendar.get(Calendar.MONTH) - minDateCalendar.get(Calendar.MONTH) + 1;
				dayFactor = monthCount;
				break;
			default:
				dayFactor = 1;
				break;
		}
		return dayFactor * budget;
	}

	/**
	 * Sets the in-period bar's max to the length of the budget period holding the viewed day. The
	 * period starts on database.periodStartDay, and clampDayOfMonth adjusts that day to the viewed
	 * month before comparing.
	 */
	private void updatePeriodMax() {
		final int currentDay = viewedDate.get(Calendar.DAY_OF_MONTH);
		final int startAtDay = database.periodStartDay;
		final Calendar startAt = AppHelper.getDayOfMonthDate(startAtDay, viewedDate);
		final int daysInPeriod;
		// On or after this month's start day, the period runs from this month's start to next
		// month's; before it, from last month's start to this month's.
		if (currentDay >= AppHelper.clampDayOfMonth(startAtDay, viewedDate)) {
			final Calendar startAtNextMonth = AppHelper.getDayInNextMonth(startAtDay, viewedDate);
			daysInPeriod = (int) AppHelper.daysBetween(startAt, startAtNextMonth);
		} else {
			final Calendar startAtLastMonth = AppHelper.getDayInPreviousMonth(startAtDay, viewedDate);
			daysInPeriod = (int) AppHelper.daysBetween(startAtLastMonth, startAt);
		}
		periodProgress.setMax(daysInPeriod);
	}

	/**
	 * Sets the bar's progress for the viewed day within its budget period, using the same branch
	 * test as updatePeriodMax. After the start day it is the day count from the viewed day to next
	 * month's start; before it, the max minus the days since last month's start.
	 */
	private void updatePeriodProgress() {
		final int currentDay = viewedDate.get(Calendar.DAY_OF_MONTH);
		final int startAtDay = database.periodStartDay;
		// Built from currentDay, not the start day, so it stands for the viewed day itself in the
		// current month.
		final Calendar startAt = AppHelper.getDayOfMonthDate(currentDay, viewedDate);
		final int progress;
		if (currentDay >= AppHelper.clampDayOfMonth(startAtDay, viewedDate)) {
			final Calendar startAtNextMonth = AppHelper.getDayInNextMonth(startAtDay, viewedDate);
			progress = (int) AppHelper.daysBetween(startAt, startAtNextMonth);
		} else {
			final Calendar startAtLastMonth = AppHelper.getDayInPreviousMonth(startAtDay, viewedDate);
			// Reads the max set by updatePeriodMax, so that call must come first.
			progress = periodProgress.getMax() - (int) AppHelper.daysBetween(startAtLastMonth, startAt);
		}
		periodProgress.setProgress(progress);
	}

	/**
	 * Day, month, year, category and all-time tests group the ten states; swipes, progress, title
	 * and reload branch on them.
	 */
	private boolean isDayView() {
		return viewState == ViewState.DAY;
	}

	private boolean isMonthView() {
		return viewState == ViewState.MONTH ||
				viewState == ViewState.MONTH_CATEGORY ||
				viewState == ViewState.MONTH_SUBCATEGORY;
	}

	private boolean isYearView() {
		return viewState == ViewState.YEAR ||
				viewState == ViewState.YEAR_CATEGORY ||
				viewState == ViewState.YEAR_SUBCATEGORY;
	}

	/**
	 * Only the three middle-level states, whose rows carry subcategory sums, count as category
	 * views.
	 */
	private boolean isCategoryView() {
		return viewState == ViewState.ALL_CATEGORY ||
				viewState == ViewState.MONTH_CATEGORY ||
				viewState == ViewState.YEAR_CATEGORY;
	}

	private boolean isAllView() {
		return viewState == ViewState.ALL ||
				viewState == ViewState.ALL_CATEGORY ||
				viewState == ViewState.ALL_SUBCATEGORY;
	}

	/**
	 * Ends any selection and opens the favorites list. Its result comes back with the new-entry
	 * request code.
	 */
	private void openFavorites() {
		if (actionMode != null) {
			actionMode.finish();
		}
		// Start FavoriteActivity
		final Intent favoriteIntent = new Intent(this, FavoriteActivity.class);
		startActivityForResult(favoriteIntent, REQUEST_CODE_NEW_ENTRY);
	}

	/**
	 * Sets the header text for the view: Today or a long date for the day view, a month and year,
	 * a year or All, followed by the drilled category and subcategory labels when present.
	 */
	private void updateTitle() {
		final String categoryName;
		final String subCategoryName;
		switch (viewState) {
			case DAY:
				// Compared against the real current day rather than the stored today field.
				if (DateUtils.isToday(viewedDate.getTimeInMillis())) {
					dateDisplay.setText(getString(R.string.Today));
				} else {
					dateDisplay.setText(AppHelper.formatDateLong(viewedDate.getTime()));
				}
				break;
			case MONTH:
				dateDisplay.setText(AppHelper.formatMonthYear(viewedDate.getTime()));
				break;
			case YEAR:
				dateDisplay.setText(AppHelper.formatYear(viewedDate.getTime()));
				break;
			case ALL:
				dateDisplay.setText(R.string.All);
				break;
			// Category levels pass an empty subcategory name to formatGroupLabel; subcategory
			// levels pass both names.
			case MONTH_CATEGORY:
				categoryName = database.getCategoryName(categoryId);
				final String dateFormat = AppHelper.formatMonthYear(viewedDate.getTime());
				final String dateCategoryName = AppHelper.formatGroupLabel(this, categoryName, "");
				dateDisplay.setText(dateFormat + " - " + dateCategoryName);
				break;
			case MONTH_SUBCATEGORY:
				categoryName = database.getCategoryName(categoryId);
				subCategoryName = database.getCategoryName(subCategoryId);
				final String dateSubFormat = AppHelper.formatMonthYear(viewedDate.getTime());
				final String dateSubCategoryName = AppHelper.formatGroupLabel(this, categoryName, subCategoryName);
				dateDisplay.setText(dateSubFormat + " - " + dateSubCategoryName);
				break;
			case ALL_CATEGORY:
				categoryName = database.getCategoryName(categoryId);
				final String allCategoryName = AppHelper.formatGroupLabel(this, categoryName, "");
				dateDisplay.setText(getResources().getString(R.string.All) + " - " + allCategoryName);
				break;
			case ALL_SUBCATEGORY:
				categoryName = database.getCategoryName(categoryId);
				subCategoryName = database.getCategoryName(subCategoryId);
				dateDisplay.setText(getResources().getString(R.string.All) + " - " + AppHelper.formatGroupLabel(this, categoryName, subCategoryName));
				break;
			case YEAR_CATEGORY:
				categoryName = database.getCategoryName(categoryId);
				final String dateFormatYear = AppHelper.formatYear(viewedDate.getTime());
				final String dateFormatCategory = AppHelper.formatGroupLabel(this, categoryName, "");
				dateDisplay.setText(dateFormatYear + " - " + dateFormatCategory);
				break;
			case YEAR_SUBCATEGORY:
				categoryName = database.getCategoryName(categoryId);
				subCategoryName = database.getCategoryName(subCategoryId);
				final String dateYearFormat = AppHelper.formatYear(viewedDate.getTime());
				final String dateFormatSubYear = AppHelper.formatGroupLabel(this, categoryName, subCategoryName);
				dateDisplay.setText(dateYearFormat + " - " + dateFormatSubYear);
				break;
			default:
				throw new IllegalArgumentException("Unknown ViewState: " + viewState);
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the buttons' space, so the header layout does not shift
	 * between views.
	 */
	private void hideSwipeButtons() {
		swipeLeftButton.setVisibility(View.INVISIBLE);
		swipeRightButton.setVisibility(View.INVISIBLE);
	}

	private void showSwipeButtons() {
		swipeLeftButton.setVisibility(View.VISIBLE);
		swipeRightButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the screen. The database and calendars are set up before preferences are loaded,
	 * because loading preferences writes currency and start day into the database. All views are
	 * found before restoreState, which loads the first data, and the list listeners and ads are
	 * set up after that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create ui
		setContentView(R.layout.main);
		// Set before onSharedPreferenceChanged, which calls database.setCurrency and sets
		// periodStartDay.
		database = ExpenseDatabase.getInstance(this);
		today = Calendar.getInstance();
		viewedDate = Calendar.getInstance();

		// Set default values if not already set
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		// The "all" pseudo-key makes onSharedPreferenceChanged load currency, budget and start day
		// in one pass. The views are not found yet at this point, which is why that method checks
		// moneyProgress and periodProgress for null.
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);
		onSharedPreferenceChanged(preferences, "all");

		// Assign UI variables
		adView = findViewById(R.id.adView);
		// Views are found before restoreState, whose reload writes into them.
		moneyProgress = findViewById(R.id.main_money_progress);
		amountProgressText = findViewById(R.id.main_amount_progress);
		periodProgress = findViewById(R.id.main_amount_period_progress);
		periodProgressText = findViewById(R.id.main_period_progress_text);
		dateDisplay = findViewById(R.id.main_date_display);
		listView = findViewById(R.id.main_list);
		// The adapter is created here but attached to the list only after restoreState, so the
		// first load fills it while it is still detached.
		adapter = new ExpenseDayAdapter(this);
		togglePeriodButton = findViewById(R.id.MainTooglePeriodImageView);
		toggleText = findViewById(R.id.main_toggle_view);
		swipeLeftButton = findViewById(R.id.main_swipe_left);
		swipeRightButton = findViewById(R.id.main_swipe_right);
		favoriteButton = findViewById(R.id.main_favorite);
		amountSumText = findViewById(R.id.main_amount_sum);
		drawerLayout = findViewById(R.id.drawer_layout);
		navigationView = findViewById(R.id.navigation_view);
		// The profile picture and name live in the drawer's first header view, not in the activity
		// layout.
		final View drawerHeaderView = navigationView.getHeaderView(0);
		profileImage = drawerHeaderView.findViewById(R.id.drawerHeaderAccountPicture);
		profileName = drawerHeaderView.findViewById(R.id.drawerHeaderAccountName);

		// Add visual feedback to tap buttons
		AppHelper.addTouchFeedback(swipeLeftButton);
		AppHelper.addTouchFeedback(swipeRightButton);
		AppHelper.addTouchFeedback(findViewById(R.id.main_add_expense));
		AppHelper.addTouchFeedback(favoriteButton);
		AppHelper.addTouchFeedback(togglePeriodButton);

		navigationView.setNavigationItemSelectedListener(this);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The toolbar's home button opens the drawer; onOptionsItemSelected handles
		// android.R.id.home for that.
		final ActionBar actionBar = getDelegate().getSupportActionBar();
		assert actionBar != null;
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// Tapping the avatar or name opens the profile dialog when signed in, or the FirebaseUI
		// sign-in flow with email and Google providers otherwise. The sign-in result returns to
		// onActivityResult.
		final View.OnClickListener profileClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final FirebaseAuth auth = FirebaseAuth.getInstance();
				final FirebaseUser user = auth.getCurrentUser();
				if (user != null) {
					final FragmentManager fragmentManager = getFragmentManager();
					// Any existing profile dialog fragment is removed in the same transaction, so
					// repeated taps do not stack dialogs.
					final Fragment fragment = fragmentManager.findFragmentByTag("FRAGMENT_PROFILE_DIALOG");
					final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					if (fragment != null) {
						fragmentTransaction.remove(fragment);
					}
					fragmentTransaction.add(new ProfileDialogFragment(), "FRAGMENT_PROFILE_DIALOG").commit();
				} else {
					// Email sign-in allows new accounts without asking for a name.
					final List<AuthUI.IdpConfig> providers = Arrays.asList(
							new AuthUI.IdpConfig.EmailBuilder().setAllowNewAccounts(true).setRequireName(false).build(),
							new AuthUI.IdpConfig.GoogleBuilder().build());
					startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder()
							.setAvailableProviders(providers).setLogo(R.drawable.ic_launcher).build(), REQUEST_CODE_SIGN_IN);
				}
			}
		};
		profileImage.setOnClickListener(profileClickListener);
		profileName.setOnClickListener(profileClickListener);

		// Recreate last view state
		restoreState(savedInstanceState);

		// Setup listeners
		gestureDetector = new GestureDetector(this, new GestureListener());
		// Sends every touch to the gesture detector. On the list it returns true only when a fling
		// was handled, so scrolling and row taps still work. On the empty view it always returns
		// true, so that view keeps receiving the rest of the gesture after ACTION_DOWN.
		touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector returns true only for a handled fling, and performClick is then
				// called on the touched view.
				boolean gestureDetectorEventConsumed = gestureDetector.onTouchEvent(event);
				if (gestureDetectorEventConsumed) {
					v.performClick();
				}
				boolean viewNotList = !(v instanceof ListView);
				return gestureDetectorEventConsumed || viewNotList;
			}
		};
		// Clickable so that the list receives touch events through the touch listener.
		listView.setClickable(true);
		listView.setAdapter(adapter);

		// Swipe gestures also on the empty list view
		final ViewStub stub = findViewById(android.R.id.empty);
		// The empty view is a ViewStub, so the touch listener can only be attached once it
		// inflates; this hook does that.
		stub.setOnInflateListener(new ViewStub.OnInflateListener() {
			@Override
			public void onInflate(ViewStub stub, View inflated) {
				inflated.setOnTouchListener(touchListener);
			}
		});
		// Shown automatically whenever the adapter is empty.
		listView.setEmptyView(stub);

		listView.setOnTouchListener(touchListener);
		// While selecting, a tap toggles the row. Otherwise a tap on a single expense opens it for
		// editing, and a tap on a summed row drills one level deeper, storing the row's category
		// or subcategory id and reloading with a fade.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> entry, View view, int pos, long id) {
				// Selection takes priority over navigation as long as the action mode is open.
				if (actionMode != null) {
					toggleSelection(pos, actionMode);
				} else {
					final Expense itemOnListPosition = (Expense) entry.getItemAtPosition(pos);
					// onBackPressed walks these levels back up in reverse.
					switch (viewState) {
						case ALL_SUBCATEGORY:
						case YEAR_SUBCATEGORY:
						case MONTH_SUBCATEGORY:
						case DAY:
							// Open detail activity
							openDetail(ActivityMode.EDIT, itemOnListPosition.id, itemOnListPosition.date.getTime());
							break;

						// The category id comes from the row, which in this view carries the real
						// catID from the GROUP BY query.
						case MONTH:
							// Show last subcategories for current month
							viewState = ViewState.MONTH_CATEGORY;
							categoryId = itemOnListPosition.details.categoryId;
							reloadEntries(true, true, Direction.NONE);
							break;

						case YEAR:
							// Show last subcategories for current year
							viewState = ViewState.YEAR_CATEGORY;
							categoryId = itemOnListPosition.details.categoryId;
							reloadEntries(true, true, Direction.NONE);
							break;

						case ALL:
							// Show the last subcategories for all entries
							viewState = ViewState.ALL_CATEGORY;
							categoryId = itemOnListPosition.details.categoryId;
							reloadEntries(true, true, Direction.NONE);
							break;

						// The category id is already in the field from the previous tap; only the
						// subcategory id is taken from this row.
						case ALL_CATEGORY:
							// Show date range for all entries in subcat
							viewState = ViewState.ALL_SUBCATEGORY;
							subCategoryId = itemOnListPosition.details.subCategoryId;
							reloadEntries(true, true, Direction.NONE);
							break;

						case MONTH_CATEGORY:
							// Show date range for entries in month subcat
							viewState = ViewState.MONTH_SUBCATEGORY;
							subCategoryId = itemOnListPosition.details.subCategoryId;
							reloadEntries(true, true, Direction.NONE);
							break;

						case YEAR_CATEGORY:
							// Show date range for entries in year subcat
							viewState = ViewState.YEAR_SUBCATEGORY;
							subCategoryId = itemOnListPosition.details.subCategoryId;
							reloadEntries(true, true, Direction.NONE);
							break;
						default:
					}
				}
			}
		});

		// A long press always starts the action mode and selects the pressed row.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> entry, View view, int pos, long id) {
				startActionMode();
				toggleSelection(pos, actionMode);
				return true;
			}
		});

		// Banner ad
		if (AppHelper.isApi10OrNewer()) {
			// Ads are requested only on API 10 and newer; older devices hide the banner.
			final AdRequest adRequest = AdRequestHelper.buildAdRequest(this, database, ExpenseApplication.adConfig);
			adView.loadAd(adRequest);
		} else {
			adView.setVisibility(View.GONE);
		}
	}

	/**
	 * Legacy dialog hook used by showDialog for the date picker; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_DATE_PICKER:
				final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// The new date gets the chosen day with the current time of day from
						// getInstance.
						final Calendar newDate = Calendar.getInstance();
						newDate.set(year, month, day);
						final Direction direction;
						// The animation direction comes from comparing the old viewed date with
						// the new one: an earlier date slides in from the left, as a swipe back in
						// time does.
						if (viewedDate.after(newDate)) {
							direction = Direction.GOING_LEFT;
						} else if (viewedDate.before(newDate)) {
							direction = Direction.GOING_RIGHT;
						} else {
							direction = Direction.NONE;
						}
						// The field is replaced with a new Calendar object rather than changed in
						// place.
						viewedDate = newDate;
						reloadEntries(true, true, direction);
					}
				};
				// The picker opens at the currently viewed date; Calendar.MONTH is zero-based, as
				// DatePickerDialog expects.
				return new DatePickerDialog(this, dateListener, viewedDate.get(Calendar.YEAR), viewedDate.get(Calendar.MONTH),
						viewedDate.get(Calendar.DAY_OF_MONTH));
		}
		return null;
	}

	/**
	 * Also refreshes the drawer's account header whenever the options menu is created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_toolbar, menu);
		updateAccount();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Releases the ad view and unregisters the preference listener registered in onCreate.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroyDrawingCache();
			adView.destroy();
			adView = null;
		}
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * The public void (View) shape fits a layout onClick handler; it only delegates to
	 * openFavorites.
	 */
	public void onFavClick(View button) {
		openFavorites();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.main_menu_date:
				// Open DatePicker
				showDialog(DIALOG_DATE_PICKER);
				return true;

			// The home button opens the drawer instead of navigating up.
			case android.R.id.home:
				// Open drawer
				drawerLayout.openDrawer(GravityCompat.START);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Applies preference changes to the database and fields. The key "all", passed from onCreate,
	 * runs every branch. Currency is applied before the budget, because the budget is rounded to
	 * the currency's fraction digits.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Set currency and budget from preferences
		if (key.equals("currency") || key.equals("all")) {
			// Defaults to "USD" when no currency is stored.
			final String currencyCode = sharedPreferences.getString("currency", "USD");
			try {
				// An unknown code throws here; the user is warned, the error is logged and the
				// database loads its own currency.
				final Currency newCurrency = Currency.getInstance(currencyCode);
				database.setCurrency(newCurrency);
			} catch (Exception e) {
				AppHelper.showWarningResource(listView, R.string.NoteCurrencySymbolReset);
				Crashlytics.setString("currencyCode", currencyCode);
				Crashlytics.logException(e);
				// This listener can run from onCreate before listView is found, so the warning
				// receives whatever listView holds at that moment.
				database.loadCurrency();
			}
		}

		// The budget preference is stored as text and parsed here into the float field.
		if (key.equals("budget") || key.equals("all")) {
			try {
				final String budgetText = sharedPreferences.getString("budget", "0");
				// A comma decimal separator is accepted. With 2 fraction digits "12,345" becomes
				// 12.35 (HALF_UP); with 0 digits "12,5" becomes 13.
				budget = new BigDecimal(budgetText.replace(',', '.'))
						.setScale(database.currency.getDefaultFractionDigits(), RoundingMode.HALF_UP).floatValue();
			} catch (Exception e) {
				final String budgetError = getString(R.string.IllegalBudget) + ": " +
						sharedPreferences.getString("budget", "");
				AppHelper
						.showErrorSnackbar(listView, budgetError);
				// An unparsable value resets the budget to 0 and writes "0.0" back. That write
				// fires this listener again with "budget", which then parses cleanly.
				budget = 0;
				sharedPreferences.edit().putString("budget", String.valueOf(budget)).apply();
			}
			// Skipped during onCreate, before the progress views exist.
			if ((moneyProgress != null)) {
				updateProgress();
			}
		}

		if (key.equals("StartAtDay") || key.equals("all")) {
			final String startDay = sharedPreferences.getString("StartAtDay", "1");
			// The period start day feeds updatePeriodMax and updatePeriodProgress through the
			// database object.
			database.periodStartDay = Integer.parseInt(startDay);
			if (periodProgress != null) {
				updatePeriodMax();
			}
		}
	}

	/**
	 * Moves the viewed date back by one unit of the current view: a day, a month or a year.
	 * All-time views leave the date alone but still reload. Also called with null from the fling
	 * handler.
	 */
	public void onSwipeLeft(View view) {
		if (actionMode != null) {
			actionMode.finish();
		}

		// Category and subcategory levels step by the unit of their parent period, so the
		// drill-down is kept while moving to the previous month or year.
		if (isMonthView()) {
			viewedDate.add(Calendar.MONTH, -1);
		} else if (isDayView()) {
			viewedDate.add(Calendar.DAY_OF_MONTH, -1);
		} else if (isYearView()) {
			viewedDate.add(Calendar.YEAR, -1);
		}
		// GOING_LEFT slides the old rows out to the right and the earlier period in from the left.
		reloadEntries(true, true, Direction.GOING_LEFT);
	}

	/**
	 * Mirror of onSwipeLeft, moving forward one unit; the fling handler calls it for a
	 * right-to-left swipe.
	 */
	public void onSwipeRight(View view) {
		if (actionMode != null) {
			actionMode.finish();
		}

		if (isMonthView()) {
			viewedDate.add(Calendar.MONTH, 1);
		} else if (isDayView()) {
			viewedDate.add(Calendar.DAY_OF_MONTH, 1);
		} else if (isYearView()) {
			viewedDate.add(Calendar.YEAR, 1);
		}
		reloadEntries(true, true, Direction.GOING_RIGHT);
	}

	/**
	 * Cycles day → month → year → all → day. Any category or subcategory level jumps straight back
	 * to the day view, and the drill ids are kept but unused there.
	 */
	public void onTogglePeriodClick(View view) {
		if (actionMode != null) {
			actionMode.finish();
		}
		switch (viewState) {
			case DAY:
				viewState = ViewState.MONTH;
				break;
			case MONTH:
				viewState = ViewState.YEAR;
				break;
			case YEAR:
				viewState = ViewState.ALL;
				break;
			default:
				viewState = ViewState.DAY;
				break;
		}
		reloadEntries(true, true, Direction.NONE);
	}

	/**
	 * New entries default to the viewed day in the day view and to the current time in every other
	 * view.
	 */
	public void onAddClick(View button) {
		if (actionMode != null) {
			actionMode.finish();
		}

		long date;
		if (viewState == ViewState.DAY) {
			date = viewedDate.getTimeInMillis();
		} else {
			date = new Date().getTime();
		}
		openDetail(ActivityMode.ADD, -1, date);
	}

	/**
	 * Shows the loaded avatar and caches it in the drawable cache fragment, so later updateAccount
	 * calls reuse it instead of loading again.
	 */
	@Override
	public void onAvatarLoaded(Drawable drawable) {
		profileImage.setImageDrawable(drawable);
		final FragmentManager fragmentManager = getFragmentManager();
		Crashlytics.setString("Calling DrawableCacheFragment.findOrCreate", "Main.onProfilePhotoTaskPostExecute");
		final DrawableCacheFragment drawableCacheFragment = DrawableCacheFragment.findOrCreate(fragmentManager);
		// The cached copy is mutate()d, so later state changes on it are not shared with other
		// users of the same drawable resource.
		drawableCacheFragment.drawable = drawable.mutate();
	}

	/**
	 * Opens settings, backup, restore, export or about, then closes the drawer. Backup, restore
	 * and export all use DataActivity with a different mode extra.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.drawer_settings:
				// Open settings activity
				startActivity(new Intent(this, Preferences.class));
				break;

			case R.id.menuMainBackup:
				// Open backup/restore activity
				final Intent intentBackup = new Intent(this, DataActivity.class);
				intentBackup.putExtra("de.pelvotia.expenses.data.DataActivity.Mode", DataActivity.Mode.BACKUP);
				startActivity(intentBackup);
				break;

			case R.id.menuMainRestore:
				// Open backup/restore activity
				final Intent intentRestore = new Intent(this, DataActivity.class);
				intentRestore.putExtra("de.pelvotia.expenses.data.DataActivity.Mode", DataActivity.Mode.RESTORE);
				startActivity(intentRestore);
				break;

			case R.id.menuMainExport:
				// Open export activity
				final Intent intentExport = new Intent(this, DataActivity.class);
				intentExport.putExtra("de.pelvotia.expenses.data.DataActivity.Mode", DataActivity.Mode.EXPORT);
				startActivity(intentExport);
				break;

			case R.id.menuMainAbout:
				startActivity(new Intent(this, AboutActivity.class));
				break;

			default:
				break;
		}
		drawerLayout.closeDrawers();
		// Returning false leaves the tapped item unmarked as selected in the drawer.
		return false;
	}

	/**
	 * Signs out through FirebaseUI. When that completes, the cached avatar is dropped and the
	 * header is refreshed to the logged-out state.
	 */
	@Override
	public void logout() {

		AuthUI.getInstance().signOut(this).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				Crashlytics.setString("Calling DrawableCacheFragment.findOrCreate", "Main.onProfileLogout");
				final FragmentManager fragmentManager = getFragmentManager();
				// The cache is cleared before updateAccount, otherwise the old user's picture
				// would keep showing.
				DrawableCacheFragment.findOrCreate(fragmentManager).drawable = null;
				updateAccount();
			}
		});
	}

	/**
	 * Removes the user's remote data first, then deletes the auth account. The account is deleted
	 * even if removing the data failed; in that case the user id is logged so the leftover data
	 * can be found.
	 */
	@Override
	public void deleteAccount() {
		final DatabaseReference databaseReference = ExpenseApplication.getUserDataReference();
		databaseReference.removeValue(new DatabaseReference.CompletionListener() {
			@Override
			public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
				if (databaseError != null) {
					FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
					assert user != null;
					Crashlytics.log("orphaned data: " + user.getUid());
					Crashlytics.logException(databaseError.toException());
				}
				// Called from the database completion callback, so the account is deleted only
				// after the data removal has finished.
				AuthUI.getInstance().delete(Main.this).addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						Crashlytics.setString("Calling DrawableCacheFragment.findOrCreate", "Main.onProfileDelete");
						final FragmentManager fragmentManager = getFragmentManager();
						DrawableCacheFragment.findOrCreate(fragmentManager).drawable = null;
						updateAccount();
					}
				});
			}
		});

	}

	/**
	 * Handles sign-in, detail and favorites results, then reloads the current view after every
	 * result, including unknown request codes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE_SIGN_IN:
				IdpResponse.fromResultIntent(data);
				// Only a successful sign-in clears the avatar cache and refreshes the header; a
				// cancelled sign-in changes nothing.
				if (resultCode == RESULT_OK) {
					// Successfully signed in
					Crashlytics.setString("Calling DrawableCacheFragment.findOrCreate", "Main.onActivityResult -> RESULT_SIGN_IN_ACTIVITY -> RESULT_OK");
					final FragmentManager fragmentManager = getFragmentManager();
					DrawableCacheFragment.findOrCreate(fragmentManager).drawable = null;
					updateAccount();
				}
				break;
			// Returns from an add or edit. When the detail screen reports a list or calendar mode,
			// the favorites screen is opened again.
			case REQUEST_CODE_EDIT_ENTRY:
				// Detail activity finished: reopen favorites for the returned modes
				if (data != null) {
					// The extra holds a zero-based index; a missing extra defaults to EDIT - 1,
					// which decodes back to EDIT.
					final int mode = ActivityMode.getValues()[data
							.getIntExtra("detail.activity.extra.mode", ActivityMode.EDIT - 1)];
					if ((mode == ActivityMode.SHOW_LIST) || (mode == ActivityMode.SHOW_CALENDAR)) {
						openFavorites();
					}
				}
				break;
			// Returns from favorites with a favorite id and a mode. FAVORITE adds an expense from
			// that favorite; the show modes open the detail screen; any other mode throws
			// IllegalStateException.
			case REQUEST_CODE_NEW_ENTRY:
				if (resultCode == RESULT_OK) {
					// The key string matches the one openDetail writes, so both sides must keep
					// the same spelling.
					final int entryId = data.getIntExtra("detail.ctivity.extra.id", -1);
					final int mode = ActivityMode.getValues()[data.getIntExtra("detail.activity.extra.mode",
							ActivityMode.EDIT - 1)];
					long date;
					// Same date rule as onAddClick: the viewed day in the day view, otherwise the
					// current time.
					if (viewState == ViewState.DAY) {
						date = viewedDate.getTimeInMillis();
					} else {
						date = new Date().getTime();
					}
					// A favorite becomes a new expense with the favorite's details and the chosen
					// date; the id that saveExpense returns is stored on it.
					if (mode == ActivityMode.FAVORITE) {
						Favorite favoriteEntry = database.getFavoriteOrNew(entryId);
						Expense newExpense = new Expense(favoriteEntry.details, new Date(date));
						newExpense.id = database.saveExpense(newExpense);
						reloadEntries(false, false, Direction.NONE);
					} else if ((mode == ActivityMode.SHOW_DETAIL) ||
							(mode == ActivityMode.SHOW_LIST) || (mode == ActivityMode.SHOW_CALENDAR)) {
						openDetail(mode, entryId, date);
					} else {
						// Any mode other than FAVORITE or a show mode ends here with
						// IllegalStateException.
						throw new IllegalStateException();
					}
				}
				break;
			default:
				break;
		}
		// The final reload runs for every request code, so the FAVORITE branch reloads twice.
		reloadEntries(false, false, Direction.NONE);
	}

	/**
	 * Back first closes the drawer, then ends selection, then climbs one drill level. From month,
	 * year or all it returns to the day view, and in the day view it returns to today before
	 * finally leaving the app.
	 */
	@Override
	public void onBackPressed() {
		// Each press handles only the first matching step, so backing out of a deep view takes
		// several presses.
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else if (actionMode != null) {
			// digest first back to close action mode (deselect all)
			actionMode.finish();
		} else {
			// digest second back to show last view (day/month/year)
			switch (viewState) {
				// Each level goes up to its parent with a fade; the drill ids stay in their
				// fields.
				case ALL_SUBCATEGORY:
					viewState = ViewState.ALL_CATEGORY;
					reloadEntries(true, true, Direction.NONE);
					break;
				case ALL_CATEGORY:
					viewState = ViewState.ALL;
					reloadEntries(true, true, Direction.NONE);
					break;
				case YEAR_SUBCATEGORY:
					viewState = ViewState.YEAR_CATEGORY;
					reloadEntries(true, true, Direction.NONE);
					break;
				case YEAR_CATEGORY:
					viewState = ViewState.YEAR;
					reloadEntries(true, true, Direction.NONE);
					break;
				case MONTH_SUBCATEGORY:
					viewState = ViewState.MONTH_CATEGORY;
					reloadEntries(true, true, Direction.NONE);
					break;
				case MONTH_CATEGORY:
					viewState = ViewState.MONTH;
					reloadEntries(true, true, Direction.NONE);
					break;
				// The top-level period views all fall back to the day view for the date still
				// being viewed.
				case MONTH:
				case YEAR:
				case ALL:
					viewState = ViewState.DAY;
					reloadEntries(true, true, Direction.NONE);
					break;
				// Leaves the activity only when the viewed day has the same day of year and year
				// as the stored today; otherwise it jumps to today.
				case DAY:
					// third back close the app
					if ((today.get(Calendar.DAY_OF_YEAR) == viewedDate.get(Calendar.DAY_OF_YEAR))
							&& (today.get(Calendar.YEAR) == viewedDate.get(Calendar.YEAR))) {
						super.onBackPressed();
					} else {
						Direction direction;
						// The slide direction points back toward today: from a later day the list
						// slides as a backward swipe does.
						if (viewedDate.after(today)) {
							direction = Direction.GOING_LEFT;
						} else if (viewedDate.before(today)) {
							direction = Direction.GOING_RIGHT;
						} else {
							direction = Direction.NONE;
						}
						// Copies today's time into viewedDate rather than sharing the object, so
						// later date steps do not change today.
						viewedDate.setTime(today.getTime());
						viewState = ViewState.DAY;
						reloadEntries(true, true, direction);
					}
					break;
				default:
					throw new IllegalArgumentException("Unknown ViewState: " + viewState);
			}
		}
	}

	/**
	 * Opens the budget dialog filled with the stored budget text, "0" when none is set.
	 */
	public void onBudgetClick(View view) {
		// Budget Dialog
		final Context context = getApplicationContext();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String budgetText = prefs.getString("budget", "0");
		showBudgetDialog(budgetText);
	}
}
