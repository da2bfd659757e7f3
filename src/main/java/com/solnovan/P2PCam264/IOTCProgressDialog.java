/*
 * Progress dialog kept as a single static instance: show and show_2 dismiss any dialog still held,
 * build a new one on the given context, apply the title and message only when they are non-null,
 * set the flags and show it.
 */
package com.solnovan.P2PCam264;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.MotionEvent;

public class IOTCProgressDialog extends ProgressDialog 
{
	private static IOTCProgressDialog	instance;
	
	public static ProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable)
	{
		return show_2(context, title, message, indeterminate, cancelable);
	}
	
	public IOTCProgressDialog(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	    // Consuming every touch skips Dialog's default handling, which would cancel on a touch
	    // outside; the back key still follows the cancelable flag.
	    return true;
	}
	
	public static IOTCProgressDialog show_2(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable)
	{
		if(instance!=null)
		{
			instance.dismiss();
		}
		instance = new IOTCProgressDialog(context);
		if (message != null) 
		{
			instance.setMessage(message);
		}
		if (title != null) 
		{
			instance.setTitle(title);
		}
		instance.setCancelable(cancelable);
		instance.setIndeterminate(indeterminate);
		instance.show();
		return instance;
	}
}
