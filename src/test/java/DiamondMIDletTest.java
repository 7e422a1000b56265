/*
 * Drives DiamondMIDlet end to end inside MicroEmulator's headless host and checks each behaviour
 * only through pixel colours on the host's 240×320 screen image. The static helpers share the art
 * and title colour tables loaded once in readArt, plus a synchronized list of host messages. start
 * must run before any key is sent, because press and release go to whichever MIDlet the bridge
 * holds as current. Tests then press keys with key or tap and poll the screen with waitFor, which
 * tolerates half-painted frames. A Recorder thread keeps a timeline of sampled points, and first
 * searches it in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * What DiamondMIDlet does, as MicroEmulator runs it without a window: the host starts the MIDlet, keys go in
 * through the host's display access and every result is read from the host's screen image. The art is
 * flat placeholders, so each picture and icon is told by its fill colour, read from /g and /s.
 */
public class DiamondMIDletTest {
   /**
    * MIDP number-key codes: 53 is key 5, 52 is 4, 54 is 6, 50 is 2, 56 is 8, 49 is 1, 51 is 3, 55
    * is 7, and 35 is '#'.
    */
   static final int FIRE = 53, LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, HASH = 35;
   /**
    * Negative codes are non-numeric keys, sent as they stand through the display access.
    */
   static final int RIGHT_SOFT = -7, RIGHT_ARROW = -4;
   // x of the bar's items 0-6; icons stand at y 293-317
   static final int[] ITEM_X = {5, 38, 71, 111, 144, 177, 210};
   /**
    * Colours are compared as 24-bit RGB, because every screen and art read is masked with WHITE to
    * drop the alpha byte.
    */
   static final int LOAD_BAR = 0xFFCC00, WHITE = 0xFFFFFF, BLINK = 0xFF0000, PANEL_EDGE = 12042239;

   /**
    * Entry 0 is the splash fill and entries 1 to 8 are the pictures; bar and panel images start at
    * entry 9.
    */
   static int[] art;
   static int[] titles;
   /**
    * Collects the text of every host message; it is synchronized because host threads append while
    * a test reads it.
    */
   static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @BeforeClass
   public static void readArt() throws IOException {
      // Loaded once per class, since every test compares against these fills.
      art = colours("/g");
      titles = colours("/s");
      Message.addListener((level, title, text, error) -> messages.add(text));
   }

   // The fill colour of each entry of a resource: short length, then a PNG.
   static int[] colours(String name) throws IOException {
      // Relies on available() reporting the bytes left in the resource, so the loop stops exactly
      // at its end.
      DataInputStream in = new DataInputStream(DiamondMIDletTest.class.getResourceAsStream(name));
      List<Integer> fills = new ArrayList<Integer>();
      while(in.available() > 0) {
         byte[] png = new byte[in.readShort()];
         in.readFully(png);
         // Only pixel (0,0) is read, which works because each placeholder is a single flat fill.
         fills.add(ImageIO.read(new ByteArrayInputStream(png)).getRGB(0, 0) & WHITE);
      }
      return fills.stream().mapToInt(Integer::intValue).toArray();
   }

   static int picture(int number) {
      return art[number];
   }

   static int image(int index) {
      // Image indices are offset by 9 past the splash and eight pictures, so image(35) is art[44].
      return art[9 + index];
   }

   static BufferedImage screen() {
      if(DeviceFactory.getDevice() == null) {
         return null;
      }
      // The display image is null until the device has painted, and both null cases end as a null
      // screen.
      J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
      return image == null?null:(BufferedImage) image.getImage();
   }

   static int pixel(int x, int y) {
      BufferedImage screen = screen();
      // -1 can never equal a masked colour, so every colour test simply fails before the host is
      // ready instead of throwing.
      return screen == null || x >= screen.getWidth() || y >= screen.getHeight()?-1:screen.getRGB(x, y) & WHITE;
   }

   static int icon(int item) {
      // Samples 12 px right of the item's left edge at y 295, inside the icon band; for item 3
      // that is (123, 295).
      return pixel(ITEM_X[item] + 12, 295);
   }

   static void assertShows(String what, int colour, int x, int y) {
      assertTrue(what, waitFor(() -> pixel(x, y) == colour, 1000));
   }

   // Points that each transition reaches last: the sides (wipe, slide), the bottom (scroll), the middle (spiral).
   static final int[][] PICTURE_POINTS = {{10, 20}, {229, 20}, {10, 150}, {120, 150}, {229, 150}, {90, 200}, {10, 280}, {229, 280}};

   static boolean showing(int number) {
      // Every point must match, so a picture still mid-transition does not count until its
      // last-reached points have changed.
      return Arrays.stream(PICTURE_POINTS).allMatch(point -> pixel(point[0], point[1]) == picture(number));
   }

   static boolean midletRunning() {
      // Reads the current MIDlet without a null check; callers such as end test for null first.
      return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("DiamondMIDlet");
   }

   // The screen is read while the host paints it, so a condition counts once it holds on three reads in a row.
   static boolean waitFor(BooleanSupplier condition, long millis) {
      long end = System.currentTimeMillis() + millis;
      // A false read resets the count to zero, so success needs three true reads about 5 ms apart,
      // at least about 10 ms in all. If millis is zero or less, the condition is never tested and
      // the result is false.
      for(int held = 0; System.currentTimeMillis() < end; pause(5)) {
         held = condition.getAsBoolean()?held + 1:0;
         if(held == 3) {
            return true;
         }
      }
      return false;
   }

   static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   static void press(int key) {
      MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(key);
   }

   static void release(int key) {
      MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyReleased(key);
   }

   static void tap(int key) {
      press(key);
      // Holding for 60 ms lets the canvas see the key as down before it is released.
      pause(60);
      release(key);
   }

   static void key(int key) {
      tap(key);
      // The extra 250 ms lets the MIDlet act on the key before the next one arrives.
      pause(250);
   }

   static void waitPicture(int number) {
      assertTrue("picture " + number + " shows", waitFor(() -> showing(number), 8000));
      // Waits out the settled picture so the next key does not land during the transition.
      pause(600);
   }

   // FIRE, and whether the item's icon blinks then; a blink lasts 7 frames.
   static boolean fireBlinks(int item) {
      tap(FIRE);
      // Polls for up to 1 s; the 400 ms pause afterwards outlasts the blink, so the next check
      // starts from a quiet icon.
      boolean blinked = waitFor(() -> icon(item) == BLINK, 1000);
      pause(400);
      return blinked;
   }

   // Which of the edge arrows (left, right, top, bottom) show at least once in a while; they blink.
   static boolean[] arrowsSeen(long millis) {
      boolean[] seen = new boolean[4];
      long end = System.currentTimeMillis() + millis;
      while(System.currentTimeMillis() < end) {
         // Arrows blink, so each flag is OR-ed across the whole window rather than read once.
         seen[0] |= pixel(6, 151) == WHITE;
         seen[1] |= pixel(233, 151) == WHITE;
         seen[2] |= pixel(121, 6) == WHITE;
         seen[3] |= pixel(121, 283) == WHITE;
         pause(5);
      }
      return seen;
   }

   // A MIDlet left running is ended as its own exit ends it: its timer stopped by hideNotify, then notifyDestroyed.
   static void end() {
      if(MIDletBridge.getCurrentMIDlet() != null && midletRunning()) {
         // Replacing the canvas with a Form is what triggers hideNotify and stops its timer before
         // destruction.
         Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form("Next"));
         pause(300);
         // Destroys the MIDlet through the host, as notifyDestroyed would, and then waits until
         // another MIDlet is current.
         MIDletBridge.getMicroEmulator().notifyDestroyed(MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()));
         assertTrue(waitFor(() -> !midletRunning(), 3000));
      }
   }

   // Starts DiamondMIDlet as MicroEmulator does and returns once title screen 1 shows. MicroEmulator's
   // MIDletTimer can miss a task scheduled right after it is made and never tick (a race in the host); the
   // canvas then stays on its splash, and the start is tried again.
   static void start(String... appClassPath) {
      // The device size fixes the 240×320 screen that every coordinate here assumes.
      List<String> args = new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320"));
      for(String path : appClassPath) {
         args.add("--appclasspath");
         args.add(path);
      }
      args.add("DiamondMIDlet");
      for(int attempt = 0; attempt < 3; ++attempt) {
         // Every attempt first ends any MIDlet still running, so a stuck splash is not left
         // behind.
         end();
         Headless.main(args.toArray(new String[0]));
         // Title 1 is recognised by its fill at the screen centre; a stuck splash never changes
         // it, so the attempt times out after 8 s.
         if(waitFor(() -> pixel(120, 150) == titles[0], 8000)) {
            return;
         }
      }
      fail("title screen 1 never shows");
   }

   static boolean barUp() {
      // The bar is up when (104, 295) shows bar image 35 and item 1 shows its selected icon, image
      // 4.
      return pixel(104, 295) == image(35) && icon(1) == image(4);
   }

   // Starts the MIDlet and skips the titles with a key, as a user would.
   static void startAtPicture1(String... appClassPath) {
      start(appClassPath);
      key(FIRE);
      // Passes once picture 1 fills every test point and the bar has finished sliding up.
      assertTrue("picture 1 with the bar", waitFor(() -> showing(1) && barUp(), 5000));
      pause(200);
   }

   // Samples points of the screen while the MIDlet runs; the last value counts white pixels on title 2.
   static class Recorder extends Thread {
      final int[][] points;
      final List<int[]> frames = Collections.synchronizedList(new ArrayList<int[]>());
      /**
       * Volatile so the loop sees stopRecording's write from the test thread.
       */
      volatile boolean running = true;

      Recorder(int[][] points) {
         this.points = points;
         // Starts itself in the constructor, so recording begins before the test's next call.
         this.start();
      }

      public void run() {
         while(this.running) {
            // The extra last slot is the white-pixel count; it stays 0 on every frame that is not
            // title 2.
            int[] frame = new int[this.points.length + 1];
            for(int point = 0; point < this.points.length; ++point) {
               frame[point] = pixel(this.points[point][0], this.points[point][1]);
            }
            BufferedImage screen = screen();
            if(screen != null && frame[0] == titles[1]) {
               // Reads the whole 240×320 screen into one row-major array, 240 pixels per row.
               for(int rgb : screen.getRGB(0, 0, 240, 320, null, 0, 240)) {
                  frame[this.points.length] += (rgb & WHITE) == WHITE?1:0;
               }
            }
            // Only changes are stored, so the list is a sequence of distinct states whose order,
            // not timing, the tests check.
            if(this.frames.isEmpty() || !Arrays.equals(frame, this.frames.get(this.frames.size() - 1))) {
               this.frames.add(frame);
            }
            Thread.yield();
         }
      }

      List<int[]> stopRecording() {
         this.running = false;
         try {
            // Joining makes sure no frame is added after the list is returned.
            this.join();
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
         return this.frames;
      }
   }

   // Index of the first frame from 'from' on that matches, or -1.
   static int first(List<int[]> frames, int from, Predicate<int[]> match) {
      // Clamping to 0 means a stage that was not found, and so gave -1, makes the next search
      // start at the beginning, and the later ordering asserts then fail.
      for(int index = Math.max(0, from); index < frames.size(); ++index) {
         if(match.test(frames.get(index))) {
            return index;
         }
      }
      return -1;
   }

   @Test
   public void launchShowsSplashTitlesThenPicture1AndAKeySkipsTheTitles() {
      Recorder recorder = new Recorder(new int[][]{{120, 150}, {28, 210}, {212, 210}, {104, 300}, {104, 317}});
      start();
      assertTrue(waitFor(() -> showing(1) && barUp(), 15000));
      List<int[]> frames = recorder.stopRecording();
      // The bar has reached x 28 but not yet x 212, so it is still growing.
      int loading = first(frames, 0, f -> f[0] == art[0] && f[1] == LOAD_BAR && f[2] != LOAD_BAR);
      int loaded = first(frames, loading, f -> f[0] == art[0] && f[2] == LOAD_BAR);
      int title1 = first(frames, loaded, f -> f[0] == titles[0]);
      // f[5] is the white-pixel count, so title 2 counts only once sparkles are painted on it.
      int title2 = first(frames, title1, f -> f[0] == titles[1] && f[5] > 0);
      // The bar sliding up shows picture 1 at y 300 while y 317 already shows bar image 35.
      int barSliding = first(frames, title2, f -> f[0] == picture(1) && f[3] == picture(1) && f[4] == image(35));
      assertTrue("splash with a growing load bar", loading >= 0 && loaded > loading);
      assertTrue("title screen 1, then 2 with sparkles", title1 > loaded && title2 > title1);
      assertTrue("picture 1 with the bar sliding up", barSliding > title2);
      // Expected resting icons of items 0 to 6; image 4 is the selected play icon, since item 1
      // starts selected.
      int[] bar = {image(41), image(4), image(0), image(22), image(19), image(8), image(28)};
      for(int item = 0; item < 7; ++item) {
         assertShows("item " + item, bar[item], ITEM_X[item] + 12, 295);
      }

      recorder = new Recorder(new int[][]{{120, 150}});
      start();
      // FIRE on title 1 must go straight to picture 1, so the new recorder never sees title 2 at
      // the centre.
      key(FIRE);
      assertTrue(waitFor(() -> showing(1) && barUp(), 5000));
      assertEquals("a key skips title screen 2", -1, first(recorder.stopRecording(), 0, f -> f[0] == titles[1]));
   }

   @Test
   public void browsingGoesBothWaysAndWraps() {
      startAtPicture1();
      // Selection starts on item 1, so RIGHT moves to item 2, which shows the next picture.
      key(RIGHT);
      key(FIRE);
      waitPicture(2);
      // Two LEFTs from item 2 reach item 0, the previous picture.
      key(LEFT);
      key(LEFT);
      key(FIRE);
      waitPicture(1);
      // Key 1 goes back a picture and wraps from 1 to 8; key 3 goes forward and wraps from 8 to 1.
      key(KEY_1);
      waitPicture(8);
      key(KEY_3);
      waitPicture(1);
   }

   @Test
   public void transitionItemCyclesTheEffectsAndTheNextChangeUsesIt() {
      startAtPicture1();
      // Four RIGHTs from item 1 reach item 5, the transition item, whose icon names the current
      // effect.
      for(int step = 0; step < 4; ++step) {
         key(RIGHT);
      }
      assertShows("wipe", image(9), ITEM_X[5] + 12, 295);
      key(FIRE);
      assertTrue("slide", waitFor(() -> icon(5) == image(11), 1000));
      Recorder recorder = new Recorder(new int[][]{{10, 150}, {120, 150}, {229, 150}});
      key(KEY_3);
      waitPicture(2);
      List<int[]> frames = recorder.stopRecording();
      // During the slide there is a frame where the centre already shows picture 2 while both
      // sides still show picture 1.
      assertTrue("the next picture opens from the middle", first(frames, 0, f -> f[0] == picture(1) && f[1] == picture(2) && f[2] == picture(1)) >= 0);
      key(FIRE);
      assertTrue("scroll", waitFor(() -> icon(5) == image(13), 1000));
      key(KEY_3);
      waitPicture(3);
      // The scroll must complete, with picture 3 fully shown, without ending the MIDlet.
      assertTrue("scrolled to the end", midletRunning());
      key(FIRE);
      assertTrue("spiral", waitFor(() -> icon(5) == image(15), 1000));
      // After spiral, FIRE returns to wipe, so the four effects cycle.
      key(FIRE);
      assertTrue("wipe again", waitFor(() -> icon(5) == image(9), 1000));
   }

   @Test
   public void slideshowAdvancesWithTheBarHiddenUntilLeftStopsIt() {
      startAtPicture1();
      // FIRE on item 1, the selected play icon, starts the slideshow and the icon turns to pause.
      key(FIRE);
      assertTrue("pause icon", waitFor(() -> icon(1) == image(6), 2000));
      assertTrue(waitFor(() -> showing(2), 5000));
      long shown = System.currentTimeMillis();
      assertTrue("the bar hides", waitFor(() -> pixel(104, 305) == picture(2), 3000));
      assertTrue(waitFor(() -> showing(3), 10000));
      // Forty ticks of 45 ms make 1800 ms a picture, and the 1500 ms bound leaves slack for
      // timing.
      assertTrue("about 40 ticks of 45 ms a picture", System.currentTimeMillis() - shown > 1500);
      waitPicture(3);
      key(LEFT);
      key(HASH);
      // Either play icon variant is accepted, since the selection after LEFT is not pinned down.
      assertTrue("play icon", waitFor(() -> icon(1) == image(3) || icon(1) == image(4), 2000));
      // Three seconds exceeds one picture interval, so a running slideshow would have moved past
      // picture 3.
      pause(3000);
      assertTrue("stopped", showing(3));
   }

   @Test
   public void zoomListMovesAndPicksAndResetUndoesTheZoom() {
      startAtPicture1();
      key(RIGHT);
      key(RIGHT);
      // Item 3 is zoom; UP opens its list with zoom in selected at the bar and further entries 25
      // px higher each.
      key(UP);
      // the list stands above the item, 25 pixels a cell
      assertShows("zoom in, selected", image(23), ITEM_X[3] + 12, 295);
      assertShows("zoom out", image(25), ITEM_X[3] + 12, 270);
      assertShows("reset", image(16), ITEM_X[3] + 12, 245);
      key(UP);
      assertShows("UP: zoom out, selected", image(26), ITEM_X[3] + 12, 270);
      key(DOWN);
      assertShows("DOWN: zoom in, selected", image(23), ITEM_X[3] + 12, 295);
      tap(FIRE);
      // Image 24 is zoom in while active, and it returns to image 23 when the zoom ends.
      assertTrue("zooming in", waitFor(() -> icon(3) == image(24), 1000));
      assertTrue(waitFor(() -> icon(3) == image(23), 2000));
      // One UP opens the list again and two more move to reset at y 245.
      for(int step = 0; step < 3; ++step) {
         key(UP);
      }
      // No blink means the action was accepted; a refused action blinks the item's icon red
      // instead.
      assertFalse("reset of a zoomed picture", fireBlinks(3));
      key(KEY_7);
      for(int step = 0; step < 3; ++step) {
         key(UP);
      }
      assertFalse("key 7 zoomed in", fireBlinks(3));
   }

   @Test
   public void zoomAtALimitResetWhenNotZoomedAndRecentreWhenCentredBlink() {
      startAtPicture1();
      key(RIGHT);
      key(RIGHT);
      for(int step = 0; step < 3; ++step) {
         key(UP);
      }
      // Reset is refused, with a blink, when the picture is not zoomed.
      assertTrue("reset when not zoomed", fireBlinks(3));
      key(UP);
      key(UP);
      key(FIRE);
      assertTrue("zoom out", waitFor(() -> icon(3) == image(26), 2000));
      assertTrue("zoom out at its limit", fireBlinks(3));
      // Item 4 is pan; two UPs select its recentre entry, which is refused while the view is
      // already centred.
      key(RIGHT);
      key(UP);
      key(UP);
      assertTrue("recentre when centred", fireBlinks(4));
   }

   @Test
   public void panModeShowsEdgeArrowsAndMovesTheViewToAnEdge() {
      startAtPicture1();
      key(RIGHT);
      key(RIGHT);
      key(RIGHT);
      key(FIRE);
      assertTrue(waitFor(() -> icon(4) == image(21), 1000));
      assertTrue(Arrays.equals(new boolean[]{true, true, true, true}, arrowsSeen(1500)));
      // Holding the key for 1.5 s pans continuously until the view reaches the right edge.
      press(RIGHT_ARROW);
      pause(1500);
      release(RIGHT_ARROW);
      pause(250);
      boolean[] seen = arrowsSeen(1500);
      assertTrue("left arrow", seen[0]);
      assertFalse("no right arrow at the right edge", seen[1]);
      key(FIRE);
      assertTrue("pan mode left", waitFor(() -> icon(4) == image(20), 1000));
      key(UP);
      key(UP);
      // After panning, the view is off centre, so recentre is accepted.
      assertFalse("recentred", fireBlinks(4));
      key(FIRE);
      assertTrue("right arrow again", arrowsSeen(1500)[1]);
   }

   @Test
   public void hashHidesTheBarLeavingAPreviewThatFadesAndBringsItBack() {
      startAtPicture1();
      key(HASH);
      // The bar's place at (104, 305) shows the picture once the bar hides.
      assertTrue("bar gone", waitFor(() -> pixel(104, 305) == picture(1), 2000));
      assertTrue("preview of item 1", waitFor(() -> pixel(13, 306) == image(4), 1000));
      long hidden = System.currentTimeMillis();
      assertTrue("preview fades", waitFor(() -> pixel(13, 306) == picture(1), 10000));
      // The preview must last more than 4 s, in line with the 5 s idle time noted in the assert.
      assertTrue("after 5 s idle", System.currentTimeMillis() - hidden > 4000);
      key(HASH);
      assertTrue("bar back", waitFor(DiamondMIDletTest::barUp, 2000));
   }

   static boolean panelOpen(int left) {
      // The panel is found by its edge colour at y 160, at x 57 for the full panel.
      return pixel(left, 160) == PANEL_EDGE;
   }

   @Test
   public void exitPanelBackClosesItAndTheRightSoftKeyExits() {
      startAtPicture1();
      key(RIGHT_SOFT);
      assertTrue(waitFor(() -> panelOpen(57), 2000));
      assertShows("back, selected", image(38), 81, 159);
      assertShows("exit", image(39), 159, 159);
      key(FIRE);
      assertTrue("back closes it", waitFor(() -> pixel(81, 159) == picture(1), 2000));
      key(RIGHT_SOFT);
      assertTrue(waitFor(() -> panelOpen(57), 2000));
      // A second right soft key moves the selection from back to exit, and a third acts on it.
      key(RIGHT_SOFT);
      assertShows("exit selected", image(40), 159, 159);
      assertTrue(midletRunning());
      key(RIGHT_SOFT);
      assertTrue("exit ends the MIDlet", waitFor(() -> !midletRunning(), 3000));
   }

   @Test
   public void linkOptionEndsTheMIDletAndAsksThePlatformToOpenTheLink() {
      startAtPicture1();
      key(RIGHT_SOFT);
      assertTrue(waitFor(() -> panelOpen(57), 2000));
      assertShows("link", image(44), 120, 159);
      key(RIGHT);
      assertShows("link selected", image(45), 120, 159);
      // Cleared so only a message sent after this FIRE can match.
      messages.clear();
      key(FIRE);
      assertTrue(waitFor(() -> !midletRunning(), 3000));
      // The host reports the platform request as a message whose text ends with the link address.
      assertTrue(waitFor(() -> messages.stream().anyMatch(text -> text.endsWith("http://localhost/diamond")), 3000));
   }

   @Test
   public void damagedLinkResourceLeavesTwoOptions() throws IOException {
      byte[] link;
      // The resource is read whole into memory, assuming available() gives its full length.
      try(InputStream in = getClass().getResourceAsStream("/pku")) {
         link = new byte[in.available()];
         new DataInputStream(in).readFully(link);
      }
      // Changing one byte of the copy makes the MIDlet drop the link option.
      ++link[15];
      File damaged = this.folder.newFolder();
      try(FileOutputStream out = new FileOutputStream(new File(damaged, "pku"))) {
         out.write(link);
      }
      // The altered copy is passed as an extra app class path.
      startAtPicture1(damaged.getPath());
      key(RIGHT_SOFT);
      // With two options, the panel's edge sits at x 70 rather than 57.
      assertTrue("a narrower panel", waitFor(() -> panelOpen(70), 2000));
      assertShows("back, selected", image(38), 94, 159);
      assertShows("exit", image(39), 146, 159);
      assertFalse("no link", waitFor(() -> pixel(120, 159) == image(44), 500));
   }

   @Test
   public void coveredCanvasStopsAndResumesWhenShownAgain() {
      startAtPicture1();
      key(FIRE);
      assertTrue(waitFor(() -> showing(2), 5000));
      Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
      Displayable canvas = display.getCurrent();
      display.setCurrent(new Form("Call"));
      // Setting a Form hides the canvas and calls its hideNotify, which stops the timer.
      assertTrue("covered", waitFor(() -> !showing(2), 2000));
      // Four seconds is more than two picture intervals, so picture 2 still showing afterwards
      // proves the slideshow waited.
      pause(4000);
      display.setCurrent(canvas);
      assertTrue("the slideshow waited", waitFor(() -> showing(2), 2000));
      // The timer started again by showNotify can miss its first task, so it is hidden and shown
      // once more before the final assert.
      if(!waitFor(() -> showing(3), 8000)) {
         // the new timer of showNotify met MicroEmulator's race (see start): shown once more
         display.setCurrent(new Form("Call"));
         pause(300);
         display.setCurrent(canvas);
         assertTrue("and goes on", waitFor(() -> showing(3), 8000));
      }
   }
}
