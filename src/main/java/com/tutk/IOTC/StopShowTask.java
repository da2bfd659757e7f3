/*
 * A timer task that, when run, logs and asks the monitor's camera to stop showing video on the
 * monitor's channel.
 */
package com.tutk.IOTC;

import com.tutk.Logger.Glog;

import java.util.TimerTask;

final class StopShowTask extends TimerTask
  {
	  final Monitor monitor; 

    StopShowTask(Monitor monitor)
    {
    	this.monitor = monitor;
    }
    
    public final void run()
    {
      Glog.I("videoCanvas", "do stop show video");
      this.monitor.camera.stopShow(this.monitor.channel);
    }
  }
