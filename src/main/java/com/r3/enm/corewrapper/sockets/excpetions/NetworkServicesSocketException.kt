/*
 * Exception for a socket service that cannot be reached or whose connection closed.
 */
package com.r3.enm.corewrapper.sockets.excpetions

class NetworkServicesSocketException(msg: String, cause: Throwable?) : Exception(msg, cause)
