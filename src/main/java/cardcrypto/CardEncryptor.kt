/*
 * Builds the card cryptogram and offers checks on typed card fields. encrypt decodes the Base64
 * key, encrypts with PKCS#1 padding and joins the digit-only number and expiry with the cvc as
 * given. The companion checks do not depend on an instance, so they can run on input before a
 * CardEncryptor is made.
 */
package cardcrypto

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Calendar
import javax.crypto.Cipher

/** The cryptogram of a card: "number@MMYY@cvc" RSA-encrypted with the payment service's key (Base64 X.509), as Base64. */
class CardEncryptor(private val number: String, private val monthYear: String, private val cvc: String) {

    fun encrypt(publicKey: String): String {
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, key) }
        // Non-digits are dropped from number and expiry, so "1234 5678" becomes "12345678" and the
        // slash of MM/YY goes; the cvc is used unchanged.
        val data = "${digits(number)}@${digits(monthYear)}@$cvc"
        return Base64.encodeToString(cipher.doFinal(data.toByteArray()), Base64.NO_WRAP)
    }

    companion object {
        private fun digits(text: String) = text.filter { it.isDigit() }

        /** MM/YY of a month that has not passed yet. */
        fun isExpiryValid(monthYear: String): Boolean {
            val value = digits(monthYear)
            if (value.length != 4) return false
            val month = value.substring(0, 2).toInt()
            // A two-digit year is read as 20YY.
            val year = 2000 + value.substring(2).toInt()
            val now = Calendar.getInstance()
            // Counting months from year zero lets one comparison decide: the card passes in its
            // own month and any month before it.
            val thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
            return month in 1..12 && year * 12 + month >= thisMonth
        }

        /** 12 to 19 digits (spaces allowed) that pass the Luhn check. */
        fun isNumberValid(number: String): Boolean {
            val value = number.filter { !it.isWhitespace() }
            if (value.length !in 12..19 || !value.all { it.isDigit() }) return false
            val sum = value.reversed().mapIndexed { index, char ->
                val digit = char - '0'
                // Luhn check: from the right, every second digit is doubled and reduced by 9 when
                // above 9, e.g. 7 gives 14, then 5.
                if (index % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
            }.sum()
            return sum % 10 == 0
        }
    }
}
