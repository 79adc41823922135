// Sustituto del servidor de Centinela detrás de apiBase, que aquí no se tiene: un servidor HTTP en
// 127.0.0.1 cuyo GET /reputacion responde un objeto JSON con las denuncias por número, contadas
// de un archivo de denuncias (un número denunciado por línea).
package servidor

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

object Servidor {
    /** Arranca en el puerto dado (0: uno libre). */
    fun iniciar(puerto: Int, reportes: Path): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0).apply {
            createContext("/reputacion") { ex ->
                val cuenta = Files.readAllLines(reportes).map { it.trim() }.filter { it.isNotEmpty() }
                    .groupingBy { it }.eachCount().toSortedMap()
                val cuerpo = cuenta.entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }.toByteArray()
                ex.sendResponseHeaders(200, cuerpo.size.toLong())
                ex.responseBody.use { it.write(cuerpo) }
            }
            start()
        }
}
