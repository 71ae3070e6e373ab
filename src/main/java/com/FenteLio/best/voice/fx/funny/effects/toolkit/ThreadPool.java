/*
 * Runs jobs on ten daemon threads, created once by a lazily built singleton. Jobs wait in a
 * BinaryTree keyed by priority, and workers take them with popLowest, so smaller numbers run
 * first. addJob queues a job and wakes one idle worker. addImportantJob hands the job straight to
 * an idle worker, and queues it at PRIORITY_HIGHEST only when none is idle. Each worker moves from
 * IDLE to HAS_JOB or GETTING_JOB and then to WORKING, with syncObject guarding the handover and
 * the wait.
 */
package com.FenteLio.best.voice.fx.funny.effects.toolkit;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
	public static final int PRIORITY_HIGHEST = 0;
	public static final int PRIORITY_TIER_1 = 10;
	public static final int PRIORITY_TIER_2 = 20;
	public static final int PRIORITY_TIER_3 = 30;
	public static final int PRIORITY_LOWEST = Integer.MAX_VALUE;
	private static final int CORE_THREADS = 10;
	private static ThreadPool instance;

	BinaryTree<Runnable> jobList;
	Worker[] pool;

	public static ThreadPool getInstance() {
		if (instance == null) {
			instance = new ThreadPool();
		}
		return instance;
	}
	private ThreadPool() {
		jobList = new BinaryTree<Runnable>();
		pool = new Worker[CORE_THREADS];
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new Worker(i);
			pool[i].start();
		}
	}

	public void addImportantJob(Runnable job) {
		boolean added = false;
		for (Worker w: pool) {
			added = w.addJob(job);
			if (added) {
				break;
			}
		}
		if (!added) {
			jobList.add(job, PRIORITY_HIGHEST);
		}
	}
	public void addJob(Runnable job, int priority) {
		// Negative priorities are folded to their magnitude, so -20 ranks with PRIORITY_TIER_2.
		jobList.add(job, Math.abs(priority));
		for (Worker w: pool) {
			// At most one worker is woken; if none is idle, the job waits until a busy worker
			// finishes and pulls the next one.
			if (w.wake()) {
				break;
			}
		}
	}
	public void shutdown() {
		// Clearing instance lets getInstance build a fresh pool; existing workers stop when their
		// loop next reads the running flag.
		instance = null;
		for (Worker w: pool) {
			w.shutdown();
		}
	}
	private class Worker extends Thread {
		public static final int IDLE = 0;
		public static final int WORKING = 1;
		public static final int GETTING_JOB = 2;
		public static final int HAS_JOB = 3;

		private Object syncObject = new Object();
		private Runnable task = null;
		private AtomicInteger state = new AtomicInteger(IDLE);
		private AtomicBoolean running = new AtomicBoolean(true);
		public Worker(int id) {
			super("ThreadPool #" + id);
			setDaemon(true);
		}
		public boolean wake() {
			boolean woken = false;
			synchronized (syncObject) {
				if (state.get() == IDLE) {
					state.set(GETTING_JOB);
					// The woken worker's job is popped here under the lock, before that worker
					// resumes from its wait.
					task = jobList.popLowest();
					syncObject.notify();
					woken = true;
				}
			}
			return woken;
		}
		public boolean addJob(Runnable job) {
			synchronized (syncObject) {
				if (state.get() == IDLE) {
					task = job;
					syncObject.notify();
					state.set(HAS_JOB);
					return true;
				} else {
					return false;
				}
			}
		}
		private void getNewJob() {
			if (state.get() == GETTING_JOB) {
				task = jobList.popLowest();
			}
		}
		public void shutdown() {
			running.set(false);
		}

		@Override
		public void run() {
			while (running.get()) {
				if (task != null) {
					state.set(WORKING);
					try {
						task.run();
					} catch (Exception e) {
						e.printStackTrace();
					}
					task = null;
					synchronized (syncObject) {
						state.set(GETTING_JOB);
						// After each task the worker pulls the next queued job itself; if none
						// comes back, the next pass parks it as IDLE.
						getNewJob();
					}
				} else {
					// IDLE is set under the lock that wake and addJob check it under, so no
					// hand-over can come between it and the wait.
					synchronized (syncObject) {
						state.set(IDLE);
						try {
							syncObject.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

	}
}
