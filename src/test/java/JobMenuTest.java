/*
 * Checks the in-game menu, the cheat keys, pausing on hideNotify and the music track per state, in
 * one MIDlet that @BeforeAll brings to free roam. The tests run in order and hand state on. The
 * second leaves job 1's offer open, the third accepts it, and the fourth ends in free roam with
 * the game menu closed for the fifth. The tracks read from Game's private musicTrack are 1 in free
 * roam, 3 in job 1, 2 in job 8, 5 after losing, 4 after winning and 0 in the main menu.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Jobs 7 (in-game menu), 12 (cheat code), 13 (pause on losing focus) and 14 (music per state), in free roam and jobs.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobMenuTest {

	/**
	 * Started once for the class, since Phone.start allows one MIDlet per JVM.
	 */
	@BeforeAll
	static void start() {
		Phone.start();
		Phone.freeRoam();
	}


	static Object track() {
		return Phone.field("musicTrack");
	}

	// Stops at giver code, asks for the job and accepts it until it runs.
	static void takeJob(int giver, int mission) {
		// talkUntil answers the offer with FIRE, so the job is accepted; it returns once the job
		// runs with no script active.
		Phone.placeAt(giver, 12);
		Phone.press(Phone.FIRE);
		Phone.talkUntil(() -> Phone.status(mission) == 5 && Game.screenState == 'p' && MissionState.scriptId == -1, 10000);
	}

	@Test
	@Order(1)
	void losingFocusInPlayOpensTheGameMenuAndResumeGoesOn() {
		assertEquals(1, track());
		// hideNotify in play opens game menu 'G'; 400 ms without a tick shows that the game
		// stopped.
		Phone.screen().hideNotify();
		Phone.waitFor(() -> Game.menuState == 'G', 2000);
		int ticks = Game.tickCount;
		Phone.sleep(400);
		assertEquals(ticks, Game.tickCount);
		// Item 39 resumes: the menu closes, play returns and the ticks advance again.
		Phone.choose(39);
		assertEquals(' ', Game.menuState);
		assertEquals('p', Game.screenState);
		Phone.waitFor(() -> Game.tickCount > ticks, 2000);
	}

	@Test
	@Order(2)
	void losingFocusInADialogPausesUntilTheLeftSoftKey() {
		Phone.placeAt(0xD0, 12);
		Phone.press(Phone.FIRE);
		assertEquals('y', Game.screenState);
		// In a question, hideNotify sets paused instead of opening the menu, and 8, which
		// otherwise pages dialogs, does not lift it.
		Phone.screen().hideNotify();
		Phone.waitFor(() -> Game.paused, 2000);
		Phone.press(Canvas.KEY_NUM8);
		assertTrue(Game.paused);
		// The left soft key resumes and leaves the offer open at status 0 for the next test.
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(Game.paused);
		assertEquals('y', Game.screenState);
		assertEquals(0, Phone.status(1));
	}

	@Test
	@Order(3)
	void cheatCodeLosesAndWinsTheJob() {
		// Accepts the offer left open by the test above.
		Phone.talkUntil(() -> Phone.status(1) == 5 && Game.screenState == 'p' && MissionState.scriptId == -1, 10000);
		assertEquals(3, track());
		// Before the cheat is entered, 9 does nothing and the job stays at status 5.
		Phone.press(Canvas.KEY_NUM9);
		assertEquals(5, Phone.status(1));
		// The sequence #, 0, 0, * turns the cheat on.
		for (int key : new int[] { Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR }) {
			Phone.press(key);
		}
		assertTrue(GameScreen.cheatEnabled);
		// With the cheat on, 9 loses the job (status 7).
		Phone.press(Canvas.KEY_NUM9);
		Phone.waitFor(() -> Phone.status(1) == 7, 5000);
		assertEquals(5, track());
		Phone.talkUntil(() -> Game.menuState == 'F', 5000);
		// From failure menu 'F', item 21 starts the job again.
		Phone.choose(21);
		Phone.talkUntil(() -> Phone.status(1) == 5 && Game.screenState == 'p' && MissionState.scriptId == -1, 10000);
		// 7 wins it (status 6); the test then waits for 24 won ticks on screen 'b' before pressing
		// FIRE.
		Phone.press(Canvas.KEY_NUM7);
		Phone.waitFor(() -> Phone.status(1) == 6, 5000);
		assertEquals(4, track());
		Phone.waitFor(() -> Game.screenState == 'b' && Game.wonTicks >= 24, 8000);
		Phone.press(Phone.FIRE);
		Phone.talkUntil(() -> Game.screenState == 'p' && MissionState.scriptId == -1, 10000);
		assertEquals(1, track());
		// Back at giver 0xD0, reward screen 'a' takes two FIRE presses, after which no mission is
		// selected.
		Phone.placeAt(0xD0, 12);
		Phone.press(Phone.FIRE); // the reward
		Phone.talkUntil(() -> Game.screenState == 'a', 5000);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(-1, MissionState.missionId);
	}

	@Test
	@Order(4)
	void gameMenuQuitsTheRunningJob() {
		// Job 8 comes from the giver at 0xD3.
		takeJob(0xD3, 8);
		assertEquals(2, track());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals('G', Game.menuState);
		// Item 43 quits the job through confirmation 'Q', and item 18 confirms; mission 8's status
		// becomes 7.
		Phone.choose(43);
		assertEquals('Q', Game.menuState);
		Phone.choose(18);
		Phone.talkUntil(() -> Game.screenState == 'p' && MissionState.scriptId == -1, 5000);
		assertNull(MissionState.activeMission);
		assertEquals(7, MissionState.missionData[8 * MissionState.recordSize], "quit job not given up");
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals('G', Game.menuState);
		// With no job running, the rebuilt menu lacks item 43; item 39 then closes it.
		for (int[] item : (int[][]) Phone.field("menuItems")) {
			assertTrue(item[0] != 43, "quit job offered without a job");
		}
		Phone.choose(39);
	}

	@Test
	@Order(5)
	void gameMenuGoesBackToTheMainMenu() {
		Phone.press(Phone.RIGHT_SOFT);
		// Item 44 leads to confirmation 'V', and item 45 returns to the main menu, where the track
		// is 0.
		Phone.choose(44);
		assertEquals('V', Game.menuState);
		Phone.choose(45);
		assertEquals('M', Game.menuState);
		assertEquals(0, track());
	}
}
