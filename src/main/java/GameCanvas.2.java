import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas
{

    private static final int   APP_TEXT          =  0x001;
    private static final int   APP_UNLOCK_STEP   =  0x002;
    private static final int   APP_SOUND_TOGGLE  =  0x003;
    private static final int   APP_TITLE         =  0x004;
    private static final int   APP_GAME_START    =  0x005;
    private static final int   APP_GAME          =  0x006;
    private static final int   APP_END           =  0x007;

    private static final int   TRACK_MENU        =  10;
    private static final int   SFX_MENU          =  15;

    private Sprite cursorSprite= null;

    // Draw buffers
    private static final int     SCREEN_WIDTH      =   192;
    private static final int     SCREEN_HEIGHT     =   228;
    private final Image    backBuffer        = Image.createImage( SCREEN_WIDTH, SCREEN_HEIGHT );

    private int     mapWidth;
    private int     scrollY;
    private int     cameraScrollX;
    private int     cameraScrollY;
    private boolean canResume;

    private int     elapsedTicks;
    private int     actorFrame;
    private int     currentLayer;
    private int[]   layerStarts;
    private int     energy;

    private byte[]  mapData;
    private int     mode;

    private int     gold;
    private int     coins;
    private boolean canFire;
    private boolean canAttack;
    private boolean canSkip;

    private int[]     entityTable;
    private int[]     entityLinks;
    private byte[][]  frameTable;

    private Graphics graphics2;

    private int animFrame;

    private int     currentState;
    private int     delayCounter;
    private byte[]  drops;
    private int     dropX;
    private int     dropY;

    // Images and resources
    private Image   iconImage;
    private Image   backImage;
    private byte[]  borderData;
    private Image   backgroundImage;
    private Graphics bgGraphics;
    private int     cursorX;
    private int     cursorY;

    private int     effectEndX;
    private int     effectEndY;
    private Image   backgroundImage2;
    private Image   imageRunA;
    private Image   gaugeImage;
    private Image   endingImage;

    // Images
    private Image[]      tileImages;
    private Image[][]    imgTiles;

    // Fonts
    private final byte[] textData = new byte[ 563 + 6881 ];
    private Image   font0Image;
    private final byte[] font0Data = new byte[ 665 ];
    private Image   font1Image;
    private final byte[] font1Data = new byte[ 665 ];

    private boolean fadingIn;
    private int     drawPhase;

    private Image   imageCursor;
    private Image   arrowImage;
    private Image   cancelImage;

    // Flags
    private Image   flagImage;

    private static int[] bonusSizes = { 5953, 6881, 6832, 6857, 6529, 6288 };
    private int     bonusIndex;
    private int     exitStep;
    private int     counter;

    // Ending data
    private final byte[]  endingStats   = new byte[ 40 ];
    private int           battleSubState;

    private static boolean loaded              = false;
    private static boolean ready               = false;

    private final void drawLifeBar( int x, int y, int energy )
    {
        for ( int i = energy - 1; i >= 0; --i )
        {
            graphics2.setClip( x, y, 12, 17 );

            int offset;
            if ( 0 != ( i & 1 ) )
            {
                // The last-drawn segment uses frame 0 or 12, the others 24 or 36, alternating by
                // parity.
                offset = ( i == energy - 1 ) ? 0 : 24;
            }
            else
            {
                offset = ( i == energy - 1 ) ? 12 : 36;
            }
            graphics2.drawImage( imageRunA, x - offset, y, Graphics.LEFT | Graphics.TOP );

            byte drop;
            if ( 0 != (drop = drops[ i ]) )
            {
                graphics2.setClip( x - 1, y + 14, 12, 13 );
                // A drop value of n selects gauge frame n - 1, for example 3 gives a shift of 24
                // pixels; 0 draws no drop.
                graphics2.drawImage( gaugeImage, x - 1 - (drop - 1) * 12, y + 14, Graphics.LEFT | Graphics.TOP );
            }
            x += 12;
        }
        // The end cap is taken from offset 48, one frame past the segment frames.
        graphics2.setClip( x, y, 12, 17 );
        graphics2.drawImage( imageRunA, x - 48, y, Graphics.LEFT | Graphics.TOP );
        graphics2.setClip( 0, 0, 176, 208 );
    }

	private final void setState( int state )
	{
        playSound( SFX_MENU );
		drawPhase = state;
	}

	private final void switchState() {
        // A transition happens only when the requested state differs from the current one;
        // repeated calls with no new request do nothing.
        if ( delayCounter != currentState ) {
            // Every failure is swallowed. If the first switch throws, currentState stays unchanged
            // and the switch is retried on the next call; if a load in the second switch throws,
            // currentState has already moved and the remaining loads are not retried.
            try {
                // Release what the state being left holds
                switch ( currentState ) {
                    case APP_TEXT:
                        loadResource( "/text.dat", textData, 0, 563 );
                        font0Image = Image.createImage( "/font-0.png" );
                        loadResource( "/font-0.dat", font0Data, 0, 665 );
                        font1Image = Image.createImage( "/font-1.png" );
                        loadResource( "/font-1.dat", font1Data, 0, 665 );

                        arrowImage   = Image.createImage( "/arrow.png" );
                        cancelImage  = Image.createImage( "/cancel.png" );
                        imageCursor  = Image.createImage( "/ok.png" );

                        break;

                    case APP_TITLE:
                    	flagImage = null;
                        animFrame = 0;
                        break;

                    case APP_GAME:
                        battleSubState = 0;

                        layerStarts    = null;
                        mapData      = null;

                        entityTable    = null;
                        frameTable  = null;
                        imgTiles      = null;
                        tileImages  = null;
                        entityLinks    = null;
                        currentLayer    = -1;
                        elapsedTicks        = 0;
                        gold        = 0;
                        coins    = 0;

                        canFire  = false;
                        canAttack = false;

                        if ( 1 == ( mode & 3 ) )
                        {
                        }
                        break;

                    case APP_END:
                        endingImage = null;
                        break;
                }

                // From here on, currentState names the state being entered.
                currentState = delayCounter;

                // Load what the new state needs
                switch ( currentState )
                {
                    case APP_TEXT:
                        iconImage = Image.createImage( "/konami-mask.png" );
                        backImage = Image.createImage( "/konami.png" );
                        animFrame = 0;
                        break;
                    case APP_UNLOCK_STEP:
                    	// The step count starts at the current bonus index here but at 0 for the
                    	// sound toggle.
                    	exitStep = bonusIndex;
                        flagImage = Image.createImage( "/flag.png" );
                        break;
                    case APP_SOUND_TOGGLE:
                    	exitStep = 0;
                        flagImage = Image.createImage( "/sound.png" );
                        break;

                    case APP_TITLE:
                        iconImage             = Image.createImage( "/title-text.png"     );
                        backImage             = Image.createImage( "/title-back.png"       );
                        backgroundImage2      = Image.createImage( "/title-rainbow.png"  );
                        imageRunA             = Image.createImage( "/lifebar.png"    );
                        gaugeImage            = Image.createImage(       "/waterdrop.png"    );

                        openResource( "/title-text-border.dat" );
                        borderData = readBytes(  0, 1602 );
                        closeResource();

                        backgroundImage = Image.createImage( 126, 41 );
                        bgGraphics = backgroundImage.getGraphics();

                        animFrame = 0;
                        // The first two border bytes seed both the cursor and the effect end
                        // point.
                        cursorX        = borderData[  0 ];
                        effectEndX = cursorX;
                        cursorY        = borderData[ 1 ];
                        effectEndY = cursorY;
                        playMusic( TRACK_MENU, true );
                        break;
                    case APP_GAME_START:
                        fadingIn  = false;
                        counter = 0;
                        drops     = new byte[ 10 ];
                        dropX = 0;
                        dropY = 0;
                        break;

                    case APP_GAME:
                        mapWidth = 0;
                        scrollY  = 0;
                        initCounters();
                        break;

                    case APP_END:
                        endingImage = Image.createImage( "/ending.png" );
                        // Skipping needs both byte 3 equal to 15 and every triple below to pass;
                        // any one mismatch clears canSkip again.
                        if ( 15 == endingStats[ 3 ] )
                        {
                        	canSkip = true;
                        }
                        else
                        {
                        	canSkip = false;
                        }
                        // Every record triple must hold 100 and 8 in its last two bytes
                        for ( int i = 4; 40 != i; i += 3 )
                        {
                            if ( 100 != endingStats[ i + 1 ] || 8 != endingStats[ i + 2 ] )
                            {
                            	canSkip = false;
                            }
                        }
                        if ( canSkip )
                        {
                        	animFrame = 0;
                        }
                        break;
                }
            } catch ( Throwable t ) {}
            // This runs after every transition, so images just set to null can be reclaimed before
            // the next state allocates its own.
            System.gc();
        }
    }
}
