package app.transfer

import com.devlomi.fireapp.model.realms.PhoneNumber
import io.realm.RealmList

/**
 * Encodes and decodes phone numbers as a single string joined by ",,,".
 */
object PhoneNumberCodec {

    /**
     * Numbers containing ",,," themselves would split into extra entries when parsed back.
     */
    fun joinNumbers(numbers: RealmList<PhoneNumber>): String =
        numbers.map { it.number }.joinToString(separator = ",,,")

    fun joinNumbers(numbers: ArrayList<PhoneNumber>): String =
        numbers.map { it.number }.joinToString(separator = ",,,")

    fun parseNumbers(numbersString: String): List<PhoneNumber> {
        // Splitting an empty string yields one empty element, so it is returned as no numbers
        // instead.
        if (numbersString.isEmpty()) return emptyList()
        val numbers = numbersString.split(",,,")
        if (numbers.isNullOrEmpty()) return emptyList()
        return numbers.map(::PhoneNumber)
    }
}
