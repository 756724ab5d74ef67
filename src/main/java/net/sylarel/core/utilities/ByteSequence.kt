/*
 * Byte array holder; sequence() wraps the array without copying it.
 */
package net.sylarel.core.utilities

class ByteSequence(val bytes: ByteArray)

fun ByteArray.sequence() = ByteSequence(this)
