/*
 * Exercises each call of MainActivity's method-channel bridge under Robolectric, sending it
 * through the stub messenger. Each test checks the reply kind, the stored preferences or the
 * activities started. Network cases use a real HTTP server on a free loopback port: apiBase starts
 * it for the test and parar stops it afterwards. The background fetch is awaited by polling the
 * preferences, because it finishes on another thread.
 */
package co.zenrovel.centinela

import android.app.Activity
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import servidor.Servidor

/** Cada trabajo del puente, llamado como lo llama Flutter por el canal centinela/escudo. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val prefs get() = ctx.getSharedPreferences("centinela", Context.MODE_PRIVATE)
    /**
     * Kept so that parar can stop the server a test started, even when that test fails.
     */
    private var servidor: HttpServer? = null

    @After fun parar() { servidor?.stop(0) }

    private fun apiBase(): String {
        // Port 0 lets the OS choose a free port, which is read back from the bound address.
        val s = Servidor.iniciar(0, Paths.get("stubs/servidor/reportes.txt")).also { servidor = it }
        return "http://${s.address.hostString}:${s.address.port}"
    }

    private fun abrir(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.llamar(metodo: String, args: Any? = null) =
        engine.dartExecutor.binaryMessenger.call("centinela/escudo", metodo, args)

    /**
     * nextStartedActivity removes the intent it returns, so each check sees only what was started
     * since the last check, or null.
     */
    private fun MainActivity.abierta() = shadowOf(this).nextStartedActivity?.action

    private fun MainActivity.roles() = shadowOf(getSystemService(RoleManager::class.java))

    /** La lista que el hilo de fondo deja en caché. */
    private fun listaCacheada(): String? {
        // Up to 100 polls of 50 ms, about five seconds, then null.
        repeat(100) { prefs.getString("reputacion", null)?.let { return it }; Thread.sleep(50) }
        return null
    }

    /**
     * The test server sorts the numbers and counts one line per report, so this body means
     * +573001234567 appears twice in the reports file and the others once each.
     */
    private val lista = """{"+573001234567":2,"+573109876543":1,"+576012345678":1}"""

    @Test fun alArrancarCreaElCanalYJalaLaListaVencida() {
        Api.guardarConfig(ctx, "ana", apiBase(), false)
        // No fetch time is stored, so the list counts as stale and opening the activity must fetch
        // it.
        abrir()
        assertNotNull(ctx.getSystemService(NotificationManager::class.java).getNotificationChannel(Alertador.CANAL))
        assertEquals(lista, listaCacheada())
    }

    @Test fun estadoPermisos() {
        val a = abrir()
        val notificaciones = shadowOf(a.getSystemService(NotificationManager::class.java))
        fun estado() = a.llamar("estadoPermisos").value as Map<*, *>
        notificaciones.setNotificationsEnabled(false)
        // With no listener access, no held role and notifications off, only llamadasDisponible is
        // true.
        assertEquals(mapOf("mensajes" to false, "llamadas" to false, "llamadasDisponible" to true, "notificaciones" to false), estado())
        // Listing the app's Lector component in this secure setting is how Android records
        // notification-listener access.
        Settings.Secure.putString(a.contentResolver, "enabled_notification_listeners", "co.zenrovel.centinela/.Lector")
        a.roles().addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        notificaciones.setNotificationsEnabled(true)
        assertEquals(listOf(true, true, true, true), estado().values.toList())
    }

    @Test fun pedirRolLlamadasAbreLaSolicitudOLosPredeterminados() {
        val a = abrir()
        // The role is not available yet, so the call must fall back to the default-apps settings
        // screen.
        assertEquals("success", a.llamar("pedirRolLlamadas").kind)
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, a.abierta())
        a.roles().addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        a.llamar("pedirRolLlamadas")
        // Once the role is available, the system's role request is opened instead.
        assertEquals("android.app.role.action.REQUEST_ROLE", a.abierta())
    }

    @Test fun sinElRolTrasLaSolicitudVaALosPredeterminadosOAAjustes() {
        val a = abrir()
        a.roles().addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        a.llamar("pedirRolLlamadas")
        // The request was started for a result; cancelling it stands for the user refusing the
        // role.
        val solicitud = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(solicitud, Activity.RESULT_CANCELED, null)
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, a.abierta())
        // Si esa pantalla no existe, cae a los ajustes raíz.
        shadowOf(ctx).checkActivities(true)
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "ajustes"; name = "Ajustes" } })
        shadowOf(a).receiveResult(solicitud, Activity.RESULT_CANCELED, null)
        assertEquals(Settings.ACTION_SETTINGS, a.abierta())
    }

    @Test fun abreLasPantallasDeAjustes() {
        val a = abrir()
        a.llamar("abrirAccesoNotificaciones")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, a.abierta())
        a.llamar("abrirAjustesNotificaciones")
        // The package travels in Settings.EXTRA_APP_PACKAGE.
        assertEquals("co.zenrovel.centinela", shadowOf(a).nextStartedActivity.getStringExtra("android.provider.extra.APP_PACKAGE"))
        a.llamar("abrirInfoApp")
        assertEquals("package:co.zenrovel.centinela", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun deteccionInicialSeDaUnaVezYNoDesdeRecientes() {
        val a = abrir(Intent().putExtra("deteccionId", 42L))
        assertEquals(42, a.llamar("deteccionInicial").value)
        // The first call consumes the id, so a second call gets null.
        assertNull(a.llamar("deteccionInicial").value)
        // A string extra is also accepted and read as the number 7.
        assertEquals(7, abrir(Intent().putExtra("deteccionId", "7")).llamar("deteccionInicial").value)
        val deRecientes = Intent().putExtra("deteccionId", 7L).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        // An intent relaunched from recents carries an old detection, so it must not be reported
        // again.
        assertNull(abrir(deRecientes).llamar("deteccionInicial").value)
    }

    @Test fun toqueConLaAppAbiertaLlegaAFlutter() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        app.newIntent(Intent().putExtra("deteccionId", 9L))
        // A tap on a running activity must be pushed to Dart exactly once, as abrirDeteccion with
        // the id.
        assertEquals("abrirDeteccion 9", app.get().engine.dartExecutor.binaryMessenger.sent.single().toString())
    }

    @Test fun guardarConfigGuardaYJalaLaLista() {
        val a = abrir()
        assertEquals("error", a.llamar("guardarConfig", mapOf("apiBase" to "x")).kind)
        val base = apiBase()
        assertEquals("success", a.llamar("guardarConfig", mapOf("usuario" to "ana", "apiBase" to base)).kind)
        assertEquals("ana", prefs.getString("usuario", null))
        assertEquals(base, prefs.getString("apiBase", null))
        // No push argument was sent, so false is stored, even though this getter's default is
        // true.
        assertFalse(prefs.getBoolean("push", true))
        assertEquals(lista, listaCacheada())
    }

    @Test fun cerrarSesionOlvidaCuentaYLista() {
        prefs.edit().putString("usuario", "ana").putString("reputacion", "{}")
            .putLong("reputacionEn", System.currentTimeMillis()).commit()
        abrir().llamar("cerrarSesion")
        assertEquals(emptyMap<String, Any>(), prefs.all)
    }

    @Test fun metodoDesconocido() {
        assertEquals("notImplemented", abrir().llamar("otro").kind)
    }

    @Test fun laListaAnteriorQuedaSiEstaVigenteOSinServidor() {
        Api.guardarConfig(ctx, "ana", apiBase(), false)
        prefs.edit().putString("reputacion", "{}").putLong("reputacionEn", System.currentTimeMillis()).commit()
        // The list was stamped just now, so no fetch happens.
        Api.refrescarSiHaceFalta(ctx)
        assertEquals("{}", prefs.getString("reputacion", null))
        // With the server stopped, the fetch fails and the older list must stay.
        servidor!!.stop(0)
        Api.refrescar(ctx)
        assertEquals("{}", prefs.getString("reputacion", null))
    }
}
