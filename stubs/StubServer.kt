// Stands in for the app's server, which can't be had: GET /dashboard counts the jobs in a jobs
// file ("id,status" lines, status done or open); POST /location records and prints each fix.
package com.zensano.app

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StubServer(port: Int = 0, jobs: File = File("stubs/jobs.csv")) {
    private val server = HttpServer.create(InetSocketAddress(port), 0)
    val port get() = server.address.port
    val fixes = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/dashboard") {
            val statuses = jobs.readLines().map { line -> line.substringAfter(',') }
            val json = """{"totalJobs":${statuses.size},"completedJobs":${statuses.count { s -> s == "done" }},""" +
                """"pendingJobs":${statuses.count { s -> s == "open" }}}"""
            it.sendResponseHeaders(200, 0)
            it.responseBody.use { body -> body.write(json.toByteArray()) }
        }
        server.createContext("/location") {
            fixes += it.requestBody.reader().readText().also(::println)
            it.sendResponseHeaders(200, -1)
            it.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

fun main() {
    StubServer(8080)
}
