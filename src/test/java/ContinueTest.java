import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.microemu.app.Headless;

import static org.junit.jupiter.api.Assertions.assertEquals;

// Job 9: progress saved in one MIDlet start comes back with Continue in the next. Each start is its own JVM
// (this class's main), sharing a file record store under a temporary user.home.
class ContinueTest {

	@Test
	void continueAfterARestart(@TempDir Path home) throws Exception {
		String score = child(home, "save");
		assertEquals(score, child(home, "continue", score));
	}

	// Runs main in a new JVM; returns the last line it printed.
	static String child(Path home, String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Command: java, -cp, this classpath, the temporary user.home, this class as main, then
		// the mode arguments.
		String[] command = new String[5 + args.length];
		System.arraycopy(new String[] { java, "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
				"ContinueTest" }, 0, command, 0, 5);
		System.arraycopy(args, 0, command, 5, args.length);
		// Stderr is merged, so a thrown error's text can be the last line. The output is read to
		// the end before waitFor so a full pipe cannot stall the child.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String line, last = null;
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		while ((line = out.readLine()) != null) {
			last = line;
		}
		// The child exits 1 after printing its Throwable, so the failure message shows the cause.
		assertEquals(0, process.waitFor(), "child " + args[0] + ": " + last);
		return last;
	}

	// One MIDlet start with a file record store: "save" wins job 1 after the tutorial and prints the score;
	// "continue <score>" continues from the main menu and checks what came back, then prints the score.
	public static void main(String[] args) {
		try {
			Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/cars.jad", "--device",
					"cars/device.xml", "--rms", "file", "Main" });
			Phone.waitFor(() -> GameScreen.screenWidth != 0, 30000);
			Phone.waitFor(() -> Game.menuState == 'S', 30000);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitFor(() -> Game.menuState == 'M', 5000);
			if (args[0].equals("save")) {
				Phone.freeRoam();
				Phone.winJob(0xD0, 1);
			} else {
				// With a save present, the row under the cursor must be item 8, the one fire then
				// takes.
				assertEquals(8, ((int[][]) Phone.field("menuItems"))[(Integer) Phone.field("cursorRow")][0]);
				Phone.press(Phone.FIRE);
				Phone.waitFor(() -> Game.screenState == 'p' && Game.menuState == ' ', 5000);
				assertEquals(-1, MissionState.missionId);
				// Missions 0 and 1 came back won (6), and mission 4 came back offered (0).
				assertEquals(6, MissionState.missionData[0]);
				assertEquals(6, MissionState.missionData[MissionState.recordSize]);
				assertEquals(0, MissionState.missionData[4 * MissionState.recordSize]);
			}
			System.out.println(Game.playerScore);
			// The exit code is how the parent learns the outcome.
			System.exit(0);
		} catch (Throwable e) {
			System.out.println(e);
			System.exit(1);
		}
	}
}
