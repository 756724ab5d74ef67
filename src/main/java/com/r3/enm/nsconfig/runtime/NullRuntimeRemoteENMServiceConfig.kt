/*
 * One shared remote service config built from an empty string, -1, two false flags and null.
 */
package com.r3.enm.nsconfig.runtime

object NullRuntimeRemoteENMServiceConfig: RuntimeRemoteENMServiceConfig("" ,-1, false, false, null)
