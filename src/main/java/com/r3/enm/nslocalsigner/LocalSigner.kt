/*
 * Signs objects with a private key and certificate loaded from a key store.
 */
package com.r3.enm.nslocalsigner

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeLocalSignerConfig
import net.sylarel.core.node.*
import java.security.PrivateKey
import java.security.cert.X509Certificate

class LocalSigner(private val key: PrivateKey, val certificate: X509Certificate) {
    fun <T : Any> sign(obj: T): SignedData<T> = obj.signWith(key, certificate)
}

fun getSigner(config: RuntimeLocalSignerConfig, ctx: LoggingContext): LocalSigner {
    val keyStore = config.keyStore.load()
    // The key and certificate come from the same alias; the certificate's subject is logged to
    // show which key is in use.
    return LocalSigner(keyStore.getPrivateKey(config.keyAlias, config.keyPassword), keyStore.getCertificate(config.keyAlias)).also {
        ctx.ops.info("Local signer uses ${it.certificate.subjectX500Principal}")
    }
}
