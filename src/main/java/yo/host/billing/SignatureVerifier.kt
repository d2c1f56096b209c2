package yo.host.billing

import android.text.TextUtils
import android.util.Base64
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import rs.lib.AppLog

/**
 * Purchase signature verification.
 */
object SignatureVerifier {

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException
     */
    @Throws(IOException::class)
    fun parsePublicKey(encodedPublicKey: String?): PublicKey {
        // Base64 failures here throw IllegalArgumentException uncaught. Only verifyPurchase
        // rejects null or empty input first.
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        try {
            val keyFactory = KeyFactory.getInstance("RSA")
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))!!

        } catch (e: NoSuchAlgorithmException) {
            // A missing RSA KeyFactory is treated as unrecoverable and rethrown unchecked.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            val msg = "Invalid key specification: $e"
            AppLog.logSevereTagged(TAG, msg)
            // Bad key bytes are logged and surface as the declared IOException.
            throw IOException(msg)
        }
    }

    /**
     * Verifies that the data was signed with the given signature.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed string
     * @param signature the signature for the data
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String?, signedData: String, signature: String?): Boolean {
        // Any missing input returns false before the key is parsed.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature)) {
            AppLog.logSevereTagged(TAG, "Purchase verification failed: missing data.")
            return false
        }
        // A malformed key throws IOException to the caller instead of returning false.
        val key = parsePublicKey(base64PublicKey)
        return verify(key, signedData, signature)
    }

    /**
     * Verifies that the signature matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key
     * @param signedData signed data
     * @param signature signature of the data
     * @return true if the data and signature match
     */
    fun verify(publicKey: PublicKey?, signedData: String, signature: String?): Boolean {
        val signatureBytes: ByteArray
        try {
            // An undecodable signature yields false rather than an exception.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            AppLog.logSevereTagged(TAG, "Base64 decoding failed.")
            return false
        }

        try {
            // Verifies SHA1withRSA over the UTF-8 bytes of signedData. Both must match the signing
            // side byte for byte.
            val signatureAlgorithm = Signature.getInstance("SHA1withRSA")
            signatureAlgorithm.initVerify(publicKey)
            signatureAlgorithm.update(signedData.toByteArray(Charsets.UTF_8))
            if (!signatureAlgorithm.verify(signatureBytes)) {
                AppLog.logSevereTagged(TAG, "Signature verification failed.")
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            // Missing SHA1withRSA is rethrown unchecked, like the RSA case above.
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            AppLog.logSevereTagged(TAG, "Invalid key specification.")
        } catch (e: SignatureException) {
            AppLog.logSevereTagged(TAG, "Signature exception.")
        }

        // Reached only after an invalid key or signature exception, both of which are logged.
        return false
    }

    /**
     * Tag used for every log line in this object.
     */
    private const val TAG = "IABUtil/Security"
}
