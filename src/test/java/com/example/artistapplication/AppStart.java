/*
 * Drives a PlaylistsTest instance by hand, reusing its feed start, activity setup, waiting and row
 * readers, and prints the banner and each screen state to standard output.
 */
package com.example.artistapplication;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;
import com.vrmln.slankfansapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app (not a test, so `mvn test` leaves it out): MainActivity under Robolectric, with the feed
 *  stand-in serving stubs' data. It prints the screen, then takes the steps of -Dsteps, such as
 *  "more,more,select:1,tap:2", printing the screen or the opened link after each. */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		PlaylistsTest user = new PlaylistsTest();
		user.startFeed();
		Playlists fragment = user.start();
		// Takes the layout's fifth child as the banner; if the child order changes, the cast
		// throws ClassCastException.
		AdView banner = (AdView)((LinearLayout)fragment.getView().findViewById(R.id.linearLayout)).getChildAt(4);
		System.out.println("Banner: " + banner.getAdUnitId() + ", " + banner.getWidth() + "x" + banner.getHeight() + " px, request pending: " + banner.isLoading());
		show(fragment);
		// Without -Dsteps the split yields one blank piece, which is skipped, so only the first
		// screen prints.
		for(String step : System.getProperty("steps", "").split(","))
		{
			if(step.isEmpty()) continue;
			System.out.println("> " + step);
			// Any word other than tap or more falls to the spinner branch, so a mistyped word acts
			// as select, and a missing number throws.
			String[] words = step.split(":");
			if(words[0].equals("tap"))
			{
				// The click passes no view and id 0, so only the position picks the row; the
				// started intent is then read from the activity's shadow.
				fragment.list.performItemClick(null, Integer.parseInt(words[1]), 0);
				Intent opened = shadowOf(user.app.get()).getNextStartedActivity();
				System.out.println("Opened: " + opened.getAction() + " " + opened.getDataString());
				continue;
			}
			if(words[0].equals("more")) fragment.loadBtn.performClick();
			else ((Spinner)user.app.get().findViewById(R.id.spinner)).setSelection(Integer.parseInt(words[1]));
			// Waits, up to waitFor's ten seconds, until the progress view is gone, so the printout
			// holds the fetched rows; a timeout fails the assertion.
			PlaylistsTest.waitFor(() -> fragment.loader.getVisibility() == View.GONE);
			show(fragment);
		}
	}
	
	/**
	 * Prints the spinner choice, button and progress state, then one line per row, each read from
	 * a freshly built row view; with no adapter yet, as offline, no rows print.
	 */
	static void show(Playlists fragment)
	{
		Spinner spinner = fragment.getView().findViewById(R.id.spinner);
		System.out.println("Playlist: " + spinner.getSelectedItem() + " | Load more " + (fragment.loadBtn.isEnabled() ? "enabled" : "disabled")
			+ " | progress " + (fragment.loader.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		ListView list = fragment.list;
		for(int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
		{
			System.out.println(i + ": " + PlaylistsTest.text(list, i, R.id.titleTextView) + " | " + PlaylistsTest.text(list, i, R.id.authorTextView)
				+ " | " + PlaylistsTest.text(list, i, R.id.viewsTextView) + " views | thumbnail " + PlaylistsTest.hasThumbnail(list, i));
		}
	}
}
