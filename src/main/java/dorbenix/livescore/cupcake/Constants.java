/*
 * Holds shared constants: the message codes posted to the list screen's handler, the feed address,
 * the one-minute auto update delay and the keys that tie each row map to its list columns.
 */
package dorbenix.livescore.cupcake;

public final class Constants {
	/**
	 * Each code from 1 to 7 is distinct and matched by its own case in the list screen's handler
	 * switch.
	 */
	public static final int MSG_AUTO_UPDATE = 7;
	public static final int MSG_DATE = 6;
	public static final int MSG_NOT_MODIFIED = 5;
	public static final int MSG_DATA_READY = 4;
	public static final int MSG_PARSING = 3;
	public static final int MSG_DOWNLOADING = 2;
	public static final int MSG_CONNECTING = 1;
	public static final long ONE_MINUTE = 60000L;
	public static final String URL = "http://goalserve.com/rss";
	public static final String COUNTRY = "country";
	public static final String LEAGUE = "league";
	public static final String TIME = "time";
	public static final String HOME_TEAM = "homeTeam";
	public static final String HOME_GOALS = "homeGoals";
	public static final String AWAY_TEAM = "awayTeam";
	public static final String AWAY_GOALS = "awayGoals";
	public static final String LIVE = "live";
	public static final String LIVE_TEXT = "Live";
	public static final String DASH_SPLITTER = " - ";
	public static final String COLON = ":";
	public static final String SPACE = " ";
	public static final String FIXTURES = "fixtures";

	private Constants() {
		
	}

}
