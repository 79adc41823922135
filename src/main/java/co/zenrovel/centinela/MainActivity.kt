package co.zenrovel.centinela

import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Puente entre la app Flutter y el escudo nativo. Flutter lo usa para:
 * guardar la cuenta, cerrar sesión, abrir detecciones y manejar los permisos que
 * el escudo necesita (lectura de notificaciones y rol de filtro de llamadas).
 */
class MainActivity: FlutterActivity() {
    private var canal: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        Alertador.crearCanal(this)
        // Al abrir la app, refresca en background si hace falta.
        Thread { Api.refrescarSiHaceFalta(applicationContext) }.start()
        // The channel name must match the one used on the Dart side.
        canal = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "centinela/escudo")
        canal!!.setMethodCallHandler { call, result ->
            when (call.method) {
                "estadoPermisos" -> result.success(
                    mapOf(
                        "mensajes" to accesoANotificaciones(),
                        "llamadas" to rolDeLlamadas(),
                        "llamadasDisponible" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q),
                        // Si las notificaciones de la app están habilitadas (canal de alertas).
                        "notificaciones" to getSystemService(NotificationManager::class.java).areNotificationsEnabled()
                    )
                )
                "pedirRolLlamadas" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val rm = getSystemService(RoleManager::class.java)
                        if (rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING))
                            // The request code lets onActivityResult tell this result apart from
                            // others.
                            startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), PEDIR_ROL)
                        else abrirAppsPredeterminadas()  // sin ventana de confirmación → ruta manual
                    }
                    // This replies at once, before the user decides, so Flutter learns the outcome
                    // only by asking estadoPermisos again. Below API 29 nothing opens.
                    result.success(null)
                }
                "abrirAccesoNotificaciones" -> { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)); result.success(null) }
                "abrirAjustesNotificaciones" -> {
                    // Abre los ajustes de notificaciones de ESTA app (para el canal de alertas).
                    startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    )
                    result.success(null)
                }
                "abrirInfoApp" -> {
                    // Pantalla de información de esta app en los ajustes del sistema.
                    startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                               Uri.fromParts("package", packageName, null))
                    )
                    result.success(null)
                }
                "deteccionInicial" -> {
                    // La app se abrió tocando una alerta: Flutter lee el id al arrancar.
                    // Lo consumimos y LO BORRAMOS del intent, porque getIntent() sigue
                    // trayendo el mismo extra en cada rotación de pantalla.
                    val id = deteccionDe(intent)
                    intent?.removeExtra("deteccionId")
                    result.success(id)
                }
                "guardarConfig" -> {
                    // A missing usuario or apiBase throws on !!, and a missing push means false.
                    Api.guardarConfig(this,
                        call.argument<String>("usuario")!!, call.argument<String>("apiBase")!!,
                        call.argument<Boolean>("push") ?: false)
                    // Jala ya la lista de reputación en background.
                    Thread { Api.refrescar(applicationContext) }.start()
                    result.success(null)
                }
                "cerrarSesion" -> { Api.cerrarSesion(this); result.success(null) }
                else -> result.notImplemented()
            }
        }
    }

    /** Si el usuario no concedió el rol de filtro de llamadas, lo lleva a la ruta manual. */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The role is checked directly instead of trusting resultCode; if it is still not held,
        // the user is sent to the default apps screen.
        if (requestCode == PEDIR_ROL && !rolDeLlamadas()) abrirAppsPredeterminadas()
    }

    private fun abrirAppsPredeterminadas() {
        // Si esa pantalla no se puede abrir, cae a ajustes raíz sin romper.
        runCatching { startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)) }
            .onFailure { startActivity(Intent(Settings.ACTION_SETTINGS)) }
    }

    // Toque sobre una alerta con la app YA abierta: lo entregamos en caliente al canal
    // Flutter, para que navegue a la detección. El id va en el extra "deteccionId".
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes a later deteccionInicial call read this one instead of
        // the launch intent.
        setIntent(intent)
        deteccionDe(intent)?.let {
            intent.removeExtra("deteccionId")   // consumido: no re-entregarlo en rotaciones
            // Before configureFlutterEngine has created the channel, canal is null and the id is
            // dropped.
            canal?.invokeMethod("abrirDeteccion", it)
        }
    }

    /** Id de detección que trae el intent del toque a la alerta, o null si no hay uno
     *  vigente. Acepta el extra como Long o como String. */
    private fun deteccionDe(i: Intent?): Int? {
        if (i == null) return null
        // Un intent relanzado desde recientes trae extras viejos: se ignoran.
        if (i.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return null
        // Zero and negative values count as no id. The Long extra wins; otherwise a numeric String
        // such as "42" gives 42.
        val id = i.getLongExtra("deteccionId", -1L).takeIf { it > 0 }
            ?: i.getStringExtra("deteccionId")?.toLongOrNull()?.takeIf { it > 0 }
        return id?.toInt()
    }

    /**
     * The setting lists the enabled listener components as one string. The check is a substring
     * match on this package name, and a missing setting means false.
     */
    private fun accesoANotificaciones(): Boolean =
        Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
            ?.contains(packageName) == true

    private fun rolDeLlamadas(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_CALL_SCREENING)

    private companion object { const val PEDIR_ROL = 1 }
}
