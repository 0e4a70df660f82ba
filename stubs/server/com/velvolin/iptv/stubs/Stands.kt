// Starts the stand-ins for the app's two outside servers (the Xtream-Codes provider and the app
// maker's backend) once per JVM and points the app at them through System properties.
package com.velvolin.iptv.stubs

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object Stands {
    const val API_PROP = "iptv.api.base"
    const val XTREAM_PROP = "iptv.xtream.base"

    /** Where the stand-ins answer, and the provider login of the catalogue. */
    data class Info(val xtreamBase: String, val apiBase: String, val user: String, val pass: String)

    /**
     * Starts both servers unless the ones named by the System properties already answer (e.g. started
     * from another Robolectric sandbox class loader, which has its own copy of this object).
     */
    fun start(): Info = synchronized(System.getProperties()) {
        val dir = StubHttp.dataDir()
        val login = (StubHttp.readJson(File(dir, "xtream.json")) as Map<*, *>)["logins"].let { (it as List<*>)[0] as Map<*, *> }
        val api = System.getProperty(API_PROP)
        val xtream = System.getProperty(XTREAM_PROP)
        if (api == null || xtream == null || !answers(api + "api/hosts")) {
            val x = XtreamServer(dir).start()
            val b = BackendServer(x.base, dir).start()
            System.setProperty(XTREAM_PROP, x.base)
            System.setProperty(API_PROP, b.base)
            System.setProperty("iptv.warp.reg", b.base + "warp/reg")
        }
        Info(System.getProperty(XTREAM_PROP), System.getProperty(API_PROP), login["username"].toString(), login["password"].toString())
    }

    private fun answers(url: String): Boolean = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 2000
        c.readTimeout = 2000
        try { c.responseCode == 200 } finally { c.disconnect() }
    }.getOrDefault(false)

    /** Starts the stand-ins and waits, so they can be tried with curl. */
    @JvmStatic
    fun main(args: Array<String>) {
        val info = start()
        println("Xtream stand-in:  ${info.xtreamBase}   (login ${info.user} / ${info.pass})")
        println("Backend stand-in: ${info.apiBase}")
        println("Ctrl-C to stop.")
        Thread.sleep(Long.MAX_VALUE)
    }
}
