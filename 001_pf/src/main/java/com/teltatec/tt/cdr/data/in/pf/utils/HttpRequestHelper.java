/*
 * Returns the client-facing host: the value of a configurable forwarded header (X-Forwarded-Host
 * by default) when non-empty, otherwise the Host header.
 */
package com.teltatec.tt.cdr.data.in.pf.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class HttpRequestHelper
{
	private static String DEFAULT_HOST_HEADER = "X-Forwarded-Host";

	public static String getOriginalHostHeader(HttpServletRequest request, String hostHeader)
	{
		if(hostHeader == null)
			hostHeader = DEFAULT_HOST_HEADER;
		if(!StringUtils.isEmpty(request.getHeader(hostHeader)))
			return request.getHeader(hostHeader);
		return request.getHeader("Host");
	}
}
