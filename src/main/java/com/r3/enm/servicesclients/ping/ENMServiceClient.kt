/*
 * Ping contract shared by service clients, typed by each client's reply.
 */
package com.r3.enm.servicesclients.ping

import com.r3.enm.core.sockets.client.NSSocketMessagePromise

interface ENMServiceClient<T> {
    fun pingServer(): NSSocketMessagePromise<T>
}
