package com.r3.enm.core.sockets.client

import com.r3.enm.core.sockets.*
import com.r3.enm.corewrapper.sockets.excpetions.NetworkServicesSocketException
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.LoggingContext
import io.netty.bootstrap.Bootstrap
import io.netty.channel.*
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.util.concurrent.DefaultThreadFactory
import java.util.ArrayDeque
import java.util.concurrent.CompletableFuture

class NSSocketMessagePromise<T> : CompletableFuture<T>()

open class NSClientDispatcher(private val ctx: LoggingContext) {
    open fun dispatch(reply: NSSocketMessage<*>, promise: NSSocketMessagePromise<NSSocketMessage<*>>?) {
        if (promise == null) ctx.ops.warn("Reply $reply arrived with no request waiting for it") else promise.complete(reply)
    }
}

/**
 * A client of one service: requests are answered in the order they were sent on the connection.
 */
open class NSNettyClient(private val remoteHost: String,
                         private val remotePort: Int,
                         private val dispatcher: NSClientDispatcher,
                         private val decoder: NSSocketMessageDecoder,
                         private val log: NSNettyLogWrapper,
                         private val config: SocketConfig) {
    private var connection: ChannelFuture? = null
    private val pending = ArrayDeque<NSSocketMessagePromise<NSSocketMessage<*>>>()

    companion object {
        private val group by lazy { NioEventLoopGroup(0, DefaultThreadFactory("ns-client", true)) }
    }

    /** @return the connection attempt, or null when it could not be started. */
    @Synchronized
    fun connect(): ChannelFuture? {
        connection?.takeIf { it.channel().isOpen }?.let { return it }
        return try {
            val ssl = config.sslContext(false)
            Bootstrap().group(group).channel(NioSocketChannel::class.java).handler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) = ch.pipeline().addMessageCodec(ssl, decoder, ReplyHandler())
            }).connect(remoteHost, remotePort).also { future ->
                connection = future
                future.addListener { log.info("connection to $remoteHost:$remotePort ${if (it.isSuccess) "established" else "failed: ${it.cause()?.message}"}") }
            }
        } catch (e: Exception) {
            log.error("cannot connect to $remoteHost:$remotePort", e)
            null
        }
    }

    @Synchronized
    fun close() {
        connection?.channel()?.close()
        connection = null
    }

    fun writeAndRead(msg: NSSocketMessageResponds<*>): NSSocketMessagePromise<NSSocketMessage<*>> {
        val promise = NSSocketMessagePromise<NSSocketMessage<*>>()
        val future = synchronized(this) {
            val current = connection
            if (current == null || (config.reconnect && !current.channel().isOpen)) connect() else current
        }
        if (future == null) {
            promise.completeExceptionally(NetworkServicesSocketException("Not connected to $remoteHost:$remotePort", null))
            return promise
        }
        future.addListener {
            if (!it.isSuccess) {
                promise.completeExceptionally(NetworkServicesSocketException("Cannot connect to $remoteHost:$remotePort", it.cause()))
                return@addListener
            }
            synchronized(pending) {
                pending.add(promise)
                future.channel().writeAndFlush(msg).addListener { write ->
                    if (!write.isSuccess) {
                        synchronized(pending) { pending.remove(promise) }
                        promise.completeExceptionally(NetworkServicesSocketException("Cannot send to $remoteHost:$remotePort", write.cause()))
                    }
                }
            }
        }
        return promise
    }

    private inner class ReplyHandler : SimpleChannelInboundHandler<NSSocketMessage<*>>() {
        override fun channelRead0(ctx: ChannelHandlerContext, msg: NSSocketMessage<*>) {
            dispatcher.dispatch(msg, synchronized(pending) { pending.poll() })
        }

        override fun channelInactive(ctx: ChannelHandlerContext) {
            val waiting = synchronized(pending) { pending.toList().also { pending.clear() } }
            waiting.forEach { it.completeExceptionally(NetworkServicesSocketException("Connection to $remoteHost:$remotePort closed", null)) }
        }

        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            log.error("closing the connection to $remoteHost:$remotePort", cause)
            ctx.close()
        }
    }
}
