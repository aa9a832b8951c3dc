/*
 * Immutable status code and body text of one HTTP exchange; the body is null when the response
 * carried no entity.
 */
package com.teltatec.tt.cdr.data.in.pf.utils.http;

public class HttpResponseObj
{
	private final int statusCode;
	private final String responseBody;

	public HttpResponseObj(int statusCode, String responseBody)
	{
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getResponseBody()
	{
		return responseBody;
	}
}
