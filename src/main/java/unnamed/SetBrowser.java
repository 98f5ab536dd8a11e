/*
 * Runs the interval-timer part of the app: it lists the named Sets kept as record stores, creates,
 * opens and deletes them, and plays a chosen Set as a timed PlaybackQueue session. The menu layer
 * calls process to build each screen and resolve to act on the chosen command. tick drives the
 * running session once per wall-clock second and hands sound work to the inner Ticker thread.
 * Settings live as single bytes in the inherited recordData: 0 vibrate, 1 countdown, 2 volume, 80
 * backlight, 82 end sound. saveRecords and startup store and restore the current Set name and
 * session state there.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Subclasses supply the sound list (populateSounds), the built-in Set names (getSetNames), how a
 * Set is created (createSet) and the custom player (createPlayer); everything else here works
 * through those four hooks.
 */
public abstract class SetBrowser extends StoredRecordBase implements UiStrings {
   public Command startCommand;
   public Command stopCommand;
   public Command openCommand;
   public ShapeLayout screen;
   public Displayable displayed;
   /**
    * These choice groups are static, so every instance edits the same form items; in each On/Off
    * group "On" is index 0, which is why a stored byte of 0 means on.
    */
   public static ChoiceGroup vibrateChoice;
   public static ChoiceGroup backlightChoice;
   public static ChoiceGroup backgroundChoice;
   public static ChoiceGroup countdownChoice;
   public static ScaledGauge volumeGauge;
   public static ChoiceGroup repeatChoice;
   private NoteEvent vibrateItem;
   private NoteEvent repeatItem;
   private NoteEvent countdownItem;
   private NoteEvent volumeItem;
   private NoteEvent backlightItem;
   /**
    * Holds the settings whose defaults onReset writes back into recordData; the one built for byte
    * 81 is not in this array.
    */
   private NoteEvent[] settingItems;
   public static String[] soundNames;
   public static String[] soundNamesWithDefault;
   /**
    * Sound players by index, filled by loadSounds; getCurrentPlayer picks from it by index, and
    * pause and close close every entry.
    */
   private static ItemVector players;
   public static String lastSoundName;
   public static int selectedIndex;
   public static Option lastPlayer;
   public int repeatCount;
   public static String pendingTitle;
   public static String pendingText;
   private String selectedName;
   private static boolean mixingSupported;
   private Option activePlayer;
   private SetBrowser.Ticker ticker;
   /**
    * Wall-clock second of the last session update, so tick calls session.update at most once per
    * second.
    */
   private int lastTickSecond;
   private TextField nameField;
   public int timeLimit;
   public int setLimit;
   private static ItemRegistry storeHelper;
   private static Item[] itemBuffer;
   private static byte intervalValue;
   public String currentSet;
   public PlaybackQueue session;
   /**
    * Index of the sound to play next, or -2 for the end sound; pendingOffset only gates vibration
    * in startPlayer.
    */
   private int pendingIndex;
   private int pendingOffset;
   private FrameThrottle scheduler;
   private int lastVolume;
   private int lastPlayedIndex;
   public boolean backgroundSleep;

   public static String openLabel() {
      return "Open";
   }

   /**
    * Rebuilds the player list from the subclass, drops hidden entries and restores the previous
    * selection by name. When lastSoundName is not found (it starts as an empty string) the
    * selection falls back to 0. soundNamesWithDefault puts "Default" in front, so three sounds
    * give four entries, with sound i at index i + 1.
    */
   private void loadSounds() {
      players = new ItemVector();
      this.populateSounds(players);
      players.resetStates();
      players.removeHidden();
      soundNames = players.getNames();
      selectedIndex = players.indexOfName(lastSoundName);
      if (selectedIndex == -1) {
         selectedIndex = 0;
      }

      soundNamesWithDefault = new String[1 + soundNames.length];
      soundNamesWithDefault[0] = "Default";
      System.arraycopy(soundNames, 0, soundNamesWithDefault, 1, soundNames.length);
   }

   public abstract void populateSounds(ItemVector list);

   /**
    * Closes each player in turn; the work is done in the loop's update clause, so the body is
    * empty. It needs loadSounds to have run first.
    */
   private static void closeAllPlayers() {
      Enumeration ep;
      for(ep = players.elements(); ep.hasMoreElements(); ((Option)ep.nextElement()).close()) {
      }

   }

   /**
    * Errors from stop or close are ignored, but activePlayer is always cleared in finally, so the
    * next getCurrentPlayer builds a fresh player instead of reusing this one.
    */
   private void stopPlayer() {
      if (this.activePlayer != null) {
         try {
            this.activePlayer.stop();
            this.activePlayer.close();
         } catch (Exception e) {
            ;
         } finally {
            this.activePlayer = null;
         }

      }
   }

   /**
    * Stops the Ticker thread together with the session; the Ticker starts again when startSet
    * calls start.
    */
   private void closeSession() {
      if (this.session != null) {
         this.session.close();
         this.ticker.stop();
         this.session = null;
      }

   }

   public final ShapeLayout createScreen() {
      return new ShapeLayout(this);
   }

   /**
    * Builds the commands and setting descriptors, reads the "supports.mixing" system property,
    * loads the sounds and registers the "Interval" item layout that every Set store is opened
    * with. The ticker is not created here; startup creates it on a first start, and startSet
    * relies on it existing.
    */
   public SetBrowser(AppContext context) {
      super(context);
      this.startCommand = new Command("Start", LicenceManager.platformType, 1);
      this.stopCommand = new Command("Stop", LicenceManager.platformType, 1);
      this.openCommand = new Command(openLabel(), Command.SCREEN, 2);
      // The first argument matches the recordData byte read for that setting elsewhere: 0 vibrate,
      // 3 repeat, 1 countdown, 2 volume, 80 backlight.
      this.vibrateItem = new NoteEvent(0, 1, 1, vibrateChoice);
      this.repeatItem = new NoteEvent(3, 1, 1, repeatChoice);
      this.countdownItem = new NoteEvent(1, 1, 1, countdownChoice);
      this.volumeItem = new NoteEvent(2, 1, 50, volumeGauge);
      this.backlightItem = new NoteEvent(80, 1, 1, backlightChoice);
      new NoteEvent(81, 1, 1, backgroundChoice);
      this.settingItems = new NoteEvent[]{this.volumeItem, this.vibrateItem, this.countdownItem, this.repeatItem, this.backlightItem};
      this.repeatCount = 1;
      this.currentSet = null;
      this.session = null;
      String prop;
      // Mixing is switched on only when the property is exactly "true" ignoring case; otherwise
      // the static default false set in the static block stands.
      if ((prop = System.getProperty("supports.mixing")) != null && prop.toLowerCase().equals("true")) {
         mixingSupported = true;
      }

      this.loadSounds();
      itemBuffer = DurationForm.items;
      intervalValue = (byte)storeHelper.register("Interval", DurationForm.items);

      // The strings array is read as pairs: an even index holds a help topic and the next index
      // holds its text.
      for(int i = 0; i < UiStrings.strings.length; i += 2) {
         ui.addHelpText(UiStrings.strings[i], UiStrings.strings[i + 1]);
      }

      this.scheduler = new FrameThrottle(20, 250);
   }

   /**
    * On a first start it sets the limits and creates the Ticker, then reopens the Set saved by
    * saveRecords. The name is the trimmed 28 bytes at offset 8 of recordData. If the session
    * opens, the four ints at 40, 44, 48 and 52 are handed back to restoreState. Any failure while
    * reopening leaves currentSet null, so the app comes up on the Set list instead of aborting
    * startup.
    */
   public void startup(boolean restart) throws Exception {
      this.backgroundSleep = false;
      try {
         super.startup(restart);
         if (!restart) {
            this.initLimits();
            this.ticker = new SetBrowser.Ticker();
         }

         try {
            String name;
            // An all-blank name field means no Set was running when the data was saved, so
            // getDefaultName decides; here it returns null, and then no Set is started.
            if ((name = (new String(this.recordData, 8, 28)).trim()).length() == 0) {
               this.currentSet = getDefaultName();
            } else {
               this.currentSet = name;
            }

            if (this.currentSet != null && this.session == null) {
               this.startSet(this.currentSet);
               if (this.session != null) {
                  int[] state = new int[4];

                  for(int i = 0; i < 4; ++i) {
                     state[i] = (int)super.readLong(40 + 4 * i, 4);
                  }

                  this.session.restoreState(state);
               }
            }
         } catch (Exception e) {
            this.currentSet = null;
         }
      } catch (Throwable t) {
         this.reportError("startApp", t);
      }

   }

   /**
    * Every player is closed here, so resuming depends on getCurrentPlayer preparing players again
    * on demand.
    */
   public final void pause() {
      if (this.session != null) {
         this.session.setPaused(false);
      }

      closeAllPlayers();
      super.pause();
   }

   public final void close() {
      this.closeSession();
      closeAllPlayers();
      super.close();
   }

   /**
    * Unlicensed use is held to two user-created Sets (see checkSetLimit) and a timeLimit of 999,
    * which is passed to every AlertSettings. When no Set store exists at all, createSet is called
    * with null.
    */
   public final void initLimits() {
      if (!this.isLicensed()) {
         this.timeLimit = 999;
         this.setLimit = 2;
      } else {
         this.timeLimit = Integer.MAX_VALUE;
         this.setLimit = Integer.MAX_VALUE;
      }

      if (this.listSetNames().size() == 0) {
         this.createSet(null);
      }

   }

   /**
    * Only built-in Set names are handled. The store is opened once to count its records, and an
    * empty store is filled through createSet. The store is closed before createSet runs, and the
    * caller reopens it afterwards.
    */
   private void initRecordStore(String name, RecordStoreCache store, ItemCodec codec) throws Exception {
      if (!this.getSetNames().contains(name)) {
         return;
      }

      Thread.yield();
      boolean init = false;
      store.open(codec);
      if (store.getNumRecords() < 1) {
         init = true;
      }

      store.close();
      if (init) {
         ui.showWait("Initialising " + name);
         this.createSet(name);
      }

   }

   public final int getRenewalDays() {
      return 31;
   }

   public final boolean isTrialAllowed() {
      return true;
   }

   public static boolean isDemo2() {
      return false;
   }

   public abstract Vector getSetNames();

   public abstract void createSet(String name);

   /**
    * After the base reset it allocates a fresh minimum-length record, writes each setting's
    * default at its offset, and deletes and recreates every built-in Set store as an empty store.
    * Failures on individual stores are ignored, so one missing store does not stop the rest.
    */
   public final void onReset() {
      super.onReset();
      this.recordData = new byte[StoredRecordBase.minDataLength()];

      int i;
      NoteEvent item;
      for(i = 0; i < this.settingItems.length; ++i) {
         item = this.settingItems[i];
         this.writeLong(item.offset, item.length, item.defaultValue);
      }

      Vector names = this.getSetNames();

      for(i = 0; i < names.size(); ++i) {
         String name = (String)names.elementAt(i);
         String storeName = getStoreName(name);

         try {
            this.midlet.deleteRecordStore(storeName);
         } catch (RecordStoreException e) {
            ;
         }

         try {
            RecordStore store = this.midlet.openRecordStore(storeName, true);
            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }
      }

   }

   public static String getDefaultName() {
      return null;
   }

   /**
    * Bit 2 of flags chooses between an empty store and one filled with settings and items. Each
    * records entry gets its 1-based position put in front before it is split on tabs, so
    * records[0] = "a\tb" is parsed as "1a\tb". The seven settings are vibrate, countdown, volume,
    * repeat, then 1, 1 and 0.
    */
   public final void createSetRecord(String setName, int vibrate, int countdown, int volume, int repeat, String[] records, int flags) {
      RecordStoreCache store = null;
      String storeName = getStoreName(setName);

      try {
         try {
            if ((flags & 2) == 0) {
               RecordStore recordStore = this.midlet.openRecordStore(storeName, true);
               recordStore.closeRecordStore();
            } else {
               ItemCodec codec = new ItemRecord(storeHelper, itemBuffer);
               store = new MarkedRecordStore(this.midlet, storeName, intervalValue);
               store.setWriteMode(2);
               store.open(codec);
               AlertSettings settings = new AlertSettings(store, codec, this.timeLimit);
               settings.setSettings(new int[]{vibrate, countdown, volume, repeat, 1, 1, 0});
               if ((flags & 2) > 0) {
                  for(int i = 0; i < records.length; ++i) {
                     settings.addItems(codec, codec.parseItems((i + 1) + records[i], '\t'));
                  }
               }
            }
         } catch (Exception e) {
            // a half-written store is removed again
            if (store != null) {
               try {
                  store.close();
                  store = null;
                  this.midlet.deleteRecordStore(getStoreName(setName));
               } catch (Exception e2) {
                  ;
               }
            }
         }
      } catch (Throwable t) {
         // Runs only for errors the inner catch does not take (non-Exception throwables); the
         // store is closed before the throwable moves on.
         if (store != null) {
            store.close();
         }

         throw t;
      }

      if (store != null) {
         store.close();
      }

   }

   public final void onSave() throws Exception {
      super.onSave();
   }

   /**
    * Writes the current Set name, zero-padded or cut to 28 bytes, at offset 8, and each session
    * state int as 4 bytes from offset 40. This is the layout startup reads back. With no session,
    * the 28 name bytes are zeroed, so the next startup opens no Set.
    */
   public final void saveRecords() throws Exception {
      byte[] data = new byte[28];
      if (this.session != null) {
         if (this.currentSet != null) {
            byte[] name = this.currentSet.getBytes();
            System.arraycopy(name, 0, data, 0, Math.min(name.length, 28));
         }

         int[] state = this.session.getState();

         for(int i = 0; i < state.length; ++i) {
            super.writeLong(40 + 4 * i, 4, state[i]);
         }
      }

      System.arraycopy(data, 0, this.recordData, 8, 28);
      super.saveRecords();
   }

   /**
    * While closed, it only watches for the session's resumeTime and asks the MIDlet to resume once
    * that time is reached. When expired or a refresh is pending, the base class handles the tick.
    * Otherwise it waits for the throttle deadline, advances the session once per second, and
    * schedules the next tick at the next whole second.
    */
   public final void tick(long delay) throws Throwable {
      if (this.closed) {
         if (this.session != null) {
            long t = System.currentTimeMillis();
            long rt;
            if ((rt = this.session.resumeTime) != 0L && t >= rt) {
               this.midlet.resumeRequest();
            }
         }

         super.tick(delay);
      } else if (this.isExpired() || this.refreshRequested) {
         super.tick(delay);
      } else {
         if (this.scheduler != null) {
            this.scheduler.waitForDeadline();
         }

         long now = System.currentTimeMillis();
         // Rounds up to the next whole second: now = 12345 gives 13345 / 1000 = 13, so second =
         // 13000.
         long second = (now + 1000L) / 1000L * 1000L;
         switch(this.state) {
         case 1:
            if (!this.isLicensed()) {
               // the trial allows use on three different days, remembered in bytes 4 to 6
               byte day = (byte)((byte)((int)(now / 86400000L % 100L)));
               byte expected = (byte)(day + 1);
               int index = -1;

               for(int i = 0; i < 3; ++i) {
                  byte v;
                  if ((v = (byte)this.getByte(4 + i)) == 0) {
                     this.setByte(4 + i, expected);
                     this.showMessage("Information", "Use of " + this.getMidletName() + " is restricted to " + 3 + " separate days during the trial period.");
                     index = i;
                     break;
                  }

                  if (v == expected) {
                     index = i;
                     break;
                  }
               }

               if (index == -1) {
                  this.state = 7;
               }
            }

            int priority = Thread.currentThread().getPriority();
            boolean hasSession = false;
            if (this.session != null) {
               hasSession = true;
            }

            if (hasSession) {
               if (priority == Thread.NORM_PRIORITY) {
                  int changed = Math.min(priority + 3, Thread.MAX_PRIORITY);
                  Thread.currentThread().setPriority(changed);
               }

               int seconds = (int)(now / 1000L);
               if (seconds != this.lastTickSecond) {
                  this.lastTickSecond = seconds;
                  // A result of 2 means a sound is due now: the player is prepared, about 200 ms
                  // pass, and then it starts. A result of 1 only prepares the player ahead of
                  // time.
                  int state = this.session.update(now);
                  long sleepTime = 200L;
                  if (state == 2) {
                     if (this.ticker != null) {
                        synchronized(this.ticker) {
                           this.ticker.requestPrepare(true);
                           this.ticker.notify();
                        }
                     } else {
                        long before = now;
                        this.getCurrentPlayer();
                        // The time spent preparing is taken off the 200 ms pause. If preparing
                        // took 150 ms, the sleep is 50 ms; if it took 250 ms, the sleep is
                        // skipped.
                        sleepTime -= System.currentTimeMillis() - before;
                     }
                  }

                  if (sleepTime > 0L) {
                     try {
                        Thread.sleep(sleepTime);
                     } catch (Exception e) {
                        ;
                     }
                  }

                  this.repaintScreen();
                  if (state == 2) {
                     if (this.ticker != null) {
                        synchronized(this.ticker) {
                           this.ticker.requestPlay(true);
                           this.ticker.notify();
                        }
                     } else {
                        this.startPlayer(this.activePlayer, false);
                     }
                  } else if (state == 1) {
                     if (this.ticker != null) {
                        synchronized(this.ticker) {
                           this.ticker.requestPrepare(true);
                           this.ticker.notify();
                        }
                     } else {
                        this.getCurrentPlayer();
                     }
                  }

                  int elapsed;
                  // Goes to background sleep only when the session is running, Background is on,
                  // the next event is more than 5 and at most 7 units away, and the slack is above
                  // 10. The message stays up for 2 seconds, then the app hides its screen and
                  // pauses itself.
                  if (this.session != null && !this.session.wasStopped() && this.session.isBackgroundOn() && (elapsed = this.session.getDelay()) > 5 && elapsed <= 7 && this.session.getSlack() > 10) {
                     this.backgroundSleep = true;
                     this.screen.showMessage("Background sleep\nuntil next\nInterval", 5000);
                     this.screen.repaint();
                     Thread.sleep(2000L);
                     this.midlet.setScreen(null);
                     this.pause();
                     this.midlet.notifyPaused();
                  }

                  // While the backlight setting is on, every tenth second (seconds divisible by
                  // 10) it calls onStateChange(100), and any error from that call is ignored.
                  if (!this.session.wasStopped() && this.isBacklightOn() && (int)(now / 1000L) % 10 == 0) {
                     try {
                        this.midlet.onStateChange(100);
                     } catch (Throwable t) {
                        ;
                     }
                  }
               }
            } else if (priority != Thread.NORM_PRIORITY) {
               Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            }

            // Recomputed after the work above, so the delay counts from the real current time; it
            // never goes below 0.
            second = (now + 1000L) / 1000L * 1000L;
            delay = second - System.currentTimeMillis();
            if (delay < 0L) {
               delay = 0L;
            }
         }

         if (this.scheduler != null) {
            delay = this.scheduler.scheduleDeadline(second);
         }

         super.tick(delay);
      }

   }

   /**
    * Acts on a chosen menu entry and returns the name of a follow-up command, or null. A SELECT on
    * a List returns the selected string. Labels and titles are matched with ==, that is, by
    * identity with the literal strings used when the commands and entries were created.
    */
   public final String resolve(MenuEntry entry) throws Exception {
      String command = null;
      String title = entry.title;
      String label = entry.hint;
      String activeName;
      if (entry.command == List.SELECT_COMMAND && entry.data instanceof List) {
         List list;
         return (list = (List)entry.data).getString(list.getSelectedIndex());
      } else {
         if (title == "New") {
            if (label == "OK") {
               String name = this.nameField.getString();
               if (name.trim().length() > 0) {
                  boolean created = false;
                  RecordStoreCache store = null;
                  RecordStore probe = null;
                  activeName = getStoreName(name);

                  // A store that opens without being created means the name is taken.
                  // RecordStoreNotFoundException is the path that creates a new Set: it checks the
                  // limit, then seeds it with the global vibrate, countdown, volume and backlight
                  // bytes, repeat 1 and a sixth setting of 1.
                  try {
                     probe = openRecordStore(activeName, false);
                     this.ui.showFormAndWait(name + " " + "already exists", 2000);
                  } catch (RecordStoreNotFoundException e) {
                     this.checkSetLimit();
                     store = new MarkedRecordStore(this.midlet, activeName, intervalValue);
                     ItemRecord codec = new ItemRecord(storeHelper, itemBuffer);
                     store.open(codec);
                     AlertSettings settingsRecord = new AlertSettings(store, codec, this.timeLimit);
                     int[] settings = new int[AlertSettings.settingCount];
                     settings[0] = this.getByte(0);
                     settings[1] = this.getByte(1);
                     settings[2] = this.getByte(2);
                     settings[3] = 1;
                     settings[4] = this.getByte(80);
                     settings[5] = 1;
                     settingsRecord.setSettings(settings);
                     created = true;
                     this.selectedName = name;
                  } finally {
                     if (probe != null) {
                        try {
                           closeStore(activeName);
                        } catch (Exception e) {
                           ;
                        }
                     }

                     if (store != null) {
                        store.close();
                        this.requestRefresh();
                     }

                  }

                  // The new Set opens only after finally has closed the creating store, so openSet
                  // works on a closed store.
                  if (created) {
                     this.openSet(this.selectedName);
                  }
               }
            }

            command = "Back";
         } else if (label == "Delete") {
            // Deletes the whole Set store only after the user confirms; without a List selection
            // nothing happens.
            if ((activeName = this.getSelectedName(this.displayed)) != null && this.confirm(label, "Do you want to delete the whole of " + activeName + "?")) {
               this.midlet.deleteRecordStore(getStoreName(activeName));
               this.ui.showFormAndWait(activeName + " " + "deleted", 2000);
               this.requestRefresh();
            }
         } else if (label != "Start" && label != List.SELECT_COMMAND.getLabel()) {
            if (this.session != null && label == "Stop") {
               this.stopSession();
            } else if (this.session != null && label == "Back") {
               this.closeSession();
               this.requestRefresh();
            } else if (this.session != null && label == "Pause") {
               this.pauseSession();
            } else if (this.session != null && label == "Resume") {
               this.resumeSession();
            } else if (this.session != null && label == "Skip") {
               this.skipSession();
            } else if (this.session != null && label == "Restart") {
               this.restartSession();
            } else if (this.session != null && label == "Volume +") {
               this.adjustVolume(10);
            } else if (this.session != null && label == "Volume -") {
               this.adjustVolume(-10);
            } else if (label == openLabel()) {
               if ((activeName = this.getCurrentName()) != null) {
                  this.openSet(activeName);
               }
            } else {
               command = super.resolve(entry);
            }
         } else {
            // Start or Select opens a different Set as the session, while the current one is
            // simply reset by checkSession. activeName is compared to currentSet by reference, so
            // an equal name held in another String instance counts as different, and startSet
            // keeps the session because the names are equal.
            if ((activeName = this.getSelectedName(this.displayed)) != null && activeName != this.currentSet) {
               this.startSet(activeName);
            }

            this.checkSession();
         }

         return command;
      }
   }

   /**
    * For the app's main title it builds either the sorted Set list, with the last selected name
    * preselected, or the running-session screen. It also attaches the commands that fit the
    * current state. The "New" entry gets a 28-character name field, the same width that
    * saveRecords keeps for Set names.
    */
   public final void process(MenuEntry entry) throws Exception {
      String title = entry.title;
      if (!title.equals(this.getMidletName())) {
         if (title == "New") {
            this.nameField = new TextField("Set Name", "", 28, TextField.ANY);
            entry.data = new Item[]{this.nameField};
            entry.extra = new Object[]{LicenceManager.yesCommand, MenuController.cancelCommand};
            return;
         } else {
            super.process(entry);
         }
      } else {
         if (this.session == null) {
            Vector names = listSetNames();
            Vector sorted = SetBrowser.sortNames(names);
            String[] namesArray = new String[names.size()];
            sorted.copyInto(namesArray);
            List setList;
            if ((setList = new List(title, List.IMPLICIT, namesArray, null)).size() == 0) {
               Form mess;
               (mess = new Form(title)).append("No Sets found");
               this.displayed = mess;
            } else {
               this.displayed = setList;
               if (this.selectedName != null) {
                  for(int i = 0; i < namesArray.length; ++i) {
                     if (namesArray[i].equals(this.selectedName)) {
                        setList.setSelectedIndex(i, true);
                        break;
                     }
                  }
               }
            }
         } else {
            if (this.screen == null) {
               this.screen = this.createScreen();
            } else {
               this.repaintScreen();
            }

            this.screen.setSession(this.session);
            this.displayed = this.screen;
         }

         entry.data = this.displayed;
         entry.extra = this.getSettingsExtra();
      }

   }

   /**
    * Opens the Set's store, fills built-in Sets on first use, loads its settings into a
    * SettingsScreen sorted on field 0, and runs that menu modally. The screen is closed whether
    * the menu returns normally or throws.
    */
   private void openSet(String name) throws Exception {
      SettingsScreen settings = null;

      MarkedRecordStore store;
      try {
         ItemRecord items = new ItemRecord(storeHelper, itemBuffer);
         store = new MarkedRecordStore(this.midlet, getStoreName(name), intervalValue);
         this.initRecordStore(name, store, items);
         AlertSettings preferences = new AlertSettings(store, items, this.timeLimit);
         settings = new SettingsScreen(this, name);
         settings.applySettings(preferences);
         RecordItemComparator comparator;
         (comparator = new RecordItemComparator(items)).setSortField(0);
         settings.setScreen(comparator);
         this.ui.runMenu(settings, "(Main Menu)");
      } catch (Throwable t) {
         if (settings != null) {
            settings.close();
         }

         throw t;
      }

      settings.close();
   }

   /**
    * Set names are store names with the " ST" suffix removed. Stores ending in ersSuffix, or not
    * ending in " ST", are skipped.
    */
   private Vector listSetNames() {
      String[] stores = this.midlet.listRecordStores();
      Vector names = new Vector();
      if (stores != null) {
         for(int i = 0; i < stores.length; ++i) {
            String store;
            String name;
            if (!(store = stores[i]).endsWith(ersSuffix) && (name = getSetName(store)) != null) {
               names.addElement(name);
            }
         }
      }

      return names;
   }

   /**
    * Bubble sort that stops after a pass with no swaps. Integers are compared by value and
    * anything else by lower-cased toString, so {"b","A","c"} comes out as A, b, c. An Integer is
    * cast and compared only against its right neighbour, so integer input must be all Integers.
    */
   public static Vector sortNames(Vector unsorted) {
      int length = unsorted.size();
      Object[] objects = new Object[length];
      unsorted.copyInto(objects);

      // bubble sort: integers by value, everything else by lower-case text
      for(int pass = objects.length - 1; pass > 0; --pass) {
         boolean swapped = false;

         for(int i = 0; i < pass; ++i) {
            Object a = objects[i];
            Object b = objects[i + 1];
            boolean outOfOrder = false;
            if (a instanceof Integer) {
               if (((Integer)a).intValue() > ((Integer)b).intValue()) {
                  outOfOrder = true;
               }
            } else {
               String leftName = a.toString();
               String rightName = b.toString();
               if (leftName.toLowerCase().compareTo(rightName.toLowerCase()) > 0) {
                  outOfOrder = true;
               }
            }

            if (outOfOrder) {
               Object temp = objects[i + 1];
               objects[i + 1] = objects[i];
               objects[i] = temp;
               swapped = true;
            }
         }

         if (!swapped) {
            break;
         }
      }

      Vector sorted = new Vector(length);

      for(int i = 0; i < length; ++i) {
         sorted.addElement(objects[i]);
      }

      return sorted;
   }

   /**
    * A new PlaybackQueue is built only when no session exists or the name differs; otherwise the
    * session is kept. lastTickSecond is set one second ahead, so tick does not update in the
    * current second. If building fails, the store is closed and the error passes on.
    */
   public final void startSet(String name) throws Exception {
      MarkedRecordStore store = null;

      try {
         if (this.session == null || !this.session.name.equals(name)) {
            ItemRecord items = new ItemRecord(storeHelper, itemBuffer);
            store = new MarkedRecordStore(this.midlet, getStoreName(name), intervalValue);
            this.initRecordStore(name, store, items);
            AlertSettings preferences = new AlertSettings(store, items, this.timeLimit);
            this.session = new PlaybackQueue(this, name, preferences);
         }

         this.currentSet = name;
         this.ticker.start();
         this.lastTickSecond = (int)((System.currentTimeMillis() + 1000L) / 1000L);
      } catch (Exception e) {
         if (store != null) {
            store.close();
         }

         throw e;
      }
   }

   public final void setPendingIndex(int index, int offset) {
      this.pendingIndex = index;
      this.pendingOffset = offset;
   }

   /**
    * Changes the stored volume in steps and clamps it to 0..100 (95 + 10 gives 100, 5 - 10 gives
    * 0). It plays the pending sound as a preview and writes the value into the session's store
    * under the volume setting's name. A delta of 0 does nothing.
    */
   public final void adjustVolume(int delta) {
      int value = this.getByte(2);
      if (delta == 0) {
         return;
      } else {
         value = Math.max(0, Math.min(value + delta, 100));
         this.setByte(2, value);
         this.playIndex(this.pendingIndex);
         if (this.session != null) {
            this.session.store.setParam(AlertSettings.getSettingName(2), value + "");
         }

      }
   }

   public final byte getVolume() {
      return (byte)this.getByte(2);
   }

   /**
    * Returns the player for pendingIndex, reusing the active one when neither the index nor the
    * volume has changed. Index -2 uses the end sound in byte 82, stored as index + 1 so that 0
    * means none: byte 82 = 3 picks players[2], and 0 falls back to createPlayer. At volume 0
    * nothing is prepared. Preparation errors are ignored, so the player is returned even if
    * unprepared.
    */
   private Option getCurrentPlayer() {
      byte volume;
      if ((volume = this.getVolume()) == 0) {
         return this.activePlayer;
      } else {
         int playIndex;
         int endSound;
         if ((playIndex = this.pendingIndex) == -2 && (endSound = this.getByte(82)) != 0) {
            playIndex = endSound - 1;
         }

         if (this.lastPlayedIndex == playIndex && this.lastVolume == volume && this.activePlayer != null) {
            return this.activePlayer;
         } else {
            Option player;
            if (playIndex == -2) {
               player = this.createPlayer();
            } else {
               player = (Option)players.elementAt(playIndex);
            }

            // without mixing support only one player may hold the audio device
            if (player != this.activePlayer && this.activePlayer != null && !mixingSupported) {
               try {
                  this.activePlayer.deallocate();
               } catch (Exception e) {
                  this.activePlayer.close();
               }
            }

            this.activePlayer = player;
            if (player instanceof MidiSequencePlayer) {
               ((MidiSequencePlayer)player).setVolume(-1);
            }

            try {
               player.handleByte(volume);
               player.prepare();
               if (playIndex == -2 && this.repeatCount != 1) {
                  player.mediaPlayer.setLoopCount(this.repeatCount);
               }

               // These are recorded only after prepare succeeds, so a failed prepare is tried
               // again on the next call.
               this.lastVolume = volume;
               this.lastPlayedIndex = playIndex;
            } catch (Exception e) {
               ;
            }

            return player;
         }
      }
   }

   /**
    * Vibration needs the vibrate byte at 0 ("On") and a pending offset above 0. playIndex sets the
    * offset to 0, so its previews never vibrate. If starting the player fails, a 1500 ms system
    * alarm sound plays at the same volume.
    */
   private void startPlayer(Option player, boolean foreground) {
      if (player != null) {
         if (this.getByte(0) == 0 && this.pendingOffset > 0) {
            this.midlet.vibrate();
         }

         if (foreground) {
            this.repaintScreen();
         }

         byte volume;
         if ((volume = this.getVolume()) > 0) {
            try {
               player.start();
            } catch (Exception e) {
               this.midlet.playAlertSound(AlertType.ALARM, volume, 1500);
            }

         }
      }
   }

   /**
    * Hands play requests to the Ticker thread when it exists, so the caller does not block on
    * preparing audio.
    */
   public final void playIndex(int index) {
      this.setPendingIndex(index, 0);
      if (this.ticker != null) {
         synchronized(this.ticker) {
            this.ticker.requestPlay(true);
            this.ticker.notify();
         }
      } else {
         this.startPlayer(this.getCurrentPlayer(), false);
      }

   }

   /**
    * Plays an end sound at a given volume without changing the saved settings. Bytes 2 and 82 are
    * overridden only for this call and restored in finally. pendingIndex is left at -2 afterwards.
    */
   public final void playWithVolume(int endSound, int volume) {
      int currentEndSound = this.getByte(82);
      byte lastVolume = this.getVolume();

      try {
         this.setByte(2, volume);
         this.setPendingIndex(-2, 0);
         this.setByte(82, endSound);
         this.startPlayer(this.getCurrentPlayer(), false);
      } finally {
         this.setByte(2, lastVolume);
         this.setByte(82, currentEndSound);
      }

   }

   public abstract Option createPlayer();

   /**
    * Inverse of getStoreName: "Morning ST" gives "Morning", and a store without the suffix gives
    * null.
    */
   public static String getSetName(String storeName) {
      String name = null;
      if (storeName.endsWith(" ST")) {
         name = storeName.substring(0, storeName.length() - " ST".length());
      }

      return name;
   }

   public static String getStoreName(String setName) {
      return setName + " ST";
   }

   /**
    * Also stores the result in selectedName, so any non-List screen or empty selection clears it.
    * An empty List shows "No selection".
    */
   public final String getSelectedName(Displayable displayable) {
      int index;
      this.selectedName = null;
      if (displayable instanceof List) {
         List list;
         if ((index = (list = (List)displayable).getSelectedIndex()) != -1) {
            this.selectedName = list.getString(index);
         } else {
            this.ui.showFormAndWait("No selection", 2000);
         }
      }

      return this.selectedName;
   }

   public final String getCurrentName() {
      return this.getSelectedName(this.displayed);
   }

   /**
    * Counts only the Sets that are not built-in and refuses to create another once that count
    * reaches setLimit. Unlicensed, with 2 user Sets, the third attempt throws, after the upgrade
    * info when upgrades are supported.
    */
   private void checkSetLimit() throws Exception {
      Vector names = this.listSetNames();
      int parseCount = 0;

      int i;
      for(i = 0; i < names.size(); ++i) {
         if (!this.getSetNames().contains(names.elementAt(i))) {
            ++parseCount;
         }
      }

      if (parseCount >= this.setLimit) {
         if (LicenceManager.supportsUpgrade()) {
            this.showUpgradeInfo();
         }

         throw new Exception("No more Sets are allowed in this version.");
      }
   }

   public final void pauseSession() {
      if (this.session != null) {
         this.session.setPaused(true);
         this.requestRefresh();
      }

   }

   public final void resumeSession() {
      if (this.session != null) {
         this.session.resume();
         this.requestRefresh();
      }

   }

   public final void skipSession() {
      if (this.session != null) {
         this.session.skipForward();
         this.repaintScreen();
      }

   }

   public final void restartSession() {
      if (this.session != null) {
         this.session.toggle();
         this.repaintScreen();
      }

   }

   public final void checkSession() {
      if (this.session != null) {
         // When the session refuses to reset, help is shown instead of a refresh.
         if (!this.session.reset()) {
            this.ui.showHelp();
            return;
         }

         this.requestRefresh();
      }

   }

   public final void startStop() {
      if (this.session != null && this.session.wasStopped()) {
         this.checkSession();
      } else {
         this.stopSession();
      }

   }

   /**
    * While idle it offers Start, Open, New and Delete. While running it offers Start or Stop,
    * Pause or Resume, Skip, Restart, both volume steps and Back. A locked app gets none of these.
    * The base menu's entries always follow.
    */
   private Vector getSettingsExtra() {
      Vector commands = new Vector();
      if (!this.locked) {
         if (this.session == null) {
            commands.addElement(this.startCommand);
            commands.addElement(this.openCommand);
            commands.addElement("New");
            commands.addElement("Delete");
         } else {
            commands.addElement(this.session.wasStopped() ? this.startCommand : this.stopCommand);
            commands.addElement(this.session.paused ? "Resume" : "Pause");
            commands.addElement("Skip");
            commands.addElement("Restart");
            commands.addElement("Volume +");
            commands.addElement("Volume -");
            commands.addElement(MenuController.backCommand);
         }
      }

      Vector menu = this.buildMenu();
      for(int i = 0; i < menu.size(); ++i) {
         commands.addElement(menu.elementAt(i));
      }

      return commands;
   }

   /**
    * With a Ticker, stopping the player is queued as an expire request on its thread; without one
    * it happens here. A refresh follows unless isDemo2, which here is always false.
    */
   public final void stopSession() {
      if (this.session != null) {
         if (this.ticker != null) {
            synchronized(this.ticker) {
               this.ticker.requestExpire(true);
               this.ticker.notify();
            }
         } else {
            this.stopPlayer();
         }

         this.session.stop();
         if (isDemo2()) {
            return;
         }

         this.requestRefresh();
      }

   }

   public final void repaintScreen() {
      if (this.screen.isShown()) {
         this.screen.repaint();
      }

   }

   private final boolean isBacklightOn() {
      if (this.getByte(80) == 0) {
         return true;
      } else {
         return false;
      }
   }

   static {
      vibrateChoice = new ChoiceGroup("Vibrate", LicenceManager.choiceType, new String[]{"On", "Off"}, null);
      backlightChoice = new ChoiceGroup("Backlight", LicenceManager.choiceType, new String[]{"On", "Off"}, null);
      backgroundChoice = new ChoiceGroup("Background", LicenceManager.choiceType, new String[]{"On", "Off"}, null);
      countdownChoice = new ChoiceGroup("Countdown", LicenceManager.choiceType, new String[]{"None", "First Only", "All"}, null);
      volumeGauge = new ScaledGauge("Volume", 11, 50, 0, 100);
      repeatChoice = new ChoiceGroup("Repeat", LicenceManager.choiceType, new String[]{"On", "Off"}, null);
      lastSoundName = "";
      mixingSupported = false;
      storeHelper = new ItemRegistry();
   }

   // Background worker that prepares, starts and stops the alert players off the UI thread.
   private class Ticker implements Runnable {
      private int ticks;
      private final Integer zero = new Integer(0);
      public final Integer one = new Integer(1);
      private Thread thread;
      private boolean started;
      private Vector pending;
      private boolean prepareRequested;
      private boolean playRequested;
      private boolean expireRequested;
      private Integer mode;
      private SetBrowser owner;

      Ticker() {
         this.pending = new Vector();
         this.prepareRequested = false;
         this.playRequested = false;
         this.expireRequested = false;
         this.mode = this.zero;
         this.owner = SetBrowser.this;
      }

      /**
       * Starts a new thread and wakes any old one; the old one leaves its loop because it is no
       * longer the current thread. The caller then waits in 10 ms steps, up to about one second,
       * for the new thread to reach its wait.
       */
      public final void start() {
         Thread old = this.thread;
         this.thread = new Thread(this);
         if (old != null) {
            synchronized(this) {
               this.notifyAll();
            }
         }

         this.started = false;
         this.thread.start();
         synchronized(this) {
            Thread attempt = this.thread;

            // wait up to a second for the new thread to reach its wait loop
            for(int waited = 0; waited < 1000 && !this.started && this.thread == attempt; waited += 10) {
               try {
                  this.wait(10L);
               } catch (InterruptedException e) {
                  ;
               }
            }
         }

      }

      /**
       * Clearing thread makes the running loop fail its check on the next pass; notifyAll wakes it
       * from wait so that happens at once.
       */
      public final void stop() {
         this.thread = null;
         synchronized(this) {
            this.notifyAll();
         }
      }

      /**
       * Each request method starts the thread again if stop cleared it, so a request after
       * closeSession is not lost.
       */
      private void ensureStarted() {
         if (this.thread == null) {
            this.start();
         }

      }

      public final void requestPrepare(boolean value) {
         this.ensureStarted();
         this.prepareRequested = value;
      }

      public final void requestPlay(boolean value) {
         this.ensureStarted();
         this.playRequested = value;
      }

      public final void requestExpire(boolean value) {
         this.ensureStarted();
         this.expireRequested = value;
      }

      public final void run() {
         if (this.mode != this.zero) {
            synchronized(this.pending) {
               if (this.mode == this.one) {
                  this.requestPrepare(true);
               } else {
                  this.requestPlay(true);
               }
            }

            synchronized(this) {
               this.notify();
            }

            this.mode = this.zero;
         } else {
            // A player is kept 300000 ms (5 minutes) after its last use when repeatCount is not 1,
            // otherwise 5000 ms, before the loop stops it.
            int sleepTime;
            if (this.owner.repeatCount != 1) {
               sleepTime = 300000;
            } else {
               sleepTime = 5000;
            }

            long expiryTime = 0L;

            // Flags are handled in the order prepare, play, expire, and each one restarts the loop
            // so all pending requests run before the thread waits again.
            while(Thread.currentThread() == this.thread && this == SetBrowser.this.ticker) {
               long now = System.currentTimeMillis();

               try {
                  if (this.prepareRequested) {
                     ++this.ticks;
                     this.prepareRequested = false;
                     SetBrowser.this.getCurrentPlayer();
                     if (sleepTime != 0) {
                        expiryTime = now + (long)sleepTime;
                     }
                     continue;
                  }

                  if (this.playRequested) {
                     ++this.ticks;
                     this.playRequested = false;
                     SetBrowser.this.getCurrentPlayer();
                     SetBrowser.this.startPlayer(SetBrowser.this.activePlayer, false);
                     if (sleepTime != 0) {
                        expiryTime = now + (long)sleepTime;
                     }
                     continue;
                  }

                  if (this.expireRequested) {
                     this.expireRequested = false;
                     SetBrowser.this.stopPlayer();
                     continue;
                  }

                  synchronized(this) {
                     this.started = true;
                     // Waits until expiryTime while a player is live. If that time has passed on
                     // waking, it sets an expire request for the next pass. With no expiry pending
                     // it waits up to 60 seconds, or until notified.
                     if (sleepTime != 0 && now < expiryTime) {
                        this.wait(expiryTime - now);
                        if ((now = System.currentTimeMillis()) >= expiryTime) {
                           this.expireRequested = true;
                        }
                     } else {
                        this.wait(60000L);
                     }
                  }
               } catch (Exception e) {
                  ;
               } catch (Throwable t) {
                  LicenceManager.rethrow(t);
               }
            }

            // Whatever ends the loop, the current player is stopped and released on the way out.
            SetBrowser.this.stopPlayer();
         }
      }
   }
}
