/*
 * Turns a parameter map into an encrypted request body. weapiBody serializes the map to a JSON
 * string, encrypts it with AES-CBC under a fixed key and then again under a fresh random
 * 16-character key, and encrypts that random key with rsaEncrypt. All AES calls share one fixed
 * IV. md5Hex is a separate hex-digest helper.
 */
package com.torvolin.app.crypto

import android.util.Base64
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 网易云 weapi 加密方式：
 *   对请求 JSON 做 AES-CBC 双层加密 + RSA 加密密钥。
 */
object NeteaseWeapi {

    private const val FIRST_KEY = "0CoJUm6Qyw8W8jud"
    private const val PUB_KEY = "010001"
    private const val MODULUS =
        "00e0b509f6259df8642dbc35662901477df22677ec152b5ff68ace615bb7b725" +
                "152b3ab17a876aea8a5aa76d2e417629ec4ee341f56135fccf695280104e031" +
                "2ecbda92557c93870114af6c9d05c4f7f0c3685b7a46bee255932575cce10b4" +
                "24d813cfe4875d3e82047b97ddef52741d546b8e289dc6935b3ece0462db0a2" +
                "2b8e7"
    private const val IV = "0102030405060708"

    private val charset = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray()

    private val random = SecureRandom()

    /**
     * Each character is drawn from 36 lowercase letters and digits, so 16 characters give 16 ASCII
     * bytes, an AES-128 key.
     */
    private fun createSecretKey(size: Int): String = buildString {
        repeat(size) {
            append(charset[random.nextInt(charset.size)])
        }
    }

    fun aesEncrypt(text: String, key: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The key's bytes are used directly, so init throws unless they number 16, 24 or 32.
        val secretKey = SecretKeySpec(key.toByteArray(), "AES")
        val iv = IvParameterSpec(IV.toByteArray())
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv)
        val encrypted = cipher.doFinal(text.toByteArray())
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    fun rsaEncrypt(secret: String, pubKey: String, modulus: String): String {
        // Reversing first and reading the bytes as unsigned big-endian makes the secret's last
        // character the most significant byte.
        val reversed = secret.reversed().toByteArray()
        val num = BigInteger(1, reversed)
        val exponent = BigInteger(pubKey, 16)
        val mod = BigInteger(modulus, 16)
        val result = num.modPow(exponent, mod)
        var hex = result.toString(16)
        // 补齐到 256 字符
        hex = hex.padStart(256, '0')
        return hex
    }

    /**
     * 将参数对象序列化为 JSON 并加密为 weapi 请求体。
     */
    fun weapiBody(payload: Map<String, Any>): Map<String, String> {
        val text = buildJson(payload)
        val secretKey = createSecretKey(16)
        // The inner layer uses the fixed key and the outer layer the random key, which is the one
        // sent in encSecKey.
        val params = aesEncrypt(aesEncrypt(text, FIRST_KEY), secretKey)
        val encSecKey = rsaEncrypt(secretKey, PUB_KEY, MODULUS)
        return mapOf("params" to params, "encSecKey" to encSecKey)
    }

    fun md5Hex(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(s.toByteArray())
        val sb = StringBuilder()
        // A negative byte formats as its unsigned value, e.g. -1 gives ff, so each byte yields two
        // digits.
        for (b in bytes) sb.append(String.format("%02x", b))
        return sb.toString()
    }

    // 简单 JSON 构造（Number/Boolean 原样输出，其他值按字符串处理）
    private fun buildJson(payload: Map<String, Any>): String {
        val sb = StringBuilder("{")
        // Entries follow the map's iteration order, and an empty map yields {}.
        payload.entries.forEachIndexed { i, (k, v) ->
            if (i > 0) sb.append(',')
            sb.append('"').append(escapeJson(k)).append("\":")
            sb.append(toJsonValue(v))
        }
        sb.append('}')
        return sb.toString()
    }

    /**
     * Maps and lists are not expanded: their toString is emitted as a quoted string.
     */
    private fun toJsonValue(v: Any): String = when (v) {
        is Number, is Boolean -> v.toString()
        else -> "\"${escapeJson(v.toString())}\""
    }

    /**
     * Backslashes are escaped first so that the backslash added before each quote is not doubled.
     */
    private fun escapeJson(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"")
}
