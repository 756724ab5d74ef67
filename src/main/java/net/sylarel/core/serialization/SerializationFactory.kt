/*
 * The serialize and deserialize extensions both go through defaultFactory. Its CrlOutput and
 * CrlInput streams work as a pair: a CRL written by CrlOutput arrives as an EncodedCrl, and only
 * CrlInput turns it back into an X509CRL.
 */
package net.sylarel.core.serialization

import net.sylarel.core.utilities.ByteSequence
import java.io.*
import java.security.cert.*

/** Java serialization, with an X509CRL written as its encoded bytes. */
class SerializationFactory {
    object SerializationContext

    val defaultContext = SerializationContext

    fun <T : Any> serialize(obj: T): SerializedBytes<T> {
        val bytes = ByteArrayOutputStream()
        // The bytes are taken only after use closes the stream, which flushes its buffered block
        // data.
        CrlOutput(bytes).use { it.writeObject(obj) }
        return SerializedBytes(bytes.toByteArray())
    }

    // clazz.cast checks only the erased class, so a Set<*> or SignedData<T> target is not checked
    // element by element.
    fun <T : Any> deserialize(byteSequence: ByteSequence, clazz: Class<T>, context: SerializationContext): T =
            CrlInput(byteSequence.bytes.inputStream()).use { clazz.cast(it.readObject()) }

    companion object {
        val defaultFactory = SerializationFactory()
    }

    private class EncodedCrl(val encoded: ByteArray) : Serializable

    private class CrlOutput(out: OutputStream) : ObjectOutputStream(out) {
        /**
         * Without this flag, replaceObject is never called.
         */
        init { enableReplaceObject(true) }

        override fun replaceObject(obj: Any?): Any? = if (obj is X509CRL) EncodedCrl(obj.encoded) else obj
    }

    private class CrlInput(input: InputStream) : ObjectInputStream(input) {
        /**
         * resolveObject likewise runs only once this flag is set.
         */
        init { enableResolveObject(true) }

        override fun resolveObject(obj: Any?): Any? =
                if (obj is EncodedCrl) CertificateFactory.getInstance("X.509").generateCRL(obj.encoded.inputStream()) else obj
    }
}

class SerializedBytes<T : Any>(val bytes: ByteArray)

fun <T : Any> T.serialize(): SerializedBytes<T> = SerializationFactory.defaultFactory.serialize(this)

inline fun <reified T : Any> ByteArray.deserialize(): T = with(SerializationFactory.defaultFactory) {
    deserialize(ByteSequence(this@deserialize), T::class.java, defaultContext)
}
