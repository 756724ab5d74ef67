/*
 * Host and port pair. parse splits at the last colon, so "h:80" gives "h" and 80, and a string
 * with no colon fails in toInt.
 */
package net.sylarel.core.utilities

data class NetworkHostAndPort(val host: String, val port: Int) : java.io.Serializable {
    override fun toString() = "$host:$port"

    companion object {
        fun parse(str: String) = NetworkHostAndPort(str.substringBeforeLast(':'), str.substringAfterLast(':').toInt())
    }
}
