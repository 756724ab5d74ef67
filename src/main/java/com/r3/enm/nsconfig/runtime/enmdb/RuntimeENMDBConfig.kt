/*
 * Database connection settings, with user "sa" and an empty password by default.
 */
package com.r3.enm.nsconfig.runtime.enmdb

class RuntimeENMDBConfig(val jdbcUrl: String, val user: String = "sa", val password: String = "")
