/*
 * Builds an SSLSocketFactory for TLS connections from X.509 and PEM files. createSocketFactory
 * first picks the trust managers: the accept-all TrustAll, a keystore of the given CA
 * certificates, or null for the platform default. It then builds key managers from a client
 * certificate chain and its private key, and passes both to a new SSLContext for the requested
 * protocol. Every file is read through open, so a path that has a scheme is fetched as a URL. One
 * Bouncy Castle provider is created once and used only for parsing and decrypting keys.
 */
package com.mqtt

import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMEncryptedKeyPair
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.Socket
import java.net.URL
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager

object SSLUtil {
    /**
     * This single instance is shared by all key parsing and is handed directly to each converter
     * and decryptor builder.
     */
    private val provider = BouncyCastleProvider()

    /**
     * A socket factory for [protocol]. Trust: any server when [insecure], else the CA(s) in
     * [caCertPath], else the JVM's default. A client certificate is sent when both its PEM files
     * are given. Each path is a file path, or a URL where it has a scheme.
     */
    fun createSocketFactory(
        protocol: String,
        insecure: Boolean,
        caCertPath: String?,
        clientCertPath: String?,
        clientKeyPath: String?,
        clientKeyPassword: String?
    ): SSLSocketFactory {
        // Order matters here: insecure wins even when a CA path is also given. A null result
        // leaves SSLContext.init to use the default trust managers.
        val trustManagers: Array<TrustManager>? = when {
            insecure -> arrayOf(TrustAll)
            caCertPath != null -> {
                val trustStore = emptyKeyStore()
                // Every certificate in the file becomes its own entry, named ca0, ca1 and so on,
                // so a PEM bundle holding three CAs trusts all three.
                readCertificates(caCertPath).forEachIndexed { i, cert -> trustStore.setCertificateEntry("ca$i", cert) }
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(trustStore) }.trustManagers
            }
            else -> null
        }
        // Both paths are required; a certificate without a key, or a key without a certificate, is
        // ignored and no client certificate is sent.
        val keyManagers = if (clientCertPath != null && clientKeyPath != null) {
            // A missing password becomes an empty char array. The same array protects the key
            // entry and unlocks it in init, so the two always match.
            val password = (clientKeyPassword ?: "").toCharArray()
            val keyStore = emptyKeyStore()
            // The whole certificate file becomes the chain, in file order.
            keyStore.setKeyEntry("client", readPrivateKey(clientKeyPath, clientKeyPassword), password,
                readCertificates(clientCertPath).toTypedArray())
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, password) }.keyManagers
        } else null
        val context = SSLContext.getInstance(protocol)
        // Passing null as the third argument lets the context use its default SecureRandom.
        context.init(keyManagers, trustManagers, null)
        return context.socketFactory
    }

    private fun open(path: String): InputStream =
        if (path.contains("://")) URL(path).openStream() else FileInputStream(path)

    /**
     * load(null, null) initialises an empty in-memory store; without this step setCertificateEntry
     * and setKeyEntry throw.
     */
    private fun emptyKeyStore(): KeyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }

    /**
     * generateCertificates returns every certificate in the stream, and use closes the stream even
     * when parsing fails.
     */
    private fun readCertificates(path: String): List<X509Certificate> = open(path).use { input ->
        CertificateFactory.getInstance("X.509").generateCertificates(input).map { it as X509Certificate }
    }

    /** A PEM private key: PKCS#8 or traditional, encrypted with [password] or not. */
    private fun readPrivateKey(path: String, password: String?): PrivateKey {
        // Only the first PEM object is read, so a file that starts with another block type falls
        // into the else branch.
        val pem = PEMParser(InputStreamReader(open(path), Charsets.US_ASCII)).use { it.readObject() }
        // With no password given, an encrypted key is tried with an empty password.
        val chars = (password ?: "").toCharArray()
        val converter = JcaPEMKeyConverter().setProvider(provider)
        // The two key-pair types come from traditional RSA or EC PRIVATE KEY blocks, and the
        // PKCS#8 types come from PRIVATE KEY or ENCRYPTED PRIVATE KEY blocks. Each branch ends as
        // a JCA PrivateKey.
        return when (pem) {
            is PEMEncryptedKeyPair ->
                converter.getKeyPair(pem.decryptKeyPair(JcePEMDecryptorProviderBuilder().setProvider(provider).build(chars))).private
            is PEMKeyPair -> converter.getKeyPair(pem).private
            is PKCS8EncryptedPrivateKeyInfo ->
                converter.getPrivateKey(pem.decryptPrivateKeyInfo(JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(provider).build(chars)))
            is PrivateKeyInfo -> converter.getPrivateKey(pem)
            else -> throw IllegalArgumentException("no private key in $path")
        }
    }

    /** Takes any server certificate, its chain and its name unchecked. */
    private object TrustAll : X509ExtendedTrustManager() {
        /**
         * A trust manager accepts a chain by returning without throwing, so each of these
         * overloads accepts any chain.
         */
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) {}
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
}
