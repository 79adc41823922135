/*
 * Runs the app by hand under Robolectric. It starts the local test server on a free port and opens
 * MainActivity, with a detection id if one is given as a system property. It then drives the
 * channel the way Dart would and prints each reply. Saving the account triggers the background
 * fetch, and the cached list is printed once it appears. Next, a second intent imitates tapping a
 * detection while the activity is open. Finally the session is closed and the server is stopped.
 */
package co.zenrovel.centinela

import android.content.Context
import android.content.Intent
import java.nio.file.Paths
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import servidor.Servidor

/** Arranque (README): servidor sustituto, MainActivity y lado Dart. `mvn test` no lo corre. */
@RunWith(RobolectricTestRunner::class)
class Inicio {
    @Test fun arrancar() {
        val servidor = Servidor.iniciar(0, Paths.get("stubs/servidor/reportes.txt"))
        val intent = Intent().apply { System.getProperty("deteccionId")?.let { putExtra("deteccionId", it) } }
        val app = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val dart = app.get().engine.dartExecutor.binaryMessenger
        fun llamar(metodo: String, args: Any? = null) = println("$metodo -> " + dart.call("centinela/escudo", metodo, args))
        llamar("deteccionInicial")
        llamar("estadoPermisos")
        llamar("guardarConfig", mapOf("usuario" to System.getProperty("usuario", "ana"),
            "apiBase" to "http://${servidor.address.hostString}:${servidor.address.port}"))
        val prefs = app.get().getSharedPreferences("centinela", Context.MODE_PRIVATE)
        // Polls up to 100 times at 50 ms, about five seconds, for the background thread to store
        // the list.
        repeat(100) { if (prefs.getString("reputacion", null) == null) Thread.sleep(50) }
        println("lista de reputación -> " + prefs.getString("reputacion", null))
        // newIntent reaches the running activity, so anything it forwards shows up in the
        // messenger's sent list.
        app.newIntent(Intent().putExtra("deteccionId", 7L))
        println("Flutter recibió -> " + dart.sent)
        llamar("cerrarSesion")
        servidor.stop(0)
    }
}
