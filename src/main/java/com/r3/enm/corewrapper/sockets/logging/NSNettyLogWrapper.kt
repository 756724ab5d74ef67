/*
 * Prefixes each message with a name, as in "client: msg", and logs it to the ops logger.
 */
package com.r3.enm.corewrapper.sockets.logging

import com.r3.enm.logging.LoggingContext

class NSNettyLogWrapper(ctx: LoggingContext, private val name: String) {
    private val logger = ctx.ops

    fun info(msg: String) = logger.info("$name: $msg")

    fun error(msg: String, cause: Throwable? = null) = logger.error("$name: $msg", cause)
}
