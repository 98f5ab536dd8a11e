package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Item;

/**
 * States of a player queue for timed audio/visual replay
 */
public final class PlaybackQueue {

    private SetBrowser sink;
    private AlertSettings source;
    public ParameterMap store;
    private ItemCodec format;
    private Vector entries;
    private int pendingTicks = 0;
    public int index;
    public int startTime = Integer.MIN_VALUE; // second at which timing began
    public int stopTime = Integer.MIN_VALUE; // second at which the queue finished
    private int baseTime;
    private int pauseTime = 0;
    public long resumeTime;
    public boolean paused;
    public String name;
    private int lastSecond = -1;
    private int repeatCount;
    private int mode;
    private boolean wrapAround; // wrap to the first entry when past the end
    private int background;
    private DurationForm current; // alert currently (last) displayed
    private int targetIndex; // entry queued to become current
    private DurationForm next; // entry queued to become current
    private int pausedTotal; // accumulates time spent paused
    private int state = 0;


	public PlaybackQueue( SetBrowser browser, String recordSetName, AlertSettings settings ) throws Exception {

        sink = browser;
        name = recordSetName;
        source = settings;
        source.prepare();
        format = source.format;
        store = source.getStore();


        // Persistent parameters of the record set
        int[] set = source.getSettings();

        mode = set[1];
        background = set[5];
        sink.setByte( 0, set[0] );
        sink.setByte( 1, mode );
        sink.setByte( 2, set[2] );
        sink.setByte( 3, set[3] );
        sink.setByte( 80, set[4] );
        sink.setByte( 81, background );
        sink.setByte( 82, set[6] );
        wrapAround = (set[3] == 0);

        entries = new Vector();
        RecordItemComparator cmp = null;
	    int startIndex;

	    if( (startIndex = format.findEditableIndex() ) != -1 ) {
		    cmp = new RecordItemComparator( format );
		    cmp.setSortField( startIndex );
	    }

        // Create the entries vector with an enumeration of record ids (sorted by a comparator)
        Enumeration it = source.enumerate(null,cmp);
        Item[] buf = format.createItems();
        while( it.hasMoreElements() ) {
            Object n = it.nextElement();
            // deserialize the record
            try {
                source.writeItems( n, format, buf );
                DurationForm alert = new DurationForm(buf);
                if( current == null ) // Set default to first
                    current = alert;
                entries.addElement(alert);
            }
            catch(Exception e) { }
        }

	    index = -10;
        seekTo(0);
        repeatCount = computeRepeat(true);
	}

	/**
	 * Restart from the first entry on the next tic.
	 *
	 * @return always true
	 */
	public final boolean reset() {
		seekTo(0);
		repeatCount = computeRepeat(true);
		pendingTicks = 1; // start in 1 call
		startTime = Integer.MIN_VALUE;
		stopTime = Integer.MIN_VALUE;
		return true;
	}


	public final void stop()
	{
		if( current == null || isFinished() )
			return;
		pauseTime = 0;
		paused = false;
		current = null;
		index = size();
		stopTime = lastSecond;
	}

	public final boolean wasStopped() {
		if( stopTime == Integer.MIN_VALUE )
			return false;
		return true;
	}


	/**
	 * @return the fields needed by restoreState()
	 */
	public final int[] getState()
	{
		return new int[] { startTime, index, baseTime, pauseTime };
	}

    public final void restoreState( int[] savedData )
    {
        int t0 = savedData[0];
        long t = System.currentTimeMillis() / 1000L;
        if( t - t0 > 60 * 60 * 24 )
            return;
        startTime = t0;
        index = savedData[1];
        baseTime = savedData[2];
        pauseTime = savedData[3];
    }

	public final int computeRepeat( boolean init ) {
		int n = 0;
		if( init ) {
			if( mode != 0 )
				n = defaultRepeat();
		}
		else if( mode == 2 ) {
			n = defaultRepeat();
		}
		return n;
	}

	public final boolean isBackgroundOn() {
		if( background == 0 )
			return true;
		return false;
	}

	public static int defaultRepeat() {
		return 3;
	}

	/**
     * Update the parameters from a tic
     * @param now the system time
     * @return the type of change: no change = 0, new delay = 1, selected = 2
     */
    public final synchronized int update(long now)
    {
    	final int incrementIndex = 1,
    		select = 2;
        int newBehaviorIndex = 0;

        int systemTime = (int)( now/1000L );

        if( !paused ) {
            if( systemTime != lastSecond ) {
                // The previous timer tic has expired

                lastSecond = systemTime;

                if( pendingTicks > 0 ) {
                    --pendingTicks;
                    if( pendingTicks == 0 ) {
                        if( repeatCount > 0 ) {
                            int key = SetBrowser.selectedIndex;

                            sink.setPendingIndex( key, 1000 );
                            newBehaviorIndex = incrementIndex;
                            index = -9;
                        }
                    }
                }
                else {
                    fillItem: {
                        // No repeats left and no target pending: advance once the current entry is due
	                    if( repeatCount <= 0 && targetIndex == -1 && current != null ) {
                            if( systemTime >= computeDueTime() ) {
                                newBehaviorIndex = incrementIndex;
	                            seekTo(index + 1);
                                break fillItem;
                            }
                        }

                        if( newBehaviorIndex != incrementIndex ) {
                            if( repeatCount > 0 ) {
                                boolean isDefault = repeatCount == defaultRepeat();
                                if( isDefault )
                                {
                                    sink.setPendingIndex( SetBrowser.selectedIndex, 1000 );
                                    newBehaviorIndex = select;
                                }
                                if( repeatCount == 1 ) { // Announce the next entry
                                    int j = wrapIndex(index+1);
                                    int n;
                                    if ( j < entries.size() ) {
                                        DurationForm alert = (DurationForm)entries.elementAt(j);
                                        n = alert.soundIndex;
                                    } else {
                                        n = -2;
                                    }
                                    sink.setPendingIndex( n, 1000 );
                                    newBehaviorIndex = incrementIndex;
                                }
                                --repeatCount;
                            }
                            else { // repeatCount <= 0

                                // a target entry is pending: make it the index
                                if( targetIndex != -1 ) {
                                    index = targetIndex;
                                    current = null;
                                    repeatCount = -1;
                                    next = null;
                                    targetIndex = -1;
                                }
                                if( index >=0 && index <= size() )
                                {
                                    if( startTime == Integer.MIN_VALUE )
                                        startTime = systemTime + pausedTotal; // new timer started
                                    if( current == null ) {
	                                    int selectIndex;
	                                    if (index < size()) {
                                            current = (DurationForm)entries.elementAt(index);
                                            selectIndex = current.soundIndex;
                                            pausedTotal = 0;
                                            baseTime = systemTime;
                                        }
	                                    else {
		                                    selectIndex = -2;
		                                    stopTime = systemTime;
	                                        index++; // move past the end so this runs only once
		                                    sink.locked = false;
		                                    sink.requestRefresh();
	                                    }
	                                    if( selectIndex != -1 ) {
                                            sink.setPendingIndex( selectIndex, 1000 );
                                            newBehaviorIndex = select;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return newBehaviorIndex;
    }


	/**
	 * Clamp an index to the entries: past the end wraps to the first
	 * entry (or stays at the end, if not wrapping)
	 * @param i preferred index
	 * @return a wrapped index
	 */
	private int wrapIndex( int i )
    {
		if( i >= size() ) {
		    if( wrapAround )
			    i = 0;
		    else
		        i = size();
        }
        else if( i < 0 )
		    i = 0;
        return i;
    }
	
    private void seekTo( int j ) {
	    targetIndex = wrapIndex(j);
	    repeatCount = computeRepeat(false);
	    next = null;
        if( targetIndex < entries.size() )
            next = (DurationForm)entries.elementAt(targetIndex);
        int key = SetBrowser.selectedIndex;
        if( repeatCount == 0 ) {
            --repeatCount;
            if( next != null )
                key = next.soundIndex;
            else
                key = -2;
        }
        sink.setPendingIndex( key, 1000 );
    }

    public final boolean isFinished()
    {
        if( state == 1 )
            return true;
        return false;
    }
	
	/**
     * General setting/resuming for break button
     * @param tf pause if true
     */
	public final synchronized void setPaused(boolean tf) {
		final long systemTimeMillis = System.currentTimeMillis();
		pauseTime = (int)(systemTimeMillis/1000L);
       	resumeTime = 0L;
		paused = tf;
		if( !paused && current != null ) {
			int msRemaining = computeDueTime() - pauseTime;
			msRemaining -= 4; // give warning time
			if( msRemaining > 0 )
				resumeTime = systemTimeMillis + msRemaining*1000;
		}
	}

	private int computeDueTime() {
		int repeat = computeRepeat(false);
		return baseTime + current.duration + pausedTotal - repeat - 1;
	}

	private boolean isPausedNow() {
		final int pausedAtThisMoment = 0;
		if( pauseTime != pausedAtThisMoment )
			return true;
		return false;
	}

	/**
     * For break button
     */
    public final synchronized void resume()
    {
        if( pauseTime != 0 )
        {
            int now = (int)(System.currentTimeMillis()/1000L);
            pausedTotal += now - pauseTime;
            lastSecond = now;
            pauseTime = 0;            
        }
        paused = false;
   }
    
	public final synchronized void skipForward() {
		moveBy(true );
	}

	public final synchronized void toggle() {
        if( isPausedNow() )
            resume();
		else
			moveBy(false );
	}

	private void moveBy(boolean forward) {
		pauseTime = 0;
		paused = false;
		current = null;
		int j;
		if( targetIndex != -1 ) { // a target is already pending
			j = forward ? targetIndex + 1 : targetIndex - 1;
		}
		else {
			j = forward ? index + 1 : index;
		}
		seekTo(j);
		pendingTicks = 1; // move now
	}

	public final void close() {
        source.close();
    }

	/**
	 * @return seconds passed since timing started
	 */
	public final int getElapsed() {
		int dt = -1;
		if( current != null && startTime != Integer.MIN_VALUE ) {
			dt = lastSecond - startTime;
		}
		return dt;
	}
	
	public final String getCurrentText() {
		if( current == null )
			return "";
		else
			return current.description;
	}
	
	public final String getNextText() {
		if( next == null )
			return "";
		return " ... " + next.description;
	}

	/**
	 * Return the number of repeats left, or -1 before the first start
	 * @return
	 */
	public final int getRemaining() {
		if( index == -10 )
			return -1;
		return repeatCount;
	}

	public final int getDelay() {
		if( baseTime == 0 )
			return -1;
        if( current == null )
            return -1;
        return lastSecond - baseTime - pausedTotal;
	}

	public final int getSlack() {
		if( current == null )
			return -1;
		int dt = current.duration - getDelay();
		if( dt < 0 ) dt = 0;
		return dt;
	}

	/**
	 * @return the duration in seconds of the current entry (of the next one when true), 0 when there is none
	 */
	public final int getMaxSeconds(boolean ofNext) {
		DurationForm alert = ofNext ? next : current;
		if( alert == null )
			return 0;
		return alert.duration;
	}

	public final int size() {
		return entries.size();
	}
}
