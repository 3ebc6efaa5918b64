/*
 * Turns the feed's item titles into fixtures grouped by country and then league, and gives the
 * list screens one row per entry at each level. refreshData fetches on a new thread and posts
 * progress to the handler. readTitles compares the titles with those of the last fetch, so an
 * unchanged feed keeps the current map and sends MSG_NOT_MODIFIED instead. The getters read
 * whichever map is current and build new row lists on every call, with row deciding each country's
 * or league's live marker from its fixtures.
 */
package dorbenix.livescore.cupcake;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the feed's fixtures by country, then league, in the feed's order. refreshData builds the
 * new data on a background thread and hands it over whole before MSG_DATA_READY, so the lists are
 * read on the UI thread from one consistent copy.
 */
public class Fixtures {

	private final Handler handler;
	/**
	 * Null until the first read, so the first fetch never counts as unchanged; it is replaced only
	 * when the titles differ.
	 */
	private List<String> lastTitles = null;
	/**
	 * Volatile so a map assigned on the worker thread is seen by readers on other threads; it
	 * starts empty, so the getters give empty lists before the first fetch.
	 */
	private volatile Map<String, Map<String, List<Map<String, String>>>> data = new LinkedHashMap<String, Map<String, List<Map<String, String>>>>();

	public Fixtures(Handler handler) {
		this.handler = handler;
	}

	public void refreshData() {
		new Thread() {
			public void run() {
				handler.sendEmptyMessage(Constants.MSG_CONNECTING);
				handler.sendEmptyMessage(Constants.MSG_DOWNLOADING);
				try {
					// An unchanged feed throws before this assignment, so data keeps the previous
					// map.
					data = parseTitles(readTitles());
				} catch (UnmodifiedException ue) {
					handler.sendEmptyMessage(Constants.MSG_NOT_MODIFIED);
				}
				// Sent either way, as it closes the wait dialog.
				handler.sendEmptyMessage(Constants.MSG_DATA_READY);
			}
		}.start();
	}

	/**
	 * Titles equal to those of the last refresh leave the data as it was.
	 */
	private List<String> readTitles() throws UnmodifiedException {
		List<String> titles = new RSSParser(handler).parseRSS();
		// List.equals compares element by element in order, so the same titles reordered still
		// count as a change.
		if (titles.equals(lastTitles)) {
			throw new UnmodifiedException();
		}
		lastTitles = titles;
		return titles;
	}

	/**
	 * A title reads "<country>: <league> - <time> <home team> <home goals> - <away goals> <away team>".
	 * One not of that form is left out.
	 */
	private Map<String, Map<String, List<Map<String, String>>>> parseTitles(List<String> titles) {
		Map<String, Map<String, List<Map<String, String>>>> countries = new LinkedHashMap<String, Map<String, List<Map<String, String>>>>();
		for (String title : titles) {
			// The first colon ends the country, so any later colon stays in the league or team
			// text.
			int colon = title.indexOf(Constants.COLON);
			if (colon == -1) {
				continue;
			}
			// The rest must split into exactly three parts: league, "<time> <home team> <home
			// goals>" and "<away goals> <away team>". A title with no score separator, such as
			// "Spain: La Liga - 14:00 Real Madrid 3", gives two parts and is skipped.
			String[] parts = title.substring(colon + 1).split(Constants.DASH_SPLITTER);
			if (parts.length != 3) {
				continue;
			}
			String home = parts[1].trim();
			String away = parts[2].trim();
			// The time ends at the first space and the home goals start after the last space, so a
			// team of several words sits between them: "15:00 Arsenal 2" gives 5 and 13, which
			// yields "15:00", "Arsenal" and "2".
			int timeEnd = home.indexOf(Constants.SPACE);
			int homeGoalsStart = home.lastIndexOf(Constants.SPACE);
			int awayGoalsEnd = away.indexOf(Constants.SPACE);
			// Equal indexes mean the home part has at most one space ("Postponed" gives -1 for
			// both), which leaves no team name. An away part with no space, such as "0", has no
			// team. Goals are not checked to be numbers.
			if (timeEnd == homeGoalsStart || awayGoalsEnd == -1) {
				continue;
			}
			Map<String, String> fixture = new HashMap<String, String>();
			fixture.put(Constants.TIME, home.substring(0, timeEnd));
			fixture.put(Constants.HOME_TEAM, home.substring(timeEnd + 1, homeGoalsStart));
			fixture.put(Constants.HOME_GOALS, home.substring(homeGoalsStart + 1));
			fixture.put(Constants.AWAY_GOALS, away.substring(0, awayGoalsEnd));
			fixture.put(Constants.AWAY_TEAM, away.substring(awayGoalsEnd + 1));

			// Countries and leagues keep the order they first appear in. A league met again later
			// in the feed has its fixtures appended to the earlier entry.
			String country = title.substring(0, colon).trim();
			String league = parts[0].trim();
			if (!countries.containsKey(country)) {
				countries.put(country, new LinkedHashMap<String, List<Map<String, String>>>());
			}
			Map<String, List<Map<String, String>>> leagues = countries.get(country);
			if (!leagues.containsKey(league)) {
				leagues.put(league, new ArrayList<Map<String, String>>());
			}
			leagues.get(league).add(fixture);
		}
		return countries;
	}

	public List<Map<String, String>> getCountries() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// data is read once per call, so a refresh that lands mid-call can't mix two maps;
		// getLeagues and getFixtures do the same.
		for (Map.Entry<String, Map<String, List<Map<String, String>>>> country : data.entrySet()) {
			// All of a country's leagues are joined only to decide its live marker; the row itself
			// holds just the name and LIVE.
			List<Map<String, String>> fixtures = new ArrayList<Map<String, String>>();
			for (List<Map<String, String>> league : country.getValue().values()) {
				fixtures.addAll(league);
			}
			list.add(row(Constants.COUNTRY, country.getKey(), fixtures));
		}
		return list;
	}

	/**
	 * A country that the data doesn't hold, such as one named by a restored state, has no leagues.
	 */
	public List<Map<String, String>> getLeagues(String country) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, List<Map<String, String>>> leagues = data.get(country);
		if (leagues != null) {
			for (Map.Entry<String, List<Map<String, String>>> league : leagues.entrySet()) {
				list.add(row(Constants.LEAGUE, league.getKey(), league.getValue()));
			}
		}
		return list;
	}

	public List<Map<String, String>> getFixtures(String country, String league) {
		Map<String, List<Map<String, String>>> leagues = data.get(country);
		List<Map<String, String>> fixtures = leagues == null ? null : leagues.get(league);
		// A known league gives the very list held in data. An unknown country or league gives a
		// new empty list, never null.
		return fixtures == null ? new ArrayList<Map<String, String>>() : fixtures;
	}

	/**
	 * A country or league row is marked live when any of its fixtures is.
	 */
	private Map<String, String> row(String key, String name, List<Map<String, String>> fixtures) {
		Map<String, String> row = new HashMap<String, String>();
		row.put(key, name);
		// Every row gets the LIVE key, left empty unless some fixture's TIME equals LIVE_TEXT.
		row.put(Constants.LIVE, "");
		for (Map<String, String> fixture : fixtures) {
			if (Constants.LIVE_TEXT.equals(fixture.get(Constants.TIME))) {
				row.put(Constants.LIVE, Constants.LIVE_TEXT);
			}
		}
		return row;
	}
}
