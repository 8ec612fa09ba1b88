/*
 * Forwards certificate checks to the platform's default X509 trust manager, which is built from
 * the system key store on each call rather than cached. Checked certificate failures still reach
 * the caller through interface methods that declare no checked exceptions.
 */
package cynotor.sn.immnavigatorexlite;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class PlatformTrustManager
    implements X509TrustManager
  {
    private static X509TrustManager defaultTrustManager() throws CertificateException
    {
      try
      {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the platform's default trust anchors.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers())
        {
          if (manager instanceof X509TrustManager)
          {
            return (X509TrustManager) manager;
          }
        }
      }
      catch (GeneralSecurityException e)
      {
        throw new CertificateException(e);
      }
      // Reached when none of the factory's trust managers is an X509TrustManager.
      throw new CertificateException("No X509TrustManager available");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T
    {
      // Type erasure makes this cast unchecked at run time, so a checked exception leaves a method
      // that does not declare it.
      throw (T) t;
    }

    public void checkClientTrusted(X509Certificate[] paramArrayOfX509Certificate, String paramString)
    {
      try
      {
        defaultTrustManager().checkClientTrusted(paramArrayOfX509Certificate, paramString);
      }
      catch (CertificateException e)
      {
        PlatformTrustManager.<RuntimeException>rethrow(e);
      }
    }

    public void checkServerTrusted(X509Certificate[] paramArrayOfX509Certificate, String paramString)
    {
      try
      {
        defaultTrustManager().checkServerTrusted(paramArrayOfX509Certificate, paramString);
      }
      catch (CertificateException e)
      {
        PlatformTrustManager.<RuntimeException>rethrow(e);
      }
    }

    public X509Certificate[] getAcceptedIssuers()
    {
      try
      {
        return defaultTrustManager().getAcceptedIssuers();
      }
      catch (CertificateException e)
      {
        // When no default trust manager can be made, an empty issuer list is returned instead of
        // throwing.
        return new X509Certificate[0];
      }
    }
  }
