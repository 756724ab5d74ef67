/*
 * Signing service settings: signers keyed by name, each with a type and the alias of a remote
 * service location.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.signingservice.SigningType

class RuntimeSignerConfig(val type: SigningType, val serviceLocationAlias: String)

class RuntimeSigningServiceConfig(val signers: Map<String, RuntimeSignerConfig>,
                                  val serviceLocations: Map<String, RuntimeRemoteENMServiceConfig>)
