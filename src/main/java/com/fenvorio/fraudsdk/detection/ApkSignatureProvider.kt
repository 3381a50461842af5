/*
 * Produces a SHA-256 fingerprint of the running app's identity. signatureHash reads the signing
 * certificates from the package manager. buildSignatureString appends three values per certificate
 * onto the package name: a Base64 SHA-1 digest of its encoding, its Base64 signature value and its
 * issuer name. hash then digests that string. Every step appends a marker to the shared log field,
 * and any failure is rethrown as a plain Exception whose message carries that log plus the
 * original stack trace. The first successful result is cached for the life of the instance.
 */
package com.fenvorio.fraudsdk.detection

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

// Hashes the package name together with the app's signing certificates
internal class ApkSignatureProvider(
    context: Context
) : ContextWrapper(context) {

    private val hashAlgorithm = "SHA-256"
    private var packageName: String? = null
    /**
     * Set only after a full hash succeeds. The no-signature marker string is not stored, so that
     * case is checked again on every call.
     */
    private var cachedHash: String? = null
    /**
     * Grows on every call and is never reset, so an exception message also includes markers left
     * by earlier calls on the same instance.
     */
    private  var log : String = "";

    /**
     * Starts from sigString, the package name, and appends each certificate's values in the order
     * the package manager returned them. A null from toCertificate makes the whole result null,
     * which hash then returns as null.
     */
    private fun buildSignatureString(signatures: Array<Signature>, sigString: String?): String? {
        var signatureString: String? = sigString;
        log += " CheckCertifcate: Called -> ";
        for (signature in signatures) {
            val certificate = toCertificate(signature)?: return null
            signatureString += certificateDigest(certificate) + signatureValue(certificate) + issuerName(certificate);
        }
        log += " CheckCertifcate: Done -> ";
        return signatureString
    }

    /**
     * SHA-1 over the certificate's DER encoding, Base64 with no padding or line breaks. A 20-byte
     * digest becomes 27 characters.
     */
    private fun certificateDigest(certificate: X509Certificate): String {
        log += " encoded: called -> ";
        try {
            val digest = MessageDigest.getInstance("SHA1")
            val encoded = digest.digest(certificate.encoded)
            var encodedDigest = Base64.encodeToString(encoded,
                Base64.NO_WRAP or Base64.NO_PADDING);
            log += " encoded: Done -> ";
            return encodedDigest;
        } catch (ex: NoSuchAlgorithmException) {
            log += " encoded:NoSuchAlgorithmException -> ";
            throw Exception(log + ex.stackTraceToString());
        } catch (ex: CertificateEncodingException) {
            log += " encoded:CertificateEncodingException -> ";
            throw Exception(log + ex.stackTraceToString());
        } catch (ex: java.lang.Exception) {
            log += " encoded: Exception -> ";
            throw Exception(log + ex.stackTraceToString());
        }
    }

    /**
     * Parses the raw signature bytes as an X.509 certificate. A failure to get the factory or to
     * parse is rethrown with the log attached.
     */
    private fun toCertificate(signature: Signature): X509Certificate? {
        log += " getCertificate: Called -> ";
        val rawCert = signature.toByteArray()
        val certStream: InputStream = ByteArrayInputStream(rawCert)
        val certFactory: CertificateFactory
        try {
            certFactory = CertificateFactory.getInstance("X509")
        } catch (ex: CertificateException) {
            log += " getCertificate: CertificateException -> ";
            throw Exception(log + ex.stackTraceToString());
        }
        val result: X509Certificate?
        try {
            result = certFactory.generateCertificate(certStream) as X509Certificate
        } catch (ex: CertificateException) {
            log += " getCertificate: CertificateException -> ";
            throw Exception(log + ex.stackTraceToString());
        } catch (ex: java.lang.Exception) {
            log += " getCertificate: Exception -> ";
            throw Exception(log + ex.stackTraceToString());
        }
        log += " getCertificate: Done -> ";
        return result
    }

    /**
     * Base64 of the certificate's own signature bytes, encoded from a copy of the array.
     */
    private fun signatureValue(certificate: X509Certificate): String {
        try {
            log += " getSig: Called -> ";
            val signatureBytes = certificate.signature.clone()
            val out = Base64.encodeToString(
                signatureBytes,
                Base64.NO_WRAP or Base64.NO_PADDING
            );
            log += " getSig: Done -> ";
            return out;
        } catch (ex: java.lang.Exception) {
            log += " getSig: Exception -> ";
            throw Exception(log + ex.stackTraceToString());
        }
    }

    /**
     * The issuer's distinguished name as text. Any difference in how it is formatted changes the
     * final hash.
     */
    private fun issuerName(certificate: X509Certificate): String {
        try {
            log += " name: Called -> ";
            val out = certificate.issuerDN.name;
            log += " name: Done -> ";
            return out;
        } catch (ex: java.lang.Exception) {
            log += " name: Exception -> ";
            throw Exception(log + ex.stackTraceToString());
        }
    }

    /**
     * Returns null for null input. Otherwise it takes SHA-256 of the UTF-8 bytes as Base64 without
     * padding, so the 32-byte digest becomes 43 characters.
     */
    private fun hash(certChain: String?): String? {
        log += " hash: called -> ";
        if (certChain == null) {
            return null
        }
        try {
            val md = MessageDigest.getInstance(hashAlgorithm)
            md.update(certChain.toByteArray(StandardCharsets.UTF_8))
            val signatureBytes = md.digest()
            val out = Base64.encodeToString(
                signatureBytes,
                Base64.NO_WRAP or Base64.NO_PADDING
            );
            log += " hash: Done -> ";
            return out;
        } catch (ex: NoSuchAlgorithmException) {
            log += " hash: NoSuchAlgorithmException -> ";
            throw Exception(log + ex.stackTraceToString());
        } catch (ex: Exception) {
            log += " hash: Exception -> ";
            throw Exception(log + ex.stackTraceToString());
        }
    }

    /**
     * Returns the hash of the package name and the signing certificates, cached after the first success.
     */
    fun signatureHash(): String? {
        log += "Started -> ";

        cachedHash?.let {
            // an already generated hash, return it:
            return cachedHash;
        }

        // The package name seeds the hashed string, so the same certificates under a different
        // package name give a different hash.
        var sigString: String? = this.getPackageName()
        packageName = sigString
        try {
            val info: Array<Signature>?
            // for newer devices use the new method
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The not-null assertions turn a missing package name or missing signing info into
                // an exception that the catch below wraps.
                info = packageManager.getPackageInfo(sigString!!, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo!!.apkContentsSigners;
                log += " PackageManager.GET_SIGNING_CERTIFICATES -> ";
            } else {
                @Suppress("DEPRECATION")
                info = packageManager.getPackageInfo(sigString!!, PackageManager.GET_SIGNATURES).signatures;
                log += " PackageManager.GET_SIGNATURES -> ";
            }

            // Returned as a plain marker string rather than a hash, so callers have to tell it
            // apart from a Base64 value.
            if (info.isNullOrEmpty()) {
                return "INAVALID_NO_SIGNATURE_FOUND"
            }

            sigString = buildSignatureString(info, sigString)
            packageName = sigString
            cachedHash = hash(sigString)
            return cachedHash

        }catch (ex: java.lang.Exception){
            // Exceptions from the helpers already carry the log. They are wrapped again here with
            // the current log prepended.
            throw Exception(log + ex.stackTraceToString());
        }
    }

}
