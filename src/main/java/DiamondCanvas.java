/*
 * Drives a full-screen 240x320 picture viewer. The constructor calls loadResources, which reads a
 * splash, eight encoded pictures and 46 icons from the "/g" resource while painting a progress
 * bar, and then starts a 45 ms timer. Each timer tick requests a repaint, and paint dispatches on
 * screenState: 9 loading, 2 title screens, 3 menu bar, 5 picture transition, 6 zoom redraw, 7
 * panning, 8 exit panel and 4 exit. keyPressed only records a key, and handleKey acts on it at the
 * start of the next paint, so key actions run inside paint. Frames are composed in the off-screen
 * screenImage and, once zoom is used, in the picturePixels and screenPixels arrays. The menu bar
 * lives in its own mutable image, and its icons are chosen through the slotLayout, cellState and
 * iconIndex tables.
 */
import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DiamondCanvas extends Canvas {
   /**
    * Highlighted bar item, 0 to 6. Items map to slotLayout rows by adding 1 from item 2 on,
    * because rows 1 and 2 share item 1's position and only one of them is shown.
    */
   private int currentItem;
   private int previousItem;
   /**
    * Repaint timer, created by showNotify and cleared by hideNotify. Its task checks this field,
    * so a tick that runs after hideNotify does nothing.
    */
   private Timer timer;
   /**
    * Index 0 to 7 into pictureBytes of the picture on screen; previousPictureIndex holds the one
    * being replaced during a transition.
    */
   private int pictureIndex;
   private int previousPictureIndex;
   /**
    * Top-level mode read by paint: 9 loading, 2 title screens, 3 menu bar, 4 exit, 5 picture
    * transition, 6 zoom redraw, 7 panning, 8 exit panel.
    */
   private int screenState;
   /**
    * Graphics of the 240x30 mutable bar image stored in images[35]; drawSlot paints icons into it.
    */
   private Graphics barGraphics;
   /**
    * The 46 decoded icons. Entry 35 is replaced by a mutable copy so that bar icons can be redrawn
    * in place.
    */
   private Image[] images;
   /**
    * Encoded bytes of the eight pictures, decoded into Image objects on demand by drawScene and
    * loadResources.
    */
   private byte[][] pictureBytes;
   /**
    * 1 when stepping to the previous picture, -1 for the next. The transitions use it to mirror
    * their motion.
    */
   private int direction;
   private DiamondMIDlet midlet;
   private boolean barVisible;
   /**
    * Set when the bar must be toggled once the running picture transition ends; drawScene consumes
    * it.
    */
   private boolean switchPending;
   private boolean slideshowOn;
   private Image pictureImage;
   private Image backgroundImage;
   /**
    * State for 16 sparkles, four ints each: remaining delay, remaining life, x, y.
    */
   private int[] spriteData;
   /**
    * Frames spent showing the active slideshow icon before setSlideshow applies the pending
    * switch.
    */
   private int changeTicks;
   /**
    * Frames since the last slideshow picture change; a new change happens when it reaches 40.
    */
   private int slideshowTicks;
   /**
    * Open submenu and index into cellState: 0 transition options, 1 pan options, 2 zoom options, 3
    * none.
    */
   private int menuSelection;
   /**
    * Stage of drawScene: 0 first frame, 1 decode the pictures, 2 run the transition.
    */
   private int phase;
   public static int panelWidth;
   /**
    * Icon image index per icon kind (row) and display state (column). State 0 is plain, 1 selected
    * and 2 active while an item's action runs; column 3 matches column 0 in every row.
    */
   public static final int[][] iconIndex;
   /**
    * Icon kinds offered by each slotLayout row. Rows with several kinds back the submenus kept in
    * cellState.
    */
   public static final int[][] slotCells;
   /**
    * For each submenu, pairs of icon kind and display state in stacking order. Entry 0 is the
    * option that the bar shows for the item.
    */
   private int[][] cellState;
   /**
    * One row per bar position. Column 0 is the icon kind, 1 the display state, 2 whether this row
    * is the one shown (this decides between rows 1 and 2, which share x 38), 4 the x position and
    * 5 the y position inside the bar image.
    */
   public int[][] slotLayout;
   /**
    * Pairs of transition number and icon kind, searched by icon kind when a transition option is
    * chosen.
    */
   public static final int[] optionMap;
   /**
    * One ARGB value repeated for a 3-pixel-wide edge drawn along the moving boundary of the slide
    * and scroll transitions; sized for the longer screen side.
    */
   private int[] edgePixels;
   public Display display;
   /**
    * Repaint handshake: 0 a paint is requested, 2 a paint is running, 1 idle. paint draws only
    * when it finds 0.
    */
   private int paintState;
   /**
    * Timer ticks not yet answered by a repaint. A non-zero count makes paint request another
    * repaint when it finishes.
    */
   private int tickCounter;
   private int frameIndex;
   /**
    * Set by startBlink to flash the active slot, and cleared after blinkFrames frames. The code
    * uses it to signal an action that had nothing to do.
    */
   public boolean blinking;
   public static final int[] blinkColors;
   public static final int blinkFrames;
   public static final int blinkMax;
   /**
    * 25x25 scratch buffer refilled on each blink frame.
    */
   public int[] blinkPixels;
   private boolean transitionDone;
   /**
    * Transition style: 0 wipe, 1 slide, 2 scroll, 3 spiral. Item 5 cycles through them.
    */
   private int transition;
   private int slideStep;
   /**
    * Half-width of the gap between the two halves for each slide step, from 0 to 140 pixels.
    */
   private static final int[] slideOffsets;
   public static final int slideSteps;
   public static final int[] wipeOffsets;
   public static final int wipeSteps;
   /**
    * Position in wipeOffsets; it starts at 1 and is reset to 1.
    */
   private int wipeIndex;
   /**
    * Cells of a 4x4 grid of 60x80 tiles, numbered row by row. The list runs from the outer ring
    * clockwise in to the centre.
    */
   public static final int[] spiralOrder;
   private static final int spiralCount;
   private int spiralIndex;
   public int spiralCell;
   /**
    * Source row offsets for the 11 one-pixel rows of the scroll band. The widening gaps make the
    * band show source rows further and further apart.
    */
   private static final int[] scrollOffsets;
   private int scrollRows;
   private int scrollStep;
   private int scrollLimit;
   private int scrollPos;
   /**
    * Off-screen 240x320 buffer that transitions, zoom passes and snapshots draw into before it is
    * copied to the screen.
    */
   public Image screenImage;
   public Graphics screenGraphics;
   /**
    * State of nextRandom; 0 means it is not yet seeded.
    */
   private static int randomSeed;
   /**
    * Frame counter for the five-frame bar slide in drawMenuAnim.
    */
   private int animTick;
   /**
    * Pending slideshow switch: 0 start, 1 stop, 2 none.
    */
   private int slideshowChange;
   /**
    * Bar animation stage: 4 redraw all icons and then slide in, 0 sliding in, 1 steady, 2 sliding
    * out.
    */
   private int sceneStep;
   /**
    * Top of the bar while it slides. drawBlink uses it to place the flash on the bar.
    */
   private int dropY;
   /**
    * While the bar is hidden, whether the 25x25 preview of the selected icon at (1, 294) is fully
    * shown. It is cleared after 5 idle seconds so the preview fades out.
    */
   private boolean hintVisible;
   /**
    * Counts paints once the idle time passes 5 seconds, and drives the 11-step fade of the
    * preview.
    */
   private int idleSeconds;
   private long lastTickTime;
   private long idleMillis;
   private Image splashImage;
   private int splashProgress;
   private boolean splashActive;
   /**
    * Loading steps completed, capped at 57. paint draws it as a bar that is 185 pixels long when
    * full.
    */
   private int loadProgress;
   /**
    * Eight 240x21 white strips of rising opacity, tiled over the screen to fade the splash and
    * title screens.
    */
   private Image[] fadeImages;
   /**
    * Frame counts for each title screen's three steps (fade in, hold, fade out), read at index
    * screenIndex * 3 + step - 1.
    */
   public static final int[] screenDurations;
   private int screenIndex;
   private Image titleImage;
   /**
    * Title step: 0 load, 1 fade in, 2 hold, 3 fade out, 4 finished.
    */
   public int titleStep;
   public int titleFrame;
   /**
    * Source pixels per screen pixel, times 10000. 10000 shows the picture at 1:1, 1000 magnifies
    * it ten times, and the largest value, 10999, shows the full width.
    */
   private int zoomScale;
   /**
    * Order of the four interlaced zoom passes, each coded as column parity + 2 * row parity.
    */
   private int[] sliceOrder;
   private int zoomStep;
   /**
    * 0 when drawZoom must first switch to pixel drawing; 1 while the passes run.
    */
   private int zoomMode;
   /**
    * The whole 264x352 picture as ARGB, filled when drawing switches to pixel mode.
    */
   public int[] picturePixels;
   /**
    * 240x320 ARGB copy of the screen, filled by the zoom passes and read back by drawSnapshot.
    */
   private int[] screenPixels;
   /**
    * Screen to return to, or the screen that started the current one (3, 5 or 7). It is read after
    * the panel closes, after a zoom and after the bar slides.
    */
   private int previousScreen;
   private int blinkTick;
   /**
    * Picture point at the centre of the screen, in source pixels; 132, 176 is the centre of the
    * 264x352 picture.
    */
   private int viewX;
   private int viewY;
   /**
    * Upper limits for the centre measured in zoomed screen pixels (viewX * 10000 / zoomScale);
    * minViewX and minViewY are the lower ones, half the screen.
    */
   private int maxViewX;
   private int maxViewY;
   /**
    * Pan step in pixels, 1 at rest and up to 6 while a direction key is held.
    */
   private int scrollSpeed;
   private int scrollTick;
   private int cornerY;
   private int cornerY2;
   private int minViewX;
   private int minViewY;
   /**
    * 25x25 ARGB copy of the selected icon with its alpha replaced, shown as the preview while the
    * bar is hidden.
    */
   private int[] cellPixels;
   /**
    * Option under the cursor in the open submenu. It is -1 right after the submenu is opened with
    * the bar visible.
    */
   public int cursorIndex;
   public int previousCursor;
   /**
    * Set when zooming out reaches the fit-to-width limit. It blocks further zoom-out and panning.
    */
   private boolean zoomLimited;
   /**
    * 1 draws from the decoded pictureImage; 0 draws from the pixel arrays after drawZoom has
    * converted the picture.
    */
   private int renderMode;
   /**
    * Selected exit panel button, an index into menuIcons.
    */
   private int menuChoice;
   /**
    * Panel size step, from 0 (closed) to 5 (full size).
    */
   private int panelStep;
   private boolean panelOpening;
   private int[][] menuIcons;
   private int[] panelPixels;
   public int panelX;
   public int panelY;
   /**
    * slotLayout row of the current item, set at the start of each handleKey call.
    */
   private int activeSlot;
   /**
    * Set by the number-key picture change. handleKey ignores every key until drawScene finishes
    * that transition.
    */
   private boolean moveLocked;
   /**
    * A key press that paint has not yet handled.
    */
   private boolean inputPending;
   private int lastKeyCode;
   private int lastAction;
   /**
    * False while a key is held. drawScene, drawZoom and drawCursorBlink repeat the held key's
    * action while it stays false.
    */
   private boolean keyUp;


   /**
    * Builds the menu tables, finds the initially selected item and then loads all resources; this
    * blocks until the splash sequence has finished.
    */
   public DiamondCanvas(Display display, DiamondMIDlet midlet) {
      this.spriteData = new int[64];
      this.menuSelection = 3;
      this.phase = 0;
      // Submenu pairs: menu 0 holds transition kinds 5 to 8, menu 1 pan kinds 4 and 9, and menu 2
      // zoom kinds 10, 11 and 9. The option in pair 0 starts selected.
      this.cellState = new int[][]{{5, 1, 6, 0, 7, 0, 8, 0}, {4, 1, 9, 0}, {10, 1, 11, 3, 9, 3}};
      // Row 1 starts selected (state 1) and shown, so item 1 is the initial selection.
      this.slotLayout = new int[][]{{1, 0, 1, 0, 5, 3, 0}, {2, 1, 1, 0, 38, 3, 0}, {3, 0, 0, 0, 38, 3, 0}, {0, 0, 1, 0, 71, 3, 0}, {10, 0, 1, 0, 111, 3, 0}, {4, 3, 1, 0, 144, 3, 0}, {5, 0, 1, 0, 177, 3, 0}, {12, 0, 1, 0, 210, 3, 0}};
      this.paintState = 1;
      this.blinkPixels = new int[625];
      this.transition = 0;
      this.wipeIndex = 1;
      this.scrollRows = scrollOffsets.length;
      this.slideshowChange = 2;
      this.sceneStep = 4;
      this.hintVisible = true;
      this.screenIndex = 0;
      this.titleStep = 0;
      this.zoomScale = 10000;
      this.sliceOrder = new int[]{0, 2, 1, 3};
      this.zoomMode = 0;
      this.viewX = 132;
      this.viewY = 176;
      // At scale 10000 these give 264 - 121 = 143 and 352 - 161 = 191.
      this.maxViewX = 2640000 / this.zoomScale - 120 - 1;
      this.maxViewY = 3520000 / this.zoomScale - 160 - 1;
      this.scrollSpeed = 1;
      this.minViewX = 120;
      this.minViewY = 160;
      this.cellPixels = new int[625];
      this.renderMode = 1;
      this.menuChoice = 0;
      this.panelOpening = true;
      // Exit panel buttons: three choices when DiamondMIDlet.loaded is set, otherwise two. Each
      // row lists the image index for each button.
      this.menuIcons = DiamondMIDlet.loaded?new int[][]{{38, 39, 44}, {37, 40, 44}, {37, 39, 45}}:new int[][]{{38, 39}, {37, 40}};
      panelWidth = DiamondMIDlet.loaded?125:100;
      int index = 0;

      // Scans for the first row in state 1, and the body turns the next row into an item number.
      // With row 1 selected, index ends at 2 and currentItem becomes 1. If row 0 were selected the
      // body would not run and currentItem would stay 0.
      while(slotLayout[index++][1] != 1) {
         this.currentItem = index - (index > 1?1:0);
      }

      this.setFullScreenMode(true);
      this.barVisible = true;
      this.display = display;
      this.midlet = midlet;
      this.loadResources();
   }

   /**
    * Any error while loading or painting prints the error and ends the application.
    */
   private void logError(Throwable error) {
	   System.out.println(error.toString());
	   DiamondMIDlet.exit();
   }

   public final void startBlink() {
      this.blinking = true;
   }

   /**
    * Fills a 25x25 square with one of four colours, using shade = 3 - |frameIndex % 6 - 3|. Over
    * seven frames this gives shades 0, 1, 2, 3, 2, 1, 0. The square is drawn over the slot on the
    * bar, or over the preview cell when the bar is hidden, and then the blink ends.
    */
   public final void drawBlink(Graphics g, int slot) {
      int shade = blinkMax - Math.abs(this.frameIndex % (blinkMax << 1) - blinkMax);
      int x = this.barVisible?slotLayout[slot][4]:1;
      int y = this.barVisible?this.dropY + 3:294;

      int index;
      for(index = 0; index < 625; ++index) {
         this.blinkPixels[index] = blinkColors[shade];
      }

      g.drawRGB(this.blinkPixels, 0, 25, x, y, 25, 25, true);
      if(++this.frameIndex >= blinkFrames) {
         this.frameIndex = 0;
         this.blinking = false;
      }

   }

   /**
    * Draws a bar item's icon into the bar image from its row's kind and state. For item 1 the flag
    * in column 2 picks row 1 or row 2; the other items map to rows whose flag is set. When the
    * item is the selected one, it also refreshes the preview at alpha 0x80.
    */
   public final void drawSlot(Graphics g, int item) {
      int slot = item > 1?item + 1:item;
      int shown = slot + (slotLayout[slot][2] == 1?0:1);
      g.drawImage(this.images[iconIndex[slotLayout[shown][0]][slotLayout[shown][1]]], slotLayout[shown][4], slotLayout[shown][5], 0);
      if(this.currentItem == item) {
         this.tintCell(this.menuSelection, Integer.MIN_VALUE);
      }

   }

   public final void setClip(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
      g.clipRect(x, y, width, height);
   }

   /**
    * Runs one frame of a picture change. The first call only redraws the bar, the second decodes
    * the old and new pictures, and each later call advances the chosen transition in the
    * off-screen buffer and copies it to the screen.
    */
   public final void drawScene(Graphics g, Graphics buffer) {
      switch(this.phase) {
      case 0:
         this.phase = 1;
         // With the bar hidden, the first frame draws nothing and the next frame starts decoding.
         if(this.barVisible) {
            g.drawImage(this.images[35], 0, 290, 0);
            return;
         }
         break;
      case 1:
         this.renderMode = 1;
         // The outgoing picture is the current pictureImage when one is held. In pixel mode
         // drawZoom has released it, so it is decoded again from its bytes.
         this.backgroundImage = this.pictureImage == null?Image.createImage(this.pictureBytes[this.previousPictureIndex], 0, this.pictureBytes[this.previousPictureIndex].length):this.pictureImage;
         // The field is cleared and a collection is requested before the next decode; the outgoing
         // picture is still reachable through backgroundImage.
         this.pictureImage = null;
         System.gc();
         this.pictureImage = Image.createImage(this.pictureBytes[this.pictureIndex], 0, this.pictureBytes[this.pictureIndex].length);
         // Falls through so the first transition frame is drawn in the same paint.
         this.phase = 2;
      case 2:
         switch(this.transition) {
         case 0:
            this.drawWipe(buffer);
            break;
         case 1:
            this.drawSlide(buffer);
            break;
         case 2:
            this.drawScroll(buffer, 8, 1);
            break;
         case 3:
            this.drawSpiral(buffer);
         }

         // Transitions leave a narrow clip on the buffer; this resets it before the next frame.
         this.setClip(buffer, 0, 0, 240, 320);
         g.drawImage(this.screenImage, 0, 0, 0);
         this.drawFrame(g);
         if(this.barVisible) {
            g.drawImage(this.images[35], 0, 290, 0);
         }

         // Done: the view returns to the picture centre at 1:1, and the menu bar goes to its
         // steady stage.
         if(this.transitionDone) {
            this.moveLocked = false;
            this.backgroundImage = null;
            this.viewX = 132;
            this.viewY = 176;
            this.transitionDone = false;
            this.phase = 0;
            this.sceneStep = 1;
            this.zoomScale = 10000;
            this.screenState = 3;
            // A bar toggle requested during the transition is applied now. keyUp is set so the key
            // that requested it is not repeated below.
            if(this.switchPending) {
               this.toggleBar(buffer);
               this.switchPending = false;
               this.keyUp = true;
            }

            // A key still held chains the next change at once: FIRE, or the number key that
            // started this direction (1 for previous, 3 for next).
            if(!this.keyUp && (this.lastAction == FIRE || this.lastKeyCode == KEY_NUM1 && this.direction == 1 || this.lastKeyCode == KEY_NUM3 && this.direction == -1)) {
               this.handleKey(this.lastKeyCode, this.lastAction, buffer);
               return;
            }

            // Items 0 and 2 showed their active icon during the change; this returns them to
            // selected.
            if(this.currentItem == 2 || this.currentItem == 0) {
               this.slotLayout[this.activeSlot][1] = 1;
               this.drawSlot(this.barGraphics, this.currentItem);
            }
         }
      default:
      }
   }

   /**
    * Split transition over 8 frames. For the previous picture (direction 1), the new picture grows
    * in strips from both edges while the old one shows through a central gap of half-width 120,
    * 100, ... 0. For the next picture, the old picture is drawn in strips that part from the
    * centre, with half-width 7 up to 140. The ninth call only ends the transition.
    */
   public final void drawSlide(Graphics g) {
      int offsetIndex;
      int offset;
      if(++this.slideStep < slideSteps) {
         offsetIndex = (this.direction == 1?slideOffsets.length - 1:0) - this.direction * this.slideStep;
         offset = slideOffsets[offsetIndex];
         this.setClip(g, 0, 0, 240, 320);
         if(this.direction == 1) {
            g.drawImage(this.backgroundImage, -this.viewX + 120, -this.viewY + 160, 0);
            this.setClip(g, 0, 0, 120 - offset, 320);
            g.drawImage(this.pictureImage, -12, -16, 0);
            this.setClip(g, 120 + offset, 0, 120 - offset, 320);
            g.drawImage(this.pictureImage, -12, -16, 0);
         } else {
            g.drawImage(this.pictureImage, -12, -16, 0);
            this.setClip(g, 0, 0, 120 - offset, 320);
            g.drawImage(this.backgroundImage, -this.viewX + 120, -this.viewY + 160, 0);
            this.setClip(g, 120 + offset, 0, 120 - offset, 320);
            g.drawImage(this.backgroundImage, -this.viewX + 120, -this.viewY + 160, 0);
         }

         // Edge strips mark the gap on every frame but the last. With offset 55, for example, the
         // left strip is drawn at x 65 and the right one at x 172, ending where the right picture
         // strip starts at 175.
         if(this.slideStep < slideSteps - 1) {
            int edge = 120 - offset;
            g.setClip(0, 0, 240, 320);
            g.drawRGB(this.edgePixels, 0, 3, Math.max(0, edge), 0, 3, 320, true);
            g.drawRGB(this.edgePixels, 0, 3, Math.min(240, 117 + offset), 0, 3, 320, true);
            return;
         }
      } else {
         this.slideStep = 0;
         this.transitionDone = true;
      }

   }

   /**
    * Push transition: the old picture moves by wipeOffsets[i] pixels and the new one follows 240
    * pixels behind it, so at offset 240 the new picture sits at its normal -12 position. The
    * offsets run past 240 to 255 and back to 240, giving a small overshoot before the eleventh and
    * last frame lands exactly.
    */
   public final void drawWipe(Graphics g) {
      int offset = this.direction * wipeOffsets[this.wipeIndex];
      // The black fill covers what neither picture reaches, such as the gap during the overshoot.
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(this.backgroundImage, offset - this.viewX + 120, -this.viewY + 160, 0);
      g.drawImage(this.pictureImage, offset - this.direction * 240 - 132 + 120, -16, 0);
      if(++this.wipeIndex >= wipeSteps) {
         this.wipeIndex = 1;
         this.transitionDone = true;
      }

   }

   /**
    * Reveals the new picture one 60x80 tile per frame in spiralOrder: outer ring first for the
    * next picture, centre first for the previous one. Cell 7, for example, is drawn at x 180, y
    * 80. The call after the sixteenth tile ends the transition.
    */
   public final void drawSpiral(Graphics g) {
      if(this.spiralIndex < spiralCount) {
         this.spiralCell = this.direction == 1?spiralOrder[spiralCount - this.spiralIndex++ - 1]:spiralOrder[this.spiralIndex++];
         this.setClip(g, this.spiralCell % 4 * 60, this.spiralCell / 4 * 80, 60, 80);
         g.drawImage(this.pictureImage, -12, -16, 0);
      } else {
         this.transitionDone = true;
         this.spiralCell = 0;
         this.spiralIndex = 0;
      }

   }

   /**
    * Vertical wipe with an 11-row band that moves speed pixels a frame. For the next picture
    * (direction -1) the band moves down from y 0 and the new picture fills everything above it.
    * For the previous picture the band moves up from 352 - speed and the new picture fills
    * everything below it. With speed 8 and scrollStep 10 before the call, the band sits at y 80
    * going down, or at 352 - 88 = 264 going up.
    */
   public final void drawScroll(Graphics g, int speed, int vertical) {
      this.scrollLimit = vertical == 0?264:352;
      this.scrollPos = this.direction == -1?this.scrollStep++ * speed:this.scrollLimit - ++this.scrollStep * speed;
      // Continues while the band can still be on or just past the screen: down to y 352, or up to
      // -2 * speed.
      if(this.scrollPos <= this.scrollLimit && this.direction == -1 || this.scrollPos >= -2 * speed && this.direction == 1) {
         // The band shows the new picture while moving down and the old one while moving up.
         Image source = this.direction == -1?this.pictureImage:this.backgroundImage;

         int row;
         for(row = 0; row < this.scrollRows; ++row) {
            this.setClip(g, 0, this.scrollPos + row, 264, 1);
            g.drawImage(source, -this.viewX + 120, -scrollOffsets[row] - this.viewY + 160, 0);
         }

         switch(this.direction) {
         case -1:
            this.setClip(g, 0, 0, 264, this.scrollPos);
            break;
         case 1:
            this.setClip(g, 0, this.scrollPos + this.scrollRows, 264, 352 + this.scrollPos);
         }

         g.drawImage(this.pictureImage, -12, -16, 0);
         g.setClip(0, 0, 240, 320);
         // Edge strip under the band, clamped to rows 0 to 317 so its 3 rows stay on the screen.
         row = this.scrollPos + this.scrollRows - 1;
         g.drawRGB(this.edgePixels, 0, 240, 0, row < 0?0:(row > 317?317:row), 240, 3, true);
      } else {
         this.transitionDone = true;
         this.scrollStep = 0;
      }
   }

   /**
    * Starts the 45 ms tick when none is running. Each tick restarts a one-second backlight flash,
    * so the backlight stays on. It requests a repaint only when paint is idle; otherwise
    * tickCounter keeps the tick and paint requests the repaint itself when it ends, so ticks
    * during a slow paint collapse into one follow-up repaint.
    */
   public final void showNotify() {
      if(this.timer == null) {
         this.timer = new Timer();
         this.timer.schedule(new TimerTask() {
            public final void run() {
               if(DiamondCanvas.this.timer != null) {
                  DiamondCanvas.this.display.flashBacklight(0);
                  DiamondCanvas.this.display.flashBacklight(1000);
                  ++DiamondCanvas.this.tickCounter;
                  if(DiamondCanvas.this.paintState == 1) {
                     DiamondCanvas.this.tickCounter = 0;
                     DiamondCanvas.this.paintState = 0;
                     DiamondCanvas.this.repaint(0, 0, 240, 320);
                  }

               }
            }
         }, 1L, 45L);
      }

      // Any key counts as released once the canvas is shown, so a held-key repeat does not resume.
      this.keyUp = true;
   }

   public final void hideNotify() {
      if(this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }

   }

   /**
    * Draws one frame when a repaint was requested. It handles the pending key first, restores the
    * preview corner, runs the handler for screenState, and then overlays the idle hint, the
    * preview and any blink. During loading it draws the splash, a two-line progress bar
    * loadProgress * 185 / 57 pixels wide (64 after 20 steps) and the current fade level.
    */
   public final synchronized void paint(Graphics g) {
      try {
         // A call without a request returns at once. State 2 keeps pumpProgress and the timer from
         // requesting another paint in the meantime.
         if(this.paintState != 0) {
            return;
         }

         this.paintState = 2;
         this.setClip(g, 0, 0, 240, 320);
         if(this.screenState != 9) {
            if(this.inputPending) {
               this.handleKey(this.lastKeyCode, this.lastAction, g);
            }

            if(!this.barVisible && this.hintVisible) {
               if(this.renderMode == 0) {
                  // Offset 70561 = 294 * 240 + 1 starts the copy at pixel (1, 294), restoring the
                  // area under the preview before it is redrawn.
                  g.drawRGB(this.screenPixels, 70561, 240, 1, 294, 25, 25, true);
               } else {
                  this.setClip(g, 1, 294, 25, 25);
                  g.drawImage(this.screenImage, 0, 0, 0);
                  this.setClip(g, 0, 0, 240, 320);
               }
            }

            switch(this.screenState) {
            case 0:
            case 1:
            default:
               break;
            case 2:
               this.drawScreenTransition(g);
               break;
            case 3:
               this.drawMenuAnim(g);
               break;
            case 4:
               // Exit: stops the timer and ends the application.
               this.hideNotify();
               DiamondMIDlet.exit();
               return;
            case 5:
               this.drawScene(g, this.screenGraphics);
               break;
            case 6:
               this.drawZoom(g, this.zoomScale);
               break;
            case 7:
               this.drawCursorBlink(g);
               break;
            case 8:
               this.drawPanelSlide(g);
               this.setClip(g, 0, 0, 240, 320);
            }

            this.drawIdleHint(g);
            // The preview stays on screen while the hint is shown and during its 11-frame fade.
            if(!this.barVisible && (this.hintVisible || this.idleSeconds <= 10)) {
               this.drawCellPreview(g);
            }

            if(this.blinking) {
               this.drawBlink(g, this.activeSlot);
            }
         } else if(this.splashImage != null) {
            g.drawImage(this.splashImage, 0, 0, 0);
            g.setColor(16777062);
            g.fillRect(28, 209, this.loadProgress * 185 / 57, 1);
            g.setColor(16763904);
            g.fillRect(28, 210, this.loadProgress * 185 / 57, 1);
            if(this.splashActive) {
               this.drawFadeBand(g, this.splashProgress);
            }
         }

         // Ends the frame; ticks that arrived meanwhile trigger one more repaint.
         this.inputPending = false;
         this.paintState = 1;
         if(this.tickCounter > 0) {
            this.tickCounter = 0;
            this.paintState = 0;
            this.repaint(0, 0, 240, 320);
         }
		}
      catch (Throwable error) {
      logError(error);
      }

   }

   // Simple multiplicative pseudo-random generator seeded from the clock.
   public static final int nextRandom() {
      // A zero seed would stay zero under multiplication, so the clock is read until it gives a
      // non-zero value.
      if(randomSeed == 0) {
         do {
            randomSeed = (int)System.currentTimeMillis();
         } while(randomSeed == 0);
      }

      // The remainder keeps the seed's size below 2796203, so later products with 125 stay inside
      // int range. abs makes the result safe to use with %.
      randomSeed = randomSeed * 125 % 2796203;
      return Math.abs(randomSeed);
   }

   /**
    * Animates count sparkles in the given rectangle, four ints per sparkle. Each call lowers the
    * delay; once it is below zero, each call lowers the life and draws a cross sized by life / 2.
    * Lives 15 to 12, 3 and 2 draw a 3-pixel cross; 11, 10, 5 and 4 a 5-pixel cross; 9 to 6 a
    * 7-pixel cross with a filled centre; 1 and 0 draw nothing.
    */
   public static final void drawSparkles(Graphics g, int[] particles, int count, int x, int y, int width, int height, int minDelay, int delayRange) {
      for(int index = 0; index < count; ++index) {
         int base = index << 2;
         if(--particles[base] < 0) {
            particles[base + 1] = particles[base + 1] - 1;
            // When the life passes zero the sparkle gets a delay from minDelay to minDelay +
            // delayRange - 1, a life of 16 and a random position. A new all-zero array therefore
            // respawns every sparkle on the first call.
            if(particles[base + 1] < 0) {
               particles[base] = nextRandom() % delayRange + minDelay;
               particles[base + 1] = 16;
               particles[base + 2] = nextRandom() % width + x;
               particles[base + 3] = nextRandom() % height + y;
            } else {
               int px = particles[base + 2];
               int py = particles[base + 3];
               g.setColor(16777215);
               switch(particles[base + 1] >> 1) {
               case 1:
               case 6:
               case 7:
                  g.drawLine(px, py + 1, px + 2, py + 1);
                  g.drawLine(px + 1, py, px + 1, py + 2);
                  break;
               case 2:
               case 5:
                  g.drawLine(px - 1, py + 1, px + 3, py + 1);
                  g.drawLine(px + 1, py - 1, px + 1, py + 3);
                  break;
               case 3:
               case 4:
                  g.drawLine(px - 2, py + 1, px + 4, py + 1);
                  g.drawLine(px + 1, py - 2, px + 1, py + 4);
                  g.fillRect(px, py, 3, 3);
               }
            }
         }
      }

   }

   /**
    * Draws the screen border and corner images. When hintVisible is set, the bottom-left corner is
    * left open for the preview cell: the left line stops at y 293 and the bottom line starts at x
    * 26.
    */
   public final void drawFrame(Graphics g) {
      g.setColor(0);
      int bottom = this.hintVisible?294:320;
      int left = this.hintVisible?26:0;
      g.drawLine(1, 10, 1, bottom - 1);
      g.drawLine(238, 0, 238, 320);
      g.drawLine(2, 1, 238, 1);
      g.drawLine(left, 318, 240, 318);
      g.setColor(12042239);
      g.drawRect(0, 0, 239, 319);
      g.drawImage(this.images[31], 1, 1, 0);
      g.drawImage(this.images[34], 1, 1, 0);
      g.drawImage(this.images[32], 229, 1, 0);
      g.drawImage(this.images[34], 238, 1, 0);
      if(!this.hintVisible) {
         g.drawImage(this.images[31], 1, 318, 0);
         g.drawImage(this.images[33], 1, 309, 0);
      }

      g.drawImage(this.images[32], 229, 318, 0);
      g.drawImage(this.images[33], 238, 309, 0);
   }

   /**
    * Swaps which of rows 1 and 2 is shown for item 1. Change 0 (start) selects row 2 and shows it;
    * change 1 (stop) selects row 1 and shows it. Either way the pending switch is cleared.
    */
   public final void setSlideshow(int change) {
      switch(change) {
      case 0:
         this.slotLayout[2][1] = 1;
         this.slotLayout[2][2] = 1;
         this.slotLayout[1][2] = 0;
         break;
      case 1:
         this.slotLayout[1][1] = 1;
         this.slotLayout[2][2] = 0;
         this.slotLayout[1][2] = 1;
      }

      this.slideshowChange = 2;
      this.changeTicks = 0;
   }

   /**
    * Menu frame: redraws the picture and the frame, then runs the bar stage. Sliding in moves the
    * bar top through 314, 308, 302, 296 and 290, and sliding out through 296 to 320. In the steady
    * stage it applies a pending slideshow switch and advances a running slideshow every 40 frames.
    */
   public final void drawMenuAnim(Graphics g) {
      g.drawImage(this.screenImage, 0, 0, 0);
      this.drawFrame(g);
      switch(this.sceneStep) {
      case 4:
         // The initial stage paints all seven items into the bar image once, then falls through
         // into sliding in.
         for(int item = 0; item < 7; ++item) {
            this.drawSlot(this.barGraphics, item);
         }

         this.sceneStep = 0;
      case 0:
         this.dropY = 320 - 30 * ++this.animTick / 5;
         g.drawImage(this.images[35], 0, this.dropY, 0);
         if(this.animTick >= 5) {
            this.animTick = 0;
            // If the bar was toggled from pan mode, panning resumes once the slide finishes.
            if(this.previousScreen == 7) {
               this.updateViewBounds();
               this.screenState = 7;
               this.previousScreen = 0;
            }

            // Row 7 is item 6, the bar toggle, which was shown active while the bar moved.
            this.slotLayout[7][1] = this.currentItem == 6?1:0;
            this.drawSlot(this.barGraphics, 6);
            this.sceneStep = 1;
         }
         break;
      case 1:
         if(this.barVisible) {
            g.drawImage(this.images[35], 0, 290, 0);
            if(this.menuSelection != 3) {
               this.drawSlotIcons(g, this.menuSelection);
            }
         }

         if(this.slideshowChange != 2) {
            int slideshowSlot = this.slideshowChange == 0?1:2;
            // Shows the slideshow icon active for four frames, then applies the switch on the
            // fifth.
            if(this.changeTicks++ >= 4) {
               this.slideshowOn = this.slideshowChange == 0;
               this.setSlideshow(this.slideshowChange);
            } else {
               this.slotLayout[slideshowSlot][1] = 2;
            }

            this.drawSlot(this.barGraphics, this.currentItem);
         } else if(this.slideshowOn && ++this.slideshowTicks >= 40) {
            this.previousPictureIndex = this.pictureIndex;
            this.screenState = 5;
            // Next picture, wrapping from 7 to 0.
            this.pictureIndex = ++this.pictureIndex % 8;
            this.direction = -1;
            this.slideshowTicks = 0;
         }
         break;
      case 2:
         this.slotLayout[7][1] = 2;
         this.drawSlot(this.barGraphics, 6);
         this.dropY = 320 - 30 * (5 - ++this.animTick) / 5;
         g.drawImage(this.images[35], 0, this.dropY, 0);
         if(this.animTick >= 5) {
            this.slotLayout[7][1] = this.currentItem == 6?1:0;
            this.tintCell(this.menuSelection, Integer.MIN_VALUE);
            this.animTick = 0;
            if(this.previousScreen == 7) {
               this.updateViewBounds();
               this.screenState = 7;
               this.previousScreen = 0;
            }

            this.sceneStep = 1;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Enters the menu with the bar redrawn from scratch.
    */
   public final void resetMenu() {
      this.zoomScale = 10000;
      this.sceneStep = 4;
      this.screenState = 3;
      this.animTick = 0;
   }

   public final void updateIdle(long now) {
      this.idleMillis += now - this.lastTickTime;
      this.lastTickTime = now;
   }

   /**
    * Restarts the idle timing. The hint is marked shown only while the bar is hidden.
    */
   public final void resetIdle() {
      this.idleMillis = 0L;
      this.idleSeconds = 0;
      this.hintVisible = !this.barVisible;
      this.lastTickTime = System.currentTimeMillis();
   }

   /**
    * Tracks idleness while the bar is hidden. After 5 s with no key, the hint flag drops and each
    * later paint writes alpha (8 * (10 - n) / 10) << 28 for n = 0, 1, ... 10. n = 0 gives
    * 0x80000000, n = 5 gives 0x40000000 and n = 10 gives 0, after which paint stops drawing the
    * preview.
    */
   public final void drawIdleHint(Graphics g) {
      if(this.inputPending || !this.keyUp) {
         // A pending or held key restarts the idle timing. The half-opaque preview is restored
         // only when the key is already up or the hint was hidden.
         if(this.keyUp || !this.hintVisible) {
            if(!this.barVisible) {
               this.tintCell(this.menuSelection, Integer.MIN_VALUE);
            }
         }

         this.resetIdle();
      }

      if(!this.barVisible) {
         this.updateIdle(System.currentTimeMillis());
         if(this.idleMillis > 5000L) {
            this.hintVisible = false;
            if(this.idleSeconds <= 10) {
               this.tintCell(this.menuSelection, 8 * (10 - this.idleSeconds++) / 10 << 28);
            }
         }
      }

   }

   /**
    * Reads the "/g" resource as consecutive records, each a 16-bit length followed by that many
    * bytes: the splash, eight pictures, then 46 icons. It fades the splash in from white, calls
    * pumpProgress after each step so the bar grows, builds the buffers and the bar image, fades
    * back to white, and hands over to the title screens with the timer running. It paints through
    * repaint and serviceRepaints, and any read or decode error ends the application.
    */
   public final void loadResources() {
      // State 9 makes paint draw the splash instead of the normal screens.
      this.screenState = 9;
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/g"));

      try {
    	  byte[] splashBytes = new byte[stream.readShort()];
          stream.readFully(splashBytes);
          this.splashImage = Image.createImage(splashBytes, 0, splashBytes.length);
          this.buildFadeImages();
          this.display.setCurrent(this);
          this.splashActive = true;
          this.splashProgress = 8;

          // Levels 7 down to 1: an opaque white overlay that thins each frame.
          while(this.splashProgress-- > 1) {
             Thread.sleep(55L);
             // Marks a request so that paint does not return at once.
             this.paintState = 0;
             this.repaint(0, 0, 240, 320);
             this.serviceRepaints();
             Thread.yield();
          }

          this.splashActive = false;
          this.pumpProgress();
          this.screenGraphics = (this.screenImage = Image.createImage(240, 320)).getGraphics();
          this.picturePixels = new int[92928];
          this.screenPixels = new int[76800];
          this.pumpProgress();
          this.panelPixels = new int[panelWidth * 50];

          // Fills every panel pixel with one ARGB value.
          for(int index = panelWidth * 50; --index >= 0;) {
             this.panelPixels[index] = -1726934665;
          }

          this.pumpProgress();
          // Long enough for a vertical strip 320 rows tall or a horizontal one 240 columns wide,
          // each 3 pixels across.
          int maxSide = Math.max(240, 320);
          this.edgePixels = new int[3 * maxSide];

          for(int pixel = 0; pixel < 3 * maxSide; ++pixel) {
             this.edgePixels[pixel] = 1998725666;
          }

          this.pictureBytes = new byte[8][];

          for(int picture = 0; picture < 8; ++picture) {
             this.pictureBytes[picture] = new byte[stream.readShort()];
             stream.readFully(this.pictureBytes[picture]);
             this.pumpProgress();
          }

          // Picture 0 is decoded for the first screen.
          this.pictureImage = Image.createImage(this.pictureBytes[this.pictureIndex], 0, this.pictureBytes[this.pictureIndex].length);
          this.images = new Image[46];

          for(int imageIndex = 0; imageIndex < 46; ++imageIndex) {
             byte[] imageBytes = new byte[stream.readShort()];
             stream.readFully(imageBytes);
             this.images[imageIndex] = Image.createImage(imageBytes, 0, imageBytes.length);
             this.pumpProgress();
          }

          // Copies the bar icon into a mutable 240x30 image so drawSlot can paint icons onto it;
          // later code draws images[35] as the bar.
          Image barImage = Image.createImage(240, 30);
          this.barGraphics = barImage.getGraphics();
          this.barGraphics.drawImage(this.images[35], 0, 0, 0);
          this.images[35] = barImage;
          this.pumpProgress();
          stream.close();
          // Pre-renders the first picture, centred, into the screen buffer for the menu.
          this.screenGraphics.drawImage(this.pictureImage, -this.viewX + 120, -this.viewY + 160, 0);
          this.pumpProgress();
          this.splashActive = true;

          this.splashProgress = 0;
          // Levels 1 to 7: the splash fades to white before the title screens.
          while(this.splashProgress++ < 7) {
             Thread.sleep(55L);
             this.paintState = 0;
             this.repaint(0, 0, 240, 320);
             this.serviceRepaints();
             Thread.yield();
          }

          this.splashActive = false;
          this.splashImage = null;
        this.screenState = 2;
        this.showNotify();
      }
	  catch (Throwable error) {
        logError(error);
      }
   }

   /**
    * Counts one loading step, capped at 57, and paints it at once unless a paint is already
    * running.
    */
   public final void pumpProgress() {
      this.loadProgress += this.loadProgress < 57?1:0;
      if(this.paintState != 2) {
         this.paintState = 0;
         this.repaint(0, 0, 240, 320);
         this.serviceRepaints();
      }

   }

   /**
    * Builds eight 240x21 white strips. Level n gets the 4-bit alpha n * 15 / 7 copied into both
    * nibbles of the alpha byte, so level 0 is clear, level 3 gives 0x66 and level 7 is opaque
    * 0xFF.
    */
   private void buildFadeImages() {
      int[] pixels = new int[5040];
      this.fadeImages = new Image[8];

      for(int level = 0; level < 8; ++level) {
         int alpha = level * 15 / 7;

         for(int pixel = 0; pixel < pixels.length; ++pixel) {
            pixels[pixel] = alpha << 28 | alpha << 24 | 16777215;
         }

         this.fadeImages[level] = Image.createRGBImage(pixels, 240, 21, true);
      }

   }

   /**
    * Tiles the strip for the level down the screen at y 0, 21, ... 336. The test runs after each
    * draw, so 17 tiles are drawn and the last one extends below the 320 rows.
    */
   private void drawFadeBand(Graphics g, int level) {
      int band = 0;

      do {
         g.drawImage(this.fadeImages[level], 0, band * 21, 0);
      } while(band++ * 21 < 320);

   }

   /**
    * Draws one title frame: a white background, the centred image and, during the fade steps, a
    * white overlay. A step lasts duration + 1 frames because the counter is compared before it
    * increments. Fade in uses levels from duration down to 0 and fade out from 0 up to duration;
    * these stay inside the eight fade images because every fade step in screenDurations is 7.
    */
   private final void drawTitleScreen(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, 240, 320);
      if(this.titleImage != null) {
         g.drawImage(this.titleImage, 240 - this.titleImage.getWidth() >> 1, 320 - this.titleImage.getHeight() >> 1, 0);
      }

      // Screen 0, step 2 reads index 1 (15 frames); screen 1, step 2 reads index 4 (75 frames).
      int duration = screenDurations[this.screenIndex * 3 + this.titleStep - 1];
      if(this.titleStep == 1 || this.titleStep == 3) {
         int level = this.titleStep == 3?this.titleFrame:duration - this.titleFrame;
         this.drawFadeBand(g, level);
      }

      if(this.titleFrame++ >= duration) {
         this.titleStep = this.titleStep == 1?2:(this.titleStep == 3?4:3);
         this.titleFrame = 0;
      }

   }

   /**
    * Runs the title sequence. Step 0 loads the image for screenIndex from "/s", skipping the
    * earlier length-prefixed records; steps 1 to 3 fade in, hold and fade out. Step 4 moves from
    * screen 0 to screen 1, or after screen 1 or 2 frees the fade images and enters the menu.
    */
   public final void drawScreenTransition(Graphics g) {
      DataInputStream stream;
      switch(this.titleStep) {
      case 0:
    	  stream = new DataInputStream(this.getClass().getResourceAsStream("/s"));

    	  try {
    	        for(int skipped = 0; skipped < this.screenIndex; ++skipped) {
    	           stream.skip(stream.readShort());
    	        }

    	        byte[] titleBytes = new byte[stream.readShort()];
    	        stream.readFully(titleBytes);
    	        stream.close();
    	        this.titleImage = Image.createImage(titleBytes, 0, titleBytes.length);
    	     } catch (Exception error) {
    	        logError(error);
    	     }

    	     // Falls through so the first fade frame is drawn now.
    	     this.titleStep = 1;
      case 1:
      case 2:
      case 3:
         this.drawTitleScreen(g);
         if(this.screenIndex == 1 && this.titleStep == 2) {
            // Sparkles appear only during the hold step of screen 1.
            drawSparkles(g, this.spriteData, 16, 0, 0, 240, 320, 1, 15);
         }
         break;
      case 4:
         this.titleImage = null;
         this.titleStep = 0;
         switch(this.screenIndex) {
         case 0:
            this.screenIndex = 1;
            break;
         case 1:
         case 2:
            this.fadeImages = null;
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            this.screenIndex = 0;
            this.resetMenu();
         }
      }

      // A key press jumps to step 4 of screen 1, which goes straight to the menu on the next
      // frame.
      if(this.inputPending) {
         this.screenIndex = 1;
         this.titleStep = 4;
      }

   }

   // Scales the picture into the screen buffer in four interlaced passes.
   public final void drawZoom(Graphics g, int scale) {
      int rowStart;
      int rowOffset;
      int left;
      int step;
      // Mode 0 switches drawing to the pixel arrays; mode 1 runs one pass per call and, after the
      // fourth pass, decides where to go next.
      switch(this.zoomMode) {
      case 0:
         // Copies the full picture and the current screen window into the arrays and drops the
         // Image objects. From here renderMode 0 makes drawSnapshot read screenPixels.
         if(this.renderMode != 0) {
            this.backgroundImage = null;
            this.pictureImage.getRGB(this.picturePixels, 0, 264, 0, 0, 264, 352);
            this.pictureImage.getRGB(this.screenPixels, 0, 240, this.viewX - this.minViewX, this.viewY - this.minViewY, 240, 320);
            this.pictureImage = null;
            this.renderMode = 0;
         }

         this.zoomMode = 1;
      case 1:
         if(this.zoomStep < 4) {
            // The passes cover even columns of even rows, even columns of odd rows, odd columns of
            // even rows, then odd of odd (slices 0, 2, 1, 3), so a coarse image appears after the
            // first frame.
            int slice = this.sliceOrder[this.zoomStep++ % 4];
            int columnStart = slice % 2;
            rowStart = slice / 2;
            // Top-left source pixel of the window. At scale 10000 and centre 132, 176 it is 12,
            // 16; at scale 5000 the left edge is 132 - 60 = 72.
            left = this.viewX - (240 * scale / 10000 >> 1);
            int top = this.viewY - (320 * scale / 10000 >> 1);

            try {
               // Source step per screen column in 8.8 fixed point: 256 at 1:1 and 128 at scale
               // 5000, where column 100 reads source x left + 50.
               step = (scale << 8) / 10000;

               for(int row = rowStart; row < 320; row += 2) {
                  rowOffset = (top + scale * row / 10000) * 264;
                  int target = row * 240;

                  for(int column = columnStart; column < 240; column += 2) {
                     // OR with 0xFF000000 makes every copied pixel opaque.
                     this.screenPixels[target + column] = this.picturePixels[left + (step * column >> 8) + rowOffset] | -16777216;
                  }
               }
            } catch (Exception ignored) {
               ;
            }

            // Copies screenPixels into screenImage, with the frame, and shows it.
            this.drawSnapshot(this.screenGraphics, 0, 240, 0, 0, 240, 320);
            g.drawImage(this.screenImage, 0, 0, 0);
            if(this.barVisible) {
               g.drawImage(this.images[35], 0, 290, 0);
            }

            return;
         }

         // After the fourth pass, a held FIRE on the zoom item repeats the zoom. In pan mode the
         // passes restart, so panning keeps redrawing.
         if(this.screenState == 7 || this.zoomStep >= 4) {
            if(!this.keyUp && this.lastAction == FIRE && this.currentItem == 3 && !this.moveLocked) {
               this.zoomStep = 0;
               this.handleKey(this.lastKeyCode, this.lastAction, g);
               return;
            }

            if(this.screenState != 7) {
               // A zoom started by a picture or slideshow change continues to the transition, or
               // returns to the menu after an unlocked slideshow press. changeTicks is set to 4 so
               // the slideshow switch applies on the first steady frame, and the zoom is reset.
               if(this.previousScreen == 5) {
                  this.screenState = this.currentItem != 1 || this.moveLocked?5:3;
                  this.changeTicks = 4;
                  this.previousScreen = 3;
                  this.sceneStep = 1;
                  this.resetZoomState();
               } else {
                  this.screenState = 3;
               }

               this.zoomMode = 0;
            }

            this.zoomStep = 0;
            // Returns the zoom item from active to selected.
            if(this.currentItem == 3) {
               this.slotLayout[this.activeSlot][1] = 1;
               this.drawSlot(this.barGraphics, this.currentItem);
            }
         }
      default:
      }
   }

   /**
    * Returns to 1:1 with the picture centred.
    */
   public final void resetZoomState() {
      this.zoomLimited = false;
      this.zoomMode = 0;
      this.zoomScale = 10000;
      this.viewX = 132;
      this.viewY = 176;
      this.clampView();
   }

   /**
    * Shows or hides the bar. In the steady menu it starts the slide (out if visible, in if hidden)
    * and closes an open submenu. During a picture change it defers the toggle. In pan mode it
    * erases the arrows, leaves panning and sets previousScreen to 7 so drawMenuAnim returns to
    * panning after the slide.
    */
   public final void toggleBar(Graphics g) {
      switch(this.screenState) {
      case 3:
         if(this.sceneStep == 1) {
            this.sceneStep = this.barVisible?2:0;
            this.barVisible = !this.barVisible;
            this.hintVisible = false;
            if(this.menuSelection != 3) {
               // Offset 482 = 2 * 240 + 2 is pixel (2, 2), the start of the 236x288 area above the
               // bar that the submenu covered.
               this.drawSnapshot(g, 482, 240, 2, 2, 236, 288);
               this.clearSlot(this.cursorIndex);
            }
         }
         break;
      case 5:
         this.switchPending = true;
         break;
      case 7:
         this.drawCorners(g);
         this.blinkTick = 10;
         this.switchPending = false;
         this.previousScreen = 7;
         this.screenState = 3;
         this.sceneStep = this.barVisible?2:0;
         this.barVisible = !this.barVisible;
         break;
      default:
         break;
      }

      // With the bar hidden, this restarts the idle fade and refreshes the preview. With the bar
      // shown, it hides the preview and marks the toggle item active while the bar slides.
      if(!this.barVisible) {
         this.resetIdle();
         if(this.screenState != 5) {
            this.tintCell(this.menuSelection, Integer.MIN_VALUE);
            return;
         }
      } else {
         this.hintVisible = false;
         this.slotLayout[7][1] = 2;
      }

   }

   /**
    * Restores the four arrow areas from the screen snapshot. Each offset is y * 240 + x; for
    * example 595 = 2 * 240 + 115 for the top arrow. The side and bottom areas move up by 15 and 30
    * rows when the bar is shown.
    */
   public final void drawCorners(Graphics g) {
      int sideY = this.barVisible?145:160;
      int bottomY = this.barVisible?279:309;
      this.drawSnapshot(g, sideY * 240 + 2, 240, 2, sideY, 9, 14);
      this.drawSnapshot(g, sideY * 240 + 240 - 2 - 9, 240, 229, sideY, 9, 14);
      this.drawSnapshot(g, bottomY * 240 + 115, 240, 115, bottomY, 13, 9);
      this.drawSnapshot(g, 595, 240, 115, 2, 13, 10);
   }

   /**
    * Pan mode frame: redraws the zoomed view and blinks arrows on the sides toward which the view
    * can still move, shown 8 frames in every 16. A held direction key repeats with a speed of 2,
    * rising by one every three repeats up to 6.
    */
   public final void drawCursorBlink(Graphics g) {
      // Centre in zoomed screen pixels, the unit of the view bounds.
      int scaledX = (this.viewX * 10000 << 8) / this.zoomScale >> 8;
      int scaledY = (this.viewY * 10000 << 8) / this.zoomScale >> 8;
      this.drawZoom(g, this.zoomScale);
      this.cornerY = this.barVisible?145:160;
      this.cornerY2 = this.barVisible?279:309;
      if((this.blinkTick++ & 15) < 8) {
         if(scaledX < this.maxViewX) {
            g.drawImage(this.images[36], 229, this.cornerY, 0);
         }

         if(scaledY > this.minViewY) {
            // The same arrow image is turned by drawRegion transforms 6, 3 and 5 (the Sprite
            // rotations by 270, 180 and 90 degrees) for the top, left and bottom arrows.
            g.drawRegion(this.images[36], 0, 0, 9, 13, 6, 115, 2, 0);
         }

         if(scaledX > this.minViewX) {
            g.drawRegion(this.images[36], 0, 0, 9, 13, 3, 2, this.cornerY, 0);
         }

         if(scaledY < this.maxViewY) {
            g.drawRegion(this.images[36], 0, 0, 9, 13, 5, 115, this.cornerY2, 0);
         }
      }

      if(!this.keyUp && (this.lastAction == LEFT || this.lastAction == RIGHT || this.lastAction == UP || this.lastAction == DOWN)) {
         this.scrollSpeed = Math.min(Math.abs(this.scrollTick++ / 3) + 2, 6);
         this.handleKey(this.lastKeyCode, this.lastAction, g);
      }

   }

   /**
    * Upper centre limits in zoomed pixels: the zoomed picture size minus half the screen minus
    * one. At scale 5000 the picture spans 528 x 704, giving 407 and 543.
    */
   private final void updateViewBounds() {
      this.maxViewX = 2640000 / this.zoomScale - 120 - 1;
      this.maxViewY = 3520000 / this.zoomScale - 160 - 1;
   }

   // Copies the current icon into cellPixels with the given alpha value.
   public final void tintCell(int menu, int alpha) {
      int slot = this.currentItem > 1?this.currentItem + 1:this.currentItem;
      int shown = slot + (slotLayout[slot][2] == 1?0:1);
      // With no submenu open, the icon is the selected bar item's. Otherwise it is the submenu
      // option under the cursor, in its current state.
      Image icon = this.menuSelection == 3?this.images[iconIndex[slotLayout[shown][0]][slotLayout[shown][1]]]:this.images[iconIndex[cellState[menu][this.cursorIndex << 1]][cellState[menu][(this.cursorIndex << 1) + 1]]];
      icon.getRGB(this.cellPixels, 0, 25, 0, 0, 25, 25);

      for(int index = 0; index < 625; ++index) {
         // Keeps the RGB bits and replaces the alpha byte; Integer.MIN_VALUE gives alpha 0x80.
         this.cellPixels[index] = this.cellPixels[index] & 16777215 | alpha;
      }

   }

   public final void drawCellPreview(Graphics g) {
      if(!this.barVisible) {
         this.drawFrame(g);
         g.drawRGB(this.cellPixels, 0, 25, 1, 294, 25, 25, true);
      }

   }

   /**
    * Moves the selection one item left or right, wrapping over seven items (LEFT from 0 gives 6).
    * It clears the old row's state and selects the new row before redrawing both icons.
    */
   public final void moveCursor(Graphics g) {
      this.previousItem = this.currentItem;
      int shift = this.currentItem > 1?1:0;
      this.slotLayout[this.previousItem + shift][1] = 0;
      this.currentItem = lastAction == LEFT?(7 + this.currentItem - 1) % 7:(this.currentItem + 1) % 7;
      shift = this.currentItem > 1?1:0;
      this.slotLayout[this.currentItem + shift][1] = 1;
      this.drawSlot(this.barGraphics, this.previousItem);
      this.drawSlot(this.barGraphics, this.currentItem);
   }

   /**
    * Draws the open submenu as a column above the item, with option n at y 293 - 25n. Option 0
    * covers the bar icon and the others stack upward.
    */
   public final void drawSlotIcons(Graphics g, int menu) {
      for(int cell = 0; cell < slotCells[this.activeSlot].length; ++cell) {
         g.drawImage(this.images[iconIndex[cellState[menu][cell << 1]][cellState[menu][(cell << 1) + 1]]], slotLayout[this.activeSlot][4], 290 - 25 * cell + slotLayout[this.activeSlot][5], 0);
      }

   }

   // Puts the chosen option first and lists the remaining options after it.
   public final void rebuildCells(int menu, int choice, int item) {
      int slot = item > 1?item + 1:item;
      int count = slotCells[slot].length;
      // The choice also becomes the item's bar icon, shown selected.
      this.slotLayout[slot][0] = this.cellState[menu][0] = this.cellState[menu][choice << 1];
      this.slotLayout[slot][1] = this.cellState[menu][1] = 1;
      int target = count - 1;

      // Fills from the end backwards, reading slotCells because entry 0 of cellState already holds
      // the choice. Choosing 11 from 10, 11, 9 gives 11, 10, 9, with only the first flagged.
      for(int source = count - 1; source >= 0; --source) {
         if(this.cellState[menu][0] != slotCells[slot][source]) {
            this.cellState[menu][target << 1] = slotCells[slot][source];
            this.cellState[menu][(target << 1) + 1] = 0;
            --target;
         }
      }

   }

   /**
    * Moves the submenu cursor with wrap-around: UP to the next option above, DOWN to the one
    * below. A cursor of -1, as set when opening with the bar visible, counts as 0 for the old flag
    * and moves to option 0, so that first press only opens the menu.
    */
   public final void advanceCursor(int menu) {
      int count = slotCells[this.activeSlot].length;
      this.previousCursor = this.cursorIndex >= 0?this.cursorIndex:0;
      this.cursorIndex = lastAction == UP?(this.cursorIndex + 1) % count:(this.cursorIndex + count - 1) % count;
      this.cellState[menu][2 * this.previousCursor + 1] = 0;
      this.cellState[menu][2 * this.cursorIndex + 1] = 1;
      if(this.cursorIndex != this.previousCursor && !this.barVisible) {
         this.tintCell(menu, Integer.MIN_VALUE);
      }

   }

   /**
    * Pulls the centre back inside the bounds after a zoom or a recentre. At or past a limit, the
    * centre is set to that limit converted to source pixels (at scale 5000 the lower limit 120
    * becomes 60), or to the picture centre when the scale is above 1:1.
    */
   public final void clampView() {
      int scaledX = this.viewX * 10000 / this.zoomScale;
      int scaledY = this.viewY * 10000 / this.zoomScale;
      if(scaledX <= 120) {
         this.viewX = this.zoomScale <= 10000?120 * this.zoomScale / 10000:132;
      } else if(scaledX >= this.maxViewX) {
         this.viewX = this.zoomScale <= 10000?this.maxViewX * this.zoomScale / 10000:132;
      }

      if(scaledY <= 160) {
         this.viewY = this.zoomScale <= 10000?160 * this.zoomScale / 10000:176;
      } else if(scaledY > this.maxViewY) {
         this.viewY = this.zoomScale <= 10000?this.maxViewY * this.zoomScale / 10000:176;
      }

   }

   /**
    * Applies zoom action 9 (back to 1:1), 10 (in) or 11 (out); these codes are also the icon kinds
    * of the zoom options, so a bar icon's kind can be passed straight in. A change switches to
    * state 6 for the redraw. An action with nothing to do blinks instead, except zoom in and out
    * when silent. silent also skips the active-icon and submenu flag updates.
    */
   public final void applyZoom(int slot, int action, Graphics g, boolean silent) {
      this.zoomStep = 0;
      switch(action) {
      case 9:
         if(this.zoomScale != 10000 || this.previousScreen == 5) {
            this.zoomLimited = false;
            this.screenState = 6;
            this.zoomScale = 10000;
            if(!silent) {
               this.slotLayout[slot][1] = 2;
            }
         } else {
            this.startBlink();
         }
         break;
      case 10:
         this.zoomLimited = false;
         if(this.zoomScale > 1000) {
            if(!silent) {
               this.cellState[2][3] = this.cellState[2][5] = this.slotLayout[5][1] = 0;
               this.cellState[1][1] = 1;
               this.slotLayout[slot][1] = 2;
            }

            this.screenState = 6;
            // Zooming in from above 1:1 returns to exactly 10000; below that, each step removes
            // 1000, down to 1000 (ten times).
            this.zoomScale -= this.zoomScale > 10000?this.zoomScale - 10000:1000;
         } else if(!silent) {
            this.startBlink();
         }
         break;
      case 11:
         if(!this.zoomLimited) {
            // Zoom out adds 1000 below 1:1 and 3000 at or above it. When the zoomed picture would
            // no longer fill the screen, the scale becomes 10999 and further zoom-out is blocked.
            // From 10000, 13000 would leave it 203 wide, so it becomes 10999.
            this.zoomScale += this.zoomScale < 10000?1000:3000;
            if(2640000 / this.zoomScale <= 240 || 3520000 / this.zoomScale <= 320) {
               this.zoomScale = 11000 - 1;
               this.zoomLimited = true;
            }

            this.screenState = 6;
            if(!silent) {
               this.slotLayout[slot][1] = 2;
            }
         } else if(!silent) {
            this.startBlink();
         }
      }

      // Only a reset and a zoom-out clamp the centre.
      this.updateViewBounds();
      if(action == 9 || action == 11) {
         this.clampView();
      }

      // Redraws item 4, whose row 5 state the zoom-in branch may have cleared. This is skipped
      // while a picture change is driving the zoom.
      if(this.previousScreen != 5) {
         this.drawSlot(this.barGraphics, 4);
      }

   }

   /**
    * Closes the submenu, moving the cursor flag back to option 0.
    */
   public final void clearSlot(int cursor) {
      this.cellState[this.menuSelection][(cursor << 1) + 1] = 0;
      this.cellState[this.menuSelection][1] = 1;
      this.menuSelection = 3;
      this.cursorIndex = 0;
   }

   /**
    * Restores an area from the current picture. In pixel mode it copies the region of screenPixels
    * starting at offset (y * 240 + x) to x, y; in image mode it redraws the whole picture at the
    * view, ignoring the region. It redraws the frame either way.
    */
   public final void drawSnapshot(Graphics g, int offset, int scanLength, int x, int y, int width, int height) {
      switch(this.renderMode) {
      case 0:
         g.drawRGB(this.screenPixels, offset, scanLength, x, y, width, height, true);
         break;
      case 1:
         g.drawImage(this.pictureImage, -this.viewX + 120, -this.viewY + 160, 0);
      }

      this.drawFrame(g);
   }

   /**
    * Places the two buttons 12 pixels inside the panel edges: x 69 and 147 for the 125-wide panel,
    * 82 and 134 for the 100-wide one. A third button goes at x 108 when three choices exist.
    * menuChoice picks the row of image indices; the rows differ in which button uses its alternate
    * image.
    */
   public final void drawMenuIcons(Graphics g) {
      int left = (240 - panelWidth) / 2 + 12;
      g.drawImage(this.images[this.menuIcons[this.menuChoice][0]], left, 147, 0);
      g.drawImage(this.images[this.menuIcons[this.menuChoice][1]], 240 - left - 25 + 1, 147, 0);
      if(DiamondMIDlet.loaded) {
         g.drawImage(this.images[this.menuIcons[this.menuChoice][2]], 108, 147, 0);
      }

   }

   /**
    * Draws the panel with a two-pixel dark shadow, the body filled from panelPixels and a light
    * border, then the buttons. It leaves the clip set to the panel, so the caller resets it.
    */
   private void drawPanel(Graphics g, int width, int height) {
      g.setColor(2105376);
      g.drawRect(this.panelX + 2, this.panelY + 2, width - 1, height - 1);
      g.drawRect(this.panelX + 1, this.panelY + 1, width - 1, height - 1);
      g.setClip(this.panelX, this.panelY, width, height);
      g.drawRGB(this.panelPixels, 0, panelWidth, this.panelX, this.panelY, Math.max(0, width - 1), Math.max(0, height - 1), true);
      g.setColor(12042239);
      g.drawRect(this.panelX, this.panelY, width - 1, height - 1);
      this.drawMenuIcons(g);
   }

   /**
    * Exit panel frame over the current picture. Opening grows the panel in five steps from a
    * centred 25x10 (for width 125, at 107, 155) to full size at 57, 135. Once open it redraws at
    * full size. Closing shrinks it the same way and, at step 0, returns to the previous screen.
    */
   public final void drawPanelSlide(Graphics g) {
      g.drawImage(this.screenImage, 0, 0, 0);
      this.drawFrame(g);
      if(this.barVisible) {
         g.drawImage(this.images[35], 0, 290, 0);
      }

      int delta;
      int width;
      if(this.panelOpening && this.panelStep < 5 || !this.panelOpening && this.panelStep > 0) {
         delta = this.panelOpening?1:-1;
         this.panelStep += delta;
         width = panelWidth * this.panelStep / 5;
         int height = 50 * this.panelStep / 5;
         this.panelX = 240 - width >> 1;
         this.panelY = 320 - height >> 1;
         this.drawPanel(g, width, height);
      } else if(this.panelOpening) {
         this.drawPanel(g, panelWidth, 50);
      } else {
         this.screenState = this.previousScreen;
         this.previousScreen = 3;
         // A bar slide interrupted by the panel is finished rather than resumed.
         if(this.sceneStep == 0 || this.sceneStep == 2) {
            this.sceneStep = 1;
            this.slotLayout[7][1] = this.currentItem == 6?1:0;
            this.drawSlot(this.barGraphics, 6);
         }

         this.animTick = 0;
         this.panelStep = 0;
         this.panelOpening = true;
      }

   }

   /**
    * Starts moving to the previous picture (item 0) or the next one, wrapping 0 to 7 and 7 to 0.
    * In pixel mode it first resets the zoom with previousScreen 5, so drawZoom redraws at 1:1 and
    * then hands over to the transition; otherwise the transition starts directly.
    */
   public final void changePicture(int item, int slot, Graphics g, boolean silent) {
      this.switchPending = false;
      if(this.renderMode == 0) {
         this.viewX = 132;
         this.viewY = 176;
         this.screenState = 6;
         this.previousScreen = 5;
         this.applyZoom(slot, 9, g, silent);
      } else {
         this.screenState = 5;
      }

      this.previousPictureIndex = this.pictureIndex;
      this.direction = item == 0?1:-1;
      this.pictureIndex = item == 0?(8 + --this.pictureIndex) % 8:++this.pictureIndex % 8;
   }

   /**
    * Acts on one key, by key code first and by game action otherwise, and does nothing while
    * moveLocked is set. paint calls it for a new press; drawScene, drawZoom and drawCursorBlink
    * call it to repeat a held key.
    */
   public final void handleKey(int keyCode, int action, Graphics g) {
      if(!this.moveLocked) {
         this.activeSlot = this.currentItem > 1?this.currentItem + 1:this.currentItem;
         switch(keyCode) {
         // Key code -7 opens the exit panel or closes a submenu. With the panel fully open, the
         // first press selects button 1 and a second press exits. It is ignored while the bar
         // slides, during loading and during the title screens.
         case -7:
            if(this.screenState != 3 || this.sceneStep != 0 && this.sceneStep != 2) {
               if(this.screenState != 8 && this.screenState != 9 && this.screenState != 2) {
                  if(this.menuSelection != 3) {
                     this.clearSlot(this.cursorIndex);
                     this.drawSnapshot(g, 0, 240, 0, 0, 240, 320);
                  } else {
                     this.previousScreen = this.screenState;
                     this.screenState = 8;
                  }
               } else if(this.screenState == 8 && this.panelStep == 5) {
                  if(this.menuChoice == 1) {
                     this.screenState = 4;
                  } else {
                     this.menuChoice = 1;
                  }
               }
            }
            break;
         case KEY_POUND:
            this.toggleBar(g);
            break;
         // Number keys 1 and 3 change the picture at once without showing the active icon.
         // moveLocked holds further keys until the transition ends.
         case KEY_NUM1:
         case KEY_NUM3:
            if(this.screenState == 3 && !this.slideshowOn && this.sceneStep == 1) {
               int item = keyCode == KEY_NUM1?0:2;
               this.moveLocked = true;
               this.changePicture(item, this.activeSlot, g, true);
            }
            break;
         // Keys 7 and 9 zoom in and out directly.
         case KEY_NUM7:
         case KEY_NUM9:
            if(this.screenState == 3 && !this.slideshowOn && this.sceneStep == 1) {
               int zoomAction = keyCode == KEY_NUM7?10:11;
               this.applyZoom(this.activeSlot, zoomAction, g, true);
            }
            break;
         default:
            switch(action) {
            case UP:
               // UP in the steady menu opens the zoom options on item 3 or the pan options on item
               // 4.
               if(this.menuSelection == 3 && this.screenState == 3 && this.sceneStep == 1) {
                  switch(this.currentItem) {
                  case 3:
                     this.menuSelection = 2;
                     break;
                  case 4:
                     this.menuSelection = 1;
                  }

                  this.cursorIndex = this.barVisible?-1:0;
               }

               if(this.menuSelection != 3) {
                  this.advanceCursor(this.menuSelection);
               }

               if(this.screenState == 7) {
                  // Pans up by the full speed if that still leaves 2 * speed to spare, else by one
                  // pixel, else not at all. A blocked move sets the limit to the current position,
                  // which also hides that arrow.
                  int moveUp = (this.viewY - this.scrollSpeed) * 10000 / this.zoomScale - 2 * this.scrollSpeed >= this.minViewY?this.scrollSpeed:((this.viewY - 1) * 10000 / this.zoomScale >= this.minViewY?1:0);
                  this.viewY -= moveUp;
                  this.minViewY = moveUp == 0?this.viewY * 10000 / this.zoomScale:this.minViewY;
               }
               break;
            case LEFT:
               // LEFT and RIGHT stop a running slideshow, except in the exit panel.
               if(this.slideshowOn && this.screenState != 8) {
                  this.setSlideshow(1);
                  this.drawSlot(this.barGraphics, this.currentItem);
                  this.slideshowOn = false;
               }

               switch(this.screenState) {
               case 3:
                  if(this.sceneStep == 1) {
                     if(this.menuSelection != 3) {
                        this.drawSnapshot(g, 0, 240, 0, 0, 240, 320);
                        this.clearSlot(this.cursorIndex);
                     }

                     this.moveCursor(g);
                  }
                  break;
               case 7:
                  // Pans left by the full speed if it fits, else by one pixel, else not at all; a
                  // blocked move resets the limit as for UP.
                  int moveLeft = (this.viewX - this.scrollSpeed) * 10000 / this.zoomScale >= this.minViewX?this.scrollSpeed:((this.viewX - 1) * 10000 / this.zoomScale >= this.minViewX?1:0);
                  this.viewX -= moveLeft;
                  this.minViewX = moveLeft == 0?this.viewX * 10000 / this.zoomScale:this.minViewX;
                  break;
               case 8:
                  // In the panel LEFT moves to the next button index and RIGHT to the previous
                  // one, wrapping.
                  this.menuChoice = ++this.menuChoice % this.menuIcons.length;
               }
               break;
            case RIGHT:
               if(this.slideshowOn && this.screenState != 8) {
                  this.setSlideshow(1);
                  this.drawSlot(this.barGraphics, this.currentItem);
                  this.slideshowOn = false;
               }

               switch(this.screenState) {
               case 3:
                  if(this.sceneStep == 1) {
                     if(this.menuSelection != 3) {
                        this.drawSnapshot(g, 0, 240, 0, 0, 240, 320);
                        this.clearSlot(this.cursorIndex);
                     }

                     this.moveCursor(g);
                  }
                  break;
               case 7:
                  int moveRight = (this.viewX + this.scrollSpeed) * 10000 / this.zoomScale <= this.maxViewX?this.scrollSpeed:((this.viewX + 1) * 10000 / this.zoomScale <= this.maxViewX?1:0);
                  this.viewX += moveRight;
                  this.maxViewX = moveRight == 0?this.viewX * 10000 / this.zoomScale:this.maxViewX;
                  break;
               case 8:
                  this.menuChoice = (this.menuChoice + this.menuIcons.length - 1) % this.menuIcons.length;
               }
               break;
            case DOWN:
               if(this.menuSelection != 3) {
                  this.advanceCursor(this.menuSelection);
               }

               if(this.screenState == 7) {
                  int moveDown = (this.viewY + this.scrollSpeed) * 10000 / this.zoomScale + 2 * this.scrollSpeed <= this.maxViewY?this.scrollSpeed:((this.viewY + 1) * 10000 / this.zoomScale <= this.maxViewY?1:0);
                  this.viewY += moveDown;
                  this.maxViewY = moveDown == 0?this.viewY * 10000 / this.zoomScale:this.maxViewY;
               }
               break;
            case FIRE:
               switch(this.screenState) {
               case 3:
                  if(this.menuSelection == 3) {
                     if(this.sceneStep == 1) {
                        switch(this.currentItem) {
                        case 0:
                        case 2:
                           if(!this.slideshowOn && this.sceneStep == 1) {
                              this.slotLayout[this.activeSlot][1] = 2;
                              this.moveLocked = false;
                              this.changePicture(this.currentItem, this.activeSlot, g, false);
                           }
                           break;
                        case 1:
                           // Slideshow item: leaves pixel mode first through the zoom reset, then
                           // starts or stops the slideshow. With the bar shown, a toggle is
                           // deferred to the end of the next transition; with it hidden and a
                           // slideshow running, the bar is shown now.
                           if(this.renderMode == 0) {
                              this.previousScreen = 5;
                              this.screenState = 6;
                              this.applyZoom(this.activeSlot, 9, g, false);
                           }

                           if(this.barVisible) {
                              this.switchPending = true;
                           } else if(this.slideshowOn) {
                              this.toggleBar(g);
                           }

                           this.changeTicks = 0;
                           this.slideshowChange = this.slideshowOn?1:0;
                           this.slideshowTicks = 40;
                           break;
                        case 3:
                           // The zoom item's icon kind is its action code.
                           this.applyZoom(this.activeSlot, this.slotLayout[this.activeSlot][0], g, false);
                           break;
                        case 4:
                           // Pan mode is refused with a blink once the zoom-out limit has been
                           // reached.
                           if(!this.zoomLimited) {
                              this.updateViewBounds();
                              this.screenState = 7;
                              this.slotLayout[this.activeSlot][1] = 2;
                           } else {
                              this.startBlink();
                           }
                           break;
                        case 5:
                           // Cycles wipe, slide, scroll and spiral, and shows the icon at that
                           // position of menu 0.
                           this.transition = (this.transition + 1) % 4;
                           this.slotLayout[6][0] = this.cellState[0][this.transition << 1];
                           break;
                        case 6:
                           this.toggleBar(g);
                        }

                        this.drawSlot(this.barGraphics, this.currentItem);
                        break;
                     }

                     return;
                  }

                  // FIRE with a submenu open: menu 0 picks a transition, menu 1 pans or recentres,
                  // menu 2 zooms. Each path closes the submenu afterwards.
                  switch(this.menuSelection) {
                  case 0:
                	 this.rebuildCells(this.menuSelection, this.cursorIndex, 5);
                     this.drawSnapshot(g, 0, 240, 0, 0, 240, 320);

                     for(int option = 0; option < slotCells[this.activeSlot].length; ++option) {
                        // Finds the transition paired with the chosen icon kind: 5 gives 0, 6
                        // gives 1, 7 gives 2, 8 gives 3.
                        if(optionMap[(option << 1) + 1] == this.cellState[this.menuSelection][0]) {
                           this.transition = optionMap[option << 1];
                        }
                     }

                     this.drawSnapshot(g, 0, 240, 0, 0, 240, 320);
                     this.cursorIndex = 0;
                     break;
                  case 1:
                     this.drawSnapshot(g, 0, 240, 0, 0, 240, 320);
                     switch(this.cursorIndex) {
                     case 0:
                        if(!this.zoomLimited) {
                           this.slotLayout[this.activeSlot][1] = 2;
                           this.screenState = 7;
                        } else {
                           this.startBlink();
                        }
                        break;
                     case 1:
                        // Recentring when already centred only blinks.
                        if(this.viewX == 132 && this.viewY == 176) {
                           this.startBlink();
                        } else {
                           this.viewX = 132;
                           this.viewY = 176;
                           this.clampView();
                           this.updateViewBounds();
                           this.slotLayout[this.activeSlot][1] = 1;
                           this.screenState = 6;
                        }
                     }

                     this.cellState[1][3] = 0;
                     this.cellState[1][1] = 1;
                     this.cursorIndex = 0;
                     break;
                  case 2:
                     int zoomAction;
                     // Kind 9 (back to 1:1) is not moved to the front, so the bar keeps its
                     // current zoom icon.
                     if(this.cellState[this.menuSelection][this.cursorIndex << 1] != 9) {
                        this.rebuildCells(this.menuSelection, this.cursorIndex, 3);
                        zoomAction = this.slotLayout[this.activeSlot][0];
                     } else {
                        // Setting keyUp stops drawZoom from repeating this FIRE as a zoom action.
                        this.keyUp = true;
                        this.cellState[this.menuSelection][(this.cursorIndex << 1) + 1] = 0;
                        this.cellState[this.menuSelection][1] = 1;
                        zoomAction = 9;
                     }

                     this.drawSnapshot(g, 0, 240, 0, 0, 240, 320);
                     this.applyZoom(this.activeSlot, zoomAction, g, false);
                     this.cursorIndex = 0;
                  }

                  this.menuSelection = 3;
                  this.drawSlot(this.barGraphics, this.currentItem);
                  return;
               case 4:
               default:
                  break;
               case 5:
                  // During a transition with the bar hidden, FIRE stops the slideshow and brings
                  // the bar back after the transition.
                  if(!this.barVisible && this.slideshowOn) {
                     this.switchPending = true;
                     this.changeTicks = 0;
                     this.slideshowChange = this.slideshowOn?1:0;
                     this.slideshowTicks = 40;
                     return;
                  }
                  break;
               case 6:
                  // FIRE during the zoom redraw repeats the current zoom action.
                  this.applyZoom(this.activeSlot, this.slotLayout[this.activeSlot][0], g, false);
                  return;
               case 7:
                  // FIRE in pan mode leaves it with a redraw and resets the pan submenu flags.
                  this.slotLayout[this.activeSlot][1] = 1;
                  this.drawSlot(this.barGraphics, this.currentItem);
                  this.screenState = 6;
                  this.zoomStep = 0;
                  this.menuSelection = 3;
                  this.cellState[1][1] = 1;
                  this.cellState[1][3] = 0;
                  return;
               case 8:
                  // Panel buttons: 0 starts closing the panel, 1 exits, 2 sets
                  // DiamondMIDlet.launchPlatformRequest and exits.
                  switch(this.menuChoice) {
                  case 0:
                     if(this.panelOpening) {
                        this.panelStep = 5;
                        this.panelOpening = false;
                        return;
                     }

                     return;
                  case 2:
                     DiamondMIDlet.launchPlatformRequest = true;
                  case 1:
                     this.screenState = 4;
                  default:
                     return;
                  }
               }
            }
         }
      }

   }

   /**
    * Maps a key code to a game action. Codes that handleKey handles by code map to 0, so they do
    * not also trigger an action. -6, 5 and the 2, 4, 6 and 8 keys are mapped explicitly, the rest
    * through getGameAction, and a code it rejects maps to 0.
    */
   private int mapKey(int keyCode) {
      int action = 0;

      try {
         switch(keyCode) {
         case -7:
         case KEY_POUND:
         case KEY_STAR:
         case KEY_NUM0:
         case KEY_NUM1:
         case KEY_NUM3:
         case KEY_NUM7:
         case KEY_NUM9:
            break;
         case -6:
         case KEY_NUM5:
            action = FIRE;
            break;
         case KEY_NUM2:
            action = UP;
            break;
         case KEY_NUM4:
            action = LEFT;
            break;
         case KEY_NUM6:
            action = RIGHT;
            break;
         case KEY_NUM8:
            action = DOWN;
            break;
         default:
            action = this.getGameAction(keyCode);
         }
      } catch (IllegalArgumentException ignored) {
         ;
      }

      return action;
   }

   /**
    * Only records the press; paint handles it on its next frame.
    */
   public final void keyPressed(int keyCode) {
      this.inputPending = true;
      this.keyUp = false;
      this.lastKeyCode = keyCode;
      this.lastAction = this.mapKey(keyCode);
   }

   /**
    * Ends held-key repeats and resets the pan speed to its slow start.
    */
   public final void keyReleased(int keyCode) {
      this.scrollTick = 0;
      this.scrollSpeed = 1;
      this.keyUp = true;
   }

   static {
      // Rows are icon kinds 0 to 12 as used in slotLayout, slotCells and cellState; columns are
      // display states 0 to 3.
      iconIndex = new int[][]{{0, 1, 2, 0}, {41, 42, 43, 41}, {3, 4, 5, 3}, {6, 6, 7, 6}, {19, 20, 21, 19}, {8, 9, 9, 8}, {10, 11, 11, 10}, {12, 13, 13, 12}, {14, 15, 15, 14}, {16, 17, 18, 16}, {22, 23, 24, 22}, {25, 26, 27, 25}, {28, 29, 30, 28}};
      // Kinds per slotLayout row 0 to 7. Row 4 (zoom) offers 10, 11 and 9, row 5 (pan) 4 and 9,
      // and row 6 (transition) 5 to 8.
      slotCells = new int[][]{{1}, {2}, {3}, {0}, {10, 11, 9}, {4, 9}, {5, 6, 7, 8}, {12}};
      optionMap = new int[]{0, 5, 1, 6, 2, 7, 3, 8};
      blinkColors = new int[]{587137024, 1442775040, -1711341568, -855703552};
      // These give 7 frames per blink and a peak shade index of 3.
      blinkFrames = blinkColors.length * 2 - 1;
      blinkMax = blinkColors.length - 1;
      // Nine entries, so drawSlide draws 8 frames and ends on the ninth call.
      slideOffsets = new int[]{0, 7, 20, 35, 55, 75, 100, 120, 140};
      slideSteps = slideOffsets.length;
      // Twelve entries; the wipe uses indices 1 to 11.
      wipeOffsets = new int[]{5, 30, 70, 110, 160, 200, 230, 240, 250, 255, 245, 240};
      wipeSteps = wipeOffsets.length;
      spiralOrder = new int[]{0, 1, 2, 3, 7, 11, 15, 14, 13, 12, 8, 4, 5, 6, 10, 9};
      spiralCount = spiralOrder.length;
      scrollOffsets = new int[]{1, 3, 5, 7, 8, 10, 12, 14, 15, 20, 30};
      // Screen 0: 7, 15, 7; screen 1: 7, 75, 7; screen 2: 7, 10000, 7.
      screenDurations = new int[]{7, 15, 7, 7, 75, 7, 7, 10000, 7};
   }
}
