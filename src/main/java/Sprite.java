/*
 * Models one map object with a fixed-point position (tile coordinates shifted left by 14), a
 * facing angle and two half-extents, and draws it from image atlases described by the six-byte
 * coords table. Every position or angle change goes through setPosition, rotate, copyStateFrom or
 * moveTowards, so the cached projections frontDist and sideDist stay current for the
 * oriented-rectangle test in findCollision; isOnRough, roadScore and escapeEdge probe the map
 * around the same box. parseSprites and create build objects from byte records; their frameOrder
 * lists spawn points, and rotateFrames, shuffleFrames and stepFrame move the object between them.
 * The state field gates drawing and targeting: beginDeath starts a six-frame explosion that
 * drawLayer advances once per front-layer draw before restoring the saved sprite id and calling
 * markDone. Images are loaded on demand into a shared cache, and a static seven-slot table holds
 * the objects that create registers by id.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    
    private Sprite()
    {
    }
    
    /**
     * A spriteId of -1 marks a checkpoint line, which has no atlas frame, so the coords lookup is
     * skipped for it. frameOrder starts as a single -1 entry until a loader replaces it. Sprite
     * 292 ignores the table and gets a fixed extentX with zero extentY.
     */
    public Sprite( int spriteId, int variantCount, int imageOffset )
    {
        this.spriteId = spriteId;
        this.variantCount = variantCount;
        this.imageOffset = imageOffset;
        this.frameOrder = new byte[1];
        this.frameOrder[0] = -1;
        if ( this.spriteId != -1 )
        {
            this.updateExtents();
        }
        if ( this.spriteId == 292 )
        {
            this.extentX = 81920;
            this.extentY = 0;
        }
    }
    
    /**
     * Answers only in states 2 and 3 and returns -1 otherwise. In state 3 the ids 210, 212, 214
     * and 216 map through 1 + (id - 210) / 2 to 1, 2, 3 and 4, which places them between 209 (0)
     * and 218 (5).
     */
    public final int getCategory()
    {
        switch ( this.state )
        {
            case 2:
                switch ( this.spriteId )
                {
                    case 49:
                    case 50:
                    case 51:
                    case 53:
                    {
                        return 1;
                    }
                    case 52:
                    {
                        return 0;
                    }
                    case 208:
                    {
                        return 3;
                    }
                    default:
                    {
                        return 2;
                    }
                }
            case 3:
                switch ( this.spriteId )
                {
                    case 209:
                    {
                        return 0;
                    }
                    case 218:
                    {
                        return 5;
                    }
                    default:
                    {
                        return 1 + ( this.spriteId - 210 ) / 2;
                    }
                }
        }
        return -1;
    }
    
    /**
     * Sprites 51, 49 and 50 map to 2, 3 and 4; any other id, checkpoint lines and explosions
     * included, yields 5.
     */
    public final int getSide()
    {
        if ( this.spriteId == 51 )
        {
            return 2;
        }
        if ( this.spriteId == 49 )
        {
            return 3;
        }
        if ( this.spriteId == 50 )
        {
            return 4;
        }
        return 5;
    }
    
    /**
     * With one variant, drawLayer no longer picks between frames by angle.
     */
    public final void setDead()
    {
        this.spriteId = 283;
        this.variantCount = 1;
    }
    
    /**
     * Acts only on the animated ids 210 to 216, and only while counter is not negative. period
     * must be at least 4, because period / 4 is used as a modulus and would divide by zero.
     */
    public final void tickAnimation( int period )
    {
        if ( this.spriteId < 210 || this.spriteId >= 218 )
        {
            return;
        }
        // A counter of -1, the field's default, leaves the sprite frozen until markDone or this
        // method reloads counter.
        if ( this.counter >= 0 )
        {
            // The quarter index counter * 4 / period changes four times per period. For example,
            // with period 64 it drops from 3 to 2 as counter goes from 48 to 47, so the id steps
            // by 2 at counters 48, 32 and 16.
            int stepBefore = this.counter * 4 / period;
            --this.counter;
            int stepAfter = this.counter * 4 / period;
            // In state -1 (after markDone) the countdown only waits; when it runs out the sprite
            // comes back in state 3 at a new random spawn point.
            if ( this.state != -1 )
            {
                // When the countdown ends, the sprite jumps to another spawn point and starts a
                // new period instead of stepping its id.
                if ( this.counter < 0 )
                {
                    this.shuffleFrames();
                    this.counter = period;
                    return;
                }
                if ( stepBefore != stepAfter )
                {
                    // The ids cycle 210, 212, 214, 216 and then wrap to 210, so 218 is never
                    // reached here.
                    this.spriteId += 2;
                    if ( this.spriteId == 218 )
                    {
                        this.spriteId = 210;
                    }
                }
                // Sets the 0x80 blink flag for the first third of each quarter period. With period
                // 64 the quarter is 16, so the flag is on whenever counter % 16 is below 5.
                if ( this.counter % ( period / 4 ) < ( period / 4 ) / 3 )
                {
                    this.flags |= 128;
                }
                else
                {
                    this.flags &= -129;
                }
            }
            else if ( this.counter < 0 )
            {
                this.state = 3;
                this.shuffleFrames();
                this.counter = period;
            }
        }
    }
    
    public final void moveBy( int dx, int dy )
    {
        this.setPosition( this.posX + dx, this.posY + dy );
    }
    
    /**
     * The width byte at offset 2 scales into extentY, the reach along the facing axis, and the
     * height byte at offset 3 scales into extentX, the reach across it. Both are read unsigned.
     */
    private void updateExtents()
    {
        int i = 6 * this.spriteId;
        this.extentY = ( coords[i + 2] & 0xff ) * 716;
        this.extentX = ( coords[i + 3] & 0xff ) * 731;
    }
    
    public final void setPosition( int x, int y )
    {
        this.posX = x;
        this.posY = y;
        this.updateProjection();
    }
    
    /**
     * Stores this object's own position projected onto its facing axis and onto the axis a quarter
     * turn further on. findCollision measures other objects against these cached values, so a
     * direct write to posX, posY or angle without this call leaves them stale.
     */
    private void updateProjection()
    {
        this.frontDist = Game.projectOnAngle( this.angle, this.posX, this.posY );
        this.sideDist = Game.projectOnAngle( Game.wrapValue( 0, Game.fullCircle, this.angle + Game.quarter ), this.posX, this.posY );
    }
    
    public final void rotate( int angle )
    {
        this.angle = Game.wrapValue( 0, Game.fullCircle, this.angle + angle );
        this.updateProjection();
    }
    
    public final void copyStateFrom( Sprite src )
    {
        this.angle = src.angle;
        this.posX = src.posX;
        this.posY = src.posY;
        this.updateProjection();
    }
    
    /**
     * t runs up to 62. Below 62 the two objects do not simply blend: this object takes src's angle
     * and position, and src is moved to the point a fraction t/62 of the way from this object's
     * old position. For example, with this.posX 0, src.posX 620 and t 31, this ends at 620 and src
     * at 310. Both projections are then refreshed.
     */
    public final void moveTowards( Sprite src, int t )
    {
        if ( t == 62 )
        {
            this.copyStateFrom( src );
            return;
        }
        this.angle = src.angle;
        int x = this.posX + ( src.posX - this.posX ) * t / 62;
        int y = this.posY + ( src.posY - this.posY ) * t / 62;
        this.posX = src.posX;
        src.posX = x;
        this.posY = src.posY;
        src.posY = y;
        this.updateProjection();
        src.updateProjection();
    }
    
    /**
     * Remembers the current id so that drawLayer can restore it after frames 222 to 227 have
     * played. Moving to the front layer makes the explosion draw in the front pass.
     */
    public final void beginDeath()
    {
        this.savedSpriteId = this.spriteId;
        this.state = -3;
        this.spriteId = 222;
        this.frontLayer = true;
    }
    
    public final boolean isSamePosition( Sprite other )
    {
        return this.angle == other.angle && this.posX == other.posX && this.posY == other.posY;
    }
    
    public final void setAlive()
    {
        this.state = 2;
        this.updateExtents();
    }
    
    /**
     * State -1 hides the object in drawLayer and excludes it from targeting. counter is reloaded
     * from startCount, which tickAnimation then counts down.
     */
    public final void markDone()
    {
        this.state = -1;
        this.counter = this.startCount;
    }
    
    /**
     * Needs at least two entries in frameOrder. When the next point's byte is smaller than the
     * current one the sequence counts as finished and the object is marked done; otherwise it
     * advances to the next point.
     */
    public final void stepFrame()
    {
        if ( this.frameOrder[1] < this.frameOrder[0] )
        {
            this.markDone();
            return;
        }
        this.rotateFrames();
    }
    
    /**
     * Rotates the list left by one, so the old first point goes to the end, then moves the object
     * to the new first point on the current map.
     */
    public final void rotateFrames()
    {
        byte tmp = this.frameOrder[0];
        for ( int i = 1; i < this.frameOrder.length; ++i )
        {
            this.frameOrder[i - 1] = this.frameOrder[i];
        }
        this.frameOrder[this.frameOrder.length - 1] = tmp;
        this.placeOn( Game.getMapView() );
    }
    
    /**
     * Swaps a randomly drawn entry from index 1 onward into the front, so the current point is
     * replaced but no entry is lost. With a single entry it only re-places the object at that
     * entry.
     */
    public final void shuffleFrames()
    {
        if ( this.frameOrder.length > 1 )
        {
            int i = Game.randomRange( 1, this.frameOrder.length );
            byte tmp = this.frameOrder[0];
            this.frameOrder[0] = this.frameOrder[i];
            this.frameOrder[i] = tmp;
        }
        this.placeOn( Game.getMapView() );
    }
    
    /**
     * Only the low four bits of the current spawn-point byte are returned.
     */
    public final int getFrameId()
    {
        return this.frameOrder[0] & 15;
    }
    
    public final void placeOn( GameMap map )
    {
        this.placeAtPoint( map, this.frameOrder[0] );
    }
    
    /**
     * Spawn coordinates come back in tiles and are shifted left by 14 into the fixed-point units
     * used for posX and posY.
     */
    private void placeAtPoint( GameMap map, byte point )
    {
        this.setPosition( map.getSpawnX( point ) << 14, map.getSpawnY( point ) << 14 );
    }
    
    /**
     * Temporarily swaps in another frame with no image offset and no animation flags, draws it,
     * then restores every overridden field. Because the draw goes through the back-layer pass,
     * nothing appears for a front-layer object or one in state -1 or -2.
     */
    public final void drawAs( Graphics g, int frameId, boolean singleImage )
    {
        int saveId = this.spriteId;
        int saveImgOff = this.imageOffset;
        int saveFlags = this.flags;
        int saveVariants = this.variantCount;
        this.spriteId = frameId;
        this.imageOffset = 0;
        this.flags = 0;
        if ( singleImage )
        {
            this.variantCount = 1;
        }
        this.drawLayer( g, false );
        if ( singleImage )
        {
            this.variantCount = saveVariants;
        }
        this.flags = saveFlags;
        this.imageOffset = saveImgOff;
        this.spriteId = saveId;
    }
    
    /**
     * Called once per layer; an object draws only in the pass that matches frontLayer. An
     * exploding object advances one explosion frame per call that reaches the end of this method,
     * even when it is culled offscreen.
     */
    public final void drawLayer( Graphics g, boolean front )
    {
        if ( front != this.frontLayer || this.state == -1 || this.state == -2 )
        {
            return;
        }
        boolean isExploding = this.spriteId >= 222 && this.spriteId < 228;
        // On screen state 'b' an exploding object's position is used directly as screen
        // coordinates rather than converted from map units.
        int drawX = ( Game.screenState == 'b' && isExploding ) ? this.posX : Game.toScreenX( this.posX );
        int drawY = ( Game.screenState == 'b' && isExploding ) ? this.posY : Game.toScreenY( this.posY );
        // The per-object random phase spreads animations so that objects with the same flags do
        // not change frames on the same tick.
        int cycle = ( Game.tickCount + this.phase ) / 4;
        int slowCycle = cycle >> 1;
        int flags = this.flags;
        // Explosion frames ignore the object's own animation and blink flags.
        if ( this.spriteId >= 222 && this.spriteId < 228 )
        {
            flags = 0;
        }
        // While the blink flag is set, the object is hidden on odd cycles, and halving cycle keeps
        // the four-step animation in case 3 running at the same visible pace.
        if ( ( flags & 0x80 ) == 0x80 )
        {
            if ( ( cycle & 1 ) != 0 )
            {
                return;
            }
            cycle >>= 1;
        }
        // Checkpoint lines have no frame of their own and are drawn only while the object is in
        // state 2 and MissionState.canStartMission() allows it.
        if ( this.spriteId == -1 )
        {
            if ( this.state == 2 && MissionState.canStartMission() )
            {
                this.drawCheckpoint( g, slowCycle );
            }
            return;
        }
        // Splits the circle into variantCount sectors, each Game.fullCircle / variantCount wide,
        // and offsets the angle by Game.half / variantCount before dividing. A result equal to
        // variantCount wraps back to the first variant.
        int frame = this.spriteId + ( ( this.angle + Game.half / this.variantCount ) / ( Game.fullCircle / this.variantCount ) );
        if ( frame == this.spriteId + this.variantCount )
        {
            frame = this.spriteId;
        }
        // The blink bit is masked off so that only the low value selects the animation: 2
        // alternates two frames, 1 is the ping-pong below, 3 runs four frames on the faster cycle.
        switch ( flags & 0xFFFFFF7F )
        {
            case 2:
                frame += slowCycle & 1;
                break;
            case 1:
                // four-step ping-pong: 0, 1, 2, 1
                frame += ( ( slowCycle & 3 ) == 3 ) ? 1 : ( slowCycle & 3 );
                break;
            case 3:
                frame += cycle & 3;
                break;
        }
        int i = 6 * frame;
        int ax = coords[i] & 0xFF;
        int ay = coords[i + 1] & 0xFF;
        int aw = coords[i + 2] & 0xFF;
        int ah = coords[i + 3] & 0xFF;
        // Bytes 4 and 5 are signed anchor offsets, and they place the frame's top-left cell
        // relative to the object's screen point. The cell is culled if it lies wholly off screen.
        int cellX = drawX - coords[i + 4];
        int cellY = drawY - coords[i + 5];
        if ( cellX + aw >= 0 && cellX < GameScreen.screenWidth && cellY + ah >= 0 && cellY < GameScreen.screenHeight )
        {
            g.setClip( cellX, cellY, aw, ah );
            // The clip isolates one cell of the atlas image, and the whole image is drawn shifted
            // by the cell's atlas x and y. Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage( getImage( imageIndexFor( frame ) + this.imageOffset ), cellX - ax, cellY - ay, 20 );
        }
        if ( isExploding )
        {
            ++this.spriteId;
            if ( this.spriteId == 228 )
            {
                this.spriteId = this.savedSpriteId;
                this.frontLayer = false;
                this.markDone();
            }
        }
    }
    
    /**
     * Computes the two screen ends of the checkpoint segment, which reaches extentX either side of
     * the centre. Angles 0 and Game.half lay it along the screen's y axis; any other angle lays it
     * along x.
     */
    private void drawCheckpoint( Graphics g, int cycle )
    {
        int top;
        int bottom;
        int left;
        int right;
        if ( this.angle == 0 || this.angle == Game.half )
        {
            top = Game.toScreenY( this.posY - this.extentX );
            bottom = Game.toScreenY( this.posY + this.extentX );
            left = Game.toScreenX( this.posX );
            right = Game.toScreenX( this.posX );
        }
        else
        {
            top = Game.toScreenY( this.posY );
            bottom = Game.toScreenY( this.posY );
            left = Game.toScreenX( this.posX - this.extentX );
            right = Game.toScreenX( this.posX + this.extentX );
        }
        // The margins of 15 and 21 pixels keep the end posts visible while the segment itself lies
        // just off screen.
        if ( right < -15 || left > GameScreen.screenWidth + 15 || bottom < -21 || top > GameScreen.screenHeight + 21 )
        {
            return;
        }
        g.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
        MissionState mission = MissionState.activeMission;
        boolean isTarget = this == mission.targetCheckpoint;
        int trailFrame = -1;
        int stepX = 0;
        int stepY = 0;
        int trailSteps = -1;
        // The final checkpoint is always drawn with a horizontal trail, so for a segment along y,
        // where left equals right, it gets zero trail images. The target checkpoint picks a trail
        // frame for its own orientation.
        if ( this == mission.finalCheckpoint )
        {
            trailFrame = 236;
            stepX = 10;
            trailSteps = ( right - left ) / stepX;
        }
        else if ( isTarget )
        {
            if ( left == right )
            {
                trailFrame = 238;
                stepY = 7;
                trailSteps = ( bottom - top ) / stepY;
            }
            else
            {
                trailFrame = 237;
                stepX = 7;
                trailSteps = ( right - left ) / stepX;
            }
        }
        if ( trailFrame != -1 )
        {
            int trailX = left;
            int trailY = top;
            // trailSteps images are spaced one step apart from the top-left end. For example, left
            // 10, right 80 and step 7 give 10 images at x = 10, 17, …, 73.
            for ( int i = 0; i < trailSteps; ++i )
            {
                drawFrame( g, trailFrame, trailX, trailY, 0 );
                trailX += stepX;
                trailY += stepY;
            }
        }
        int trailBase = 54;
        if ( isTarget )
        {
            trailBase = 74;
        }
        // Each end post alternates between two frames on the slow cycle: 54/55 for ordinary
        // checkpoints and 74/75 for the target.
        drawFrame( g, trailBase + ( cycle & 1 ), left, top, 0 );
        drawFrame( g, trailBase + ( cycle & 1 ), right, bottom, 0 );
    }
    
    /**
     * Draws one atlas frame at a screen point. Bit 0 of flags drops the anchor offset so that x
     * and y become the frame's top-left corner. Bit 1 intersects with the caller's existing clip
     * instead of replacing it.
     */
    public static final void drawFrame( Graphics g, int frameId, int x, int y, int flags )
    {
        int i = frameId * 6;
        int ax = coords[i] & 0xFF;
        int ay = coords[i + 1] & 0xFF;
        int aw = coords[i + 2] & 0xFF;
        int ah = coords[i + 3] & 0xFF;
        boolean flipped = ( flags & 1 ) != 0;
        byte adjustX = flipped ? 0 : coords[i + 4];
        byte adjustY = flipped ? 0 : coords[i + 5];
        int drawX = x - adjustX;
        int drawY = y - adjustY;
        // Frames 129, 133 to 136, 234 and 235 all fall in image 11's range, so the first test
        // holds for each of them. These frames bypass the atlas: 133 to 136 use a fixed 17×12 clip
        // of image 11, 129 draws image 33 centred horizontally, and 234 and 235 draw a localized
        // text line.
        if ( imageIndexFor( frameId ) == 11 && ( frameId == 235 || frameId == 234 || ( frameId >= 133 && frameId <= 136 ) || frameId == 129 ) )
        {
            if ( frameId >= 133 && frameId <= 136 )
            {
                g.setClip( drawX, drawY, 17, 12 );
                g.drawImage( getImage( 11 ), drawX - ax, drawY - ay, 20 );
                return;
            }
            if ( frameId == 129 )
            {
                Image img = getImage( 33 );
                int imgWidth = img.getWidth();
                int imgHeight = img.getHeight();
                int imgX = GameScreen.centerX - imgWidth / 2;
                g.setClip( imgX, drawY, imgWidth, imgHeight );
                g.drawImage( img, imgX, drawY, 20 );
                return;
            }
            String str = "";
            if ( frameId == 235 )
            {
                str = Game.getText( 'M', 46 );
            }
            if ( frameId == 234 )
            {
                str = Game.getText( 'M', 19 );
            }
            Game.drawTextLine( g, str, GameScreen.centerX, drawY, 17 );
            return;
        }
        // The vertical clip is trimmed to the screen. For example, drawY -5 with height 20 gives a
        // clip from y 0 with height 15.
        int clipY = drawY;
        int clipH = ah;
        if ( clipY < 0 )
        {
            clipH += clipY;
            clipY = 0;
        }
        if ( clipY + clipH > GameScreen.screenHeight )
        {
            clipH = GameScreen.screenHeight - clipY;
        }
        if ( ( flags & 2 ) != 0 )
        {
            g.clipRect( drawX, clipY, aw, clipH );
        }
        else
        {
            g.setClip( drawX, clipY, aw, clipH );
        }
        g.drawImage( getImage( imageIndexFor( frameId ) ), drawX - ax, drawY - ay, 20 );
    }
    
    /**
     * Builds a state-2 object with one variant whose spawn-point list is the record after its two
     * header bytes. Its position is not set until a placement call.
     */
    private static Sprite fromBytes( byte[] data, int spriteId )
    {
        Sprite sprite = new Sprite( spriteId, 1, 0 );
        sprite.state = 2;
        sprite.frameOrder = new byte[data.length - 2];
        for ( int i = 0; i < sprite.frameOrder.length; ++i )
        {
            sprite.frameOrder[i] = data[i + 2];
        }
        return sprite;
    }
    
    /**
     * Does nothing while a target is already held, so the caller must clear targetSprite before a
     * new search. The list is scanned from its end, and the scan stops at the first state-0
     * object. A colliding object in state 1 ends the search at once; otherwise the last hit found
     * is kept.
     */
    public final void chooseTarget( Sprite[] others )
    {
        if ( this.targetSprite != null )
        {
            return;
        }
        
        for ( int i = others.length - 1; i >= 0; --i )
        {
            Sprite other = others[i];
            if ( other.state == 0 )
            {
                return;
            }
            if ( other != this && other.state != -1 && other.state != -3 )
            {
                // Resetting bestDistance gives each pair its own smallest-overlap search in
                // checkClearance.
                this.bestDistance = -1;
                Sprite hit;
                if ( ( hit = this.findCollision( other ) ) != null )
                {
                    this.targetSprite = hit;
                    if ( hit.state == 1 )
                    {
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Tests two oriented rectangles on the four axes of their sides and returns the other object
     * only if no axis separates them. Each passing axis may update targetId through
     * checkClearance, including axes checked before a later one fails.
     */
    public final Sprite findCollision( Sprite other )
    {
        
        // A cheap reject comes first: if the summed absolute offsets exceed twice the sum of all
        // four extents, the boxes cannot touch.
        if ( Game.absSum( this.posX - other.posX, this.posY - other.posY ) > 2 * ( this.extentX + this.extentY + other.extentX + other.extentY ) )
        {
            return null;
        }
        
        // On this object's facing axis the centre gap is frontDist minus the other's projection.
        // It is compared with this extentY plus the other's reach along that axis.
        int proj1 = Game.projectOnAngle( this.angle, other.posX, other.posY );
        if ( !this.checkClearance( this.frontDist - proj1, this.extentY + other.extentAt( this.angle ), this.angle ) )
        {
            return null;
        }
        
        int perpAngle;
        int proj2 = Game.projectOnAngle( perpAngle = Game.wrapValue( 0, Game.fullCircle, this.angle + Game.quarter ), other.posX, other.posY );
        if ( !this.checkClearance( this.sideDist - proj2, this.extentX + other.extentAt( perpAngle ), perpAngle ) )
        {
            return null;
        }
        
        // The last two axes belong to the other object, so the roles swap: this object's reach
        // comes from extentAt and the other uses its own extents.
        if ( !this.checkClearance( Game.projectOnAngle( other.angle, this.posX, this.posY ) - other.frontDist, this.extentAt( other.angle ) + other.extentY, other.angle ) )
        {
            return null;
        }
        
        if ( !this.checkClearance( Game.projectOnAngle( perpAngle = Game.wrapValue( 0, Game.fullCircle, other.angle + Game.quarter ), this.posX, this.posY ) - other.sideDist, this.extentAt( perpAngle ) + other.extentX, perpAngle ) )
        {
            return null;
        }
        
        return other;
    }
    
    /**
     * Gives the half-width of this rectangle measured along the given axis: |cos Δ|·extentY plus
     * |cos(Δ + quarter)|·extentX, where Δ is the difference between the two angles. When Δ is 0
     * the result reduces to extentY.
     */
    private int extentAt( int angle )
    {
        int part1 = Game.mulFixed( Game.cosOf( Game.wrapValue( 0, Game.fullCircle, this.angle - angle ) ), this.extentY );
        int part2 = Game.mulFixed( Game.cosOf( Game.wrapValue( 0, Game.fullCircle, this.angle - angle + Game.quarter ) ), this.extentX );
        if ( part1 < 0 )
        {
            part1 = -part1;
        }
        if ( part2 < 0 )
        {
            part2 = -part2;
        }
        return part1 + part2;
    }
    
    /**
     * Overlap on one axis is bound minus |proj|; a negative value means the boxes are separated.
     * The smallest overlap seen so far is kept along with the direction along which the separation
     * is shortest. For example, bound 100 and proj -30 give overlap 70 and the direction angle +
     * Game.half.
     */
    private boolean checkClearance( int proj, int bound, int angle )
    {
        int x;
        if ( ( x = bound - ( ( proj > 0 ) ? proj : ( -proj ) ) ) < 0 )
        {
            return false;
        }
        if ( this.bestDistance > x || this.bestDistance == -1 )
        {
            this.bestDistance = x;
            this.targetId = ( ( proj > 0 ) ? angle : Game.wrapValue( 0, Game.fullCircle, angle + Game.half ) );
        }
        return true;
    }
    
    /**
     * Returns the squared distance in mulFixed's scale, with no square root; callers only compare
     * it against limits in the same scale.
     */
    public final int distanceTo( int x, int y )
    {
        return Game.mulFixed( x - this.posX, x - this.posX ) + Game.mulFixed( y - this.posY, y - this.posY );
    }
    
    /**
     * Measures how far this point is from the other object's segment: the perpendicular offset
     * plus any overshoot beyond the segment ends at ±extentX. For example, a segment at (0,0) with
     * extentX 10 and angle 0 against the point (3,15) gives 3 + (15 − 10) = 8.
     */
    public final int distanceFrom( Sprite other )
    {
        int dx = this.posX;
        int dy = this.posY;
        int dist;
        if ( other.angle == 0 || other.angle == Game.half )
        {
            if ( ( dist = dx - other.posX ) < 0 )
            {
                dist = -dist;
            }
            int hi = other.posY + other.extentX;
            if ( dy > hi )
            {
                dist += dy - hi;
            }
            int lo = other.posY - other.extentX;
            if ( dy < lo )
            {
                dist += lo - dy;
            }
        }
        else
        {
            if ( ( dist = dy - other.posY ) < 0 )
            {
                dist = -dist;
            }
            int hi = other.posX + other.extentX;
            if ( dx > hi )
            {
                dist += dx - hi;
            }
            int lo = other.posX - other.extentX;
            if ( dx < lo )
            {
                dist += lo - dx;
            }
        }
        return dist;
    }
    
    /**
     * Rotates the extents by the facing angle to get the four corners of the bounding box. It
     * returns true as soon as any corner lies on rough ground.
     */
    public final boolean isOnRough()
    {
        int rx = Game.mulFixed( Game.cosOf( this.angle ), this.extentY );
        int ry = Game.mulFixed( Game.cosOf( this.angle ), this.extentX );
        int sx = Game.mulFixed( -Game.sinOf( this.angle ), this.extentY );
        int sy = Game.mulFixed( -Game.sinOf( this.angle ), this.extentX );
        
        return Game.isRoughAt( this.posX + rx - sy, this.posY + sx + ry ) || Game.isRoughAt( this.posX + rx + sy, this.posY + sx - ry ) || Game.isRoughAt( this.posX - rx + sy, this.posY - sx - ry ) || Game.isRoughAt( this.posX - rx - sy, this.posY - sx + ry );
    }
    
    /**
     * Uses the same four corners as isOnRough and takes 5 off 100 for each corner that is off
     * road, so the result is always 80, 85, 90, 95 or 100.
     */
    public final int roadScore()
    {
        int rx = Game.mulFixed( Game.cosOf( this.angle ), this.extentY );
        int ry = Game.mulFixed( Game.cosOf( this.angle ), this.extentX );
        int sx = Game.mulFixed( -Game.sinOf( this.angle ), this.extentY );
        int sy = Game.mulFixed( -Game.sinOf( this.angle ), this.extentX );
        int score = 100;
        if ( !Game.isRoadAt( this.posX + rx - sy, this.posY + sx + ry ) )
        {
            score -= 5;
        }
        if ( !Game.isRoadAt( this.posX + rx + sy, this.posY + sx - ry ) )
        {
            score -= 5;
        }
        if ( !Game.isRoadAt( this.posX - rx + sy, this.posY - sx - ry ) )
        {
            score -= 5;
        }
        if ( !Game.isRoadAt( this.posX - rx - sy, this.posY - sx + ry ) )
        {
            score -= 5;
        }
        return score;
    }
    
    /**
     * Does nothing while a target is already held. It builds a mask of the blocked sides around
     * the object's tile and, when the table allows, points targetId away from them, using the
     * object itself as the target marker, then starts the car's flash one tile toward the blocked
     * sides.
     */
    public final void escapeEdge( Car car )
    {
        if ( this.targetSprite != null )
        {
            return;
        }
        
        int neighbors = 0;
        int blocked = 0;
        int col = this.posX >> 14;
        int row = this.posY >> 14;
        
        // Checks the 3×3 block of tiles around the object's tile. A blocked corner tile sets two
        // side bits, and the centre tile sets none.
        for ( int dx = -1; dx <= 1; ++dx )
        {
            for ( int dy = -1; dy <= 1; ++dy )
            {
                if ( !Game.isOpenAt( col + dx, row + dy ) )
                {
                    if ( dx == 1 )
                    {
                        blocked |= 1;
                    }
                    if ( dy == -1 )
                    {
                        blocked |= 2;
                    }
                    if ( dx == -1 )
                    {
                        blocked |= 4;
                    }
                    if ( dy == 1 )
                    {
                        blocked |= 8;
                    }
                }
            }
        }
        
        // The mask selects a code: -2 leaves the object alone, -1 keeps the current angle, and any
        // other code is a multiple of Game.eighth. For example, blocked right and above gives mask
        // 3, code 5 and targetId 5 × Game.eighth.
        byte code = edgeMaskTable[blocked];
        if ( code != -2 )
        {
            this.targetSprite = this;
            this.targetId = ( code == -1 ) ? this.angle : ( Game.eighth * code );
            int px = this.posX;
            int py = this.posY;
            // 16384 is one tile in fixed point (1 << 14).
            if ( ( blocked & 0x1 ) != 0x0 )
            {
                px += 16384;
            }
            if ( ( blocked & 0x2 ) != 0x0 )
            {
                py -= 16384;
            }
            if ( ( blocked & 0x4 ) != 0x0 )
            {
                px -= 16384;
            }
            if ( ( blocked & 0x8 ) != 0x0 )
            {
                py += 16384;
            }
            car.startFlash( px, py );
        }
    }
    
    /**
     * Maps a point in the object's own frame to map x. frontDist and sideDist here are parameters
     * scaled by the extents through mulFixed, not the cached fields of the same names. projectY
     * gives the matching y.
     */
    public final int projectX( int sideDist, int frontDist )
    {
        int rx = Game.mulFixed( Game.cosOf( this.angle ), this.extentY );
        int ry = Game.mulFixed( -Game.sinOf( this.angle ), this.extentX );
        return this.posX + Game.mulFixed( rx, frontDist ) - Game.mulFixed( ry, sideDist );
    }
    
    public final int projectY( int sideDist, int frontDist )
    {
        int rx = Game.mulFixed( -Game.sinOf( this.angle ), this.extentY );
        int ry = Game.mulFixed( Game.cosOf( this.angle ), this.extentX );
        return this.posY + Game.mulFixed( rx, frontDist ) + Game.mulFixed( ry, sideDist );
    }
    
    /**
     * Builds an animated marker from a record laid out as state, type, countdown in units of 16,
     * and spawn points. Type 0 is a single static frame; types 1 to 4 get the two-frame
     * alternation that tickAnimation also advances.
     */
    private static Sprite fromData( byte[] src )
    {
        byte type = src[1];
        int spriteId = 0;
        switch ( type )
        {
            case 0:
                spriteId = 209;
                break;
            case 1:
                spriteId = 210;
                break;
            case 2:
                spriteId = 212;
                break;
            case 3:
                spriteId = 214;
                break;
            case 4:
                spriteId = 216;
                break;
        }
        // Passing -1 for the coordinates skips placement in create. The 128 bias is removed again
        // inside create.
        Sprite sprite = create( spriteId + 128, -1, -1 );
        if ( type == 0 )
        {
            sprite.flags = 0;
            sprite.variantCount = 1;
        }
        else
        {
            sprite.flags = 2;
            sprite.variantCount = 2;
        }
        sprite.state = src[0];
        sprite.startCount = src[2] * 16;
        sprite.frameOrder = new byte[src.length - 3];
        for ( int i = 0; i < sprite.frameOrder.length; ++i )
        {
            sprite.frameOrder[i] = src[i + 3];
        }
        // A random entry is swapped into the front as the first spawn point. updateExtents then
        // replaces the extents that create derived from the anchors.
        int i = Game.randomRange( 0, sprite.frameOrder.length );
        byte tmp = sprite.frameOrder[0];
        sprite.frameOrder[0] = sprite.frameOrder[i];
        sprite.frameOrder[i] = tmp;
        sprite.updateExtents();
        // Animated markers that are loaded while the active mission already has a last checkpoint
        // start in state -1 and wait out their countdown.
        if ( src[1] >= 1 && src[1] <= 4 && MissionState.activeMission != null && MissionState.activeMission.lastCheckpoint != null )
        {
            sprite.markDone();
        }
        return sprite;
    }
    
    /**
     * A negative offsetUnits ignores the given angle and returns -offsetUnits × 16; otherwise it
     * adds offsetUnits × 16. For example, -3 gives 48, and 2 with angle 100 gives 132.
     */
    public final int applyOffset( int angle )
    {
        if ( this.offsetUnits < 0 )
        {
            return -this.offsetUnits * 16;
        }
        return angle + this.offsetUnits * 16;
    }
    
    /**
     * Turns records start to end - 1 into objects at indices 0 onward; the first byte of each
     * record selects its kind. A kind-2 record with an unlisted subtype leaves its slot null, and
     * an unknown kind throws.
     */
    public static final Sprite[] parseSprites( byte[][] data, int start, int end )
    {
        Sprite[] sprites = new Sprite[end - start];
        for ( int i = start; i < end; ++i )
        {
            Sprite sprite = null;
            byte[] item;
            switch ( ( item = data[i] )[0] )
            {
                // Kind 0: sprite 293 + record[2], with record[3] as the image offset and one spawn
                // point from record[1].
                case 0:
                    ( sprite = new Sprite( 293 + item[2], 1, item[3] ) ).state = 0;
                    sprite.frameOrder = new byte[] { item[1] };
                    break;
                case 2:
                    switch ( item[1] )
                    {
                        case 0:
                            sprite = fromBytes( item, 52 );
                            break;
                        case 1:
                            sprite = fromBytes( item, 53 );
                            break;
                        case 2:
                            // A checkpoint line: its half-length comes from record[4] shifted by
                            // 15, its angle is a whole number of quarter turns, and record[5] is
                            // the offset that applyOffset reads.
                            sprite = new Sprite( -1, 1, 0 );
                            sprite.extentX = item[4] << 15;
                            sprite.extentY = 0;
                            sprite.state = 2;
                            sprite.frameOrder = new byte[] { item[3] };
                            sprite.angle = item[2] * Game.quarter;
                            sprite.offsetUnits = item[5];
                            break;
                        case 3:
                            ( sprite = fromBytes( item, 208 ) ).extentX = 8192;
                            sprite.extentY = 8192;
                            break;
                    }
                    break;
                case 3:
                    sprite = fromData( item );
                    break;
                default:
                    throw new RuntimeException( "Unknown mission sprite type" );
            }
            sprites[i - start] = sprite;
        }
        return sprites;
    }
    
    /**
     * The id carries a bias of 128, so the sprite id is id - 128, and the biased id is kept as the
     * only frameOrder entry. Ids with high nibble 0xD register in the static slot table under
     * their low nibble in state 1; ids 177 to 181 start in state 2; sprite id 218 starts in state
     * 3; all others start in state 0.
     */
    public static final Sprite create( int id, int x, int y )
    {
        Sprite sprite = new Sprite( id - 128, 1, 0 );
        sprite.state = 0;
        if ( ( id & 0xF0 ) == 0xD0 )
        {
            sprite.state = 1;
            sprites[id & 0xF] = sprite;
        }
        else if ( id >= 177 && id <= 181 )
        {
            sprite.state = 2;
        }
        else if ( id - 128 == 218 )
        {
            sprite.state = 3;
        }
        sprite.frameOrder = new byte[] { (byte) id };
        switch ( id )
        {
            case 184:
                sprite.flags = 2;
                sprite.variantCount = 2;
                break;
            case 163:
                sprite.flags = 1;
                sprite.variantCount = 3;
                break;
            case 346:
                sprite.flags = 3;
                sprite.variantCount = 4;
                break;
        }
        int i = 6 * sprite.spriteId;
        // Here extents come from the height and anchor bytes read signed, which overrides what the
        // constructor set. For example, anchor x 10 gives extentY (10 << 15) / 20 = 16384.
        int height = coords[i + 3], anchorX = coords[i + 4], anchorY = coords[i + 5];
        sprite.extentY = ( anchorX << 15 ) / 20;
        sprite.extentX = ( ( height - anchorY ) << 15 ) / 14;
        // Objects drawn from image 1 go in the front layer by default, and the id lists below
        // force specific objects into the front or back.
        sprite.frontLayer = imageIndexFor( sprite.spriteId ) == 1;
        if ( id == 173 || id == 162 || id == 160 || id == 169 || id == 170 || id == 171 || id == 172 || id == 200 || id == 201 || id == 192 || id == 193 || id == 194 || id == 195 || id == 149 || id == 150 || id == 154 || id == 155 || id == 157 || id == 159 )
        {
            sprite.frontLayer = true;
        }
        if ( id == 146 || id == 147 )
        {
            sprite.frontLayer = false;
        }
        // Negative coordinates leave the position unset; otherwise tile coordinates are shifted
        // into fixed point.
        if ( x >= 0 && y >= 0 )
        {
            x = ( x << 14 );
            y = ( y << 14 );
            sprite.setPosition( x, y );
        }
        return sprite;
    }
    
    /**
     * Draws only on screen state 'p', and alternates eight ticks on with eight off. The slot must
     * be filled, as must the one used by drawSprite.
     */
    public static final void drawBlinking( Graphics g, int id )
    {
        if ( Game.screenState != 'p' )
        {
            return;
        }
        if ( ( ( Game.tickCount / 8 ) & 0x1 ) == 0x0 )
        {
            sprites[id].draw( g, 188 );
        }
    }
    
    public static final void drawSprite( Graphics g, int id )
    {
        sprites[id].draw( g, 185 );
    }
    
    /**
     * An empty slot is ignored.
     */
    public static final void placeGiver( int slot, byte point )
    {
        Sprite sprite = sprites[slot];
        if ( sprite == null )
        {
            return;
        }
        sprite.placeAtPoint( Game.getMapView(), point );
    }
    
    public final void draw( Graphics g, int frameId )
    {
        this.drawAs( g, frameId, false );
    }
    
    /**
     * Reads an archive whose first entry is the base image file. A nonzero variantOffset copies
     * that entry over the base data from byte 41 before the image is decoded.
     */
    private static Image loadImage( int imageId, int variantOffset )
    {
        byte[][] data = Game.parseArchive( Game.openResource( imageId + ".img" ) );
        if ( variantOffset != 0 )
        {
            // patch the variant's bytes into the base image data
            for ( int i = 0; i < data[variantOffset].length; ++i )
            {
                data[0][i + 41] = data[variantOffset][i];
            }
        }
        return Image.createImage( data[0], 0, data[0].length );
    }
    
    /**
     * Loads each image on first use and caches it in images. Ids in skipImageIds return null and
     * are never cached. Any load failure caches the 1×1 blankImage, so a broken image is not
     * retried.
     */
    public static final Image getImage( int index )
    {
        if ( images[index] == null )
        {
            for ( int i = 0; i < skipImageIds.length; ++i )
            {
                if ( index == skipImageIds[i] )
                {
                    return null;
                }
            }
            try
            {
                // Indexes 13 to 16 share archive 13 and 17 to 20 share archive 17, with the base
                // at offset 0 and variants 1 to 3. For example, index 15 loads archive 13 with
                // variant 2.
                if ( ( 1 << index & 0x1E000 ) != 0x0 )
                {
                    images[index] = loadImage( 13, index - 13 );
                }
                else if ( ( 1 << index & 0x1E0000 ) != 0x0 )
                {
                    images[index] = loadImage( 17, index - 17 );
                }
                else if ( ( 1 << index & 0x7000000 ) != 0x0 )
                {
                    images[index] = loadImage( 24, index - 24 );
                }
                else if ( index == 33 )
                {
                    // Image 33 is localized, and its file name includes the current language name.
                    images[index] = Image.createImage( new StringBuffer().append( "/" ).append( index ).append( "__" ).append( Game.languageNames[Game.langIndex] ).append( ".png" ).toString() );
                }
                else
                {
                    images[index] = Image.createImage( new StringBuffer().append( "/" ).append( index ).append( ".png" ).toString() );
                }
            }
            catch ( Throwable t )
            {
                images[index] = Sprite.blankImage;
            }
        }
        return images[index];
    }
    
    /**
     * The next getImage call for this index loads the image again.
     */
    public static final void clearImage( int index )
    {
        images[index] = null;
    }
    
    /**
     * Sprite ids fall into contiguous ranges, each stored in one image. For example, id 100 maps
     * to image 11 and id 290 to image 22.
     */
    public static final int imageIndexFor( int spriteId )
    {
        if ( spriteId < 21 )
        {
            return 1;
        }
        if ( spriteId < 32 )
        {
            return 27;
        }
        if ( spriteId < 58 )
        {
            return 11;
        }
        if ( spriteId < 72 )
        {
            return 27;
        }
        if ( spriteId < 80 )
        {
            return 11;
        }
        if ( spriteId < 87 )
        {
            return 0;
        }
        if ( spriteId < 264 )
        {
            return 11;
        }
        if ( spriteId < 268 )
        {
            return 8;
        }
        if ( spriteId < 275 )
        {
            return 31;
        }
        if ( spriteId < 284 )
        {
            return 21;
        }
        if ( spriteId < 292 )
        {
            return 22;
        }
        if ( spriteId < 293 )
        {
            return 23;
        }
        if ( spriteId < 301 )
        {
            return 13;
        }
        if ( spriteId < 309 )
        {
            return 17;
        }
        if ( spriteId < 325 )
        {
            return 12;
        }
        if ( spriteId < 357 )
        {
            return 2;
        }
        if ( spriteId < 373 )
        {
            return 29;
        }
        return 30;
    }
    
    /**
     * Scans the filled static slots for the object closest to (x, y) whose squared distance is
     * strictly below limit. It returns that object's spawn-point code, or -1 if none is close
     * enough.
     */
    public static final int findNearest( int limit, int x, int y )
    {
        int best = -1;
        int bestDist = limit;
        for ( int i = 0; i < Sprite.sprites.length; ++i )
        {
            Sprite sprite = Sprite.sprites[i];
            if ( sprite == null )
            {
                continue;
            }
            int dist = sprite.distanceTo( x, y );
            if ( dist < bestDist )
            {
                bestDist = dist;
                best = sprite.getFrameId();
            }
        }
        return best;
    }
    
    public static Image blankImage = Image.createImage( 1, 1 );
    /**
     * Cache filled by getImage and emptied per entry by clearImage.
     */
    public static Image[] images = new Image[35];
    private static final int[] skipImageIds = { 4, 5, 6, 7, 10, 22, 24, 25, 26 };
    // six bytes per frame: atlas x, atlas y, width, height, anchor x, anchor y
    private static byte[] coords = Game.parseArchive( Game.openResource( "coords.bin" ) )[0];
    /**
     * Filled by create for ids with high nibble 0xD and read by drawBlinking, drawSprite,
     * placeGiver and findNearest.
     */
    private static Sprite[] sprites = new Sprite[7];
    /**
     * drawLayer hides states -1 and -2; chooseTarget stops at state 0 and skips -1 and -3;
     * getCategory answers only in states 2 and 3. savedSpriteId holds the id during an explosion.
     */
    public int spriteId, savedSpriteId, state = 1;
    private int variantCount;
    public byte[] frameOrder;
    /**
     * startCount is the countdown that markDone loads into counter, and tickAnimation counts
     * counter down.
     */
    private int startCount = -1, counter = -1;
    /**
     * phase offsets drawLayer's animation clock. offsetUnits is read only by applyOffset.
     */
    private byte phase = (byte) Game.randomRange( 0, 127 ), offsetUnits = 0;
    private int bestDistance;
    /**
     * The direction chosen by checkClearance or escapeEdge. targetSprite is the collision partner,
     * or the object itself after escapeEdge, and it blocks new searches until cleared.
     */
    public int targetId;
    public Sprite targetSprite;
    public int flags, imageOffset = 0, posX, posY, angle;
    /**
     * extentY is the half-length along the facing angle and extentX the half-width across it.
     * frontDist and sideDist are the cached projections that updateProjection maintains.
     */
    private int extentX, extentY, frontDist, sideDist;
    private boolean frontLayer = false;
    // indexed by the blocked-side bitmask; -2 means no escape, -1 keeps the current angle
    private static final byte[] edgeMaskTable = { -2, 4, 6, 5, 0, -1, 7, 6, 2, 3, -1, 4, 1, 2, 0, -1 };
}
