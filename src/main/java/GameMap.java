/*
 * Loads one level from the resource "/m<index>.bin" into a tile grid, a table of coded points,
 * fixed sprites and bonus spots, and holds the cars and mission sprites on it. collect flattens
 * objects, triggers and bonus into one array that ends in cars.length empty slots, which update
 * fills with car bodies each step. Both update and draw rely on that layout. setObjects ties the
 * map to the active mission, and init keeps those sprites only while that mission stays active;
 * otherwise clear leaves the player car alone. Every setter of these arrays calls collect
 * afterwards so the array matches them.
 */
import javax.microedition.lcdui.Graphics;

/* One map of the game: its tiles, named points, objects, bonus items and the cars driving on it. */
public final class GameMap {
	public int width;
	public int height;
	public int levelIndex;
	/**
	 * Two bytes per cell, row-major, high byte first; getTile reads them.
	 */
	private byte[] tiles;
	/**
	 * Records of three bytes: code, then unsigned x and y tile coordinates.
	 */
	private byte[] points;
	private byte[] spots;
	private Sprite[] objects;
	private Sprite[] triggers;
	private Sprite[] bonus = new Sprite[0];
	private Car[] cars;
	/**
	 * The mission that set triggers and cars; null after clear. init compares it with the active
	 * mission.
	 */
	private MissionState owner;
	/**
	 * Built by collect; the last cars.length slots stay null until update writes the car bodies.
	 */
	private Sprite[] sprites;

	public static final GameMap load(int index) {
		// Only indexes up to 3 load a resource; larger ones give null.
		if (index > 3) {
			return null;
		}
		byte[][] records = Game.parseArchive(Game.openResource("/m" + index + ".bin"));
		GameMap map = new GameMap();
		map.levelIndex = index;
		// The mask reads each size as 0..255 rather than as a signed byte.
		map.width = records[0][0] & 0xff;
		map.height = records[0][1] & 0xff;
		map.tiles = records[1];
		map.points = records[2];
		byte[] list = records[3];
		// Three bytes per object: an unsigned sprite id, then two signed bytes.
		map.objects = new Sprite[list.length / 3];
		for (int i = 0; i < map.objects.length; i++) {
			map.objects[i] = Sprite.create(list[3 * i] & 0xff, list[3 * i + 1],
					list[3 * i + 2]);
		}
		map.spots = records[4];
		// Sets triggers and cars before anything reads them, and builds the first collision array.
		map.clear();
		return map;
	}

	public final int getTile(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height) {
			// Cells outside the grid read as 511, so callers can ask beyond the edges.
			return 511;
		}
		// Example: width 10 and cell (3,2) give i = 2*(2*10+3) = 46, and the value is tiles[46]<<8
		// | tiles[47].
		int i = 2 * (y * width + x);
		return (tiles[i] & 0xff) << 8 | tiles[i + 1] & 0xff;
	}

	public final int getSpawnX(byte code) {
		// The first record with a matching code wins; -1 means the code is absent.
		for (int i = 0; i < points.length; i += 3) {
			if (points[i] == code) {
				return points[i + 1] & 0xff;
			}
		}
		return -1;
	}

	public final int getSpawnY(byte code) {
		for (int i = 0; i < points.length; i += 3) {
			if (points[i] == code) {
				return points[i + 2] & 0xff;
			}
		}
		return -1;
	}

	public final void init(byte code) {
		// A map still owned by the active mission keeps its triggers and cars.
		if (owner != MissionState.activeMission) {
			clear();
		}
		setRoadblocks();
		placeActor(Game.mapView, code, Game.quarter);
	}

	private void setRoadblocks() {
		for (int i = 0; i < objects.length; i++) {
			Sprite sprite = objects[i];
			// Ids 49 to 51 get state -1 when Game.isUnlocked accepts them, else 1; neither is 0,
			// so collect puts them in its second group.
			if (sprite.spriteId >= 49 && sprite.spriteId <= 51) {
				sprite.state = Game.isUnlocked(sprite) ? -1 : 1;
			}
		}
	}

	public final void placeActor(Car car, byte code, int angle) {
		car.placeAt(angle, getSpawnX(code), getSpawnY(code));
	}

	public final void setObjects(Sprite[] triggers, Car[] actors) {
		for (int i = 0; i < triggers.length; i++) {
			triggers[i].placeOn(this);
		}
		this.triggers = triggers;
		cars = actors;
		// Marks the map as owned, so init does not clear it while this mission stays active.
		owner = MissionState.activeMission;
		collect();
	}

	public final void clear() {
		triggers = new Sprite[0];
		cars = new Car[] { Game.mapView };
		owner = null;
		setRoadblocks();
		collect();
	}

	public final byte resetBonusItems() {
		// Replaces any earlier items with fresh sprites, one per two-byte record, and returns
		// their count.
		bonus = new Sprite[spots.length / 2];
		for (int i = 0; i < bonus.length; i++) {
			bonus[i] = Sprite.create(346, spots[2 * i], spots[2 * i + 1]);
		}
		collect();
		return (byte) bonus.length;
	}

	// Collision array: the sprites that stop a body's scan (state 0) first, then the others,
	// then one slot per car body.
	private void collect() {
		// Each pass walks the groups in this order: objects, triggers, bonus.
		Sprite[][] groups = { objects, triggers, bonus };
		sprites = new Sprite[objects.length + triggers.length + bonus.length
				+ cars.length];
		int n = 0;
		for (int pass = 0; pass < 2; pass++) {
			for (int g = 0; g < groups.length; g++) {
				for (int i = 0; i < groups[g].length; i++) {
					if ((groups[g][i].state == 0) == (pass == 0)) {
						sprites[n++] = groups[g][i];
					}
				}
			}
		}
	}

	public final void update(int step) {
		// n is the first car slot, as collect left it.
		int n = sprites.length - cars.length;
		// Each phase runs for every car before the next phase starts, so binding and collision see
		// all bodies of this step.
		for (int i = 0; i < cars.length; i++) {
			cars[i].updateSlide();
		}
		for (int i = 0; i < cars.length; i++) {
			sprites[n + i] = cars[i].body;
			cars[i].body.targetSprite = null;
		}
		for (int i = 0; i < cars.length; i++) {
			cars[i].bindBodies(sprites);
		}
		for (int i = 0; i < cars.length; i++) {
			cars[i].collide(cars, step);
		}
		for (int i = 0; i < cars.length; i++) {
			cars[i].update();
		}
	}

	public final void draw(Graphics graphics) {
		// Car bodies are drawn between the two layers of the other sprites: ghosts, lower layers,
		// bodies, upper layers, trails.
		int n = sprites.length - cars.length;
		for (int i = 0; i < cars.length; i++) {
			cars[i].drawGhost(graphics);
		}
		for (int i = 0; i < n; i++) {
			sprites[i].drawLayer(graphics, false);
		}
		for (int i = 0; i < cars.length; i++) {
			cars[i].drawBody(graphics);
		}
		for (int i = 0; i < n; i++) {
			sprites[i].drawLayer(graphics, true);
		}
		for (int i = 0; i < cars.length; i++) {
			cars[i].drawTrail(graphics);
		}
	}

	public final int hitTest(int limit, int x, int y) {
		// Only map 0 answers; the other maps report -1.
		if (levelIndex != 0) {
			return -1;
		}
		return Sprite.findNearest(limit, x, y);
	}

	public final void drawIcon(Graphics graphics, byte code, int type) {
		// Point coordinates are in tiles; Game.toFixed converts them before drawing.
		Game.drawMarker(graphics, Game.toFixed(getSpawnX(code)),
				Game.toFixed(getSpawnY(code)), type);
	}

	public final void drawLabel(Graphics graphics, byte code) {
		drawIcon(graphics, code, 0);
	}
}
