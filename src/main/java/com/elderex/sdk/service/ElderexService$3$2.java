package com.elderex.sdk.service;

final class ElderexService$3$2 implements Runnable {
	 private ElderexService$3 outer;

	 ElderexService$3$2(ElderexService$3 outer) {
		  this.outer = outer;
	 }

	 /**
	  * Posted to the manager context's main looper, so monitoring starts on the main thread.
	  */
	 public final void run() {
		  this.outer.manager.startMonitoring();
	 }
}
