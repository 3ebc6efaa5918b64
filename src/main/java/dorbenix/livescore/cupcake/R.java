package dorbenix.livescore.cupcake;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int icon = 0x7f020000;

	}

	public static final class id {
		public static final int awayGoals = 0x7f050007;
		public static final int awayTeam = 0x7f050005;
		public static final int country = 0x7f050000;
		public static final int countrylive = 0x7f050001;
		public static final int dummy = 0x7f050002;
		public static final int homeGoals = 0x7f050006;
		public static final int homeTeam = 0x7f050004;
		public static final int league = 0x7f050008;
		public static final int leaguelive = 0x7f050009;
		public static final int time = 0x7f050003;

	}

	public static final class layout {
		public static final int country_row = 0x7f030000;
		public static final int fixture_row = 0x7f030001;
		public static final int league_row = 0x7f030002;
		public static final int list_layout = 0x7f030003;

	}

	public static final class string {
		public static final int app_name = 0x7f040000;
		public static final int awayGoals = 0x7f040007;
		public static final int awayTeam = 0x7f040005;
		public static final int country = 0x7f040008;
		public static final int country_list_title = 0x7f040001;
		public static final int dialog_connecting = 0x7f040011;
		public static final int dialog_downloading = 0x7f040012;
		public static final int dialog_not_modified = 0x7f040014;
		public static final int dialog_parsing = 0x7f040013;
		public static final int dialog_wait = 0x7f040010;
		public static final int exception_file = 0x7f040017;
		public static final int exception_io = 0x7f040016;
		public static final int exception_malformedurl = 0x7f040015;
		public static final int fixture_list_title = 0x7f040003;
		public static final int homeGoals = 0x7f040006;
		public static final int homeTeam = 0x7f040004;
		public static final int league = 0x7f040009;
		public static final int league_list_title = 0x7f040002;
		public static final int menu_about = 0x7f04000f;
		public static final int menu_disable_auto_update = 0x7f04000c;
		public static final int menu_enable_auto_update = 0x7f04000b;
		public static final int menu_preferences = 0x7f04000e;
		public static final int menu_update_now = 0x7f04000a;
		public static final int menu_update_settings = 0x7f04000d;

	}
}
