/*
 * Runs BaseRequest objects on a fixed number of worker threads fed from one shared queue, with the
 * queue's monitor guarding the queue, paused and the resume task. processRequest appends and wakes
 * one worker, restartRequest puts a request back at the head, and each worker takes the head or,
 * unless it has priority 3, a higher-priority request further on. A pause stops workers taking
 * requests until setPaused(false) or a 60-second timer resumes them. release stops and forgets all
 * workers and empties the queue, so startWorkers must be called again before anything runs.
 */
package com.garvatix.ifx.controller;

import com.garvatix.Log;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

class QueueProcessor {
	private static final int TIMEOUT = 60 * 1000; // 1 min in ms
	private final int threadCount;
	private final String tag;
	private final Vector workers;
	private final Vector queue = new Vector(10);
	/**
	 * release sets this to null; setPaused creates a new one when it next pauses.
	 */
	private Timer timer = new Timer("QueueProcessor");
	private QueueTask task = null;
	private boolean paused = false;

	QueueProcessor(int size, String tag) {
		this.threadCount = size;
		this.tag = tag;
		workers = new Vector(threadCount);
	}

	public boolean isStarted() {
		synchronized (workers) {
			return workers.size() > 0;
		}
	}

	/**
	 * Any pending resume task is cancelled first. A pause lifts itself after TIMEOUT (60 s), and
	 * resuming wakes all waiting workers.
	 */
	void setPaused(boolean paused) {
		synchronized (queue) {
			final QueueTask taskLocal = task;
			task = null;
			if (taskLocal != null) {
				taskLocal.cancel();
				timer.purge();
			}

			this.paused = paused;
			if (!paused) {
				Log.controller(tag, "QueueProcessor gone from paused to normal state");
				queue.notifyAll();
			} else {
				Log.controller(tag, "QueueProcessor gone to paused state");
				if (timer == null)
					timer = new Timer("QueueProcessor");
				timer.schedule(task = new QueueTask(), TIMEOUT);
			}
		}
	}

	void processRequest(BaseRequest request) {
		String name = request.getClass().getSimpleName();
		// The size is read outside the lock, so the logged count can be off under concurrent adds.
		Log.controller(tag, "Adding request to queue: " + name + ". Requests in queue: " + (queue.size() + 1));
		synchronized (queue) {
			queue.add(request);
			queue.notify();
		}
	}

	/**
	 * The request is reset, its attempt count increased, and moved to the head so a free worker
	 * takes it next.
	 */
	void restartRequest(BaseRequest request) {
		if (request == null)
			return;

		String name = request.getClass().getSimpleName();
		synchronized (queue) {
			request.setCancelled(false);
			request.executed = false;
			request.increaseExecutedCount();

			queue.remove(request);

			Log.controller(tag,
					"Restarting request from queue: " + name + " with attemp count " + request.getExecutedCount()
							+ ". Requests in queue: " + (queue.size() + 1));
			queue.insertElementAt(request, 0);
			queue.notify();
		}
	}

	@SuppressWarnings("all")
	void clearQueue() {
		synchronized (workers) {
			for (int i = 0; i < workers.size(); i++)
				((Worker) workers.elementAt(i)).cancelCurrentRequest();
		}

		synchronized (queue) {
			for (Iterator<BaseRequest> iterator = queue.iterator(); iterator.hasNext();) {
				BaseRequest request = iterator.next();
				if (request.isClearable()) {
					iterator.remove();
				}
			}
			Log.controller(tag, "Cleared queue");
			queue.notifyAll();
		}
	}

	void startWorkers() {
		synchronized (workers) {
			// Repeated calls do nothing while workers exist; after release the list is empty and a
			// new pool can start.
			if (workers.size() > 0)
				return;

			for (int i = 0; i < threadCount; i++) {
				Worker worker = new Worker();
				Thread thread = new Thread(worker, tag + "-" + i);
				thread.setPriority(Thread.NORM_PRIORITY - 1);
				workers.add(worker);
				thread.start();
			}
		}
	}

	public void release() {
		synchronized (workers) {
			for (int i = 0; i < workers.size(); i++) {
				// Current requests are made clearable first, because cancelCurrentRequest only
				// cancels clearable ones.
				BaseRequest request = ((Worker) workers.elementAt(i)).currentRequest;
				if (request != null) {
					request.setClearable(true);
				}
				((Worker) workers.elementAt(i)).cancelCurrentRequest();
				((Worker) workers.elementAt(i)).setStopWorking(true);
			}

			workers.clear();
		}

		synchronized (queue) {
			if (task != null) {
				task.cancel();
				task = null;
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			paused = false;
			queue.removeAllElements();
			Log.d(tag, "Queue released");
			queue.notifyAll();
		}
	}

	private class QueueTask extends TimerTask {

		@Override
		public void run() {
			Log.controller(tag, "QueueProcessor timeout gone - try to make requests");
			setPaused(false);
		}

	}

	private class Worker implements Runnable {

		private BaseRequest currentRequest;
		private volatile boolean stopWorking = false;

		void setStopWorking(boolean stop) {
			stopWorking = stop;
			cancelCurrentRequest();
		}

		void cancelCurrentRequest() {
			if (currentRequest != null && currentRequest.isClearable())
				currentRequest.setCancelled(true);
		}

		@Override
		public void run() {
			while (!Thread.interrupted() && !stopWorking)
				process();
		}

		@SuppressWarnings("all")
		private void process() {
			String threadName = Thread.currentThread().getName();
			String requestName;

			synchronized (queue) {
				// stopWorking is checked before and after each wait, so the notifyAll in release
				// ends waiting threads.
				while (queue.isEmpty() || paused) {
					if (stopWorking) {
						Log.controller(tag, "Return because we need to stop working");
						return;
					}
					try {
						queue.wait();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					if (stopWorking) {
						Log.controller(tag, "Return because we need to stop working");
						return;
					}
				}

				// The request is taken while holding the queue lock, so two workers never take the
				// same one.
				currentRequest = (BaseRequest) queue.get(0);
				int priority = currentRequest.getPriority();
				// requests of the highest priority are taken in queue order
				if (priority != 3) {
					findRequest();
				}

				queue.remove(queue.indexOf(currentRequest)); // remove request
				requestName = currentRequest.getClass().getSimpleName();
				Log.controller(tag, threadName + ": Processing request: " + requestName + ". Requests left in queue: "
						+ queue.size());
			}
			// Runs outside the lock so other workers keep taking requests; requestProcessed is
			// only reported when the request set executed.
			currentRequest.run();
			if (currentRequest.executed) {
				Log.controller(tag, threadName + ": Processed request: " + requestName);
				Controller.getInstance().requestProcessed(currentRequest);
			}
		}

		/**
		 * Scans past the head and keeps the first request with the highest priority, since only a
		 * strictly higher priority replaces the current pick; e.g. priorities [1, 2, 2] pick index
		 * 1.
		 */
		private void findRequest() {
			for (int i = 1; i < queue.size(); i++) {
				BaseRequest entry = (BaseRequest) queue.get(i);
				int priority = entry.getPriority();
				if (priority > currentRequest.getPriority()) {
					currentRequest = entry;
				}
			}
		}
	}
}
