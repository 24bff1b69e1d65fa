import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

// Test helper: runs the MIDlet in MicroEmulator's headless host and presses keys on the game's Canvas.
final class Phone {

	/**
	 * Negative codes for the game and soft keys; digits, # and * use their character codes.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -21, RIGHT_SOFT = -22;

	// Starts the game (one MIDlet per test JVM) and answers its first question: sound off.
	static void start() {
		// The system class loader makes the MIDlet's classes the same ones these tests read
		// statically.
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/cars.jad", "--device", "cars/device.xml", "Main" });
		waitFor(() -> GameScreen.screenWidth != 0, 30000); // Game's static boxes read the screen size: touch Game only after GameScreen.run set it
		waitFor(() -> Game.menuState == 'S', 30000);
		// Right soft answers no to the sound question.
		press(RIGHT_SOFT);
		waitFor(() -> Game.menuState == 'M', 5000);
	}

	static GameScreen screen() {
		return (GameScreen) Display.getDisplay(Main.instance).getCurrent();
	}

	static void press(int key) {
		hold(key, 300);
	}

	/**
	 * Held for the given time, then 150 ms idle so back-to-back presses stay separate.
	 */
	static void hold(int key, long millis) {
		screen().keyPressed(key);
		sleep(millis);
		screen().keyReleased(key);
		sleep(150);
	}

	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// The message carries both states to show where the game stopped.
				fail("timed out: screen " + Game.screenState + ", menu " + Game.menuState);
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	// Waits like waitFor, meanwhile paging through dialogs with 8 and answering questions with fire.
	static void talkUntil(BooleanSupplier condition, long millis) {
		waitFor(() -> {
			if (condition.getAsBoolean()) {
				return true;
			}
			// Only when no menu is open: 8 pages a dialog, and a question still showing is
			// answered yes with fire.
			if (Game.menuState == ' ' && (Game.screenState == 'd' || Game.screenState == 'y')) {
				press(javax.microedition.lcdui.Canvas.KEY_NUM8);
				if (Game.screenState == 'y') {
					press(FIRE);
				}
			}
			return false;
		}, millis);
	}

	// Puts the player's car on point code of the current map (GameMap.placeActor), facing angle (0 east, 12 north),
	// and gives the game a few ticks to hand the car back to the keys.
	static void placeAt(int code, int angle) {
		Game.getMapView().placeActor(Game.mapView, (byte) code, angle);
		sleep(200);
	}

	// From the main menu: new game, then the tutorial the quick way (the car is put on each flag and checkpoint);
	// ends in free roam on map 0.
	static void freeRoam() {
		press(FIRE);
		talkUntil(() -> MissionState.missionData[0] == 4 && MissionState.scriptId == -1 && Game.screenState == 'p', 20000);
		// Status 4 is the flag part of the tutorial; the loop ends early once it moves on.
		for (int p = 2; p <= 6 && MissionState.missionData[0] == 4; p++) { // the flag steps through points 2..6
			sleep(300);
			// Fails if the flag has moved on before the car reached it.
			assertEquals(p, flag().frameOrder[0], "the flag has left point " + p + " before the car came");
			placeAt(p, 12);
			sleep(100);
			talkUntil(() -> MissionState.scriptId == -1 && Game.screenState == 'p', 10000);
		}
		// Pairs of (point code, angle).
		int[] checkpoints = { 8, 12, 13, 0, 21, 36, 29, 24 };
		waitFor(() -> {
			for (int i = 0; i < checkpoints.length && MissionState.missionData[0] == 5; i += 2) {
				placeAt(checkpoints[i], checkpoints[i + 1]);
			}
			return MissionState.missionData[0] != 5;
		}, 20000);
		talkUntil(() -> MissionState.activeMission == null && MissionState.scriptId == -1 && Game.screenState == 'p', 20000);
	}

	// The tutorial's flag: the mission sprite of category 3; frameOrder[0] is the point it stands on.
	static Sprite flag() {
		try {
			java.lang.reflect.Field f = MissionState.class.getDeclaredField("triggers");
			f.setAccessible(true);
			for (Sprite sprite : (Sprite[]) f.get(MissionState.activeMission)) {
				if (sprite.getCategory() == 3) {
					return sprite;
				}
			}
			return null;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	// Reads a static field that Game keeps private (menu rows, cursor, music track, ...).
	static Object field(String name) {
		try {
			java.lang.reflect.Field f = Game.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	// In the open menu: moves the cursor down to the row of item id, then selects it with the left soft key.
	static void choose(int id) {
		// At most 40 moves, then fails if the item is still not under the cursor.
		for (int i = 0; i < 40 && ((int[][]) field("menuItems"))[(Integer) field("cursorRow")][0] != id; i++) {
			press(DOWN);
		}
		if (((int[][]) field("menuItems"))[(Integer) field("cursorRow")][0] != id) {
			fail("no item " + id + " in menu " + Game.menuState);
		}
		press(LEFT_SOFT);
	}

	// Takes the job of the giver at point code (a job in the Harbour: drives there), wins it with the cheat code's
	// key 7 and collects the reward; ends in free roam with the result saved.
	static void winJob(int giver, int mission) {
		BooleanSupplier driving = () -> Game.screenState == 'p' && MissionState.scriptId == -1;
		placeAt(giver, 12);
		press(FIRE);
		// A third record byte of 1 marks a job in the Harbour: wait for status 4, then drive south
		// out of 0xDD.
		if (MissionState.missionData[mission * MissionState.recordSize + 2] == 1) {
			talkUntil(() -> status(mission) == 4 && driving.getAsBoolean(), 10000);
			placeAt(0xDD, 36); // the exit to the Harbour is south of 0xDD
			hold(UP, 100);
		}
		talkUntil(() -> MissionState.missionData[mission * MissionState.recordSize] == 5 && driving.getAsBoolean(), 10000);
		if (!GameScreen.cheatEnabled) {
			// The character literals equal the MIDP Canvas key codes, for example '0' is KEY_NUM0
			// = 48.
			for (int key : new int[] { '#', '0', '0', '*' }) { // Canvas.KEY_POUND, KEY_NUM0, KEY_NUM0, KEY_STAR
				press(key);
			}
		}
		press('7'); // Canvas.KEY_NUM7
		// Fire is pressed only once the win screen has run 24 ticks.
		waitFor(() -> Game.screenState == 'b' && Game.wonTicks >= 24, 8000);
		press(FIRE);
		talkUntil(driving, 10000);
		placeAt(giver, 12);
		press(FIRE);
		talkUntil(() -> Game.screenState == 'a', 5000);
		press(FIRE);
		press(FIRE);
		waitFor(() -> MissionState.missionId == -1 && driving.getAsBoolean(), 3000);
	}

	// From the main menu: starts mission id as the records menu's replay item (47 + id) does, pages through its
	// briefing until it runs.
	static void replay(int id) {
		if (Game.menuState != 'M') {
			fail("replay outside the main menu");
		}
		// The replay item for mission id is 47 + id; mission 9 is item 56.
		Game.drawScreenStep(47 + id);
		talkUntil(() -> MissionState.missionId == id && MissionState.missionData[id * MissionState.recordSize] == 5
				&& Game.screenState == 'p' && MissionState.scriptId == -1, 15000);
	}

	// Waits until the replayed mission id is won, then closes its score and ranking back to the main menu.
	static void wonToMenu(int id) {
		waitFor(() -> MissionState.missionData[id * MissionState.recordSize] != 5, 10000);
		// Status 6 is won; any other status after 5 fails the test.
		if (MissionState.missionData[id * MissionState.recordSize] != 6) {
			fail("mission " + id + " not won");
		}
		waitFor(() -> {
			if (Game.menuState == ' ' && (Game.screenState == 'a' || Game.screenState == 'b')) {
				press(FIRE);
			}
			return Game.menuState == 'M';
		}, 10000);
	}

	// The status byte of a mission (MissionState.missionData).
	static int status(int mission) {
		// Each mission has recordSize bytes in missionData, with its status first.
		return MissionState.missionData[mission * MissionState.recordSize];
	}
}
