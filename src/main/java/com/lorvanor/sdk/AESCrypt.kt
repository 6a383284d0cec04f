/*
 * Holds one process-wide AES/CBC key and IV, set by init, and uses them to turn strings into
 * Base64 ciphertext and back. encrypt and decrypt each build a fresh Cipher per call and share
 * only the two spec fields, so init has to run first.
 */
package com.lorvanor.sdk

import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object AESCrypt {
    private var keySpec: SecretKeySpec? = null
    private var ivParameterSpec: IvParameterSpec? = null
    private var key: String = ""

    // Key and IV are both taken from the configured key string (first 32 / 16 bytes, zero-padded when shorter)
    @JvmStatic
    fun init(key: String) {
        AESCrypt.key = key
        // The UTF-8 bytes of the string are used. With a 40-byte key string, bytes 0–31 become the
        // 256-bit key and bytes 0–15 become the IV, so the IV always repeats the key's first 16
        // bytes.
        keySpec = SecretKeySpec(this.key.toByteArray().copyOf(32), "AES")
        ivParameterSpec = IvParameterSpec(this.key.toByteArray().copyOf(16))
    }

    private const val transformation = "AES/CBC/PKCS7Padding"

    fun encrypt(input: String): String {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec)
        // DEFAULT Base64 wraps long output with newlines. decrypt decodes with the same flag, so
        // it accepts this text.
        return Base64.encodeToString(cipher.doFinal(input.toByteArray()), Base64.DEFAULT)
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(input: String): String {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec)
        return String(cipher.doFinal(Base64.decode(input, Base64.DEFAULT)))
    }
}
