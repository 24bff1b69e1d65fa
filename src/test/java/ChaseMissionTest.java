import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

// Job 6, part two: missions of type 2 (tail), 3 (thugs) and 4 (thief), the tail first lost by falling behind and
// retried from the failure menu; each started as the records menu replays it.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChaseMissionTest {

	@BeforeAll
	static void start() {
		Phone.start();
	}


	@Test
	@Order(1)
	void tailLostByFallingBehindThenRetried() { // mission 3: stay within 20 tiles of the car
		Phone.replay(3);
		assertEquals(2, MissionState.activeMission.type);
		Phone.placeAt(26, 12); // the loop's far side, over 20 tiles from the car
		// Status 5 is running. Leaving the car far behind should end in 7, lost.
		Phone.waitFor(() -> Phone.status(3) != 5, 15000);
		assertEquals(7, Phone.status(3));
		Phone.talkUntil(() -> Game.menuState == 'F', 5000);
		MissionState lost = MissionState.activeMission;
		Phone.choose(21);
		// The retry creates a new mission object, which the assertion below checks.
		Phone.talkUntil(() -> Phone.status(3) == 5 && Game.screenState == 'p' && MissionState.scriptId == -1, 15000);
		assertNotSame(lost, MissionState.activeMission); // started over
		// #00* enables the cheat and 7 then wins the job.
		for (int key : new int[] { Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM7 }) {
			Phone.press(key); // a full lap takes half a minute: the cheat's win key
		}
		Phone.wonToMenu(3);
	}

	// Stops each thug in turn: puts the car (gear 1) beside him, presses fire while he attacks, until the job ends.
	static void stopThugs(int id) {
		Phone.waitFor(() -> {
			if (Phone.status(id) != 5) {
				return true;
			}
			if (Game.screenState == 'd') {
				Phone.press(Canvas.KEY_NUM8); // the hints
				return false;
			}
			for (Car thug : MissionState.activeMission.actors) {
				// Only the first thug not yet stopped (mode 14) is handled per poll; the break
				// skips the rest.
				if (thug.kind == 2 && thug.state.mode != 14) { // 14: stopped
					if (thug.state.attacking) {
						Phone.press(Phone.FIRE);
					} else if (thug.state.mode != 13) { // 13: spinning out
						// Anchors are fixed point, so >> 14 gives tiles. The car goes 3 tiles west
						// of the thug, facing east.
						Game.mapView.placeAt(0, (thug.getAnchorX() >> 14) - 3, thug.getAnchorY() >> 14);
						Phone.sleep(250);
					}
					break;
				}
			}
			return false;
		}, 30000);
	}

	@Test
	@Order(2)
	void stopTwoThugs() { // mission 15
		Phone.replay(15);
		assertEquals(3, MissionState.activeMission.type);
		assertEquals(2, MissionState.activeMission.remaining);
		stopThugs(15);
		Phone.wonToMenu(15);
	}

	@Test
	@Order(3)
	void catchTheThief() { // mission 6
		Phone.replay(6);
		assertEquals(4, MissionState.activeMission.type);
		stopThugs(6);
		Phone.wonToMenu(6);
	}
}
