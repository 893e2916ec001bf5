// Command-line start of the stand-in hosts (control plane, sign-in service, update feed, host agent)
// for local runs: `StandInMain [port] [seed file]`, port 8787 and stubs/seed.json by default.
@file:JvmName("StandInMain")

package com.rennelia.solosupport.stubs

import java.io.File
import java.util.concurrent.CountDownLatch

/** Runs until the process is stopped, so a device or emulator can be pointed at the printed URLs. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8787
    val seed = File(args.getOrNull(1) ?: "stubs/seed.json")
    val server = StandInServer(seedFile = seed).start(port)
    val stopped = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(
        Thread {
            server.close()
            stopped.countDown()
        },
    )
    println("Stand-in hosts on 127.0.0.1:${server.port}, seeded from ${seed.path}")
    println("  control plane   ${server.baseUrl}   (web socket ${server.baseUrl.replaceFirst("http", "ws")}/ws)")
    println("  sign-in service ${server.supabaseUrl}/auth/v1")
    println("  update feed     ${server.updatesUrl}")
    val properties = listOf(
        "-Dsolosupport.controlPlaneUrl=${server.baseUrl}",
        "-Dsolosupport.supabaseUrl=${server.supabaseUrl}",
        "-Dsolosupport.updatesUrl=${server.updatesUrl}",
    )
    println("Java properties for the app: ${properties.joinToString(" ")}")
    stopped.await()
}
