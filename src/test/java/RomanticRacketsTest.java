/*
 * launches the game through MicroEmulator's headless host, with a file-backed record store under a
 * fresh temporary home, then plays it by calling the canvas key handlers and polling its fields.
 * launch seeds the canvas random source from a counter so every launch is repeatable, clears the
 * captured urls, waits for the canvas and the end of the splash, and looks up the key codes. Tests
 * that launch more than once share one temporary folder, so a later launch reads what an earlier
 * one saved. end exits any midlet still running, so the next test starts on a new host.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// runs the game as the phone does, in MicroEmulator's headless host, and plays it through the keys
public class RomanticRacketsTest
{
  /**
   * synchronized because the listener adds from the host's threads while the test thread reads;
   * the list is cleared at each launch.
   */
  static final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
  /**
   * counts launches across all tests, so each gets a different but fixed seed: 0, 1, 2 and on.
   */
  static int launches;

  @Rule public TemporaryFolder home = new TemporaryFolder();

  RomanticRackets midlet;
  RacketsCanvas canvas;
  int up, down, left, right, fire;

  @BeforeClass public static void listen()
  {
    // set before the host starts so AWT runs without a display.
    System.setProperty("java.awt.headless", "true");
    // the host reports each platformRequest url in a message
    Message.addListener((level, title, text, e) -> urls.add(text.substring(text.indexOf("http"))));
  }

  void launch()
  {
    System.setProperty("user.home", home.getRoot().getPath());  // the record store lives under it
    RacketsCanvas.rand = new Random(launches++);
    urls.clear();
    // the system class loader makes the game classes the same ones this test reads, so the static
    // fields checked below are the game's own; file records are kept under user.home.
    Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "RomanticRackets"});
    midlet = (RomanticRackets) MIDletBridge.getCurrentMIDlet();
    // startApp runs on the host's thread, so the display is polled until the canvas is set.
    waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
    canvas = (RacketsCanvas) Display.getDisplay(midlet).getCurrent();
    waitFor(() -> canvas.bgImage != null);  // the splash is over
    // key codes come from the canvas, so the test follows whatever codes the host maps to the game
    // actions.
    up = canvas.getKeyCode(Canvas.UP);
    down = canvas.getKeyCode(Canvas.DOWN);
    left = canvas.getKeyCode(Canvas.LEFT);
    right = canvas.getKeyCode(Canvas.RIGHT);
    fire = canvas.getKeyCode(Canvas.FIRE);
  }

  @After public void end()
  {
    // a null context means the midlet has already ended, as after an exit or a site request, so it
    // is not exited twice.
    if (MIDletBridge.getMIDletContext(midlet) != null)
    {
      midlet.exitGame();
    }
  }

  void press(int key)
  {
    canvas.keyPressed(key);
    // holding the key lets the game loop see it down before the release.
    sleep(150);
    canvas.keyReleased(key);
    sleep(50);
  }

  static void sleep(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException(e);
    }
  }

  static void waitFor(BooleanSupplier condition)
  {
    // polls every 10 ms up to 500 times, about five seconds, then asserts once more, so a late
    // true still passes and a timeout fails the test.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
    {
      sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  boolean ended()
  {
    return MIDletBridge.getMIDletContext(midlet) == null;
  }

  void startMatch()
  {
    canvas.state = 1;  // the level screen, past the registration check
    press(fire);
    waitFor(() -> canvas.state == 2);
  }

  @Test public void startsOnTheMainMenuOverTheTitle()
  {
    launch();
    assertEquals(0, canvas.state);
    assertEquals(0, canvas.menuState);
    int[] pixel = new int[1];
    waitFor(() ->
    {
      canvas.buffer.getRGB(pixel, 0, 1, 0, 0, 1, 1);
      return (pixel[0] & 0xFFFFFF) == 0x004080;  // the title's colour
    });
  }

  @Test public void menuCyclesAndNewGameAsksForRegistration()
  {
    launch();
    // each right press moves to the next of five items and from 4 wraps to 0; left from 0 wraps to
    // 4.
    for (int item : new int[] {1, 2, 3, 4, 0})
    {
      press(right);
      waitFor(() -> canvas.menuState == item);
    }
    press(left);
    waitFor(() -> canvas.menuState == 4);
    press(right);
    waitFor(() -> canvas.menuState == 0);
    press(fire);
    waitFor(() -> canvas.state == 9);
  }

  @Test public void levelScreenPicksTheSpeedOrGoesBack()
  {
    launch();
    canvas.state = 1;
    press(down);
    waitFor(() -> canvas.difficulty == 3);
    press(up);
    press(up);
    waitFor(() -> canvas.difficulty == 1);
    // pound leaves the level screen for the menu.
    press(Canvas.KEY_POUND);
    waitFor(() -> canvas.state == 0);
    startMatch();
    assertEquals(1, canvas.level);
    assertEquals(2, canvas.speed);
    assertEquals(1, canvas.ballSpeed);
  }

  @Test public void matchMovesThePaddlesScoresAndEnds()
  {
    launch();
    startMatch();
    int y = canvas.paddleY[0];
    canvas.keyPressed(up);
    waitFor(() -> canvas.paddleY[0] < y);
    canvas.keyReleased(up);
    int top = canvas.paddleY[0];
    canvas.keyPressed(down);
    waitFor(() -> canvas.paddleY[0] > top);
    canvas.keyReleased(down);
    int blue = canvas.paddleY[1];
    // the blue paddle is moved by the game, so the test waits until it has moved and sits within
    // one step of the ball's predicted y.
    waitFor(() -> canvas.paddleY[1] != blue && Math.abs(canvas.paddleY[1] - canvas.getBestBallY()) <= canvas.paddleSpeed[1]);

    // three balls past the red paddle: game over
    assertFalse(canvas.checkLeftHit(-100, 4));
    // a ball at x -100 is past the red paddle: the miss is counted in leftWins and a new round
    // starts.
    assertEquals(1, canvas.leftWins);
    waitFor(() -> canvas.state == 2);  // the round starts again
    canvas.checkLeftHit(-100, 4);
    canvas.checkLeftHit(-100, 4);
    // the third miss gives state 4, which fire leaves for the menu.
    assertEquals(4, canvas.state);
    press(fire);
    waitFor(() -> canvas.state == 0);

    // three balls past the blue paddle: the next level, on its own background
    startMatch();
    for (int i = 0; i < 3; i++)
    {
      canvas.checkRightHit(-100, 4);
    }
    // three misses on the blue side give state 8, and fire from there starts level 2.
    assertEquals(8, canvas.state);
    press(fire);
    waitFor(() -> canvas.state == 2);
    assertEquals(2, canvas.level);
    int[] pixel = new int[1];
    canvas.bgImage.getRGB(pixel, 0, 1, 0, 0, 1, 1);
    assertEquals(0x302000, pixel[0] & 0xFFFFFF);  // b2 at half brightness
    // key code -7 ends the match and returns to the menu.
    press(-7);
    waitFor(() -> canvas.state == 0);
  }

  @Test public void infoScrollsUntilAKey()
  {
    launch();
    press(right);
    press(fire);
    waitFor(() -> canvas.state == 6);
    int x = canvas.xTextPos;
    // the text scrolls left by itself, so xTextPos falls with no key pressed.
    waitFor(() -> canvas.xTextPos < x);
    press(left);
    waitFor(() -> canvas.state == 0);
  }

  @Test public void registrationVisitsTheSiteThenTakesTheCodeAtTheNextLaunch()
  {
    launch();
    press(fire);
    waitFor(() -> canvas.state == 9);
    press(fire);  // step 1: visit our site
    waitFor(this::ended);
    String id = RomanticRackets.deviceId;
    String url = urls.get(0);
    assertTrue(url, url.startsWith("http://www.games.example/wap/rjav/stepj.php?imei=" + id + "&try="));
    // only three characters of the try value are checked: positions 1, 4 and 6 hold keyDigit2,
    // keyDigit3 and keyDigit1.
    String tries = url.substring(url.indexOf("try=") + 4);
    assertEquals(RomanticRackets.keyDigit2, tries.charAt(1) - '0');
    assertEquals(RomanticRackets.keyDigit3, tries.charAt(4) - '0');
    assertEquals(RomanticRackets.keyDigit1, tries.charAt(6) - '0');

    // the second launch reads the saved settings, so it opens on the registration screen with the
    // second item selected and the same device id.
    launch();
    assertEquals(9, canvas.state);
    assertEquals(1, canvas.menuIndex);
    assertEquals(id, RomanticRackets.deviceId);
    press(fire);  // step 2
    waitFor(() -> canvas.state == 12);
    press(Canvas.KEY_NUM1);
    press(Canvas.KEY_NUM2);
    press(down);
    press(up);
    press(up);
    press(right);
    press(fire);
    waitFor(() -> canvas.state == 11);
    assertEquals(1, RomanticRackets.codeDigit1);
    assertEquals(2, RomanticRackets.codeDigit2);
    assertEquals(9, RomanticRackets.codeDigit3);
    assertEquals(0, canvas.registrationStatus);
    press(fire);
    waitFor(() -> canvas.state == 0);
    assertEquals(0, RomanticRackets.regStep);
    midlet.exitGame();

    // the third launch opens on the menu because regStep 0 was stored before the exit.
    launch();
    assertEquals(0, canvas.state);  // regStep 0 was saved
    assertEquals(id, RomanticRackets.deviceId);
  }

  @Test public void downloadAsksThenOpensTheSite()
  {
    launch();
    // two lefts from item 0 wrap to 4 and then 3, the download item.
    press(left);
    press(left);
    press(fire);
    waitFor(() -> canvas.state == 10);
    // down selects the second choice.
    press(down);
    press(fire);  // no
    waitFor(() -> canvas.state == 0);
    press(fire);
    waitFor(() -> canvas.state == 10);
    press(Canvas.KEY_POUND);
    waitFor(() -> canvas.state == 0);
    press(fire);
    press(fire);  // yes
    waitFor(this::ended);
    // ref=0 is the default refCode.
    assertEquals("http://www.games.example/wap.php?id=j20&ref=0&rc=0", urls.get(0));
  }

  @Test public void exitAndTheLeftSoftKeyEndTheGame()
  {
    launch();
    press(left);
    waitFor(() -> canvas.menuState == 4);
    press(fire);
    waitFor(this::ended);
    launch();
    // key code -6 ends the game straight from the menu.
    press(-6);
    waitFor(this::ended);
  }

  @Test public void matchGoesOnAfterMinimiseAndRestore() throws Exception
  {
    launch();
    MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
    // a stopped loop runs again on the next start
    canvas.stop();
    canvas.thread.join();
    canvas.bgImage = null;
    access.startApp();
    waitFor(() -> canvas.bgImage != null);
    startMatch();
    // pauseApp leaves the loop running, and after the second startApp the canvas must still be
    // shown and the ball still moving.
    access.pauseApp();
    access.startApp();
    int x = canvas.ballX[0];
    waitFor(() -> canvas.ballX[0] != x);
    assertSame(canvas, Display.getDisplay(midlet).getCurrent());
  }
}
