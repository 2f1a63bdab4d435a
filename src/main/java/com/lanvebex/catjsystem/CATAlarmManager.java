/*
 * Runs listener callbacks after a delay. create calls back at once for a non-positive delay, and
 * otherwise inserts an Alarm into waitingQueue. One maximum-priority daemon AlarmThread removes
 * expired alarms from the queue tail and hands their listeners to workingStack, where NBWORKING
 * daemon AlarmWorker threads take them through getWork and call alarm(). getInstance keeps one
 * manager for server processes and one for client processes, stopAllThreads stops and forgets
 * both, and Alarm objects are recycled through alarmStack.
 */
package com.lanvebex.catjsystem;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

/************************************************************************/
/*                                                                      */
/* Alarm Manager                                                        */
/*                                                                      */
/************************************************************************/
public class CATAlarmManager
{
	//=========================================================
	//             THREAD CONTROLLING   
	//=========================================================
	
	public static void stopAllThreads()
	{
		if (_clientAlarmManager != null)
			_clientAlarmManager.cleanup();
		_clientAlarmManager = null;
		
		if ( _serverAlarmManager != null)
			_serverAlarmManager.cleanup();
		_serverAlarmManager = null;
	}

	private void cleanup()
	{
		// Stop flags are set before the notifyAll calls so that threads woken from wait see them.
		// The queues are then nulled, and a thread that next locks a nulled queue ends through its
		// Throwable handler.
		alarmThread.stopProcessing();
		for (int i=0; i < NBWORKING; i++){
			workers[i].stopProcessing();
		}

		synchronized (waitingQueue)
		{
			waitingQueue.notifyAll();
			waitingQueue = null;
		}
		
		synchronized (workingStack)
		{
			workingStack.notifyAll();
			workingStack = null;
		}

		try
		{
			alarmThread.join();
		}
		catch(InterruptedException e){
			_nbInterrupted++;
		}

		for (int i=0; i < NBWORKING; i++){
			try
			{
				workers[i].join();
			}
			catch(InterruptedException e)
			{
				_nbInterrupted++;
			}
		}
	}
	
	public static class AlarmThread extends Thread
	{
		private final CATAlarmManager manager;
		private boolean stopping;
		
		public AlarmThread(CATAlarmManager mgr)
		{
			super();
			manager = mgr;
		}
		
		//
		// Processing
		//		
		public void stopProcessing()
		{
			stopping = true;
		}
	
		public void run()
		{
			try
			{
				while (true)
				{
					Alarm client = null;
					synchronized (manager.waitingQueue)
					{
						if (manager.waitingQueue.isEmpty())
						{
							try
							{
								manager.waitingQueue.wait();
							}
							catch(InterruptedException e)
							{
								_nbInterrupted++;
							}
						}
						
						// This is checked after every wake-up, so cleanup's notifyAll ends the
						// thread; a queue still empty after waking just loops back to wait.
						if (stopping)
							return;
						if (manager.waitingQueue.isEmpty())
							continue;
						
						// the last element expires first
						int last = manager.waitingQueue.size()-1;
						Alarm first = (Alarm)manager.waitingQueue.elementAt(last);
						// A timed wait returns early when create notifies for a new soonest alarm,
						// so the delay is recomputed: with the tail at now+500 and a new alarm at
						// now+100, the thread wakes and then waits 100 ms.
						long delay = first.expirationTime - System.currentTimeMillis();
						if ( delay <= 0 )
						{
							manager.waitingQueue.removeElementAt(last);
							client = first;
						}
						else {
							client = null;
							try
							{
								manager.waitingQueue.wait(delay);
							}
							catch(InterruptedException e)
							{
								_nbInterrupted++;
							}
						}
					}
					
					if ( client != null)
					{
						synchronized (manager.workingStack)
						{
							// Inserting at the bottom while workers pop from the top makes
							// workingStack first-in first-out.
							manager.workingStack.insertElementAt(client.client,0);
							manager.workingStack.notifyAll();
						}
						client.client = null;
						manager.alarmStack.push(client);					
					}
				}
			}
			catch(Throwable e)
			{
				System.out.println("Thread "+currentThread().getName()+" terminated");
			}
	
		}
	
	}

	public static class AlarmWorker extends Thread
	{
		private final CATAlarmManager manager;
		private boolean stopping;
		
		public AlarmWorker(CATAlarmManager mgr)
		{
			super();
			manager = mgr;
		}
		
		//
		// Processing
		//		
		public void stopProcessing()
		{
			stopping = true;
		}
	
		public void run()
		{
			while ( !stopping)
			{
				CATIAlarmListener work = manager.getWork();
				// stopping is rechecked so work taken during shutdown is not run, and a listener
				// that throws is printed without ending the worker.
				if (( work != null ) && !stopping )				
				{
					try
					{
						work.alarm();
					}
					catch(Throwable p)
					{
						p.printStackTrace();
					}
				}
			}
		}
	}

	//
	// Data Member
	//
	
	private AlarmThread alarmThread;
	private AlarmWorker[] workers = new AlarmWorker[NBWORKING];

	public static class Alarm
	{
		public long expirationTime;
		public CATIAlarmListener client;
	};
	
	// List of currently alive Alarms, sorted by decreasing expiration time
	private Vector waitingQueue = new Vector();	
	private Stack alarmStack = new Stack();

	// Listeners whose alarm has expired, waiting for a worker
	private Stack workingStack = new Stack();
	private CATIAlarmListener getWork()
	{
		try
		{
			while (true)
			{
				synchronized (workingStack)
				{
					try
					{
						// pop throws EmptyStackException when nothing is queued, which sends the
						// worker into wait until the alarm thread's notifyAll.
						CATIAlarmListener result = (CATIAlarmListener)workingStack.pop();
						return result;
					}
					catch(EmptyStackException e)
					{
						try
						{
							workingStack.wait();
						}
						catch(InterruptedException ei)
						{
							_nbInterrupted++;
						}
					}
				}
			}
		}
		catch(Throwable e)
		{}
		// This is reached only when a Throwable escapes the loop, such as after cleanup nulls
		// workingStack; the worker then rechecks its flag.
		return null;
	}

	private final static int NBWORKING = 4;

	private static int _nbInterrupted;

	private static CATAlarmManager _clientAlarmManager;
	private static CATAlarmManager _serverAlarmManager;

	public static synchronized CATAlarmManager getInstance()
	{
		if ( CATUtilities.isInServer() )
		{
			if ( _serverAlarmManager == null)
			{
				_serverAlarmManager = new CATAlarmManager();
			}
			return _serverAlarmManager;
		}
		else
		{
			if (_clientAlarmManager==null)
				_clientAlarmManager = new CATAlarmManager();
			return _clientAlarmManager;
		}
	}
	
	private CATAlarmManager()
	{

		alarmThread = new AlarmThread(this);
		alarmThread.setName("CATAlarmManager");
		alarmThread.setDaemon(true);
		alarmThread.setPriority(Thread.MAX_PRIORITY);
		alarmThread.start();
		
		for (int i=0; i < NBWORKING; i++){
			workers[i] = new AlarmWorker(this);
			workers[i].setName("CATAlarmWorker_"+i);
			workers[i].setDaemon(true);
			workers[i].start();
		}
	}

	public void create(long delay, CATIAlarmListener thecallback)
	{
		// A non-positive delay runs the callback on the calling thread, and no Alarm is queued.
		if ( delay <= 0 )
		{
			thecallback.alarm();
		}
		else
		{
			Alarm alarmData;
			try
			{
				alarmData = (Alarm)alarmStack.pop();
			}
			catch(EmptyStackException e)
			{
				alarmData = new Alarm();
			}
			
			alarmData.client = thecallback;
			alarmData.expirationTime = System.currentTimeMillis()+delay;
			
			synchronized (waitingQueue)
			{
				if (!waitingQueue.isEmpty())
				{
					// binary search in the queue sorted by decreasing expiration time
					int i = 0;
					int j = waitingQueue.size()-1;
					while ( i <= j ) {
						int k = (i+j) >> 1;
						// The queue descends, so a later-expiring element moves the search right.
						// For times 900, 500, 200 and a new 300, k=1 gives i=2, k=2 gives j=1, and
						// 300 is inserted at index 2.
						long result = ((Alarm)waitingQueue.elementAt(k)).expirationTime - alarmData.expirationTime;
						if (result> 0 )
							i = k+1;
						else if (result < 0 )
							j = k-1;
						else {
							// An equal time is inserted before its twin, so it fires after it and
							// never lands at the tail, which is why no notify is needed.
							waitingQueue.insertElementAt(alarmData,k);	
							return;
						}
					}
					waitingQueue.insertElementAt(alarmData,i);	
					// Only an alarm placed at the tail is the new soonest one, so only then is the
					// alarm thread woken to shorten its wait.
					if ( i == waitingQueue.size()-1)
						waitingQueue.notify();
					return;
				}
				waitingQueue.addElement(alarmData);
				waitingQueue.notify();
				return;
			}
		}
	}

}
