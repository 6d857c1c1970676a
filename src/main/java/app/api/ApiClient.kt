package app.api

/**
 * Builds requests; one shared instance.
 */
class ApiClient {

    /**
     * Null headers give a request without headers.
     */
    fun request(method: HttpMethod, path: String, headers: List<Pair<String, Any?>>?): Request =
        Request(method, path, headers ?: emptyList())

    companion object {
        @JvmStatic
        val instance = ApiClient()
    }
}
