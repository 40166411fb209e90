/*
 * Wraps a delegate X509TrustManager: server chains go to the delegate first, and a rejected chain
 * passes only if its first certificate is self-issued with one fixed subject name.
 */
package com.bravefen.sslcommon;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class DSWX509TrustManager implements X509TrustManager {
  X509TrustManager tm = null;

  DSWX509TrustManager(X509TrustManager trustManager) {
    tm = trustManager;
  }
  
  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    // do nothing.
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    // An empty chain throws ArrayIndexOutOfBoundsException here, before the delegate is consulted.
    X509Certificate cert = chain[0];
    try {
      tm.checkServerTrusted(chain, authType);
    } catch (CertificateException ce) {
      String subjectStr = cert.getSubjectDN().toString();
      String issuerStr = cert.getIssuerDN().toString();
      // Acceptance needs both equalities; any mismatch throws a new exception without the
      // delegate's cause.
      if ((!subjectStr.equals(issuerStr)) ||
          (!subjectStr.equals("CN=\"Sample Vendor, Inc.\", C=US"))) {
        throw new CertificateException("Unknown certificate");
      }
    }
  }

  public X509Certificate[] getAcceptedIssuers() {
    return tm.getAcceptedIssuers();
  }
}
