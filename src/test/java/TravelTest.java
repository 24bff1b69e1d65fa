import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Jobs 8 (travel to another map and back) and 11 (the finale and the ending), after the tutorial, with the roadblocks
// on the way.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TravelTest {

	static void driveSouthFrom(int code, int map) {
		Phone.placeAt(code, 36);
		Phone.hold(Phone.UP, 100);
		// Waiting for 'l' before 'p' proves a load happened; 'p' alone could match before the
		// exit.
		Phone.waitFor(() -> Game.screenState == 'l', 5000);
		assertEquals(map, Game.mapIndex);
		Phone.waitFor(() -> Game.screenState == 'p', 5000);
	}

	static void assertAt(int code) {
		GameMap map = Game.getMapView();
		// Shifting by 14 turns the world anchor into tiles, to compare with the point's tile.
		assertEquals(map.getSpawnX((byte) code), Game.mapView.getAnchorX() >> 14);
		assertEquals(map.getSpawnY((byte) code), Game.mapView.getAnchorY() >> 14);
	}

	@Test
	@Order(1)
	void travelToMapOneAndBack() {
		Phone.start();
		Phone.freeRoam();
		driveSouthFrom(0xDD, 1); // map 0: the exit to map 1 is south of 0xDD
		assertAt(0xDC);
		driveSouthFrom(0xDC, 0); // map 1: arrival from map 0, next to the exit back
		assertAt(0xDD);
	}

	// Drives south from code in gear 3 into the roadblock in front of the exit there: the car stays in town, north of it.
	static void assertStopped(int code) {
		Phone.placeAt(code, 36);
		Phone.hold(Phone.UP, 100);
		Phone.hold(Phone.UP, 100);
		// Gives the car time to reach the exit; staying at 'p' on map 0 shows no load started.
		Phone.sleep(2500);
		assertEquals('p', Game.screenState);
		assertEquals(0, Game.mapIndex);
		// Tile rows below 68 lie north of the roadblock.
		assertTrue(Game.mapView.getAnchorY() >> 14 < 68, "the car got into the roadblock");
	}

	// The roadblocks in the lanes to the Hills (level 2) and the Speedway (level 3) exits follow the level, which rises
	// with each drag race won: Max's job 4 in the Harbour, won with the cheat key, opens the Hills road as soon as the
	// game brings the car back to town. Mission 12 (Rosa's, after the job the demo holds back) through the game's own
	// Game.advanceLevel.
	@Test
	@Order(2)
	void speedwayRoadOpensAtLevelThree() {
		assertStopped(0xDF);
		assertStopped(0xDE);
		assertEquals(5, MissionState.readMissionType(12)); // mission 12's type: a drag race
		Phone.winJob(0xD0, 1);
		Phone.winJob(0xD0, 4); // the drag race in the Harbour: the game brings the car back to town
		// The Hills road is open now, but the Speedway lane at 0xDF stays closed.
		assertStopped(0xDF);
		driveSouthFrom(0xDE, 2);
		Game.advanceLevel();
		driveSouthFrom(0xDC, 0);
		driveSouthFrom(0xDF, 3); // the exit to map 3 opens the finale, mission 31
		Phone.talkUntil(() -> MissionState.missionData[31 * MissionState.recordSize] == 5 && MissionState.scriptId == -1
				&& Game.screenState == 'p', 20000);
		assertEquals(31, MissionState.missionId);
	}

	@Test
	@Order(3)
	void finaleAndEnding() {
		// Relies on the previous test having run, since the methods share one game in order.
		assertTrue(GameScreen.cheatEnabled); // entered by Phone.winJob
		Phone.press(Canvas.KEY_NUM7); // the cheat's win key
		Set<Integer> scripts = new HashSet<>();
		Phone.talkUntil(() -> {
			scripts.add(MissionState.scriptId);
			return Game.screenState == 'o';
		}, 30000);
		assertTrue(scripts.contains(13) && scripts.contains(14) && scripts.contains(15), "scripts " + scripts);
		// The finale's record goes from 5 to 6 once the ending has run.
		assertEquals(6, MissionState.missionData[31 * MissionState.recordSize]);
		Phone.press(Phone.FIRE); // the final ranking, then the credits
		Phone.waitFor(() -> Game.screenState == 'x', 3000);
	}
}
