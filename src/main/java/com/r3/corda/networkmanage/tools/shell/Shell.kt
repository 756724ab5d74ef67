/*
 * Runs a console loop on a daemon thread. The first word of each line picks a method of the
 * interface, case-insensitively, and the remaining words become its arguments. The loop prints the
 * result or the error.
 */
package com.r3.corda.networkmanage.tools.shell

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeShellConfig
import java.lang.reflect.InvocationTargetException
import kotlin.concurrent.thread

/**
 * Only primitive int, long and boolean parameters are converted; any other parameter type receives
 * the word as typed.
 */
private fun argument(type: Class<*>, word: String): Any = when (type) {
    Int::class.java -> word.toInt()
    Long::class.java -> word.toLong()
    Boolean::class.java -> word.toBooleanStrict()
    else -> word
}

/** Runs each console line, a method of [interfaceClass] and its arguments, on [impl]; returns what stops it. */
fun <T : Any> startShell(shellConfig: RuntimeShellConfig, impl: T, interfaceClass: Class<T>, ctx: LoggingContext): () -> Unit {
    // Overloads share one key, so only the last method found with a given name is kept.
    val commands = interfaceClass.methods.associateBy { it.name.lowercase() }
    var running = shellConfig.enabled
    thread(isDaemon = true, name = "shell") {
        val input = System.`in`.bufferedReader()
        // The flag is checked only between lines, so a stop takes effect after the next line is
        // read. When the shell is disabled, the thread just logs that it stopped.
        while (running) {
            val words = (input.readLine() ?: break).trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            val method = commands[words.firstOrNull()?.lowercase() ?: continue]
            println(when {
                method == null -> "Commands: ${commands.values.map { it.name }}"
                method.parameterCount != words.size - 1 -> "Usage: ${method.name} ${method.parameters.joinToString(" ") { "<${it.name}>" }}"
                else -> try {
                    // A bad number throws NumberFormatException, and any word other than "true" or
                    // "false" throws IllegalArgumentException. Both are printed as errors below.
                    method.invoke(impl, *method.parameterTypes.zip(words.drop(1)).map { (type, word) -> argument(type, word) }.toTypedArray())
                } catch (e: InvocationTargetException) {
                    "Error: ${e.targetException.message}"
                } catch (e: IllegalArgumentException) {
                    "Error: ${e.message}"
                }
            })
        }
        ctx.ops.info("Shell stopped")
    }
    return { running = false }
}
