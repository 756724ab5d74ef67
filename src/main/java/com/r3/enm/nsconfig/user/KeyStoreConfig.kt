/*
 * Key store and trust store settings, with location checks that run at validation time.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.*
import java.nio.file.*

abstract class KeyStoreConfig<out T>(open val location: String,
                                     open val password: String,
                                     open val validate: Boolean,
                                     locationRule: ValidationRule) : RuntimeConfigInstantiable<T>(locationRule)

/**
 * Returns a check rather than a result; the check passes when validation is off or a file exists
 * at the location.
 */
fun keyStoreLocationCheck(location: String, validate: Boolean): () -> Boolean = { !validate || Files.exists(Paths.get(location)) }

fun trustStoreLocationCheck(location: String, validate: Boolean): () -> Boolean = keyStoreLocationCheck(location, validate)
