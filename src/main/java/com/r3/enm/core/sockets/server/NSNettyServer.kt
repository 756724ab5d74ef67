/*
 * Listens on a port and answers each decoded message with the result of respond, sent back on the
 * same connection. start binds the port; close unbinds it and stops the threads.
 */
package com.r3.enm.core.sockets.server

import com.r3.enm.core.sockets.*
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.*
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel

abstract class NSNettyServer(private val port: Int,
                             private val decoder: NSSocketMessageDecoder,
                             private val log: NSNettyLogWrapper,
                             private val config: SocketConfig) : AutoCloseable {
    private val group = NioEventLoopGroup()
    private var channel: Channel? = null

    /**
     * This runs on the connection's event loop thread for every request, so slow work here delays
     * other connections on that thread.
     */
    abstract fun respond(request: NSSocketMessage<*>): NSSocketMessage<*>

    fun start() {
        val ssl = config.sslContext(true)
        channel = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
                .childHandler(object : ChannelInitializer<SocketChannel>() {
                    override fun initChannel(ch: SocketChannel) = ch.pipeline().addMessageCodec(ssl, decoder, RequestHandler())
                }).bind(port).sync().channel()
        log.info("listening on port $port")
    }

    override fun close() {
        // The listening channel is closed first, then the event loop group is shut down.
        channel?.close()?.sync()
        group.shutdownGracefully()
    }

    private inner class RequestHandler : SimpleChannelInboundHandler<NSSocketMessage<*>>() {
        override fun channelRead0(ctx: ChannelHandlerContext, msg: NSSocketMessage<*>) {
            ctx.writeAndFlush(respond(msg))
        }

        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            // An exception, including one thrown by respond, closes only this connection.
            log.error("closing a connection", cause)
            ctx.close()
        }
    }
}
