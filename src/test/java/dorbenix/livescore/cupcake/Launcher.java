/*
 * Launches MainList through MainListTest's start with no saved state, so it is created, awaits its
 * first fetch and is resumed as on a fresh launch, then prints what shows.
 */
package dorbenix.livescore.cupcake;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainList under Robolectric, waits for its first fetch and prints the window title and
 * the rows on screen. The name keeps it out of the normal test run: run it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		MainList activity = MainListTest.start(null, new ArrayList<CharSequence>()).get();
		System.out.println(activity.getTitle());
		for (String row : MainListTest.rows(activity)) {
			System.out.println(row);
		}
	}
}
