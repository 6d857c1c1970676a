/*
 * The HTTP verbs a Request can carry, one constant each.
 */
package app.api

enum class HttpMethod {
    GET, POST, PUT, PATCH, DELETE, HEAD
}
