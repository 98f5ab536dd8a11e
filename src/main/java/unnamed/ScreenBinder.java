package unnamed;

import java.util.Vector;

/**
 * The Intervals application: its sounds and the Sets of Intervals it installs.
 */
public final class ScreenBinder extends SetBrowser {

   private static final String warmUpSet = "Warm Up";
   private static final String tabataSet = "Tabata";

   public ScreenBinder(AppContext context) {
      super(context);
   }

   // note events: delta ticks, channel, program (or 0x80 note off), note
   private static int[][] chime() {
      return new int[][]{{0, 0, 14, 72}, {48, 0, 0x80, 72}, {0, 0, 14, 76}, {48, 0, 0x80, 76}, {0, 0, 14, 79}, {96, 0, 0x80, 79}};
   }

   public final void populateSounds(ItemVector list) {
      list.addElement(new TonePlayer("Beep", 76, 300));
      list.addElement(new TonePlayer("Low Beep", 64, 600));
      list.addElement(new MidiSequencePlayer("Chime", chime()));
   }

   public final Vector getSetNames() {
      Vector names = new Vector();
      names.addElement(warmUpSet);
      names.addElement(tabataSet);
      return names;
   }

   public final void createSet(String name) {
      // vibrate Off, countdown First Only, volume 50, repeat Off
      if (name == null || name.equals(warmUpSet)) {
         this.createSetRecord(warmUpSet, 1, 1, 50, 1, new String[]{
            "\t30\ts\tWalk\tBeep",
            "\t1\tm\tJog\tChime",
            "\t30\ts\tStretch\tLow Beep"}, 2);
      }

      if (name == null || name.equals(tabataSet)) {
         this.createSetRecord(tabataSet, 1, 1, 50, 1, new String[]{
            "\t20\ts\tWork\tBeep",
            "\t10\ts\tRest\tLow Beep",
            "\t20\ts\tWork\tBeep",
            "\t10\ts\tRest\tLow Beep"}, 2);
      }

   }

   // the default End Sound
   public final Option createPlayer() {
      return new MidiSequencePlayer("End", new int[][]{{0, 0, 14, 79}, {96, 0, 0x80, 79}, {0, 0, 14, 84}, {192, 0, 0x80, 84}});
   }
}
