/*
 * Builds API requests: RequestSource lets a type supply its own Request, and request forwards to
 * ApiClient.instance; getDefaultClient returns one shared disabled LocalFile.
 */
package app.network

import app.api.ApiClient
import app.api.HttpMethod
import app.api.Request
import app.files.LocalFile

class RequestFactory {

    interface RequestSource {

        fun createRequest(): Request
    }

    companion object {
        fun getDefaultClient() = defaultClient

        /**
         * headers defaults to null and is passed to ApiClient unchanged.
         */
        fun request(
            method: HttpMethod,
            path: String,
            headers: List<Pair<String, Any?>>? = null
        ): Request = ApiClient.instance.request(method, path, headers)

        private val defaultClient = LocalFile(null, enabled = false)
    }
}
