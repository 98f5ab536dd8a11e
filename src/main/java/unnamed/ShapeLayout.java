/*
 * Draws a full-screen interval-timer display for a PlaybackQueue and turns key and pointer input
 * into SetBrowser actions. Each paint reads the session under its lock and draws a title bar with
 * position, status and elapsed time. Below the title it draws one of three things: a wrapped
 * message, a pie chart or time bar with segment-style countdown digits, or a column of on-screen
 * buttons. handleKey maps letters and D-pad codes to keypad digits, calls the browser, and sets
 * timed status flags and the button-panel state that the next paint reads. reset only marks the
 * layout stale, so initialize runs at the start of the next paint; sizeChanged and setSession rely
 * on this.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class ShapeLayout extends Canvas {

  /**
   * Last canvas size seen by paint. clearBackground, drawPieChart, layoutButtons and chooseFont
   * read these fields instead of querying the canvas.
   */
  private int width, height;
  /**
   * Opaque white. Its nonzero top byte makes drawOutlinedText outline text with it and makes
   * drawLines skip its framed box.
   */
  private int backColor = 0xffffffff;
  /**
   * Keeps an alpha byte of 0x80 (0xffffffff & 0x80ffffff = 0x80ffffff), so it still counts as an
   * outline colour in drawOutlinedText.
   */
  public final int faintColor = backColor & 0x80ffffff;
  /**
   * Pixels between text and the edge of a drawFrame box. paint also reserves it on both sides when
   * wrapping messages.
   */
  private static int padding = 2;
  private int maxTextWidth;
  public static Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  private static Font tinyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Timed status code set by setStatusFlags. Bit 0x8000 marks it as timed, and paint matches it
   * together with a low bit: 1 Back, 2 Skip, 4 and 8 audio level, 0x80 custom message.
   */
  private int statusFlags;
  private String message;
  /**
   * Wall-clock millisecond deadline for the current timed status; zero means none. paint clears
   * the status and hides the buttons once it passes.
   */
  private long messageUntil = 0;
  /**
   * Bit set read by paint, layoutButtons and handleKey: 1 shows the delay, 2 the slack, 4 forces
   * the wide m:ss layout, 8 enables the restart and skip keys. 11 is 1+2+8, so both counts and
   * restart/skip are on and the wide layout is off.
   */
  private int optionFlags = 11;
  private SetBrowser browser;
  private PlaybackQueue session;
  private String timeTakenText;
  private SegmentDisplay textRenderer;
  /**
   * Set when a key started, stopped, paused or resumed playback. keyReleased and pointerReleased
   * skip their repaint while it is true, and each paint clears it.
   */
  private boolean finished;

  /**
   * Half-width of the horizontal window drawOutlinedText checks for glyph pixels next to a fill
   * pixel; the image margin on each side is one more than this.
   */
  public static int outlineOffset = 1;
  /**
   * Static, so once image-based outlining throws in any instance, every instance uses the
   * overdrawn-text fallback from then on.
   */
  public static boolean outlineUnsupported = false;
  private int outlineHalfHeight = -1;

  /**
   * Number of alpha levels of the display, read once in the constructor.
   */
  private int alphaLevels = -1;

  /**
   * Offscreen buffers reused across drawOutlinedText calls. They are recreated only when a string
   * needs a wider or taller image, and dropped after a failure.
   */
  private Image offscreenImage;
  private int[] offscreenPixels;
  private Graphics offscreenGraphics;

  /**
   * When true, paint shows a large centred "Get Ready" and label instead of the countdown, and
   * skips the pie chart and the bottom label.
   */
  private boolean readyScreen = false;
  private ButtonList buttons;
  private boolean buttonsVisible;
  private boolean unusedFlag;
  /**
   * Starts at -1 so the first setState call always counts as a change and marks the buttons dirty.
   */
  private int currentState = -1;
  /**
   * When true, paint empties the button list so its regions are rebuilt from buttonMap.
   */
  private boolean buttonsDirty;
  private int[] pieOffsets = new int[4];

  /**
   * Maps a key code (Integer) to the Point of its button's top-left corner; filled by
   * layoutButtons.
   */
  private Hashtable buttonMap;
  private int buttonWidth;
  private int buttonHeight;
  private int buttonGap;
  /**
   * Key code of the button under a pointer press, which drawButton highlights; 0 when nothing is
   * pressed.
   */
  private int pressedKey;
  /**
   * Area used for the last button layout. initialize sets both to -1 so the first visible panel is
   * always laid out.
   */
  private int lastLayoutY;
  private int lastLayoutHeight;
  /**
   * Maps a key code (Integer) to its button caption, built once by registerKeyLabel. Keys without
   * a caption get no button.
   */
  private Hashtable keyLabels;
  /**
   * Width in small-font pixels of the widest caption, plus 2; it sets the button width.
   */
  private int keyLabelWidth;

  /**
   * Keypad codes equal their ASCII digits, so these are '2', '8', '4' and '6'. handleKey's
   * remapped letters and D-pad actions reach the same values.
   */
  private static int KEY_VOLUME_UP = Canvas.KEY_NUM2;
  private static int KEY_VOLUME_DOWN = Canvas.KEY_NUM8;
  private static int KEY_RESTART = Canvas.KEY_NUM4;
  private static int KEY_SKIP = Canvas.KEY_NUM6;

  private boolean hasPointerEvents;
  private boolean layoutDirty;

  /**
   * Key codes listed here are passed over by keyPressed, keyRepeated and keyReleased.
   */
  private Vector ignoredKeys = new Vector(); // Integer

  /**
   * Only marks the layout stale, so the re-initialisation happens inside the next paint.
   */
  private void reset() {
    layoutDirty = true;
  }

  /**
   * Restores per-layout state: hides the button panel, clears the status, forgets the last button
   * layout and rereads pointer support. Captions are built only on the first call, and
   * registerKeyLabel reads hasPointerEvents, so that field must be set before them.
   */
  private void initialize() {
    layoutDirty = false;
    buttonsVisible = false;
    unusedFlag = false;
    buttonMap = new Hashtable();
    finished = false;
    buttonGap = 3;
    pressedKey = 0;
    lastLayoutY = -1;
    lastLayoutHeight = -1;

    hasPointerEvents = hasPointerEvents();
    buttons = new ButtonList();
    buttonsDirty = true;
    message = null;
    statusFlags = 0;
    if (keyLabels == null) {
      keyLabels = new Hashtable();
      keyLabelWidth = 0;
      registerKeyLabel(KEY_VOLUME_UP);
      registerKeyLabel(KEY_VOLUME_DOWN);
      registerKeyLabel(KEY_RESTART);
      registerKeyLabel(KEY_SKIP);
      registerKeyLabel(' ');
      registerKeyLabel('S');
      registerKeyLabel(Canvas.KEY_NUM5);
      // Leaves a 2-pixel margin around the widest caption inside a button.
      keyLabelWidth += 2;
    }
  }

  public ShapeLayout(SetBrowser browser) {
    super();
    this.browser = browser;

    // Caps text at 60% of the screen width, for example 144 pixels on a 240-pixel screen.
    maxTextWidth = 6 * browser.midlet.getLimit() / 10;
    // Defers initialize to the first paint.
    reset();

    // The field starts at -1, so this runs once per instance: it reads the alpha level count and
    // registers the display with DisplayRegistry.
    if (alphaLevels == -1) {
      Display display = this.browser.midlet.getDisplay();
      alphaLevels = display.numAlphaLevels();
      DisplayRegistry.register(display);
    }
  }

  /**
   * Dimensions are read again in paint, so only a re-initialisation and a redraw are requested.
   */
  public final void sizeChanged(int newWidth, int newHeight) {
    reset();
    repaint();
  }

  /**
   * Switching session always hides the buttons and forces a re-initialisation on the next paint,
   * even when the same session is passed again.
   */
  public final void setSession(PlaybackQueue session) {
    if (session != this.session)
      this.session = session;
    setState(0);
    reset();
  }

  /**
   * Draws one frame. initialize runs first if reset was called. The background is cleared before
   * the inactive and suspended early returns, and every session value is read while holding the
   * session lock.
   */
  public final void paint(Graphics g) {
    if (layoutDirty) 
      initialize();

    int width = getWidth();
    int height = getHeight();

    this.width = width;
    this.height = height;

    finished = false;

    // Border is at most 2 pixels
    int border = Math.min(2, height/100); 

    // Runs before the early returns so an inactive or suspended browser still leaves a cleared
    // screen.
    clearBackground(g);

    if (!browser.isRunning())
      return;

    if (browser.isSuspended())
      return;

    g.getTranslateX();
    g.getTranslateY();

    if (textRenderer == null) {
      textRenderer = new SegmentDisplay();
    }

    // border is min(2, height/100): a 320-pixel screen gives 2, a 150-pixel one gives 1, and
    // anything under 100 pixels gives 0.
    int top = 0 + border;

    // Title bar

    if (session != null) {
      // Holds the session's monitor for the whole frame, so code synchronizing on it cannot change
      // index, timings or texts between these reads.
      synchronized (session) {
        boolean paused;
        // A paused session always hides the button panel.
        if (paused = session.paused) {
          setState(0);
        }
        String totalText = "";
        int queueElapsedSec;
        // A negative elapsed time shows nothing; 125 seconds becomes "2:05".
        if ((queueElapsedSec = session.getElapsed()) >= 0) {
          int minutes = queueElapsedSec / 60;
          int seconds = queueElapsedSec % 60;
          totalText = minutes + ":" + formatTwoDigits(seconds);
        }

        boolean stopped;
        if (stopped = session.wasStopped()) {
          int secondsTaken;
          // Durations outside 0 to 86400 seconds (one day) are treated as zero, which later shows
          // "Stopped".
          if ((secondsTaken = session.stopTime - session.startTime) < 0 || secondsTaken > 86400)
            secondsTaken = 0;
          timeTakenText = "";
          if (secondsTaken > 0) {
            int minutes = secondsTaken / 60;
            int seconds = secondsTaken % 60;
            // 75 seconds gives "Time taken 1m 15s"; 9 seconds gives "Time taken 09s".
            timeTakenText = "Time taken " + (minutes == 0 ? "" : minutes + "m ") + formatTwoDigits(seconds) + "s";
          }
        }

        int index = session.index;
        int size = session.size();
        int slackTime = session.getSlack();
        int currentIntervalMaxSeconds = session.getMaxSeconds(false);

        // Seconds until the next interval starts; zero means no countdown. Before the first
        // interval (index below 0) it is the remaining time plus one; otherwise it is the slack,
        // when that fits within the current interval's maximum.
        int offsetToNextInterval = 0;
        if (index < 0) {
          offsetToNextInterval = session.getRemaining() + 1;
        } else if ((slackTime) <= currentIntervalMaxSeconds) {
          offsetToNextInterval = slackTime;
        }

        String nextIntervalLabel = session.getCurrentText();
        int introSeconds = PlaybackQueue.defaultRepeat();

        // Show no countdown beyond the intro lead-in

        if (offsetToNextInterval > introSeconds) {
          offsetToNextInterval = 0;
        } else if (offsetToNextInterval > 0) {
          // Within the lead-in, the label switches to the upcoming interval's text, so the
          // countdown and the text refer to the same interval.
          nextIntervalLabel = session.getNextText();
        }

        int delayTime = session.getDelay();
        // Delay plus slack is the whole span the pie chart or time bar divides. At 100 seconds or
        // more, two digits no longer fit, so the wide m:ss format is forced.
        int totalRemainingTime = delayTime + slackTime;

        boolean showDelay = (optionFlags & 1) != 0;
        boolean showSlack = (optionFlags & 2) != 0;
        boolean largeDisplays = (optionFlags & 4) != 0;

        boolean wide = largeDisplays;
        if (totalRemainingTime >= 100) {
          wide = true;
        }

        // Blank placeholders keep the column width when a count is hidden or negative: two spaces
        // when narrow, five when wide.
        String delayPrompt = wide ? "     " : "  ";
        if (showDelay && delayTime >= 0) {
          // The narrow form pads to two digits (7 gives "07"); the wide form shows minutes (75
          // gives "1:15").
          delayPrompt = formatTwoDigits(delayTime);
          if (wide) {
            int minutes = delayTime / 60;
            int seconds = delayTime % 60;
            delayPrompt = minutes + ":" + formatTwoDigits(seconds);
          }
        }

        String standbyPrompt = wide ? "     " : "  ";
        if (showSlack && slackTime >= 0) {
          standbyPrompt = formatTwoDigits(slackTime);
          if (wide) {
            int minutes = slackTime / 60;
            int seconds = slackTime % 60;
            standbyPrompt = minutes + ":" + formatTwoDigits(seconds);
          }
        }

        String displayedPrompt = showDelay ? delayPrompt : standbyPrompt;
        // Left-pads the shorter prompt so both have the same length. For example, wide with the
        // slack hidden gives standby "     " (5) and delay "1:15" (4), so delay becomes " 1:15".
        int digitDifference = standbyPrompt.length() - delayPrompt.length();
        if (digitDifference != 0) {
          String blank = "";
          for (int i = 0; i < Math.abs(digitDifference); i++)
            blank = " " + blank;
          if (digitDifference > 0)
            delayPrompt = blank + delayPrompt;
          if (digitDifference < 0)
            standbyPrompt = blank + standbyPrompt;
        }

        String pausedState = "";
        if (paused) {
          pausedState = "PAUSED";
        }

        String event = "";
        // Each check includes 0x8000, so only a timed status selects an event, and statusFlags of
        // 0 shows none. Volume up and volume down both show the current level.
        if ((statusFlags & 0x8001) == 0x8001) {
          event = "Back";
        } else if ((statusFlags & 0x8002) == 0x8002) {
          event = "Skip";
        } else if ((statusFlags & 0x8004) == 0x8004) {
          event = "Audio Level " + browser.getVolume();
        } else if ((statusFlags & 0x8008) == 0x8008) {
          event = "Audio Level " + browser.getVolume();
        }

        // A message from showMessage is shown only while its timed flag 0x8080 is set.
        String msg = (statusFlags & 0x8080) == 0x8080 ? message : null;

        long timeNow = System.currentTimeMillis();
        // When the deadline passes, this frame hides the buttons and clears the status. The
        // strings above were already built, so an expiring event still draws once more.
        if (messageUntil != 0) {
          long waitMs = messageUntil - timeNow;
          if (waitMs <= 0) {
            setState(0);
            statusFlags = 0;
            messageUntil = 0;
          }
        }

        Font titleFont = smallFont;
        g.setFont(titleFont);
        int titleHeight = titleFont.getHeight();

        // The title bar spans the border plus one line of the small font, with a dark line along
        // its bottom edge.
        int titleBottom = border+ titleHeight;
        g.setColor(0xddddff);
        g.fillRect(0, 0, width, titleBottom);
        g.setColor(0x000066);
        g.drawLine(0, titleBottom, width, titleBottom);

        // With no timed message, a stopped session shows its name, the interval count (when not 1)
        // and the time taken, and background sleep shows a fixed notice. Either one replaces the
        // whole timer display.
        if (msg == null) {
          if (stopped) {
            int intervals = session.size();
            if (timeTakenText.length() == 0)
              timeTakenText = "Stopped";
            msg = session.name + "\n" + (intervals == 1 ? "" : "Intervals " + intervals + "\n") + timeTakenText;
          } else if (browser.backgroundSleep) {
            msg = "Background sleep\nuntil next\nInterval";
          }
        }

        if (msg != null) {
          int reservedWidth = 2*border + 2*padding;
          Font font = smallFont;
          // Wrapped to the screen width less border and padding on each side, then centred on the
          // screen.
          Vector textBlock = wrapText(font, msg, width - reservedWidth);
          drawLines(g, font, width/2, height/2, backColor, 0x000066, textBlock);
        } else {

          int highlight = -1;
          StringBuffer sb = new StringBuffer(5);
          // Position text appears only for two or more intervals: index 2 of 12 gives "3 /12", and
          // index 0 of 5 gives "1 / 5".
          if (size >= 2) {
            sb.append(index + 1);
            if (index+1 < 10) sb.append(" "); // Alignment
            sb.append("/");
            if (size < 10) sb.append(" "); // Alignment
            sb.append(size);
          }

          String leftStatus;

          // The left status takes the first case that applies: paused, starting (index below 0),
          // ready, completed; otherwise it shows the position text.
          if ((leftStatus = pausedState).length() > 0) {
          } else if (index < 0) {
            leftStatus = "Starting";
          } else if (session.isFinished()) {
            leftStatus = "Ready";
          } else if (stopped) {
            leftStatus = "Completed";
          } else
            leftStatus = "";

          if (leftStatus.length() > 0) {
          } else {
            leftStatus = sb.toString();
          }

          String rightStatus;

          // A pending event replaces the elapsed time on the right.
          if (event.length() > 0)
            rightStatus = event;
          else
            rightStatus = totalText;

          // Progress is drawn only with a positive total and both counts non-negative, which also
          // keeps the divisions below from dividing by zero.
          if (totalRemainingTime > 0 && delayTime >= 0 && slackTime >= 0) {
            // The wide layout draws a horizontal time bar between the two status texts, and only
            // when no event occupies the right side.
            if (wide) {
              if (event.length() <= 0) {
                int timePadding = 5;
                int digitsWidth = smallFont.stringWidth("99999");
                int leftStatusWidth = smallFont.stringWidth(leftStatus);
                // Each side reserves at least the width of five digits plus 5 pixels, so the bar
                // does not jump as the texts change.
                int smallWidth = Math.max(digitsWidth, leftStatusWidth);
                smallWidth += timePadding;

                int rightStatusWidth = smallFont.stringWidth(rightStatus);
                rightStatusWidth = Math.max(digitsWidth, rightStatusWidth);
                rightStatusWidth += timePadding;

                int totalRemaining = totalRemainingTime;
                int midLeft = smallWidth;
                int midWidth = width - smallWidth - rightStatusWidth;
                int timeBarTop = top + 2;
                int timeBarHeight = titleHeight - 4;

                g.setColor(backColor);
                g.fillRect(midLeft, timeBarTop, midWidth, timeBarHeight);
                g.setColor(0x000066);
                g.drawRect(midLeft, timeBarTop, midWidth, timeBarHeight);

                // The filled part sits 3 pixels inside the outline.
                int cursorSize = 3;
                midLeft += cursorSize;
                timeBarTop += cursorSize;
                midWidth -= 2*cursorSize - 1;
                timeBarHeight -= 2*cursorSize - 1;
                // The filled length is proportional to the delay: 30 of 120 seconds over a
                // 100-pixel bar fills 25 pixels.
                int timeBarCursor = delayTime*midWidth / totalRemaining;
                g.setColor(0x3333ff);
                g.fillRect(midLeft, timeBarTop, timeBarCursor, timeBarHeight);
              }
            } else if (readyScreen)
              ;
            else {
              // The returned inner radius later fits the countdown inside the ring; highlight
              // stays -1 when no pie is drawn.
              highlight = drawPieChart(g, delayTime, totalRemainingTime, currentIntervalMaxSeconds, introSeconds);
            }
          }

          g.setColor(0x000066);
          // Status texts are outlined with a half-alpha copy of the title-bar colour.
          drawOutlinedText(g, leftStatus, border, top, 0x80ddddff, 0x000066);
          int statusWidth = smallFont.stringWidth(rightStatus);
          drawOutlinedText(g, rightStatus, width - border - statusWidth, top, 0x80ddddff, 0x000066);

          // y-bottom of the title bar

          top += titleHeight;
          // The wide layout's bar gets 2 extra pixels below the title.
          if (wide) {
            top += 2;
          }

          // y-bottom of the progress display

          top += border;

          // A state change empties the regions here, so they are recreated below from the current
          // layout and pause state.
          if (buttonsDirty) {
            buttons.setSize(0);
            buttonsDirty = false;
          }

          if (buttonsVisible) {

            // Regions are built only when the list is empty, that is after a state change, so
            // their positions and pause filtering stay fixed while the panel is shown.
            if (buttons.isEmpty()) {

              // Lay out again when the available area changed

              if (top != lastLayoutY || height != lastLayoutHeight) {
                // Layout reruns only when the top edge or the height changed. buttonMap keeps
                // earlier positions, and layoutButtons overwrites them key by key.
                lastLayoutY = top;
                lastLayoutHeight = height;
                layoutButtons(g, top);
              }

              setKeyCan: for (Enumeration can = buttonMap.keys(); can.hasMoreElements();) {
                Integer key = (Integer) can.nextElement();
                int keyValue = key.intValue();
                // While paused, only the Pause and Stop buttons are offered.
                if (session.paused && keyValue != ' ' && keyValue != 'S') {
                  continue setKeyCan;
                }
                Point position = (Point) buttonMap.get(key);
                int x = position.x;
                int y = position.y;
                String keyString;
                // Keys whose caption registerKeyLabel dropped get no region, so they cannot be
                // tapped.
                if ((keyString = (String) keyLabels.get(new Integer(keyValue))) != null) {
                  Region button = new Region(keyString, keyValue, x, y, buttonWidth, buttonHeight);
                  buttons.addRegion(button);
                }
              }
            }

            // The font is chosen after the regions exist, because chooseFont measures them.
            drawButtons(g, chooseFont());

          } else {

            Font font = smallFont;
            // Labels longer than 40 characters, and any label shown with a countdown, use the tiny
            // font.
            if (nextIntervalLabel.length() > 40) {
              font = tinyFont;
            }
            if (offsetToNextInterval > 0) {
              font = tinyFont;
            }
            Vector msgText = null;
            int halfLeading = 0;
            int textAndLeading = 0;
            if (nextIntervalLabel.length() > 0) {
              msgText = wrapText(font, nextIntervalLabel, width - border*2);
              // halfLeading is half the wrapped label's height in title-line units. The reserved
              // area is at least one line plus 2 pixels.
              halfLeading = msgText.size() * titleHeight / 2;
              textAndLeading = Math.max(titleHeight + 2, halfLeading*2);
            }

            textRenderer.highlight = -1;
            g.setColor(0x000066);

            // Height left for the big digits after the title, the bottom label, and a border above
            // and below.
            int mainHeight = height - top - textAndLeading - border*2;

            if (readyScreen) {
              String readyMsg;

              // wrapText drops empty lines, so "Get Ready\n\n" plus the label yields two lines,
              // not three.
              readyMsg = (offsetToNextInterval > 0 ? "Get Ready\n\n" : "") + nextIntervalLabel + "\n";

              if (readyMsg != null) {
                int reservedWidth = 2*border + 2*padding;
                Font readyFont = bigFont;
                Vector textBlock = wrapText(readyFont, readyMsg, width - reservedWidth);
                drawLines(g, readyFont, width/2, height/2, backColor, 0x000066, textBlock);
              }

            } else if (offsetToNextInterval > 0) {

              int promptHalfHeight;
              { String delayString = "Get Ready";
                Font promptFont = smallFont;
                Vector lines = wrapText(promptFont, delayString, width - 2*border - 2*padding);
                promptHalfHeight = lines.size() * titleHeight / 2;
                // The centre line sits half the prompt block below top, so drawLines puts the
                // block's top edge at top.
                int delayPromptTop = top + promptHalfHeight;
                drawLines(g, promptFont, width/2, delayPromptTop, faintColor, 0x000066, lines);
              }

              top += promptHalfHeight;
              top += promptHalfHeight;

              // The countdown digits get what remains of the main area after the prompt.
              int fontSize = mainHeight - (promptHalfHeight*2);
              String mainIntervalPrompt = ""+offsetToNextInterval;

              int y = top;
              int h = fontSize;

              // Fit the countdown inside the pie chart
              int radius;
              // With a pie chart, the digits are limited to a height of twice three quarters of
              // its inner radius. An inner radius of 100 gives 75, so a 200-pixel area shrinks to
              // 150 and moves down 25.
              if (highlight != -1 && (2*(radius = 3 * highlight / 4)) < h) {
                int diff = h - (2*radius);
                y += diff/2;
                h = radius*2;
              }

              textRenderer.drawText(g, mainIntervalPrompt, width/2, y, width, h, backColor);
              top += fontSize;
            } else if (index < 0) {
            } else {

              // Two rows share the main height, each getting half of it less one pixel.
              int fontSize = mainHeight / 2 - 1;
              int maxFontSize = fontSize;

              // Prompts longer than two characters (the m:ss form) get a background box symmetric
              // about the screen centre. Its left edge is 3 pixels left of width/2 plus the offset
              // getOffsetX returns.
              if (delayPrompt.length() > 2) {
                top += 2;
                int offsetX = textRenderer.getOffsetX(width/2, width, maxFontSize, delayPrompt.length());
                int boxWidth = width/2 + offsetX;
                int boxLeft = boxWidth - 3;
                int boxHeight = mainHeight + 5;
                int boxTop = top - 3;
                boxWidth = width - 2*boxLeft;
                g.setColor(backColor);
                g.fillRect(boxLeft + 1, boxTop + 1, boxWidth - 1, boxHeight - 1);
              }

              final int pitchGaps = 0;
              Math.max(maxTextWidth, tinyFont.getHeight());

              // Without a pie chart, both counts stack in two rows, or a single count fills the
              // main height. With a pie chart, textRenderer.drawLines places the rows around the
              // screen centre using the inner radius.
              if (highlight == -1) {
                if (showDelay && showSlack) {
                  textRenderer.drawText(g, delayPrompt, width/2, top, width, maxFontSize, -1);
                  top += maxFontSize + (pitchGaps + 1);
                  textRenderer.drawText(g, standbyPrompt, width/2, top, width, maxFontSize, -1);
                  top += maxFontSize + (pitchGaps + 1);
                } else {
                  int x = width/2;
                  int y = top;
                  int w = width;
                  int h = mainHeight;
                  int[] offsets = textRenderer.drawText(g, displayedPrompt, x, y, w, h, -1);
                  top += mainHeight;
                  x = w/2;
                  y += h/2;
                  // Stores the centre of the drawn prompt plus the offsets drawText returned,
                  // followed by those offsets negated and doubled.
                  pieOffsets[0] = x+offsets[0];
                  pieOffsets[1] = y+offsets[1];
                  pieOffsets[2] = -offsets[0] << 1;
                  pieOffsets[3] = -offsets[1] << 1;
                }
              } else {
                String[] lines = null;

                if (showDelay && showSlack) {
                  lines = new String[] {
                    delayPrompt,
                    standbyPrompt
                  };

                } else {
                  lines = new String[] {
                    displayedPrompt
                  };
                }

                textRenderer.drawLines(g, lines, width/2, height/2, highlight, -1);
                top += mainHeight;
              }
            }

            // The next interval's label goes below the main display, its centre half its block
            // height lower, outlined in the faint colour.
            if (!readyScreen) {
              top += border;
              if (msgText != null) {
                drawLines(g, font, width/2, top + halfLeading, faintColor, 0x000066, msgText);
              }
            }
          }
        }
      }
    }
  }

  private void clearBackground(Graphics g) {
    g.setColor(backColor);
    g.fillRect(0, 0, width, height);
  }

  /**
   * Draws a ring whose angles run clockwise from 12 o'clock. Elapsed time is dark blue, the
   * current one-second slot is highlighted, time up to the limit is light blue, and time after the
   * limit is pale red. If the slot lies past the limit, the part beyond the limit is red and the
   * slot turns pink. Requires total above zero and returns the inner radius.
   */
  private int drawPieChart(Graphics g, int delay, int total, int maxSeconds, int offset) {

    int width = this.width;
    int height = this.height;

    int centreX = width / 2;
    int centreY = height / 2;

    int min = Math.min(width, height);
    int diameter = min * 95 / 100;
    // Whole degrees by integer division: total 60, delay 15 and offset 10 give start 90, slot 6,
    // limit 300, and extents of 88 done, 202 pending and 58 tail.
    int arcStart = delay * 360 / total;
    int arcLength = 360 / total;
    // 361 means no limit when maxSeconds is zero or less; the tail extent then comes out negative
    // and is not drawn.
    int angularRightLimit = 361;

    if (maxSeconds > 0) {
      angularRightLimit = (total - offset) * 360 / total;
    }

    int radius = diameter/2;

    int separator = 2;

    int arcEnd = arcStart + arcLength;
    // Slots under 3 degrees (totals over 120 seconds) use a 1-degree gap between segments instead
    // of 2.
    if (arcLength < 3) {
      separator = 1;
    }

    int doneExtent = arcStart - separator;
    int pendingExtent = angularRightLimit - arcEnd - separator;
    int tailExtent = 360 - angularRightLimit - separator;
    int currentExtent = arcLength - separator;

    int currentColor = 0x9999ff;
    int overdueExtent = 0;
    int tailPhase = angularRightLimit;

    // Current interval runs past the limit
    if (arcEnd > angularRightLimit) {
      doneExtent = angularRightLimit - separator;
      overdueExtent = arcStart - angularRightLimit - separator;
      tailPhase = arcEnd;
      tailExtent = 360 - arcEnd - separator;
      currentColor = 0xff9999;
    }

    // Clears a disc 2 pixels larger first, so an earlier frame's ring does not show through the
    // gaps.
    int offsetRadius = radius+2;
    g.setColor(backColor);
    g.fillArc(centreX - offsetRadius, centreY - offsetRadius, offsetRadius<<1, offsetRadius<<1, 0, 360);
    if (doneExtent > 0) {
      g.setColor(0x3333ff);
      // MIDP arcs start at 3 o'clock and run counter-clockwise, so a start of 90 with a negative
      // extent runs clockwise from 12 o'clock.
      g.fillArc(centreX - radius, centreY - radius, diameter, diameter, 90, -doneExtent);
    }
    if (pendingExtent > 0) {
      g.setColor(0xddddff);
      g.fillArc(centreX - radius, centreY - radius, diameter, diameter, 90 - arcEnd, -pendingExtent);
    }
    if (overdueExtent > 0) {
      g.setColor(0xff3333);
      g.fillArc(centreX - radius, centreY - radius, diameter, diameter, 90 - angularRightLimit, -overdueExtent);
    }
    if (tailExtent > 0) {
      g.setColor(0xffdddd);
      g.fillArc(centreX - radius, centreY - radius, diameter, diameter, 90 - tailPhase, -tailExtent);
    }
    if (currentExtent > 0) {
      g.setColor(currentColor);
      g.fillArc(centreX - radius, centreY - radius, diameter, diameter, 90 - arcStart, -currentExtent);
    }
    g.setColor(backColor);
    // Filling the centre 10 pixels in leaves a 10-pixel ring; the inner radius is returned for
    // placing the digits.
    int innerRadius = radius - 10;
    g.fillArc(centreX - innerRadius, centreY - innerRadius, innerRadius<<1, innerRadius<<1, 0, 360);
    return innerRadius;
  }

  /**
   * Fills (when outLine is set) and borders a box padding pixels larger than the content on every
   * side of (x, y). Weight 1 draws a plain rectangle, larger weights a bevel with the top and left
   * edges lightened more than the bottom and right, and weight 0 no border. Returns the box's
   * top-left corner.
   */
  private Point drawFrame(Graphics g, int x, int y, int contentW, int contentH, int backColor, boolean outLine, int borderWeight, int fgColor) {
    int totalW = contentW + padding*2 - 1;
    int totalH = contentH + padding*2 - 1;

    int gridX = x - padding;
    int gridY = y - padding;

    g.setColor(backColor);
    if (outLine)
      g.fillRect(gridX, gridY, totalW+1, totalH+1);

    if (borderWeight == 1) {
      g.setColor(fgColor);
      g.drawRect(gridX, gridY, totalW, totalH);

    } else {
      for (int i = 0; i < borderWeight; i++) {
        g.setColor(fgColor | 0xcccccc);
        g.drawLine(gridX+i, gridY+i, gridX+totalW-i, gridY+i);
        g.drawLine(gridX+i, gridY+i, gridX+i, gridY+totalH-i);
        g.setColor(fgColor | 0x444444);
        g.drawLine(gridX+totalW-i, gridY+totalH-i, gridX+totalW-i, gridY+i);
        g.drawLine(gridX+totalW-i, gridY+totalH-i, gridX+i, gridY+totalH-i);
      }
    }

    return new Point(this, gridX, gridY);
  }

  /**
   * Splits on newlines, appending one so the final segment is also processed, and word-wraps each
   * segment; empty segments add no line.
   */
  private Vector wrapText(Font font, String message, int maxWidth) {
    Vector lines = new Vector();
    message = message + "\n";
    int i = 0;
    for (int j; (j = message.indexOf('\n', i)) != -1; ) {
      Vector wrapped = wrapLine(font, maxWidth, message.substring(i, j));
      for (int z = 0; z < wrapped.size(); z++) {
        lines.addElement(wrapped.elementAt(z));
      }
      i = j+1;
    }
    return lines;
  }

  /**
   * Centres each line on x and the whole block on y: with 3 lines of a 20-pixel font and y of 160,
   * the tops are 130, 150 and 170. A framed box is drawn only when backColor's top byte is zero
   * and it differs from fgColor. A nonzero top byte instead makes drawOutlinedText outline each
   * line with it.
   */
  private void drawLines(Graphics g, Font font, int x, int y, int backColor, int fgColor, Vector lines) {
    int count = lines.size();
    int f = Integer.MAX_VALUE;
    int fontHeight = font.getHeight();
    int[][] positions = new int[count][2];
    int maxWidth = 0;
    for (int z = 0; z < count; z++) {
      String message = (String) lines.elementAt(z);
      int width;
      if ((width = font.stringWidth(message)) > maxWidth)
        maxWidth = width;
      // Rounds half the width up so odd widths stay centred; f ends as the leftmost line start,
      // which the frame uses.
      int w = (width+1)/2;
      int left = x - w;
      if (left < f)
        f = left;
      positions[z][0] = left;
      positions[z][1] = y - (((fontHeight*count) + 1) / 2) + (fontHeight * z);
    }

    int rgb = backColor;
    boolean transparent = (backColor & 0xff000000) != 0;

    if (transparent != true && fgColor != backColor && count > 0) {
      drawFrame(g, f, positions[0][1], maxWidth, fontHeight*count, backColor, true, 0, fgColor);
    }
    
    g.setFont(font);
    for (int z = 0; z < count; z++) {
      drawOutlinedText(g, (String) lines.elementAt(z), positions[z][0], positions[z][1], rgb, fgColor);
    }
  }

  /**
   * Draws text with its top-left at (left, top). When outline has a nonzero top byte, it draws a
   * halo first, image-based or by repeated drawing; plain text in fg is then drawn whenever the
   * image path did not complete.
   */
  private void drawOutlinedText(Graphics g, String text, int left, int top, int outline, int fg) {

    if (text.length() == 0)
      return;
    boolean drawn = false;
    Font font = g.getFont();
    int width = font.stringWidth(text);
    if (width > 0) width--;

    if ((outline & 0xff000000) != 0) {
      // The fallback draws the text four times at diagonal 1-pixel offsets in the outline colour;
      // the plain text goes on top at the end of the method.
      if (outlineUnsupported) {
        // Fallback after image-based outlining failed
        if (outlineHalfHeight == -1) {
          outlineHalfHeight = font.getHeight()/2;
        }
        g.setColor(outline);
        for (int x = left-1; x <= left+1;x +=2) { 
          for (int y = top-1; y <= top+1; y += 2) {
            g.drawString(text, x, y, Graphics.LEFT|Graphics.TOP);
          }
        }
      } else try {
        int fontHeight = font.getHeight();
        // The image has a margin of pixelSize on each side. With outlineOffset 1 and a 40-pixel
        // string (reduced to 39 above), the image is 43 pixels wide.
        int pixelSize = 1 + outlineOffset;
        int imageWidth = width + (pixelSize << 1); 
        if (offscreenImage == null || offscreenImage.getWidth() < imageWidth || offscreenImage.getHeight() < fontHeight) {
          offscreenImage = Image.createImage(imageWidth, fontHeight);
          offscreenGraphics = offscreenImage.getGraphics();
          offscreenPixels = new int[imageWidth * fontHeight];
        }

        int[] rgb = offscreenPixels;
        Graphics g1 = offscreenGraphics;
        // Text is drawn on an opaque fill of the outline colour, so every non-glyph pixel reads
        // back as the same fill value.
        g1.setColor(outline | 0xff000000);
        g1.fillRect(0, 0, imageWidth, fontHeight);
        g1.setFont(font);
        g1.setColor(fg);

        g1.drawString(text, pixelSize, 0, Graphics.LEFT|Graphics.TOP);
        offscreenImage.getRGB(rgb, 0, imageWidth, 0, 0, imageWidth, fontHeight);

        // The top-left pixel lies in the left margin, so it holds the fill value; it is sampled,
        // then made transparent.
        int background = rgb[0];
        rgb[0] = 0;

        // Only the top third of rows is scanned downward, and rows from three quarters of the
        // height up from the bottom; rows in between keep their fill.
        int topCentre = fontHeight/3;
        int bottomCentre = fontHeight*3/4;

        // Make the background transparent except next to the glyph pixels
        for (int i = 0; i < imageWidth; i++) {
          // The first and last columns are always made fully transparent.
          if (i < 1 || i >= imageWidth-1) {
            for (int j = 0; j<fontHeight; j++) {
              rgb[i + j*imageWidth] = 0;
            }
            continue;
          }
          int centreLine = -1;
          int imageCentre = -outlineOffset;
          int centreRight = outlineOffset;

          // Narrows the horizontal window at the image edges so neighbour reads stay within the
          // margins.
          while (i + imageCentre < pixelSize - outlineOffset) {
            imageCentre++; 
          }
          while (i + centreRight >= imageWidth - (pixelSize - outlineOffset)) {
            centreRight--;
          }

          // An out-of-range index ends the work on this column only.
          try { 
            // Top scan: clears fill pixels from row 0 downward. Clearing stops at the first glyph
            // pixel in this column, or where a glyph pixel lies outlineOffset rows below within
            // the window; the fill from there on stays as outline.
            for (int j = 0; j < topCentre; j++) {
              int imageOffset = i + j * imageWidth;
              if (rgb[imageOffset] != background) {
                centreLine = j;
                break;
              }
              if (j + outlineOffset < fontHeight) {
                int below = imageOffset + outlineOffset * imageWidth;
                for (int k = below + imageCentre; k <= below + centreRight; k++) {
                  int pixel = rgb[k];
                  if (pixel != background && pixel != 0) {
                    centreLine = j + 1;
                    break;
                  }
                }
              }
              if (centreLine == -1) {
                rgb[imageOffset] = 0;
              }
            }
            // The bottom scan runs from the last row up to bottomCentre, clearing fill until a
            // glyph pixel is at, or outlineOffset rows above, the current row.
            if (bottomCentre < fontHeight) {
              centreLine = bottomCentre;
            }
            if (centreLine != -1) {
              int bottomLeft = -1;
              for (int j = fontHeight - 1; j > centreLine; j--) {
                int imageOffset = i + j * imageWidth;
                if (rgb[imageOffset] != background) {
                  break;
                }
                if (j>=outlineOffset) {
                  int above = imageOffset - outlineOffset * imageWidth;
                  for (int k = above + imageCentre; k <= above + centreRight; k++) {
                    int pixel = rgb[k];
                    if (pixel != background && pixel != 0) {
                      bottomLeft = j - 1;
                      break;
                    }
                  }
                }
                if (bottomLeft == -1) {
                  rgb[imageOffset] = 0;
                }
              }
            }
          } catch (ArrayIndexOutOfBoundsException ae) { }
        }

        // processAlpha true keeps the cleared pixels transparent; the image is shifted left by the
        // margin so the glyphs land at left.
        Image i2 = Image.createRGBImage(rgb, imageWidth, fontHeight, true);
        g.drawImage(i2, left-pixelSize, top, Graphics.LEFT|Graphics.TOP);
        drawn = true;
      } catch (Throwable t) {
        // Any failure drops the buffers and switches every later call to the fallback; this call
        // draws plain text.
        offscreenImage = null;
        offscreenPixels = null;
        outlineUnsupported = true;
      }
    }

    if (!drawn) {
      g.setColor(fg);
      g.drawString(text, left, top, Graphics.LEFT|Graphics.TOP);
    }
  }

  /**
   * Greedy word wrap by measured width. Leading spaces of a line are skipped, a line breaks after
   * its last space (the space stays on the line), and a word with no earlier space breaks at the
   * character that overflows. For example "aa bb", at a width fitting four equal-width characters,
   * yields "aa " and "bb".
   */
  private static Vector wrapLine(Font font, int maxWidth, String message) {
    Vector lines = new Vector();
    int length = message.length();
    int left = 0;
    int lastSpace = -1;
    int right = 0;
    while (right < length) {
      char ch = message.charAt(right++);
      if (ch == ' ') {
        if (right == left + 1) {
          left++;
          continue;
        }
        lastSpace = right - 1;
      }
      int width = font.substringWidth(message, left, right-left);
      if (width > maxWidth) {
        if (lastSpace == -1) {
          right--;
        } else {
          right = lastSpace + 1;
        }
        lines.addElement(message.substring(left, right));
        left = right;
        lastSpace = -1;
      }
    }
    if (right - left > 0)
      lines.addElement(message.substring(left, right));
    return lines;
  }

  /**
   * Places the buttons in one centred column below top, one per row: Volume + and -, Restart and
   * Skip when option bit 8 is set, Pause, and Stop only with pointer input. For example, 280 free
   * pixels and 6 rows give a pitch of 40, a gap of 10, a height of 30, and the first button 25
   * pixels below top plus the translation.
   */
  private void layoutButtons(Graphics g, int top) {

    boolean backNextKeys = (optionFlags & 8) != 0;
    int translateX = g.getTranslateX();
    int translateY = g.getTranslateY();

    int y = translateY + top;
    int rows = 3+(hasPointerEvents ? 1 : 0)+(backNextKeys ? 2 : 0);

    int w;
    w = this.width;

    int availW = w;
    int availH = height - y;
    // The row pitch is the free height divided by the row count plus one; the gap is that pitch
    // clamped to 2..10, and the button height is pitch minus gap.
    int buttonW = (availH/(rows + 1));

    buttonGap = Math.min(availW, buttonW);
    buttonGap = Math.min(10, buttonGap);
    buttonGap = Math.max(2, buttonGap);
    buttonWidth = w - buttonGap; 
    // Width is the widest caption, capped at the screen width less the gap.
    buttonWidth = Math.min(keyLabelWidth, width - buttonGap);
    buttonHeight = buttonW - buttonGap;

    int mainAreaX = (width - buttonWidth) / 2 + translateX;
    int mainAreaY = (buttonW + buttonGap) / 2 + y;

    int i = 0;

    Integer key;
    Point position;

    key = new Integer(KEY_VOLUME_UP);
    position = new Point(this, mainAreaX + w*0, mainAreaY + buttonW*i++);
    putButton(key, position);

    key = new Integer(KEY_VOLUME_DOWN);
    position = new Point(this, mainAreaX + w*0, mainAreaY + buttonW*i++);
    putButton(key, position);

    if (backNextKeys) {
      key = new Integer(KEY_RESTART);
      position = new Point(this, mainAreaX + w*0, mainAreaY + buttonW*i++);
      putButton(key, position);

      key = new Integer(KEY_SKIP);
      position = new Point(this, mainAreaX + w*0, mainAreaY + buttonW*i++);
      putButton(key, position);
    }

    key = new Integer(' ');
    position = new Point(this, mainAreaX + w*0, mainAreaY + buttonW*i++);
    putButton(key, position);

    if (hasPointerEvents) {
      key = new Integer('S');
      position = new Point(this, mainAreaX + w*0, mainAreaY + buttonW*i);
      putButton(key, position);
    }
  }

  private void putButton(Integer key, Point position) {
    buttonMap.put(key, position);
  }

  /**
   * Switches the button panel: 0 hides it. 1 shows it and starts a timed status (30 seconds when
   * the panel was hidden, 2 when already shown), after which paint hides it again; case 1 falls
   * through so it also sets buttonsVisible. Any change of state marks the regions for rebuilding.
   */
  private void setState(int state) {

    if (buttons == null) {
      buttons = new ButtonList();
      buttonsDirty = true;
    }
    
    if (currentState != state) {
      buttonsDirty = true;
    }

    switch (state) {
      case 0:
        buttonsVisible = false;
        break; 
      case 1:
        setStatusFlags(0x8010, !buttonsVisible ? 30 : 2);
      default:
        buttonsVisible = true;
        break;
    }
    currentState = state;
  }

  /**
   * Only codes with bit 0x8000 start a deadline, i seconds from now. Other codes, including 0,
   * replace the flags without touching an existing deadline.
   */
  private void setStatusFlags(int flag, int i) {
    statusFlags = flag;
    if ((statusFlags & 0x8000) != 0)
      messageUntil = System.currentTimeMillis() + i*1000;
  }

  /**
   * Builds the caption for a known key, records it in keyLabels and widens keyLabelWidth. Without
   * pointer input, the caption is prefixed by the device's bracketed name for the key, using the
   * key code of its game action when there is one. If no name is found, the key gets no caption
   * and therefore no button.
   */
  private void registerKeyLabel(int keyCode) {
    String s;
    s = null;
    if (keyCode == KEY_VOLUME_UP)
      s = "Volume +";
    else if (keyCode == KEY_VOLUME_DOWN)
      s = "Volume -";
    else if (keyCode == KEY_RESTART)
      s = "Restart";
    else if (keyCode == KEY_SKIP)
      s = "Skip";
    else if (keyCode == ' ')
      s = "Pause";
    else if (keyCode == 'S')
      s = "Stop";
    else if (keyCode == Canvas.KEY_NUM5)
      s = "Start";
    if (s != null  && !hasPointerEvents) {
      String keyName = null;
      int key = keyCode;
      try {
        try {
          int gameCode;
          if ((gameCode = getGameAction(key)) != 0) {
            key = getKeyCode(gameCode);
          }
        } catch (IllegalArgumentException e) { } // handle invalid keys by using name anyway
        keyName = getKeyName(key);
      } catch (Exception e) { }

      if (keyName == null) {
        s = null;
      } else {
        s = "[" + keyName + "] " + s;
      }
    }
    if (s != null) {
      keyLabels.put(new Integer(keyCode), s);
      int width2 = smallFont.stringWidth(s);
      if (width2 > keyLabelWidth) 
        keyLabelWidth = width2;
    }
  }

  /**
   * Finds the smallest button width and height, starting from the screen size. Falls back to the
   * tiny font when the small font is taller than a button or the widest caption does not fit with
   * 4 pixels to spare.
   */
  private Font chooseFont() {
    int maxFontWidth = width;
    int maxFontHeight = height;

    for (int i = 0; i < buttons.size(); i++) {
      Region button = buttons.regionAt(i);
      int width2 = button.getWidth();
      int height2 = button.getHeight();
      if (width2 < maxFontWidth)
        maxFontWidth = width2;
      if (height2 < maxFontHeight)
        maxFontHeight = height2;
    }

    Font buttonFont = smallFont;
    if (buttonFont.getHeight() > maxFontHeight || keyLabelWidth > maxFontWidth - 4) {
      buttonFont = tinyFont;
    }
    return buttonFont;
  }

  private void drawButtons(Graphics g, Font buttonFont) {
    for (int i = 0; i < buttons.size(); i++) {
      drawButton(g, buttonFont, buttons.regionAt(i));
    }
  }

  /**
   * Draws a button as a filled box 2 pixels larger than its region on every side, with a darker
   * border and a white centred caption. The button matching pressedKey uses the border blue as its
   * fill and a black border.
   */
  private void drawButton(Graphics g, Font buttonFont, Region button) {
    int keyCode = button.index;
    String text = button.label;
    int left = button.left;
    int top = button.top;
    int buttonW = button.getWidth();
    int buttonH = button.getHeight();
    buttonMap.get(new Integer(keyCode));

    // Converts region coordinates to coordinates relative to the current translation.
    int x = left-g.getTranslateX();
    int y = top-g.getTranslateY();

    boolean highlight = keyCode == pressedKey;

    left = x-2;
    top = y-2;
    int maxLeft = buttonW + 4; 
    int maxTop = buttonH + 4;

    int outRed = 0x9999ff;
    int msgLine = 0xff;
    int whiter = 0xffffff;

    if (highlight) {
      outRed = 0xff;
      msgLine = 0;
    }

    g.setColor(outRed);
    g.fillRect(left, top, maxLeft, maxTop);
    g.setColor(msgLine);
    g.drawRect(left, top, maxLeft-1, maxTop-1);

    g.setColor(whiter);
    g.setFont(buttonFont);
    int fontHeight = buttonFont.getHeight();
    int yOffset = (buttonH-fontHeight)/2;
    g.drawString(text, x+buttonW/2, y+yOffset, Graphics.HCENTER|Graphics.TOP);
  }

  /**
   * Pads values below 10 with one zero: 5 gives "05" and 42 gives "42"; values of 100 or more come
   * out unchanged.
   */
  private static String formatTwoDigits(int i) {
    return (i < 10 ? "0" : "")+Integer.toString(i);
  }

  /**
   * The message shows for the given number of seconds through the 0x8080 status, which paint
   * checks.
   */
  public final void showMessage(String message, int seconds) {
    this.message = message;
    setStatusFlags(0x8080, seconds);
  }

  /**
   * Turns one key or pointer code into an action and requires a session. Lower-case letters are
   * raised, the letter block WERSDFZXC becomes '1' to '9' (e becomes E, index 1, so '2', volume
   * up), and D-pad actions become '2', '8', '6', '4' and '5'. Branches are tried in order: any key
   * when stopTime is not Integer.MIN_VALUE, any key while paused, Pause, then Start/Stop; the rest
   * change volume, restart or skip.
   */
  private void handleKey(int code) {

    if (browser.locked) {
      showMessage("Screen locked. Press Unlock", 2);
      return;
    }

    // Convert letters and mobile keyboard buttons to keypad numbers

    if (code == 0)
      return;
    // actionCode holds the remapped code; the pause and stop checks below still test the original
    // code too.
    int actionCode = code;
    int state = 0;
    boolean arranged = false;

    // Convert letters to upper-case
    if (actionCode >= 'a' && actionCode <= 'z') {
      actionCode += 'A'-'a'; // upper case
    }

    // Remap the letter block WER/SDF/ZXC to keypad digits 1-9

    int keypadIndex;
    if ((keypadIndex="WERSDFZXC".indexOf(actionCode)) >= 0) {
      actionCode = '1'+ keypadIndex;
    }
    // A tap outside every button reaches here as Integer.MIN_VALUE.
    try { // getGameAction may throw IllegalArgumentException for some keys

      // Map any mobile screen D-pad to numbers, and continue from there
      switch (getGameAction(actionCode)) {
        case UP: actionCode = '2'; break; 
        case DOWN:actionCode = '8'; break; 
        case RIGHT:actionCode = '6'; break; 
        case LEFT:actionCode = '4'; break; 
        case FIRE:actionCode = '5'; break; 
      }    

    } catch (IllegalArgumentException k) { };


    // Pause and Stop test the raw code, so ' ', KEY_NUM0 and upper-case 'S' work, while Start/Stop
    // also accepts anything remapped to '5'. These branches hide the panel and set finished.
    if (session.stopTime != Integer.MIN_VALUE) {
      browser.startStop();
      finished = true;
      setState(0);
    } else if (session.paused) {
      browser.resumeSession();
      finished = true;
      setState(0);
    } else if (code == ' ' || code == Canvas.KEY_NUM0) {
      browser.pauseSession();
      finished = true;
      setState(0);
    } else if (code == 'S' || actionCode == Canvas.KEY_NUM5) {
      browser.startStop();
      finished = true;
      setState(0);

    } else {

      switch (actionCode) {
        case Canvas.KEY_NUM2:
          browser.adjustVolume(10);
          // The state picks paint's event text; volume changes also request an immediate repaint
          // through arranged.
          state = 0x8004;
          arranged = true;
          break;

        case Canvas.KEY_NUM8:
          browser.adjustVolume(-10);
          state = 0x8008;
          arranged = true;
          break;

        case Canvas.KEY_NUM4:
          // Restart and skip need option bit 8; without it, the key falls through to the panel
          // toggle below.
          if ((optionFlags & 8) != 0) {
            browser.restartSession();
            state = 0x8001;
          }
          break;

        case Canvas.KEY_NUM6:
          if ((optionFlags & 8) != 0) {
            browser.skipSession();
            state = 0x8002;
          }
          break;
      }

      // Every event shows for 2 seconds; a zero state clears the flags instead.
      setStatusFlags(state, 2);
      // An unmapped positive code, or a tap outside all buttons (Integer.MIN_VALUE), shows the
      // panel when it is hidden and hides it when it is shown.
      if (state == 0 && (actionCode > 0 || actionCode == Integer.MIN_VALUE)) {
        setState(buttonsVisible ? 0 : 1);
        arranged = true;
      }
    }

    if (arranged) {
      repaint();
    }
  }

 
  /**
   * Skips the release repaint after a playback command set finished, until the next paint clears
   * it.
   */
  private void repaintIfVisible() {
    if (!finished)
      repaint();
  }

  public final void keyPressed(int keyCode) {
    if (!isIgnoredKey(keyCode))
      handleKey(keyCode);
  }

  public final void keyRepeated(int keyCode) {
    if (!isIgnoredKey(keyCode))
      handleKey(keyCode);
  }

  /**
   * Releasing a key clears the pressed-button highlight.
   */
  public final void keyReleased(int keyCode) {
    if (!isIgnoredKey(keyCode)) { 
      pressedKey = 0;
      repaintIfVisible();
    }
  }

  private boolean isIgnoredKey(int keyCode) {
    return ignoredKeys.contains(new Integer(keyCode));
  }

  /**
   * The touched button's code is highlighted and sent through keyPressed, so the ignored-key list
   * also applies to taps; a miss sends Integer.MIN_VALUE.
   */
  public final void pointerPressed(int px, int py) {
    int code = findButtonAt(px, py);
    pressedKey = code;
    keyPressed(code);
  }

  public final void pointerReleased(int px, int py) {
    pressedKey = 0;
    repaintIfVisible();
  }

  /**
   * Integer.MIN_VALUE stands for no button, which handleKey treats as a panel toggle, unlike the 0
   * it ignores.
   */
  private int findButtonAt(int px, int py) {
    Integer code = buttons.keyAt(px, py);
    int keyCode = Integer.MIN_VALUE; // no button hit
    if (code != null)
      keyCode = code.intValue();
    return keyCode;
  }

  public final void hideNotify() {
    super.hideNotify();
  }

  /**
   * On return to the foreground during background sleep, calls resumeRequest on the browser's
   * midlet.
   */
  public final void showNotify() {
    if (browser.backgroundSleep) {
      browser.midlet.resumeRequest();
    }
  }  
}
