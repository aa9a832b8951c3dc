/*
 * Every request builds a fresh HttpClient, sends one request, reads the whole body as UTF-8 and
 * closes the client before returning. The public overloads differ in where the TLS material comes
 * from: none, an in-memory keystore, key and CA files on disk, or a caller's connection pool. Any
 * status code is returned rather than thrown, so callers must check it. Transport and TLS failures
 * surface as exceptions.
 */
package com.teltatec.tt.cdr.data.in.pf.utils.http;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * HTTP(S) client with optional mutual TLS. A Map payload is sent form-encoded, a String payload as the body.
 */
public class MASSLClient
{
	/**
	 * No client certificate, and the JVM's default trust applies unless ignoreSSL is set.
	 */
	public static HttpResponseObj executeHTTP(String url, String method, Map<String, String> headers, Object payload, String[] allowedProtocols, boolean ignoreSSL, int timeout) throws Exception
	{
		return execute(null, url, method, headers, payload, allowedProtocols, null, null, null, ignoreSSL, timeout);
	}

	public static HttpResponseObj executeHTTP(String url, String method, Map<String, String> headers, Object payload, String[] allowedProtocols, KeyStore keyStore, String keyStorePassword, boolean ignoreSSL, int timeout) throws Exception
	{
		return execute(null, url, method, headers, payload, allowedProtocols, keyStore, keyStorePassword, null, ignoreSSL, timeout);
	}

	/**
	 * Empty file paths load nothing, so this then behaves like the plain overload. A null or empty
	 * keyStoreType means PKCS12.
	 */
	public static HttpResponseObj executeHTTP(String url, String method, Map<String, String> headers, Object payload, String[] allowedProtocols, String keyStoreFile, String rootCAFile, String keyStorePassword, String keyStoreType, boolean ignoreSSL, int timeout) throws Exception
	{
		return execute(null, url, method, headers, payload, allowedProtocols, loadKeyStore(keyStoreFile, keyStorePassword, keyStoreType), keyStorePassword, loadTrustStore(rootCAFile), ignoreSSL, timeout);
	}

	/**
	 * Passes null protocols, so the TLS provider's default protocol list applies.
	 */
	public static HttpResponseObj executeGETHTTP(String url, Map<String, String> headers, Object payload, String keyStoreFile, String rootCAFile, String keyStorePassword, String keyStoreType, boolean ignoreSSL, int timeout) throws Exception
	{
		return executeHTTP(url, "GET", headers, payload, null, keyStoreFile, rootCAFile, keyStorePassword, keyStoreType, ignoreSSL, timeout);
	}

	/**
	 * Sends through the given connection pool, whose own socket factories carry the TLS settings.
	 */
	public static HttpResponseObj executeGETHTTP(PoolingHttpClientConnectionManager connectionManager, String url, Map<String, String> headers, Object payload, String keyStoreFile, String rootCAFile, String keyStorePassword, String keyStoreType, boolean ignoreSSL, int timeout) throws Exception
	{
		return execute(connectionManager, url, "GET", headers, payload, null, null, null, null, ignoreSSL, timeout);
	}

	private static HttpResponseObj execute(PoolingHttpClientConnectionManager connectionManager, String url, String method, Map<String, String> headers, Object payload, String[] allowedProtocols, KeyStore keyStore, String keyStorePassword, KeyStore trustStore, boolean ignoreSSL, int timeout) throws Exception
	{
		// The same timeout, in milliseconds, bounds the connect, the wait for a pooled connection
		// and each socket read.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeout).setConnectionRequestTimeout(timeout).setSocketTimeout(timeout).build();
		HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(requestConfig);
		if(connectionManager != null)
			builder.setConnectionManager(connectionManager).setConnectionManagerShared(true);
		else
			builder.setSSLSocketFactory(createSocketFactory(allowedProtocols, keyStore, keyStorePassword, trustStore, ignoreSSL));

		RequestBuilder requestBuilder = RequestBuilder.create(method).setUri(url);
		if(headers != null)
			headers.forEach(requestBuilder::addHeader);
		HttpEntity entity = createEntity(payload);
		if(entity != null)
			requestBuilder.setEntity(entity);

		// Both the client and the response are closed on every path. The body is read inside the
		// block because the stream is gone after close.
		try(CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(requestBuilder.build()))
		{
			// A response without an entity gives a null body instead of an empty string.
			String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			return new HttpResponseObj(response.getStatusLine().getStatusCode(), body);
		}
	}

	/**
	 * Map payloads become a UTF-8 form-urlencoded entity, and any other non-null payload is sent
	 * as its toString text. Null or an empty string yields no entity, so a POST with "" goes out
	 * with no body.
	 */
	private static HttpEntity createEntity(Object payload)
	{
		if(payload instanceof Map)
		{
			// Keys and values go through String.valueOf, but a null value stays null rather than
			// becoming the text 'null'.
			List<NameValuePair> parameters = new ArrayList<>();
			((Map<?, ?>) payload).forEach((name, value) -> parameters.add(new BasicNameValuePair(String.valueOf(name), value == null ? null : String.valueOf(value))));
			return new UrlEncodedFormEntity(parameters, StandardCharsets.UTF_8);
		}
		if(payload != null && !payload.toString().isEmpty())
			return new StringEntity(payload.toString(), StandardCharsets.UTF_8);
		return null;
	}

	/**
	 * Key material is added only when a keystore is given, and a null password becomes an empty
	 * one. With ignoreSSL, any server certificate is trusted and host name checks are turned off.
	 * Otherwise a given trust store supplies the accepted CAs, and with none the JVM's default
	 * trust applies.
	 */
	private static SSLConnectionSocketFactory createSocketFactory(String[] allowedProtocols, KeyStore keyStore, String keyStorePassword, KeyStore trustStore, boolean ignoreSSL) throws Exception
	{
		SSLContextBuilder sslContextBuilder = SSLContexts.custom();
		if(keyStore != null)
			sslContextBuilder.loadKeyMaterial(keyStore, keyStorePassword == null ? new char[0] : keyStorePassword.toCharArray());
		if(ignoreSSL)
			sslContextBuilder.loadTrustMaterial(null, TrustAllStrategy.INSTANCE);
		else if(trustStore != null)
			sslContextBuilder.loadTrustMaterial(trustStore, null);
		HostnameVerifier hostnameVerifier = ignoreSSL ? NoopHostnameVerifier.INSTANCE : SSLConnectionSocketFactory.getDefaultHostnameVerifier();
		// Null allowedProtocols leaves the protocol choice to the default; null cipher suites
		// likewise.
		return new SSLConnectionSocketFactory(sslContextBuilder.build(), allowedProtocols, null, hostnameVerifier);
	}

	/**
	 * Returns null for an empty path, which later means no client certificate. An empty type falls
	 * back to PKCS12, and a null password opens the file with an empty one.
	 */
	private static KeyStore loadKeyStore(String keyStoreFile, String keyStorePassword, String keyStoreType) throws Exception
	{
		if(StringUtils.isEmpty(keyStoreFile))
			return null;
		KeyStore keyStore = KeyStore.getInstance(StringUtils.isEmpty(keyStoreType) ? "PKCS12" : keyStoreType);
		try(InputStream in = new FileInputStream(keyStoreFile))
		{
			keyStore.load(in, keyStorePassword == null ? new char[0] : keyStorePassword.toCharArray());
		}
		return keyStore;
	}

	/**
	 * Builds an empty store of the JVM's default type and adds every certificate found in the
	 * file. For example, a file with two CA certificates yields entries 'ca-0' and 'ca-1'; the
	 * post-increment keeps the aliases distinct.
	 */
	private static KeyStore loadTrustStore(String rootCAFile) throws Exception
	{
		if(StringUtils.isEmpty(rootCAFile))
			return null;
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);
		try(InputStream in = new FileInputStream(rootCAFile))
		{
			int count = 0;
			for(Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in))
				trustStore.setCertificateEntry("ca-" + count++, certificate);
		}
		return trustStore;
	}
}
