/*
 * Adapts the JDK HTTP server to handlers that receive an already parsed request and return a
 * status code and a body.
 */
package com.r3.enm.nswebservice

import com.sun.net.httpserver.*
import org.slf4j.LoggerFactory

class ENMResponse(val status: Int, val body: ByteArray) {
    /**
     * Kotlin encodes the text as UTF-8.
     */
    constructor(status: Int, text: String) : this(status, text.toByteArray())
}

/** Serves [path]; an exception from [respond] is answered with 400 and its message. */
abstract class ENMRestHandler(val path: String) : HttpHandler {
    abstract fun respond(method: String, subPath: String, query: Map<String, String>, body: ByteArray): ENMResponse

    override fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        // Splits the raw query on &, URL-decodes values but not keys, and gives a parameter
        // without = an empty value; a repeated key keeps its last value. For example,
        // a=1&b&a=x%20y gives a to "x y" and b to "".
        val query = uri.rawQuery?.split('&')?.associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") } ?: emptyMap()
        val response = try {
            // subPath is the path after this handler's prefix with slashes trimmed:
            // /network-map/node-info/ab under /network-map gives node-info/ab.
            respond(exchange.requestMethod, uri.path.removePrefix(path).trim('/'), query, exchange.requestBody.readBytes())
        } catch (e: Exception) {
            LoggerFactory.getLogger(javaClass).info("Refused ${exchange.requestMethod} $uri: $e")
            ENMResponse(400, e.message ?: e.toString())
        }
        // A length of -1 tells the server that no body follows, so the write below of an empty
        // body sends nothing.
        exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        exchange.responseBody.use { it.write(response.body) }
    }
}
