/*
 * Exercises the Playlists fragment inside MainActivity under Robolectric against the local
 * FeedServer: startup layout, paging with Load more, switching playlist, tapping a row, lifecycle
 * cancellation and an offline start. Tests begin with start, which builds the activity and waits
 * out the first fetch, and the static helpers read rows by building each row's view afresh from
 * the adapter. Fetches finish on real threads, so waitFor alternates draining the main looper and
 * sleeping until a condition holds. The expected counts follow the served data: the first playlist
 * gives 30 rows and then 5, the second 4.
 */
package com.example.artistapplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.vrmln.slankfansapp.R;

import gdata.FeedServer;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest
{
	/**
	 * Set by start, or directly by a test, and used to reach the activity and the intents it
	 * started.
	 */
	ActivityController<MainActivity> app;
	
	@Before
	public void startFeed() throws Exception
	{
		// After the first call FeedServer.start returns at once, so running it before every test
		// only takes its lock.
		FeedServer.start();
	}
	
	/** Runs the main looper until the condition holds, as the app's tasks finish on real threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Gives up after ten seconds, and the final assertion then fails the caller instead of
		// looping forever; the looper is idled at least once even when the condition already
		// holds.
		long end = System.currentTimeMillis() + 10000;
		do
		{
			// Idling runs main-thread work that has been posted, such as a finished task's result,
			// so it reaches the views.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		while(!condition.getAsBoolean() && System.currentTimeMillis() < end);
		assertTrue(condition.getAsBoolean());
	}
	
	Playlists start() throws InterruptedException
	{
		// setup takes the activity through create, start and resume, so MainActivity has already
		// added the fragment when it is looked up.
		app = Robolectric.buildActivity(MainActivity.class).setup();
		Playlists fragment = (Playlists)app.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		// asyncTask stays null when no fetch began, as offline, and only then is the wait skipped.
		if(fragment.asyncTask != null) waitFor(() -> fragment.loader.getVisibility() == View.GONE);
		return fragment;
	}
	
	static void offline()
	{
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}
	
	static String text(ListView list, int position, int id)
	{
		// Builds the row with no view to recycle, so the text comes from the adapter's data, not
		// from what is on screen.
		return ((TextView)list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
	
	static boolean hasThumbnail(ListView list, int position)
	{
		ImageView image = list.getAdapter().getView(position, null, list).findViewById(R.id.listImageView);
		// A thumbnail counts only when the image holds a BitmapDrawable with a bitmap; another
		// drawable type makes the cast throw, and no drawable at all a NullPointerException.
		return ((BitmapDrawable)image.getDrawable()).getBitmap() != null;
	}
	
	@Test
	public void startsOnThePlaylistScreenWithTheBanner() throws Exception
	{
		Playlists fragment = start();
		Spinner spinner = app.get().findViewById(R.id.spinner);
		assertEquals("Music Videos", spinner.getItemAtPosition(0));
		assertEquals("Live Concert", spinner.getItemAtPosition(1));
		LinearLayout layout = app.get().findViewById(R.id.linearLayout);
		AdView banner = (AdView)layout.getChildAt(layout.getChildCount() - 1);
		assertEquals(app.get().getString(R.string.bottomAd), banner.getAdUnitId());
		assertSame(AdSize.BANNER, banner.getAdSize());
		assertTrue(banner.isLoading());
		// Positive heights show that both the banner and the list were laid out and given room.
		assertTrue(banner.getHeight() > 0 && fragment.list.getHeight() > 0);
	}
	
	@Test
	public void browsingListsTheFirstPageOfTheFirstPlaylist() throws Exception
	{
		Playlists fragment = start();
		ListView list = fragment.list;
		assertEquals(30, list.getAdapter().getCount());
		assertEquals("Music video 01", text(list, 0, R.id.titleTextView));
		assertEquals("Music Videos Channel", text(list, 0, R.id.authorTextView));
		assertEquals("340563", text(list, 0, R.id.viewsTextView));
		assertEquals("Music video 30", text(list, 29, R.id.titleTextView));
		assertTrue(hasThumbnail(list, 29));
	}
	
	@Test
	public void loadMoreAppendsTheNextPageUntilTheEnd() throws Exception
	{
		Playlists fragment = start();
		fragment.loadBtn.performClick();
		// The progress view shows as soon as the click starts the fetch, before any waiting.
		assertEquals(View.VISIBLE, fragment.loader.getVisibility());
		waitFor(() -> fragment.loader.getVisibility() == View.GONE);
		// 30 + 5 = 35: the second page holds the playlist's last five videos, and a non-empty page
		// leaves Load more enabled.
		assertEquals(35, fragment.list.getAdapter().getCount());
		assertEquals("Music video 31", text(fragment.list, 30, R.id.titleTextView));
		assertTrue(fragment.loadBtn.isEnabled());
		
		// The third page is empty, which must disable Load more, hide the progress view and leave
		// the list at 35.
		fragment.loadBtn.performClick();
		waitFor(() -> !fragment.loadBtn.isEnabled());
		assertEquals(View.GONE, fragment.loader.getVisibility());
		assertEquals(35, fragment.list.getAdapter().getCount());
	}
	
	@Test
	public void switchingPlaylistRestartsPaging() throws Exception
	{
		Playlists fragment = start();
		Spinner spinner = app.get().findViewById(R.id.spinner);
		// The next page is still on its way when the other playlist is chosen: it must not join it.
		fragment.loadBtn.performClick();
		spinner.setSelection(1);
		// Waiting also on theAuthor makes sure it is the second playlist's feed that was applied.
		waitFor(() -> fragment.theAuthor.equals("Live Concert Channel") && fragment.loader.getVisibility() == View.GONE);
		// Four rows and not 30 plus more: the first playlist's page still in flight was dropped.
		assertEquals(4, fragment.list.getAdapter().getCount());
		assertEquals("Live concert 01", text(fragment.list, 0, R.id.titleTextView));
		
		// Once the second playlist is used up, switching back must restart paging: 30 rows again
		// and Load more enabled.
		fragment.loadBtn.performClick();
		waitFor(() -> !fragment.loadBtn.isEnabled());
		spinner.setSelection(0);
		waitFor(() -> fragment.list.getAdapter().getCount() == 30 && fragment.loader.getVisibility() == View.GONE);
		assertTrue(fragment.loadBtn.isEnabled());
	}
	
	@Test
	public void leavingTheScreenDropsThePageStillLoading() throws Exception
	{
		Playlists fragment = start();
		fragment.loadBtn.performClick();
		app.pause().stop().destroy();
		long end = System.currentTimeMillis() + 1000;
		// Serves as a one-second wait that keeps pumping the looper, so a late page would have
		// been delivered if it were not dropped.
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(30, fragment.listLinkView.size());
	}
	
	@Test
	public void tappingARowOpensItsVideo() throws Exception
	{
		Playlists fragment = start();
		// Position 2 is the third video, whose link in the served data ends in mv03.
		fragment.list.performItemClick(null, 2, 2);
		Intent intent = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.youtube.com/watch?v=mv03", intent.getDataString());
	}
	
	@Test
	public void theHostOpensTheUriOfOnButtonPressed() throws Exception
	{
		Playlists fragment = start();
		// The fragment passes the URI to its host, which must start an ACTION_VIEW activity with
		// it unchanged.
		fragment.onButtonPressed(Uri.parse("http://example.com/news"));
		Intent intent = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/news", intent.getDataString());
	}
	
	@Test
	public void withoutNetworkNothingIsFetched() throws Exception
	{
		offline();
		Playlists fragment = start();
		assertNull(fragment.asyncTask);
		assertNull(fragment.list.getAdapter());
	}
	
	@Test
	public void pausingCancelsTheFetch() throws Exception
	{
		// Pausing straight after setup catches the first fetch still in flight; the task must then
		// end cancelled, with nothing added and no adapter set.
		app = Robolectric.buildActivity(MainActivity.class).setup().pause();
		Playlists fragment = (Playlists)app.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		waitFor(() -> fragment.asyncTask.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(fragment.asyncTask.isCancelled());
		assertTrue(fragment.listLinkView.isEmpty());
		assertNull(fragment.list.getAdapter());
	}
	
	@Test
	public void skippedEntriesAndFailedThumbnailsKeepRowsInStep() throws Exception
	{
		// Offline keeps the fragment idle, so the task built here is fed hand-made entries, and
		// onPostExecute is called directly without a background run.
		offline();
		Playlists fragment = start();
		String thumb = "{url:'http://gdata.youtube.com/vi/x/1.png'}";
		Playlists.MyAsyncTask task = fragment.new MyAsyncTask();
		// Entry 2 has only one thumbnail and entry 3 no title text, so both must be skipped,
		// leaving titles 1, 4 and 5; entry 4's second thumbnail path has no handler on the server,
		// so only that row lacks an image.
		task.entry = new JSONArray("[" + entry("{$t:'1'}", thumb + "," + thumb)
			+ "," + entry("{$t:'2'}", thumb)
			+ "," + entry("{}", thumb + "," + thumb)
			+ "," + entry("{$t:'4'}", thumb + ",{url:'http://gdata.youtube.com/none.png'}")
			+ "," + entry("{$t:'5'}", thumb + "," + thumb) + "]");
		task.onPostExecute(null);
		waitFor(() -> fragment.list.getAdapter() != null);
		
		ListView list = fragment.list;
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("4", text(list, 1, R.id.titleTextView));
		assertTrue(hasThumbnail(list, 0));
		assertFalse(hasThumbnail(list, 1));
		assertTrue(hasThumbnail(list, 2));
	}
	
	static String entry(String title, String thumbnails)
	{
		// Builds one entry shaped like FeedServer's, with fixed views "9" and link "h", in the
		// lenient unquoted JSON that org.json accepts.
		return "{title:" + title + ",media$group:{media$thumbnail:[" + thumbnails + "]},yt$statistics:{viewCount:'9'},link:[{href:'h'}]}";
	}
}
