/*
 * Callback contract with one method that receives a boolean result.
 */
package com;

public interface CallBack {
	public void execute(boolean bool);
}
