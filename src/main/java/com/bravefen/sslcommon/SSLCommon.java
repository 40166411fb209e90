package com.bravefen.sslcommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.X509V3CertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** the SSLCommon class is used for sharing code that must be applied on
    both sides (client and server) of an SSL connection.
*/
public class SSLCommon {
    
    /** the level of encryption to perform.
        2048 is safe and reasonable speedy.
        if you want really strong encryption, set this to 4096.
        if you want pretty good, but fast, encryption, set this to 1024.
    */
    private static final int ENCRYPTION_LEVEL = 2048;
    
    /** intialize an SSLContext for use with SSL.
        if there is an error initializing an SSLContext for
        any reason, then an SSLException will be thrown.
        @param rsa_file The File to use when storing the RSA key which will
        be used for authentication.
        @return The SSLContext that may be used with SSL.
        @throws IOException if there is an error reading the rsa_file.
        @throws SSLException If there is an error initializing SSL.
    */
    public static SSLContext initializeCTX(File rsa_file) throws IOException,
             SSLException {
        SSLContext ctx = null;
        // addProvider leaves the provider list unchanged when a provider of the same name is
        // already installed, so repeated calls do not add copies.
        Security.addProvider(new BouncyCastleProvider());
        // next, try to establish the SSLContext
        try {
            ctx = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException nsae) {
            throw new SSLException("Failed to setup cryptography algorithm.");
        }
        // The key pair persists across runs through rsa_file, but the certificate built from it is
        // regenerated on every call, with a validity window measured from the time of the call.
        KeyPair pair = get_rsa_key(rsa_file);
        X509Certificate cert = get_cert_from_rsa_key(pair);
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("JKS");
        } catch (KeyStoreException kse) {
            throw new SSLException("Failed to setup X509 certificate: " + 
                                   kse.getMessage());
        }
        try {
            // A KeyStore must be loaded before entries can be set. Loading from a null stream
            // creates an empty in-memory store, and nothing is read from or written to disk.
            keyStore.load(null, null);
        } catch (IOException ioe) {
            throw new SSLException("Failed to setup X509 certificate: " + 
                                   ioe.getMessage());
        } catch (NoSuchAlgorithmException nsae) {
            throw new SSLException("Failed to setup X509 certificate: " + 
                                   nsae.getMessage());
        } catch (CertificateException ce) {
            throw new SSLException("Failed to setup X509 certificate: " + 
                                   ce.getMessage());
        }
        try {
            // This side's own self-signed certificate is the only certificate entry, so it is the
            // only trust anchor the trust manager factory sees.
            keyStore.setCertificateEntry("dsw", cert);
            // the key pair's own entry, so that this side can authenticate with it
            keyStore.setKeyEntry("dswkey", pair.getPrivate(), new char[0],
                                 new X509Certificate[] { cert });
            cert = null;
        } catch (KeyStoreException kse) {
            throw new SSLException("Failed to setup X509 certificate: " + 
                                   kse.getMessage());
        }
        TrustManagerFactory tmf = null;
        try {
            tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(keyStore);
        } catch (NoSuchAlgorithmException nsae) {
            throw new SSLException("Failed to setup X509 certificate: " + 
                                   nsae.getMessage());
        } catch (KeyStoreException kse) {
            throw new SSLException("Failed to setup X509 certificate: " + 
                                   kse.getMessage());
        }
        KeyManagerFactory kmf = null;
        try {
            kmf = KeyManagerFactory.getInstance("SunX509");
            // The empty password must match the one given to the "dswkey" entry above. If they
            // differ, key recovery fails and initialization ends in an SSLException.
            kmf.init(keyStore, new char[0]);
        } catch (GeneralSecurityException gse) {
            throw new SSLException("Failed to setup X509 certificate: " + 
                                   gse.getMessage());
        }
        TrustManager[] tm = new TrustManager[1];
        // Only the first trust manager from the factory is used. It is cast to X509TrustManager
        // and wrapped rather than passed to the context directly.
        tm[0] = new DSWX509TrustManager(
                (X509TrustManager)tmf.getTrustManagers()[0]);

        try {
            // A null SecureRandom makes the context use the platform's default source of
            // randomness.
            ctx.init (kmf.getKeyManagers(), tm, null);
        } catch (KeyManagementException kmee) {
            throw new SSLException("Failed to initialize SSL context: " + 
                                   kmee.getMessage());
        }
        return ctx;
    }
    
    /** reads or creates the RSA key used for authentication.
        if rsa_file exists, then the keypair is loaded from the rsa_file,
        otherwise a new KeyPair is created, and written to the file before
        being returned.
        @param rsa_file The path of the key file.
        @return The KeyPair read from the rsa_file (or newly generated).
        @throws IOException if there is an error reading/writing the file,
        or if the saved KeyPair class cannot be loaded.
        @throws SSLException if there is an error processing the cryptography
        algorithm.
    */
    private static KeyPair get_rsa_key(File rsa_file) throws IOException, 
                                                             SSLException {
        ObjectInputStream oin = null;
        FileInputStream fin = null;
        if (!rsa_file.exists()) {
            // ENCRYPTION_LEVEL applies only here, when no key file exists yet. An existing file
            // keeps whatever size it was generated with, so a new size takes effect only once the
            // file is removed.
            create_new_rsa_key(ENCRYPTION_LEVEL, rsa_file);
        }
        try {
            fin = new FileInputStream(rsa_file);
            oin = new ObjectInputStream(fin);
            // The file must hold a Java-serialized KeyPair, as create_new_rsa_key writes it. If
            // the key classes are not on the classpath, the ClassNotFoundException is rethrown
            // below as an IOException.
            KeyPair pair = (KeyPair) oin.readObject();
            oin.close();
            return pair;
        } catch (IOException ioe) {
            throw new IOException("Failed to open RSA key file (" + rsa_file +
                                  ") for reading: " + ioe.getMessage());
        } catch (ClassNotFoundException cnfe) {
            throw new IOException("Failed to open RSA key file (" + rsa_file +
                                  ") for reading: " + cnfe.getMessage());
        } finally {
            // On success oin.close() has already closed fin. This also closes fin on the failure
            // paths, and a second close of the file stream has no further effect.
            if (fin != null)
                fin.close();
        }
    }
    
    /** create and save a new RSA key pair.
        @param keysize The size to create the keys as. The standard security
        size will be 2048. If you would like even more secure, then choose a 
        size such as 4096. Lower sizes such as 1024 are faster and may be good
        for small classes, however.
        @param rsa_file The path to the file where the key will be written to.
        @throws IOException if the writing of the rsa key to the file failed.
        @throws SSLException if RSA is unavailable or the keysize is not
        supported.
    */
    private static void create_new_rsa_key(int keysize, File rsa_file) throws 
                                                                         IOException,
                                                                         SSLException {
        
        KeyPairGenerator KPG = null;
        try {
            KPG = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException nsae) {
            throw new SSLException("Can't initialize RSA encryption.");
        }
        try {
            KPG.initialize(keysize);
        } catch (InvalidParameterException ipe) {
            throw new SSLException("Keysize " + keysize + " not supported by" +
                                   " RSA algorithm: " + ipe.getMessage());
        }
        KeyPair pair = KPG.generateKeyPair();
        ObjectOutputStream oout = null;
        FileOutputStream fout = null;
        try {
            // FileOutputStream truncates an existing file, so any key already at this path is
            // replaced.
            fout = new FileOutputStream(rsa_file);
            oout = new ObjectOutputStream(fout);
            oout.writeObject(pair);
            oout.close();
        } catch (IOException ioe) {
            throw new IOException("Failed to write RSA key to file (" + rsa_file +
                                  "): " + ioe.getMessage());
        } finally {
            if (fout != null)
                fout.close();
        }
    }
    
    /** initialize a Cetificate with the specified key pair.
        sets up a standard self-signed Certificate for the given KeyPair.
        Certificate expires in about three weeks.
        @param pair The KeyPair to create a certificate for.
        @return The X509Certificate initialized with pair.
        @throws SSLException if there is a security violation or if the
        private key is invalid.
    */
    private static X509Certificate get_cert_from_rsa_key(KeyPair pair)
    throws SSLException {
        X509Certificate cert = null;
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // Every certificate gets serial number 1, and issuer and subject come from the same
        // principal table, which makes it self-signed.
        gen.setSerialNumber(BigInteger.valueOf(1));
        gen.setPublicKey(pair.getPublic());
        gen.setSignatureAlgorithm("SHA1withRSA");
        Hashtable hash = new Hashtable();
        hash.put(X509Principal.C, "US");
        hash.put(X509Principal.CN, "Sample Vendor, Inc.");
        gen.setIssuerDN(new X509Principal(hash));
        gen.setSubjectDN(new X509Principal(hash));
        Date date_now = new Date();
        // set the beginning date to 70 minutes ago to avoid clock conflicts.
        date_now.setTime(date_now.getTime() - 70 * 60000); 
        gen.setNotBefore(date_now);
        // set the ending date about three weeks from now.
        Date date_end = new Date();
        // 1827387392 ms is about 21.15 days (21 days and roughly 3.6 hours). Because the
        // certificate is rebuilt on every initializeCTX call, this only bounds how long one
        // context's certificate stays valid.
        date_end.setTime(date_end.getTime() + 1827387392L);
        gen.setNotAfter(date_end);
        try {
            cert = gen.generateX509Certificate(pair.getPrivate());
        } catch (SecurityException se) {
            throw new SSLException("Failed to create X509 certificate due " + 
                                   "to permission restrictions: " + 
                                   se.getMessage());
        } catch (SignatureException se) {
            throw new SSLException("Failed to create X509 certificate: " + 
                                   se.getMessage());
        } catch (InvalidKeyException ike) {
            throw new SSLException("Failed to create X509 certificate due" + 
                                   " to invalid private key: " + 
                                   ike.getMessage());
        }
        return cert;
    }
}
