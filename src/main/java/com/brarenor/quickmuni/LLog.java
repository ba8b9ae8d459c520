/*
 * Logging calls whose bodies are all empty, so nothing is written whatever DEBUG holds.
 */
package com.brarenor.quickmuni;

public class LLog {

	static final boolean DEBUG = false;

	static final void v(String logTag, String msg)
	{
	}

	static final void d(String logTag, String msg)
	{
	}

	static final void i(String logTag, String msg)
	{
	}

	static final void w(String logTag, String msg)
	{
	}

	static final void e(String logTag, String msg)
	{
	}
}
