/*
 * Builds a runtime config only after it passes validation. validate sets a flag when no errors
 * come back, and toRuntimeConfig throws ConfigInstantiationException until then; after that it
 * calls the subclass's instantiate factory.
 */
package com.r3.enm.nsconfig

import java.util.LinkedHashSet

abstract class RuntimeConfigInstantiable<out T>(validationRules: Set<ValidationRule> = LinkedHashSet()) : ValidatableConfig(validationRules) {
    private var isValidated: Boolean = false

    constructor(validationRule: ValidationRule) : this(setOf(validationRule))

    override fun validate(parentPath: String): Set<ValidationError> {
        val errors = super.validate(parentPath)
        if (errors.isEmpty()) {
            // Nothing resets the flag, so a later failing validate leaves an earlier success in
            // place.
            isValidated = true
        }
        return errors
    }

    abstract val instantiate: () -> T

    fun toRuntimeConfig(): T {
        checkValidated()
        return instantiate.invoke()
    }

    private fun checkValidated() {
        if (!isValidated)
            throw ConfigInstantiationException("${this::class.simpleName} must be validated before RuntimeConfig can be instantiated", null)
    }
}
