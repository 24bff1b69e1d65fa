/**
 * Drives one car per instance, either from the player's keys or from a behaviour chosen by the
 * mode field. The static processAction turns the current key into a pending action. act then
 * applies that action to the player's car. update is called per tick: it counts timer down toward
 * 0 and dispatches on mode. AI cars steer along a byte waypoint list or react to their squared
 * distance from Game.mapView, and many modes change only once timer reaches 0. idleTicks,
 * stepPhase and pendingAction are static, so all instances share one key state.
 */
public final class AiController{	
	
    public int mode;
    
    /**
     * Counts consecutive processAction calls, capped at 16, and is reset whenever the key is
     * neither LEFT nor RIGHT, so steer can scale a turn by how long it has been held.
     */
    private static int idleTicks;

    /**
     * Cycles 0 to 3 while UP or DOWN is held and returns to 0 on any other key, so a held gear key
     * acts once every four calls.
     */
    private static int stepPhase;
    
    /**
     * Holds a key constant, NO_KEY, or -2, which DOWN produces at stepPhase 3 and act maps to
     * neutralGear.
     */
    private static int pendingAction;

    public int timer;

    private byte[] waypoints;
   
    public int waypointIndex;    

    /**
     * Parallel to waypoints and read as unsigned bytes; followWaypoints rejects it unless the
     * lengths match.
     */
    private byte[] waypointSpeeds; 
    
    private int minSpeed;
    
    private int maxSpeed;
    
    public int speed;

   
    public int targetMode = 0; 
    public int targetValue; 

    public int delay = 0;

    public boolean attacking = false;
    
    /**
     * Values of mode that update dispatches on; act also tests a leader for the literal mode 20,
     * and update has a case for 14.
     */
    private static final int TYPE_IDLE = 16;
    private static final int TYPE_HALTED = 2;
    private static final int TYPE_SPEEDING = 7;
    private static final int TYPE_FOLLOW_PATH = 8;
    private static final int TYPE_EVADING = 12;
    private static final int TYPE_GUNNING = 13;
    private static final int TYPE_BEFORE_RAM = 10;
    private static final int TYPE_WAITING = 9;
    private static final int TYPE_FOLLOW_PLAYER = 17;
    private static final int TYPE_TURN_AND_HALT = 18;
    private static final int TYPE_PLAYER = 0;
    private static final int TYPE_PLAYER_COOLDOWN = 1;
    private static final int TYPE_PLAYER_AT_GIVER = 3;
    
    private Car owner;
    
    
    /**
     * Masking with 0xff reads the bounds as unsigned, so passing -1 gives 255; null path data
     * throws instead of building a controller.
     */
    public final static AiController wander( 
    		byte[] waypointData, int minSpeed, int maxSpeed, Car car )
    {
        AiController controller = new AiController(car);
  
        if( waypointData != null ) 
        {
            controller.waypoints = waypointData;
           	controller.minSpeed = minSpeed & 0xff;
			controller.maxSpeed = maxSpeed & 0xff;
			controller.speed = 0;
            controller.waypointIndex = 0;
            controller.mode = TYPE_FOLLOW_PATH;
            return controller;
        }
        
        throw new RuntimeException("");
    }
    
    public final static AiController ofType( int type, Car car ) {
        AiController ai; 
        (ai = new AiController(car)).mode = type;

        return ai;
    }

    public final static AiController ofMode(Car car) {
        AiController ctrl;
        ( ctrl = new AiController(car)).mode = ( (car.kind == 5) ? TYPE_HALTED : TYPE_IDLE);
        return ctrl;
    }

    public final static AiController followWaypoints(byte[] waypoints, byte[] waypointSpeeds, Car car) {
        AiController ai = new AiController(car);
  
        if( waypoints != null ) 
        {
            // The lengths must match because followWaypoint and getWaypointLap index the speeds by
            // waypointIndex modulo its length, and the first entry seeds speed.
            if( waypointSpeeds != null
                    && waypointSpeeds.length == waypoints.length ) 
            {
                ai.waypoints = waypoints;
                ai.waypointSpeeds = waypointSpeeds;
                ai.waypointIndex = 0;
                ai.speed = waypointSpeeds[0] & 0xff;
                ai.mode = TYPE_SPEEDING;
                return ai;

            } else {
                throw new RuntimeException("bad waypoint speeds");
            }
        }
        else
            throw new RuntimeException("null waypoints for follow AI");

    }

	public final static AiController ofTarget(int target, Car car) 
	{
	    AiController ctrl;
	    (ctrl = new AiController(car)).targetValue  = target;
	    ctrl.speed = 0;
	    ctrl.mode = TYPE_WAITING;
	    
	    return ctrl;
	}

    public final void resetTimer() {
        this.timer = 24;
    }
    
    public final void halt(){
    	// A timer of -1 is never decremented by update, so the car stays halted until clearTimer
    	// or resetTimer changes it.
    	this.timer = -1;
        this.mode = TYPE_HALTED;
    }

    public final void idle() {
        this.timer = 0;
        this.mode = TYPE_PLAYER;
    }

    public final void clearTimer(){

    	if (mode != TYPE_HALTED)
    		return;
        
     	// Setting 0 lets the next update see the expired timer and leave the halted mode.
     	this.timer = 0;
    }
    
    // Turns the current key into the pending action for act().
    public static final void processAction() {
  
        // Cleared on every call, so an action is applied for one call only.
        pendingAction = NO_KEY;
        idleTicks = ((idleTicks == 16) ? 16 : idleTicks + 1);
        // Only true when keyCounter equals 1, so FIRE and the cheat keys act once per press
        // instead of on every call.
        boolean keyHeld = (GameScreen.keyCounter == 1);
        int act;
        switch( (act =  GameScreen.keyAction) ) 
        {
        case UP :
            if( (stepPhase == 0) )
                pendingAction = UP;
            stepPhase = (stepPhase + 1) % 4;
            break;
            
        case RIGHT :
            pendingAction = RIGHT;
            break;
            
        case LEFT :
            pendingAction = LEFT ;
            break;
            
        case FIRE:
            if( keyHeld )
                pendingAction = FIRE;
            break;
        // With cheats on, keys 7 and 9 post events 24 and -24 to MissionState.
        case 7:
			 if(GameScreen.cheatEnabled && keyHeld){
			 		MissionState.setPendingEvent(24);
			 }
        	break;
        case 9:
			if(GameScreen.cheatEnabled && keyHeld){
				MissionState.setPendingEvent(-24);				
			}
        	break;
        case DOWN:
            // Holding DOWN gives DOWN at phase 0, nothing at phases 1 and 2, and -2 at phase 3,
            // then repeats.
            if( (stepPhase == 3) )
            	pendingAction = -2;
            else if( (stepPhase == 0) )
            	pendingAction = DOWN;
            stepPhase = (stepPhase + 1) % 4;
            break;
        default:
        	break;
        }      
        
        if( ( act != RIGHT ) && (act != LEFT) ) {
            idleTicks = 0;
        }
        
        if( ( act != UP) && (act != DOWN) )
            stepPhase = 0;
       
    }

    // The longer the key is held, the stronger the turn.
    private void steer(int delta){

        // Equals (idleTicks + 16) * 1024; a first LEFT press has idleTicks 1, giving 17408, and a
        // long hold caps at 16, giving 32768.
        int magnitude = ((((idleTicks + 16) << 15) / 32));

        this.owner.addYaw( (delta * magnitude));
    }
    
    public final void retreat(){

		MissionState.markEvent(0);
		// After 8 ticks the turn-and-halt case in update starts script 43 and switches this car to
		// idle.
		timer = 8;
		mode = TYPE_TURN_AND_HALT;
		Game.setFocus(Game.mapView, null);
		speed = 0;

    }
    
    public final void act()  {
    	
        MissionState ms = MissionState.activeMission;
    
        // When the mission is type 5 and the first kind 5 actor is in mode 20, keys score and
        // change gear instead of driving; gear stays between 2 and 5 here.
        if( MissionState.isMissionType( 5) && (findLeader() != null) && ( findLeader().state.mode == 20 )) 
        {
            if( pendingAction == FIRE ) {
                // A negative score puts the player into a 24-tick cooldown.
                owner.nitro = ms.scoreFor(Game.mapView.gear);	
                if( owner.nitro < 0 ) 
                {
                    mode = TYPE_PLAYER_COOLDOWN;
                    timer = 24;
                    MissionState.markEvent(2);
                }
                ms.initTimers();
            } else if( pendingAction == UP ) {
                if( Game.mapView.gear < 5 )
                	 Game.mapView.gear++;
            } else if( (pendingAction == DOWN) && ( Game.mapView.gear > 2 )) {
                Game.mapView.gear--;
            }
            
        }else{
            
        	switch( pendingAction ) {
            case LEFT:
                steer( 1);
                break;

            case RIGHT:
                steer( -1);
                break;

            case UP:
                owner.shiftGear( 1);
                break;

            case DOWN:
                owner.shiftGear( -1);
                break;

            case FIRE:
            	// FIRE is tried in order: a giver in reach, then an attacking car, then reverse
            	// when in gear 0, then nitro. A failed nitro starts a 24-tick cooldown.
            	Car attacker = findAttacker();

                if( Game.giverInReach != -1 ) {
                    MissionState.selectSlot( Game.giverInReach);
                } else if( attacker != null ) {
                    attacker.state.attacking = false;
                    // Gunning mode makes update return at once, so the attacker stops acting on
                    // its own.
                    attacker.state.mode = TYPE_GUNNING;
                    attacker.spinOut();
                    GameScreen.resetKey();
                } else if( owner.gear == 0 ) {
                    owner.reverse();
                } else if( !owner.tryNitro()) {
                    mode = TYPE_PLAYER_COOLDOWN;
                    timer = 24;
                }
                break;

            case -2:
                owner.neutralGear();
            }
        }
        
		// update has already counted timer down before calling act, so the cooldown ends on the
		// tick it reaches 0.
		if( (mode == TYPE_PLAYER_COOLDOWN) && (timer == 0) )
            mode = TYPE_PLAYER;
    }
    
    public final int getOwnerIndex() {
        // Linear search of the active actors by identity; -1 when the owner is not among them.
        for( int i = 0; i < ( MissionState.activeMission.actors.length); i++ ) {
            if( (MissionState.activeMission.actors[i] == owner) ) {
                return i;
            }
        }
        return -1;
    }

    public final static Car findAttacker() {
       
        if( MissionState.activeMission == null ) {
            return null;
        }
        
        for( int i = 0;i < ( MissionState.activeMission.actors.length); i++ ) {
        	
            Car attacker  = MissionState.activeMission.actors[i];
           
            // Returns the first kind 2 actor whose controller is attacking, or null when none is
            // or no mission is active.
            if(( attacker.kind == 2) && (attacker.state.attacking)){ return attacker;}
        }

        return null;
    }

    public final static Car findLeader() {
      
        if( MissionState.activeMission == null ) {
            return null;
        }
        
        Car actors[] = MissionState.activeMission.actors;
                          
        for( int i = 0;  i < actors.length; i++ ) {
           
        	// Returns the first kind 5 actor; act calls this twice per check.
        	if((actors[i].kind ) == 5){ return actors[i];}
        }

        return null;
    }

    private AiController( Car car ) {
        this.owner = car;
    }

    public final int getWaypointLap() {
        // Whole passes over the list, e.g. index 25 with 10 speeds gives lap 2.
        return this.waypointIndex / waypointSpeeds.length;
    }

    public final void followWaypoint(){
    	// Takes the speed for the current waypoint before moving on, so speed can change per
    	// waypoint.
    	speed = waypointSpeeds[waypointIndex % waypointSpeeds.length] & 0xff;
        moveToNextWaypoint();
    }
    
    public final void advance() {
        moveToNextWaypoint();
    }
    
    public final  void decelerate() {

        // Speed never drops below minSpeed here, nor rises above maxSpeed in accelerate.
        if( speed > minSpeed ) {
        	speed--;
        }

    }
    
    public final void accelerate() {
    	// In mission 14, accelerating also puts the car back on its path.
    	if( MissionState.missionId == 14) mode = TYPE_FOLLOW_PATH;    
        if( speed < maxSpeed ) speed++;
    }
    
    private void moveToNextWaypoint() {
       
    	byte wp = getWaypoint();
        
    	// Once close, the index advances and the next waypoint is fetched, so nudge steers toward
    	// the new target in the same tick. For the player's car this also steps the script.
    	if(owner.isClose( wp )) {
            this.waypointIndex++;
            wp = getWaypoint();

            if( owner == Game.mapView)
                MissionState.stepScript();
        }

        this.owner.nudge(wp);
    }

    public final byte getWaypoint() {
	    // waypointIndex only grows, so it is passed through Game.wrapValue with bounds 0 and the
	    // array length before indexing.
	    return this.waypoints[Game.wrapValue(0, this.waypoints.length, this.waypointIndex)];
    }

    public final boolean isReady() 
    {
    	if(timer == 0 ) return true;    	
        else return false;
    }

	public final void beginDeparture() {
	   
	    mode = TYPE_FOLLOW_PLAYER;
	    // Records the owner's actor slot; turn-and-halt resets it to -1.
	    lastIndex = getOwnerIndex();	   
	    timer = 32;
	}
	
	public static  int lastIndex = -1;
	
	public final void update(){

		 Car mainOwner = Game.mapView; 
		 
		// Counting down happens before dispatch, and timer is never decremented below 0.
		if( timer > 0 )
	            timer--;

	    switch( mode ) {		  
		case TYPE_PLAYER_COOLDOWN:
		case TYPE_PLAYER_AT_GIVER:
		case TYPE_PLAYER:		
				// Player modes run act only while no script is running, then return.
				if( !MissionState.isScriptRunning()) {act(); return;} 
				else break;
		case TYPE_HALTED:			
				if((timer == 0) ){
					// At expiry, kind 0 returns to player control and kind 1 follows its path.
					// Kind 3 follows its path in type 1 missions other than 11 and otherwise calls
					// resetState.
					if(owner.kind == 0) 
						mode = TYPE_PLAYER;
					else if(owner.kind == 1)
						mode = TYPE_FOLLOW_PATH;
					else if(owner.kind == 3)
					{
						if(MissionState.activeMission.type == 1 && MissionState.missionId != 11)
							mode = TYPE_FOLLOW_PATH;
						else
							owner.resetState();
					}
					// A car restarting its path starts at its minimum speed.
					if(mode == TYPE_FOLLOW_PATH)										
						this.speed = minSpeed;

				}
				break;
		case TYPE_SPEEDING:
			 	followWaypoint();
			 	return;
		case TYPE_FOLLOW_PATH:
			 	advance();	 			 	
			 	return;
		case TYPE_WAITING:
	            this.owner.resetState();
	            if( this.owner.kind == 2) {
	                    int dx = (this.owner.getAnchorX() - mainOwner.getAnchorX());
	                    int dy = (this.owner.getAnchorY() - mainOwner.getAnchorY());
	                    int dist;
	                    // In the band between 1146880 and 1310720 the car only tries unlock 7.
	                    // Nearer than 1146880 it starts a 112-tick pre-ram phase, and exactly
	                    // 1146880 does neither.
	                    if(( (dist = (Game.mulFixed(dx, dx)
	                                + Game.mulFixed(dy, dy))) < 1310720)
	                            && (dist > 1146880) )
	                        MissionState.tryUnlock(7);
	                    else if( dist < 1146880 ) {
	                       this.timer = 112;
	                       mode = TYPE_BEFORE_RAM;
	                    }
	                    return;
	            }
	            break;
	        
		case TYPE_BEFORE_RAM:
			int dx = (owner.getAnchorX() - mainOwner.getAnchorX());
			int dy = (owner.getAnchorY() - mainOwner.getAnchorY());
			int distSq = Game.mulFixed(dx, dx) + Game.mulFixed(dy, dy);
			// While timer runs and the player is in gear 0 to 3, coming within 557056 sets
			// attacking. Otherwise attacking is cleared, and the car evades if still within
			// 1146880 or goes back to waiting.
			if( (timer > 0) && (Game.mapView.gear == 0
					|| Game.mapView.gear == 1
					|| Game.mapView.gear == 2
					|| Game.mapView.gear == 3) )
			{
				if( (timer > 0) && (distSq < 557056) ) {
					attacking = true;
					MissionState.tryUnlock(8);
				}
			} else {
				attacking = false;
				if( distSq < 1146880 ) {
					mode = TYPE_EVADING;
					MissionState.markEvent(3);
					MissionState.tryUnlock(9);
					return;
				}
				mode = TYPE_WAITING;
			}
			return;
					
			case TYPE_EVADING:{       
            	 // Evasion lasts at least until timer reaches 0, then ends only once the squared
            	 // distance exceeds 3932160.
            	 speed = this.targetValue;
                 targetMode = 1;
            	 if(mainOwner != null) this.owner.distanceFrom(mainOwner);
                 if( this.timer == 0 ) {
                        dx = ( this.owner.getAnchorX() - mainOwner.getAnchorX());
                        dy = ( this.owner.getAnchorY() - mainOwner.getAnchorY());
                        if( (( distSq
                                = ( Game.mulFixed(dx, dx)
                                        + Game.mulFixed(dy, dy) )) > 3932160) )
                          mode = TYPE_WAITING;
                 }             
                 break;
            }
            
		case TYPE_GUNNING:
				 return;
		case 14:
				 return;
		case TYPE_IDLE:
				 targetMode = 1;
				 speed = 0;
				 return;
		case TYPE_FOLLOW_PLAYER:
				if( mainOwner != null ) {
				 // Speed is based on the player's slide. Farther than 327680 it is scaled by 10/8,
				 // nearer by 8/10, and exactly 327680 leaves it unchanged. For example, slide 40
				 // gives 50 or 32, and integer division gives 11 from 9.
				 speed = Game.mapView.slide; 
			 	 targetMode = 2;
				 owner.distanceTo(mainOwner);
				
				 dx = ( owner.getAnchorX() - mainOwner.getAnchorX());
	             dy = ( owner.getAnchorY() - mainOwner.getAnchorY());
	             distSq = ( Game.mulFixed(dx, dx)
	                        + Game.mulFixed(dy, dy) );
                
                // In a type 4 mission, falling behind past 655360 makes the car retreat instead.
                if( (distSq > 655360) && ( MissionState.isMissionType( 4)) )
                    retreat();
                else if( distSq > 327680 )
                    this.speed = 10 * speed / 8;	                  	                
                else if( distSq < 327680 )
                    this.speed = 8 * speed / 10;
                return;
				}
                break;
                
			case TYPE_TURN_AND_HALT:
	            this.targetMode = 1;
	            this.speed = 0;
	            if( this.timer == 0 ) {
	                 // Runs once, when the 8 ticks set by retreat have passed.
	                 MissionState.startScript( 43);
	                 lastIndex = -1;
	                 this.mode = TYPE_IDLE;
	            }
	            break;
		default: break;
		}
	}
	
	
	/**
	 * These match the keyAction numbers GameScreen assigns for the direction keys and FIRE.
	 */
	private static final int NO_KEY = -1;
	private static final int LEFT = 4;
	private static final int UP = 2;
	private static final int RIGHT = 6;
	private static final int FIRE = 5;
	private static final int DOWN = 8;

}
