/*
 * Registers the high-importance notification channel that detection alerts are posted on; CANAL is
 * its id.
 */
package co.zenrovel.centinela

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** Alertas del escudo: el canal de notificaciones por el que avisa de una detección. */
object Alertador {
    const val CANAL = "alertas"

    fun crearCanal(ctx: Context) {
        // Notification channels and createNotificationChannel exist only from API 26, so earlier
        // versions return without making one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CANAL, "Alertas de estafa", NotificationManager.IMPORTANCE_HIGH))
    }
}
