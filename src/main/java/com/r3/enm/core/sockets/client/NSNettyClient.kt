/*
 * Connects to one remote socket service and matches replies to requests by order. writeAndRead
 * queues a promise per request, the reply handler completes the oldest promise with each incoming
 * message, and a closed connection fails all waiting promises. All clients share one group of
 * daemon event loop threads.
 */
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
        // A reply that arrives with no waiting promise is only logged.
        if (promise == null) ctx.ops.warn("Reply $reply arrived with no request waiting for it") else promise.complete(reply)
    }
}

open class NSNettyClient(private val remoteHost: String,
                         private val remotePort: Int,
                         private val dispatcher: NSClientDispatcher,
                         private val decoder: NSSocketMessageDecoder,
                         private val log: NSNettyLogWrapper,
                         private val config: SocketConfig) {
    private var connection: ChannelFuture? = null
    /**
     * This queue holds, in send order, the promises for requests written but not yet answered; it
     * is guarded by its own lock.
     */
    private val pending = ArrayDeque<NSSocketMessagePromise<NSSocketMessage<*>>>()

    companion object {
        // Zero threads lets Netty choose its default count, and daemon threads do not keep the
        // process alive.
        private val group by lazy { NioEventLoopGroup(0, DefaultThreadFactory("ns-client", true)) }
    }

    @Synchronized
    fun connect(): ChannelFuture? {
        // An open channel is reused; a closed or failed one falls through to a fresh connect.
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
            // An error while setting up the connection returns null instead of throwing.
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
        val fail = { cause: Throwable? -> promise.completeExceptionally(NetworkServicesSocketException("Cannot reach $remoteHost:$remotePort", cause)) }
        try {
            // Without reconnect, a stored connection is used even if it is closed; with reconnect,
            // a closed one is replaced. A null from connect makes !! throw, and sync throws if the
            // connect failed; both reach fail below.
            val channel = synchronized(this) { connection?.takeIf { !config.reconnect || it.channel().isOpen } ?: connect()!! }.sync().channel()
            // Adding the promise and writing under the same lock keeps the queue in send order,
            // which reply matching depends on.
            synchronized(pending) {
                pending.add(promise)
                // A failed write fails its promise and removes it from the queue.
                channel.writeAndFlush(msg).addListener { if (!it.isSuccess) fail(it.cause()).also { synchronized(pending) { pending.remove(promise) } } }
            }
        } catch (e: Exception) {
            fail(e)
        }
        return promise
    }

    private inner class ReplyHandler : SimpleChannelInboundHandler<NSSocketMessage<*>>() {
        override fun channelRead0(ctx: ChannelHandlerContext, msg: NSSocketMessage<*>) {
            // Each reply completes the oldest waiting promise, so replies must come back in
            // request order.
            dispatcher.dispatch(msg, synchronized(pending) { pending.poll() })
        }

        override fun channelInactive(ctx: ChannelHandlerContext) {
            val waiting = synchronized(pending) { pending.toList().also { pending.clear() } }
            waiting.forEach { it.completeExceptionally(NetworkServicesSocketException("Connection to $remoteHost:$remotePort closed", null)) }
        }

        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            log.error("closing the connection to $remoteHost:$remotePort", cause)
            // Closing the channel triggers channelInactive, which fails all waiting promises.
            ctx.close()
        }
    }
}
