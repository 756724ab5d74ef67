/*
 * The kinds of signing a signer can be set up for.
 */
package com.r3.enm.nsconfig.user.signingservice

enum class SigningType {
    CSR,
    CRL,
    NETWORK_MAP,
    NETWORK_PARAMETERS
}
