import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Rules under the jobs: tiles, points and collision layers of map 0 (t.bin), oil off the loops, the script opcodes.
class RulesTest {

	@BeforeAll
	static void start() {
		Phone.start();
	}

	// World position of the middle of tile (column or row) n.
	static int mid(int n) {
		// A tile is 16384 world units and 8192 is half of one: mid(5) = 81920 + 8192 = 90112.
		return (n << 14) + 8192;
	}

	static Object field(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	void tilesOutsideTheMapAndExits() {
		GameMap map = Game.getMapView();
		// Tiles outside the map read 511; width and height already lie outside.
		assertEquals(511, map.getTile(-1, 5));
		assertEquals(511, map.getTile(5, -1));
		assertEquals(511, map.getTile(map.width, 5));
		assertEquals(511, map.getTile(5, map.height));
		assertEquals(1, map.getTile(5, 5)); // road
		// Exit tiles read 512 plus a number from 1 to 3.
		assertEquals(512 + 1, map.getTile(9, 71));
		assertEquals(512 + 2, map.getTile(22, 71));
		assertEquals(512 + 3, map.getTile(35, 71));
	}

	@Test
	void pointLookup() {
		GameMap map = Game.getMapView();
		assertEquals(8, map.getSpawnX((byte) 0xD0));
		assertEquals(9, map.getSpawnY((byte) 0xD0));
		GameMap desert = GameMap.load(1);
		assertEquals(-1, desert.getSpawnX((byte) 0xD0)); // givers live on map 0 only
		assertEquals(-1, desert.getSpawnY((byte) 0xD0));
	}

	// Racers drive the loop (points 0..31) over speed 30, and a car over 30 that spins on oil stops for good: no oil
	// patch (sprite 52) lies within 5 tiles of the loop's line on any map.
	@Test
	void oilLiesOffTheLoops() throws Exception {
		Field objects = GameMap.class.getDeclaredField("objects");
		objects.setAccessible(true);
		for (int m = 0; m < 4; m++) {
			GameMap map = GameMap.load(m);
			for (Sprite oil : (Sprite[]) objects.get(map)) {
				for (int p = 0; oil.spriteId == 52 && p < 32; p++) {
					// Positions turn into tiles by dividing by 16384, then are taken relative to
					// loop point p.
					double x = oil.posX / 16384.0 - map.getSpawnX((byte) p), y = oil.posY / 16384.0 - map.getSpawnY((byte) p);
					// The segment runs from p to p + 1, and point 31 wraps to 0 to close the loop.
					double dx = map.getSpawnX((byte) ((p + 1) % 32)) - map.getSpawnX((byte) p);
					double dy = map.getSpawnY((byte) ((p + 1) % 32)) - map.getSpawnY((byte) p);
					// Clamping t to 0..1 measures to the segment, not to the whole line through
					// it.
					double t = Math.max(0, Math.min(1, (x * dx + y * dy) / (dx * dx + dy * dy)));
					assertTrue(Math.hypot(x - t * dx, y - t * dy) > 5, "map " + m + ": oil beside loop point " + p);
				}
			}
		}
	}

	@Test
	void collisionLayers() {
		// drivable: road, grass, sand, exit; not: trees, building, water, outside
		assertTrue(Game.isOpenAt(5, 5) && Game.isOpenAt(1, 1) && Game.isOpenAt(30, 19) && Game.isOpenAt(9, 71));
		// isOpenAt takes tile coordinates; isRoadAt and isRoughAt below take world units, hence
		// mid().
		assertFalse(Game.isOpenAt(0, 0) || Game.isOpenAt(10, 10) || Game.isOpenAt(30, 9) || Game.isOpenAt(-1, 5));
		// layer 0, road (full grip)
		assertTrue(Game.isRoadAt(mid(5), mid(5)));
		assertFalse(Game.isRoadAt(mid(1), mid(1)) || Game.isRoadAt(mid(30), mid(19)) || Game.isRoadAt(mid(9), mid(71)));
		// layer 2, rough ground
		assertTrue(Game.isRoughAt(mid(30), mid(19)));
		assertFalse(Game.isRoughAt(mid(5), mid(5)) || Game.isRoughAt(mid(1), mid(1)) || Game.isRoughAt(-1, 0));
	}

	// Letterbox waits for its bars, a map change for the level load, a dialog for its keys; speaker 15 is none.
	@Test
	void scriptOpcodes() throws Exception {
		Phone.press(Phone.FIRE); // new game; the tutorial's intro, then the player drives
		Phone.talkUntil(() -> MissionState.missionData[0] == 4 && MissionState.scriptId == -1 && Game.screenState == 'p', 20000);
		byte[][] scripts = (byte[][]) field(MissionState.class, "scriptChunks");
		// Overwrites script 35 in the loaded chunks so startScript runs these bytes.
		scripts[35] = new byte[] { 0x61, 0x21, 0x0F, 18, 0x02, 37, 0x20, 0x60 }; // 35: an empty script in cs.bin
		MissionState.startScript(35);
		// The map changes only after startScript returns, by the time the load screen 'l' shows.
		assertEquals(0, Game.mapIndex);
		Phone.waitFor(() -> Game.screenState == 'l', 3000);
		assertEquals(1, Game.mapIndex);
		Phone.waitFor(() -> Game.screenState == 'd', 5000);
		assertEquals(Game.getText('D', 1018), field(Game.class, "currentText"));
		assertNull(field(Game.class, "subText"));
		Phone.press(Canvas.KEY_NUM8);
		assertEquals(Game.getText('D', 1037), field(Game.class, "currentText"));
		assertEquals(Game.getText('N', 2), field(Game.class, "subText"));
		Phone.press(Canvas.KEY_NUM8);
		assertEquals('l', Game.screenState);
		assertEquals(0, Game.mapIndex);
		Phone.waitFor(() -> MissionState.scriptId == -1 && Game.screenState == 'p', 6000);
	}
}
