/*
 * Alert dialog whose body is the modify_security_code layout, inflated without a parent and set as
 * its view, with the caller's title; no buttons or listeners are attached here.
 */
package com.solnovan.P2PCam264;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.solnovan.bayitcam.R;

public class ModifySecurityCodeDialog extends AlertDialog 
{
	protected ModifySecurityCodeDialog(Context context, String title) 
	{
		super(context);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.modify_security_code, null);
		setView(layout);
		setTitle(title);
		
		
	}

	
}
