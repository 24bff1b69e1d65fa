/*
 * Runs the missions of a driving game: a table of mission records, loaded by loadMissionSet and
 * handed back by saveMissionSet, tracks each mission's status, slot, map byte and required
 * completion flags, while flagBits keeps one completion bit per mission. One mission at a time is
 * built from its packed blob into activeMission, which owns timers, actors (the player's car
 * last), trigger sprites and race checkpoints. Statuses move from -1 (locked) to 0 when
 * requirements are met, to 2 or 3 after the offer dialog, 4 when opened, 5 once intro script 17
 * ends, and 6 or 7 when finishMission settles a win or loss. onFrame runs the per-type update and
 * counts pendingEvent down to that finish. A small cutscene interpreter (startScript, stepScript,
 * endScript) plays byte scripts and chains follow-up scripts and mission steps by script id.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

public final class MissionState
{

  // Bytes per mission record: 3 plus the completion flag bytes
  public static int recordSize;


  /**
   * Text indexes are textBase + missionId * textsPerMission + offset, so mission 3 owns texts 80
   * to 99; resolveDialogTarget adds the record status, 5 for an opened mission or 8 when the talk
   * is from another slot.
   */
  private static int    textBase  = 20;
  private static int    textsPerMission      = 20;

  /**
   * Flat table of recordSize-byte records: byte 0 is the status, byte 1 the slot (-1 for none),
   * byte 2 a map index compared with GameMap.levelIndex, and bytes 3 onward the completion bits
   * the mission needs before it unlocks.
   */
  public static byte[] missionData = null;

  // Completion flags, one bit per mission
  private static byte[]       flagBits         = null;

  /**
   * Both are derived in loadMissionSet from the table length and flagBits; completedCount also
   * grows by one on each win.
   */
  private static int missionCount;
  private static int completedCount;

  public static int   missionScore;
  public static int   rewardTier;

  /**
   * Mission id offered at each of the seven slots, or -1 when the slot is empty.
   */
  public static int[] slotMissions    = new int[7];

  /**
   * Slot whose dialog is open, taken from the low four bits of the selectSlot argument; -1 when no
   * slot dialog is pending.
   */
  private static int  activeSlot      = -1;

  public static MissionState activeMission  = null;

  public static int   missionId   = -1;

  public static int   rankReward = 0;

  public static int  rewardBase   = 0;
  public static int  rewardCap = 0;

  /**
   * Slot the running mission was opened from; concludeDialog frees that slot after a win and
   * resets this to -1 after a win or a loss.
   */
  public static int  returnSlot        = -1;
  public static Car       dialogCar;

  /**
   * Bit i is set once unlock i has played its script or its mission is already won, so each unlock
   * script plays at most once per mission attempt.
   */
  private static int          unlockedMask  = 0;

  private static byte[][]     scriptChunks  = Game.parseArchive(Game
	  .openResource("cs.bin")); // Cutscene scripts
  /**
   * Bytes of the running script; scriptPos indexes into it and is -1 when no script runs.
   */
  private static byte[]       scriptBytes   = null;

  /**
   * Keeps the last started id after the script ends when endScript chains or handles it, which
   * isScriptPhase and stopScript read; it drops to -1 only when no follow-up took over.
   */
  public static int           scriptId      = -1;
  private static int          scriptPos     = -1;
  /**
   * 0 idle, 1 playing normally, 2 fast-forwarding after stopScript, where stepScript skips waits
   * but still consumes each operand byte.
   */
  private static int          scriptState   = 0;

  /**
   * Mission kind chosen from the blob's first byte: 0 ordered or free trigger steps, 1 checkpoint
   * laps, 2 keeping near actors[0], 3 and 4 a remaining counter, 5 the gear timing race.
   */
  public int                 type;
  /**
   * 1 counts elapsed time up, -1 counts down, 0 means no timer; in every timed case timeLeft
   * itself decreases and only the display differs.
   */
  private int                dirSign;
  public int                 timeLimit;
  /**
   * Three reward tiers: a time threshold in timer units or -1 for none, and a parallel maximum
   * dodge count or -1; tier 2 also ends the mission early once its dodge limit is exceeded.
   */
  private int[]              thresholds    = new int[3];
  private int[]              thresholdLimits = new int[3];

  /**
   * Raised by markEvent, drawn as a row of icons, and compared against thresholdLimits.
   */
  private byte               dodgeCount    = 0;
  private boolean            started       = false;
  /**
   * Bit n set means events of kind n passed to markEvent count as dodges.
   */
  private byte               eventMask;

  private int                timeLeft;
  /**
   * Type 1 uses this as the start countdown, type 2 as the grace period while the player is
   * outside the allowed distance window.
   */
  private int                pauseTimer;
  // Counts down to the end of the mission; its sign gives the outcome
  private static int           pendingEvent;
  /**
   * Set to 48 on entering the final lap; drawResult blinks a hint while it is non-negative.
   */
  private int                hintTimer     = -1;
  private Sprite[]           triggers;
  private Sprite[]           checkpoints;
  public Sprite              lastCheckpoint;
  public Sprite              targetCheckpoint;
  public Sprite              finalCheckpoint;
  /**
   * Parallel to actors: checkpoints each actor has passed in order, capped at 127; hits modulo the
   * checkpoint count gives the next one.
   */
  private byte[]             checkpointHits;
  /**
   * Current lap, recomputed as hits / checkpoints + 1, so 9 hits over 4 checkpoints is lap 3.
   */
  private int                wave          = 1;


  /**
   * Parallel to actors: spawn point and heading for each actor, the player's entry last.
   */
  private byte[]             actorPoints;
  private byte[]             actorHeadings;
  public  Car[]              actors;


  /**
   * Number of laps for a checkpoint race.
   */
  private int         waveCount;

  public byte          stepCount;
  /**
   * Ordered trigger categories for a type 0 mission; null means any trigger that is not category 5
   * advances stepIndex.
   */
  public byte[]            stepTable;
  public byte          stepIndex;
  /**
   * Passed to each trigger's tickAnimation while an ordered type 0 mission runs.
   */
  private int                triggerPeriod;

  private int                distanceToTarget = 0;

  private int                lostCount     = 0;

  /**
   * For types 3 and 4 the count still to finish; drawRank shows totalCount - remaining over
   * totalCount.
   */
  public int                 remaining;
  private int                totalCount;
  private int                displayKind;

  /**
   * Type 5 gear gauge: slideOffset slides in from 23 to 0, then slideCount counts down from 6, one
   * step per slideInterval updates.
   */
  public int                 slideOffset;
  public int                 slideCount;
  public int                 slideTimer;
  public int                 slideInterval;


  /**
   * -2 until initTimers picks a value from Game.randomRange(1, 5); matched against a gear number
   * minus one.
   */
  public int                 slotTarget   = -2;

  private static final byte[][]     missionBlobs  = Game.parseArchive(Game
	  .openResource("mi"));
  /**
   * Digits for mm:ss; index 2 is never written, so it stays -1 and draws frame 106 between minutes
   * and seconds.
   */
  private static int[]        timerDigits   = new int[] { 0, 0, -1, 0, 0 };

  /**
   * Earliest tick at which markEvent accepts another event.
   */
  private static int          nextCheckTick = Game.tickCount;

  /**
   * Parallel lookup for tryUnlock: unlock i plays script unlockScripts[i] only while the current
   * mission is unlockMissions[i].
   */
  private final static int[] unlockScripts  = new int[] { 2, 3, 4, 5, 6,
							  36, 37, 38, 39, 40, 41,
							  46, 47, 48, 49, 50, 51 };
  private final static int[] unlockMissions = new int[] { 0, 0, 0, 0, 0, 1,
							  4, 15, 15, 15, 15, 6,
							  16, 9, 9, 8,
							  11, 24 };


    /**
     * Builds the mission from its archive blob in a fixed chunk order: type header, rewardCap,
     * player spawn, rankReward and rewardBase, time, trigger period, event mask, thresholds,
     * waypoint lists, speed lists, actor records, then sprites. Each pos step below follows that
     * order, so a blob with another layout reads the wrong fields.
     */
    private MissionState(int mId)
    {
	// Clears the hit counter and the last outcome so events from an earlier mission cannot finish
	// this one.
	Game.hitCount = 0;
	Game.savedScore = Game.playerScore;  // Сброс предыдущего значения.
	byte chunk[][] = Game.parseArchive(
		new ByteArrayInputStream(missionBlobs[mId]));
	pendingEvent = 0;
	int pos = 0;

	this.type = chunk[pos][0];
	switch (this.type) {
	    case 0:
		  this.stepIndex = 0;
		  this.stepCount = chunk[pos][1];
		// A step count of 0 means the rest of the header chunk is an ordered table: header {0, 0,
		// 3, 1, 2} gives stepCount 3 and stepTable {3, 1, 2}.
		if (this.stepCount == 0) {
		    this.stepCount = (byte) (chunk[pos].length - 2);
		    this.stepTable = new byte[this.stepCount];
		    for (int i = 0; i < this.stepCount; i++) {
			this.stepTable[i] = chunk[pos][i + 2];
		    }
		}
		break;
	    case 1:
		this.waveCount = chunk[pos][1];
		break;
	    case 4:
		this.remaining = chunk[pos][1];
		this.totalCount = chunk[pos][1];
		this.displayKind = chunk[pos][2];
		break;
	    case 5:
		// 16-bit big-endian value scaled by 16/1000: 500 gives 8000 / 1000 = 8 updates per gauge
		// step.
		this.slideInterval = ((chunk[pos][1] << 8 |
			  chunk[pos][2] & 0xFF) * 16) / 1000;
		this.slideTimer = this.slideInterval;
		this.slideCount = 6;
		break;
	}
	pos++;

	rewardCap = chunk[pos][0];
	byte playerPoint = chunk[pos + 1][0];
	byte playerHeading = chunk[pos + 1][1];
	pos += 2;
	this.rankReward = chunk[pos][0];
	rewardBase = chunk[pos][1];
	pos++;
	// Signed 16-bit big-endian time: the high byte keeps its sign and the low byte is masked.
	// Bytes 0xFF, 0xA6 give -90, so timeLimit is 1440 and the timer counts up; +90 counts down
	// from 1440.
	int time = (chunk[pos][0] << 8 | chunk[pos][1] & 0xFF);
	if (time < 0) {
	    this.timeLimit = -time * 16;
	    this.timeLeft = this.timeLimit;
	    this.dirSign = 1;
	} else if (time > 0) {
	    this.timeLimit = time * 16;
	    this.timeLeft = this.timeLimit;
	    this.dirSign = -1;
	} else {
	    this.timeLeft = 0;
	    this.timeLimit = 0;
	    this.dirSign = 0;
	}
	pos++;
	this.triggerPeriod = (chunk[pos][0] << 8 | chunk[pos][1] & 0xFF) * 16;
	pos++;

	this.eventMask = chunk[pos][0];
	for (int i = 0; i < 3; i++) {
	// Same 16-bit decoding per tier, three bytes each: two for the time and one for the dodge
	// limit; -1 stays -1 so it still means no threshold instead of -16.
	int value = (chunk[pos + 1][i * 3] << 8 | chunk[pos + 1][i * 3 + 1] & 0xFF);
	  this.thresholds[i] = value == -1 ? -1 : value * 16;
	  this.thresholdLimits[i] = chunk[pos + 1][i * 3 + 2];
	}
	pos += 2;

	// Each list block is a count chunk followed by that many chunks; actor records pick lists by
	// index in bytes 5 and 6.
	byte[][] waypointLists = new byte[chunk[pos++][0]][];
	for (int i = 0; i < waypointLists.length; i++) {
	    waypointLists[i] = chunk[pos++];
	}

	byte[][] speedLists = new byte[chunk[pos++][0]][];
	for (int i = 0; i < speedLists.length; i++) {
	    speedLists[i] = chunk[pos++];
	}

	byte npcCount = chunk[pos++][0];
	if (this.type == 3) {
	  this.remaining = npcCount;
	  this.totalCount = npcCount;
	  this.displayKind = 2;
	}
	// One extra slot in each array so the player's car can sit last, where updateRace and
	// refreshActors expect it.
	this.actors = new Car[npcCount + 1];
	this.actorPoints = new byte[npcCount + 1];
	this.actorHeadings = new byte[npcCount + 1];
	for (int i = 0; i < npcCount; i++) {
	    // Byte 4 picks how the car is driven; cases 1 and 2 index the waypoint and speed lists
	    // read above, so those indexes must be in range.
	    switch (chunk[pos][4]) {
		case 0:
		  this.actors[i] = new Car(chunk[pos][1], chunk[pos][0], 2);
		  break;
		case 1:
		  this.actors[i] = new Car(chunk[pos][1], chunk[pos][0],
				waypointLists[chunk[pos][5]], speedLists[chunk[pos][6]]);
		  break;
		case 2:
		  this.actors[i] = new Car(chunk[pos][1], chunk[pos][0],
				waypointLists[chunk[pos][5]], speedLists[chunk[pos][6]][0],
				      speedLists[chunk[pos][6]][1]);
		  break;
		case 3:
		  this.actors[i] = new Car(chunk[pos][1], chunk[pos]);
		  break;
		case 4:
		case 5:
		  this.actors[i] = new Car(chunk[pos][1], chunk[pos][0]);
		  break;
		default:
		  throw new RuntimeException(
			"Unrecognized AI type " + chunk[pos][4]);
	    }
	    this.actorPoints[i] = chunk[pos][2];
	    // Headings are stored in quarter turns and scaled by Game.quarter, then cast to a byte.
	    this.actorHeadings[i] = (byte) (chunk[pos][3] * Game.quarter);
	    pos++;
	}
	// The last actor slot holds the player's car
	this.actorPoints[npcCount] = playerPoint;
	this.actorHeadings[npcCount] = (byte) (playerHeading * Game.quarter);
	// The shared player car object is stored, so changes made through actors affect Game.mapView.
	this.actors[npcCount] = Game.mapView;
	byte spriteCount = chunk[pos++][0];
	// Sprites occupy the next spriteCount chunks starting at pos.
	this.triggers = Sprite.parseSprites(chunk, pos, pos + spriteCount);
	int cpCount = 0;
	// Two passes: count the triggers in state 2 of category 2, then copy them in trigger order;
	// that order is the route of a checkpoint lap.
	for (int i = 0; i < this.triggers.length; i++) {
	    if (this.triggers[i].state == 2) {
		if (this.triggers[i].getCategory() == 2) {
		    cpCount++;
		}
	    }
	}
	this.checkpoints = new Sprite[cpCount];
	cpCount = 0;
	for (int i = 0; i < this.triggers.length; i++) {
	    if (this.triggers[i].state == 2) {
		if (this.triggers[i].getCategory() == 2) {
		    this.checkpoints[cpCount++] = this.triggers[i];
		}
	    }
	}
	// Sized like actors, so every actor, the player included, starts with zero hits.
	this.checkpointHits = new byte[npcCount + 1];
    }// MissionState


    /**
     * Places actors, registers triggers and actors with the map view, then does type-specific
     * setup; a type 1 mission needs at least one checkpoint because setupPhase reads
     * checkpoints[0].
     */
    private void startMission(boolean carSpawn)
    {
	refreshActors(carSpawn);
	Game.getMapView().setObjects(this.triggers, this.actors);
	this.started = true;
	switch(this.type)        {
	    case 1:
		  setupPhase();
		  break;
	    case 5:
		  beginFinale();
		  break;
	    default:
		break;
	}
	Game.playTrack(this.type == 1 ? 2 : 3);
    }


    /**
     * Works on activeMission, the instance enterMission started. The last actor of kind 5 becomes
     * the rival and gets mode 20 with delay 490; the player is placed at spawn 47, shifted 16384
     * in x, and the camera frames both cars before the gauge target is drawn.
     */
    private void beginFinale()
    {
	Car finalActor = null;
	for (int i = 0; i < activeMission.actors.length; i++) {
	    Car actor = activeMission.actors[i];
	    if (actor.kind == 5)
      {
	      finalActor = actor;
	      actor.state.mode = 20;
	      actor.state.delay = 490;
	    }
	}
	Game.mapView.placeAt(Game.threeQuarter,
			    Game.getMapView().getSpawnX((byte) 47),
			    Game.getMapView().getSpawnY((byte) 47));
	Game.mapView.anchor.moveBy(-16384, 0);
	Game.mapView.body.moveBy(-16384, 0);
	Game.setFocus(Game.mapView, finalActor);
	activeMission.initTimers();
    }


    /**
     * Draws the mission markers.
	* @param graphics
	* @param priority Only draw elements of this priority level
     */
    public final static void drawHud(Graphics graphics, int priority)
    {
	// With no mission chosen, only priority 0 draws: an icon for each slot whose mission is
	// offered (status 0 or 1) or failed (7), or a single label when none is.
	if (missionId == -1) {
	  // At the menu: draw the available missions
	  if (activeMission != null || priority != 0)
	      return;
	  boolean gotMission = false;
	  for (int i = 0; i < slotMissions.length; i++) {
	    int status = getMissionByte(slotMissions[i], 0);
	    if (status == 0 || status == 1 || status == 7) {
		gotMission = true;
		// The slot number is ORed into the low bits, so slot 2 gives byte 0xD2.
		Game.getMapView().drawIcon(graphics,
		    (byte) (0xFFFFFFD0 | i),
				      5);
		if (Game.screenState == 'p') {
		  Sprite.drawBlinking(graphics, i);
		}
	    }
	  }
	  if (gotMission == false) {
	    Game.getMapView().drawLabel(graphics, (byte) (0xFFFFFFD6));
	    if (Game.screenState == 'p') {
		Sprite.drawBlinking(graphics, 6);
	    }
	  }
	  return;
	}
	// Mission is active
	byte targetPos = missionData[missionId * recordSize + 2];
	if (priority == 0 && activeMission == null) {
	  if (returnSlot != -1) {
	    Game.getMapView().drawIcon(graphics, (byte) (0xFFFFFFD0 | returnSlot), 5);
	    Sprite.drawBlinking(graphics, returnSlot);
	  }
	  return;
	}
	// At another priority a label is drawn instead, carrying the mission's map index only when
	// drawing priority 0.
	if (targetPos != priority) {
	  Game.getMapView().drawLabel(graphics,
		(byte) (0xFFFFFFDC | (priority == 0 ? targetPos : 0)));
	  return;
	}
	// Are we active?
	if (activeMission == null || getCurrentStatus(0) != 5
	    || (activeMission.type == 1
	    && (activeMission.pauseTimer > 0
	    || missionId == 2 || missionId == 10 || missionId == 20
	    || missionId == 25))) {
	  return;
	}
	switch (activeMission.type) {
	  case 0:
	    for (int i = 0; i < activeMission.triggers.length; i++) {
		Sprite sprite = activeMission.triggers[i];
		if (sprite.state == 3 && sprite.getCategory() != 5) {
		  Game.drawMarker(graphics, sprite.posX, sprite.posY,
			sprite.getCategory());
		}
	    }
	    break;
	  case 1: {
	    if (Game.mapIndex == 3) {
		return;
	    }
	    // Finds the player's slot, which the constructor put last, to read its hit count.
	    int i = 0;
	    while (i < activeMission.actors.length) {
	      if (activeMission.actors[i] == Game.mapView) {
		break;
	      }
		i++;
	    }
	    byte hitCount = activeMission.checkpointHits[i];
	    // Hits modulo the checkpoint count gives the next checkpoint, so with 4 checkpoints and 6
	    // hits the marker is on checkpoint 2 of the second lap.
	    int spriteID = hitCount % activeMission.checkpoints.length;
	    Sprite sprite = activeMission.checkpoints[spriteID];
	    Game.drawMarker(graphics, sprite.projectX(0, 0),
		    sprite.projectY(0, 0), 1);
	    break;
	  }
	  case 2:
            Game.drawMarker(graphics,
			activeMission.actors[0].getAnchorX(),
			activeMission.actors[0].getAnchorY(),
			1);
	    break;
	  case 3:
	    for (int i = 0; i < activeMission.actors.length; i++) {
		Car actor = activeMission.actors[i];
		if (actor != Game.mapView && actor.state.mode != 14) {
		  Game.drawMarker(graphics,
			actor.getAnchorX(),
			actor.getAnchorY(),
			2);
		}
	    }
	    break;
	  case 4:
	    // While an actor is being led (AiController.lastIndex set) the drop points, category 3
	    // triggers, are marked; otherwise every actor not yet in mode 19 is marked.
	    if (AiController.lastIndex != -1) {
        for (int i = 0; i < activeMission.triggers.length; i++) {
          Sprite sprite = activeMission.triggers[i];
          if (sprite.getCategory() == 3) {
            Game.drawMarker(graphics,
            sprite.posX, sprite.posY, 1);
          }
        }
	      break;
	    }
      for (int i = 0; i < activeMission.actors.length; i++) {
        Car actor = activeMission.actors[i];
          if (actor != Game.mapView && actor.state.mode != 19) {
            Game.drawMarker(graphics,
			actor.getAnchorX(), actor.getAnchorY(), 1);
		}
	    }
	  default:
	    break;
	}
    }


    /**
     * Draws the running mission's HUD: the timer, the dodge icons, then a panel chosen by type.
     */
    public final void drawMission(Graphics graphics)
    {
	if (getCurrentStatus(0) != 5) {
	  return;
	}
	boolean isStory = this.type == 1;
	if (this.dirSign == 1) {
        // Counting up shows elapsed time, limit minus timeLeft; counting down shows what is left;
        // both are divided by 16 into seconds.
        drawTimer(graphics, isStory, (this.timeLimit - this.timeLeft) / 16);
	} else if (this.dirSign == -1) {
	    drawTimer(graphics, isStory, this.timeLeft / 16);
	}
	// Draw misses
	int x = GameScreen.centerX - this.dodgeCount * 10 / 2;
	for (int i = 0; i < this.dodgeCount; i++) {
	    Sprite.drawFrame(graphics, 176, x, 0, 0);
	    x += 10;
	}

	switch (activeMission.type) {
	  case 0:
	    if (!isStoryMission(missionId)) {
		  drawPayout(graphics);
	    }
	    break;
	  case 1:
        drawResult(graphics);
	    break;
	  case 2:
        drawSimple(graphics);
	    break;
	  case 3:
	  case 4:
        drawRank(graphics, this.displayKind == 2 ? 239 : 240,
	      this.totalCount - this.remaining,
	      this.totalCount);
	    break;
	  case 5:
	    // The gauge draws two halves clipped by slideOffset: at 23 the left clip width is 0, and
	    // at 0 both halves are fully shown with the joined frame 92 on top.
	    int xPos = GameScreen.screenWidth / 2 - 28;
	    int yPos = GameScreen.screenHeight - 25;
	    int x_1 = xPos + 2;
	    int x_2 = x_1 + 28 + 2;
	    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	    Sprite.drawFrame(graphics, 89, xPos, yPos, 0);
	    if (this.slideCount > 1) {
		int offset = this.slideOffset > 0 ? this.slideOffset : -this.slideOffset;
		graphics.setClip(x_1, yPos, 23 - offset, 100);
		Sprite.drawFrame(graphics, 91, x_1, yPos, 2);
		graphics.setClip(x_2 + offset, yPos, 100, 100);
		Sprite.drawFrame(graphics, 90, x_2, yPos, 2);
		if (this.slideOffset == 0) {
		  Sprite.drawFrame(graphics, 92, xPos, yPos, 0);
		}
        Sprite.drawFrame(graphics,
		  101 + activeMission.slotTarget - 1,
			    0,
			    GameScreen.screenHeight,
			    0);
	    }
	    break;
	}
    }

    // Draws a value as mm:ss digits
    private void drawTimer(Graphics graphics, boolean isStory, int value)
    {
	// Digits are drawn from right to left starting at xPos, 10 pixels apart, with only 5 pixels
	// after the separator; negative values show as 00:00.
	int xPos = isStory ? GameScreen.screenWidth - 10 : (GameScreen.screenWidth + 30 + 5) / 2;
	if (value < 0) {
	    value = 0;
	}
	// For 125 seconds: minutes 2, seconds 5, digits 0, 2, separator, 0, 5.
	int minutes = value / 60;
	int seconds = value % 60;
	timerDigits[0] = minutes / 10;
	timerDigits[1] = minutes % 10;
	timerDigits[3] = seconds / 10;
	timerDigits[4] = seconds % 10;
	for (int i = 4; i >= 0; i--) {
	    Sprite.drawFrame(graphics, 107 + timerDigits[i], xPos, 0, 0);
	    xPos -= i == 2 ? 5 : 10;
	}
    }

    private void drawResult(Graphics graphics)
    {
	// Countdown frames start at 129; pauseTimer 63 shows frame 132 and 15 shows frame 129.
	if (pauseTimer > 0 && Game.screenState == 'p') {
	    Sprite.drawFrame(graphics,
		129 + pauseTimer / 16,
		GameScreen.screenWidth / 2,
		GameScreen.screenHeight / 5,
		0);
	}
	if (missionId != 27 && missionId != 8
        && pauseTimer == 0) {
	  // lostCount is the number of rivals ahead of the player; it is clamped to 3 so only frames
	  // 133 to 136 are used.
	  if (lostCount >= 4) {
	    lostCount = 3;
	  }
        Sprite.drawFrame(graphics,
		133 + lostCount,
		    GameScreen.screenWidth,
		    0,
		    0);
	}
	if (missionId != 27) {
	  // Total waves
	  if (missionId == 17)        {
	    Sprite.drawFrame(graphics, 128, GameScreen.screenWidth - 9, 8, 0);
	  } else   {
	    // Draws laps as current / total; the current lap is capped at waveCount after the finish,
	    // and mission 17 shows frame 128 in place of a total.
	    Sprite.drawFrame(graphics, 118
	      + this.waveCount, GameScreen.screenWidth
		- 9, 0, 0);
	  }
        Sprite.drawFrame(graphics, 117, GameScreen.screenWidth
	    - 18, 0, 0);
	    Sprite.drawFrame(graphics,
		118 + (wave > waveCount ? waveCount : wave),
		GameScreen.screenWidth - 27,
		0,
		0);
	}
	// Visible for 4 of every 8 ticks while hintTimer runs down from 48.
	if (hintTimer >= 0 && (hintTimer >> 1 & 3) < 2) {
	    Sprite.drawFrame(graphics, 234, GameScreen.centerX, GameScreen.screenHeight / 5, 0);
	}
    }

    private void drawSimple(Graphics graphics)
    {
	if (pauseTimer > 0 && Game.screenState == 'p') {
	    // Digit frames start at 107, so the countdown shows pauseTimer / 16 + 1.
	    Sprite.drawFrame(graphics,
		107 + pauseTimer / 16 + 1,
		    GameScreen.screenWidth / 2,
		    24,
		    0);
	}
    }

    private void drawRank(Graphics graphics, int spriteID, int first, int second)
    {
	// Draws right to left: the total as a digit frame, separator frame 105, the done count, then
	// the icon; each count is drawn as one frame, 107 + n.
	int pos = GameScreen.screenWidth - 10;
	Sprite.drawFrame(graphics, 107 + second, pos, 0, 0);
	pos -= 10;
	Sprite.drawFrame(graphics, 105, pos, 0, 0);
	pos -= 10;
	Sprite.drawFrame(graphics, 107 + first, pos, 0, 0);
	pos -= 10;
	Sprite.drawFrame(graphics, spriteID, pos, 0, 0);
    }

    private void drawPayout(Graphics g)
    {
      // With no step table, done over total is shown; otherwise one box per step, with frame 138 +
      // i over each box from stepIndex onward.
      if (this.stepTable == null) {
	  drawRank(g, missionId == 5 ? 142 : 175, this.stepIndex, this.stepCount);
	  return;
	}
	int xPos = GameScreen.screenWidth - 12;
      for (int i = this.stepTable.length - 1; i >= 0; i--) {
      Sprite.drawFrame(g, 137, xPos, 0, 0);
	  if (this.stepIndex <= i) {
	    Sprite.drawFrame(g, 138 + i, xPos, 0, 0);
	    xPos -= 12;
	  }
	}
    }

    private void setupPhase()
    {
	// The race targets the first checkpoint and finishes on the last one in trigger order.
	this.targetCheckpoint = this.checkpoints[0];
	this.finalCheckpoint = this.checkpoints[this.checkpoints.length - 1];

	// updateRace counts this down; from 63 the cars are held in place until 16, and mission 27's
	// 15 only waits.
	this.pauseTimer = missionId == 27 ? 15 : 63;
	for (int i = 0; i < this.actors.length; i++) {
	    this.actors[i].state.halt();
	}
    }

    /**
     * Returns the first actor with that kind and anchor image offset, or null when there is none
     * or no actors exist.
     */
    public final Car getTarget(int type, int imageId)
    {
	Car result = null;
	if (this.actors != null) {
	    for (int i = 0; i < this.actors.length; i++) {
		Car actor = this.actors[i];
		if ((actor.kind == type) && (actor.anchor.imageOffset == imageId)) {
		    result = actor;
		    break;
		}
	    }
	}
	return result;
    }

    /**
     * Tears down map objects and player state for the mission; a type 5 mission that ended with
     * status 6 also moves the game to the next level. The checkpoint fields are cleared on
     * activeMission, so this is meant to be called on that instance.
     */
    public final void cleanupMission()
    {
	Game.setFocus(Game.mapView, null);
	if (this.type == 5) {
	  if (getCurrentStatus(0) == 6) {
        Game.advanceLevel();
	  }
	}
    Game.getMapView().clear();
    this.triggers = new Sprite[0];
    Game.mapView.resetState();
    Game.mapView.state.mode = 0;
    AiController.lastIndex = -1;
    dialogCar = null;

    activeMission.lastCheckpoint = null;
    activeMission.targetCheckpoint = null;
}

    public final void initTimers()
    {
	// Restarts the gauge: new target, offset fully slid out, six steps of count.
	this.slotTarget = Game.randomRange(1, 5);
	this.slideOffset = 23;
	this.slideCount = 6;
    }

    /**
     * Runs each update of a type 5 mission; reaching the target gear plays unlock 6 once. The
     * slide and the leader check below run only when slideTimer expires, once per slideInterval
     * updates.
     */
    public final void updateDragRace()
    {
      if (Game.mapView.gear - 1 == this.slotTarget) {
  	 tryUnlock(6);
      }
	this.slideTimer -= 1;
	// Slides in one step per interval until the offset is 0, then counts slideCount down; at 0 a
	// new target is chosen and the gauge slides in again.
	if (this.slideTimer <= 0) {
      if (this.slideOffset == 0)
        {
		this.slideCount -= 1;
		if (this.slideCount == 0) {
	   initTimers();
		}
	   } else {
	     this.slideOffset -= 1;
	   }
	   this.slideTimer = this.slideInterval;
	Car leader = AiController.findLeader();
    // Once the leading car's posY is at or below 377398 the race is lost after 24 updates.
    if (leader != null && leader.anchor.posY <= 377398) {
		setPendingEvent(-24);
	}
    }

    }

    public final int scoreFor(int actorS)
    {
	// Pays only when the gear minus one hits the target while the count is between 1 and 5: count
	// 3 with interval 8 gives 426 * (69 + 8) = 32802; anything else costs 14000.
	if ((actorS - 1) == this.slotTarget && this.slideCount != 0
	    && this.slideCount != 6) {
	    return 426 * (this.slideCount * 23 + this.slideInterval);
	} else {
	    return -14000;
	}
    }

    public final void updateTail(GameMap tileMap)
    {
	// actors[0] is the car to keep near; once it completes a lap of its waypoints the mission is
	// won and the car is stopped.
	Car target = this.actors[0];
	if (target.state.getWaypointLap() == 1) {
	  setPendingEvent(24);
	  target.resetState();
	  target.state.halt();
	}
	// The allowed window is 98304 to 327680 from the target (from 0 for mission 3); being too
	// close also counts as outside.
	int dist = missionId == 3 ? 0 : 98304;
	this.distanceToTarget =
	  Game.hypotFixed(Game.mapView.getAnchorX() - target.getAnchorX(),
	  Game.mapView.getAnchorY() - target.getAnchorY());
	// Inside the window the grace timer is cleared; outside it starts at 79 and is counted down on
	// each later update, and reaching 0 fails the mission on the next frame.
	if (this.distanceToTarget >= dist
	    && this.distanceToTarget <= 327680) {
	    this.pauseTimer = 0;
	} else if (this.pauseTimer > 0) {
        this.pauseTimer -= 1;
	  if (this.pauseTimer <= 0) {
	    setPendingEvent(-1);
	  }
	} else {
        this.pauseTimer = 79;
	}
    }

    /**
     * True whenever the active mission has this type, running or not; isActiveOfType also requires
     * status 5.
     */
    public final static boolean isMissionType(int type)
    {
	boolean result = false;
	if ((activeMission != null) && (activeMission.type == type)) {
	    result = true;
	}
	return result;
    }

    public final static boolean isActiveOfType(int type)
    {
	boolean result = false;
	if ((activeMission != null)
	    && (activeMission.type == type)
	    && (getCurrentStatus(0) == 5)) {
	    result = true;
	}
	return result;

    }


    public static final boolean isStoryMission(int id)
  {
    // These missions are won when their timer runs out and show no step panel.
    return id == 13 || id == 19 || id == 26 || id == 28 || id == 30;
  }


    public static final int getMissionByte(int missionID, int offset)
    {
	// Ids of -1 or 32 and above read as -1, the locked status, with no table access.
	if (missionID == -1 || missionID >= 32) {
	    return -1;
	}
	return missionData[missionID * recordSize + offset];
    }

    public static final int getCurrentStatus(int offset)
    {
	return getMissionByte(missionId, offset);
    }

    public static final boolean isMissionActive()
    {
	// True only after the current mission has ended, won (6) or failed (7).
	int status = getCurrentStatus(0);
	boolean result = true;
	if ((status != 6) && (status != 7)) {
	    result = false;
	}
	return result;
    }

    public final void updateRace(GameMap tileMap)
    {
	// Runs each update of a checkpoint race: the start countdown first, then standings, rubber
	// banding and the finish checks.
	if (this.hintTimer >= 0) {
	    this.hintTimer--;
	}
	if (this.pauseTimer > 0)         {
      this.pauseTimer -= 1;
	  // Above 16 the player is put back at the start and the clock stays full, so nothing before
	  // the green light counts.
	  if (this.pauseTimer > 16) {
	      Game.mapView.restart(Game.mapIndex == 3);

		this.timeLeft = this.timeLimit;
	    return;
      }
  // At exactly 16 all hit counts and actor timers are cleared once.
  if (this.pauseTimer == 16) {
		for (int i = 0; i < this.actors.length; i++) {
		    this.checkpointHits[i] = 0;
	      this.actors[i].state.clearTimer();
	    }
  }
	  return;
	}
	this.lostCount = 0;
	// The player is the last actor; each rival is compared against the player's hits and distance
	// to its next checkpoint.
	int playerCNum = this.actors.length - 1;
	int dist = calcDistance(playerCNum);
	byte hits = this.checkpointHits[playerCNum];
	boolean canWarn = false;

	for (int i = 0; i < playerCNum; i++) {
	    int cpDist = calcDistance(i);
	    boolean lost = false;
	    byte thisHits = this.checkpointHits[i];
	    // A rival is ahead with more hits, or with equal hits and a shorter distance to its next
	    // checkpoint; rivals ahead are slowed and the rest sped up.
	    if (thisHits > hits) {
		lost = true;
	    }
	    if ((thisHits == hits) && (dist > cpDist)) {
		lost = true;
	    }
	    if (lost) {
		  this.lostCount++;
		  this.actors[i].state.decelerate();
	    } else {
		  this.actors[i].state.accelerate();
	    }
	    // canWarn stays false only when every rival has finished all laps, which below loses the
	    // race if any rivals exist.
	    if (thisHits < this.checkpoints.length * this.waveCount) {
		canWarn = true;
	    }
	}
	if ((missionId == 27) && (hits == 15)) {
	  setPendingEvent(24);
	} else if (hits == this.waveCount * this.checkpoints.length) {
	  for (int i = 0; i < this.actors.length; i++) {
	      this.actors[i].state.mode = 2;
	  }
	  setPendingEvent(this.lostCount == 0 ? 24 : -24);
	} else if (missionId == 0
	  && hits == (this.waveCount - 1) * this.checkpoints.length) {
	  // Mission 0 ends one lap early
	  setPendingEvent(this.lostCount == 0 ? 24 : -24);
	}

	int lastWave = this.wave;

	// With 4 checkpoints and 8 hits this gives lap 3; entering the last lap of a multi-lap race
	// starts the hint.
	this.wave = hits / this.checkpoints.length + 1;
	if (this.wave == this.waveCount && lastWave != this.waveCount) {
	    if (this.waveCount != 1) {
        this.hintTimer = 48;
	    }
	}

	if (canWarn || playerCNum == 0) {
	    return;
	}
      setPendingEvent(-24);
    }

   private int calcDistance(int i)
    {
	// Distance from the actor's body to its next checkpoint; if the body already touches it, the
	// distance to the checkpoint after it is used, so the actor is not ranked as if it stood at
	// zero.
	Car npCKart = this.actors[i];
	Sprite cpSprite = npCKart.body;
	byte wpIdx = this.checkpointHits[i];
	int dstIdx = wpIdx % this.checkpoints.length;

	Sprite waypoint = this.checkpoints[dstIdx];
	int dist = cpSprite.distanceFrom(waypoint);
	Sprite ncpSprite = cpSprite.findCollision(waypoint);
	if (ncpSprite != null) {
	    if (i == this.actors.length - 1) {
		// Only the player's touch lets the checkpoint adjust the clock through applyOffset.
		this.timeLeft = waypoint.applyOffset(this.timeLeft);
	    }
	    dist = cpSprite.distanceFrom(this.checkpoints[(wpIdx + 1) % this.checkpoints.length]);
	}

	return dist;
    }

    /**
     * Ends the mission when time or dodges run out: only mission 17 can win here, and only past
     * lap 3; the rest lose after 24 updates.
     */
    private void pickCheckpoint()
    {
	boolean success = false;
	if (missionId == 17) {
        success = this.wave > 3;
	}
	setPendingEvent(success ? 24 : -24);
    }


    private void updateMission(GameMap tileMap)
    {
	// Any timed mission ends at exactly 0: story missions are then won on the next frame, others
	// with a tier-2 time threshold go to pickCheckpoint, and the rest keep running.
	if (this.dirSign != 0)        {
	  this.timeLeft -= 1;
	  if (this.timeLeft == 0) {
	    if (isStoryMission(missionId)) {
		setPendingEvent(1);
		return;
	    } else if (this.thresholds[2] != -1) {
		pickCheckpoint();
		return;
	    }
	  }
	}

	// Exceeding the tier-2 dodge limit ends the mission the same way.
	if ((this.thresholdLimits[2] != -1) && (this.thresholdLimits[2] < this.dodgeCount)) {
	  pickCheckpoint();
	  return;
	}

	switch (this.type) {
	  case 0:
	    updateCollect();
	    break;
	  case 1:
	    updateRace(tileMap);
	    break;
	  case 2:
	    updateTail(tileMap);
	    break;
	  case 5:
	    updateDragRace();
	    break;
	  default:
	    break;
	}
    }

    public final void updateCollect()
    {
      // Once every step is done the mission is won after 24 updates.
      if (this.stepIndex == this.stepCount) {
      setPendingEvent(24);
	  return;
	}

      if (this.stepTable != null) {
	    for (int i = 0; i < this.triggers.length; i++) {
	      this.triggers[i].tickAnimation(this.triggerPeriod);
	    }
	}
    }

    public static final void markEvent(int type)
    {
      // Accepts at most one counted event per 16 ticks; the cooldown starts only when the event
      // kind is in the mask.
      if (Game.tickCount < nextCheckTick) {
	  return;
	}

      if (activeMission == null || activeMission.started == false) {
	  return;
	}

      if ((activeMission.eventMask & 1 << type) != 0) {
      // Dodges are counted only for missions that set a tier-2 dodge limit.
      if (activeMission.thresholdLimits[2] != -1) {
		activeMission.dodgeCount = (byte) (activeMission.dodgeCount + 1);
	}

    nextCheckTick = Game.tickCount + 16;
      }
    }

    public static final boolean canStartMission()
    {
    // True on map 0, or on map 2 for missions 27 and 17.
    if (Game.mapIndex == 0 || (Game.mapIndex == 2 &&
	   (missionId == 27 || missionId == 17))){
	  return true;
	}
      return false;
    }

    public static final void onActorHit(Car car, Sprite item)
    {
    // Collisions count only in play, not on menu state 'G'.
    if (Game.menuState == 'G' || Game.screenState != 'p') {
	  return;
	}

      // In a race a category 3 item plays the first unlock among 0 to 4 that is still due,
      // stopping at the first that fires, then the hit is passed to onCheckpoint for lap counting.
      if (isMissionType(1)) {
      if (item.getCategory() == 3) {
      if (!tryUnlock(0) && !tryUnlock(1) && !tryUnlock(2) && !tryUnlock(3)) {
        tryUnlock(4);
      }
	}
	  activeMission.onCheckpoint(car,
              item);
	  return;
	}

      // In the gear race a category 3 item is the finish: the leader stops and the mission is won.
      if (isMissionType(5) && item.getCategory() == 3) {
	  Car leader = AiController.findLeader();
	  if (leader != null)
	      leader.state.mode = 2;
	  setPendingEvent(24);
	  return;
	}

      // In a type 4 mission a led car reaching a category 3 drop point is marked delivered (mode
      // 19) once; the last delivery wins the mission.
      if (isMissionType(4) && AiController.lastIndex != -1
	    && car != Game.mapView
	    && item.getCategory() == 3) {
	  Car follower = activeMission.actors[AiController.lastIndex];
	  if (follower.state.mode != 19) {
	    car.resetState();
	  // A kind 3 follower also starts script 45 and becomes dialogCar, which the next selectSlot
	  // hands off.
	  if (follower.kind == 3) {
	      startScript(45);
	      dialogCar = follower;
	    }
	    Game.setFocus(Game.mapView, null);
	  follower.state.mode = 19;

        activeMission.remaining -= 1;
	    if (activeMission.remaining == 0) {
		setPendingEvent(24);
	    }
	    AiController.lastIndex = -1;
	    item.rotateFrames();
	  }
	}
    }

   private void onCheckpoint(Car kart, Sprite checkpoint)
    {
	// Mission 0 only animates category 3 checkpoints, and mission 11 counts nothing while no actor
	// is being led.
	if (checkpoint.getCategory() == 3) {
      if (missionId == 0) {
        checkpoint.stepFrame();
	    return;
      }
    }
    if (missionId == 11) {
      if (AiController.lastIndex == -1) {
        return;
      }
    }
	int playerID = 0;
	for (playerID = 0; playerID < this.actors.length; playerID++) {
      if (this.actors[playerID] == kart) {
	    break;
      }
    }

    // Only the checkpoint this actor needs next counts: with 4 checkpoints and 5 hits that is
    // checkpoint 1, and the player's next target becomes checkpoint 2.
    int checkpointNum = this.checkpointHits[playerID] % this.checkpoints.length;

	if (checkpoint == this.checkpoints[checkpointNum]) {
      if (kart == Game.mapView) {
        this.lastCheckpoint = checkpoint;

	    this.targetCheckpoint = this.checkpoints[checkpointNum == this.checkpoints.length - 1 ? 0 : checkpointNum + 1];
        this.timeLeft = checkpoint.applyOffset(this.timeLeft);
	  }
      // The hit count is capped at Byte.MAX_VALUE, 127.
      if (this.checkpointHits[playerID] < Byte.MAX_VALUE) {
      this.checkpointHits[playerID]++;
	  }
	}
    }

    public static final void onTrigger(Sprite item)
    {
	// Trigger hits matter only to type 0 missions.
	if (activeMission != null) {
      if (activeMission.type == 0) {
        activeMission.onScriptStep(item);
      }
	}
    }

    private void onScriptStep(Sprite trigger)
    {
      // Does nothing once every step is done; category 5 triggers never advance or reset the
      // sequence.
      if (this.stepIndex == this.stepCount) {
	  return;
	}

      byte type = 0;
      if (this.stepTable != null) {
      type = this.stepTable[this.stepIndex];
  }
	int category = trigger.getCategory();
	// A matching category, or any category except 5 when there is no table, advances one step and
	// may play unlock 5 or 13.
	if (category == type || (type == 0 && category != 5)) {
      this.stepIndex++;
      tryUnlock(5);
      tryUnlock(13);
	  return;
	}
	// Wrong trigger restarts an ordered sequence
      if (this.stepTable != null
	  && trigger.getCategory() != 5) {
	  this.stepIndex = 0;
      tryUnlock(14);
	}
    }

    /**
     * The parameter is a map index, unlike the static field it shadows. Without a mission, play
     * resumes; mission 0 places its actors and sets them all to mode 9. Another opened mission
     * (status 4) is entered only when its record byte 2 equals this value.
     */
    public static final void onPlayerReached(int missionId)
    {
      if (MissionState.missionId == -1) {
	  Game.screenState = 'p';
	  return;
	}

      if (MissionState.missionId == 0) {
	  playNpcPair((byte) 121, 7, (byte) 122, 5);
        for (int i = 0; i < activeMission.actors.length; i++) {
        activeMission.actors[i].state.mode = 9;
	  }
    Game.getMapView().setObjects(activeMission.triggers, activeMission.actors);
	}
      int missionIdx = MissionState.missionId * MissionState.recordSize;
      if (missionData[missionIdx + 2] == missionId && missionData[missionIdx + 0] == 4
        && MissionState.missionId != 0) {
	  enterMission(true);
	} else {
	  Game.screenState = 'p';
	}
    }

    private static void enterMission(boolean carSpawn)
    {
	// Resets bonus items and starts the mission, with per-mission extras and camera focus. It ends
	// by starting script 17, whose end sets the status to 5 so updates begin.
	Game.bonusCount = Game.getMapView().resetBonusItems();
        activeMission.startMission(carSpawn);
      if (missionId == 11) {
        for (int i = 0; i < activeMission.actors.length; i++) {
	    if (activeMission.actors[i].kind == 3) {
			activeMission.actors[i].state.beginDeparture();
        Game.setFocus(Game.mapView, activeMission.actors[i]);
	    }
	  }
      } else if (missionId == 27) {
	  Sprite.placeGiver(0, (byte) 121);
      } else if (missionId == 24) {
	  Sprite.placeGiver(4, (byte) 125);
	}
	if (activeMission.type == 5) {
	Car leader = AiController.findLeader();
	    Game.setFocus(Game.mapView, leader);
	} else if (missionId != 11) {
	  Game.setFocus(Game.mapView, null);
	}
	Game.scrollMap();
	Game.screenState = 'p';
	startScript(17);
    }

    private static void playNpcPair(byte pointA, int headingA, byte pointB, int headingB)
    {
      // Places the kind 3, image 0 actor at point A; then either the kind 1 actor or, if none
      // exists, the kind 3, image 1 actor goes to point B. Headings are in eighths of a turn.
      Car actor;
        if ((actor = activeMission.getTarget(3, 0)) != null) {
        Game.getMapView().placeActor(actor, pointA, Game.eighth * headingA);
	}
      if ((actor = activeMission.getTarget(1, 0)) != null) {
        Game.getMapView().placeActor(actor, pointB, Game.eighth * headingB);
        return;
      }
      if ((actor = activeMission.getTarget(3, 1)) != null) {
        actor.init((byte) 0, 1);
    Game.getMapView().placeActor(actor, pointB, Game.eighth * headingB);
	}
    }

    public static final int getCurrentSlot()
    {
      if (missionId == -1) {
	  return -1;
      }
    return missionData[missionId * recordSize + 1];
    }

    public static final void selectSlot(int slotId)
    {
      // While a delivered car waits to talk, picking any slot plays its departure script instead
      // of opening a slot dialog.
      if (dialogCar != null) {
	  startScript(42);
	  dialogCar.state.beginDeparture();
	  Game.setFocus(Game.mapView, dialogCar);
        tryUnlock(11);
        Game.mapView.resetState();

	  return;
      }

	activeSlot = slotId & 0xF;
	int correct;
    // Talks about the current mission if one is chosen, otherwise about the slot's own mission;
    // the offer buttons are enabled only for status 0 or 1.
    if ((correct = missionId) == -1) {
    correct = slotMissions[activeSlot];
	}
	int status = getMissionByte(correct, 0);
    Game.showMenu(resolveDialogTarget(), activeSlot,
	 status == 0 || status == 1, false, true);
	Game.mapView.state.mode = 0;
    }

   private static int resolveDialogTarget()
    {
	// Picks the dialog text index; a slot with no mission gives 10 + slot and slot 6 gives 17 once
	// the bonus flag is set.
	int slotMission = slotMissions[activeSlot];
	int currentSlot = getCurrentSlot();
      if (activeSlot == 6 && hasBonusFlag()) {
      return 17;
	}
      if (currentSlot != -1 && currentSlot != activeSlot) {
      return missionId * textsPerMission + textBase + 8;
	}

	if (slotMission == -1) {
      return (byte) (10 + activeSlot);
	}

	int finalMission = missionId;
      if (finalMission == -1) {
    finalMission = slotMission;
	}
      // For mission 2 with status 3 this returns 20 + 40 + 3 = 63; an opened mission (status 4)
      // uses offset 5, so 65.
      int finalIndex = finalMission * textsPerMission + textBase;
	int status = missionData[finalMission * recordSize + 0];
      // Locked missions must never be offered in dialog; reaching one throws.
      if (status == -1) {
	  throw new RuntimeException("NPC talking about locked mission");
	}
      if (status == 4) {
      return finalIndex + 5;
      }
      return finalIndex + status;
    }

    public static final boolean hasBonusFlag()
    {
      // Completion flags map mission i to bit i % 8 of flagBits[i / 8], so this is true once
      // mission 29 has been won.
      return (flagBits[3] & 0x20) != 0;
    }

    public static final void retryMission()
    {
    Game.refillNitro();
    Game.revertScore();
	// Sets the status back to opened, rebuilds the mission from its blob and the map, and
	// re-enters it; unlocks are recomputed so only the unlocks of won missions stay blocked.
	missionData[missionId * recordSize + 0] = 4;
    activeMission.cleanupMission();
	activeMission = new MissionState(missionId);

    resetUnlocks();
    Game.resetCamera();
    Game.rebuildMap();
    enterMission(true);
      if (missionId == 0) {
        // On retrying mission 0 its category 3 triggers in state 2 are marked done.
        for (int i = 0; i < activeMission.triggers.length; i++) {
        Sprite sprite = activeMission.triggers[i];
          if (sprite.state == 2 && sprite.getCategory() == 3) {
          sprite.markDone();
	    }
	}
      }

    }

    public static final void abandonMission()
    {
    // Mission 0 restarts from its intro script; any other mission is marked failed (7) and the
    // player goes back to map 0.
    Game.revertScore();
	clearCurrent();

      if (missionId == 0) {
        resetUnlocks();
	  missionData[0] = 4;
        activeMission = new MissionState(0);
	 startScript(0);
	} else {
	  missionData[missionId * recordSize + 0] = 7;
	  if (Game.mapIndex != 0) {
        Game.changeMap(0);
	  }
      Game.setFocus(Game.mapView, null);
	}
    }

    public static final void resetCounters()
    {
    rankReward = 0;
      rewardBase = 0;
      rewardCap = 0;
    }

    public static final void clearCurrent()
    {
      if (activeMission == null) {
	  return;
	}

      // Only activeMission is dropped; missionId is put back afterwards, so the failed or finished
      // mission stays current until dialog clears it.
      int activeId = missionId;
    activeMission.cleanupMission();
	activeMission = null;
	missionId = -1;
    resetCounters();
	missionId = activeId;
    }

    public static final void onFrame(GameMap tileMap)
    {
	// Updates run only while the mission is running (status 5) on its own map; the pending outcome
	// counts toward zero every frame whatever the map.
	if (activeMission != null && missionId != -1) {
	    int statusIdx = recordSize * missionId + 0;
	    int levelIdx = recordSize * missionId + 2;
	    if (missionData[statusIdx] == 5 && missionData[levelIdx] == tileMap.levelIndex) {
		activeMission.updateMission(tileMap);
	    }
	    // The sign gives the outcome and the size the delay: -24 fails the mission on the 24th
	    // frame after it was set.
	    if (pendingEvent < 0) {
		pendingEvent++;
		if (pendingEvent == 0) {
		    finishMission(false);
		    return;
		}
	    } else if (pendingEvent > 0) {
		pendingEvent--;
		if (pendingEvent == 0) {
		    finishMission(true);
		}
	    }
	    return;
	}
    }

    public static final void loadMissionSet(byte[][] data)
    {
      // A null argument loads the default set from the bundled resource.
      if (data == null) {
        data = Game.parseArchive(Game.openResource("/ms.bin"));
	}

	activeMission = null;
	missionId = -1;
	resetCounters();

	returnSlot = -1;
      activeSlot = -1;

      for (int i = 0; i < slotMissions.length; i++) {
	  slotMissions[i] = -1;
	}

	flagBits = data[0];
	missionData = data[1];
	// Each record holds 3 bytes plus one per flag byte, so 4 flag bytes give 7-byte records.
	recordSize = 3 + flagBits.length;
	missionCount = missionData.length / recordSize;
	completedCount = 0;
      for (int i = 0; i < missionCount; i++) {
      // Counts set bits only among the first missionCount missions.
      if ((flagBits[i / 8] & 1 << i % 8) != 0) {
        completedCount++;
	  }
	}
    updateSlots();
    for(int i = 0; i < missionData.length; i += recordSize) {
    byte status;
	byte slot;
	// Offers each mission with status 0 or 1 that has a slot, after updateSlots has unlocked what
	// the flags allow.
	if (((status = missionData[i + 0]) != 0) && (status != 1)
	    || ((slot = missionData[i + 1]) == -1)) continue;
	slotMissions[slot] = i / recordSize;
	}
    }

    private static void updateSlots()
    {
      // A locked record unlocks (status 0) when every required bit in bytes 3 onward is set in
      // flagBits: required 0x06 with flags 0x07 passes, with flags 0x05 it stays locked.
      for (int i = 0; i < missionData.length; i += recordSize) {
        if (missionData[i + 0] == -1) {
	  boolean availability = true;

        for (byte b = 3; b < recordSize; b++) {
        if ((missionData[i + b]
		      & flagBits[b - 3])
		    != missionData[i + b]) {
		    availability = false;
		}
	    }
    if (availability)  {
	    missionData[i + 0] = 0;
	    byte slot;
	    if ((slot = missionData[i + 1]) != -1) {
		slotMissions[slot] = i / recordSize;
            }
	  }
	}
      }
    }

    public static final byte[][] saveMissionSet()
    {
	// Returns the live arrays, not copies, so later changes show in the saved result.
	return new byte[][] { flagBits, missionData };
    }


    public static final int readMissionType(int index)
    {
	// Parses the whole blob just to read the type byte.
	byte[][] mission = Game.parseArchive(
	  new ByteArrayInputStream(missionBlobs[index]));
	return mission[0][0];
    }

    public static final void resetUnlocks()
    {
	unlockedMask = 0;
        computeUnlocks();
    }

    /**
     * Marks every unlock whose mission is already won (status 6) so its script will not play.
     */
    public static final void computeUnlocks()
    {
      for (int i = 0; i < unlockMissions.length; i++) {
      if (missionData[unlockMissions[i] * recordSize + 0] == 6) {
        unlockedMask |= 1 << i;
	}
    }
    }

    public static final boolean tryUnlock(int unlockId)
    {
      // Fires only for the unlock's own mission, while it runs (mission 0 at any status), and
      // once.
      if (missionId != unlockMissions[unlockId]) {
	  return false;
	}

      if (missionId != 0 && getCurrentStatus(0) != 5) {
	  return false;
	}

      if ((unlockedMask & 1 << unlockId) != 0) {
	  return false;
	}

    unlockedMask |= 1 << unlockId;
    startScript(unlockScripts[unlockId]);
	return true;
    }

    public static final void startScript(int scriptID)
    {
    // A new script is ignored while one is running; scripts 9 and 22 also switch music.
    if (isScriptRunning())
        return;
    if (scriptID == 9)
    {Game.playTrack(1);}
    if (scriptID == 22)
    {Game.playTrack(1);}
    scriptBytes = scriptChunks[scriptID];
    scriptId = scriptID;
    scriptPos = 0;
	scriptState = 1;
    // Runs instructions at once until one has to wait.
    stepScript();
    }

    public static final boolean isScriptRunning()
    {
      return scriptPos != -1;
    }

    public static final void stepScript()
    {
    if (!isScriptRunning())
        return;
    if (scriptPos == scriptBytes.length) {
      endScript();
	  return;
	}
    // The high four bits pick the opcode and the low four bits are its argument; operands follow
    // as 0 to 3 bytes. Each step halts the player's car first.
    byte instruction = scriptBytes[scriptPos++];
	Game.mapView.state.halt();
	boolean fast = scriptState == 2;
    switch((instruction & 0xFF) >>> 4) {
	  case 0: // Dialog
	    // Opcodes that return without recursing wait for stepScript to be called again, as
	    // concludeDialog does; in fast mode they skip their operand bytes and continue so
	    // positions stay aligned.
	    if (fast) {
		scriptPos++;
		stepScript();
		return;
	    }
	    boolean noSpeaker = (instruction & 0xF) == 15;
	    Game.showMenu(1000 + scriptBytes[scriptPos++],
	      noSpeaker ? -1 : instruction & 0xF,
		    false, false, false);
	    return;

	  case 1: // Follow waypoint
      if (fast) {
      // Fast mode puts the player at the waypoint at once and skips both bytes.
      Game.getMapView().placeActor(Game.mapView, scriptBytes[scriptPos], Game.mapView.getAnchorHeading());
		scriptPos += 2;
		stepScript();
		return;
      }
    Game.mapView.state = AiController
          .followWaypoints(new byte[] { scriptBytes[scriptPos++] },
                  new byte[] { scriptBytes[scriptPos++] },
		Game.mapView);
	    break;
	  case 2:  // Change map
	    Game.changeMap(instruction & 0xF);
	    break;
	  case 3:  // Place a giver, or the player (8)
	    int target = instruction & 0xF;
	    byte point = scriptBytes[scriptPos++];
	    if (target == 8)   {
      // Player headings are given in eighths of a turn: Game.quarter * n / 2.
      Game.getMapView().placeActor(Game.mapView,
            point,
        Game.quarter * scriptBytes[scriptPos++] / 2);
	    }
    else        {
        Sprite.placeGiver(target, point);
		scriptPos++;
	    }
		stepScript();
    return;
	  case  4:  // Spin
	    if (!fast) {
        Game.mapView.spinOut();
	    }
      stepScript();
		break;
	  case 5:
      if (fast) {
      scriptPos++;
		stepScript();
		return;
	    }
	    Game.showSplash(scriptBytes[scriptPos++], instruction & 0xF);
		break;
	  case 6:
	    // Only the low three bits hold the letterbox level.
	    byte level = (byte) (instruction & 0x7);
      if (fast) {
      stepScript();
		return;
	    }
    Game.setLetterbox(level);
	    break;
      case 7:
      if (fast) {
        scriptPos += 3;
		   stepScript();
	    return;
	  }
    // Reads three operands: two for the dialog and a text byte offset by 1000.
    Game.showDialog(scriptBytes[scriptPos++],
		scriptBytes[scriptPos++],
           1000 + scriptBytes[scriptPos++],
           instruction & 0xf);
	  return;
	case 8:
	  Game.mapView.resetState();
	  stepScript();
    return;
	default:
	    break;
	}
    }

    public static final void concludeDialog(boolean accepted)
    {
      // Let cutscene dialog go on
      stepScript();
      // With no slot dialog open this is a cutscene or in-mission dialog.
      if (activeSlot == -1 || activeSlot == 8) {
      handleDeclined(accepted);
	  return;
      }

      int slot = activeSlot;
      // Status of the slot's mission decides what the answer does.
      int dataIndex = slotMissions[activeSlot] * recordSize + 0;
    activeSlot = -1;
      int slotMission = slotMissions[slot];
      if (missionId != -1 && missionId != slotMission)
	  return;

      if (slotMission == -1) {
	  return;
      }

      switch(missionData[dataIndex]) {
	case 0:
	case 1:
	  // An offer becomes 2 (accepted) or 3 (declined) and the slot dialog reopens with the
	  // matching text; offers are frozen while another slot's mission is pending.
	  if ((returnSlot != -1) && (returnSlot != slot)) {
	    return;
	  }
	  missionData[dataIndex] = accepted ? (byte) 2 : 3;
      selectSlot(slot);
	  return;

	case 2:  // Start mission
      openMission(slot, slotMissions[slot]);
	  return;

	case 3:
	  missionData[dataIndex] = 1;
	  return;

	case 4:
	case 5:
	  break;
	case 6:
        // After a win the slot is freed and newly met requirements unlock missions; winning
        // mission 9 also enables nitro.
        Game.enterScreen('a');
	  slotMissions[returnSlot] = -1;
        returnSlot = -1;
        updateSlots();
      if (missionData[9 * recordSize + 0] == 6) {
	    Game.hasNitro = true;
	  }
	  break;

	case 7:
	  // After a loss the mission goes back to being offered and no mission is current.
	  returnSlot = -1;
	  missionId = -1;
	  missionData[dataIndex] = 1;
	  return;

	default:
	throw new RuntimeException(
	  "Concluding dialog about locked mission");
	}
    }

    private static void handleDeclined(boolean accepted)
    {
      if (missionId == -1) {
	  return;
      }
      // A running race halts the player, except in mission 0.
      if (getCurrentStatus(0) == 5
	  && activeMission.type == 1) {
        if (missionId != 0) {
		Game.mapView.state.halt();
		GameScreen.resetKey();
        }
	}

	// An opened gear race or mission 27 starts intro script 17 here; other missions that are not
	// opened start script 16.
	if (getCurrentStatus(0) == 4) {
      if (activeMission.type == 5 || missionId == 27) {

    startScript(17);
      }
  } else {
    startScript(16);
  }
    }

    public static final void openMission(int returnSlot, int missionId)
    {
	int statusIdx = missionId * recordSize + 0;
	int cutsceneIdx = missionId * recordSize + 2;

	// Marks the mission opened and builds it; some missions first play their own intro script,
	// whose end enters the mission.
	missionData[statusIdx] = 4;
	MissionState.missionId = missionId;
	MissionState.returnSlot = returnSlot;
    activeMission = new MissionState(MissionState.missionId);
      switch(MissionState.missionId) {
	case 0:
      startScript(0);
	  return;
	case 7:
	case 14:
      startScript(25);
	  return;
	case 11:
      startScript(27);
	  return;
	case 17:
	  startScript(28);
	  return;
	case 24:
	  startScript(29);
	  return;
	case 27:
	  startScript(26);
	  return;
	case 31:
        startScript(12);
	  return;
	default:
	  break;
	}
      // A mission on map 0 is entered at once, except type 5, which plays script 24 first; from
      // slot 6 the map changes, and otherwise entry waits for onPlayerReached.
      if (missionData[cutsceneIdx] == 0) {
        if (activeMission.type == 5) {
        startScript(24);
		return;
	    }
        enterMission(returnSlot == 6 || returnSlot == 5);
	} else if (returnSlot == 6) {
      Game.changeMap(missionData[cutsceneIdx]);
	}
    }

    public static final boolean isScriptPhase()
    {
      // Scripts 0 to 15 are the ones stopScript can skip.
      return scriptId == 0 || scriptId == 1 || scriptId == 2
	  || scriptId == 3 || scriptId == 4 || scriptId == 5
	  || scriptId == 6 || scriptId == 7 || scriptId == 8
	  || scriptId == 9 || scriptId == 10 || scriptId == 11
	  || scriptId == 12 || scriptId == 13 || scriptId == 14
	  || scriptId == 15;
    }

    public static final void stopScript()
    {
      // Fast-forwards a skippable script: scripts 0 and 6 to 15 only set letterbox 2 and wait,
      // while 1 to 5 step on at once.
      if (scriptState == 2) {
	  return;
      }

      if (isScriptPhase()) {
    Game.mapView.state.halt();
        Game.cancelSplash();
    Game.screenState = 'p';
	scriptState = 2;
      if (scriptId > 5 || scriptId < 1) {
        Game.setLetterbox(2);
	    return;
	  }
    stepScript();
	    GameScreen.resetKey();
	}
    }

    private static void endScript()
    {
	// Returns to idle and gives the player normal driving, then chains by script id; when no case
	// takes over, the letterbox is cleared and scriptId drops to -1.
	scriptBytes = null;
	scriptPos = -1;
	scriptState = 0;
    Game.mapView.state = AiController.ofType(0, Game.mapView);
    Game.screenState = 'p';
	boolean handled = false;
      switch(scriptId) {
	case 0:
        refreshActors(false);
        Game.mapView.resetState();
        handled = true;
        startScript(1);
        break;
	case 1:
	case 2:
	case 3:
	case 4:
	case 5:
	  break;
	case 6:
	case 12:
	case 24:
	case 27:
	case 28:
      handled = true;
      enterMission(true);
	  break;
	case 7:
	  refreshActors(false);
	  playNpcPair((byte) 124, 5, (byte) 123, 7);
	  handled = true;
	  startScript(8);
	  break;
	case 8:
        missionId = -1;
        clearCurrent();
      handled = true;
      startScript(9);
	  break;
	case 9:
	  handled = true;
      startScript(10);
	  break;
	case 10:
	  clearCurrent();
        Game.saveProgress();
        Game.getMapView().resetBonusItems();
        break;
	case 13:
	  missionId = -1;
	  refreshActors(false);
	  playNpcPair((byte) 124, 5, (byte) 122, 7);
	  handled = true;
	  startScript(14);
	  break;
	case 14:
	  clearCurrent();
	  handled = true;
        startScript(15);
	  break;
	case 15:
    Game.enterScreen('o');
	  break;

	case 17:
        // The end of script 17 is what sets the mission running (status 5) and shows its brief,
        // text offset 4.
        missionData[missionId * recordSize + 0] = 5;
	  Game.showMenu(
            textBase + missionId * textsPerMission + 4,
		8,
	     false, false, true);
      if (activeMission.type == 5) {
		Game.mapView.slide = -140;
      }
	    break;

	case 18:
	  handled = true;
	  // Script 18 first returns to map 0; on map 0 it clears the mission and plays 11 for mission
	  // 29, 19 otherwise.
	  if ((Game.getMapView().levelIndex != 0)) {
      Game.changeMap(0);
	  }
	  else {
    clearCurrent();
	    startScript(missionId == 29 ? 11 : 19);
	  }
	  break;
	case 19:
	  Game.showMenu(1, returnSlot, false, true, true);
	  break;

	case 20:
	case 44:
      Game.selectMenuState('F');
	  break;

	case 21:
      handled = true;
    retryMission();
	  break;

	case 22:
	case 23:
	case 34:
      abandonMission();
      handled = true;
      startScript(16);
	  break;
	case 25:
      handled = true;
      startScript(17);
	  break;

	case 26:
	case 29:
      handled = true;
    startScript(17);
	  break;
	case 30:
      clearCurrent();
      handled = true;
      startScript(19);
	  break;
	}
      if (!handled) {
	// Scripts 20 and 44 leave the letterbox to the failure menu.
	if (scriptId != 20 && scriptId != 44) { // Defer to menu if failed
	      Game.setLetterbox(0);
	    }
	  scriptId = -1;
	}
    }

    private static void refreshActors(boolean carSpawn)
    {
      // The player's car moves only when carSpawn is set; in races every placed car is halted in
      // mode 9 until the countdown.
      for (int i = 0; i < activeMission.actors.length; i++) {
        Car actor = activeMission.actors[i];
        if ((actor != Game.mapView) || carSpawn) {
    Game.getMapView().placeActor(actor,
            activeMission.actorPoints[i],
            activeMission.actorHeadings[i]);
        if (activeMission.type == 1) {
		actor.state.halt();
		actor.state.mode = 9;
	    }
	}
      }
    }

    public static final void setPendingEvent(int status)
    {
      // Only the first outcome counts until the current one fires.
      if (pendingEvent == 0) {
	  pendingEvent = status;
	}
    }

    private static void finishMission(boolean won)
    {
      int statusIdx = recordSize * missionId + 0;

      if (missionId == -1) {
	  return;
      }
      // Acts only on a running mission, so a second call after the status changes does nothing.
      if (missionData[statusIdx] != 5)   {
	  return;
      }

      if (missionId != 0) {
	Game.playTrack(won ? 4 : 5);
      }
    Game.setFocus(Game.mapView, null);
      if (won) {
      // Sets the mission's completion bit: mission 11 sets bit 3 of flagBits[1].
      flagBits[missionId / 8] |= 1 << (missionId % 8);

        completedCount++;
        resetCounters();

      if (missionId == 0) {
        startScript(7);
	  } else if (missionId == 31) {
        Game.clearSlots();
        startScript(13);
	} else {
    Game.enterScreen('b');
	}
	} else {
	int script;
      // Losses play script 44 for type 4 missions except mission 18, script 20 otherwise; both
      // open the failure menu.
      if (activeMission.type == 4
	      && missionId != 18) {
	    script = 44;
	} else {
	    script = 20;
	}
      startScript(script);
	}

      missionData[statusIdx] = (byte) (won ? 6 : 7);
      if (won) {
	    activeMission.updateRewardTier();
	}
	}

    private void updateRewardTier()
    {
      // Mission 17 ranks by lap: past 7 is tier 0, past 5 tier 1, else tier 2.
      if (missionId == 17) {
        if (this.wave > 7) {
			this.rewardTier = 0;
        } else if (this.wave > 5) {
			this.rewardTier = 1;
		} else {
			this.rewardTier = 2;
		}
      } else {
		this.rewardTier = 0;
        // Starts at tier 0 and drops at most two tiers, each time the current tier's time
        // threshold exceeds timeLeft or its dodge limit is exceeded.
        for(int i = 0; i < 2; i++) {
          if (((this.dirSign != 0)
			    && (this.thresholds[this.rewardTier] != -1)
                        && (this.thresholds[this.rewardTier] > this.timeLeft))
        || ((this.thresholdLimits[this.rewardTier] != -1)
              && (this.thresholdLimits[this.rewardTier] < this.dodgeCount))) {
			this.rewardTier++;
		}
	}
      }
      // Tier 0 scores rankScore(1) * 10; the player's score is recorded before the payout.
      missionScore = Game.rankScore(this.rewardTier + 1) * 10;
    Game.scoreBeforePayout = Game.playerScore;
    }


}// MissionState
