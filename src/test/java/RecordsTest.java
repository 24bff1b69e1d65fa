/*
 * Drives the game through the simulated phone to check the records menu after a win, then the
 * statistics reset. The setup plays job 1 to its win and leaves the game in the main menu. Both
 * tests then act on the same static game state, so their Order matters: the replay test must end
 * back in menu state 'M', where the reset test starts.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Jobs 2 (records, statistics reset) and 10 (replay from the records menu), after job 1 is won.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RecordsTest {

	@BeforeAll
	static void start() {
		Phone.start();
		Phone.freeRoam();
		Phone.winJob(0xD0, 1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(44);
		Phone.choose(45);
	}

	@Test
	@Order(1)
	void recordsReplayAPlayedJob() {
		assertEquals('M', Game.menuState);
		Phone.choose(9);
		assertEquals('U', Game.menuState);
		Phone.choose(29); // Max's jobs: 1, 4, 6, ...
		assertEquals('X', Game.menuState);
		int[][] rows = (int[][]) Phone.field("menuItems");
		assertEquals(48, rows[1][0]);
		assertTrue(rows[1][1] < 0, "job 1 shows its points");
		assertEquals(35, rows[2][0]); // job 4 not played
		Phone.choose(48);
		// Record n starts at missionData[n * recordSize], so this index is the first byte of
		// mission 1's record. The wait ends once the replay is under way and no script runs.
		Phone.talkUntil(() -> MissionState.missionId == 1 && MissionState.missionData[MissionState.recordSize] == 5
				&& Game.screenState == 'p' && MissionState.scriptId == -1, 10000);
		assertEquals(6, MissionState.returnSlot);
		Phone.press(Canvas.KEY_NUM7);
		// FIRE is pressed only once the won screen 'b' has run at least 24 ticks.
		Phone.waitFor(() -> Game.screenState == 'b' && Game.wonTicks >= 24, 8000);
		Phone.press(Phone.FIRE);
		assertEquals('a', Game.screenState);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals('M', Game.menuState);
	}

	@Test
	@Order(2)
	void statisticsResetClearsThePoints() {
		Phone.choose(10);
		Phone.press(Canvas.KEY_NUM0);
		assertEquals('H', Game.menuState);
		Phone.choose(25);
		assertEquals('h', Game.screenState);
		assertArrayEquals(new byte[] { 4, 0, 0 }, ((byte[][]) Phone.field("carStats"))[1]); // played, no points
		assertEquals(0, Game.readRecords(3).length);
		Phone.press(Phone.FIRE);
		assertEquals('M', Game.menuState);
	}
}
