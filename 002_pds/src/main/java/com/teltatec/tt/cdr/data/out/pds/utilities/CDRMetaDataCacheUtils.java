package com.teltatec.tt.cdr.data.out.pds.utilities;

import com.teltatec.tt.cdr.data.in.pf.utils.http.HttpResponseObj;
import com.teltatec.tt.cdr.data.in.pf.utils.http.MASSLClient;
import com.unboundid.directory.sdk.common.types.LogSeverity;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Utility code for fetching metadata from the CDR register.
 */
public class CDRMetaDataCacheUtils {

  /**
   * This method will fetch raw JSON from one of the CDR RESTful path
   * @param poolingConnManager the instance of PoolingHttpClientConnectionManager
   * @param serverContext Sever Context for this plugin
   * @param registerURL CDR Register URL
   * @param keystoreFileLocation MA KeyStore File Location
   * @param keystoreRootCAFileLocation MA KeyStore trusted RootCA File Location
   * @param keystorePassword MA KeyStore Password
   * @param ignoreSSLErrors Should SSL errors be ignored
   * @param connectionTimeout Connection timeout
   * @return Raw JSON response in the JSON string format
   */
  public static String fetchFromCDRRegister(final PoolingHttpClientConnectionManager poolingConnManager,
                                     final SyncServerContext serverContext,
                                     final String registerURL,
                                     final String keystoreFileLocation,
                                     final String keystoreRootCAFileLocation,
                                     final String keystorePassword,
                                     final boolean ignoreSSLErrors,
                                     final int connectionTimeout) {

    // Logs at INFO before the request so each refresh attempt shows up even when the request later
    // fails.
    serverContext.logMessage(LogSeverity.INFO,
            String.format("METADATACACHE fetchFromCDRRegister(): Updating %s",
                    registerURL));

    // Only a Content-Type header is sent; this is a GET with no body, so the null argument passed
    // below stands in for the request payload.
    final Map<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Type", "application/json");
    try {
      // The keystore is always opened as "JKS", so a keystore file in another format fails here
      // and lands in the catch below.
      final HttpResponseObj response =
              MASSLClient.executeGETHTTP(poolingConnManager,
                      registerURL,
                      headers,
                      null,
                      keystoreFileLocation,
                      keystoreRootCAFileLocation,
                      keystorePassword,
                      "JKS",
                      ignoreSSLErrors,
                      connectionTimeout
              );

      final int responseCode      = response.getStatusCode();
      final String responseText   = response.getResponseBody();

      // Only status 200 counts as success; any other code, including other 2xx codes, is logged
      // and ends in a null return.
      if (responseCode == 200) {

        serverContext.logMessage(LogSeverity.INFO,
                String.format("METADATACACHE fetchFromCDRRegister(): %s returned status code: %d",
                        registerURL,
                        responseCode)
        );

        // A 200 with no body is still a failure for callers, because they only see the null
        // return.
        if (responseText != null) {

          // The full register response is logged at DEBUG only, since it can be large.
          serverContext.logMessage(LogSeverity.DEBUG,
                  String.format("METADATACACHE fetchFromCDRRegister(): %s returned value: %s",
                          registerURL,
                          responseText)
          );

          return responseText;

        } else {

          serverContext.logMessage(LogSeverity.FATAL_ERROR,
                  String.format("METADATACACHE fetchFromCDRRegister(): %s returned no response body",
                          registerURL)
          );
        }
      } else {
        serverContext.logMessage(LogSeverity.FATAL_ERROR,
                String.format("METADATACACHE fetchFromCDRRegister(): %s returned status code: %d",
                        registerURL,
                        responseCode)
        );
      }
    } catch (Exception e) {
      // Every exception is caught and logged, so this method never throws; callers must check for
      // null rather than catch.
      serverContext.logMessage(LogSeverity.FATAL_ERROR,
              String.format("METADATACACHE fetchFromCDRRegister(): Could not retrieve data from %s: %s",
                      registerURL,
                      e.getMessage())
      );
    }
    // Reached on any non-200 status, a missing body or an exception; callers cannot tell these
    // cases apart.
    return null;
  }
}
