package ph.privivex.jsip.sip.stack.timers;

import java.util.Properties;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.stack.SIPStackTimerTask;

public interface SipTimer {

	/**
	 * Start the timer
	 * 
	 * @param sipStack
	 * @param properties
	 */
	public void start(SipStackImpl sipStack, final Properties properties);

	/**
	 * Stop the timer
	 */
	public void stop();

	/**
	 * Schedules the specified task for repeated fixed-delay execution, beginning after the specified delay.
	 * 
	 * @param sipTimerTask
	 * @param delay
	 */
	public boolean scheduleWithFixedDelay(SIPStackTimerTask sipTimerTask, long delay, long period);

	/**
	 * Schedules the specified task for execution after the specified delay.
	 * 
	 * @param sipStackTimerTask the task to schedule
	 * @param delay delay in milliseconds before task is to be executed
	 * @see Timer#schedule(TimerTask, long)
	 */
	public boolean schedule(SIPStackTimerTask sipStackTimerTask, long delay);

	/**
	 * Removes the given TimerTask
	 * 
	 * @param sipTimerTask
	 */
	public boolean cancel(SIPStackTimerTask sipTimerTask);

	/**
	 * Answers the started status
	 */
	public boolean isStarted();

}
