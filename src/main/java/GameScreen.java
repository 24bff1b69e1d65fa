import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single full-screen canvas. It turns keys into keyAction, shows the splash on the first paint and
 * runs the game from its own thread.
 */
public final class GameScreen extends Canvas implements  Runnable, CommandListener {

    private static GameScreen _instance = new GameScreen();
    
    private static Image splashImage;
    
    private static String splashPath = "/splash.png";
    
    private static boolean splashLoaded = false;

    /**
     * Written from system callbacks, so it is volatile for other threads.
     */
    public static volatile boolean paused = false;



    /**
     * NO_KEY (-1) when nothing is pending. Otherwise a digit 0..9, 5 for fire, or 10 and 11 for
     * the soft keys.
     */
    public static int keyAction;

    public static int keyCounter;

    public static int screenWidth;

    public static int screenHeight;

    public static int centerX;

    public static int centerY;

    /**
     * True between paints. paint() draws nothing unless requestRepaint() has cleared it first.
     */
    public static boolean paintDone = true;


    // Cheat code: # 0 0 * toggles the cheat mode.
    public static final int[] cheatKeys = { Canvas.KEY_POUND, Canvas.KEY_NUM0,
			       Canvas.KEY_NUM0, Canvas.KEY_STAR };
    /**
     * Position in cheatKeys of the next expected key.
     */
    public static int cheatIndex = 0;
    public static boolean cheatEnabled = false;

    // Commands.
    public static Command commandLeft = null;
    
    public static Command commandRight = null;


    // Show the screen and start its thread.
    public static final void show(Display display)
    {
        _instance.setFullScreenMode( true);
        display.setCurrent( _instance);

        // Start running thread.
        new Thread( _instance).start();
    }

    /**
     * Drops the cached image so the next drawSplash() loads the new path.
     */
    public static final void setSplashPath(String path) {
        splashImage = null;
        splashPath = path;
    }

    public static final void drawSplash(Graphics g) 
    {
    		// A missing or unreadable image leaves it null, and then nothing is drawn.
    		if( splashImage == null) {
    			try {splashImage = Image.createImage( splashPath);}
    			catch (Throwable e) {}
    		}

    		if( splashImage != null ) {
    			g.setClip( 0, 0, screenWidth, screenHeight);
            	g.setColor( /*white*/16777215 );
            	g.fillRect( 0, 0, screenWidth, screenHeight);
			    // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
			    g.drawImage( splashImage, centerX, centerY, 3);
            }
    }

    // Sets up the screen, shows the splash and starts the engine.
    public final void run() 
    {
        try {
            // The size is read after this pause, once the canvas is current and in full-screen
            // mode.
            Thread.sleep( 100);	
        }
        catch( Exception e ) {}

        // Take care of the commands.
       	_instance.setCommandListener( _instance);
        screenWidth = _instance.getWidth();
        screenHeight = _instance.getHeight();
          
        centerX = ( screenWidth / 2);    
        centerY = ( screenHeight / 2);
  
        // Call for one paint to show the splash stuff.
        requestRepaint();

        // Start off the engine.
        Game.init();
        Game.run(); 
    }

    // Take care of the graphics object here.
    public final void paint(Graphics g) 
    {	 	   
 	
        // Repaints the system asks for on its own are skipped. Exactly one paint follows each
        // requestRepaint().
        if( paintDone ) {
        	return;
        } 
        paintDone = true;
        
        if( g == null ) {
        	return;
        }
                         
        // The first paint shows the splash screen.
        if( !splashLoaded ) {
            
        	drawSplash( g);
            splashLoaded = true;
           
        } else {
        	Game.paint( g);
        }

        g.setClip( 0, 0, screenWidth, screenHeight);

        // Check the cheat variable.
           
        if( cheatEnabled ) {
            g.setClip( 0, 0, screenWidth, screenHeight);
        	g.setColor( 255, 255, 0);
    		g.drawString( "C", 10, 10, Graphics.TOP | Graphics.LEFT);            
		}
    }

    // The hideNotify is overridden and sets a variable that
    // indicates that the application lost focus.
    public final void showNotify() {}
    
    /**
     * The flag is not cleared when the canvas is shown again.
     */
    public final void hideNotify() {
        paused = true;       
    }

    // Maps the key codes to the game's key actions.
    public final void keyPressed(int keyCode)
    {
        // A key matching the next expected one advances the position. Any other key restarts at 0,
        // even the first cheat key, so that key must be pressed again.
        if( keyCode == GameScreen.cheatKeys[GameScreen.cheatIndex]) 
        {
	        if( ++GameScreen.cheatIndex == GameScreen.cheatKeys.length ) 
	        {
	  	       GameScreen.cheatIndex = 0;
	  	       GameScreen.cheatEnabled = !GameScreen.cheatEnabled;
	        }
        } 
        else
	    GameScreen.cheatIndex = 0;

        switch( keyCode ) 
        {           
        // These are raw device codes. commandAction() sends -21 and -22, which become 10 and 11,
        // the numbers setCommand() takes. -20 acts as fire.
        case -22:         
            GameScreen.keyAction = 11;
            break;

        case -21:        
            GameScreen.keyAction = 10;
            break;
	        
	    case -20:
	    		GameScreen.keyAction = 5;
	    	    break;

	        //
            // Get the number '0'.
            //  
	    
	    case Canvas.KEY_NUM0:
	        // Digit keys map to their own value, so 2, 4, 6, 8 and 5 double as up, left, right,
	        // down and fire.
	        GameScreen.keyAction = 0;
	        break;

	        //
            // Get the number '1'.
            //      
	    
	    case Canvas.KEY_NUM1:
	        GameScreen.keyAction = 1;
	        break;

	        //
            // Get the number '2'.
            //      
	    
	    case Canvas.KEY_NUM2:
	        GameScreen.keyAction = 2;
	        break;

	        //
            // Get the number '3'.
            //      	
	    case Canvas.KEY_NUM3:
	        GameScreen.keyAction = 3;
	        break;

	        //
            // Get the number '4'.
            //      
	    
	    case Canvas.KEY_NUM4:
	        GameScreen.keyAction = 4;
	        break;

	        //
            // Get the number '5'.
            //      
	    
	    case Canvas.KEY_NUM5:
	        GameScreen.keyAction = 5;
	        break;

	        //
            // Get the number '6'.
            //      
	    
	    case Canvas.KEY_NUM6:
	        GameScreen.keyAction = 6;
	        break;

	        //
            // Get the number '7'.
            //      
	    
	    case Canvas.KEY_NUM7:
	        GameScreen.keyAction = 7;
	        break;

	        //
            // Get the number '8'.
            //      	
	    case Canvas.KEY_NUM8:
	        GameScreen.keyAction = 8;
	        break;

	        //
            // Get the number '9'.
            //      	
	    case Canvas.KEY_NUM9:
	        GameScreen.keyAction = 9;
	        break;

	    default:
	    	int gameAction = 0;
	    	// getGameAction throws for a code that is not valid. The value then stays 0 and the
	    	// key becomes NO_KEY.
	    	try {gameAction = getGameAction( keyCode ); }
	    	catch (Exception e ) {}
		 
	    	   	    	
	    	   switch( gameAction ) 
	    	   {
	    	   //
    	       // Take care of the UP Key    
    	       //
	    	   case Canvas.UP:
	    	       GameScreen.keyAction = 2;
	    		   break;
	    		   
	    	   //
	    	   // Take care of the LEFT Key
	    	   //		  		   
	    	   case Canvas.LEFT:
 	  	           GameScreen.keyAction = 4;
 	  		       break;

	    	   //
	    	   // Take care of the RIGHT Key
	    	   //
	    	   case Canvas.RIGHT:
	  	           GameScreen.keyAction = 6;
	  		       break;
	  		       
	    	   //
	    	   // Take care of the DOWN Key
	    	   //		  		   
	    	   case Canvas.DOWN:
 	  	           GameScreen.keyAction = 8;
 	  		       break;

 	  		   //
	    	   // Take care of the FIRE Key
	    	   //		  		   
	    	   case Canvas.FIRE:
  	  	           GameScreen.keyAction = 5;
  	  		       break;
  		       
    	       default:
	  		       GameScreen.keyAction = NO_KEY;
	  		       break;
	  	     
	 		}
    	   break;
       }
       
       // Every press restarts the counter.
       GameScreen.keyCounter = 0; 
    }

    // When a key is released just reset the key we're supposed
    // to handle. And make sure the counter is also reset.
    public final void keyReleased(int keyCode)
	{
		// Any release clears the action, even while another key is still held.
		GameScreen.resetKey();
	}

    // Commands are handled as soft key presses.
    public final void commandAction(Command c, Displayable d)
	{	    	    		
		if( c == GameScreen.commandLeft) keyPressed( -21);		
	    if( c == GameScreen.commandRight ) keyPressed( -22);
	}
    
    /**
     * soft 10 is the left command (OK type) and 11 the right (BACK type); other values do nothing.
     * A null label removes the command, the same label keeps it, and a new label replaces it.
     */
    public static final void setCommand( int soft, String action)
	{
		if( soft == 10 ) {

			if( action == null && GameScreen.commandLeft != null ) {
				_instance.removeCommand( GameScreen.commandLeft);
				GameScreen.commandLeft = null;
			}

			else if( action == null )
				return ;

			else if( GameScreen.commandLeft == null ) {
			    GameScreen.commandLeft =	 new Command( action, Command.OK, 0 );
				_instance.addCommand( GameScreen.commandLeft);
			}

			else if( !GameScreen.commandLeft.getLabel().equals( action )) {
				_instance.removeCommand( GameScreen.commandLeft);

				GameScreen.commandLeft = new Command( action, Command.OK, 0);
				_instance.addCommand( GameScreen.commandLeft);
			}
		}

		else if( soft == 11 ) {

			if( action == null && GameScreen.commandRight != null ) {
				_instance.removeCommand( GameScreen.commandRight);
				GameScreen.commandRight = null;
			}

			else if( action == null )
				return;

			else if(  GameScreen.commandRight == null ) {
			    GameScreen.commandRight = new Command( action, Command.BACK, 1);
				_instance.addCommand( GameScreen.commandRight );
			}

			else if( !GameScreen.commandRight.getLabel().equals( action )) {
				_instance.removeCommand(  GameScreen.commandRight );

			    GameScreen.commandRight = new Command( action, Command.BACK, 1);
				_instance.addCommand(  GameScreen.commandRight);
			}
		}
	}
    
    public static final void resetKey() 
    {
        GameScreen.keyAction = NO_KEY;
    	GameScreen.keyCounter = 0;        
    }
    
    private static final int NO_KEY = -1;
    
    /**
     * serviceRepaints() blocks until the pending paint has run, so the frame is drawn by the time
     * this returns.
     */
    public static final void requestRepaint() {
        paintDone = false;
       _instance.repaint();
        _instance.serviceRepaints();
    }


}
