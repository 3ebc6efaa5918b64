/*
 * Shows the feed as a three-level list of countries, then one country's leagues, then one league's
 * fixtures, with state holding the level and country and league holding the choices. Each refresh
 * shows a wait dialog and asks fixtures to reload, and codes come back as messages on
 * UpdateHandler, which retitles the dialog and, on data ready, dismisses it and refills the list
 * for the current level. Clicks go down a level and the back key goes up one. The auto update menu
 * item starts or stops a self-reposting one-minute message.
 */
package dorbenix.livescore.cupcake;

import android.app.Dialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class MainList extends ListActivity {

	final String TAG = getClass().getSimpleName();
	private static final String STATE = "STATE";
	/**
	 * menuId is static, so the ids come out of class initialization in order: MENU_UPDATE_NOW
	 * takes 1, then the pre-increment makes menuId 2 for MENU_AUTO_UPDATE.
	 */
	private static int menuId = 1;
	private static final int MENU_UPDATE_NOW = menuId;
	private static final int MENU_AUTO_UPDATE = ++menuId;
	private final int SHOW_COUNTRIES = 0;
	private final int SHOW_LEAGUES = 1;
	private final int SHOW_FIXTURES = 2;
	private int state = SHOW_COUNTRIES;
	private String country;
	private String league;
	private MenuItem autoUpdateMenuItem;
	private boolean autoUpdateEnabled = false;
	/**
	 * Built with the activity, so its messages run on the thread that created the activity.
	 */
	private Handler handler = new UpdateHandler();
	/**
	 * Field initializers run in textual order, so handler already exists when passed here; with
	 * the two lines swapped this would receive null.
	 */
	private Fixtures fixtures = new Fixtures(handler);
	Dialog dialog;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupDialog();
		// With no saved bundle the screen starts at countries; otherwise the level and both
		// choices come back under the keys written in onSaveInstanceState.
		if (savedInstanceState == null) {
			state = SHOW_COUNTRIES;
		} else {
			country = savedInstanceState.getString(Constants.COUNTRY);
			league = savedInstanceState.getString(Constants.LEAGUE);
			state = savedInstanceState.getInt(STATE);
		}
		setContentView(R.layout.list_layout);
		getRSSData();
	}

	private void setupDialog() {
		dialog = new Dialog(this);
		dialog.setTitle(R.string.dialog_wait);
	}

	private void getCountries() {
		populateView(fixtures.getCountries());
	}

	private void getLeagues() {
		populateView(fixtures.getLeagues(country));
	}

	private void getFixtures() {
		populateView(fixtures.getFixtures(country, league));
	}

	private void getRSSData() {
		dialog.setTitle(R.string.dialog_wait);
		dialog.show();
		fixtures.refreshData();
	}

	/**
	 * Each key in from is copied into the view id at the same index of the parallel array, so a
	 * row's country value lands in R.id.country and its live value in R.id.countrylive. If state
	 * is none of the three levels, no adapter is set.
	 */
	void populateView(List<Map<String, String>> data) {
		SimpleAdapter sa;
		if (state == SHOW_COUNTRIES) {
			String[] from = { Constants.COUNTRY, Constants.LIVE };
			sa = new SimpleAdapter(this, data, R.layout.country_row, from, new int[] { R.id.country,
																				R.id.countrylive });
			setListAdapter(sa);
		} else if (state == SHOW_LEAGUES) {
			String[] from = { Constants.LEAGUE, Constants.LIVE };
			sa = new SimpleAdapter(this, data, R.layout.league_row, from, new int[] { R.id.league,
																				R.id.leaguelive });
			setListAdapter(sa);
		} else if (state == SHOW_FIXTURES) {
			String[] from = { Constants.TIME, Constants.HOME_TEAM, Constants.HOME_GOALS, Constants.AWAY_TEAM,
								Constants.AWAY_GOALS };
			sa = new SimpleAdapter(this, data, R.layout.fixture_row, from, new int[] { R.id.time, R.id.homeTeam,
																   R.id.homeGoals, R.id.awayTeam, R.id.awayGoals });
			setListAdapter(sa);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_UPDATE_NOW, 0, R.string.menu_update_now);
		autoUpdateMenuItem = menu.add(0, MENU_AUTO_UPDATE, 0, R.string.menu_enable_auto_update);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == MENU_UPDATE_NOW) {
			getRSSData();
			return true;
		} else if (item.getItemId() == MENU_AUTO_UPDATE) {
			// Disabling clears the flag and drops the pending delayed message, which ends the loop.
			if (autoUpdateEnabled) {
				autoUpdateEnabled = false;
				handler.removeMessages(Constants.MSG_AUTO_UPDATE);
				autoUpdateMenuItem.setTitle(R.string.menu_enable_auto_update);
			} else {
				autoUpdateEnabled = true;
				// The first tick goes out at once, so enabling refreshes straight away and the
				// handler schedules every later one.
				handler.sendEmptyMessage(Constants.MSG_AUTO_UPDATE);
				autoUpdateMenuItem.setTitle(R.string.menu_disable_auto_update);
			}
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (state == SHOW_COUNTRIES) {
			// Rows are the maps handed to the adapter, so the clicked row's country entry gives
			// the choice; a click at the fixture level changes nothing.
			country = ((Map<String, String>) getListView().getItemAtPosition(position)).get(Constants.COUNTRY);
			state = SHOW_LEAGUES;
			getLeagues();
		} else if (state == SHOW_LEAGUES) {
			league = ((Map<String, String>) getListView().getItemAtPosition(position)).get(Constants.LEAGUE);
			state = SHOW_FIXTURES;
			getFixtures();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs one level and consumes the key; at the country level it falls through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (state == SHOW_FIXTURES) {
				state = SHOW_LEAGUES;
				getLeagues();
				return true;
			} else if (state == SHOW_LEAGUES) {
				state = SHOW_COUNTRIES;
				getCountries();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause called");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The auto update loop ends with its window, as a recreated activity starts with it off.
		handler.removeMessages(Constants.MSG_AUTO_UPDATE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(Constants.COUNTRY, country);
		outState.putString(Constants.LEAGUE, league);
		outState.putInt(STATE, state);
		Log.d(TAG, "onSaveInstanceState called");
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		country = inState.getString(Constants.COUNTRY);
		league = inState.getString(Constants.LEAGUE);
		state = inState.getInt(STATE);
		Log.d(TAG, "onRestoreInstanceState called");
	}

	class UpdateHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.MSG_CONNECTING:
				dialog.setTitle(R.string.dialog_connecting);
				return;
			case Constants.MSG_DOWNLOADING:
				dialog.setTitle(R.string.dialog_downloading);
				return;
			case Constants.MSG_PARSING:
				dialog.setTitle(R.string.dialog_parsing);
				return;
			case Constants.MSG_DATA_READY:
				// Redrawing whichever level is showing lets a refresh keep the user's place in the
				// drill-down.
				dialog.dismiss();
				switch (state) {
				case SHOW_COUNTRIES:
					getCountries();
					break;
				case SHOW_LEAGUES:
					getLeagues();
					break;
				case SHOW_FIXTURES:
					getFixtures();
					break;
				}
				return;
			case Constants.MSG_NOT_MODIFIED:
				dialog.setTitle(R.string.dialog_not_modified);
				return;
			case Constants.MSG_DATE:
				// msg.obj is the date text posted by the parser, so the title reads as the app
				// name, then " : ", then that date.
				setTitle(getResources().getString(R.string.app_name) + " : " + msg.obj);
				return;
			case Constants.MSG_AUTO_UPDATE:
				if (autoUpdateEnabled) {
					// Each tick posts the next one a minute ahead before refreshing, so the loop
					// runs until the flag is cleared or the pending message is removed.
					handler.sendEmptyMessageDelayed(Constants.MSG_AUTO_UPDATE, Constants.ONE_MINUTE);
					getRSSData();
				}
				return;
			}
			super.handleMessage(msg);
		}
	}
}
