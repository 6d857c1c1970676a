/*
 * Stores a list of Identifier values as one string joined by ",,," and rebuilds Identifiers by
 * splitting on it.
 */
package app.transfer

import com.devlomi.fireapp.model.realms.Identifier
import io.realm.RealmList

/**
 * Encodes and decodes phone numbers as a single string joined by ",,,".
 */
object PhoneNumberCodec {

    fun joinNumbers(numbers: RealmList<Identifier>): String =
        numbers.map { it.value }.joinToString(separator = ",,,")

    fun joinNumbers(numbers: ArrayList<Identifier>): String =
        numbers.map { it.value }.joinToString(separator = ",,,")

    fun parseNumbers(numbersString: String): List<Identifier> {
        // An empty string yields an empty list, since split would otherwise give one empty
        // Identifier.
        if (numbersString.isEmpty()) return emptyList()
        val numbers = numbersString.split(",,,")
        if (numbers.isNullOrEmpty()) return emptyList()
        return numbers.map(::Identifier)
    }
}
