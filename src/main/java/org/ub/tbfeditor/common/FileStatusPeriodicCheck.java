/*
 * Starts, on construction, a background task that every 60 seconds refreshes the model's file
 * status and then tells the model's listeners it changed.
 */
package org.ub.tbfeditor.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FileStatusPeriodicCheck {

	private ScheduledExecutorService scheduler;
	final TBFModel model;
	Runnable fileStatusChecker;
	final ScheduledFuture<?> fileStatusHandler;
	
	FileStatusPeriodicCheck(TBFModel themodel) {
		model = themodel;
		// A daemon thread, so the checks never keep the program from ending.
		scheduler = Executors.newScheduledThreadPool(1, r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});

		// A Thread object serves only as the Runnable here, so run() executes on the pool thread
		// and the priority change applies to that thread.
		fileStatusChecker = new Thread() {
			  public void run() {
				  Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				  System.out.println("Beginning checking files");
				  // The repository status is reset before listeners are told, so their handlers
				  // read fresh data.
				  model.resetFileStatus();
				  model.resetFileStatusInUI();
				  System.out.println("End checking files");
			  }
		};
		
		// The first check runs 60 seconds after construction.
		fileStatusHandler = scheduler.scheduleAtFixedRate(fileStatusChecker, 60, 60, TimeUnit.SECONDS);
	}
}
