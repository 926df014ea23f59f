/*
 * Runs a paddle-and-balls game on an MIDP Canvas, together with its main menu, level screen,
 * scrolling info screen, registration-code screens and a download prompt. The constructor builds a
 * random fifteen-digit device id, loads stored values through the midlet and picks the first
 * screen. start launches a thread whose run loop calls updateGameScreen, repaint and
 * serviceRepaints every pause milliseconds. All drawing goes into an off-screen buffer that paint
 * copies to the screen, and the integer field state picks which screen method runs each frame. Key
 * callbacks only record lastKey and keyDown; the screen methods read them and set lastKey back to
 * 0 once they act, so one press is used once.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the same object is both the visible screen and the body of the game-loop
 * thread created in start.
 */
final class RacketsCanvas extends Canvas implements Runnable 
{
  Display display;
  int width, height;
  Font fontSmall, largeFont;
  Image buffer;
  Graphics bufferG;  // for offscreen drawing
  /**
   * Static and shared: it supplies the device-id digits, the registration key digits and every
   * random ball direction.
   */
  static Random rand = new Random();
  /**
   * Read by run at the top of each loop pass; stop sets it and start clears it.
   */
  boolean stop;
  /**
   * Created by start when missing or finished, because a Java thread that has ended cannot be
   * started again.
   */
  Thread thread;
  int centerX, centerY;
  /**
   * image holds the last raw picture loaded; bgImage is the screen-sized scaled copy that is
   * actually drawn. Each paddle is drawn as totalTiles stacked copies of one tile picture.
   */
  Image bgImage, image, redPaddle, bluePaddle;
  
  /**
   * Static, although the constructor assigns it through this; every saveSettings, exitGame and
   * platformRequest call goes through it.
   */
  static RomanticRackets midlet;

  /**
   * Static fifteen-character template; the constructor overwrites every position, so its initial
   * content only fixes the length.
   */
  static StringBuffer idBuffer = new StringBuffer("000000000000000");
  /**
   * Left x of the scrolling intro line on the info screen; it starts at width so the text enters
   * from the right edge.
   */
  int xTextPos;
  int totalTiles;  // number of image tiles stacked to form a paddle

  /**
   * bgX and bgY place the menu background; bottomY is the y the main-menu label is measured up
   * from.
   */
  int bgX, bgY, bottomY;
  int pause;  // delay between frames in milliseconds
  /**
   * Frame counter for the blinking level choice: only the selected item increments it, and it
   * wraps at 10, so the item shows on 4 of every 10 frames.
   */
  int flashCounter;
  int state;
  /**
   * Frames spent on the won or lost screen; either screen moves on by itself when it reaches 300.
   */
  int waitCounter;

  /**
   * Which of the five main-menu items (0 New Game to 4 Exit) is shown; LEFT and RIGHT wrap it
   * around.
   */
  int menuState;
  int difficulty;  // 1: easy, 2: medium, 3: hard
  
  String www = "www.games.example";
  
  String newGame = "New Game";
  String selectLevel = "Select Level";
  String info = "Info";
  String congratulations = "Congratulations";
  String gameOver = "Game Over";
  String easy = "Easy";
  String medium = "Medium";
  String hard = "Hard";
  String exit = "Exit";
  
  String introText = "This is the classic rackets game. Use the arrow keys to move the paddle";

  String download = "Download";

  int animCount = 0;
  /**
   * Horizontal step in pixels per frame that resetBall gives a ball; the level screen sets it to
   * 2, 4 or 6.
   */
  int speed;
  int lastKey = 0;  // -6 = left soft key, -7 = right soft key or #
  /**
   * True from a press until its release; almost every screen action requires it, so a released key
   * leaves lastKey set but ignored by those checks.
   */
  boolean keyDown = false;

  /**
   * Chooses the level background and the speed-ups in startLevel; drawDifficultyMenu sets it back
   * to 1 and every third point for either side adds one.
   */
  int level;
  int playerRow = 0;	// array index of human player
  int computerRow = 1;	// array index of computer player
  /**
   * Set to 10 by resetRound; loops over balls run to this count, skipping dead entries.
   */
  int ballCount;	// number of balls on screen
  /**
   * leftWins counts balls the player let past the left edge, rightWins balls the computer let past
   * the right edge; the third for either side ends the level.
   */
  int leftWins, rightWins;
  /**
   * Copied into both paddle speeds by setupPaddle; resetRound then overrides the player's to 2, so
   * it only drives the computer paddle.
   */
  int ballSpeed;

  /**
   * Per-paddle arrays of length 2, indexed by playerRow or computerRow and allocated in
   * setupMenuScreen.
   */
  int paddleMinY[];
  int paddleMaxY[];
  int paddleX[];
  int paddleY[];
  int paddleSpeed[];
  int paddleHeight[];
  int paddleTrackHeight[];

  /**
   * Per-ball arrays for up to 10 balls: min and max bound the ball's top-left corner, dx and dy
   * are steps per frame, and ballDelay spaces out the vertical steps.
   */
  int ballMinX[];
  int ballMinY[];
  int ballMaxX[];
  int ballMaxY[];
  int ballX[];
  int ballY[];
  int ballRadius[];
  int ballSize[];
  int ballDx[];
  int ballDy[];
  int ballDelay[];
  /**
   * A dead ball is skipped by updateBall and drawBall; setupBall kills every ball and resetBall
   * revives one.
   */
  boolean deadBalls[];

  /**
   * Selected row on the download screen: 0 is Yes, 1 is No.
   */
  int connectIndex = 0;
  
  /**
   * Colours in 0xRRGGBB form, used as text and line colours on the registration and download
   * screens.
   */
  int titleImageCenterColor = 0xFFFFFF;
  int titleImageHiliteColor = 0xFF0000;
  int titleImageUnselectedColor = 0xFFFF00;
  int titleImageOutlineColor = 0xFFFFCF;
  int titleImageShadowColor = 0xFFCF00;
  int registerCodeBackgroundColor = 0xFFFFFF;
  int registerCodeColor = 0xCFFFFF;
  
  String menuLeft = ">";  // the symbol to put to the left of the menu item which is currently hilited
  String no = "No";
  String yes = "Yes";
  String pleaseConnect = "Do you want to connect to";
  String connectWWW = "games.example wap site";
  String downloadOther = "to download other cool";
  String mobileContents = "mobile contents?";
  
  String regInfo1 = "To get a FREE RegCode";
  String regInfo2 = "and to play with this";
  String regInfo3 = "game please visit our";
  String regInfo4 = "mobile site.";
  String step1 = "STEP 1: Visit our site";
  String step2 = "STEP 2: Insert RegCode";
  String regStatus = "Registration Status:";
  String registered = "Registered";
  String unregistered = "Unregistered";
  String registerAgain = "Please register again!";
  String insertRegCode = "Insert your RegCode:";
  String back = "Back";
  String ok = "OK";
  String registration = "Registration";

  /**
   * 1 when checkRegCode found the entered digits matching, 0 otherwise; it decides whether New
   * Game skips the registration screen and whether quitting saves settings first.
   */
  int registrationStatus = 0;
  /**
   * Entry position on the code-entry screen: 0 to 2 are the three digits and 3 is the OK item.
   */
  int cursorPos = 0;
  /**
   * Selected row on the first registration screen; kept between 0 and RomanticRackets.regStep.
   */
  int menuIndex = 0;
  /**
   * Shared by the registration and download screens; the '>' marker is drawn only on even counts,
   * so it blinks every other frame.
   */
  int blinkCount = 0;
 
  /**
   * Key codes found by detectSoftKeys; keyPressed turns them into lastKey -6 and -7.
   */
  int softKeyLeft;
  int softKeyRight;
  

  // constructor
  public RacketsCanvas(Display display, RomanticRackets midlet) 
  {
    // Initialize global variables
    this.midlet = midlet;
    // The display is kept so start can show this canvas and exitApp can clear it.
    this.display = display;

    // Every registration digit is zeroed before loadSettings, so any value it does not restore
    // stays 0.
    RomanticRackets.regStep = 0;
    RomanticRackets.codeDigit1 = 0;
    RomanticRackets.codeDigit2 = 0;
    RomanticRackets.codeDigit3 = 0;

    RomanticRackets.keyDigit1 = 0;
    RomanticRackets.keyDigit2 = 0;
    RomanticRackets.keyDigit3 = 0;

    // build a random 15 digit id starting with "35"
    idBuffer.setCharAt(0, '3');
    // The remaining thirteen positions are filled with random digits below.
    idBuffer.setCharAt(1, '5');
    for ( int i=2; i<15 ; i++ )
    {
      // randomInt(10) gives 0 to 9 and adding 48 makes the matching character, e.g. 7 becomes '7'.
      idBuffer.setCharAt(i, (char)(randomInt(10)+48));
    }
    // Stored statically so checkRegCode, regenerateRegCode and the registration request all read
    // the same id.
    RomanticRackets.deviceId = idBuffer.toString();

    midlet.loadSettings();  // get saved registration values

    // Registration check output   
    if ( RomanticRackets.keyDigit1==0 && RomanticRackets.keyDigit2==0 && RomanticRackets.keyDigit3==0 )
    {
      // When all three key digits are 0 fresh ones are drawn: each is a random digit plus one
      // device-id digit, mod 10, e.g. random 8 with id digit 5 gives 13 % 10 = 3.
      RomanticRackets.keyDigit1 = (randomInt(10)+ (RomanticRackets.deviceId.charAt(14)-48)) % 10;
      RomanticRackets.keyDigit2 = (randomInt(10)+ (RomanticRackets.deviceId.charAt(12)-48)) % 10;
      RomanticRackets.keyDigit3 = (randomInt(10)+ (RomanticRackets.deviceId.charAt(13)-48)) % 10;
    }
						
    // Registration check input	
    checkRegCode();
    // The registration list opens on the saved step.
    menuIndex = RomanticRackets.regStep;

    try 
    {
      // Loads the resource "/t" used as the menu picture; a failed load is ignored and leaves
      // image as it was.
      image = Image.createImage("/t");
    }
    catch (Exception ex) 
    { 
    }

    fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    // Milliseconds slept after each frame by run.
    pause = 20;
    flashCounter = 0;
    waitCounter = 0;

    // With a registration step already saved the game opens on the first registration screen
    // (state 9) instead of the main menu.
    if ( RomanticRackets.regStep == 0 )
    {
      state = 0;
    }
    else
    {
      menuIndex = RomanticRackets.regStep;
      state = 9;
    }

    menuState = 0;   // new game selected at beginning
    // The level screen starts with Medium highlighted.
    difficulty = 2;  // medium

    // Soft-key codes must be known before the first keyPressed compares against them.
    detectSoftKeys();

    // Creates the buffer and arrays now; run calls this again after its start-up flashes.
    setupMenuScreen();

    stop = false;
  }

  protected void paint(Graphics canvasGraphics) 
  {
    // buffer is null only while setupMenuScreen is replacing it, so painting is skipped then.
    if ( buffer != null )
      canvasGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  // called by thread if stopped because of pause button
  void stop() 
  {
    // Only sets the flag; run sees it at its next loop test and returns after finishing the
    // current frame.
    stop = true;
  }

// called by thread if started unpaused
  void start() 
  {
    try 
    {
      // Makes this canvas the current screen before the loop starts drawing into it.
      display.setCurrent(this);
      stop = false;
      // A new thread is made when there is none or the old one has ended, since an ended thread
      // cannot be restarted.
      if (thread == null || !thread.isAlive()) 
      {
        thread = new Thread(this);
      }
      // Started only when not already running, so calling start twice does not create two game
      // loops.
      if (!thread.isAlive()) {
        thread.start();
      }
    } catch (Exception ex) { }
  }
  
 
  void showGameOver() 
  {
    // This screen does not clear the buffer, so the text is drawn over the last game frame.
    drawTextWithOutline(gameOver, largeFont, 0, 0xFFFFFF, centerX, centerY - (largeFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
    // waitCounter is read before it is incremented, so the timeout matches on the 301st frame; a
    // FIRE press ends the screen sooner.
    if ( (lastKey == FIRE && keyDown) || (waitCounter++ == 300) ) // we hit enter key OR time expired
    {
      try 
      {
         image = Image.createImage("/t");
      }
      catch (Exception ex) 
      { 
      }  	
      // The menu picture is reloaded and scaled because startLevel had replaced bgImage with a
      // level background.
      bgImage = scaleImageMode(image, width, height, 1);
      waitCounter = 0;
      lastKey = 0;
      state = 0;
    }
  }

  void gameWon() 
  {
    // draw based on last bg image shown
    bufferG.drawImage(bgImage, (width >> 1) - (bgImage.getWidth() >> 1), (height >> 1) - (bgImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    drawTextWithOutline(congratulations, largeFont, 0, 0xFF0000, centerX, 0, Graphics.TOP | Graphics.HCENTER);

    // Same 301-frame timeout or FIRE press as the lost screen.
    if ( (lastKey == FIRE && keyDown) || (waitCounter++ == 300) ) // we hit enter key OR time expired
    {
      waitCounter = 0;
      lastKey = 0;
      // checkRightHit already raised level, so startLevel loads the next background and a fresh
      // round.
      this.startLevel();  // start the next level
    }
  }


  void setupMenuScreen() 
  {
    buffer = null;
    // Canvas size is read again on every call, so the buffer always matches the current screen.
    width = getWidth(); 
    height = getHeight();
    buffer = Image.createImage(width, height);
    bufferG = buffer.getGraphics();

    // Halves by shift, e.g. a 176-wide screen gives centerX 88.
    centerX = width >> 1;
    centerY = height >> 1;
    
    bgX = 0;
    bgY = 0;
    bottomY = height;
    xTextPos = width;
    
    // New arrays on every call, so any paddle or ball data from an earlier game is dropped.
    paddleMinY = new int[2];
    paddleMaxY = new int[2];
    paddleX = new int[2];
    paddleY = new int[2];
    paddleSpeed = new int[2];
    paddleHeight = new int[2];
    paddleTrackHeight = new int[2];

    ballMinX = new int[10];
    ballMinY = new int[10];
    ballMaxX = new int[10];
    ballMaxY = new int[10];
    ballX = new int[10];
    ballY = new int[10];
    ballRadius = new int[10];
    ballSize = new int[10];
    ballDx = new int[10];
    ballDy = new int[10];
    ballDelay = new int[10];
    deadBalls = new boolean[10];
    
    animCount = 0;
    
    try {
      // Tile pictures "/h1r" and "/h1b"; a failed load is ignored and leaves the field as it was.
      redPaddle = Image.createImage("/h1r");
    } catch (IOException io) {
    }
    try {
      bluePaddle = Image.createImage("/h1b");
    } catch (IOException io) {
    }
    
    // Tile count grows with screen height: up to 132 px gives 3 tiles, up to 220 gives 4 and
    // taller gives 5, e.g. a 176-high screen uses 4.
    if ( height <= 132 )
    {
      totalTiles = 3;
    }
    else if ( height <= 220 )
    {
      totalTiles = 4;
    }
    else
    {
      totalTiles = 5;
    }
  }
  
/* state of the game
 * 0  == main menu
 * 1  == level selection screen
 * 2  == gameplay screen
 * 4  == game lost
 * 6  == info screen
 * 8  == game won
 * 9  == registration step 1
 * 10 == download screen
 * 11 == registration result
 * 12 == registration code input
 * 13 == pause before a round starts
 */

  void updateGameScreen() 
  {
    // Checked before the screen dispatch, so the left soft key quits from every screen; an
    // unregistered player's settings are saved first.
    if ((lastKey == -6 && keyDown))  // left soft key quits
    { 
      if ( registrationStatus == 0 )
      {
        midlet.saveSettings();
      }
      midlet.exitGame();
    }

    // Exactly one screen method runs per frame, and each one both draws into the buffer and reacts
    // to lastKey.
    if ( state == 0 )
    {
      drawMainMenu();
    }
    else if ( state == 1 )
    {
      drawDifficultyMenu();
    }
    else if ( state == 6 )
    {
      drawInfoScreen();
    }
    else if (state == 2) 
    { // game
      drawGameScreen();
    } 
    else if (state == 13) 
    {  // new round startup screen
      // State 13 shows black for 21 frames: animCount is read before it is incremented, so it
      // matches 20 on the 21st call, then the round is reset and play begins.
      bufferG.setColor(0, 0, 0); 
      bufferG.fillRect(0, 0, width, height);
      if ( animCount++ == 20 )
      {
        animCount = 0;
        resetRound();
        state = 2;
      }
    } 
    else if ( state == 8 )  // game won
    {
      gameWon();
    }
    else if (state == 4) 
    {  // game lost
      showGameOver();
    }
    else if ( state == 10 )
    {
      drawDownloadScreen();
    }
    else if ( state == 9 )
    {
      drawRegCodeFirstStep();
    }
    else if ( state == 11 )  // reg status result
    {
      drawRegResult();
    }
    else if ( state == 12 )  // enter reg code
    {
      drawRegCodeSecondStep();
    }
  }

  void drawMainMenu()
  {
    // Clears to black first, so any area bgImage does not cover stays black.
    bufferG.setColor(0, 0, 0); 
    bufferG.fillRect(0, 0, width, height); // clear the game screen

    bufferG.drawImage(bgImage, bgX, bgY, Graphics.TOP | Graphics.LEFT);

    if ( menuState == 0 )
    {
      // The label sits 2 px above the bottom, e.g. height 208 with font height 14 gives y 192.
      drawTextWithOutline("<< "+newGame+" >>", fontSmall, 0, 0x7FFFFF, centerX, (bottomY-fontSmall.getHeight()-2), Graphics.TOP | Graphics.HCENTER);
    }
    else if ( menuState == 1 ) 
    {
      drawTextWithOutline("<< "+info+" >>", fontSmall, 0, 0x7FFFFF, centerX, (bottomY-fontSmall.getHeight()-2), Graphics.TOP | Graphics.HCENTER);
    }
    else if ( menuState == 2 )
    {
      drawTextWithOutline("<< "+registration+" >>", fontSmall, 0, 0x7FFFFF, centerX, (bottomY-fontSmall.getHeight()-2), Graphics.TOP | Graphics.HCENTER);
    }
    else if ( menuState == 3 )
    {
      drawTextWithOutline("<< "+download+" >>", fontSmall, 0, 0x7FFFFF, centerX, (bottomY-fontSmall.getHeight()-2), Graphics.TOP | Graphics.HCENTER);
    }
    else if ( menuState == 4 )
    {
      drawTextWithOutline("<< "+exit+" >>", fontSmall, 0, 0x7FFFFF, centerX, (bottomY-fontSmall.getHeight()-2), Graphics.TOP | Graphics.HCENTER);
    }


    if ( keyDown )
    { 
      // Each arrow press moves one item because lastKey is cleared; returning at once skips the
      // FIRE checks for this frame.
      if ( lastKey == LEFT )   // press left for the previous menu item
      {
        lastKey = 0;
        menuState--;
        // Wraps backwards: LEFT on New Game gives -1, plus 5 is 4, the Exit item.
        if ( menuState < 0 ) menuState += 5;
        return;
      }
      else if ( lastKey == RIGHT ) // press right for the next menu item
      {
        lastKey = 0;
        menuState++;
        // Wraps forwards, so RIGHT on Exit (4) gives 0.
        menuState %= 5;
        return;
      }
      else if (lastKey == FIRE && menuState == 0 ) // we hit enter key
      {
        lastKey = 0;
        // unregistered players go to the registration screen first
        if ( registrationStatus == 0 )
        {
          state = 9;
        }
        else
        {
          state = 1;
        }
        return;
      }
      else if (lastKey == FIRE && menuState == 1 ) // we hit enter key
      {
        lastKey = 0;
        // Opens the info screen.
        state = 6;
        return;
      }
      else if (lastKey == FIRE && menuState == 2 ) // we hit enter key
      {
        lastKey = 0;
        // Registration is reachable from the menu whatever the current status.
        state = 9;
        return;
      }
      else if (lastKey == FIRE && menuState == 3 ) // we hit enter key
      {
        lastKey = 0;
        // Opens the download screen.
        state = 10;
        return;
      }
      else if (lastKey == FIRE && menuState == 4 ) // we hit enter key
      {
        lastKey = 0;
        // now quit the game
        if (registrationStatus == 0 )
        {
          midlet.saveSettings();
        }
        midlet.exitGame();
      }
    }
  }

  void drawDifficultyMenu()
  {
    // level goes back to 1 on every frame this screen is shown, so a new game always starts at
    // level 1.
    level = 1;
    int totalHeight = 0;
    int startY;

    // Three rows of font height plus 2, centred vertically, e.g. font height 14 gives 48 and
    // startY = centerY - 24.
    totalHeight = 3 * (2 + fontSmall.getHeight());
    startY = centerY - (totalHeight >> 1);

    bufferG.setColor(0x7f00);
    bufferG.fillRect(0, 0, width, height); // clear the buffer

    // The heading sits 8 px above the first row, outside the centred block.
    drawTextWithOutline(selectLevel, fontSmall, 0, 0xFFFF00, centerX, (startY - fontSmall.getHeight() - 8), Graphics.TOP | Graphics.HCENTER);  // show heading, "select level"

    bufferG.setColor(0xFFFFFF);  // font color for menu items

    // Only the selected item flashes; trace: the counter goes 0 to 6 hidden, is shown while it
    // reads 6 to 9, reaches 10 and is wrapped to 0 below.
    if ( difficulty == 1 )
    {
      if ( flashCounter++ > 5 )
      {
        drawTextWithOutline(easy, fontSmall, 0, 0xFFFFFF, centerX, startY + 2, Graphics.TOP | Graphics.HCENTER);
      }
    }
    else
    {
      drawTextWithOutline(easy, fontSmall, 0, 0xFFFFFF, centerX, startY + 2, Graphics.TOP | Graphics.HCENTER);
    }

    if ( difficulty == 2 )
    {
      if ( flashCounter++ > 5 )
      {
         drawTextWithOutline(medium, fontSmall, 0, 0xFFFFFF, centerX, startY + fontSmall.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
      }
    }
    else
    {
      drawTextWithOutline(medium, fontSmall, 0, 0xFFFFFF, centerX, startY + fontSmall.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
    }

    if ( difficulty == 3 )
    {
      if ( flashCounter++ > 5 )
      {
         drawTextWithOutline(hard, fontSmall, 0, 0xFFFFFF, centerX, startY + ((fontSmall.getHeight() + 2)*2), Graphics.TOP | Graphics.HCENTER);
      }
    }
    else
    {
      drawTextWithOutline(hard, fontSmall, 0, 0xFFFFFF, centerX, startY + ((fontSmall.getHeight() + 2)*2), Graphics.TOP | Graphics.HCENTER);
    }

    // flash the selected difficulty between 'on' and 'off'
    flashCounter %= 10;  // wrap the counter back to 0 every 10 cycles

    if ( keyDown )
    { 
      // UP lowers the number towards Easy and is ignored at 1; DOWN raises it and is ignored at 3.
      if ( lastKey == UP && difficulty > 1 )  // move difficulty up
      {
        lastKey = 0;
        difficulty--;
        return;
      }
      else if ( lastKey == DOWN && difficulty < 3 )  // move difficulty down
      {
        lastKey = 0;
        difficulty++;
        return;
      }
      else if (lastKey == FIRE && difficulty == 1 ) // we hit enter key
      {
        lastKey = 0;
        // Easy: the ball moves 2 px per frame and ballSpeed 1 becomes the computer paddle's step.
        speed = 2;
        // easy game selected
        ballSpeed = 1;
        startLevel();
        return;
      }
      else if (lastKey == FIRE && difficulty == 2 ) // we hit enter key
      {
        lastKey = 0;
        // Medium: ball step 4, computer paddle step 2.
        speed = 4;
        // medium difficulty
        ballSpeed = 2;
        startLevel();
        return;
      }
      else if (lastKey == FIRE && difficulty == 3 ) // we hit enter key
      {
        lastKey = 0;
        // Hard: ball step 6, computer paddle step 3.
        speed = 6;
        // hard game selected
        ballSpeed = 3;
        startLevel();
        return;
      }
      else if ( lastKey == -7 )  // back pressed
      {
        // Right soft key or # returns to the main menu with its full-brightness picture restored.
        lastKey = 0;
        state = 0;
        try 
        {
          image = Image.createImage("/t");
        }
        catch (Exception ex) 
        { 
        }  	
        bgImage = scaleImageMode(image, width, height, 1);
      }
    }
  }

  void drawInfoScreen()
  {
    bufferG.setColor(0, 0, 0); 
    bufferG.fillRect(0, 0, width, height); // clear the game screen

    bufferG.drawImage(bgImage, bgX, bgY, Graphics.TOP | Graphics.LEFT);
    
    bufferG.setColor(0xFFFFFF);
    // Two nested rectangles, white then blue (0xFF), frame the www string drawn half a small-font
    // line below the scrolling text.
    bufferG.fillRect(centerX - (fontSmall.stringWidth(www)>>1) - 2, centerY + (largeFont.getHeight() + 2) + (fontSmall.getHeight()>>1) - 3, fontSmall.stringWidth(www) + 3,  fontSmall.getHeight() + 3); 
    bufferG.setColor(0xFF);
    bufferG.fillRect(centerX - (fontSmall.stringWidth(www)>>1) - 1, centerY + (largeFont.getHeight() + 2) + (fontSmall.getHeight()>>1) - 2, fontSmall.stringWidth(www) + 1,  fontSmall.getHeight()+1);

    bufferG.setColor(0xFFFF00);  // font color for www
    bufferG.drawString(www, centerX, centerY + (largeFont.getHeight() + 2) + (fontSmall.getHeight()>>1), Graphics.TOP | Graphics.HCENTER);  // show www

    // move the scrolling text
    xTextPos -= 2;
    // Restarts from the right edge once the whole string has left the left edge; the width of "xx"
    // adds a small margin.
    if ( xTextPos < -(largeFont.stringWidth("xx"+introText)) )
    {
      xTextPos = width;
    } 
    
    // draw our scrolling text for this frame
    bufferG.setColor(0, 0, 0); 
    // Black band the height of the large font plus 2, drawn behind the scrolling line.
    bufferG.fillRect(0, (centerY - (largeFont.getHeight() >> 1)-2), width, largeFont.getHeight() + 2);
    bufferG.setFont(largeFont);  // set this to large font
    bufferG.setColor(0xFFFFFF);  // white
    bufferG.drawString(introText, xTextPos, centerY - (largeFont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

    bufferG.setFont(fontSmall);


    // FIRE needs keyDown, but any arrow ends the screen even after release, because only lastKey
    // is tested for arrows.
    if ( (lastKey == FIRE && keyDown) || lastKey == LEFT || lastKey == RIGHT || lastKey == UP || lastKey == DOWN )
    {
      // Reset so the next visit starts the text from the right again.
      xTextPos = width;
      lastKey = 0;
      state = 0;
    }
  }


  void drawTextWithOutline(String text, Font font, int outlineColor, int fontColor, int x, int y, int anchor) 
  {
    // Leaves the font and fontColor set on bufferG afterwards, which later plain drawString calls
    // inherit.
    bufferG.setFont(font);

    // The text is drawn eight times in outlineColor, offset by one pixel in every direction, and
    // then once in fontColor on top, giving a 1-pixel outline.
    bufferG.setColor(outlineColor); 
    bufferG.drawString(text, x - 1, y - 1, anchor);
    bufferG.drawString(text, x - 1, y, anchor);
    bufferG.drawString(text, x - 1, y + 1, anchor);
    bufferG.drawString(text, x, y - 1, anchor);
    bufferG.drawString(text, x, y + 1, anchor);
    bufferG.drawString(text, x + 1, y - 1, anchor);
    bufferG.drawString(text, x + 1, y, anchor);
    bufferG.drawString(text, x + 1, y + 1, anchor);

    bufferG.setColor(fontColor); 
    bufferG.drawString(text, x, y, anchor);
  }

  // main loop for entire game
  public void run() 
  {
    
    // Ten white frames, about 200 ms at pause 20, before the menu appears.
    for (int i=0; i < 10; i++) 
    {
      bufferG.setColor(0xFFFFFF); 
      bufferG.fillRect(0, 0, width, height);
      repaint(); 
      serviceRepaints();
      try 
      {
        Thread.sleep(pause);
      } 
      catch (InterruptedException ie) 
      {
      }
    }
    // Buffer, sizes and arrays are rebuilt from the canvas size as it is now.
    setupMenuScreen();

    // Mode 1 averages source pixels and keeps full brightness while stretching the menu picture to
    // the screen.
    bgImage = scaleImageMode(image, width, height, 1);

    // begin game loop
    while (!stop) 
    {
      
      Runtime runtime = Runtime.getRuntime();

      // if the heap is getting full, request a gc
      if (runtime.freeMemory() < 5000L ) 
      {
        runtime.gc();
      }            

      // Handle key presses, refresh display
      updateGameScreen();
      
      repaint(); 
      // serviceRepaints waits until the pending paint has run, so the next update does not draw
      // into the buffer while it is being copied.
      serviceRepaints();
     
      try 
      {
        // The sleep follows the frame's own work, so each frame takes pause ms plus drawing time.
        Thread.sleep(pause);
      } 
      catch (InterruptedException ie) 
      {
      }
    }
  }

  // Handle key input
  // lastKey: the game action (UP, DOWN, LEFT, RIGHT, FIRE), 40000 + n = digit n
  public void keyReleased(int keyCode) 
  {

    // Game actions are mapped first; a keypad match further down overwrites lastKey for the same
    // key.
    switch (getGameAction(keyCode)) 
    {
      case UP:
      lastKey = UP;
      keyDown = false;
	  break;
      case DOWN:
      lastKey = DOWN;
      keyDown = false;
	  break;
      case LEFT:
      lastKey = LEFT;
      keyDown = false;
	  break;
      case RIGHT:
      lastKey = RIGHT;
      keyDown = false;
	  break;
      case FIRE:
      lastKey = FIRE;
      keyDown = false;
	  break;
    } 

    // On the code-entry screen digit keys become 40000 plus the digit, e.g. key 7 gives 40007,
    // which keeps them apart from game-action codes.
    if ( state == 12 )
    {
      switch (keyCode) 
      {
        case KEY_NUM0: { lastKey = 40000; keyDown = false; return; }
        case KEY_NUM1: { lastKey = 40001; keyDown = false; return; }  
        case KEY_NUM2: { lastKey = 40002; keyDown = false; return; }						
        case KEY_NUM3: { lastKey = 40003; keyDown = false; return; }  
        case KEY_NUM4: { lastKey = 40004; keyDown = false; return; }  
        case KEY_NUM5: { lastKey = 40005; keyDown = false; return; }  
        case KEY_NUM6: { lastKey = 40006; keyDown = false; return; }  
        case KEY_NUM7: { lastKey = 40007; keyDown = false; return; }  
        case KEY_NUM8: { lastKey = 40008; keyDown = false; return; }  
        case KEY_NUM9: { lastKey = 40009; keyDown = false; return; }  
      }
    }
    else
    {
      // Elsewhere keypad 2, 4, 6, 8 and 5 also act as UP, LEFT, RIGHT, DOWN and FIRE.
      switch (keyCode) 
      {
        case KEY_NUM4: { lastKey = LEFT; keyDown = false; return; }
        case KEY_NUM6: { lastKey = RIGHT; keyDown = false; return; }  
        case KEY_NUM2: { lastKey = UP; keyDown = false; return; }						
        case KEY_NUM8: { lastKey = DOWN; keyDown = false; return; }  
        case KEY_NUM5: { lastKey = FIRE; keyDown = false; return; }  
      }
    }
  }  

  public void keyRepeated(int keyCode) 
  {
    // A repeated arrow keeps keyDown true, so holding UP or DOWN moves the paddle every frame; a
    // repeated FIRE sets it false, so holding FIRE acts only once.
    switch (getGameAction(keyCode)) 
    {
      case UP:
         lastKey = UP;
         keyDown = true;
         break;
      case DOWN:
         lastKey = DOWN;
         keyDown = true;
         break;
      case LEFT:
         lastKey = LEFT;
         keyDown = true;
		 break;
      case RIGHT:
         lastKey = RIGHT;
         keyDown = true;
		 break;
      case FIRE:
         lastKey = FIRE;
         keyDown = false;  // a held FIRE key does not repeat
		 break;
    }                                                                 

    // Repeated digits set keyDown false, so holding a digit key enters it only once.
    if ( state == 12 )
    {
      switch (keyCode) 
      {
        case KEY_NUM0: { lastKey = 40000; keyDown = false; return; }
        case KEY_NUM1: { lastKey = 40001; keyDown = false; return; }  
        case KEY_NUM2: { lastKey = 40002; keyDown = false; return; }						
        case KEY_NUM3: { lastKey = 40003; keyDown = false; return; }  
        case KEY_NUM4: { lastKey = 40004; keyDown = false; return; }  
        case KEY_NUM5: { lastKey = 40005; keyDown = false; return; }  
        case KEY_NUM6: { lastKey = 40006; keyDown = false; return; }  
        case KEY_NUM7: { lastKey = 40007; keyDown = false; return; }  
        case KEY_NUM8: { lastKey = 40008; keyDown = false; return; }  
        case KEY_NUM9: { lastKey = 40009; keyDown = false; return; }  
      }
    }
    else
    {
      switch (keyCode) 
      {
        case KEY_NUM4: { lastKey = LEFT; keyDown = true; return; }
        case KEY_NUM6: { lastKey = RIGHT; keyDown = true; return; }  
        case KEY_NUM2: { lastKey = UP; keyDown = true; return; }						
        case KEY_NUM8: { lastKey = DOWN; keyDown = true; return; }  
        case KEY_NUM5: { lastKey = FIRE; keyDown = false; return; }  
      }
    }
  }


  public void keyPressed(int keyCode) 
  {
    // A press sets keyDown true for every recognised key, arrows and FIRE alike.
    switch (getGameAction(keyCode)) 
    {
      case UP:
         lastKey = UP;
         keyDown = true;
         break;
      case DOWN:
         lastKey = DOWN;
         keyDown = true;
         break;
      case LEFT:
         lastKey = LEFT;
         keyDown = true;
		 break;
      case RIGHT:
         lastKey = RIGHT;
         keyDown = true;
		 break;
      case FIRE:
         lastKey = FIRE;
         keyDown = true;
		 break;
    }                                                                 

    // The same digit encoding as keyReleased, here with keyDown true so the entry screen accepts
    // it.
    if ( state == 12 )
    {
      if ( keyCode == KEY_NUM0) { lastKey = 40000; keyDown = true; }
      else if ( keyCode == KEY_NUM1) { lastKey = 40001; keyDown = true; }  
      else if ( keyCode == KEY_NUM2) { lastKey = 40002; keyDown = true; }						
      else if ( keyCode == KEY_NUM3) { lastKey = 40003; keyDown = true; }  
      else if ( keyCode == KEY_NUM4) { lastKey = 40004; keyDown = true; }  
      else if ( keyCode == KEY_NUM5) { lastKey = 40005; keyDown = true; }  
      else if ( keyCode == KEY_NUM6) { lastKey = 40006; keyDown = true; }  
      else if ( keyCode == KEY_NUM7) { lastKey = 40007; keyDown = true; }  
      else if ( keyCode == KEY_NUM8) { lastKey = 40008; keyDown = true; }  
      else if ( keyCode == KEY_NUM9) { lastKey = 40009; keyDown = true; }  
    }
    else
    {
      if ( keyCode == KEY_NUM4) { lastKey = LEFT; keyDown = true; }
      else if ( keyCode == KEY_NUM6) { lastKey = RIGHT; keyDown = true; }  
      else if ( keyCode == KEY_NUM2) { lastKey = UP; keyDown = true; }						
      else if ( keyCode == KEY_NUM8) { lastKey = DOWN; keyDown = true; }  
      else if ( keyCode == KEY_NUM5) { lastKey = FIRE; keyDown = true; }  
    }
  
    // Soft keys are checked last so they override any game action the same code maps to; # also
    // counts as the right soft key (-7).
    if ( keyCode == softKeyRight || keyCode == KEY_POUND) { lastKey = -7; keyDown = true; }
    // -6 makes updateGameScreen quit from any screen on its next frame.
    if ( keyCode == softKeyLeft) { lastKey = -6; keyDown = true; }
  }

  // box-filter scaling; the result is darkened to half brightness
  Image scaleImage(Image img, int new_width, int new_height) 
  {
    try 
    {
      // Two-pass box filter: every source row is resampled horizontally into byte channel arrays
      // of new_width by h, then each column is resampled vertically into pix.
      int w = img.getWidth(), h = img.getHeight();
      int rgb[] = new int[w];
      int pix[] = new int[new_width * new_height];
      // Fixed-point ratios with 13 fraction bits, e.g. 240 to 176 gives (240 << 13) / 176 = 11170,
      // about 1.36 source pixels per target pixel.
      int x_ratio = (w << 13) / new_width;
      int y_ratio = (h << 13) / new_height;
      // intermediary buffers for the horizontally scaled image
      byte reds[] = new byte[new_width * h];
      byte greens[] = new byte[reds.length];
      byte blues[] = new byte[reds.length];
      int idx = 0;
    
      for (int y=0; y < h; y++) 
      {
        // grab an entire row
        img.getRGB(rgb, 0, w, 0, y, w, 1);
    
        // for each pixel in that row
        for (int x=0; x < new_width; x++) 
        {
          // The target pixel covers source columns from x*ratio to (x+1)*ratio, both inclusive and
          // clamped to the last column; with ratio 11170, x = 1 covers columns 1 and 2.
          int xFrom = x * x_ratio >> 13;
          int xTo;
          if ((xTo = (x + 1) * x_ratio >> 13) >= w)
            xTo = w - 1;

          int total = xTo - xFrom + 1;
          int r = 0, g = 0, b = 0;

          for (; xFrom <= xTo; xFrom++) 
          {
            int pixel = rgb[xFrom];
            r += pixel >> 16 & 0xff;
            g += pixel >> 8 & 0xff;
            b += pixel & 0xff;
          }
          // Averages stay within 0 to 255; they are stored as signed bytes and read back with &
          // 0xff.
          reds[idx] = (byte)(r / total);
          greens[idx] = (byte)(g / total);
          blues[idx] = (byte)(b / total);
          idx++;
        }
      }

      // now do the vertical part
      for (int x=0; x < new_width; x++) 
      {
        int pos = x;
        for (int y=0; y < new_height; y++) 
        {
          int yFrom = y * y_ratio >> 13;
          int yTo;
          if ((yTo = (y + 1) * y_ratio >> 13) >= h)
            yTo = h - 1;

          int total = yTo - yFrom + 1;
          // Index of row yFrom in column x of the horizontal result; adding new_width steps one
          // row down.
          int i = x + yFrom * new_width;
          int r = 0, g = 0, b = 0;

          while (yFrom <= yTo) 
          {
            // Each channel is halved before averaging, which darkens the result to half
            // brightness, e.g. 200 becomes 100.
            r += (reds[i] & 0xff) >> 1;
            g += (greens[i] & 0xff) >> 1;
            b += (blues[i] & 0xff) >> 1;
            yFrom++;
            i += new_width;
          }
          // Repacks the three channel averages as 0xRRGGBB.
          pix[pos] = (r / total) << 16 | ((g / total) << 8) | (b / total);
          pos += new_width;
        }
      }

      // processAlpha is false, so every pixel is treated as opaque.
      return Image.createRGBImage(pix, new_width, new_height, false);
    } 
    catch (Exception ex) 
    {
      ex.printStackTrace();
      return null;
    }
  }
  
  // mode=0 picks the nearest pixel, any other mode averages (box filter)
  Image scaleImageMode(Image img, int new_width, int new_height, int mode) 
  {
    try 
    {
      int w = img.getWidth(), h = img.getHeight();
      int rgb[] = new int[w];
      int pix[] = new int[new_width * new_height];
      int x_ratio = (w << 13) / new_width;
      int y_ratio = (h << 13) / new_height;

      // Mode 0 is nearest neighbour: it copies source pixel (x*x_ratio >> 13, y*y_ratio >> 13),
      // e.g. halving 240 to 120 gives ratio 16384 and takes every second pixel.
      if ( mode == 0 )
      {
        int idx = 0;
        for (int y=0; y < new_height; y++) 
        {
          img.getRGB(rgb, 0, w, 0, (y * y_ratio >> 13), w, 1);
          for (int x=0; x < new_width; x++) 
          {
            pix[idx++] = rgb[x * x_ratio >> 13];
          }
        }
      }
      else
      {
        // Any other mode runs the same two-pass box filter as scaleImage.
        byte reds[] = new byte[new_width * h];
        byte greens[] = new byte[reds.length];
        byte blues[] = new byte[reds.length];
        int idx = 0;
		
        for (int y=0; y < h; y++) 
        {
          // grab an entire row
          img.getRGB(rgb, 0, w, 0, y, w, 1);
    
          // for each pixel in that row
          for (int x=0; x < new_width; x++) 
          {
            int xFrom = x * x_ratio >> 13;
            int xTo;
            if ((xTo = (x + 1) * x_ratio >> 13) >= w)
              xTo = w - 1;

            int total = xTo - xFrom + 1;
            int r = 0, g = 0, b = 0;

            for (; xFrom <= xTo; xFrom++) 
            {
              int pixel = rgb[xFrom];
              r += pixel >> 16 & 0xff;
              g += pixel >> 8 & 0xff;
              b += pixel & 0xff;
            }
            reds[idx] = (byte)(r / total);
            greens[idx] = (byte)(g / total);
            blues[idx] = (byte)(b / total);
            idx++;
          }
        }

        // now do the vertical part
        for (int x=0; x < new_width; x++) 
        {
          int pos = x;
          for (int y=0; y < new_height; y++) 
          {
            int yFrom = y * y_ratio >> 13;
            int yTo;
            if ((yTo = (y + 1) * y_ratio >> 13) >= h)
              yTo = h - 1;

            int total = yTo - yFrom + 1;
            int i = x + yFrom * new_width;
            int r = 0, g = 0, b = 0;

            while (yFrom <= yTo) 
            {
              // Unlike scaleImage the channels are not halved here, so brightness is kept.
              r += reds[i] & 0xff;
              g += greens[i] & 0xff;
              b += blues[i] & 0xff;
              yFrom++;
              i += new_width;
            }
            pix[pos] = (r / total) << 16 | ((g / total) << 8) | (b / total);
            pos += new_width;
          }
        }
      }
	
      return Image.createRGBImage(pix, new_width, new_height, false);
    } 
    catch (Exception ex) 
    {
      ex.printStackTrace();
      return null;
    }
  }  

  //---------------------------------------------------------------------------

  // game is starting or reset - reinitialize everything
  void startLevel() 
  {
    // State 13 gives the 21-frame black pause before the first serve.
    state = 13;  // re-init the game

    // speed up game every 4 levels
    if ( level == 4 || level == 8 || level == 12 || level == 16  )
    {
      ballSpeed++;
    }

    // Backgrounds cycle through four resources: level 5 gives "/b1" and level 8 gives "/b4", the
    // remainder 0 being mapped to 4.
    int imageNumber = level % 4;
    if ( imageNumber == 0 )
    {
      imageNumber = 4;
    }  

    try 
    { 
      image = Image.createImage("/b"+imageNumber);
    } 
    catch (Exception ex) 
    { 
    }  	
    // scaleImage halves the brightness of level backgrounds, while the menu uses scaleImageMode at
    // full brightness.
    bgImage = scaleImage(image, width, height);
    
    pause = 20;
		
    // Scores start from zero on every level.
    leftWins = 0;
    rightWins = 0;

    resetRound();
  }

  void resetRound() 
  {
    // left paddle
    setupPaddle(playerRow, 0, 1, height - 2);
    // The player's step is fixed at 2 pixels whatever the difficulty, replacing the ballSpeed that
    // setupPaddle stored.
    paddleSpeed[0] = 2;

    // right paddle
    setupPaddle(computerRow, width - redPaddle.getWidth(), 1, height - 2);

    ballCount = 10;
    
    // setup ten balls
    for (int a = 0; a < ballCount; a++ ) 
    {
      // Ball limits: with width 176 and paddle width 6, minX is 2 and maxX is 176 - 6 - 4 = 166,
      // so a 4-px ball turns at the left 4 px inside the paddle and at the right when its right
      // edge reaches x 170, the paddle's face.
      setupBall(a, redPaddle.getWidth() - 4, 1, width - (redPaddle.getWidth()<<1) + 4, height - 2);
    }

    // Only ball 0 is revived, so one ball is in play per round.
    resetBall(0);
  }

  boolean checkLeftHit(int y, int ball_size) 
  {
    // See if we hit player's paddle
    if (paddleOverlaps(playerRow, y, ball_size)) 
    {
      // A hit leaves the scores alone; updateBall then reverses the ball.
      return true;
    } 
    
    // did not hit player's paddle, computer won
    leftWins++;

    // Below three points the round restarts after the black pause (state 13); the third point
    // leads to the lost screen (state 4).
    if ( leftWins < 3 )
    {
      state = 13;
    }
    else
    {
      // next level
      level++;
      // level is raised here too, but drawDifficultyMenu resets it to 1 before any new game.
      state = 4;
    }
    return false;
  }

  boolean checkRightHit(int y, int ball_size) 
  {
    // See if we hit computer's paddle
    if (paddleOverlaps(computerRow, y, ball_size)) 
    {
      // A hit by the computer changes nothing here; updateBall reverses the ball.
      return true;
    } 
    
    // did not hit computer's paddle, user won
    rightWins++;
    // Below three the round restarts after the pause; the third point leads to the won screen
    // (state 8).
    if ( rightWins < 3 )
    {
      state = 13;
    }
    else 
    { // user beat the level
      level++;
      state = 8;
    }
    return false;
  }

  // y of the live ball moving right that is furthest to the right
  int getBestBallY() 
  { 
    // Starting x at the centre line means only balls right of centre can be chosen.
    int x = width >> 1;
    int bestBall = 0;

    for (int ball = 0; ball < ballCount; ball++) 
    {
      // Balls moving left or not moving horizontally (dx below 1) are skipped.
      if (getBallDx(ball) < 1 )
      {
        continue;
      }
      if ( getBallX(ball) > x && isBallAlive(ball) )
      {
        x = getBallX(ball);
        bestBall = ball;
      }
    }

    // When no ball qualifies ball 0's y is returned, so the computer follows ball 0 even while it
    // moves away.
    return getBallY(bestBall);
  }	
    
  // Update game state and figure out what to paint
  void drawGameScreen() 
  {		
    // The full-screen background redraw replaces the previous frame, so no separate clear is done.
    bufferG.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT); // draw the background image

    // The paddle moves only while keyDown is true, so it stops as soon as the key is released.
    if (keyDown) 
    {
      if (lastKey == UP ) // keypad up
      {
        movePaddleUp(playerRow);  // decreases y, moving the paddle up on screen
      }
      else if (lastKey == DOWN) // keypad down
      {
        movePaddleDown(playerRow);  // increases y, moving the paddle down on screen
      }
      else if ( lastKey == -7 )  // right soft key
      {
        lastKey = 0;
        state = 0;
        // get main menu image again
        try 
        {
          image = Image.createImage("/t");
        }
        catch (Exception ex) 
        { 
        }  	
        bgImage = scaleImageMode(image, width, height, 1);
      }
    }


    // Balls move before the computer reacts, so it follows this frame's positions.
    for (int i = 0; i < ballCount; i++) 
    {
      updateBall(i);  // move the balls
    }

    // computer paddle follows the chosen ball
    int y = getBestBallY();
    
    // The computer compares the chosen ball's top y with its paddle's top y and steps by its
    // paddleSpeed, with the clamps in movePaddleUp and movePaddleDown.
    if (y > getPaddleY(computerRow)) 
    {
      movePaddleDown(computerRow);
    }	
    if (y < getPaddleY(computerRow)) 
    {
      movePaddleUp(computerRow);
    }
    
    // The player is drawn red and the computer blue.
    drawRedPaddle(playerRow);
    drawBluePaddle(computerRow);

    // Render the balls
    for (int ball = 0; ball < ballCount; ball++) 
    {
      drawBall(ball);
    }

    // The player's points (rightWins) show in red left of centre and the computer's (leftWins) in
    // blue right of centre, each offset by the width of "X".
    drawTextWithOutline("" + rightWins, largeFont, 0, 0xFF0000, (width >> 1) - largeFont.stringWidth("X"), 2, Graphics.TOP | Graphics.HCENTER);
    drawTextWithOutline("" + leftWins, largeFont, 0, 0x0000FF, (width >> 1) + largeFont.stringWidth("X"), 2, Graphics.TOP | Graphics.HCENTER);
  } // end drawGame

  //-----------------------------------------------------------------------------

  void setupPaddle(int paddleIndex, int x, int minY, int trackLen) 
  { 
    // Every paddle first gets ballSpeed; resetRound overrides the player's afterwards.
    paddleSpeed[paddleIndex] = ballSpeed;
    // Height of the stacked tiles, e.g. 4 tiles of 10 px give 40.
    paddleHeight[paddleIndex] = totalTiles*redPaddle.getHeight();      
    paddleTrackHeight[paddleIndex] = trackLen;
    paddleMinY[paddleIndex] = minY;
    // Highest y that keeps the paddle's bottom on the track, e.g. a 208-high screen gives 1 + 206
    // - 40 = 167.
    paddleMaxY[paddleIndex] = paddleMinY[paddleIndex] + paddleTrackHeight[paddleIndex] - paddleHeight[paddleIndex];
    paddleX[paddleIndex] = x;
    // Half of maxY rather than the track middle, e.g. 167 / 2 = 83.
    paddleY[paddleIndex] = (paddleMaxY[paddleIndex] / 2);  // center the paddle
  }

  // increases the paddle's y (towards the bottom of the screen)
  void movePaddleDown(int paddleIndex) 
  {
    // Clamped to paddleMaxY, so a large step stops exactly at the bottom.
    paddleY[paddleIndex] += paddleSpeed[paddleIndex];	
    if (paddleY[paddleIndex] > paddleMaxY[paddleIndex]) 
    {
      paddleY[paddleIndex] = paddleMaxY[paddleIndex];
    }
  }
    
  int getPaddleY(int paddleIndex)
  {
    return paddleY[paddleIndex];
  }

  boolean paddleOverlaps(int paddleIndex, int ballY, int ball_size)
  {
    // A hit is any overlap of the ball's span ballY..ballY+size with paddleY..paddleY+height,
    // edges included; a paddle at 83 of height 40 accepts a 4-px ball with y from 79 to 123.
    if (ballY > (paddleY[paddleIndex] + paddleHeight[paddleIndex]) ) 
    {
      return false;
    }
    if ( (ballY + ball_size) < paddleY[paddleIndex])
    {
      return false;
    }
    return true;
  }
 
 
  void drawRedPaddle(int paddleIndex) 
  {
    for (int a =0; a < totalTiles; a++)
    {
      // Tiles are stacked downwards from paddleY, each one tile height below the previous.
      bufferG.drawImage(redPaddle, paddleX[paddleIndex], paddleY[paddleIndex] + (a*redPaddle.getHeight()), Graphics.TOP | Graphics.LEFT);
    }
  }
  
  void drawBluePaddle(int paddleIndex) 
  {
    for (int a =0; a < totalTiles; a++)
    { 
      // Blue tiles are spaced by the red tile's height, the same stacking as the player's paddle.
      bufferG.drawImage(bluePaddle, paddleX[paddleIndex], paddleY[paddleIndex] + (a*redPaddle.getHeight()), Graphics.TOP | Graphics.LEFT);
    }
  }

  // decreases the paddle's y (towards the top of the screen)
  void movePaddleUp(int paddleIndex) 
  {
    paddleY[paddleIndex] -= paddleSpeed[paddleIndex];	
    
    // Clamped to paddleMinY, so the paddle never goes above its track.
    if (paddleY[paddleIndex] < paddleMinY[paddleIndex]) 
    {
      paddleY[paddleIndex] = paddleMinY[paddleIndex];
    }
  }  

//-----------------------------------------------------------------------------
  void setupBall(int index, int minX, int minY, int trackWidth, int trackHeight) 
  {
    // Radius 2 gives a 4-px ball.
    ballRadius[index] = 2;
    ballSize[index] = ballRadius[index] << 1;
    // Balls start dead; resetBall revives one.
    deadBalls[index] = true;  // kill the ball
    
    ballMinX[index] = minX;
    ballMinY[index] = minY;
    // Max corners leave room for the ball's own size inside the track.
    ballMaxX[index] = ballMinX[index] + trackWidth - ballSize[index];
    ballMaxY[index] = ballMinY[index] + trackHeight - ballSize[index];
  }
  
  // get the ball's X direction
  int getBallDx(int ball) 
  {
    return ballDx[ball];
  }	
	
  // Get current position of ball
  int getBallX(int ball) 
  {
    return ballX[ball];
  }

  // Get current position of ball
  int getBallY(int ball) 
  {
    return ballY[ball];
  }

  int getBallCenterY(int ball) 
  {
    // Half of maxY, the same centring rule as the paddles.
    return ballMaxY[ball]/2;
  }

  boolean isBallAlive(int ball) 
  {
    return !deadBalls[ball];
  }

  // Update position of ball and check for bounce and lost ball
  void updateBall(int ball) 
  {
    // Dead balls neither move nor score.
    if (deadBalls[ball])
    {
      return;
    }
    // At or past the left limit the player's paddle must cover the ball's y; otherwise the point
    // is scored and the ball is retired.
    if (ballX[ball] <= ballMinX[ball]) 
    {
      if (checkLeftHit(ballY[ball], ballSize[ball]) == false) 
      { 
        deadBalls[ball] = true;
        return;
      }
    }
    if (ballX[ball] >= ballMaxX[ball]) 
    {
      if (checkRightHit(ballY[ball], ballSize[ball]) == false) 
      {  
        deadBalls[ball] = true;
        return;
      }
    }
    // A ball that survived a hit on either side reverses and gets a new vertical step and delay.
    if ((ballX[ball] <= ballMinX[ball]) || (ballX[ball] >= ballMaxX[ball])) 
    {
      ballDx[ball] = -ballDx[ball];

      // generate a new random Y speed
      ballDy[ball] = rand.nextInt() % 5;
      if (ballDy[ball] == 0) ballDy[ball] = -1;
      // & 0x04 leaves 0 or 4, so the delay becomes 1 or 5.
      ballDelay[ball] = (rand.nextInt() & 0x04) + 1;
    }

    // Reverses the vertical direction at the top or bottom limit.
    if ((ballY[ball] <= ballMinY[ball]) || (ballY[ball] >= ballMaxY[ball])) 
    {
          ballDy[ball] = -ballDy[ball];
    }

    ballX[ball] += ballDx[ball]; // set the X speed

    // This is ballX modulo ballDelay done with integer division: y moves only when the new x is a
    // multiple of the delay, every frame for delay 1, and for delay 5 only at x values divisible
    // by 5.
    if ((ballX[ball] - (ballX[ball] / ballDelay[ball] * ballDelay[ball])) == 0) 
    {
      ballY[ball] += ballDy[ball]; // set the Y speed
    }
  }

  void drawBall(int ball) 
  {
    if (deadBalls[ball])
    {
      return;
    }
    
    bufferG.setColor(255, 255, 255); 
    // fillArc over a square of ballSize at the top-left corner draws a filled circle.
    bufferG.fillArc(ballX[ball], ballY[ball], ballSize[ball], ballSize[ball], 0, 360);  // draw ball
  }
  
  // Reset position of ball
  void resetBall(int ball) 
  {
    deadBalls[ball] = false;
    // Placed at half of maxX and half of maxY.
    ballX[ball] = ballMaxX[ball] / 2;
    ballY[ball] = getBallCenterY(ball);

    // Every serve goes left, toward the player, at speed pixels per frame.
    ballDx[ball] = -speed;
    // & 1 gives 0 or 1 and 0 becomes -1, so a serve starts with dy of +1 or -1.
    ballDy[ball] = rand.nextInt() & 1;
    // & 0x0a gives 0, 2, 8 or 10, so the first delay is 1, 3, 9 or 11.
    ballDelay[ball] = (rand.nextInt() & 0x0a) + 1;
    if (ballDy[ball] == 0) ballDy[ball] = -1;
  }

  void drawRegCodeFirstStep()
  {
    if ( keyDown )
    {
      if ( lastKey == UP ) // move UP
      {
        lastKey = 0;
        // menuIndex stays between 0 and regStep, so Step 2 can be selected only after Step 1 has
        // set regStep to 1.
        if ( menuIndex > 0 )
        {
          menuIndex--;
        }
      }
      else if ( lastKey == DOWN ) // move DOWN
      {
        lastKey = 0;
        if ( menuIndex <  RomanticRackets.regStep )
        {
          menuIndex++;
        }
      }
    } // end keyDown

    bufferG.setColor(0, 0, 0);
    bufferG.fillRect(0, 0, width, 1);
    // for each row, from top of screen to bottom, draw a different color
    for ( int a=0; a<height; a++ )
    {
      // Red and green follow the row number up to 255 while blue starts at 200 and rises one per
      // four rows, also capped, e.g. row 100 is (100, 100, 225).
      int r = a;
      if ( r > 255 )
      {
        r = 255;
      }
      int b = 200 + (a>>2);
      if ( b > 255 )
      {
        b = 255;
      }
      bufferG.setColor(r, r, b);
      bufferG.fillRect(0, a, width, a);
    }

    int lineHeight = fontSmall.getHeight() + 2;
    // Leaves room at the left for the '>' marker drawn at x 1.
    int leftX = fontSmall.stringWidth(menuLeft) + 4;

    drawTextWithOutline(registration, fontSmall, 0, titleImageCenterColor, leftX, 2, Graphics.TOP | Graphics.LEFT);  // show heading
    bufferG.setColor(registerCodeBackgroundColor);
    bufferG.drawLine(0, 20, width, 20);
    
    // Body text starts at y 30, below the line drawn at y 20.
    int textOffset = 30;
    drawTextWithOutline(regInfo1, fontSmall, 0, titleImageOutlineColor, leftX, textOffset, Graphics.TOP | Graphics.LEFT);

    textOffset += lineHeight;
    drawTextWithOutline(regInfo2, fontSmall, 0, titleImageOutlineColor, leftX, textOffset, Graphics.TOP | Graphics.LEFT);
        
    textOffset += lineHeight;
    drawTextWithOutline(regInfo3, fontSmall, 0, titleImageOutlineColor, leftX, textOffset, Graphics.TOP | Graphics.LEFT);
    
    textOffset += lineHeight;
    drawTextWithOutline(regInfo4, fontSmall, 0, titleImageOutlineColor, leftX, textOffset, Graphics.TOP | Graphics.LEFT);
        
    // A blank line separates the text from the two choices.
    textOffset += lineHeight*2;
    
    int c;
    if (menuIndex == 0) 
    {
      c = titleImageHiliteColor;
      if ((++blinkCount % 2) == 0) 
      {
        drawTextWithOutline(menuLeft, fontSmall, 0, c, 1, textOffset, Graphics.TOP | Graphics.LEFT);  // "highlight" the item by showing the > character in front of it
      }
      if ( keyDown && lastKey == FIRE )
      {
        lastKey = 0;
        // Raising regStep to 1 makes Step 2 selectable from now on.
        RomanticRackets.regStep = 1;
        // New key digits are drawn before saving, so the digits sent with this request are the
        // current ones.
        regenerateRegCode();

        midlet.saveSettings(); // call this to write new registration code

        // Template whose placeholder digits are overwritten by index below; the indexes only line
        // up while the text before them keeps its length.
        StringBuffer tmpStr = new StringBuffer("http://www.games.example/wap/rjav/stepj.php?imei=123456789012345&try=12345678&id=j20&ref=" + RomanticRackets.refCode+"&rc="+RomanticRackets.regCount);
        // put the device id into the imei= parameter
        for ( int a=0; a<15; a++ )
        {
          // Copies the 15 id characters into positions 49 to 63.
          tmpStr.setCharAt(49+a, RomanticRackets.deviceId.charAt(a));
        }

        // the try= parameter mixes the key digits with random digits
        tmpStr.setCharAt(69, (char)(randomInt(10) + 48));
        // Key digits go to positions 70, 73 and 75 in the order keyDigit2, keyDigit3, keyDigit1,
        // with random digits around them.
        tmpStr.setCharAt(70, (char)(RomanticRackets.keyDigit2 + 48));
        tmpStr.setCharAt(71, (char)(randomInt(10) + 48));
        tmpStr.setCharAt(72, (char)(randomInt(10) + 48));
        tmpStr.setCharAt(73, (char)(RomanticRackets.keyDigit3 + 48));
        tmpStr.setCharAt(74, (char)(randomInt(10) + 48));
        tmpStr.setCharAt(75, (char)(RomanticRackets.keyDigit1 + 48));
        tmpStr.setCharAt(76, (char)(randomInt(10) + 48));

        // openUrl also closes the application.
        openUrl(tmpStr.toString());
      }
    }
    else
    {
      c = titleImageUnselectedColor;
    }
    drawTextWithOutline(step1, fontSmall, 0, c, leftX, textOffset, Graphics.TOP | Graphics.LEFT);  // show Step1
    textOffset += lineHeight;

    if (menuIndex == 1) 
    {
      c = titleImageHiliteColor;
      if ((++blinkCount % 2) == 0) 
      {
        drawTextWithOutline(menuLeft, fontSmall, 0, c, 1, textOffset, Graphics.TOP | Graphics.LEFT);  // "highlight" the item by showing the > character in front of it
      }
      if ( keyDown && lastKey == FIRE )
      {
        lastKey = 0;
        // enter registration code
        checkRegCode();
        // A code that already matches skips entry and goes straight to the result screen.
        if ( registrationStatus == 1 )
        {
          state = 11;   // reg status
        }
        else
        {
          state = 12;
        }
      }
    }
    else
    {
      c = titleImageUnselectedColor;
    }
    drawTextWithOutline(step2, fontSmall, 0, c, leftX, textOffset, Graphics.TOP | Graphics.LEFT);  // show Step2

    drawBackButton();

    // The right soft key or # returns to the main menu from either row.
    if ( keyDown && lastKey == -7 )
    {
      lastKey = 0;
      state = 0;
    }
  }

  void drawBackButton()
  {
    // draw back button on bottom right of screen
    int textHeight = fontSmall.getHeight() - 2;
    int textWidth = fontSmall.stringWidth(back);
  	
    bufferG.setColor(0, 0, 0);
    bufferG.fillRect(width - textWidth - 3, height - textHeight - 3, textWidth + 3, textHeight + 3);
    bufferG.setColor(0xFFFFFF);
    bufferG.fillRect(width - textWidth - 2, height - textHeight - 2, textWidth + 1, textHeight + 1);
    bufferG.setColor(0, 0, 0);
    bufferG.drawString(back, width - textWidth - 1, height - textHeight - 1, Graphics.TOP | Graphics.LEFT);  // show "back"
  }


  void drawRegCodeSecondStep()
  {
    if ( keyDown )
    {
      if ( lastKey == LEFT ) // move left
      {
        lastKey = 0;
        // The cursor moves from 0 to 3, the last position being the OK item.
        if ( cursorPos > 0 )
        {
          cursorPos--;
        }
      }
      else if ( lastKey == RIGHT ) // move right
      {
        lastKey = 0;
        if ( cursorPos <  3 )
        {
          cursorPos++;
        }
      }
      else if ( lastKey >= 40000 && lastKey <= 40009 )  // a digit key sets the digit under the cursor, then advances the cursor
      {
        // At cursor 3 a digit key changes nothing and is only cleared.
        switch (cursorPos)
        {
         case 0: RomanticRackets.codeDigit1 = lastKey-40000;
                cursorPos++; break;
         case 1: RomanticRackets.codeDigit2 = lastKey-40000;
                cursorPos++; break;
         case 2: RomanticRackets.codeDigit3 = lastKey-40000;
                cursorPos++; break;
        }

        lastKey = 0; // reset the last key
      }

    }

    bufferG.setColor(0, 0, 0);
    bufferG.fillRect(0, 0, width, 1);
    // Same vertical gradient as the first registration screen.
    for ( int a=0; a<height; a++ )
    {
      int r = a;
      if ( r > 255 )
      {
        r = 255;
      }
      int b = 200 + (a>>2);
      if ( b > 255 )
      {
        b = 255;
      }
      bufferG.setColor(r, r, b);
      bufferG.fillRect(0, a, width, a);
    }

    int lineHeight = fontSmall.getHeight() + 2;
    int leftX = fontSmall.stringWidth(menuLeft) + 4;
    // Horizontal step between digits: the width of "X" plus 4.
    int offsetX = fontSmall.stringWidth("X")+4;

    drawTextWithOutline(registration, fontSmall, 0, titleImageCenterColor, leftX, 2, Graphics.TOP | Graphics.LEFT);  // show heading
    bufferG.setColor(registerCodeBackgroundColor);
    bufferG.drawLine(0, 20, width, 20);
    
    drawTextWithOutline(insertRegCode, fontSmall, 0, titleImageOutlineColor, leftX, 30, Graphics.TOP | Graphics.LEFT);  // show "insert your reg code"
    int textOffset = 30 + lineHeight; 
    
    int c;
    if (cursorPos == 0) 
    {
      c = titleImageHiliteColor;

      // On the selected digit FIRE or DOWN adds one and UP subtracts one, both wrapping mod 10: 9
      // plus 1 gives 0, and 0 minus 1 gives 9 through the added 10.
      if ( keyDown )
      {
        if ( lastKey == FIRE || lastKey == DOWN ) // increment
        {
          lastKey = 0;
          RomanticRackets.codeDigit1 = (RomanticRackets.codeDigit1 + 1) % 10;
        }
        else if ( keyDown && lastKey == UP ) // decrement
        {
          lastKey = 0;
          RomanticRackets.codeDigit1 = (RomanticRackets.codeDigit1 - 1 + 10) % 10;
        }
      }
    }
    else
    {
      c = titleImageUnselectedColor;
    }
    // Adding 48 turns the digit 0 to 9 into its character.
    drawTextWithOutline(""+(char)(RomanticRackets.codeDigit1+48), fontSmall, 0, c, leftX, textOffset, Graphics.TOP | Graphics.LEFT);  // show first digit of reg code
    int digitX = leftX + offsetX;
    
    if (cursorPos == 1) 
    {
      c = titleImageHiliteColor;
      if ( keyDown )
      {
        if ( lastKey == FIRE || lastKey == DOWN ) // increment
        {
          lastKey = 0;
          RomanticRackets.codeDigit2 = (RomanticRackets.codeDigit2 + 1) % 10;
        }
        else if ( lastKey == UP ) // decrement
        { 
          lastKey = 0;
          RomanticRackets.codeDigit2 = (RomanticRackets.codeDigit2 - 1 + 10 ) % 10;
        }
      }
    }
    else
    {
      c = titleImageUnselectedColor;
    }
    drawTextWithOutline(""+(char)(RomanticRackets.codeDigit2+48), fontSmall, 0, c, digitX, textOffset, Graphics.TOP | Graphics.LEFT);  // show second digit of reg code
    digitX += offsetX;
    
    if (cursorPos == 2) 
    {
      c = titleImageHiliteColor;
      if ( keyDown )
      {
        if ( lastKey == FIRE || lastKey == DOWN ) // increment
        {
          lastKey = 0;
          RomanticRackets.codeDigit3 = (RomanticRackets.codeDigit3 + 1) % 10;
        }
        else if ( lastKey == UP ) // decrement
        {
          lastKey = 0;
          RomanticRackets.codeDigit3 = (RomanticRackets.codeDigit3 - 1 + 10) % 10;
        }
      }
    }
    else 
    {
      c = titleImageUnselectedColor;
    }
    drawTextWithOutline(""+(char)(RomanticRackets.codeDigit3+48), fontSmall, 0, c, digitX, textOffset, Graphics.TOP | Graphics.LEFT);  // show third digit of reg code
    // OK sits four digit widths after the third digit.
    digitX += offsetX*4;

    if (cursorPos == 3) 
    {
      c = titleImageHiliteColor;
      // Unlike the other actions this test does not require keyDown, so a released FIRE also
      // confirms.
      if ( lastKey == FIRE ) // hit ok button to check reg code
      {
        lastKey = 0;
        // saveSettings runs before the check, whatever its outcome.
        midlet.saveSettings();
        checkRegCode();
        state = 11;   // reg status
        // Cursor reset so the next visit starts on the first digit.
        cursorPos = 0;
      }
    }
    else 
    {
      c = registerCodeColor;
    }
    drawTextWithOutline(ok, fontSmall, 0, c, digitX, textOffset, Graphics.TOP | Graphics.LEFT);  // show "ok button"

    drawBackButton();

    if ( keyDown && lastKey == -7 )
    {
      lastKey = 0;
      state = 0; 
      // Leaving also resets the cursor; the entered digits remain.
      cursorPos = 0;
    }
  }

  void drawRegResult()
  {
    bufferG.setColor(0, 0, 0);
    bufferG.fillRect(0, 0, width, 1);
    for ( int a=0; a<height; a++ )
    {
      int r = a;
      if ( r > 255 )
      {
        r = 255;
      }
      int b = 200 + (a>>2);
      if ( b > 255 )
      {
        b = 255;
      }
      bufferG.setColor(r, r, b);
      bufferG.fillRect(0, a, width, a);
    }


    int lineHeight = fontSmall.getHeight() + 2;
    int leftX = fontSmall.stringWidth(menuLeft) + 4;

    drawTextWithOutline(registration, fontSmall, 0, titleImageCenterColor, leftX, 2, Graphics.TOP | Graphics.LEFT);  // show heading
    bufferG.setColor(registerCodeBackgroundColor);
    bufferG.drawLine(0, 20, width, 20);
    
    drawTextWithOutline(regStatus, fontSmall, 0, titleImageOutlineColor, leftX, 30, Graphics.TOP | Graphics.LEFT);  // show registration status heading
    int textOffset = 30 + lineHeight;
    
    // Status text comes from registrationStatus as last set by checkRegCode.
    if ( registrationStatus == 0 )
    {
      drawTextWithOutline(unregistered, fontSmall, 0, titleImageShadowColor, leftX, textOffset, Graphics.TOP | Graphics.LEFT);
      drawTextWithOutline(registerAgain, fontSmall, 0, titleImageShadowColor, leftX, textOffset + lineHeight, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      drawTextWithOutline(registered, fontSmall, 0, titleImageHiliteColor, leftX, textOffset, Graphics.TOP | Graphics.LEFT);
    }

    drawTextWithOutline(back, fontSmall, 0, titleImageHiliteColor, leftX, textOffset + lineHeight*2, Graphics.TOP | Graphics.LEFT); // back button 


    // FIRE clears the entered digits, draws new key digits and resets the registration steps, then
    // saves.
    if ( keyDown && lastKey == FIRE  )
    {
      RomanticRackets.codeDigit1 = 0;
      RomanticRackets.codeDigit2 = 0; 
      RomanticRackets.codeDigit3 = 0;
      // registrationStatus is not recomputed here, so it keeps its value until the next
      // checkRegCode.
      regenerateRegCode();
    
      lastKey = 0; 
      state = 0;
      RomanticRackets.regStep = 0;
      menuIndex = 0;
      if ( registrationStatus == 1 )
      {
        // regCount counts successful registrations and is passed as rc in the outgoing requests.
        RomanticRackets.regCount++;
      }
  	
      midlet.saveSettings(); // call this to write new registration code
    }

  }

  void drawDownloadScreen() 
  {
    if( keyDown )
    {
      if ( lastKey == UP ) // move UP
      {
        lastKey = 0;
        // connectIndex stays between 0 (Yes) and 1 (No).
        if ( connectIndex > 0 )
        {
          connectIndex--;
        }
      }
      else if ( lastKey == DOWN ) // move DOWN
      {
        lastKey = 0;
        if ( connectIndex <  1 )
        {
          connectIndex++;
        }
      }
    }

    bufferG.setColor(0, 0, 0);
    bufferG.fillRect(0, 0, width, 1);
    for ( int a=0; a<height; a++ )
    {
      int r = a;
      if ( r > 255 )
      {
        r = 255;
      }
      int b = 200 + (a>>2);
      if ( b > 255 )
      {
        b = 255;
      }
      bufferG.setColor(r, r, b);
      bufferG.fillRect(0, a, width, a);
    }

    int lineHeight = fontSmall.getHeight() + 2;
    int leftX = fontSmall.stringWidth(menuLeft) + 4;

    drawTextWithOutline(download, fontSmall, 0, titleImageCenterColor, leftX, 2, Graphics.TOP | Graphics.LEFT);  // show heading
    bufferG.setColor(registerCodeBackgroundColor);
    bufferG.drawLine(0, 20, width, 20);
    int textOffset = 30;

    drawTextWithOutline(pleaseConnect, fontSmall, 0, titleImageOutlineColor, leftX, textOffset, Graphics.TOP | Graphics.LEFT);  // show "do you want to connect to"
    textOffset += lineHeight;
    drawTextWithOutline(connectWWW, fontSmall, 0, titleImageOutlineColor, leftX, textOffset, Graphics.TOP | Graphics.LEFT);

    textOffset += lineHeight;
    drawTextWithOutline(downloadOther, fontSmall, 0, titleImageOutlineColor, leftX, textOffset, Graphics.TOP | Graphics.LEFT);

    textOffset += lineHeight;
    drawTextWithOutline(mobileContents, fontSmall, 0, titleImageOutlineColor, leftX, textOffset, Graphics.TOP | Graphics.LEFT);  // show "mobile contents?"

    textOffset += lineHeight;
    
    int c;
    if (connectIndex == 0) 
    {
      c = titleImageHiliteColor;
      if ((++blinkCount % 2) == 0) 
      {
        drawTextWithOutline(menuLeft, fontSmall, 0, c, 1, textOffset, Graphics.TOP | Graphics.LEFT);  // "highlight" the item by showing the > character in front of it
      }
      if ( keyDown && lastKey == FIRE )
      {
        lastKey = 0;
        // Yes opens the download page through openUrl, which also closes the application.
        openUrl("http://www.games.example/wap.php?id=j20&ref="+RomanticRackets.refCode+"&rc="+RomanticRackets.regCount);
      }
    }
    else
    {
      c = titleImageUnselectedColor;
    }
    drawTextWithOutline(yes, fontSmall, 0, c, leftX, textOffset, Graphics.TOP | Graphics.LEFT);
    textOffset += lineHeight;

    if (connectIndex == 1) 
    {
      c = titleImageHiliteColor;
      if ((++blinkCount % 2) == 0) 
      {
        drawTextWithOutline(menuLeft, fontSmall, 0, c, 1, textOffset, Graphics.TOP | Graphics.LEFT);  // "highlight" the item by showing the > character in front of it
      }
      if ( keyDown && lastKey == FIRE )
      {
        lastKey = 0;
        // No returns to the main menu with Yes selected for next time.
        state = 0;
        connectIndex = 0; // "no" selected
      }
    }
    else
    {
      c = titleImageUnselectedColor;
    }
    drawTextWithOutline(no, fontSmall, 0, c, leftX, textOffset, Graphics.TOP | Graphics.LEFT);

    drawBackButton();

    if ( keyDown && lastKey == -7 )
    {
      lastKey = 0;
      state = 0;
      connectIndex = 0;
    }
  }
  
  void checkRegCode()
  {
    // Each expected digit is a key digit plus a device-id digit, mod 10, e.g. keyDigit1 4 with id
    // character '8' gives 12 % 10 = 2; all three entered digits must match.
    int expectedD = (RomanticRackets.keyDigit1 + RomanticRackets.deviceId.charAt( 11 ) - 48) % 10;
    int expectedE = (RomanticRackets.keyDigit2 + RomanticRackets.deviceId.charAt( 10 ) - 48) % 10;	
    int expectedF = (RomanticRackets.keyDigit3 + RomanticRackets.deviceId.charAt( 9 ) - 48) % 10;
    if ( RomanticRackets.codeDigit1 == expectedD && RomanticRackets.codeDigit2 == expectedE && RomanticRackets.codeDigit3 == expectedF)
    {
      registrationStatus = 1;
    }
    else
    {
      registrationStatus = 0;
    }
  }  

  void regenerateRegCode()
  {
    // Same draw as the constructor's first keys, using id positions 14, 12 and 13.
    RomanticRackets.keyDigit1 = (randomInt(10)+ (RomanticRackets.deviceId.charAt(14)-48)) % 10;
    RomanticRackets.keyDigit2 = (randomInt(10)+ (RomanticRackets.deviceId.charAt(12)-48)) % 10;
    RomanticRackets.keyDigit3 = (randomInt(10)+ (RomanticRackets.deviceId.charAt(13)-48)) % 10;
  }

  void detectSoftKeys()
  {
    // Platforms whose name begins with either of these two letter pairs use -6 and -7 directly.
    String platform =  System.getProperty("microedition.platform");
    if ( ( (platform.charAt(0) == 'N') && (platform.charAt(1) == 'o' ) ) ||
         ( (platform.charAt(0) == 'S') && (platform.charAt(1) == 'o' ) )
    )
    {
      softKeyLeft = -6;
      softKeyRight= -7;
      return;
    }

    // default
    softKeyLeft = 0;
    softKeyRight = 0;

    try    // Siemens
    {
      // If this vendor class exists the codes -1 and -4 are used; Class.forName throws when it is
      // absent, which moves on to the next check.
      Class.forName( "com.siemens.mp.lcdui.Image" );
      softKeyLeft = -1;
      softKeyRight= -4;
      return;
    }
    catch (ClassNotFoundException ce)  
    {
      // Ignore exception
    }

    try    // Motorola
    {
      // If this vendor class exists the name of key -21 decides between negative and positive
      // codes 21 and 22.
      Class.forName( "com.motorola.phonebook.PhoneBookRecord" );
      if ( getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0 )
      {
        softKeyLeft  = -21;
        softKeyRight  = -22;
      }
      else
      {
        softKeyLeft  = 21;
        softKeyRight  = 22;
      }
      return;
    }
    catch (ClassNotFoundException ce)  
    {
      // Ignore exception
    }

    try 
    {
       // Names of keys 21 and -6 are checked in turn and a later match wins; getKeyName may throw
       // for an unknown code, which ends this block.
       if ( getKeyName(21).toUpperCase().indexOf("SOFT") >= 0 )
       {
         softKeyLeft  = 21;
         softKeyRight = 22;  
       } 
       if ( getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0 )
       {
         softKeyLeft  = -6;
         softKeyRight = -7;  
       }
    } catch ( Exception e ) { }

    // scan the key codes for keys named as soft keys 1 and 2
    for( int key = -127; key < 127; key++ )  
    {                                        
      try
      { 
        // Scans codes -127 to 126: a key whose name contains SOFT and "1" becomes the left soft
        // key, SOFT and "2" the right one, and later matches replace earlier ones.
        if ( getKeyName(key).toUpperCase().indexOf("SOFT") >= 0 )
        {
          if ( getKeyName(key).indexOf("1") >= 0 ) 
          {
             softKeyLeft = key;
          }
          if ( getKeyName(key).indexOf("2") >= 0 ) 
          {
             softKeyRight = key;
          }
        }
      }
      catch ( Exception e) 
      { 
        // fall back only for a soft key not found yet
        if ( softKeyLeft == 0 ) { softKeyLeft = -6; }
        if ( softKeyRight == 0 ) { softKeyRight = -7; }
      }
    }
  }
  
  int randomInt(int v) 
  {
    // The remainder of a signed int can be negative, so abs maps it into 0 to v - 1, e.g. -13 % 10
    // = -3 gives 3.
    return Math.abs(rand.nextInt() % v);
  }

  void openUrl(String urlStr)
  {
    String platform = System.getProperty("microedition.platform"); 
    // On platforms whose name starts with these two letters the application is torn down before
    // platformRequest; elsewhere it is torn down after.
    if ( (platform.charAt(0) == 'N') && (platform.charAt(1) == 'o') )
    { 
      // on these platforms the app is closed before the request
      exitApp();
      try { midlet.platformRequest(urlStr); }
      catch (ConnectionNotFoundException ccnfe)
      {
       // A request that cannot be handled is only printed.
       ccnfe.printStackTrace();
      }
    }
    else
    {
      try {  midlet.platformRequest(urlStr); }
      catch (ConnectionNotFoundException ccnfe)
      {
        ccnfe.printStackTrace();
      }
      exitApp();
    }
  }

  private void exitApp()
  {
    // Clears the display, lets the midlet run destroyApp(false), then tells the platform the
    // midlet has finished.
    display.setCurrent(null);
    midlet.destroyApp(false);
    midlet.notifyDestroyed();
  }

}
