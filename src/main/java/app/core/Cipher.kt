package app.core

/**
 * The question store's text encoding behind the isEncrypted column. Two formats:
 * - A (isEncrypted 4, written by encryptA, read back by encrypt): every UTF-16 unit XOR [KEY_A];
 *   the mask touches only the low five bits, so surrogates stay surrogates and the text stays
 *   valid for SQLite TEXT. The transform is its own inverse, hence encrypt(encryptA(s)) == s.
 * - B (isEncrypted 5, written by encryptB, read back by decrypt): the text reversed (surrogate
 *   pairs kept together) and then masked with [KEY_B].
 * Null in gives null out, since the wrong-answer and wiki columns may be NULL.
 */
object Cipher {
    private const val KEY_A = 0x15
    private const val KEY_B = 0x0B

    private fun mask(s: String, key: Int): String {
        val out = CharArray(s.length)
        for (i in s.indices) out[i] = (s[i].code xor key).toChar()
        return String(out)
    }

    fun encryptA(s: String?): String? = if (s == null) null else mask(s, KEY_A)

    fun encrypt(s: String?): String? = if (s == null) null else mask(s, KEY_A)

    fun encryptB(s: String?): String? = if (s == null) null else mask(StringBuilder(s).reverse().toString(), KEY_B)

    fun decrypt(s: String?): String? = if (s == null) null else StringBuilder(mask(s, KEY_B)).reverse().toString()
}
