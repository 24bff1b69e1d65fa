/*
 * Simulates one vehicle as a pair of sprites: the anchor holds the accepted pose, and the body is
 * a trial pose that is moved each frame. updateSlide copies the anchor into the body, runs the AI
 * controller, applies steering and then moves the body in updateMotion. bindBodies and collide
 * resolve contacts: the anchor follows the body, or the body is copied back from the anchor and
 * the car is pushed away. update adds shake and spin animation and records tyre marks, which the
 * draw methods render. Forward speed is kept in slide and sideways speed in yawRate.
 */
import javax.microedition.lcdui.Graphics;

public final class Car {

    /**
     * 188/1000 of Game.degreeScale; steering amounts are counted in these units.
     */
    private static final int unitScale = Game.degreeScale * 188 / 1000;

    /**
     * The most yaw that takeYawStep moves from yawDelta into yawAngle per call; addYaw with 32768
     * adds exactly this much.
     */
    private static final int steerLimit = unitScale * 62;

    /**
     * Indexed by gear: gear 0 is reverse (negative), gear 1 is neutral (zero) and gears 2 to 5 go
     * forward; getTargetSpeed scales these by road quality.
     */
    public static final int gearSpeeds[] = new int[]{-8400, 0, 4200, 7000, 14000, 16800};

    /**
     * Both tables are indexed by kind (0 to 5) and passed to the Sprite constructor in init.
     */
    private static final int[] spriteIds = new int[]{309, 301, 275, 293, 284, 292};

    private static final int[] variantCounts = new int[]{16, 8, 8, 8, 8, 1};

    public Sprite anchor, body;

    public int kind;

    public AiController state;

    /**
     * reverseFrames counts down from 5 and crashFrames from 16 in steps of 2 while update plays
     * the spin animations.
     */
    public int reverseFrames = 0, crashFrames = 0;

    /**
     * Set by launch; the next scaledForce call halves its result once and clears it, and update
     * zeroes the shake amplitude while it is set.
     */
    private boolean slowed = false;

    /**
     * Cleared at the start of each updateSlide and set when yawRate passes ±2100 or slide changes
     * by more than slideLimit in one frame.
     */
    private boolean skidding;

    /**
     * Six records of 6 ints (left rear x, y, rough flag, then right rear x, y, rough flag); the
     * newest record starts at trailIndex.
     */
    private int[] trail = new int[36];

    private int trailIndex = 0;

    /**
     * Set by freeze; while set, marks are recorded every fourth tick and drawn with frames 222 to
     * 227.
     */
    private boolean frozen = false;

    private boolean blinkOn;

    /**
     * flashPhase counts 2, 1, 0 over successive drawTrail calls, drawing one impact frame at
     * (flashX, flashY) per step.
     */
    private int flashPhase = 0, flashX = 0, flashY = 0;

    // 8 entries of 5 values: two rear corner positions and the tick they were recorded at
    private int[] ghostTrail = new int[40];

    /**
     * Slot of the newest ghostTrail entry, advanced before writing.
     */
    private int ghostIndex = 0;

    /**
     * Number of consecutive frames in which the target speed was below slide; every 6 such frames
     * double the braking factor.
     */
    private int driftCount;

    /**
     * Signed forward speed; a negative value means the car is rolling backwards.
     */
    public int slide = 0;

    /**
     * Sideways speed, added at right angles to the forward direction in updateMotion.
     */
    private int yawRate = 0;

    /**
     * yawDelta is steering still waiting to be applied; yawAngle accumulates applied steering in
     * 1/32768 steps of a body rotation.
     */
    private int yawDelta, yawAngle;

    public int gear = 1, nitro = 0;

    private int pushX = 0, pushY = 0, pushTimer = 0;

    /**
     * Angle of the last contact, taken from body.targetId by updateHeading and used by the push
     * and applyImpact.
     */
    private int heading;

    /**
     * The largest one-frame change in slide that is not treated as a skid.
     */
    private static final int slideLimit = Game.mulFixed(4200, 2031);

    /**
     * Sector of the force that updateMotion last applied; every car overwrites this shared value.
     */
    public static int direction;

    /**
     * drawIndicator always shows frame 185 over this car when it is not of kind 0, 2 or a matching
     * kind 3.
     */
    public static Car focus = null;

    public final int getAnchorX(){
	return anchor.posX;
    }

    public final int getAnchorY(){
	return anchor.posY;
    }

    public final int getCameraX(){
	return body.posX;
    }

    public final int getCameraY(){
	return body.posY;
    }

    public final int getAnchorHeading(){
	return anchor.angle;
    }

    /**
     * Each forward gear from 2 to 5 sets one more low bit (1, 3, 7, 15); reverse gives 16 and
     * neutral gives 0.
     */
    public final int getGearMask(){
	switch(gear){
	    case 0: return 16;
	    case 1: default: return 0;
	    case 2: return 1;
	    case 3: return 3;
	    case 4: return 7;
	    case 5: return 15;
	}
    }

    public final void drawGhost(Graphics pGraphics){
	pGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	pGraphics.setColor(0);
	// Entries recorded more than 8 half-ticks ago are not drawn, so skid marks fade after a short
	// time.
	int elapsed = Game.tickCount / 2 - 8;

	for (int i = 0; i < 8; i++){

	    // Walks back from the newest entry; for example, with ghostIndex 0 and i 0, idx is 0 and
	    // prevIdx wraps to 35, the last entry of the ring.
	    int idx = ((ghostIndex - i + 8) % 8) * 5;
	    int prevIdx = (idx + this.ghostTrail.length - 5) % this.ghostTrail.length;

	    if ( this.ghostTrail[idx + 4] >= elapsed && (this.ghostTrail[prevIdx + 4] >= elapsed) ) {
			// Only entries recorded one half-tick apart are joined, so a pause in skidding leaves
			// a gap instead of a long straight line.
			if ((this.ghostTrail[idx + 4] - this.ghostTrail[prevIdx + 4]) == 1) {
				// Line from one rear corner of the car
				pGraphics.drawLine(Game.toScreenX(this.ghostTrail[prevIdx + 0]), Game.toScreenY(this.ghostTrail[prevIdx + 1]), Game.toScreenX(this.ghostTrail[idx + 0]), Game.toScreenY(this.ghostTrail[idx + 1]));
				// Line from the other rear corner of the car
				pGraphics.drawLine(Game.toScreenX(this.ghostTrail[prevIdx + 2]), Game.toScreenY(this.ghostTrail[prevIdx + 3]), Game.toScreenX(this.ghostTrail[idx + 2]), Game.toScreenY(this.ghostTrail[idx + 3]));
			}
		}
	}

	// Only a kind 5 car in controller mode 20 gets the grey line below, drawn from a point behind
	// Game.mapView's body to a point ahead of this body, with stroke style 1 that is reset to
	// SOLID afterwards.
	if (this.kind != 5 || this.state.mode != 20)
	    return;

	pGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	pGraphics.setColor(50, 50, 50);
	pGraphics.setStrokeStyle(1);
	pGraphics.drawLine(Game.toScreenX(Game.mapView.body.projectX(0, -32768)),
					   Game.toScreenY(Game.mapView.body.projectY(0, -32768)),
					   Game.toScreenX(this.body.projectX(0, 32768)),
					   Game.toScreenY(this.body.projectY(0, 32768)));
	pGraphics.setStrokeStyle(Graphics.SOLID);
    }

    public final void drawBody(Graphics pGraphics){
	body.drawLayer(pGraphics, false);
    }

    public final void drawTrail(Graphics pGraphics){
	// The boost sprite alternates between frames 341 and 325 on each call while nitro runs, except
	// in type 5 missions whose leader is in mode 20.
	if (this.nitro > 0 && (!MissionState.isMissionType(5) ||
						MissionState.isMissionType(5) && (AiController.findLeader() == null || AiController.findLeader().state.mode != 20)))
	{
	    blinkOn = !blinkOn;
	    this.body.draw(pGraphics, blinkOn ? 341 : 325);
	}

	int slot;
	int trailPosX;
	int trailPosY;
	int frame;
	// Draw trail particles
	for (int i = 0; i < 12; i++)
	{
	    // Each i reads one 3-int wheel entry: i 0 and 1 are the newest record and i 10 and 11 the
	    // oldest.
	    slot = ((3 * i) + trailIndex) % 36;

	    // A position of -1 in both coordinates marks an empty slot
	    trailPosX = trail[slot];
	    trailPosY = trail[slot + 1];

	    if (!(trailPosX == -1 && trailPosY == -1))
	    {
			// Older marks use lower frames: i 0 to 4 use 181, i 5 to 8 use 180 and i 9 to 11 use
			// 179. Marks on rough ground use these plus 3.
			frame = 181;

			if (i > 4) frame = 180;

			if (i > 8) frame = 179;

			if (trail[(slot + 2)] == 1) frame = frame + 3;

			if (frozen) frame = 222 + (i / 2);

			Sprite.drawFrame(pGraphics, frame, Game.toScreenX(trailPosX), Game.toScreenY(trailPosY), 0);
	    }
	}

	frame = -1;
        // Phase 2 draws frame 177 and phase 1 draws frame 178, and each call steps the phase down,
        // so a flash lasts two draws.
        switch(flashPhase){
	    case 1:
		frame = 178;
		flashPhase--;
		break;
	    case 2:
		frame = 177;
		flashPhase--;
		break;
	}

	if (frame != -1)
	    Sprite.drawFrame(pGraphics, frame, Game.toScreenX(this.flashX), Game.toScreenY(this.flashY), 0);

	this.drawIndicator(pGraphics);
    }

    /**
     * Destroys this car: when the mission's remaining count reaches zero, pending event 24 is
     * posted, and mission 15 also tries unlock 10.
     */
    private void explode(){
	resetState();
	body.setDead();
	state.mode = 14;
	if (--MissionState.activeMission.remaining == 0)
	    MissionState.setPendingEvent(24);
	if(MissionState.missionId == 15)
	    MissionState.tryUnlock(10);
    }

    public final void update(){
        int dx, dy, delay;
	// The shake offsets cycle by frameCount % 4: phase 0 gives (-d,-d), 1 gives (d,-d), 2 gives
	// (-d,d) and 3 gives (d,d), so the body jitters around a square.
	int phase = Game.frameCount % 4;
	delay = state.delay;
	dx = phase != 0 && phase != 2 ? delay : -delay;
	dy = phase != 0 && phase != 1 ? delay : -delay;
	// In type 5 missions the shake is horizontal only, with an amplitude of nitro/3 + 490.
	if(MissionState.isActiveOfType(5)){
	    dy = 0;
	    dx = (phase != 0 && phase != 2 ? 1 : -1) * (nitro / 3 + 490);
	}
	// The offsets for this frame are already computed, so zeroing delay stops the shake from the
	// next frame on.
	if(this.slowed || MissionState.isMissionActive()){
	    state.delay = 0;
	    if(this == Game.mapView)
		MissionState.tryUnlock(15);
	}
	this.body.moveBy(dx, dy);
	if (this.reverseFrames != 0){
	    // Steps of 5/5, 4/5 and so on down to 1/5 of Game.half add up to about three half turns
	    // over the five frames.
	    this.body.rotate((Game.half * this.reverseFrames) / 5);
	    this.reverseFrames--;
	    if (this.reverseFrames <= 0)
		this.state.clearTimer();
	}else if (this.crashFrames != 0){
	    // crashFrames 16, 14 and so on down to 2 add up to 72/16, which is 4.5 full turns.
	    this.body.rotate((Game.fullCircle * this.crashFrames) / 16);
	    this.crashFrames -= 2;
	    if (this.crashFrames <= 0){
		// A kind 2 car in mode 13 restarts the spin and keeps turning until the angle check below
		// makes it explode.
		if (this.kind == 2 && this.state.mode == 13)
		    this.crashFrames = 16;
		else{
		    this.state.clearTimer();
		    if(this == Game.mapView)
			MissionState.tryUnlock(15);
		}
	    }
	}
	if (this.state.isReady() && this.kind == 2 && this.state.mode == 13 &&
	    this.body.angle > Game.threeQuarter + (Game.quarter / 2) - 3){
	    explode();
	    crashFrames = 0;
	}
	// delay now serves as a flag that is true on even frames while skidding.
	delay = ((Game.frameCount % 2) == 0 && skidding) ? 1 : 0;
	int onRoad = this.anchor.roadScore() >= 95 ? 1 : 0;
	boolean onRough = this.anchor.isOnRough();
	// A ghost skid pair is stored only while moving forward, skidding and on good road (roadScore
	// 95 or more).
	if (delay != 0 && (this.slide > 0) && onRoad != 0){
	    this.ghostIndex = (this.ghostIndex + 1) % 8;
	    this.ghostTrail[(this.ghostIndex * 5) + 0] = this.body.projectX(-16384, -16384);
	    this.ghostTrail[(this.ghostIndex * 5) + 1] = this.body.projectY(-16384, -16384);
	    this.ghostTrail[(this.ghostIndex * 5) + 2] = this.body.projectX(16384, -16384);
	    this.ghostTrail[(this.ghostIndex * 5) + 3] = this.body.projectY(16384, -16384);
	    // Ticks are halved so that drawGhost's age and one-step checks use the same units.
	    this.ghostTrail[(this.ghostIndex * 5) + 4] = Game.tickCount / 2;
	}
	int tickMark = (Game.tickCount % 4 == 2) ? 1 : 0;
	// dy now means "record a mark now" (every fourth tick, or on a skid frame), and dx means "a
	// visible mark", which needs forward motion on rough ground or off the road.
	dy = tickMark != 0 || delay != 0 ? 1 : 0;
	dx = (this.slide > 0 && (onRough || onRoad == 0) && dy != 0) ? 1 : 0;
	if (this.frozen)
	    dx = tickMark;
	// Stepping back by 6 keeps the newest record where drawTrail's i 0 and 1 read it, and
	// overwrites the record from six updates ago.
	this.trailIndex -= 6;
	if (this.trailIndex < 0)
	    this.trailIndex += 36;
	// A frame without a mark stores -1 coordinates so that drawTrail skips those slots.
	this.trail[this.trailIndex] = (dx != 0) ? this.body.projectX(-16384, -32768) : -1;
	this.trail[this.trailIndex + 1] = (dx != 0) ? this.body.projectY(-16384, -32768) : -1;
	this.trail[this.trailIndex + 2] = onRough ? 1 : 0;
	this.trail[this.trailIndex + 3] = (dx != 0) ? this.body.projectX(16384, -32768) : -1;
	this.trail[this.trailIndex + 4] = (dx != 0) ? this.body.projectY(16384, -32768) : -1;
	this.trail[this.trailIndex + 5] = onRough ? 1 : 0;
	return;
    }

    public final void freeze(){
	this.clearTrail();
	this.frozen = true;
    }

    public final void updateSlide(){
	this.skidding = false;
	// Each step starts from the accepted anchor pose; collide later keeps or discards the moved
	// body.
	this.body.copyStateFrom(anchor);
	this.state.update();
	int turnRate = this.takeYawStep();
	// Lower road quality makes turning push harder sideways: roadScore 100 gives 40, and 50 gives
	// 140; cars other than kind 0 get 3/5 of that.
	int sensitivity = 240 - (2 * this.anchor.roadScore());
	if (this.kind != 0)
	    sensitivity = (sensitivity * 3) / 5;
	this.body.rotate(turnRate);
	if (turnRate == 0)
	    this.yawRate = ((this.yawRate * 61) / 62);
	else{
	    // For example, slide 7000, turn 1 and sensitivity 40 give a torque of 2800, so a yawRate
	    // of 0 becomes 2800/18, which is 155.
	    int yawTorque = ((this.slide * turnRate) * sensitivity) / 100;
	    this.yawRate = (((this.yawRate * 17) + yawTorque) / 18);
	}
	if ((this.yawRate > 2100) || (this.yawRate < -2100))
	    this.skidding = true;
	this.updateMotion();
    }

    /**
     * pKeepReverse lets launch keep a running reverse spin.
     */
    private void reset(boolean pKeepReverse){
        yawRate = 0;
	if (!pKeepReverse)
	    reverseFrames = 0;
	nitro = 0;
	crashFrames = 0;
	state.delay = 0;
	state.clearTimer();
	clearTrail();
    }

    private void handleSpecialZone(){
        AiController target;
	// In type 4 missions or mission 11, the actor at AiController.lastIndex retreats if it is in
	// mode 17 and ready.
	if(MissionState.isMissionType(4) || MissionState.missionId == 11){
	    if(AiController.lastIndex == -1)
		return;
	    if((target = MissionState.activeMission.actors[AiController.lastIndex].state).mode == 17 && target.isReady())
		target.retreat();
	}
	if (MissionState.getCurrentStatus(2) == Game.mapIndex){
	    MissionState.markEvent(5);
	    if(this == Game.mapView){
		MissionState.tryUnlock(15);
		MissionState.tryUnlock(16);
	    }
	}
    }

    public final void bindBodies(Sprite[] pSprites){
	// If the body moved, escapeEdge may set a target; the move is then undone before a target is
	// chosen among pSprites.
	if (!(this.body.isSamePosition(this.anchor))){
	    this.body.escapeEdge(this);
	    if (this.body.targetSprite != null)
		this.body.copyStateFrom(anchor);
	}
	this.body.chooseTarget(pSprites);
    }

    /**
     * Adds 1/32 of the vector to the push force; pReset drops the old push first, and pushTimer 1
     * restarts the decay in updateMotion.
     */
    private void applyPush(int pX, int pY, boolean pReset){
        if(pReset){
            pushX = 0;
            pushY = 0;
        }
        pushX += pX / 32;
        pushY += pY / 32;
        pushTimer = 1;
    }

    public final boolean collide(Car[] pCars, int pStep){
        Sprite hitBody;
	// With no contact, the anchor moves towards the body and the move counts as accepted.
	if ((hitBody = this.body.targetSprite) == null){
	    anchor.moveTowards(body, pStep);
	    return false;
	}
	// A target that is the body itself means a contact with no other sprite: the move is undone,
	// and the car is pushed along the contact heading, slowed by the impact angle and given a
	// valid gear.
	if (hitBody == body){
	    body.copyStateFrom(anchor);
	    handleSpecialZone();
	    updateHeading();
	    // A car in mode 13 keeps its spin and controller timer.
	    if (state.mode != 13)
		reset(false);
	    applyPush(4 * Game.cosOf(heading), 4 * -(Game.sinOf(heading)), true);
	    applyImpact();
	    fixGear();
	    return true;
	}
	switch(hitBody.state){
	    case -2:
		hitBody.setAlive();
		return false;
	    // Another solid sprite: the move is undone, and the car gets a flash at the midpoint if it
	    // is fast enough.
	    case 1:{
		int mul2;
		body.copyStateFrom(anchor);
		startFlash((body.posX + hitBody.posX) / 2, (body.posY + hitBody.posY) / 2);
		handleSpecialZone();
		updateHeading();
		Car other = null;
		// Cars in modes 14, 9 or 19, and kind 5 cars, do not take part in the bump; with no match
		// the contact is handled like the self-target case.
		for(Car otherCar : pCars){
		    if(otherCar.body == hitBody && otherCar.state.mode != 14 && otherCar.state.mode != 9
		       && otherCar.state.mode != 19 && otherCar.kind != 5)
			other = otherCar;
		}
		if(other == null){
		    applyPush(4 * Game.cosOf(heading), 4 * -(Game.sinOf(heading)), true);
		    applyImpact();
		    fixGear();
		    return true;
		}
		// d2 > 0 when the other car moves faster. The push multiplier is then 3, compared with 1
		// when it is slower and 2 when they are equal; type 4 missions swap this and other
		// missions double it.
		int d2 = (other.slide >= 0 ? other.slide : -other.slide) - (slide >= 0 ? slide : -slide);
		if(MissionState.isMissionType(4))
		    d2 = -d2;
		if(d2 > 0)
		    mul2 = 3;
		else if(d2 < 0)
		    mul2 = 1;
		else
		    mul2 = 2;
		if(!MissionState.isMissionType(4))
		    mul2 *= 2;
		// The push points away from the other body's centre and grows with distance; for example,
		// an offset of 1000 with multiplier 6 adds 6000/32, which is 187.
		applyPush((getAnchorX() - hitBody.projectX(0, 0)) * mul2, (getAnchorY() - hitBody.projectY(0, 0)) * mul2, false);
		slide = (slide * 9) / 10;
		other.slide = (other.slide * 9) / 10;
		if(kind == 0 && other.kind == 2 && other.state.mode != 14){
		    if(MissionState.activeMission.type == 3){
			if(other.state.mode == 10){
			    other.state.attacking = false;
			    MissionState.markEvent(3);
			    MissionState.tryUnlock(9);
			    other.state.mode = 12;
			}
		    }else if(MissionState.activeMission.type == 2){
			MissionState.markEvent(3);
			MissionState.tryUnlock(12);
		    }
		}
		return true;
	    }
            // Pass-through objects: the move is kept. Category 0 spins the car out and category 1
            // launches it, but while a type 5 leader is in mode 20 only the leader can mark the
            // object done.
            case 2:{
                anchor.moveTowards(body, pStep);
                Car winner = AiController.findLeader();
                boolean winnerInBox = MissionState.isMissionType(5) && winner != null && winner.state.mode == 20;
                switch(hitBody.getCategory()){
                    case 0:
                        if (!winnerInBox)
                            spinOut();
                        else if(this == winner && Game.isNextLevel(hitBody))
                            hitBody.markDone();
                        break;
                    case 1:
                        if (!winnerInBox)
                            launch();
                        else if(this == winner && Game.isNextLevel(hitBody))
                            hitBody.markDone();
                        break;
                    default:
                        MissionState.onActorHit(this, hitBody);
                }
                return false;
            }
            // Any other state: only the player car (kind 0) scores or triggers the object, which
            // then begins dying.
            default:
                anchor.moveTowards(body, pStep);
                if (kind == 0){
                    if (hitBody.getCategory() == 5)
                        Game.addHit();
                    else
                        MissionState.onTrigger(hitBody);
                    hitBody.beginDeath();
                }
                return false;
        }
    }

    private void updateHeading(){
        heading = body.targetId;
        // The heading is turned by half a circle when the body's displacement lies inside the
        // span, and wrapped into 0 to fullCircle.
        if (Game.isInsideSpan(heading, body.posX - anchor.posX, body.posY - anchor.posY))
            heading = Game.wrapValue(0, Game.fullCircle, heading + Game.half);
    }

    // Moves the pending yaw into the accumulator and returns its whole steps
    private int takeYawStep(){
        int turn;
	if (yawDelta < -steerLimit){
	    yawDelta = (yawDelta + steerLimit);
	    yawAngle = (yawAngle - steerLimit);
	}else if (yawDelta > steerLimit){
	    yawDelta = (yawDelta - steerLimit);
	    yawAngle = (yawAngle + steerLimit);
	}else{
	    yawAngle = (yawAngle + yawDelta);
	    yawDelta = 0;
	}
	// Java's / and % keep the sign: for example, yawAngle 40000 returns 1 and keeps 7232, and
	// -40000 returns -1 and keeps -7232.
	turn = (yawAngle / 32768);
	yawAngle = (yawAngle % 32768);
	return turn;
    }

    private void updateMotion(){
        int A;
        Car winner;
        // Active type 5 missions skip gear-driven speed and friction; slide is then left as it is.
        if(!MissionState.isActiveOfType(5)){
            int targetSlide = getTargetSpeed();
            // The approach factor doubles with each step of the controller's targetMode, is cut to
            // 1/8 when rolling backwards in a non-reverse gear, and doubles every 6 frames of
            // braking, up to 32768.
            int accelK = 2031 << state.targetMode;
            if (slide < 0 && gear != 0)
                accelK >>= 3;
            if (targetSlide < slide && gear != 0){
                ++driftCount;
                accelK <<= (driftCount / 6);
            }else
                driftCount = 0;
            if (accelK > 32768)
                accelK = 32768;
            int slideDelta = Game.mulFixed(targetSlide - slide, accelK);
            slide += slideDelta;
            if ((slideDelta < -slideLimit) || (slideDelta > slideLimit))
                skidding = true;

            // Rolling friction takes 17 off slide each frame, or 272 when rolling backwards in a
            // forward gear; yawRate loses three times that.
            A = 17;
            if ((slide < 0) && (gear != 0))
                A = 272;
            if (slide < -A)
                slide += A;
            else if (slide > A)
                slide -= A;
            else
                slide = 0;

            A = 3 * A;
            if (yawRate < -A)
                yawRate += A;
            else if (yawRate > A)
                yawRate -= A;
            else
                yawRate = 0;
        }

	// Grip scales the whole motion: 70 by default, up to 100 when sideways speed is small compared
	// with forward speed (for example, yawRate equal to half of slide gives 85). A negative slide
	// always gets 70.
	int gripMul = 70;
	if (this.slide != 0){
	    int absYaw = yawRate < 0 ? -yawRate : yawRate;
	    if (absYaw < slide)
		gripMul = 100 - (30 * absYaw / slide);
	}

	short sinH = Game.sinOf(anchor.angle);
	// The cosine is taken as the sine of quarter minus the angle.
	short cosH = Game.sinOf(Game.quarter - anchor.angle);
	int absSidewaysForceX = (sinH * gripMul) / 100, absSidewaysForceY = (cosH * gripMul) / 100;
	int forceX = 0, forceY = 0;

	if (nitro != 0){
	    forceX += Game.mulFixed(nitro, cosH);
	    forceY += Game.mulFixed(nitro, -sinH);
	    // Nitro fades by 743 per frame (8575 in active type 5 missions), so the 19600 from
	    // tryNitro lasts about 26 frames.
	    A = MissionState.isActiveOfType(5) ? 8575 : 743;
	    if (this.nitro < -A)
		this.nitro += A;
	    else if (this.nitro > A)
		this.nitro -= A;
	    else{
		this.nitro = 0;
		if(this.kind == 0){
		    winner = AiController.findLeader();
		    if(MissionState.isMissionType(5) && winner != null && winner.state.mode == 20)
			this.state.delay = 490;
		}
	    }
	}
	// Recharge for the player car adds one charge every 6 frames, so 0 to 16 takes 96 frames while
	// nitro is allowed; a full charge moves mapView from mode 1 to 0.
	if(this == Game.mapView && Game.nitroTimer > 0 && isNitroAllowed()){
	    --Game.nitroTimer;
	    if(Game.nitroTimer <= 0){
		if(Game.nitroCharge < 16){
		    Game.nitroTimer = 6;
		    Game.nitroCharge++;
		    if(Game.nitroCharge == 16)
			if(Game.mapView.state.mode == 1)
			    Game.mapView.state.mode = 0;
		}
	    }
	}
	// Kind 5 cars ignore push forces, and their push values are never decayed.
	if (kind != 5) {
	    forceX += pushX;
	    forceY += pushY;

	    if (pushTimer > 0){
		// The decay step grows each frame (2625, 5250, 7875 and so on), so a push dies out
		// quickly; the timer stops once both parts reach zero.
		int push = 2625 * pushTimer++;
		if (pushX < -push)
		    pushX += push;
		else if (pushX > push)
		    pushX -= push;
		else
		    pushX = 0;
		if (pushY < -push)
		    pushY += push;
		else if (pushY > push)
		    pushY -= push;
		else
		    pushY = 0;
		if (pushX == 0 && pushY == 0)
		    pushTimer = 0;
	    }
	}
	// slide acts along the facing direction (cos, -sin) and yawRate at right angles to it (sin,
	// cos), with both scaled by grip.
	forceX += Game.mulFixed(yawRate, absSidewaysForceX) + Game.mulFixed(slide, absSidewaysForceY);
	forceY += Game.mulFixed(yawRate, absSidewaysForceY) + Game.mulFixed(slide, -absSidewaysForceX);

	direction = Game.sectorOf(forceX, forceY);

	this.body.moveBy(forceX, forceY);
	// In type 5 missions the player's vertical move this frame is also applied to the leader, but
	// the leader's posY is never left below 377398.
	if (Game.mapView == this && MissionState.isMissionType(5) && ((winner = AiController.findLeader()) != null))
	    if ((winner.body.posY + this.body.posY - this.anchor.posY) >= 377398)
		winner.body.moveBy(0, this.body.posY - this.anchor.posY);
	    else
		winner.body.posY = 377398;
	return;
    }

    public final int getTargetSpeed(){
        // The player car (kind 0) outside mode 7 uses its gear table; other cars use the
        // controller speed times 140, or the raw speed in mode 17.
        if(kind != 0 || state.mode == 7)
            return state.mode == 17 ? state.speed : scaledForce(state.speed * 140);
        else
            return scaledForce(gearSpeeds[gear]);
    }

    private int scaledForce(int pValue){
	// The value is scaled by road quality as a percentage: for example, 14000 with roadScore 80
	// gives 11200.
	int scaled = (pValue * this.anchor.roadScore()) / 100;
	if (this.slowed){
	    this.slowed = false;
	    scaled /= 2;
	}
	return scaled;
    }

    private void fixGear(){
        // While moving forward in gears 2 to 5, the gear drops until its target is below slide;
        // for the player car gear 1 has a target of 0, so the loop stops at 1 at the latest.
        if (slide > 0 && gear != 0 && gear != 1){
            while(slide <= getTargetSpeed())
                --gear;
        }else
            gear = 1;
    }

    public final void resetState(){
        if(kind == 0)
            gear = 1;
	reset(false);
        // Speed is kept during active type 5 missions.
        if(!MissionState.isActiveOfType(5))
            slide = state.speed = 0;
        pushTimer = pushX = pushY = 0;
    }

    public Car(byte pImageOffset, byte pKind, int pMode){
        init(pImageOffset, pKind);
        state = AiController.ofType(pMode, this);
    }

    public Car(byte pImageOffset, byte pKind, byte[] pWaypoints, byte[] pSpeeds){
        init(pImageOffset, pKind);
        state = AiController.followWaypoints(pWaypoints, pSpeeds, this);
    }

    public Car(byte pImageOffset, byte pKind, byte[] pWaypoints, int pMinSpeed, int pMaxSpeed){
        init(pImageOffset, pKind);
        state = AiController.wander(pWaypoints, pMinSpeed, pMaxSpeed, this);
    }

    /**
     * pData[0] is the kind and pData[5] is the controller target.
     */
    public Car(byte pImageOffset, byte[] pData){
        init(pImageOffset, pData[0]);
        state = AiController.ofTarget(pData[5], this);
    }

    public Car(byte pImageOffset, byte pKind){
        init(pImageOffset, pKind);
        state = AiController.ofMode(this);
    }

    private void clearTrail(){
	frozen = false;
	for(int i = 0; i < 36; ++i)
	    trail[i] = -1;
    }

    public final void init(byte pImageOffset, int pKind){
        clearTrail();
	// The anchor and the body get the same sprite id and variant count, so copying pose between
	// them keeps them interchangeable.
	anchor = new Sprite(spriteIds[pKind], variantCounts[pKind], pImageOffset);
	body = new Sprite(spriteIds[pKind], variantCounts[pKind], pImageOffset);
	kind = pKind;
	gear = 1;
	for (int i = 0; i < this.ghostTrail.length; i++)
	    ghostTrail[i] = 0;
    }

    public final void restart(boolean pResetAngle){
	this.state.halt();
	this.slide = 0;
	this.gear = 1;
	if (pResetAngle){
	    // The angle is zeroed before rotate so that the result does not depend on the previous
	    // angle.
	    this.anchor.angle = 0;
	    this.anchor.rotate(0);
	}
    }

    public final void placeAt(int pDirection, int pX, int pY){
	this.anchor.angle = 0;
	this.anchor.rotate(pDirection);
	// The coordinates are shifted left by 14 bits into the sprite's fixed-point position units.
	this.anchor.setPosition(pX << 14, pY << 14);
	this.body.copyStateFrom(anchor);
	this.resetState();
    }

    public final void addYaw(int pValue){
	// pValue 32768 adds one steerLimit, and -32768 takes one away.
	this.yawAngle += ((pValue * steerLimit) >> 15);
    }

    public final boolean isNitroAllowed(){
        return Game.hasNitro && !MissionState.isMissionType(4) && MissionState.missionId != 11;
    }

    public final boolean tryNitro(){
	// Needs a full charge of 16; it then sets top gear and a nitro burst of 19600 and restarts
	// recharging.
	if (!this.isNitroAllowed() || Game.nitroCharge != 16)
	    return false;
	Game.nitroCharge = 0;
	Game.nitroTimer = 6;
	this.gear = 5;
	this.nitro = 19600;
	return true;
    }

    public final void spinOut(){
	// Only starts when not already spinning and when the speed is above 4200 in either direction,
	// nitro is running or the controller is in mode 13.
	if (crashFrames <= 0 && (slide > 4200 || slide < -4200 || nitro != 0 || state.mode == 13)){
	    if (MissionState.isMissionType(4) && AiController.lastIndex != -1)
		MissionState.activeMission.actors[AiController.lastIndex].state.retreat();
	    reset(false);
	    MissionState.markEvent(6);
	    crashFrames = 16;
	    if (this.state.mode != 13)
		this.state.halt();
	    else
		this.state.resetTimer();
	}
    }

    private void launch(){
	if (MissionState.isMissionType(4) && AiController.lastIndex != -1)
	    MissionState.activeMission.actors[AiController.lastIndex].state.retreat();
	reset(true);
	MissionState.markEvent(7);
	// The shake amplitude is a quarter of the speed, and slowed halves the next target speed.
	state.delay = slide / 4;
	slowed = true;
    }

    public final boolean reverse(){
	if (this.reverseFrames != 0)
	    return false;
	this.body.rotate(Game.half);
	// For example, at slide 7000 the speed becomes -7000; gear 5 is then corrected by fixGear to 1
	// and shifted up to 2.
	this.slide = -slide;
	this.gear = 5;
	this.fixGear();
	this.shiftGear(1);
	this.reverseFrames = 5;
	this.state.halt();
	return true;
    }

    public final void drawIndicator(Graphics pGraphics){
	int index = -1;
	// The indicator blinks with frameCount, but kind 3 cars always show it.
	boolean indicatorOn = !(((Game.frameCount / 2) % 2) != 0 && this.kind != 3);
	if (this.kind == 0){
	    if (this.state.mode == 3){
		index = 185;
		indicatorOn = true;
	    }else if (AiController.findAttacker() != null){
		index = 189;
		indicatorOn = true;
	    }
	}else if (this.kind == 3 && this.state.mode == 18 && (
			(MissionState.missionId != 11) || (MissionState.missionId == 11 && MissionState.getCurrentStatus(0) == 5)))
	    index = 188;
	else if (this.kind == 2)
            switch(this.state.mode){
                case 10:
                    index = 187;
                    break;
                case 12:
                    index = 188;
            }
        else if (this == focus){
            index = 185;
            indicatorOn = true;
        }
        if(index != -1 && indicatorOn)
            body.drawAs(pGraphics, index, true);
        return;
    }

    public final void startFlash(int pX, int pY){
	int s = slide;
	if (s < 0)
	    s = -s;
	// Slow contacts (below 5600 in either direction) make no flash.
	if (s < 5600)
	    return;
	this.flashPhase = 2;
	this.flashX = pX;
	this.flashY = pY;
    }

    public final void neutralGear(){
	// Reverse (gear 0) is kept.
	if (this.gear != 0)
	    this.gear = 1;
    }

    public final void shiftGear(int pDir){
	this.gear += pDir;
	if (this.gear < 0)
	    this.gear = 0;
	// Reverse cannot be selected while moving forward.
	if (this.slide > 0 && this.gear == 0)
	    this.gear = 1;
	if (this.gear > 5)
	    this.gear = 5;
    }

    private void applyImpact(){
	int a = this.anchor.angle;
	short sinDiff = Game.sinOf(a - heading);
	// m is the squared sine between facing and contact heading: a head-on hit gives m near 0 and
	// slide becomes about -slide/2, a bounce. With m 16384 or more, only the fraction m of the
	// speed is kept.
	int m = Game.mulFixed(sinDiff, sinDiff);
	if (m < 16384 /*0.5*/)
	    this.slide = ((Game.mulFixed(this.slide, m) - this.slide) / 2);
	else
	    this.slide = Game.mulFixed(this.slide, m);
	// t mirrors the facing about the contact heading, and the turn towards it is weighted by m and
	// added to half the pending yaw.
	int t = 2 * this.heading - a - Game.half;
	int d = Game.angleDelta(a, t);
	this.yawDelta = ((d * m) + (this.yawDelta / 2));
	this.yawRate = 0;
    }

    public final boolean isClose(byte pPoint){
	// Uses Game.absSum of the offsets and compares it with 65536.
	return Game.absSum(deltaX(pPoint), deltaY(pPoint)) < 65536 /*1*/;
    }

    public final void nudge(byte pPoint){
	probeDistance(deltaX(pPoint), deltaY(pPoint));
    }

    private int deltaX(byte pPoint){
	return Game.pointDeltaX(pPoint, getAnchorX());
    }

    private int deltaY(byte pPoint){
	return Game.pointDeltaY(pPoint, getAnchorY());
    }

    public final int distanceTo(Car other){
	return probeDistance(other.getAnchorX() - getAnchorX(), other.getAnchorY() - getAnchorY());
    }

    public final int distanceFrom(Car other){
	return probeDistance(getAnchorX() - other.getAnchorX(), getAnchorY() - other.getAnchorY());
    }

    private int probeDistance(int deltaX, int deltaY){
	int total = Game.hypotFixed(deltaX, deltaY);
	if (total == 0)
	    return 0;
	int baseAngle = this.anchor.angle;
	// Compares the projection at the current angle with one step to each side, steers one
	// steerLimit towards the better side and returns the scaled projection for that side.
	int here = Game.projectOnAngle(baseAngle, deltaX, deltaY);
	int cwDist = Game.projectOnAngle(baseAngle + 1, deltaX, deltaY);
	int ccwDist = Game.projectOnAngle(baseAngle - 1, deltaX, deltaY);
	if (cwDist > here){
	    addYaw(32768);
	    return Game.distanceScale(cwDist, total);
	}
	if (ccwDist > here){
	    addYaw(-32768);
	    return Game.distanceScale(ccwDist, total);
	}
	return Game.distanceScale(here, total);
    }

}
