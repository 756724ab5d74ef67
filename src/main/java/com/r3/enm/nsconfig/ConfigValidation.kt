/*
 * Turns rule checks into errors and reports them. ValidatableConfig runs each rule's check, puts
 * the setting's dotted path in front of every message it returns, and gathers the results into a
 * set. exitOnError does nothing on an empty set. Otherwise it logs one combined message to the ops
 * and console loggers and exits with the ordinal of the ValidationError exit flag.
 */
package com.r3.enm.nsconfig

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsdefaults.NetworkServicesExitFlags
import kotlin.system.exitProcess

fun Set<ValidationError>.exitOnError(ctx: LoggingContext) {
    when {
        isEmpty() -> return
        else -> {
            ctx.withLoggers(ctx.ops, ctx.console).forEach {
                it.error(toErrorString())
            }
            exitProcess(NetworkServicesExitFlags.ValidationError.ordinal)
        }
    }
}


private fun Set<ValidationError>.toErrorString(): String = when {
    isEmpty() -> throw IllegalArgumentException("Method invoked on empty set")
    else -> buildString {
        append("Error while validating config")
        this@toErrorString.forEach { append("\n - " + it.msg) }
    }
}

/**
 * Joins with a dot unless the parent is blank, so "" with "port" gives "port" and "db" with "url"
 * gives "db.url".
 */
private infix fun String.append(path: String) = if(isBlank()) path else "$this.$path"

data class ValidationError(val msg: String)

class ConfigInstantiationException(msg: String, cause: Throwable?) : Exception(msg, cause)

/**
 * A check of the setting at [path]; each message it returns is appended to the path as an error.
 */
class ValidationRule(val path: String, val check: () -> List<String>) {
    /**
     * The ": " prefix makes each error read as the path followed by the message.
     */
    constructor(path: String, message: String, isValid: () -> Boolean) :
            this(path, { if (isValid()) emptyList() else listOf(": $message") })
}

open class ValidatableConfig(private val validationRules: Set<ValidationRule>) {
    open fun validate(parentPath: String): Set<ValidationError> = validationRules.flatMap { rule ->
        rule.check().map { ValidationError((parentPath append rule.path) + it) }
    }.toSet()
}
