/*
 * Certificate roles, and a public key's hash as the SHA-256 of its encoding.
 */
package net.sylarel.core.internal

import net.sylarel.core.crypto.SecureHash
import java.security.PublicKey

enum class CertRole {
    SERVICE_IDENTITY,
    NODE_CA,
    TLS
}

val PublicKey.hash: SecureHash get() = SecureHash.sha256(encoded)
