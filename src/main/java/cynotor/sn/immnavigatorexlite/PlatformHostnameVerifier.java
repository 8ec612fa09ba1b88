/*
 * Delegates hostname checks to the default verifier of HttpsURLConnection, captured once when the
 * class loads, so later changes to that default do not apply here.
 */
package cynotor.sn.immnavigatorexlite;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class PlatformHostnameVerifier
    implements HostnameVerifier
  {
    private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public boolean verify(String paramString, SSLSession paramSSLSession)
    {
      return DEFAULT_VERIFIER.verify(paramString, paramSSLSession);
    }
  }
