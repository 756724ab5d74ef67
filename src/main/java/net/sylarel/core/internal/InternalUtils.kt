/*
 * U is erased, so a wrong type surfaces only where the value is used.
 */
package net.sylarel.core.internal

@Suppress("UNCHECKED_CAST")
fun <T, U> uncheckedCast(obj: T): U = obj as U
