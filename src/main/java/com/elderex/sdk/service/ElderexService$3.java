package com.elderex.sdk.service;

import android.os.Handler;

import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.Logger;

final class ElderexService$3 implements Runnable {
	 private Handler handler;
	 final AreaManager manager;
	 private ElderexService service;

	 ElderexService$3(ElderexService service, Handler handler, AreaManager manager) {
		  this.service = service;
		  this.handler = handler;
		  this.manager = manager;
	 }

	 /**
	  * Waits for the SDK's service connection, retrying every 100 ms up to five times (about 500
	  * ms). After that it gives up without starting monitoring. The attempt counter is shared on
	  * the service and reset on either outcome.
	  */
	 public final void run() {
		  if(this.service.sdk.service == null) {
				if(this.service.restartAttempts < 5) {
					 Logger.info("elderex.ElderexService", "Waiting for establish connection with ElderexSDK");
					 this.handler.postDelayed(this, 100L);
					 ++this.service.restartAttempts;
					 return;
				}

				this.service.restartAttempts = 0;
		  } else {
				this.service.restartAttempts = 0;
				(new Handler(this.manager.getContext().getMainLooper())).post(new ElderexService$3$2(this));
		  }

	 }
}
