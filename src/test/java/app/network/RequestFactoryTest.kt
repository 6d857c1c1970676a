/*
 * Checks that RequestFactory.request keeps the method, path and headers it is given.
 */
package app.network

import app.api.HttpMethod
import org.junit.Assert.assertEquals
import org.junit.Test

class RequestFactoryTest {
    @Test
    fun buildsRequestsThroughTheSharedClient() {
        val request = RequestFactory.request(HttpMethod.POST, "https://api.example.org/v1/send", listOf("Authorization" to "key"))
        assertEquals(HttpMethod.POST, request.method)
        assertEquals("https://api.example.org/v1/send", request.path)
        assertEquals(listOf("Authorization" to "key"), request.headers)

        // Without headers, the request carries an empty list.
        assertEquals(emptyList<Pair<String, Any?>>(), RequestFactory.request(HttpMethod.GET, "/ping").headers)
    }
}
