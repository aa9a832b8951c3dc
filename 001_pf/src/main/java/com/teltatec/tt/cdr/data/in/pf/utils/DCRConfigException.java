/*
 * Checked exception for registration, register and JWKS failures, carrying a message and
 * optionally the underlying cause.
 */
package com.teltatec.tt.cdr.data.in.pf.utils;

public class DCRConfigException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DCRConfigException(String message)
	{
		super(message);
	}

	public DCRConfigException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
