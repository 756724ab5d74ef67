package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule
import com.typesafe.config.Config

abstract class UserWorkflowConfig<T> (open val pluginClass: String, open val config: Config?) :
        RuntimeConfigInstantiable<T>(ValidationRule("pluginClass", {
            // No errors when the plugin class can be loaded by the system class loader
            try {
                // Only the system class loader is tried, so a class reachable solely through
                // another loader is reported as an error.
                ClassLoader.getSystemClassLoader().loadClass(pluginClass)
                emptyList<String>()
            } catch (e: ClassNotFoundException) {
                listOf(": class \"$pluginClass\" cannot be loaded")
            }
        }))
