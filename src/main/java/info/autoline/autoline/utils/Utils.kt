/*
 * Copies each top-level key into a Bundle as a string, and getString turns numbers, booleans and
 * nested values into their text.
 */
package info.autoline.autoline.utils

import android.os.Bundle
import org.json.JSONObject

fun JSONObject.toBundle(): Bundle {
    val res = Bundle()
    val iterator: Iterator<String> = this.keys()

    while (iterator.hasNext()) {
        val key = iterator.next()
        res.putString(key, this.getString(key))
    }

    return res
}
