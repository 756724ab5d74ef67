package com.r3.enm.logging

import org.slf4j.*

/**
 * Named loggers of one component: `ops` for operators, `console` for what a user at the console
 * must see, `dev` for developers. Sub contexts append their tag to the parent's.
 */
class LoggingContext(val tag: String = "enm") {
    val ops: Logger = LoggerFactory.getLogger("ops.$tag")
    val console: Logger = LoggerFactory.getLogger("console.$tag")
    val dev: Logger = LoggerFactory.getLogger("dev.$tag")

    fun subContext(tag: String) = LoggingContext("${this.tag}.$tag")

    fun childContext(customTag: String) = subContext(customTag)

    fun withLoggers(vararg loggers: Logger): List<Logger> = loggers.toList()
}

interface ENMLoggable {
    val ctx: LoggingContext
    val opsLogger: Logger get() = ctx.ops
    val devLogger: Logger get() = ctx.dev
}
