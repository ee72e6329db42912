package info.autoline.autoline.utils

import com.android.volley.Cache
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject
import java.util.HashMap

class ForciblyCachedJsonRequest(
    val cacheTimeMillis: Int,
    method: Int,
    url: String,
    jsonRequest: JSONObject?,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(
    method, url, jsonRequest, listener, errorListener
) {
    override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject> {
        val parsed = super.parseNetworkResponse(response)

        // Failed parses pass through untouched and are never cached.
        if (!parsed.isSuccess) {
            return parsed
        }

        // Keep the response cached for cacheTimeMillis regardless of the server's cache headers
        val currTime = System.currentTimeMillis()
        // Builds an entry when the server headers yielded none, so every success is cached; it stays
        // fresh for cacheTimeMillis, so hits are not refreshed from the network.
        val cacheEntry = parsed.cacheEntry ?: Cache.Entry().apply {
            data = response?.data
            responseHeaders = response?.headers
            softTtl = currTime + cacheTimeMillis
        }

        // A parsed soft TTL is left as it is, while the hard TTL is forced, e.g. now plus 60000 for a
        // one-minute cache.
        cacheEntry.ttl = currTime + cacheTimeMillis

        return Response.success(parsed.result, cacheEntry)
    }

    /**
     * Replaces any inherited headers with only this user agent.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            this["User-agent"] = "autoline-android"
        }
    }
}
