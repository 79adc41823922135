/*
 * Keeps the account in the private preferences file "centinela" and caches the server's reputation
 * list there under reputacion, with its fetch time under reputacionEn. refrescarSiHaceFalta uses
 * that time to decide whether refrescar must run. refrescar needs the usuario and apiBase that
 * guardarConfig saved.
 */
package co.zenrovel.centinela

import android.content.Context
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

/**
 * Cuenta del usuario y lista de reputación del servidor: un objeto JSON que da, por número
 * (como lo deja Prefiltro.telefono), las veces que fue reportado.
 */
object Api {
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms, which is twelve hours.
     */
    private const val VIGENCIA_MS = 12 * 60 * 60 * 1000L

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("centinela", Context.MODE_PRIVATE)

    fun guardarConfig(ctx: Context, usuario: String, apiBase: String, push: Boolean) =
        prefs(ctx).edit().putString("usuario", usuario).putString("apiBase", apiBase).putBoolean("push", push).apply()

    /**
     * Clears every key in the file, including the cached list and its time, so the next check
     * finds the list stale.
     */
    fun cerrarSesion(ctx: Context) = prefs(ctx).edit().clear().apply()

    /** Jala la lista y la guarda con su hora. Si falla o no es tal objeto, queda la anterior. */
    fun refrescar(ctx: Context) {
        val p = prefs(ctx)
        val usuario = p.getString("usuario", null) ?: return
        runCatching {
            val cuerpo = URL(p.getString("apiBase", null) + "/reputacion?usuario=" + URLEncoder.encode(usuario, "UTF-8")).readText()
            // Reading every key with getInt makes a body that is not an object, or a value that is
            // not numeric, throw inside runCatching. The store below is then skipped and the
            // previous list stays.
            JSONObject(cuerpo).let { o -> o.keys().forEach { o.getInt(it) } }
            p.edit().putString("reputacion", cuerpo).putLong("reputacionEn", System.currentTimeMillis()).apply()
        }
    }

    /** Refresca si hay cuenta y la lista falta o tiene más de 12 horas. */
    fun refrescarSiHaceFalta(ctx: Context) {
        // When no reputacionEn is stored, the default 0 makes the list count as stale.
        if (System.currentTimeMillis() - prefs(ctx).getLong("reputacionEn", 0) > VIGENCIA_MS) refrescar(ctx)
    }
}
