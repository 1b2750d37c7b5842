package com.example.panicbutton.stubs

import android.content.Context
import com.example.panicbutton.R
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL

/**
 * Stand-in update server: the JDK's HTTP server serving stubs/ where update_url points.
 */
object UpdateServerStandIn {
    fun start(context: Context): HttpServer {
        val url = URL(context.getString(R.string.update_url))
        return HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
            createContext("/") { exchange ->
                val bytes = File("stubs", exchange.requestURI.path).takeIf { it.isFile }?.readBytes()
                exchange.sendResponseHeaders(if (bytes != null) 200 else 404, bytes?.size?.toLong() ?: -1)
                exchange.responseBody.use { out -> bytes?.let(out::write) }
            }
            start()
        }
    }
}
