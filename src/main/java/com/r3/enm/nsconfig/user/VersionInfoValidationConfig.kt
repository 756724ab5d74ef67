/*
 * Version settings: a minimum platform version and a newPKIOnly flag.
 */
package com.r3.enm.nsconfig.user

data class VersionInfoValidationConfig(val minimumPlatformVersion: Int, val newPKIOnly: Boolean)
