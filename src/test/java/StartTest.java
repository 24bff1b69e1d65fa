/*
 * Checks that a fresh start lands in the main menu, state 'M'.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StartTest {

	@Test
	void startsToTheMainMenu() {
		Phone.start();
		assertEquals('M', Game.menuState);
	}
}
