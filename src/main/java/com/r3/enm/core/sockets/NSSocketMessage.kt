/*
 * Defines the base types for socket messages and installs the shared pipeline. The pipeline adds
 * optional TLS and 4-byte length framing, and converts between messages and a protocol ordinal
 * plus body.
 */
package com.r3.enm.core.sockets

import io.netty.buffer.ByteBuf
import io.netty.channel.*
import io.netty.handler.codec.*
import io.netty.handler.ssl.SslContext

/** On the wire: a length-prefixed frame of the protocol value's ordinal and what [toStream] writes. */
abstract class NSSocketMessage<P : Enum<P>>(val protocol: P) {
    open fun toStream(b: ByteBuf) {}
}

/**
 * Marks messages that expect a reply; only these can be sent through the client's writeAndRead.
 */
abstract class NSSocketMessageResponds<P : Enum<P>>(protocol: P) : NSSocketMessage<P>(protocol)

/**
 * The decoder receives the ordinal read from the frame and the buffer positioned just after it.
 */
typealias NSSocketMessageDecoder = (Int, ByteBuf) -> NSSocketMessage<*>

data class SocketConfig(val reconnect: Boolean = false,
                        val keyStore: SslKeyStoreConfig? = null,
                        val trustStore: SslTrustStoreConfig? = null,
                        val validateCertificates: Boolean = true) {
    /**
     * TLS needs both stores; if either is missing, the connection runs in plain text.
     */
    fun sslContext(server: Boolean): SslContext? =
            if (keyStore != null && trustStore != null) NSNettyChannelPropertiesSSL(keyStore, trustStore, validateCertificates).sslContext(server) else null
}

internal fun ChannelPipeline.addMessageCodec(ssl: SslContext?, decoder: NSSocketMessageDecoder, handler: ChannelHandler) {
    ssl?.let { addLast(it.newHandler(channel().alloc())) }
    // Frames hold up to 64 MiB and the length field is stripped on read. For example, ordinal 2
    // with a 10-byte body goes out as length 14, then 2, then the body.
    addLast(LengthFieldBasedFrameDecoder(64 * 1024 * 1024, 0, 4, 0, 4), LengthFieldPrepender(4))
    addLast(object : MessageToByteEncoder<NSSocketMessage<*>>() {
        override fun encode(ctx: ChannelHandlerContext, msg: NSSocketMessage<*>, out: ByteBuf) {
            out.writeInt(msg.protocol.ordinal)
            msg.toStream(out)
        }
    })
    addLast(object : MessageToMessageDecoder<ByteBuf>() {
        override fun decode(ctx: ChannelHandlerContext, msg: ByteBuf, out: MutableList<Any>) {
            // Netty releases the buffer once decode returns, so the decoder must copy any bytes it
            // keeps.
            out.add(decoder(msg.readInt(), msg))
        }
    })
    addLast(handler)
}
