/*
 * Runs Runnables after a delay or at a fixed rate on one background thread, through a shared
 * singleton. Pending tasks sit in a doubly linked list between the sentinels LISTHEAD and
 * LISTTAIL, sorted by nextInvocation on a clock counted from class load. Finished one-shot tasks
 * and stopped tasks are kept on a second sentinel list for reuse. The LISTHEAD monitor guards the
 * task list and signals the thread, and SPAREHEAD guards the spare list. The thread waits until
 * the head task is due, unlinks it, requeues it if periodic, and runs it while holding LISTHEAD.
 */
package se.quamedex.firectrl;

public class SSSTimer
{
	/**
	 * The sentinels never carry tasks; a list is empty when HEAD.next == TAIL.
	 */
	private final Task SPAREHEAD = new Task();
	private final Task SPARETAIL = new Task();
	private final Task LISTHEAD = new Task();
	private final Task LISTTAIL = new Task();
	private final static SSSTimer sInstance = new SSSTimer();
	/**
	 * All invocation times are nanoseconds relative to this value, taken at class initialisation.
	 */
	private final static long NANOMOD = System.nanoTime();
	private final TimerThread mThread = new TimerThread();
	/**
	 * Cleared by exit(); the thread checks it only at the top of each loop pass.
	 */
	private static boolean sContinue = true;

	private boolean verbose = false;
	
	private SSSTimer()
	{
		SPAREHEAD.next = SPARETAIL;
		SPARETAIL.prev = SPAREHEAD;
		SPAREHEAD.prev = SPARETAIL.next = null;
		
		LISTHEAD.next = LISTTAIL;
		LISTTAIL.prev = LISTHEAD;
		LISTHEAD.prev = LISTTAIL.next = null;
		
		mThread.start();
	}
	
	public static long getCurrentNanos()
	{
		return(System.nanoTime() - SSSTimer.getNanoMod());
	}

	public static long getNanoMod()
	{
		return NANOMOD;
	}
	
	/**
	 * The notify wakes the thread from either kind of wait, so it sees the cleared flag promptly.
	 */
	public void exit()
	{
		SSSTimer.sContinue = false;
		
		synchronized (LISTHEAD)
		{
			LISTHEAD.notify();
		}
	}
	
	public static SSSTimer getInstance()
	{
		return(sInstance);
	}
	
	public void verbose(boolean state)
	{
		this.verbose = state;
	}

	/**
	 * Returns null when no spare exists; otherwise the Task is unlinked, cleared and marked as in
	 * use.
	 */
	private Task popSpare()
	{
		Task spare = null;
		
		synchronized (SPAREHEAD)
		{
			if (SPAREHEAD.next != SPARETAIL)
			{
				spare = this.SPAREHEAD.next.pop();
				spare.clear();
				spare.isSpare = false;
			}

			if (this.verbose)
			{
				Task cursor = SPAREHEAD.next;
				
				System.out.println("##### Spare queue #####");
				
				while (cursor != SPARETAIL)
				{
					System.out.println(cursor);
					
					cursor = cursor.next;
				}
				
				System.out.println("#######################");
			}

		}
		
		return(spare);
	}
	
	private void pushSpare(Task elm)
	{
		synchronized (this.SPAREHEAD)
		{
			// Prevents the same Task from being linked into the spare list twice.
			if (elm.isSpare) {
				return;
			}
			
			elm.prev = this.SPARETAIL.prev;
			elm.next = this.SPARETAIL;
			elm.prev.next = elm;
			this.SPARETAIL.prev = elm;
			
			elm.isSpare = true;
			
			if (this.verbose)
			{
				Task cursor = this.SPAREHEAD.next;
				
				System.out.println("##### Spare queue #####");
				
				while (cursor != this.SPARETAIL)
				{
					System.out.println(cursor + ((cursor == elm) ? " <- Pushed" : ""));
					
					cursor = cursor.next;
				}
				
				System.out.println("#######################");
			}
		}
	}
	
	public void schedule(Runnable target, long delay)
	{
		this.schedule(target, delay, 0, "");
	}
	
	public void schedule(Runnable target, long delay, String name)
	{
		this.schedule(target, delay, 0, name);
	}

	/**
	 * A rate of 0 gives a one-shot task.
	 */
	public void schedule(Runnable target, long delay, long rate)
	{
		this.schedule(target, delay, rate, "");
	}

	/**
	 * Reuses a spare Task when one is available. delay and rate are in nanoseconds, because set
	 * adds delay to System.nanoTime().
	 */
	public void schedule(Runnable target, long delay, long rate, String name)
	{
		Task elm = this.popSpare();
		
		if (elm != null) {
			elm.set(target, delay, rate);
		} else {
			elm = new Task(target, delay, rate);
		}

		elm.setName(name);
		
		this.schedule(elm);
		// Interrupting makes any wait throw, and the thread's outer catch absorbs it and rereads
		// the head.
		this.mThread.interrupt();
	}
	
	/**
	 * Inserts before the first task due at the same time or later, so a new task goes ahead of
	 * others with an equal time. For example, with times 10, 20, 20, 30 a new 20 lands between 10
	 * and the first 20; if nothing is later, it goes before LISTTAIL.
	 */
	private void schedule(Task elm)
	{
		synchronized (this.LISTHEAD)
		{
			Task cursor = this.LISTHEAD.next;
			
			while (cursor != this.LISTTAIL)
			{
				if (cursor.nextInvocation >= elm.nextInvocation) break;
				cursor = cursor.next;
			}
			
			elm.insertBefore(cursor);

			if (this.verbose)
			{
				cursor = this.LISTHEAD.next;
				
				System.out.println("##### Task queue #####");
				
				while (cursor != this.LISTTAIL)
				{
					System.out.println(cursor.nextInvocation + ": " + cursor + ((cursor == elm) ? " <- Scheduled now" : ""));
					
					cursor = cursor.next;
				}
				
				System.out.println("######################");
			}
			
			this.LISTHEAD.notify();
		}
	}
	
	/**
	 * Removes only the first pending task whose target is the same object (==). For a non-null
	 * target with no match, cursor ends on LISTTAIL and nothing is removed.
	 */
	public void stop(Runnable target)
	{
		synchronized (this.LISTHEAD)
		{
			Task cursor = this.LISTHEAD.next;
			
			while (cursor != this.LISTTAIL)
			{
				if (cursor.target == target) break;
				cursor = cursor.next;
			}

			if (cursor.target == target)
			{
				// cancel lets the timer thread skip the task if it has already read it as the
				// head.
				cursor.cancel = true;
				cursor.pop();
				this.LISTHEAD.notify();
				cursor.clear();
				this.pushSpare(cursor);
			}
		}
	}

	private class TimerThread extends Thread
	{
		public void run()
		{
			this.setName("SSS Timer Thread");

			Task runTask = null;
			
			while (SSSTimer.sContinue)
			{
				try
				{
					synchronized (SSSTimer.this.LISTHEAD)
					{
						// An empty list means waiting with no timeout until schedule or exit
						// notifies; continue then rechecks the loop condition.
						if (SSSTimer.this.LISTHEAD.next == SSSTimer.this.LISTTAIL)
						{
							if (SSSTimer.this.verbose) {
								System.out.println("SSSTimer: Going to sleep.");
							}
							SSSTimer.this.LISTHEAD.wait();
							if (SSSTimer.this.verbose) {
								System.out.println("SSSTimer: Woke up!");
							}
							continue;
						}
						else
						{
							runTask = SSSTimer.this.LISTHEAD.next;
						}
					}
					
					long now = SSSTimer.getCurrentNanos();
					
					if (now >= runTask.nextInvocation && !runTask.cancel)
					{
						synchronized (SSSTimer.this.LISTHEAD)
						{
							// stop() may have unlinked and recycled the task since it was read:
							// then start over with the current head.
							if (runTask != SSSTimer.this.LISTHEAD.next || now < runTask.nextInvocation) continue;
							runTask.pop();
							
							// Advances by whole periods until the time is no longer past, so
							// missed runs are skipped. For example, next = 100, rate = 30, now =
							// 175 gives 130, 160, 190: the task fires once and is next due at 190.
							if (runTask.rate != 0)
							{
								do
								{
									runTask.nextInvocation += runTask.rate;
								}
								while (runTask.nextInvocation < now);
								
								if (SSSTimer.this.verbose) {
									System.out.println("SSSTimer: Rescheduling \"" + runTask + "\" timer task.");
								}
								
								// The task is requeued before its target runs, while LISTHEAD is
								// already held, which the reentrant monitor allows.
								SSSTimer.this.schedule(runTask);
							}
						}
						
						if (SSSTimer.this.verbose) {
							System.out.println("SSSTimer: Firing timer for task \"" + runTask + "\". (" + (now / 1000000) + ")");
						}	

						// The target runs holding LISTHEAD, so schedule and stop from other
						// threads block until it returns. Exceptions and Errors are swallowed so
						// the thread keeps running.
						synchronized (SSSTimer.this.LISTHEAD)
						{
							try {
								runTask.target.run();
							} catch (Exception e) {
							} catch (Error e) {
							}
						}
						
						// Only one-shot tasks are recycled; periodic ones were already requeued
						// above.
						if (runTask.rate == 0) {
							SSSTimer.this.pushSpare(runTask);
						}
					}
					else
					{
						if (SSSTimer.this.verbose) {
							System.out.println("SSSTimer: Waiting for time to fire task \"" + runTask + "\" ...");
						}
						
						long delay = runTask.nextInvocation - now;
						
						if (SSSTimer.this.verbose) {
							System.out.println("\t\tNow, Next, Next - Now: " + now + ", " + runTask.nextInvocation + ", " + delay);
						}
						
						synchronized (SSSTimer.this.LISTHEAD)
						{
							// Splits the delay into milliseconds and a nanosecond remainder; for
							// example, 2,500,000 ns gives wait(2, 500000). A notify from schedule
							// or stop ends the wait early, so an earlier new head is picked up.
							SSSTimer.this.LISTHEAD.wait(delay / 1000000, (int)(delay % 1000000));
						}
					}
				}
				catch (Exception ignored)
				{
					// The InterruptedException raised by schedule's interrupt arrives here, and
					// the loop then continues.
					if (SSSTimer.this.verbose) {
						ignored.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * A list node shared by the task list, the spare list and the sentinels.
	 */
	protected class Task
	{
		private String mName;
		
		protected Task()
		{
			this(null, 0, 0);
		}

		protected Task(Runnable target, long delay, long rate)
		{
			this.set(target, delay, rate);
			this.mName = "";
			this.isSpare = false;
		}
		
		public void clear()
		{
			this.target = null;
			this.rate = 0;
			this.nextInvocation = 0;
			this.next = null;
			this.prev = null;
			this.cancel = false;
			this.mName = "";
		}
		
		public Runnable target;
		public long rate;
		public long nextInvocation;
		public boolean cancel;
		public boolean isSpare;
		
		public Task prev, next;

		public void insertAfter(Task elm)
		{
			this.prev = elm;
			this.next = elm.next;
			
			this.next.prev = this;
			elm.next = this;
		}
		
		public void insertBefore(Task elm)
		{
			this.prev = elm.prev;
			this.next = elm;
			
			this.prev.next = this;
			elm.prev = this;
		}
		
		/**
		 * Unlinks this node from its neighbours but keeps its own prev and next until it is
		 * cleared or set.
		 */
		public Task pop()
		{
			this.prev.next = this.next;
			this.next.prev = this.prev;
			return(this);
		}

		public void set(Runnable target, long delay, long rate)
		{
			this.target = target;
			// Equals getCurrentNanos() + delay, so it uses the same timebase the thread compares
			// against.
			this.nextInvocation = System.nanoTime() + delay - SSSTimer.getNanoMod();
			this.rate = rate;
			this.next = null;
			this.prev = null;
		}
		
		public void setName(String newName)
		{
			this.mName = newName;
		}
		
		public String toString() {
			return this.mName;
		}
	}
}
