/*
 * Drives the player's car on map 0 inside a single MIDlet. The first test starts it and finishes
 * the tutorial with Phone.freeRoam, and every later test depends on that, so the order annotations
 * matter. Each test puts the car on a point code and heading with Phone.placeAt and holds keys. It
 * then polls the car's anchor, gear and slide until the expected change appears or the wait times
 * out.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Jobs 3 (new game and tutorial), 4 (driving) and 5 (a giver's offer) on map 0 after the tutorial.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FreeRoamTest {

	/**
	 * The player's car is the one Game.mapView holds.
	 */
	static Car car() {
		return Game.mapView;
	}

	/**
	 * Anchors carry 14 fractional bits, so the shift gives the tile row; e.g. 638976 >> 14 = 39.
	 */
	static int row() {
		return car().getAnchorY() >> 14;
	}


	@Test
	@Order(1)
	void newGameAndTutorialEndInFreeRoam() {
		Phone.start();
		Phone.freeRoam();
		// Status 6 marks the tutorial, mission 0, as won, and giver slot 0 now holds mission 1.
		assertEquals(6, Phone.status(0));
		assertEquals(-1, MissionState.missionId);
		assertEquals(0, Game.mapIndex);
		assertEquals(1, MissionState.slotMissions[0]);
		// The position is read before the key goes down; waitFor allows for the move arriving on
		// later game ticks.
		int x = car().getAnchorX(), y = car().getAnchorY();
		Phone.hold(Phone.UP, 100);
		Phone.waitFor(() -> car().getAnchorX() != x || car().getAnchorY() != y, 3000); // the keys drive the car
	}

	@Test
	@Order(2)
	void gearsSetTheSpeed() {
		// Facing 12 is north, so driving forward makes the row smaller.
		Phone.placeAt(0xDC, 12);
		int y = row();
		// Each short UP press raises the gear by one: 1 to 2 here, then 2 to 3 below.
		Phone.hold(Phone.UP, 100);
		assertEquals(2, car().gear);
		Phone.waitFor(() -> row() < y, 3000);
		Phone.hold(Phone.UP, 100);
		assertEquals(3, car().gear);
		Phone.waitFor(() -> car().slide > Car.gearSpeeds[2], 3000);
		// Two DOWN presses fall back to gear 1, in which the car coasts until slide reaches 0.
		Phone.hold(Phone.DOWN, 100);
		Phone.hold(Phone.DOWN, 100);
		assertEquals(1, car().gear);
		Phone.waitFor(() -> car().slide == 0, 5000);
	}

	@Test
	@Order(3)
	void reverseGearBacksUp() {
		Phone.placeAt(0xDC, 12);
		int y = row();
		// One DOWN press selects gear 0; the row grows, so the car moves south while still facing
		// 12.
		Phone.hold(Phone.DOWN, 100);
		assertEquals(0, car().gear);
		Phone.waitFor(() -> row() > y, 3000);
		assertEquals(12, car().getAnchorHeading());
	}

	@Test
	@Order(4)
	void steeringTurnsLeftAndRight() {
		Phone.placeAt(0xDC, 12);
		Phone.hold(Phone.UP, 100);
		Phone.hold(Phone.LEFT, 400);
		int left = car().getAnchorHeading();
		// Steering left raises the heading above 12; the longer right turn must bring it below the
		// left reading.
		assertTrue(left > 12 && left < 24, "heading " + left);
		Phone.hold(Phone.RIGHT, 800);
		int right = car().getAnchorHeading();
		assertTrue(right < left, "heading " + right);
	}

	@Test
	@Order(5)
	void nitroOnlyOnceUnlocked() {
		Phone.placeAt(0xDC, 12);
		Phone.hold(Phone.UP, 100);
		// Without nitro unlocked, FIRE changes nothing: no nitro, and the gear stays 2.
		Phone.press(Phone.FIRE);
		assertEquals(0, car().nitro);
		assertEquals(2, car().gear);
		Game.hasNitro = true; // what winning mission 9 sets
		try {
			Phone.placeAt(0xDC, 12);
			Phone.hold(Phone.UP, 100);
			Phone.press(Phone.FIRE);
			// With nitro, FIRE jumps to gear 5 and draws the gauge below 16.
			assertEquals(5, car().gear);
			assertTrue(Game.nitroCharge < 16, "nitro gauge " + Game.nitroCharge);
		} finally {
			// Restored so the flag does not reach later tests.
			Game.hasNitro = false;
		}
	}

	@Test
	@Order(6)
	void aWallStopsTheCar() {
		Phone.placeAt(41, 36); // (31,26) facing south; a building in rows 30..33
		Phone.hold(Phone.UP, 100);
		Phone.hold(Phone.UP, 100);
		// Two presses reach gear 3, and the wall leaves the car stopped in gear 1, somewhere in
		// rows 27 to 29.
		Phone.waitFor(() -> car().gear == 1 && car().slide == 0, 5000);
		assertTrue(row() > 26 && row() < 30, "row " + row());
	}

	@Test
	@Order(7)
	void oilSpinsTheCar() {
		Phone.placeAt(35, 12); // (24,39), oil at (24,30)
		Phone.hold(Phone.UP, 100);
		Phone.hold(Phone.UP, 100);
		// crashFrames above 0 shows the spin; the car must then be on row 30 or 31, at the oil.
		Phone.waitFor(() -> car().crashFrames > 0, 5000);
		assertTrue(row() > 29 && row() < 32, "row " + row());
	}

	@Test
	@Order(8)
	void aBonusItemAddsToTheScore() {
		int score = Game.playerScore;
		Phone.placeAt(35, 36); // (24,39), bonus item at (24,42)
		Phone.hold(Phone.UP, 100);
		// Exactly 10 points; any other change makes the wait time out.
		Phone.waitFor(() -> Game.playerScore == score + 10, 5000);
	}

	@Test
	@Order(9)
	void giverOfferDeclinedThenAccepted() {
		Phone.placeAt(9, 12); // a few tiles from giver 0's home 0xD0
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Game.screenState == 'y', 3000);
		// Mission 1 stays offered (status 0) until the answer.
		assertEquals(0, Phone.status(1));
		// The right soft key declines, giving status 3 and a dialog whose text for mission 1 is
		// D[20+20+3] = D[43].
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, Phone.status(1));
		assertEquals('d', Game.screenState);
		assertEquals(Game.getText('D', 20 * 1 + 20 + 3), Phone.field("currentText")); // D[20 m + 20 + status]
		// Closing the dialog with 8 puts the offer back to status 1, and asking again brings the
		// question back.
		Phone.press(Canvas.KEY_NUM8);
		assertEquals(1, Phone.status(1));
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Game.screenState == 'y', 3000);
		// FIRE accepts (status 2), and talkUntil pages the briefing until mission 1 runs.
		Phone.press(Phone.FIRE);
		assertEquals(2, Phone.status(1));
		Phone.talkUntil(() -> Phone.status(1) == 5 && Game.screenState == 'p', 10000);
		assertEquals(1, MissionState.missionId);
	}
}
