/*
 * Exercises the main menu of a freshly started MIDlet, whose sound question Phone.start answered
 * with no, then two static helpers of Game. The menu tests pick items by id with Phone.choose,
 * then check Game's screen and menu states and private fields read by reflection. The record test
 * round-trips Game.encodeRecords through Game.parseArchive, and the line test calls the private
 * breakLines directly. The exit test ends the MIDlet, so it has to stay last in the order.
 */
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Job 2: the main menu's options (sound, help, credits, statistics, exit) and job 14's sound switch; then the
// record encoding and the line breaker under the saves and the dialogs.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainMenuTest {

	@BeforeAll
	static void start() {
		Phone.start();
	}

	/**
	 * The player object is private to Game and is read by reflection.
	 */
	static SoundPlayer music() {
		return (SoundPlayer) Phone.field("soundPlayer");
	}

	@Test
	@Order(1)
	void soundSwitchStartsAndStopsTheMenuMusic() {
		// Sound starts off because Phone.start declined it; item 11 toggles it.
		assertEquals(false, Phone.field("soundOn"));
		assertEquals(0, Phone.field("musicTrack"));
		Phone.choose(11);
		assertEquals(true, Phone.field("soundOn"));
		// The menu music, source 0, may take a moment to start, hence the wait; switching sound
		// off closes the player at once.
		Phone.waitFor(() -> music().currentSource == 0 && music().getState() == Player.STARTED, 3000);
		Phone.choose(11);
		assertEquals(false, Phone.field("soundOn"));
		assertEquals(Player.CLOSED, music().getState());
		assertEquals('M', Game.menuState);
	}

	@Test
	@Order(2)
	void helpShowsTheHowToAndGoesBack() {
		// Item 14 opens help screen 'i', and FIRE goes back.
		Phone.choose(14);
		assertEquals('i', Game.screenState);
		assertTrue(((String) Phone.field("helpText")).startsWith("HOW TO PLAY"));
		Phone.press(Phone.FIRE);
		assertEquals('M', Game.menuState);
	}

	@Test
	@Order(3)
	void creditsShowTheMidletVersion() {
		// Item 15 opens credits screen 'z', whose list rows 2 and 3 hold the name and the version.
		Phone.choose(15);
		assertEquals('z', Game.screenState);
		String[] lines = (String[]) Phone.field("listItems");
		assertEquals("CARS DEMO", lines[2]);
		assertEquals("1.0.0", lines[3]);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals('M', Game.menuState);
	}

	@Test
	@Order(4)
	void statisticsOfferTheResetAndGoBack() {
		// Item 10 opens statistics 'h'. Key 0 asks about the reset in menu 'H', and the right soft
		// key closes that question and stays on 'h'.
		Phone.choose(10);
		assertEquals('h', Game.screenState);
		Phone.press(Canvas.KEY_NUM0);
		assertEquals('H', Game.menuState);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(' ', Game.menuState);
		assertEquals('h', Game.screenState);
		Phone.press(Phone.FIRE);
		assertEquals('M', Game.menuState);
	}

	@Test
	@Order(5)
	void recordsKeepLengthsOverOneByte() {
		byte[][] records = new byte[130][];
		for (int i = 0; i < records.length; i++) {
			// Record i holds 3i copies of byte i, and record 129 holds 20000; e.g. record 100 is
			// 300 bytes, more than one byte can count.
			records[i] = new byte[i == 129 ? 20000 : i * 3];
			Arrays.fill(records[i], (byte) i);
		}
		byte[] bytes = Game.encodeRecords(records);
		// The bytes 0x81, 2 match 130 = 1*128 + 2, followed by 0 for the empty first record.
		assertArrayEquals(new byte[] { (byte) 0x81, 2, 0 }, Arrays.copyOf(bytes, 3)); // 130 records; the first is empty
		// Read back, every record must match in both length and content.
		byte[][] back = Game.parseArchive(new ByteArrayInputStream(bytes));
		assertEquals(records.length, back.length);
		for (int i = 0; i < records.length; i++) {
			assertArrayEquals(records[i], back[i]);
		}
		// No records reads back as the one empty archive, which hasSaveSlot tells from a save.
		assertSame(Phone.field("emptyRecords"), Game.parseArchive(new ByteArrayInputStream(Game.encodeRecords(new byte[0][]))));
	}

	@Test
	@Order(6)
	void linesBreakAfterSpacesAndNewlinesAndPage() throws Exception {
		// The method is private, so it is reached by reflection with the arguments (text, page,
		// width, start).
		Method breakLines = Game.class.getDeclaredMethod("breakLines", String.class, int[].class, int.class, int.class);
		breakLines.setAccessible(true);
		String text = "aaa aaa aaa\nb";
		// One pixel wider than "aaa a", so a line holds "aaa " but not a second word.
		int width = ((BitmapFont) Phone.field("font2")).stringWidth("aaa a") + 1;
		int[] page = new int[3];
		// The page from offset 0 has lines starting at 0, 4 and 8, each after a space.
		breakLines.invoke(null, text, page, width, 0);
		assertArrayEquals(new int[] { 0, 4, 8 }, page);
		// From offset 8 ("aaa\nb"), the next line starts at 12, after the newline, and 13 is the
		// end of the text.
		breakLines.invoke(null, text, page, width, page[2]);
		assertArrayEquals(new int[] { 8, 12, 13 }, page);
		// A negative start of -8 gives back the page before offset 8, which is the first page
		// again.
		breakLines.invoke(null, text, page, width, -page[0]);
		assertArrayEquals(new int[] { 0, 4, 8 }, page);
	}

	@Test
	@Order(7)
	void exitEndsTheGameLoop() {
		// Up to 20 presses until the cursor row holds item 23, Exit.
		for (int i = 0; i < 20 && ((int[][]) Phone.field("menuItems"))[(Integer) Phone.field("cursorRow")][0] != 23; i++) {
			Phone.hold(Phone.UP, 100); // from the first row the cursor wraps to the last, Exit
		}
		Phone.screen().keyPressed(Phone.LEFT_SOFT); // no release: the MIDlet is gone by then
		// The game loop has ended once engineInstance is null, and screen state 'q' is left
		// behind.
		Phone.waitFor(() -> Phone.field("engineInstance") == null, 3000);
		assertEquals('q', Game.screenState);
	}
}
