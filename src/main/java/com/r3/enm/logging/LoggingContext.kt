/*
 * Groups ops, console and dev loggers under one tag, with sub-contexts whose tags extend it after
 * a dot.
 */
package com.r3.enm.logging

import org.slf4j.*

class LoggingContext(val tag: String = "enm") {
    val ops: Logger = LoggerFactory.getLogger("ops.$tag")
    val console: Logger = LoggerFactory.getLogger("console.$tag")
    val dev: Logger = LoggerFactory.getLogger("dev.$tag")

    // For example, tag "enm" plus "db" gives "enm.db", which logs to "ops.enm.db".
    fun subContext(tag: String) = LoggingContext("${this.tag}.$tag")

    fun childContext(customTag: String) = subContext(customTag)

    fun withLoggers(vararg loggers: Logger): List<Logger> = loggers.toList()
}

interface ENMLoggable {
    val ctx: LoggingContext
    val opsLogger: Logger get() = ctx.ops
    val devLogger: Logger get() = ctx.dev
}
