/*
 * Drives MainList under Robolectric through startup, navigation, the menu, refreshes, recreation
 * and failures, and checks the rows on screen and the titles of the wait dialog. Each test writes
 * its own temporary RSS file, which FeedServer serves on a free loopback port. Because the server
 * reads the file on every request, serve can change what the next fetch gets. awaitFetch pumps the
 * main looper by hand while the fetch thread runs, so every step that starts a fetch must be
 * followed by it before rows are checked.
 */
package dorbenix.livescore.cupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import feed.FeedServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs MainList against feeds served by the feed replacement in stubs/, reached through the JVM's
 * proxy setting as Constants.URL names another host.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {

	/**
	 * Written as the channel's pubDate; items carry "later" instead, so the window title check
	 * shows that the channel's date is the one used.
	 */
	static final String DATE = "Sat, 12 Dec 2026 16:05:00 GMT";
	// MainList numbers its menu items from 1.
	static final int MENU_UPDATE_NOW = 1;
	/**
	 * This item toggles; its title switches between the enable and disable strings.
	 */
	static final int MENU_AUTO_UPDATE = 2;

	private Path feed;
	private HttpServer server;
	/**
	 * Collects the dialog titles of every fetch in a test, so checks after the first fetch use
	 * contains rather than equality.
	 */
	private final List<CharSequence> dialogTitles = new ArrayList<CharSequence>();

	@Before
	public void startServer() throws Exception {
		feed = Files.createTempFile("feed", ".rss");
		// A country or league is live when any of its fixtures is, not only its first.
		serve("England: Premier League - 15:00 Arsenal 2 - 1 Chelsea",
				"England: Championship - 15:00 Stoke City 1 - 0 Burnley",
				"England: Championship - Live Leeds United 0 - 0 Hull City",
				"Spain: La Liga - 14:00 Real Madrid 3 - 0 Sevilla");
		// Port 0 lets the system pick a free port; the real one is read back for the proxy
		// setting.
		server = FeedServer.start(feed, 0);
		// These JVM-wide properties route the app's plain HTTP requests to the local server,
		// whatever host Constants.URL names; each test's setup sets the port again.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() throws Exception {
		server.stop(0);
		Files.delete(feed);
	}

	private void serve(String... titles) throws Exception {
		// Titles are appended as raw text, so they must not hold XML special characters.
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel>\n<title>Scores</title>\n<pubDate>")
				.append(DATE).append("</pubDate>\n");
		for (String title : titles) {
			rss.append("<item><title>").append(title).append("</title><pubDate>later</pubDate></item>\n");
		}
		// Files.write truncates first, so the file holds only the new titles.
		Files.write(feed, rss.append("</channel></rss>\n").toString().getBytes("UTF-8"));
	}

	/**
	 * Runs the UI thread's messages one at a time, noting each new title of the wait dialog, until
	 * the dialog has shown and closed again.
	 */
	private static void awaitFetch(MainList activity, List<CharSequence> titles) throws InterruptedException {
		// Wall-clock limit of 20 seconds, so a fetch that never finishes fails the assertion
		// instead of hanging the run.
		long end = System.currentTimeMillis() + 20000;
		boolean shown = false;
		while (!(shown && !activity.dialog.isShowing()) && System.currentTimeMillis() < end) {
			// Latched, because the loop must see the dialog open before a closed dialog can mean
			// the fetch is done.
			shown |= activity.dialog.isShowing();
			CharSequence title = shadowOf(activity.dialog).getTitle();
			// Only a change of title is recorded, so repeated polls collapse; "dialog_wait"
			// followed by connecting, downloading and parsing gives four entries.
			if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(title)) {
				titles.add(title);
			}
			// While idle, the worker thread hasn't posted yet, so the loop sleeps briefly.
			// Otherwise it runs exactly one task, so no title set between two tasks is missed.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		assertFalse("wait dialog still open or never shown", activity.dialog.isShowing() || !shown);
	}

	/**
	 * The texts of each row that the list shows, a row's joined by spaces.
	 */
	static List<String> rows(MainList activity) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = activity.getListAdapter();
		// Gives an empty list while no adapter is set.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			StringBuilder row = new StringBuilder();
			texts(adapter.getView(i, null, activity.getListView()), row);
			rows.add(row.toString().trim());
		}
		return rows;
	}

	/**
	 * Depth-first, so a fixture row reads in view order ("15:00 Arsenal Chelsea 2 1"), not in
	 * title order; the caller trims the trailing space.
	 */
	private static void texts(View view, StringBuilder row) {
		if (view instanceof TextView) {
			row.append(((TextView) view).getText()).append(' ');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), row);
			}
		}
	}

	/**
	 * Creation starts the fetch, which is awaited before the rest of the start runs the UI
	 * thread's messages itself.
	 */
	static ActivityController<MainList> start(Bundle saved, List<CharSequence> titles) throws InterruptedException {
		// Only create runs here; the fetch is awaited before start, restore and resume, as the
		// method's comment says.
		ActivityController<MainList> controller = Robolectric.buildActivity(MainList.class).create(saved);
		awaitFetch(controller.get(), titles);
		controller.start();
		// Restoring falls between start and postCreate, the order Android uses, and only for a
		// recreated activity.
		if (saved != null) {
			controller.restoreInstanceState(saved);
		}
		return controller.postCreate(saved).resume().visible();
	}

	private MainList start() throws InterruptedException {
		return start(null, dialogTitles).get();
	}

	private void tap(MainList activity, int position) {
		ListView list = activity.getListView();
		// No view is passed; the position and the adapter's id are enough for the item-click
		// listener.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	private void menu(MainList activity, int id) {
		Window window = activity.getWindow();
		// Opening the panel makes the activity build its options menu, which the action then looks
		// the id up in.
		window.openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	private void back(MainList activity) {
		// A full press, down and then up, since back handling may act on either event.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private CharSequence string(MainList activity, int id) {
		return activity.getResources().getString(id);
	}

	@Test
	public void startShowsTheWaitDialogThenEachCountryOnceWithItsLiveMarker() throws Exception {
		MainList activity = start();
		assertEquals(Arrays.asList(string(activity, R.string.dialog_wait), string(activity, R.string.dialog_connecting),
				string(activity, R.string.dialog_downloading), string(activity, R.string.dialog_parsing)), dialogTitles);
		// England shows once and is live although only its second league holds a live fixture;
		// countries follow the feed's order.
		assertEquals(Arrays.asList("England Live", "Spain"), rows(activity));
	}

	@Test
	public void windowTitleShowsTheChannelDate() throws Exception {
		MainList activity = start();
		assertEquals(string(activity, R.string.app_name) + " : " + DATE, activity.getTitle().toString());
	}

	@Test
	public void tappingACountryThenALeagueListsItsFixtures() throws Exception {
		MainList activity = start();
		tap(activity, 0);
		// Championship is live through its second fixture, not its first.
		assertEquals(Arrays.asList("Premier League", "Championship Live"), rows(activity));
		tap(activity, 0);
		assertEquals(Arrays.asList("15:00 Arsenal Chelsea 2 1"), rows(activity));
	}

	@Test
	public void backClimbsALevelAndLeavesFromTheCountries() throws Exception {
		MainList activity = start();
		// Spain is at position 1; tapping La Liga opens its fixtures, so the two backs climb from
		// fixtures to leagues and then to countries.
		tap(activity, 1);
		tap(activity, 0);
		back(activity);
		assertEquals(Arrays.asList("La Liga"), rows(activity));
		back(activity);
		assertEquals(Arrays.asList("England Live", "Spain"), rows(activity));
		assertFalse(activity.isFinishing());
		back(activity);
		// Only a back on the country level finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void updateNowRedrawsTheLevelOnShow() throws Exception {
		MainList activity = start();
		tap(activity, 1);
		tap(activity, 0);
		serve("Spain: La Liga - Live Real Madrid 3 - 1 Sevilla");
		menu(activity, MENU_UPDATE_NOW);
		// The dialog is already showing before the looper runs, so awaitFetch sees it at once.
		assertTrue(activity.dialog.isShowing());
		awaitFetch(activity, dialogTitles);
		// The view stays on La Liga's fixtures, now drawn from the new feed.
		assertEquals(Arrays.asList("Live Real Madrid Sevilla 3 1"), rows(activity));
	}

	@Test
	public void autoUpdateFetchesAtOnceThenEachMinuteUntilDisabledOrDestroyed() throws Exception {
		ActivityController<MainList> controller = start(null, dialogTitles);
		MainList activity = controller.get();
		// Enabling is expected to fetch at once, which awaitFetch below waits for.
		menu(activity, MENU_AUTO_UPDATE);
		CharSequence itemTitle = shadowOf(activity).getOptionsMenu().findItem(MENU_AUTO_UPDATE).getTitle();
		assertEquals(string(activity, R.string.menu_disable_auto_update), itemTitle);
		awaitFetch(activity, dialogTitles);

		serve("Spain: La Liga - Live Real Madrid 3 - 1 Sevilla");
		// Moving the clock one minute makes the repeat due; the changed feed then marks Spain
		// live.
		ShadowSystemClock.advanceBy(Duration.ofMillis(Constants.ONE_MINUTE));
		awaitFetch(activity, dialogTitles);
		assertEquals(Arrays.asList("Spain Live"), rows(activity));

		menu(activity, MENU_AUTO_UPDATE);
		itemTitle = shadowOf(activity).getOptionsMenu().findItem(MENU_AUTO_UPDATE).getTitle();
		assertEquals(string(activity, R.string.menu_enable_auto_update), itemTitle);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.ONE_MINUTE));
		assertFalse(activity.dialog.isShowing());
		// A zero next-task time means nothing is queued, so disabling cancelled the repeat.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		menu(activity, MENU_AUTO_UPDATE);
		awaitFetch(activity, dialogTitles);
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.ONE_MINUTE));
		// Destroying must also leave no repeat queued.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void anUnchangedFeedShowsNotModifiedAndKeepsTheList() throws Exception {
		MainList activity = start();
		// The first fetch can't be unmodified, as the last titles start out null.
		assertFalse(dialogTitles.contains(string(activity, R.string.dialog_not_modified)));
		menu(activity, MENU_UPDATE_NOW);
		awaitFetch(activity, dialogTitles);
		// The same file is served again, so the titles match and the list stays as it was.
		assertTrue(dialogTitles.contains(string(activity, R.string.dialog_not_modified)));
		assertEquals(Arrays.asList("England Live", "Spain"), rows(activity));
	}

	@Test
	public void recreationBringsBackTheLevelAfterTheNewFetch() throws Exception {
		ActivityController<MainList> controller = start(null, dialogTitles);
		tap(controller.get(), 0);
		// Opens England and then Championship, at position 1.
		tap(controller.get(), 1);
		serve("England: Championship - 15:00 Stoke City 1 - 0 Burnley",
				"England: Championship - Live Leeds United 1 - 0 Hull City");
		Bundle saved = new Bundle();
		controller.pause().saveInstanceState(saved).stop().destroy();
		MainList activity = start(saved, dialogTitles).get();
		// The restored level shows the feed fetched after recreation, not the one before.
		assertEquals(Arrays.asList("15:00 Stoke City Burnley 1 0", "Live Leeds United Hull City 1 0"), rows(activity));
		back(activity);
		// Back from the restored level lands on the new England leagues, which now hold only
		// Championship.
		assertEquals(Arrays.asList("Championship Live"), rows(activity));
	}

	@Test
	public void aParsedFeedIsWrittenToExternalStorage() throws Exception {
		start();
		// Exactly one dump named livescore-rss_<digits>.xml is expected after a single fetch.
		File[] dumps = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("livescore-rss_\\d+\\.xml"));
		assertEquals(1, dumps.length);
		// The dump must match the served feed with its newlines removed, not byte for byte.
		String rss = new String(Files.readAllBytes(feed), "UTF-8").replace("\n", "");
		assertEquals(rss, new String(Files.readAllBytes(dumps[0].toPath()), "UTF-8"));
	}

	@Test
	public void aFailedDownloadClosesTheDialogOnAnEmptyList() throws Exception {
		// With the server down the fetch fails, yet awaitFetch requires the dialog to close, and
		// no rows remain.
		server.stop(0);
		MainList activity = start();
		assertEquals(0, rows(activity).size());
	}

	@Test
	public void titlesNotOfTheFormAreLeftOut() throws Exception {
		// In turn: no colon, away goals with no team, no away part, and a home part with no time
		// and team; only Italy is kept.
		serve("England Premier League - Live Arsenal 2 - 1 Chelsea",
				"Spain: La Liga - 14:00 Real Madrid 3 - 0",
				"Spain: La Liga - 14:00 Real Madrid 3",
				"Spain: La Liga - Postponed - 0 Sevilla",
				"Italy: Serie A - 20:45 AC Milan 1 - 1 Inter");
		MainList activity = start();
		assertEquals(Arrays.asList("Italy"), rows(activity));
		tap(activity, 0);
		tap(activity, 0);
		assertEquals(Arrays.asList("20:45 AC Milan Inter 1 1"), rows(activity));
	}
}
