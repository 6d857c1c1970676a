package app.api

/**
 * An HTTP request: its method, path and headers.
 */
class Request(
    val method: HttpMethod,
    val path: String,
    val headers: List<Pair<String, Any?>>
)
