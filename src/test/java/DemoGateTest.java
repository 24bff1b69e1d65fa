import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Job 15: in the demo edition job 2's offer cannot be taken; accepting it shows the demo message instead.
class DemoGateTest {

	static int status() {
		// Status byte of mission 2.
		return MissionState.missionData[2 * MissionState.recordSize];
	}

	@Test
	void jobTwoOfferEndsInTheDemoMessage() {
		Phone.start();
		Phone.freeRoam();
		assertTrue(Game.isDemo);
		// Asked twice: after the demo message the offer returns to status 1 and can be asked
		// again.
		for (int ask = 0; ask < 2; ask++) {
			Phone.placeAt(0xD1, 12);
			Phone.press(Phone.FIRE);
			assertEquals('y', Game.screenState);
			assertTrue(Game.demoQuit);
			Phone.press(Phone.LEFT_SOFT); // yes
			assertEquals(3, status());
			assertEquals(Game.demoMessage, Phone.field("currentText"));
			Phone.press(Phone.LEFT_SOFT);
			assertEquals('p', Game.screenState);
			assertEquals(1, status());
			assertEquals(-1, MissionState.missionId);
		}
	}
}
