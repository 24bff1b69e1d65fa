import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import static org.junit.jupiter.api.Assertions.fail;

// Test helper: runs the MIDlet in MicroEmulator's headless host and presses keys on the game's Canvas.
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -21, RIGHT_SOFT = -22;

	// Starts the game (one MIDlet per test JVM) and answers its first question: sound off.
	static void start() {
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/cars.jad", "--device", "cars/device.xml", "Main" });
		waitFor(() -> Game.menuState == 'S', 30000);
		press(RIGHT_SOFT);
		waitFor(() -> Game.menuState == 'M', 5000);
	}

	static GameScreen screen() {
		return (GameScreen) Display.getDisplay(Main.instance).getCurrent();
	}

	static void press(int key) {
		hold(key, 300);
	}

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
}
