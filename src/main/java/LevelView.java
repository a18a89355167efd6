/*
 * Holds one level's tile map and objects, which are read from Game's sequential level stream, and
 * runs them each frame. loadLevel builds every array from the stream, reset restores the movable
 * state for a restart, and update runs the per-frame logic. Drawing happens in two passes around
 * the player: renderBase draws the scrolled map and then layer 0 of the objects, and renderOverlay
 * draws layer 1. The map is rendered into two static 192x240 off-screen images that take turns as
 * the current one, so the scroll state lives in static fields shared by all instances. getTile and
 * getCollision answer collision queries from per-cell tile types and per-pixel masks.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelView
{

    /**
     * One byte per 16x24 tile, row-major at x + y * mapWidth, and always read back with & 255 so
     * it acts as unsigned.
     */
    byte[]      tileIndices = null;              


    /**
     * Map size in tiles; each value comes from one unsigned byte, so it lies in 0..255.
     */
    int         mapWidth;
    int         mapHeight;


    /**
     * Copied from Game.actorPrototypes while loading; map objects then copy from these by type
     * index.
     */
    Actor[]     actorTemplates = null;

    int         templateCount;


    Actor[]     mapObjects = null;

    int         mapObjectCount;


    Plate[]     blades = null;

    int         bladeCount;


    Collector[] spikes = null;

    int         spikeCount;


    Switch[]    switches = null;

    int         switchCount;


    Guard[]     gates = null;

    int         gateCount;


    Item[]      items = null;

    int         itemCount;


    Walker[]    looseFloors = null;

    int         looseFloorCount;


    /**
     * Always two entries, created by loadLevel; update and renderBase loop over exactly two.
     */
    Trigger[]   doors;
    int         pixelWidth;
    int         pixelHeight;


    int         scrollTargetX;
    int         scrollTargetY;
    /**
     * Largest scroll offsets that keep the 176x208 view inside the map, e.g. mapWidth 20 gives 320
     * - 176 = 144.
     */
    int         maxScrollX;
    int         maxScrollY;


    /**
     * Read from the level stream; this class stores these tile positions but does not use them.
     */
    int         startTileX;
    int         startTileY;
    int         endTileX;
    int         endTileY;
    int         respawnTileX;
    int         respawnTileY;


    /**
     * The player at index 0, followed by every chaser in order.
     */
    Actor[]     characters;
    int         characterCount;


    Chaser[]    chasers = null;

    int         chaserCount;


    /**
     * Set when a level loads; drawHud measures elapsed play time from it.
     */
    static long     startTime;


    String          statusText;
    boolean         showHint         = false;


    /**
     * False forces the next drawScrolled to rebuild the whole buffer with drawFull; reset clears
     * it.
     */
    static boolean   initialized      = false;
    static Image     bufferA          = null;
    static Graphics  graphicsA        = null;
    static Image     bufferB          = null;
    static Graphics  graphicsB        = null;
    /**
     * Target of drawTile: the buffer being built, which is graphicsA whenever bufferFlipped is
     * true.
     */
    static Graphics  currentGraphics  = null;
    static Image     tileSheet;
    static short[]  tileSrcX          = null;
    static short[]  tileSrcY          = null;
    /**
     * True when bufferA holds the current view, false when bufferB does.
     */
    static boolean   bufferFlipped;
    static int       lastScrollX;
    static int       lastScrollY;
    /**
     * Pixel offset of the scroll within the tile at tileX/tileY, kept in 0..15 horizontally and
     * 0..23 vertically.
     */
    static int       offsetX;
    static int       offsetY;
    /**
     * Map tile shown at the top-left corner of the current buffer.
     */
    static int       tileX;
    static int       tileY;




    /**
     * Tile i sits at column i % 14 and row i / 14 of the sheet, e.g. tile 15 gives a source offset
     * of (16, 24).
     */
    static
    {
        // source offsets of each tile in the 14-column tile sheet
        tileSrcX = new short[56];
        tileSrcY = new short[56];
        for ( int i = 0; i < 56; i++ )
        {
            tileSrcX[i] = (short)(( i % 14 ) * 16);
            tileSrcY[i] = (short)(( i / 14 ) * 24);
        }
        // 192x240 holds 12 columns of 16 pixels and 10 rows of 24, one tile more than the 176x208
        // view in each direction, so a partly scrolled view stays filled.
        bufferA = Image.createImage( 192, 240 );
        graphicsA = bufferA.getGraphics();
        bufferB = Image.createImage( 192, 240 );
        graphicsB = bufferB.getGraphics();                   
        // Class initialisation reads Game.images[1], so that image must be loaded before LevelView
        // is first used.
        tileSheet = Game.images[1];
        bufferFlipped = false;
    }

    public LevelView()
    {

    }


    /**
     * Drops the level's references so they can be collected; the counts are left as they are, so
     * update and the render methods must not run again until loadLevel has been called.
     */
    final void release()
    {
        tileIndices = null;
        actorTemplates = null;    
        mapObjects = null;
        doors = null;

        spikes = null;
        blades = null;
        gates = null;
        switches = null;
        items = null;
        looseFloors = null;
        chasers = null;

        characters = null;
        System.gc();
    }

    final void update()
    {
        int i;

        // A dead player is put back at its start position unless it is in state 11.
        if ( Game.player.health == 0 && Game.player.state != 11 )
        {
            Game.player.resetPosition();
        }

        // Items update before the player and chasers after it, so chaser logic sees this frame's
        // player position.
        for ( i = 0; i < itemCount; i++ )   items[i].update();
        Game.player.update();
        for ( i = 0; i < chaserCount; i++ )    chasers[i].update();
        for ( i = 0; i < mapObjectCount; i++ )  mapObjects[i].update();
        // Both doors update every frame, whatever the level data holds.
        for ( i = 0; i < 2; i++ )    doors[i].update();
        for ( i = 0; i < spikeCount; i++ )    spikes[i].update();
        for ( i = 0; i < bladeCount; i++ )    blades[i].update();
        for ( i = 0; i < switchCount; i++ )    switches[i].update();
        for ( i = 0; i < gateCount; i++ )    gates[i].update();
        for ( i = 0; i < looseFloorCount; i++ )    looseFloors[i].update();

        // Cleared each frame, so the hint only shows while the player stays inside a hint box.
        // When boxes overlap, the last matching one wins.
        showHint = false;
        if ( !Game.teleportOn && !Game.player.invulnerable )
        {
            for ( i = 0; i < Game.hintCounts[Game.currentLevel]; i++ )
            {
                // The box is |dx| < 25 and |dy| < 10 pixels. A hint at (100, 50), for example,
                // matches a player at x 76..124 and y 41..59.
                if (( Game.player.posX > Game.hintX[Game.currentLevel][i] - ( 20 + 5 )) && ( Game.player.posX < Game.hintX[Game.currentLevel][i] + ( 20 + 5 )) && ( Game.player.posY > Game.hintY[Game.currentLevel][i] - 10 ) && ( Game.player.posY < Game.hintY[Game.currentLevel][i] + 10 ))
                {
                    statusText = Game.hintTexts[Game.currentLevel][i];
                    showHint = true;
                }
            }
        }
        else
        {
            // Teleport or invulnerable mode forces the status line on. The reference comparison
            // avoids reassigning the same string each frame.
            showHint = true;
            if ( Game.player.invulnerable )
            {
                if ( statusText != Game.godModeText ) statusText = Game.godModeText;
            }
            else if ( statusText != Game.teleportText )
            {
                statusText = Game.teleportText;
            }
        }
    }                            

    /**
     * Draw order is the depth order: the map first, then doors, then objects up to the chasers on
     * top. renderOverlay then draws layer 1 after the player.
     */
    final void renderBase()
    {
        int     i;

        // The map is drawn straight onto the screen graphics first, so that every object lands on
        // top of it.
        drawScrolled( Game.graphics );

        for ( i = 0; i < 2; i++ )
        {
            doors[i].draw( 0 );
        }

        for ( i = 0; i < mapObjectCount; i++ )
        {
            mapObjects[i].draw( 0 );
        }

        for ( i = 0; i < looseFloorCount; i++ )
        {
            looseFloors[i].draw( 0 );
        }

        for ( i = 0; i < bladeCount; i++ )
        {
            blades[i].draw( 0 );
        }

        for ( i = 0; i < spikeCount; i++ )
        {
            spikes[i].draw( 0 );
        }

        for ( i = 0; i < switchCount; i++ )
        {
            // Switches draw through drawSelf with no layer argument, and they have no pass in
            // renderOverlay.
            switches[i].drawSelf();
        }

        for ( i = 0; i < gateCount; i++ )
        {
            gates[i].draw( 0 );
        }

        for ( i = 0; i < itemCount; i++ )
        {
            items[i].draw( 0 );
        }

        for ( i = 0; i < chaserCount; i++ )
        {
            chasers[i].draw( 0 );
        }
    }                           

    /**
     * Draws layer 1 of loose floors, blades, gates, map objects and chasers, which appear above
     * the player. Doors, spikes, switches and items have no layer 1 pass.
     */
    final void renderOverlay()
    {
        int     i;

        for ( i = 0; i < looseFloorCount; i++ )
        {
            looseFloors[i].draw( 1 );
        }

        for ( i = 0; i < bladeCount; i++ )
        {
            blades[i].draw( 1 );
        }

        for ( i = 0; i < gateCount; i++ )
        {
            gates[i].draw( 1 );
        }

        for ( i = 0; i < mapObjectCount; i++ )
        {
            mapObjects[i].draw( 1 );
        }

        for ( i = 0; i < chaserCount; i++ )
        {
            chasers[i].draw( 1 );
        }
    }                             

    /**
     * The level data is a sequential stream, so the order of reads below must match the file
     * layout exactly. Switches index into gates, so gates must be read first. The map-object type
     * indices must be below templateCount.
     */
    final boolean loadLevel( int levelIdx )
    {
        int     i;
        int     templateId;
        Actor   obj;
        Guard   gate;
        Switch  sw;


        // skip the data of the preceding levels
        Game.dataPos = 0;
        // The start of a level is the sum of the sizes of all earlier levels; levelIdx 2, for
        // example, starts at levelSizes[0] + levelSizes[1].
        for ( i = 0; i < levelIdx; i++ )
        {
            Game.dataPos += Game.levelSizes[i];
        }

        mapWidth = Game.readUnsignedByte();
        mapHeight = Game.readUnsignedByte();
        // One byte per tile is read row by row, in the same layout used by getTile and
        // drawScrolled.
        tileIndices = new byte[mapWidth * mapHeight];
        for ( int t = 0; t < mapWidth * mapHeight; t++ )
        {
            tileIndices[t] = (byte)Game.readUnsignedByte();
        }

        pixelWidth = mapWidth * 16;
        pixelHeight = mapHeight * 24;
        maxScrollX = mapWidth * 16 - 11 * 16;
        maxScrollY = mapHeight * 24 - 208;

        // Each palette entry takes four bytes, and all four are handed to Game.setPaletteEntry.
        int paletteCount = Game.readLevelShort();
        for ( int s = 0; s < paletteCount; s++ )
        {
            Game.setPaletteEntry( Game.readUnsignedByte(), Game.readUnsignedByte(), Game.readUnsignedByte(), Game.readUnsignedByte() );
        }

        // The level image is decoded after the palette entries are applied; chasers below use it,
        // so it must exist before they are built.
        Game.images[21] = Image.createImage( Game.levelImageData, 0, Game.levelImageSize );

        // This short is read only to move past it in the stream.
        Game.readLevelShort();
        templateCount = Game.readLevelShort();
        if ( templateCount > 0 )
        {
            actorTemplates = new Actor[templateCount];
            for ( int t = 0; t < templateCount; t++ )
            {
                actorTemplates[t] = new Actor();
                obj = actorTemplates[t];
                // The template id selects an entry of Game.actorPrototypes, so it must be a valid
                // index there.
                templateId = Game.readDigit( 0 );
                obj.copyFrom( Game.actorPrototypes[templateId] );
            }
        }

        mapObjectCount = Game.readLevelShort();
        if ( mapObjectCount > 0 )
        {
            mapObjects = new Actor[mapObjectCount];
            for ( int t = 0; t < mapObjectCount; t++ )
            {
                mapObjects[t] = new Actor();
                obj = mapObjects[t];
                // Each map object is stored as x, y, a template index and a frame byte, and is
                // read in that order.
                obj.posX = Game.readLevelShort();
                obj.posY = Game.readLevelShort();
                int typeIndex = Game.readLevelShort();
                obj.copyFrom( actorTemplates[typeIndex] );
                obj.frameIndex = Game.readUnsignedByte();
            }
        }

        startTileX = Game.readLevelShort();
        startTileY = Game.readLevelShort();
        endTileX = Game.readLevelShort();
        endTileY = Game.readLevelShort();
        respawnTileX = Game.readLevelShort();
        respawnTileY = Game.readLevelShort();

        doors = new Trigger[2];
        doors[0] = new Trigger( false );
        doors[1] = new Trigger( false );
        doors[0].posX = Game.readLevelShort();
        doors[0].posY = Game.readLevelShort();
        doors[1].posX = Game.readLevelShort();
        doors[1].posY = Game.readLevelShort();
        // Only door 1 is put into state 0 here; door 0 keeps the state it got from its
        // constructor.
        doors[1].setState( 0, 0 );

        bladeCount = Game.readLevelShort();
        if ( bladeCount != 0 )
        {
            blades = new Plate[bladeCount];
            for ( int t = 0; t < bladeCount; t++ )
            {
                blades[t] = new Plate( false );
                obj = blades[t];
                obj.posX = Game.readLevelShort();
                obj.posY = Game.readLevelShort();
                obj.frameTimer = Game.readLevelShort();
            }
        }

        spikeCount = Game.readLevelShort();
        if ( spikeCount != 0 )
        {
            spikes = new Collector[spikeCount];
            for ( int t = 0; t < spikeCount; t++ )
            {
                spikes[t] = new Collector( false );
                Collector collector = spikes[t];
                collector.posX = Game.readLevelShort();
                collector.posY = Game.readLevelShort();
                // The stored byte is multiplied by 3, so a byte of 4 gives an offset of 12.
                collector.offset = Game.readUnsignedByte() * 3;
            }
        }

        gateCount = Game.readLevelShort();
        if ( gateCount != 0 )
        {
            gates = new Guard[gateCount];
            for ( int t = 0; t < gateCount; t++ )
            {
                gates[t] = new Guard( false );
                gate = gates[t];
                gate.posX = Game.readLevelShort();
                gate.posY = Game.readLevelShort();
                gate.waitDuration = Game.readLevelShort();
            }
        }

        switchCount = Game.readLevelShort();
        if ( switchCount != 0 )
        {
            switches = new Switch[switchCount];
            for ( int t = 0; t < switchCount; t++ )
            {
                switches[t] = new Switch( false );
                sw = switches[t];
                // The target gate index must be a valid gate index, and gates must be non-empty
                // whenever switches exist.
                gate = gates[Game.readLevelShort()];
                sw.target = gate;
                sw.posX = Game.readLevelShort();
                sw.posY = Game.readLevelShort();
                // The link goes both ways: the switch points at its gate, and the gate records the
                // switch.
                gate.register( sw );
            }
        }


        chaserCount = Game.readLevelShort();
        if ( chaserCount != 0 )
        {
            chasers = new Chaser[chaserCount];
            for ( int t = 0; t < chaserCount; t++ )
            {
                chasers[t] = new Chaser( false );
                Chaser chaser = chasers[t];
                chaser.startX = Game.readLevelShort();
                chaser.startY = Game.readLevelShort();
                // drop the start position down onto solid ground
                for ( ; getCollision( chaser.startX, chaser.startY + 1, true ) == -1; chaser.startY++ )
                    ;
                // A nonzero byte means facing 0, and zero means 8192.
                if ( Game.readUnsignedByte() != 0 )
                {
                    chaser.startFacing = 0;
                }
                else
                {
                    chaser.startFacing = 8192;
                }

                // Start health is one byte, 0..255, while the three timers that follow are shorts.
                chaser.startHealth = Game.readUnsignedByte();
                chaser.chaseDelay = Game.readLevelShort();
                chaser.chaseCooldown = Game.readLevelShort();
                chaser.attackCooldown = Game.readLevelShort();
                // Every chaser shares the level image decoded above.
                chaser.image = Game.images[21];
                chaser.mirrorAxis = 290;
            }
        }


        itemCount = Game.readLevelShort();
        if ( itemCount != 0 )
        {
            items = new Item[itemCount];
            for ( int t = 0; t < itemCount; t++ )
            {
                items[t] = new Item( false );
                Item item = items[t];
                item.kind = Game.readUnsignedByte();
                item.posX = Game.readLevelShort();
                item.posY = Game.readLevelShort();

                // Item kinds 0..3 map to initial states 2, 1, 0 and 3. Any other kind keeps the
                // state its constructor set.
                switch( item.kind )
                {
                    case 0: item.setState( 0, 2 ); break;
                    case 1: item.setState( 0, 1 ); break;
                    case 2: item.setState( 0, 0 ); break;
                    case 3: item.setState( 0, 3 ); break;
                }
            }
        }

        looseFloorCount = Game.readLevelShort();
        if ( looseFloorCount != 0 )
        {
            looseFloors = new Walker[looseFloorCount];
            for ( int t = 0; t < looseFloorCount; t++ )
            {
                looseFloors[t] = new Walker( false );
                Walker floor = looseFloors[t];
                floor.startX = Game.readLevelShort();
                floor.startY = Game.readLevelShort();
                // The loose floor offset is its byte times 4, unlike spikes, which use times 3.
                floor.offset = Game.readUnsignedByte() * 4;
            }
        }

        // Another short is skipped, then the story text is read.
        Game.readLevelShort();
        Game.storyText = Game.readString( Game.storyText );
        

        // Chasers must be loaded before this, because the character list holds the player
        // followed by every chaser.
        buildCharacters();
        

        // The player is placed and the timer started only after the whole level exists, and the
        // camera update comes last so it sees the new map size.
        Game.player.resetPosition();
        startTime = System.currentTimeMillis();

        Game.updateCamera();

        // Failures inside the loader surface as exceptions, so the method always returns true.
        return true;
    }                             

    /**
     * Rebuilt on each load. With two chasers, for example, characterCount is 3 and the array holds
     * the player followed by chasers 0 and 1.
     */
    private final void buildCharacters()
    {
        characterCount = chaserCount + 1;
        characters = new Actor[characterCount];
        characters[0] = Game.player;
        for ( int i = 0; i < chaserCount; i++ ) characters[i+1] = chasers[i];
    }

    /**
     * Templates, map objects and blades are not reset here. Door 1 is re-armed the same way
     * loadLevel sets it.
     */
    final void reset()
    {
        int     i;


        // Scroll targets of -1 mark the camera as not yet placed.
        scrollTargetX = -1;
        scrollTargetY = -1;

        Game.resetKeyFlags();
        Game.healthBarChaser = null;
        Game.player.target = null;

        // The next drawScrolled then repaints the whole buffer, since the map view may jump.
        initialized = false;

        for ( i = 0; i < spikeCount; i++ )
        {
            spikes[i].reset();
        }

        for ( i = 0; i < gateCount; i++ )
        {
            gates[i].reset();
        }

        for ( i = 0; i < switchCount; i++ )
        {
            switches[i].reset();
        }

        for ( i = 0; i < chaserCount; i++ )
        {
            chasers[i].reset();
        }

        for ( i = 0; i < itemCount; i++ )
        {
            items[i].reset();
        }

        for ( i = 0; i < looseFloorCount; i++ )
        {
            looseFloors[i].reset();
        }

        // Door 1 goes back to state 0 here, just as loadLevel set it.
        doors[ 1 ].setState( 0, 0 );
        Game.barHeight = 0;
    }

    // x and y are in 8-pixel cells; returns 3 outside the map
    final short getTile( int x, int y )
    {
        int     tileIndex;
        int     sheetX;
        int     sheetY;



        // The valid range is 0..mapWidth*2-1 by 0..mapHeight*3-1, because each 16x24 tile covers
        // 2x3 cells of 8 pixels.
        if ( x < 0 || x >= mapWidth * 2 || y < 0 || y >= mapHeight * 3 )
        {
            return 3;
        }


        tileIndex = ( tileIndices[x / 2 + ( y / 3 ) * mapWidth] & 255 );
        

        // The sheet is 224 pixels wide, which is 14 tiles or 28 cells. Cell (5, 7) lies in tile
        // (2, 2); if that tile holds index 17, sheetX = 3*2 + 1 = 7 and sheetY = 1*3 + 1 = 4,
        // giving entry 7 + 4*28 = 119.
        sheetX = tileIndex % ( 224 / 16 ) * 2 + x % 2;
        sheetY = tileIndex / ( 224 / 16 ) * 3 + y % 3;

        return Game.tileTypes[sheetX + sheetY * ( 224 / 8 )];
    }                             

    /**
     * Returns 3 outside the map, the cell type when the pixel is set in tileMasks, and otherwise
     * -1. With solidOnly, an empty pixel instead reports 28 if it lies on a loose floor.
     */
    final int getCollision( int x, int y, boolean solidOnly )
    {
        short tile;
        int   tileIndex;
        int   pixelX;
        int   pixelY;



        // Pixels are turned into 8-pixel cells; since getTile returns 3 for anything outside the
        // map, the later x / 16 lookup never sees a negative coordinate.
        tile = getTile( x >> 3, y >> 3 );

        if ( tile == 3 ) return 3;
        // A tile type of -1 marks an empty cell, which needs no mask test.
        if ( tile == -1 )
        {
            if ( solidOnly ) return looseFloorAt( x, y );
            return -1;
        }


        tileIndex = ( tileIndices[x / 16 + ( y / 24 ) * mapWidth] & 255 );
        

        // per-pixel collision mask of the tile sheet
        pixelX = tileIndex % ( 224 / 16 ) * 16 + x % 16;
        // Masks hold one bit per sheet pixel: 8 pixels per byte and 28 bytes per row, lowest bit
        // leftmost. Pixel (21, 30) in tile 17 gives pixelX = 48 + 5 = 53 and pixelY = 24 + 6 = 30,
        // which is byte 6 + 30*28 = 846, bit 5.
        pixelY = tileIndex / ( 224 / 16 ) * 24 + y % 24;
        if (( Game.tileMasks[pixelX / 8 + pixelY * ( 224 / 8 )] & ( 1 << pixelX % 8 )) == 0 )
        {
            if ( solidOnly ) return looseFloorAt( x, y );
            return -1;
        }

        return tile;
    }
    /**
     * Returns 28 as soon as any loose floor is solid at the point, and -1 when none is.
     */
    private final int looseFloorAt( int px, int py )
    {
        int i;

        for ( i = 0; i != looseFloorCount; i++ )
        {
            if ( looseFloors[ i ].isSolidAt( px, py ) ) return 28;
        }
        return -1;
    }                               

    final void drawHud()
    {
        // top bar
        Game.graphics.setClip( 0, 0, 176, 208 );
        Game.graphics.clipRect( 0, 0, 176, 24 );
        // Images[2] drawn at y 0 and clipped to the top 24 rows shows its rows 0..23; the bottom
        // bar below shows its rows 24..47.
        Game.graphics.drawImage( Game.images[2], 0, 0, 20 );

        // elapsed play time
        {
            long now = System.currentTimeMillis();

            int elapsedSeconds = (int)( now - startTime ) / 1000;

            // 754 seconds, for example, gives tenMinutes 1, rem 154, minutesOnes 2, secondsTens 3
            // and secondsOnes 4.
            int tenMinutes = elapsedSeconds / 600;
            int rem        = elapsedSeconds - 600 * tenMinutes;
            int minutesOnes= rem / 60;
            int secondsTens= (rem % 60) / 10;
            int secondsOnes= (rem % 60) % 10;

            // tens of minutes are drawn only when non-zero
            if ( tenMinutes > 0 )
            {
                Game.graphics.setClip( 0, 0, 176, 208 );
                Game.graphics.clipRect( 76, 7, 5, 11 );
                // Images[11] is a strip of 5-pixel-wide digits. Shifting it left by digit * 5
                // under a 5-pixel clip shows only that digit.
                Game.graphics.drawImage( Game.images[11], 76 - tenMinutes * 5, 7, 20 );
            }

            // minutes ones
            Game.graphics.setClip( 0, 0, 176, 208 );
            Game.graphics.clipRect( 81, 7, 5, 11 );
            Game.graphics.drawImage( Game.images[11], 81 - minutesOnes * 5, 7, 20 );

            // seconds tens
            Game.graphics.setClip( 0, 0, 176, 208 );
            Game.graphics.clipRect( 90, 7, 5, 11 );
            Game.graphics.drawImage( Game.images[11], 90 - secondsTens * 5, 7, 20 );

            // seconds ones
            Game.graphics.setClip( 0, 0, 176, 208 );
            Game.graphics.clipRect( 95, 7, 5, 11 );
            Game.graphics.drawImage( Game.images[11], 95 - secondsOnes * 5, 7, 20 );
        }

        // bottom bar + hint message
        Game.graphics.setClip( 0, 0, 176, 208 );
        Game.graphics.clipRect( 0, 208 - 24, 176, 24 );
        // Drawn 48 pixels above the bottom and clipped to the last 24 rows, so rows 24..47 of the
        // image appear there.
        Game.graphics.drawImage( Game.images[2], 0, 208 - 48, 20 );

        // The status line needs a matching hint or a forced status from update, and tips or
        // teleport mode must also be switched on.
        if ( showHint && ( Game.tipsOn || Game.teleportOn ) )
        {
            Game.graphics.setClip( 0, 0, 176, 208 );
            // The message box starts at x 44, and its clip is 96 pixels wide.
            Game.graphics.clipRect( ( 176 - 88) / 2, 208 - 24, 88+8, 208 );
            Game.graphics.drawImage( Game.images[22], ( 176 - 88) / 2, 208 - 24, 20 );
            Game.graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
            Game.graphics.setColor( 255, 255, 255 );
            Game.graphics.setClip( 0, 0, 176, 208 );
            Game.graphics.clipRect( 0, 0, 176, 208 );
            // Anchor 17 is HCENTER | TOP, so the text is centred on x 88.
            Game.graphics.drawString( statusText, 176 / 2, 190, 17 );
        }
    }


    /**
     * Clips to the 16x24 destination cell and draws the whole sheet shifted so that only the
     * wanted tile shows. The index must be below 56, the size of the offset tables.
     */
    private final static void drawTile( int tileIndex, int dstX, int dstY )
    {
        tileIndex &= 255;
        currentGraphics.setClip( 0, 0, 192, 240 );
        currentGraphics.clipRect( dstX, dstY, 16, 24 );
        currentGraphics.drawImage( tileSheet, dstX - tileSrcX[tileIndex], dstY - tileSrcY[tileIndex], 20 );
    }                                  

    // Scrolls the map with two off-screen buffers: on a tile step the previous
    // buffer is copied shifted into the other one and only the new row or column is drawn.
    private final void drawScrolled( Graphics graphics )
    {
        int     scrollDeltaX;
        int     scrollDeltaY;
        boolean stepY;
        boolean stepX;
        int     px;
        int     py;
        int     dx;
        int     cell;

        // Deltas are measured from the scroll position last drawn, not from the previous frame.
        scrollDeltaX = scrollTargetX - lastScrollX;
        scrollDeltaY = scrollTargetY - lastScrollY;

        if ( !initialized )
        {
            drawFull( graphics );
            return;
        }

        dx = 0;
        stepX = false;


        // offsetX stays in 0..15. When it would leave that range, tileX moves by one and dx
        // records the buffer shift: offset 14 with delta +4 gives 18, so tileX goes up by one,
        // offset becomes 2 and dx is -16. At the map edge there is no step and offsetX stays as it
        // was.
        if ( scrollDeltaX != 0 )
        {
            if ( scrollDeltaX < 0 )
            {
                if ( offsetX + scrollDeltaX < 0 )
                {
                    if ( tileX > 0 )
                    {
                        tileX--;
                        offsetX += 16 + scrollDeltaX;
                        stepX = true;
                        dx = 16;
                    }

                }
                else
                {
                    offsetX += scrollDeltaX;

                }
            }
            else if ( offsetX + scrollDeltaX >= 16 )
            {
                if ( tileX < mapWidth - 1 )
                {
                    tileX++;
                    offsetX += scrollDeltaX - 16;
                    stepX = true;
                    dx = -16;
                }

            }
            else
            {
                offsetX += scrollDeltaX;
            }
        }


        // Same rule vertically with a 24-pixel tile and offsetY in 0..23; there is no separate dy,
        // since a vertical copy always shifts by 24.
        stepY = false;
        if ( scrollDeltaY != 0 )
        {
            if ( scrollDeltaY < 0 )
            {
                if ( offsetY + scrollDeltaY < 0 )
                {
                    if ( tileY > 0 )
                    {
                        tileY--;
                        offsetY += 24 + scrollDeltaY;
                        stepY = true;
                        
                    }

                }
                else
                {
                    offsetY += scrollDeltaY;

                }
            }
            else if ( offsetY + scrollDeltaY >= 24 )
            {
                if ( tileY < mapHeight - 1 )
                {
                    tileY++;
                    offsetY += scrollDeltaY - 24;
                    stepY = true;
                    
                }

            }
            else
            {
                offsetY += scrollDeltaY;
            }
        }


        if ( stepX || stepY )
        {
            // The clips are reset to the whole buffer because drawTile leaves a 16x24 clip behind.
            graphicsA.setClip( 0, 0, 192, 240 );
            graphicsA.clipRect( 0, 0, 192, 240 );
            graphicsB.setClip( 0, 0, 192, 240 );
            graphicsB.clipRect( 0, 0, 192, 240 );
            // The current buffer is copied into the other one. Scrolling down copies it up by 24,
            // leaving the bottom row to redraw, and dx also carries a horizontal step taken in the
            // same frame.
            if ( stepY )
            {
                if ( scrollDeltaY > 0 )
                {
                    if ( bufferFlipped )
                    {
                        graphicsB.drawImage( bufferA, dx, -24, 20 );
                    }
                    else
                    {
                        graphicsA.drawImage( bufferB, dx, -24, 20 );
                    }

                }
                else if ( bufferFlipped )
                {
                    graphicsB.drawImage( bufferA, dx, 24, 20 );
                }
                else
                {
                    graphicsA.drawImage( bufferB, dx, 24, 20 );
                }

            }
            else if ( scrollDeltaX > 0 )
            {
                if ( bufferFlipped )
                {
                    graphicsB.drawImage( bufferA, -16, 0, 20 );
                }
                else
                {
                    graphicsA.drawImage( bufferB, -16, 0, 20 );
                }

            }
            else if ( bufferFlipped )
            {
                graphicsB.drawImage( bufferA, 16, 0, 20 );
            }
            else
            {
                graphicsA.drawImage( bufferB, 16, 0, 20 );
            }

            // After the copy, the buffer just written becomes current, and drawTile targets it.
            bufferFlipped = !bufferFlipped;
            if ( bufferFlipped )
            {
                currentGraphics = graphicsA;
            }
            else
            {
                currentGraphics = graphicsB;
            }

        }


        // The new column is column 0 when scrolling left, or column 11 (x 176) when scrolling
        // right, provided that map column exists.
        if ( stepX )
        {
            if ( scrollDeltaX < 0 )
            {
                cell = tileY;
                for ( py = 0; py < 240 && cell < mapHeight; py += 24, cell++ )
                {
                    drawTile( tileIndices[tileX + cell * mapWidth] & 255, 0, py );
                }

            }
            else if ( tileX + 11 < mapWidth )
            {
                cell = tileY;
                py = 0;
                for ( ; py < 240 && cell < mapHeight; py += 24, cell++ )
                {
                    drawTile( tileIndices[tileX + 11 + cell * mapWidth] & 255, 11 * 16, py );
                }

            }

        }
        
        
        // The new row is row 0 when scrolling up, or row 9 (y 216) when scrolling down, provided
        // that map row exists.
        if ( stepY )
        {
            if ( scrollDeltaY < 0 )
            {
                cell = tileX;
                px = 0;
                for ( ; px < 192 && cell < mapWidth; px += 16, cell++ )
                {
                    drawTile( tileIndices[cell + tileY * mapWidth] & 255, px, 0 );
                }

            }
            else if ( tileY + 9 < mapHeight )
            {
                cell = tileX;
                px = 0;
                for ( ; px < 192 && cell < mapWidth; px += 16, cell++ )
                {
                    drawTile( tileIndices[cell + ( tileY + 9 ) * mapWidth] & 255, px, 9 * 24 );
                }

            }

        }


        // The view is clipped to y 24..207, below the top HUD bar, and the buffer is shifted by
        // the offset within the tile.
        graphics.setClip( 0, 0, 176, 208 );
        graphics.clipRect( 0, 24, 176, 184 );
        if ( bufferFlipped )
        {
            graphics.drawImage( bufferA, -offsetX, -offsetY, 20 );
        }
        else
        {
            graphics.drawImage( bufferB, -offsetX, -offsetY, 20 );
        }

        lastScrollX = scrollTargetX;
        lastScrollY = scrollTargetY;
    }


    /**
     * Rebuilds the whole of bufferA starting from the tile that holds the scroll target, and makes
     * it current.
     */
    private final void drawFull( Graphics graphics )
    {
        int     tx;
        int     ty;
        int     px;
        int     py;


        // A scroll target of (50, 100), for example, gives tile (3, 4) and offsets (2, 4).
        tileX = scrollTargetX >> 4;
        tileY = scrollTargetY / 24;
        bufferFlipped = true;
        currentGraphics = graphicsA;
        for ( ty = tileY, py = 0; ty < mapHeight && py < 240; ty++, py += 24 )
        {
            int rowOff = ty * mapWidth;
            for ( tx = tileX, px = 0; tx < mapWidth && px < 192; tx++, px += 16 )
            {
                drawTile( tileIndices[tx + rowOff] & 255, px, py );
            }

        }


        lastScrollX = scrollTargetX;
        lastScrollY = scrollTargetY;
        offsetX = scrollTargetX % 16;
        offsetY = scrollTargetY % 24;
        graphics.setClip( 0, 0, 176, 208 );
        // Unlike drawScrolled, this clip covers the whole 176x208 screen, top bar area included.
        graphics.clipRect( 0, 0, 176, 208 );
        graphics.drawImage( bufferA, -offsetX, -offsetY, 20 );


        // Only after this full draw may drawScrolled update the buffers step by step.
        initialized = true;
    }
    
}
