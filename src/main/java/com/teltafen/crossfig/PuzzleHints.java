/*
 * Keeps the player's hint counts (used, awarded daily and purchased) and derives the number still
 * available as daily plus paid minus used. checkDaily adds a daily award when the day counter has
 * moved on and returns which alert to show. showAlert then builds an AlertDialog whose text uses
 * the available count read at that moment. checkNoAds turns a large enough purchase total into a
 * flag stored in shared preferences and hides the ad view. The count methods are synchronized on
 * this object, and the fields are volatile, so reads from other threads see current values.
 */
package com.teltafen.crossfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

public class PuzzleHints {
	public enum HintAlert {
		USE,
		BUY,
		NONE,
		DAILY_1,
		DAILY_N,
		PAID
	}

	/**
	 * The first award gives 5 hints and each later award gives 2, so after two award days the
	 * daily total is 7.
	 */
	private static final int FIRST_HINTS = 5;		// for the first day
	private static final int REPEAT_HINTS = 2;		// subsequent days
	private static final String NO_ADS_NAME = "no_ads";
	private static final int NO_ADS_PAID = 250;		// Cost of no-ads purchase
	/**
	 * The no-ads flag counts as set only when the stored int equals this value exactly; any other
	 * stored value is read as unpaid.
	 */
	private static final int NO_ADS_VALUE = 21;		// slightly silly code for purchase
	private static final String GAME_OPTIONS = "GameOptions";

	private volatile int m_totalUsed = 0;
	private volatile int m_dailyTotal = 0;
	private volatile int m_paidTotal = 0;
	/**
	 * Holds only the amount from the most recent addPaid, which the PAID alert reports.
	 */
	private volatile int m_lastPaid = 0;

	public synchronized void setTotals(int used, int dailyTotal, int purchased) {
		m_totalUsed = used;
		m_dailyTotal = dailyTotal;
		m_paidTotal = purchased;
	}
	public synchronized void addPaid(int amount) {
		m_lastPaid = amount;
		m_paidTotal += amount;
	}
	public synchronized int getDailyHints() {
		return m_dailyTotal;
	}
	public synchronized int getPaidHints() {
		return m_paidTotal;
	}
	public synchronized int getAvailable() {
		// Example: 7 daily plus 10 paid minus 3 used gives 14 available.
		return m_dailyTotal + m_paidTotal - m_totalUsed;
	}
	public synchronized void useHint() {
		m_totalUsed++;
	}

	/**
	 * Returns null when nowDaily is not greater than lastDaily. A switch on a null enum throws
	 * NullPointerException, so callers must check the result before passing it to showAlert.
	 */
	public synchronized HintAlert checkDaily(int nowDaily, int lastDaily) {
		HintAlert alert = null;

		if (nowDaily > lastDaily) {
			// A lastDaily of 0 means no earlier award, so the larger first-day grant applies.
			if (lastDaily == 0) {
				m_dailyTotal += FIRST_HINTS;
				alert = HintAlert.DAILY_1;
			} else {
				m_dailyTotal += REPEAT_HINTS;
				alert = HintAlert.DAILY_N;
			}
		}
		return alert;
	}

	public void showAlert(Context context, HintAlert alert, DialogInterface.OnClickListener handler) {
		StringBuilder msg = new StringBuilder();
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		// The count is read once before the text is built. Calling checkDaily or addPaid first
		// therefore makes the new hints appear in the total.
		int avail = getAvailable();

		switch (alert) {
		case USE:
		case BUY:
			dialog.setTitle(alert == HintAlert.BUY ? "Buy Hints?" : "Use Hint?")
				.setIcon(R.drawable.hint)
				.setPositiveButton("Yes", handler)
				.setNegativeButton("No", handler);
			msg.append("You currently have ");
			// Gives "no hints" for 0, "1 hint" for 1 and "3 hints" for 3.
			msg.append(avail == 0 ? "no" : avail);
			msg.append(avail == 1 ? " hint" : " hints");
			msg.append(" available to use.");
			if (alert == HintAlert.BUY) {
				msg.append(" Do you want to purchase hints in the store?");
			}
			break;
		case NONE:
			dialog.setTitle("No More Hints")
				.setIcon(R.drawable.hint)
				.setPositiveButton("OK", handler);
			msg.append("You currently have no more hints available to use.");
			break;
		case DAILY_1:
		case DAILY_N:
			dialog.setTitle("Daily Hints")
				.setIcon(R.drawable.hint)
				.setPositiveButton("OK", handler);
			msg.append("You have been awarded ");
			// Reports the fixed award size, not the actual change in m_dailyTotal.
			msg.append(alert == HintAlert.DAILY_1 ? FIRST_HINTS : REPEAT_HINTS);
			msg.append(" hints, giving you a total of ");
			msg.append(avail);
			msg.append(" available hints.\n\n");
			msg.append("These can be used to reveal individual digits in the puzzle.");
			break;
		case PAID:
			dialog.setTitle("Paid Hints")
				.setIcon(R.drawable.hint)
				.setPositiveButton("OK", handler);
			msg.append("You have bought ");
			msg.append(m_lastPaid);
			msg.append(" hints, giving you a total of ");
			msg.append(avail);
			msg.append(" available hints.\n\n");
			msg.append("These can be used to reveal individual digits in the puzzle.");
			break;
		default:
			return;
		}

		// Any exception thrown while showing is swallowed, so no dialog appears and the caller is
		// not told.
		try {
			dialog
				.setMessage(msg.toString())
				.show();
		} catch (Exception e) {
		}
	}

	// Check if no ads has been paid for
	// And hide the ad view if it has
	public boolean checkNoAds(Activity activity) {
		boolean noads = false;
		SharedPreferences options = activity.getSharedPreferences(GAME_OPTIONS, 0);

		// Once the flag is stored, ads stay hidden even if setTotals later lowers the paid total.
		if (options.getInt(NO_ADS_NAME, 0) == NO_ADS_VALUE) {
			// ads disabled - nothing to do
			noads = true;
		} else if (m_paidTotal >= NO_ADS_PAID) {
			// ads were paid for - set a permanent flag
			SharedPreferences.Editor editor = options.edit();
			editor.putInt(NO_ADS_NAME, NO_ADS_VALUE);
			// commit writes synchronously, so the flag is on disk before the view is hidden.
			editor.commit();
			noads = true;
		}
		if (noads) {
			// The activity's layout must contain a view with id adView.
			activity.findViewById(R.id.adView).setVisibility(View.GONE);
		}
		return noads;
	}
}
