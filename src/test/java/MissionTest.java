import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Job 6, part one: missions of type 0 (visit), 1 (race) and 5 (drag race) won, a race lost, each started as the
// records menu replays it (ChaseMissionTest has types 2, 3, 4 and the loss with retry); then the rule the givers rest
// on: a slot's next mission unlocks when the one before it is won.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MissionTest {

	@BeforeAll
	static void start() {
		Phone.start();
	}


	static Object field(String name) throws ReflectiveOperationException {
		Field f = MissionState.class.getDeclaredField(name);
		f.setAccessible(true);
		// Reads a private field of the active mission instance.
		return f.get(MissionState.activeMission);
	}

	// Puts the player's car on a mission sprite (Car.placeAt, as GameMap.placeActor does).
	static void placeOn(Sprite sprite) {
		Game.mapView.placeAt(sprite.angle, sprite.posX >> 14, sprite.posY >> 14);
		// Gives the game a few ticks to notice the car on the sprite.
		Phone.sleep(250);
	}

	@Test
	@Order(1)
	void visitMarkersInTheirOrder() throws Exception { // mission 9: markers 1, 2, 3
		Phone.replay(9);
		MissionState mission = MissionState.activeMission;
		assertEquals(0, mission.type);
		for (int step = 1; step <= mission.stepCount; step++) {
			// An effectively final copy for the lambda.
			int done = step;
			for (Sprite marker : (Sprite[]) field("triggers")) {
				// Only the marker whose category matches this step's table entry is visited.
				if (marker.getCategory() == mission.stepTable[step - 1]) {
					placeOn(marker);
				}
			}
			Phone.talkUntil(() -> mission.stepIndex == done && MissionState.scriptId == -1, 5000);
		}
		Phone.wonToMenu(9);
		// Won flags sit one bit per mission: mission 9 is byte 9/8 = 1, bit 9%8 = 1.
		assertTrue((MissionState.saveMissionSet()[0][1] & 1 << 1) != 0, "won flag of mission 9");
	}

	@Test
	@Order(2)
	void raceThroughTheCheckpoints() throws Exception { // mission 8: one rival, two laps
		Phone.replay(8);
		assertEquals(1, MissionState.activeMission.type);
		Phone.waitFor(() -> {
			try {
				// The race starts when pauseTimer reaches 0.
				return (Integer) field("pauseTimer") == 0; // the count-down
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}, 10000);
		Phone.waitFor(() -> {
			if (Phone.status(8) == 5) {
				// Keeps moving the car to the current target checkpoint until the race ends.
				placeOn(MissionState.activeMission.targetCheckpoint);
			}
			return Phone.status(8) != 5;
		}, 20000);
		Phone.wonToMenu(8);
	}

	@Test
	@Order(3)
	void raceLostWhenTheCarStaysPut() { // mission 8: the rival finishes its two laps first
		Phone.replay(8);
		// The long timeout covers the rival's two full laps.
		Phone.talkUntil(() -> Phone.status(8) != 5, 240000); // pages the hints
		assertEquals(7, Phone.status(8));
		Phone.talkUntil(() -> Game.menuState == 'F', 5000);
		Phone.choose(18); // quit job: back to the main menu
		Phone.waitFor(() -> Game.menuState == 'M', 5000);
	}

	@Test
	@Order(4)
	void dragRaceShiftsToTheFlag() { // mission 4: shift to the gear shown, fire when the bar closes
		Phone.replay(4);
		MissionState mission = MissionState.activeMission;
		assertEquals(5, mission.type);
		int start = Game.mapView.getAnchorY();
		Phone.waitFor(() -> {
			if (Phone.status(4) != 5) {
				return true;
			}
			if (Game.screenState == 'd') {
				Phone.press(Canvas.KEY_NUM8); // the hint
			} else if (Game.mapView.gear < mission.slotTarget + 1) {
				Phone.press(Phone.UP);
			} else if (Game.mapView.gear > mission.slotTarget + 1) {
				Phone.press(Phone.DOWN);
			} else if (mission.slideCount >= 2 && mission.slideCount <= 5) {
				Phone.press(Phone.FIRE);
			}
			return false;
		}, 30000);
		assertTrue(Game.mapView.getAnchorY() > start, "the car went down the strip");
		Phone.wonToMenu(4);
	}

	// Only the missions the givers hold are offered (status 0); the others are locked (-1) or won (6).
	static void assertOnlyTheGiversMissionsOffered() {
		for (int mission = 1; mission < 31; mission++) {
			boolean held = false;
			for (int slot = 0; slot < 6; slot++) {
				// A mission counts as held when any of the six slots has it.
				held |= MissionState.slotMissions[slot] == mission;
			}
			assertEquals(held, Phone.status(mission) == 0, "mission " + mission);
		}
	}

	@Test
	@Order(5)
	void finalRaceReplaysOnTheSpeedway() { // mission 31: its script 12 loads map 3
		Phone.replay(31);
		assertEquals(3, Game.mapIndex);
		assertEquals(5, MissionState.activeMission.type);
	}

	@Test
	@Order(6)
	void aSlotsNextMissionUnlocksWhenTheOneBeforeIsWon() {
		// Null resets the missions as a new game does.
		MissionState.loadMissionSet(null); // as a new game
		byte[][] set = MissionState.saveMissionSet();
		int offered = 0;
		for (int slot = 0; slot < 6; slot++) {
			for (int mission = MissionState.slotMissions[slot]; mission != -1; mission = MissionState.slotMissions[slot]) {
				assertOnlyTheGiversMissionsOffered();
				// The second byte of a mission record is its slot.
				assertEquals(slot, MissionState.missionData[mission * MissionState.recordSize + 1]);
				// Marks the mission won: status 6 and its bit in set[0]. Mission 13, for example,
				// is byte 1, bit 5.
				set[1][mission * MissionState.recordSize] = 6;
				set[0][mission / 8] |= 1 << mission % 8;
				MissionState.loadMissionSet(set); // as the record store gives it back on continue
				assertNotEquals(mission, MissionState.slotMissions[slot]);
				offered++;
			}
		}
		// 30 means each of missions 1..30 passed through a slot exactly once.
		assertEquals(30, offered); // every mission but the tutorial and the finale, each once
		for (int mission = 1; mission < 31; mission++) {
			assertEquals(6, Phone.status(mission), "mission " + mission + " never offered");
		}
	}
}
