package com.welvitor.provisioning.provcore;

import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.common.SynchroQueue;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Wraps one Java thread together with a counting wake-up signal. post() and wait(int) share this
 * object's monitor.
 */
public class WorkThread
{
	private static Logger logger = Logger.getLogger(WorkThread.class);

	/**
	 * Identifies
	 */
	private String id;
	/**
	 * thread's name
	 */
	private String name;
	/**
	 * module id
	 */
	protected String moduleId;
	/**
	 * Thread name
	 */
	protected String threadName;
	/**
	 * thread handle
	 */
	protected Thread thread;
	/**
	 * Thread start time
	 */
	protected Date startTime;
	/**
	 * Main queue
	 */
	public SynchroQueue que = new SynchroQueue();

	/**
	 * terminated
	 */
	private boolean terminated;//
	
	private int pulseCount = 0;

	/**
	 * Thread activity Date
	 */
	private long lastActivity;

	/** Configuration file */
	public InteriorParams config;

	/**
	 *Constructor
	 */
	public WorkThread()
	{
		// The queue is given its owner, presumably so that it can wake this thread.
		que.setOwner(this);
		config = new InteriorParams();
		config.prefix ="vars";
		lastActivity = new Date().getTime();
	}

	/**
	 * To configure items, such as data preparation for use
	 */
	public boolean init()
	{
		return true;
	}

	/**
	 * Let the thread start to run
	 * @throws Exception 
	 */
	public void start() throws Exception 
	{
		try
		{
			// A thread that has finished is dropped so start() can create a new one; a live thread
			// makes start() do nothing.
			if (thread != null && !thread.isAlive())
				thread = null;
			if (thread == null)
			{
				// Cleared before the new thread runs, so a stop() made earlier does not end it at
				// once.
				terminated = false;
				thread = new Thread(new Runnable(){
					public void run() {
						threadFun();
					}
				});
				thread.setName(getThreadName());
				startTime = new Date();
				thread.start();
			}
		}
		catch (Exception e)
		{
			logger.error("Start error.", e);
			throw e;
		}
	}

	/**
	 * Stop the thread
	 */
	public void stop()
	{
		if (thread != null)
		{
			// The flag is set before post() so the woken thread sees it on its next loop check.
			terminated = true;
			post();
		}
	}

	/**
	 * Thread wait, not directly called
	 * @param ms Wait for the milliseconds
	 * @return <code>false</code> if there is no thread or the wait was interrupted, otherwise <code>true</code>
	 */
	public boolean wait(int ms)
	{
		if (thread == null)
			return false;
		synchronized (this)
		{
			// A post() made before this wait is not lost: the count is consumed without blocking.
			// A timeout leaves it at zero.
			if (pulseCount <= 0)
				try
				{
					// Object.wait(long), the monitor wait, not a recursive call.
					super.wait(ms);
				}
				catch (InterruptedException e)
				{
					logger.error("Wait "+ms + " error.", e);
					return false;
				}
			if (pulseCount > 0)
				pulseCount--;
			return true;
		}
	}

	/**
	 * Suspend the thread at least the time must
	 * 
	 * @param ms
	 *            Hang time, in milliseconds
	 * @return <code>true</code> if the full time has passed, otherwise <code>false</code>
	 */
	public boolean waitAtLeast(int ms)
	{
		long t = new Date().getTime();
		// Wakes every 500 ms at most, so a stop is noticed within about that time even without a
		// post(). Example: ms=1200 takes about three rounds.
		while (!terminated && new Date().getTime() - t < ms)
		{
			// Record activity while waiting
			lastActivity = new Date().getTime();
			// No thread, or an interrupt, ends the wait early and the result is false.
			if (!wait(500)) break;
		}
		// Returns true only when the full time has passed, whether or not the loop ended early.
		return new Date().getTime() - t >= ms;
	}

	/** 
	 * Set a post state and wake a waiting thread
	 */
	public void post()
	{
		synchronized (this)
		{
			// Counted rather than a flag, so two posts let two waits return without blocking.
			pulseCount++;
			notify();
		}
	}

	/**
	 * Wait for thread termination
	 */
	public void join()
	{
		if (thread != null)
			try{
				thread.join();
			}
			catch (InterruptedException e){
				logger.error("Join error.", e);
			}
	}

	/**
	 * Wait for the thread terminated a period of time
	 */
	public boolean join(int ms)
	{
		if (thread != null){
			try
			{
				thread.join(ms);
				return true;
			}
			catch (InterruptedException e)
			{
				logger.error("Join error.", e);
				return false;
			}
		}
		else return true;
	}

	/**
	 * Thread implementation process
	 */
	protected void threadFun(){
		doWork();
	}

	/**
	 * Default work loop, waits until terminated
	 */
	public void doWork(){
		logger.info("Start workThread ...");
		
		while (!terminated){
			
			logger.debug("");
			// Polls every second until terminated; stop() posts, which ends the wait sooner.
			this.wait(1000);
		}
	}

	/**
	 * Obtaining the thread's name
	 * 
	 * @return
	 */
	public String getThreadName()
	{
		// Worked out once and cached. Example: a.b.Worker with id 7 gives "Worker[7]". An id set
		// later is not reflected.
		if (threadName == null)
		{
			threadName = getClass().getName();
			threadName = threadName.substring(threadName.lastIndexOf(".") + 1);
			if (id != null)
				threadName += "[" + id + "]";
		}
		return threadName;
	}

	/**
	 * Set thread's name
	 * 
	 * @param threadName
	 */
	public void setThreadName(String threadName)
	{
		this.threadName = threadName;
	}

	/**
	 * Hashcode value that corresponding to the thread
	 * @return
	 */
	public String getThreadId()
	{
		return thread != null ? thread.hashCode() + "" : null;
	}
	
	/**
	 * Thread status string
	 * @return
	 */
	public String getState()
	{
		String state = null;
		// null means never started; otherwise Stopped covers both requested stop and a thread that
		// has ended.
		if (thread == null) return state;
		if (isTerminated())
			state = "Stopped";
		else if (thread.isInterrupted()) 
			state = "Interrupted";
		else state = "Alive";
		return state;
	}
	
	/**
	 * Get the thread's start time
	 * @return
	 */
	public Date getStartTime(){
		return this.startTime;
	}

	/**
	 *  The time since the last activity from the thread
	 * 
	 * @return Time (MS)
	 */
	public  long getThreadActivity(){
		// The idle time in milliseconds; only waitAtLeast refreshes lastActivity, apart from
		// construction and the setter.
		return new Date().getTime() - lastActivity;
	}
	
	/**
	 * Termination
	 * @return
	 */
	public boolean isTerminated()
	{
		if (thread == null) return true;
		return terminated || !thread.isAlive();
	}	

	/**
	 * Termination mark
	 */
	public void setTerminated()
	{
		terminated = true;
	}	
	
	/**
	 * The current thread is alive
	 */
	public boolean isAlive() {
		if (thread != null) 
			return thread.isAlive();
		return false;
	}
	
	/**
	 * @return Returns the id.
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id The id to set.
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return Returns the moduleId.
	 */
	public String getModuleId() {
		return moduleId;
	}
	/**
	 * @param moduleId The moduleId to set.
	 */
	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return Returns the pulseCount.
	 */
	public int getPulseCount() {
		return pulseCount;
	}
	/**
	 * @param pulseCount The pulseCount to set.
	 */
	public void setPulseCount(int pulseCount) {
		this.pulseCount = pulseCount;
	}

	/**
	 * @return Returns the lastActivity.
	 */
	public long getLastActivity() {
		return lastActivity;
	}
	/**
	 * @param lastActivity The lastActivity to set.
	 */
	public void setLastActivity(long lastActivity) {
		this.lastActivity = lastActivity;
	}
}
