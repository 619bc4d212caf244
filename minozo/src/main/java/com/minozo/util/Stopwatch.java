package com.minozo.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Collect and report timing elapsed time.<BR>
 * <BR>
 * Timing can be done on a total, lap or lap tag basis.<BR>
 * <BR>
 * A tag differs from a lap time in that the tag has a <tt>String</tt> value associated with it for identification.<BR>
 * A tag can only be assigned to a lap.<BR>
 * <BR>
 * Start on any of the timer settings to first start the consolidated <tt>Stopwatch</tt> time.<BR>
 * <BR>
 * After <tt>start()</tt> use <tt>lap()</tt> to increase lap time values and increment the lap value by one.<BR>
 * <BR>
 * Use <tt>stop()</tt> to close this <tt>Stopwatch</tt> instance and capture the last time the <tt>Stopwatch</tt> was used.<BR>
 * This allows any post time calculations to be performed.<BR>
 * <BR>
 * Data and calculated values within <tt>Stopwatch</tt> can be obtained from method calls.<BR>
 * @see java.text.SimpleDateFormat
 */
public class Stopwatch {

	/**
	 * Start time value of <tt>Stopwatch</tt> reported and tracked from method start only.<BR>
	 * <BR>
	 * Value is always presumed to be at index zero lap on lap times.
	 */
	private long   start  = 0;

	/**
	 * Restart time value of <tt>Stopwatch</tt> reported and tracked from multiple start method calls.
	 */
	private long   restart = 0;

	/**
	 * Overall Stop time value of <tt>Stopwatch</tt> set by the stop method and cleared by the next start.
	 */
	private long   stop = 0;

	/**
	 * Thread name of the <tt>Stopwatch</tt> stopped by.
	 */
	private String stopThread = null;

	/**
	 * Total elapsed time value of <tt>Stopwatch</tt> lifetime as summed from elapsed<BR>
	 * time values of <tt>Stopwatch</tt> stop calls.
	 */
	private long   total   =  0;

	/**
	 * Values of actual times tracked on a lap by lap basis.<BR>
	 * Values are by lap index.
	 */
	private Vector laps;

	/**
	 * Optional values of actual times tracked on a lap by tag name basis.<BR>
	 * Tag values associated strictly to lap time value entries.<BR>
	 * tag values are by lap index.<BR>
	 * <BR>
	 * Only lap times may be tagged; yet, a lap time may or may not be tagged.
	 */
	private Vector tags;

	/**
	 * Values of thread names causing start and lap tracking.<BR>
	 */
	private Vector threads;


	/**
	 * Construct a simple <tt>Stopwatch</tt> to capture total, restart and lap values.<br>
	 * <p>
	 * Values initialized in this constructor are the empty collections of <tt>laps</tt>,<BR>
	 * <tt>tags</tt> and <tt>threads</tt>.<BR>
	 * </p>
	 */
	public Stopwatch() {

		/**
		 * Lap Time values, initially a storage vector with no lap elements.
		 */
		laps  = new Vector();

		/**
		 * Lap Tag values, initially a storage vector with no tag elements.
		 */
		tags = new Vector();

		/**
		 * Thread values, initially a storage vector with no thread elements.
		 */
		threads = new Vector();

	}


	/**
	 * Start the total time value of this <tt>Stopwatch</tt> upon the first call of this method.<BR>
	 * <BR>
	 *    If <tt>start()</tt> is called multiple times, then this <tt>Stopwatch</tt> is only initially<BR>
	 *    started. Subsequent calls to <tt>start()</tt> will reset the current restart time for total elapsed.<BR>
	 * <BR>
	 * <B>Note</B>: If this method is used in the same thread multiple times without<BR>
	 *  an intermediate call to method <tt>stop</tt> will produce unpredicable results.
	*/
	public void start() {
		long time = System.currentTimeMillis();
		// Zero marks "never started", so only the first call sets start and records its thread,
		// ahead of the laps' threads. Later calls move only restart.
		if (this.start == 0) {
			this.start = time;
			threads.add(threads.size(),Thread.currentThread().getName());
		}
		this.restart = time;
		// A started watch runs again, so an earlier stop time no longer ends it.
		this.stop = 0;
	}

	/**
	 * Stop the total time value of this <tt>Stopwatch</tt>.<BR>
	 * <BR>
	 * Upon stopping <tt>Stopwatch</tt> display method call will reveal final totals.
	 * @return long value of elapsed time for this call
	 */
	
	public long stop () {
		this.stop = System.currentTimeMillis();
		this.stopThread = Thread.currentThread().getName();
		long elapsed = 0;
		// A stop with no start returns 0 and adds nothing to total. Otherwise elapsed is measured
		// from the most recent start.
		if ( this.start > 0 ) {
			if ( this.restart >  0) {
				elapsed = this.stop - this.restart;
			} else {
				elapsed = this.stop - this.start;
			}
			this.total = this.total + elapsed;
		}
		return elapsed;
	}
	
	/**
	 * Advance a lap without tagging.<BR>
	 * <BR>
	 * The lap time tracked will be the elapsed time since a <tt>start</tt> call or a<BR>
	 * <tt>lap</tt> call.
	 * @return int count of current lap laps
	 */
	public int lap () {
		long time = System.currentTimeMillis();
		Long lap = new Long(time);
		// Laps hold absolute epoch milliseconds, not durations. Durations are worked out later
		// from neighbouring laps.
		laps.add(laps.size(),lap);
		threads.add(threads.size(),Thread.currentThread().getName());
		// A null tag is stored so tags stays index-aligned with laps. Lap n is at index n-1 in
		// both.
		tags.add(tags.size(),null);
		return this.laps.size();
	}
	/**
	 * Advance a lap with tagging.<BR>
	 * <BR>
	 * The lap time tracked will be the elapsed time since a <tt>start</tt> call or a<BR>
	 * <tt>lap</tt> call.
	 * @param tag Label to assign to the lap time tracked.
	 * @return int count of current lap laps
	 */
	public int lap (String tag) {
		long time = System.currentTimeMillis();
		Long lap = new Long(time);
		laps.add(laps.size(),lap);
		threads.add(threads.size(),Thread.currentThread().getName());
		tags.add(tags.size(),tag);
		return this.laps.size();
	}

	/**
	 * Tag value in lap as specified by lap index number.
	 * @param lap value to obtain the tag tracked tag in the above stated lap
	 * @return Value of tag.
	 */
	public String getTag (int lap) {
		// Lap numbers are 1-based. 0, negative or past-the-end values return null.
		if ( ( lap <= this.laps.size() ) &&  ( lap > 0 ) ) {
			return (String)this.tags.get(lap - 1);
		} else {
			return null;
		}
	}

	/**
	 * Thread value as tracked for lap as specified by lap index number.
	 * @param lap value to obtain the thread value tracked in the above stated lap
	 * @return Value of thread.
	 */
	public String getThread (int lap) {
		if ( ( lap <= this.laps.size() ) &&  ( lap > 0 ) ) {
			// Index 0 holds the starting thread, so lap n's thread is at index n.
			return (String)this.threads.get(lap);
		} else {
			return null;
		}
	}

	/**
	 * Return the elapsed time for the <tt>Stopwatch</tt>.<BR>
	 * <BR>
	 * When a <tt>Stopwatch</tt> has been stopped or laps have been recorded my multiple calls to lap<BR>
	 * method, the elapsed time is the time since the last <tt>restart</tt> or <tt>lap</tt>.<BR>
	 * <BR>
	 * If multiple calls to <tt>Stopwatch.start();</tt> were made without intermediate calls to <tt>Stopwatch.stop</tt>,<BR>
	 * then only the last start time will qualify as total time since end time could be undefined, depending on<BR>
	 * who stopped the call and when the call was made.<BR>
	 * @return long value of the total elapsed time of the <tt>Stopwatch</tt>.
	 */
	public long getElapsed() {
		long time = System.currentTimeMillis();
		// After stop, the stop time is frozen as the end point. Before that the current time is
		// used.
		if (this.stop > 0) {
			time = this.stop;
		}
		// Once any lap exists, elapsed runs from the last lap, not from restart.
		if (laps.size() > 0){
			return time - getLapTime(laps.size());
		}
		else if ( this.restart >  0) {
			return time - this.restart; 
		}
		else if ( this.start >  0) {
			return time - this.start; 
		}
		return 0;

	}

	/**
	 * @return long value of the total elapsed time recorded during the lifetime of all calls.
	*/
	public long getTotalElapsed() {
		long time = System.currentTimeMillis();
		// Measured from the first start only, not from restarts. It runs live until stop is
		// called.
		if ( this.start >  0 ) {
			if ( this.stop <= 0) {
				return time -  this.start;
			} else {
				return this.stop - this.start;
			}
		}
		return 0;

	}

	/**
	 * Return the total elapsed time for the lap as specified by lap index number.<BR>
	 * @param lap value to obtain the elapsed in the above stated lap
	 * @return long value of total elapsed time tracked in lap 
	 */
	public long getTotalElapsed(int lap) {
		if ( this.start >  0 && getLapTime(lap) > 0) {
			return getLapTime(lap) - this.start;
		}
		return 0;

	}
	/**
	 * Return the total elapsed time for the labeled tag and associated lap value.<BR>
	 * <BR>
	 * In order for a tagged value to qualify, it must be tied to a lap as in <tt>lap(String tag)</tt>.
	 * @param tag value to obtain the tag tracked tag in the above stated tag
	 * @return long value of total elapsed time from tag tracked to start time.
	 */
	public long getTotalElapsed(String tag) {

		if (getTagIndex(tag) == 0) {
			return  0;
		}
		return getTotalElapsed(getTagIndex(tag));

	}

	/**
	 * Return the elapsed time for the lap as specified by lap index number.<BR>
	 * @param lap value to obtain the elapsed in the above stated lap
	 * @return long value of the elapsed time tracked in the above stated lap
	 */
	public long getElapsed(int lap) {

		// Lap 0 or negative yields 0, because getLapTime returns 0 for both bounds.
		if ( lap <= this.laps.size() ) {
			// Lap 1 is measured from the first start; every later lap is measured from the lap
			// before it.
			if ( lap == 1 ) {
				return getLapTime(lap) - this.start;
			} else {
				return getLapTime(lap) - getLapTime(lap - 1);
			}
		}
		return 0;
	}

	/**
	 * Return the elapsed time for the labeled tag and associated lap value.<BR>
	 * <BR>
	 * In order for a tagged value to qualify, it must be tied to a lap as in <tt>lap(String tag)</tt>.
	 * @param tag value to obtain the elapsed in the tag tracked tag in the above stated tag
	 * @return long value of the elapsed time for tag.
	 */

	public long getElapsed(String tag) {

		if (getTagIndex(tag) == 0) {
			return  0;
		}
		return getElapsed(getTagIndex(tag));

	}

	/**
	 * Return the lap index of the labeled tagged lap value.<BR>
	 * <BR>
	 * In order for a tagged value to qualify, it must be tied to a lap as in <tt>lap(String tag)</tt>.
	 * Note that if multuple tags exist, then the first tag found which matches the tag value
	 * encountered will stop the search and return the associated lap.
	 * @param tag value to obtain the lap in the tag tracked tag in the above stated tag
	 * @return associated lap index for the first occurence of the tagged value.
	 */
	public int getTagIndex(String tag) {
		// Returns a 1-based lap number, or 0 for a null or unmatched tag. Callers treat 0 as "not
		// found".
		if ( tag == null ) {
			return  0;
		}
		for (int i = 0; i < this.laps.size(); i++) {
			String lapTag = (String)tags.get(i);
			if ( lapTag != null) {
				if ( lapTag.equals(tag)) {
					return i + 1;
				} 
			}
		}
		return 0;
	}

	/**
	 * Return the average lap time of all the lap times recorded.<BR>
	 * @return long value of the average lap time tracked
	 */
	public long getAverageLap() {

		if (laps.size() > 0) {
			long totalTime = 0;
			for (int i = 1; i <= laps.size(); i++) {
				totalTime =  totalTime + getElapsed(i) ;
			}
			// Integer division truncates: laps of 100, 101 and 101 ms give 302/3 = 100.
			return totalTime / laps.size();
		} else {
			return 0;
		}

	}

	/**
	 * Return the lap index of the lap time with the closest time to the average of all laps.
	 * @return int lap index  of the median lap time tracked of all the lap times recorded.
	 */
	public int getMedianLap() {

		int index = 0;
		if (laps.size() > 0) {
			long closest = Long.MAX_VALUE;
			long avg = getAverageLap();
			long lap = 0;
			long diff = 0;
			for (int i = 1; i <= laps.size(); i++) {
				lap = getElapsed(i);
				if ( avg > lap ) {
					diff = avg - lap;
				} 
				else if ( lap > avg ) {
					diff = lap - avg;
				} 
				else {
					// An exact match with the truncated average returns at once.
					return i;
				}
				// The comparison is strict, so on equal distance the earliest lap wins.
				if ( diff <  closest ) {
					closest = diff;
					index = i;
				}
			}
		}
		return index;

	}

	/**
	 * Return the absolute value of the distance between the lap's elapsed time and the average lap time.<BR>
	 * @param lap as lap index number upon which to calculate the distance.
	 * @return long distance from the average of all the lap times recorded.
	 */
	public long getMedianDistance(int lap) {

		long distance = getElapsed(lap) - getAverageLap();
		if (distance < 0) {
			distance = distance * -1;
		}
		return distance;

	}

	/**
	 * Return the distance from the average lap time of the lap labeled with the tag.<BR>
	 * @param tag value to obtain the lap and calculate the distance from the average of all laps.
	 * @return long distance value
	 */
	public long getMedianDistance(String tag) {

		// An unknown tag gives elapsed 0, so the result is then just the average.
		long distance = getElapsed(tag) - getAverageLap();
		if (distance < 0) {
			distance = distance * -1;
		}
		return distance;

	}

	/**
	 * Return the lap index of the lap time with the minimum elapsed time.<BR>
	 * The shortest time is that time with the minum time value, which may be zero.
	 * @return int index of the lap time tracked lap time recorded.
	 */
	public int getShortestLap() {
		if (laps.size() > 0) {
			int index = 0;
			long shortest = Long.MAX_VALUE;
			for (int i = 0; i < laps.size(); i++) {
				// The comparison is strict, so the earliest of equally short laps is chosen.
				if ( getElapsed(i+1) < shortest) {
					shortest = getElapsed(i+1);
					index = i+1;
				}
			}
			return index;
		} else {
			return 0;
		}

	}

	/**
	 * Return the shortest lap time of all the lap times recorded.<BR>
	 * The shortest time is that time with the smallest time value, which may be zero.
	 * @return long shortest lap tracked of all the lap times recorded.
	 */
	public long getShortestLapTime() {

		if (laps.size() > 0) {
			return getElapsed(getShortestLap());
		} else {
			return 0;
		}

	}
	/**
	 * Return the lap time of the stated lap.<BR>
	 * The time returned will be an absolute epoch time based on elapsed milliseconds since GMT.
	 * @param lap as lap index number to retrieve the absolute time from.
	 * @return long time of lap tracked as elapsed milliseconds since GMT.
	 */
	public long getLapTime (int lap) {
		if ( ( lap <= this.laps.size() ) &&  ( lap > 0 ) ) {
			return ((Long)this.laps.get(lap - 1)).longValue();
		} else {
			return 0;
		}
	}
	/**
	 * Return the lap index of the lap time with the maximum elapsed time.<BR>
	 * The longest time is that time with the maximum time value, which may be values well beyond 24 hours.
	 * @return int index of the lap time tracked lap time recorded.
	 */
	public int getLongestLap() {
		if (laps.size() > 0) {
			int index = 0;
			// Starting from 0, a run where every lap took 0 ms returns index 0, not a lap number.
			long longest = 0;
			for (int i = 0; i < laps.size(); i++) {
				if ( getElapsed(i+1) > longest) {
					longest = getElapsed(i+1);
					index = i+1;
				}
			}
			return index;
		} else {
			return 0;
		}

	}

	/**
	 * Return the longest lap time of all the lap times recorded.<BR>
	 * The longest time is that time with the maximum time value, which may be values well beyond 24 hours.
	 * @return long longest lap tracked of all the lap times recorded.
	 */
	public long getLongestLapTime() {

		if (laps.size() > 0) {
			return getElapsed(getLongestLap());
		} else {
			return 0;
		}

	}

	/**
	 * Presentable report representing all.
	 *
	 * @return synchronized String of <tt>Stopwatch</tt> report content.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public synchronized String toString() {
		final StringBuffer buffer= new StringBuffer();
		final String EOL= System.getProperty("line.separator", "\r\n");
		if ( this.start > 0) {
			// kk prints hours 1-24, so midnight shows as 24.
			final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS z");
			buffer.append("Started: " + formatter.format(new Date(this.start)) + " ("+this.start+")" + EOL);
			buffer.append("Lap#  Elapsed Total  Date                         LapTime        TagName  Thread  LMS"+EOL);
			buffer.append("-----  -----  -----  ---------------------------  -------------  --------------------"+EOL);
			final DecimalFormat pf = new DecimalFormat("    ");
			// Milliseconds are divided by 1000 before formatting: 1234 ms prints as "1.234".
			final DecimalFormat ef = new DecimalFormat("#,###,##0.000");
			int longest = 0;
			int shortest = 0;
			int median = 0;
			if( this.laps.size() > 0) {
				longest = getLongestLap();
				shortest = getShortestLap();
				median = getMedianLap();
				for (int i = 1; i <= this.laps.size(); i++) {
					buffer.append(pf.format(i) + "  " +ef.format(getElapsed(i) / 1000.0 )+ "  " +ef.format(getTotalElapsed(i) / 1000.0 )+ "  " + formatter.format(new Date(getLapTime(i))) + "  "+ getLapTime(i) +"  '"+ getTag(i) +"'  "+getThread(i));
					buffer.append("  ");
					// One lap can collect several of the L, S and M markers.
					if ( i == longest ) {
						buffer.append("L");
					}
					if ( i == shortest ) {
						buffer.append("S");
					}
					if ( i == median ) {
						buffer.append("M");
					}
					buffer.append(EOL);
				}
			} 
			if ( this.stop > 0) {
				buffer.append("Stopped: " + formatter.format(new Date(this.stop)) + " ("+this.stop+")  elapsed: "+ef.format(getElapsed() / 1000.0 ) + "  total:"+ef.format(getTotalElapsed() / 1000.0 ) + EOL);
			}
			
			
		} else {
			buffer.append(" Timing never started");
		}
		return buffer.toString();
	}

}
