package co.zenrovel.centinela

import java.text.Normalizer

/**
 * Prefiltro local por reglas.
 *
 * Remitente con denuncias locales → rojo local. Texto cuyos puntos de riesgo
 * alcanzan el umbral → sospechoso. El resto → verde.
 */
class Prefiltro(
    private val umbral: Int,
    private val palabras: List<Palabra>,
    private val acortadores: List<String>,
    private val pesoAcortador: Int,
    private val reportados: Map<String, Int>,
    // Fragmentos de texto que NO deben llamar la atención por sus palabras.
    // Solo aplica sin enlaces: un texto excluido que trae un enlace se evalúa igual.
    private val excluir: List<String> = emptyList(),
) {
    enum class Resultado { VERDE, SOSPECHOSO, ROJO_LOCAL }

    data class Palabra(val patron: String, val peso: Int)

    companion object {
        fun normalizar(s: String): String =
            Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace("\\p{M}".toRegex(), "")

        private val ENLACE = Regex("https?://|[a-z0-9-]+\\.[a-z]{2,}")

        // Normaliza el número para comparar con las llaves del mapa `reportados`
        // pese al formato.
        fun telefono(s: String?): String? {
            // Senders containing letters have no phone form, so they never match a report.
            if (s == null || s.any { it.isLetter() }) return null
            val d = s.filter { it.isDigit() }
            return when {
                // Ten digits starting with 3 or 60 get the Colombian +57 prefix, so "300 123 4567"
                // gives "+573001234567". Fewer than seven digits gives null.
                d.length == 10 && (d.startsWith("3") || d.startsWith("60")) -> "+57$d"
                d.length == 12 && d.startsWith("57") -> "+$d"
                d.length >= 7 -> "+$d"
                else -> null
            }
        }
    }

    fun evaluar(remitente: String?, texto: String): Resultado {
        // Denunciado → rojo directo.
        if (vecesReportado(remitente) > 0) return Resultado.ROJO_LOCAL

        // Texto excluido: no es estafa por contenido — salvo enlace.
        val t = normalizar(texto)
        // Exclusion fragments are compared with normalized text, so they must be lowercase and
        // unaccented.
        if (excluir.any { t.contains(it) } && !ENLACE.containsMatchIn(t)) return Resultado.VERDE

        if (puntaje(t) >= umbral) return Resultado.SOSPECHOSO
        return Resultado.VERDE
    }

    /** ¿Hay señales de estafa (enlace o puntos de riesgo) en el texto?
     *  Misma regla que evaluar: un texto excluido sin enlace no levanta la mano. */
    fun conSenales(texto: String): Boolean {
        val t = normalizar(texto)
        if (excluir.any { t.contains(it) } && !ENLACE.containsMatchIn(t)) return false
        // This is looser than evaluar: any link or any positive score counts, whatever umbral is.
        return ENLACE.containsMatchIn(t) || puntaje(t) > 0
    }

    /** Puntos de riesgo: peso de las palabras presentes más los acortadores
     *  encontrados. [t] ya viene normalizado. */
    private fun puntaje(t: String): Int {
        var puntaje = 0
        for (p in palabras) if (t.contains(p.patron)) puntaje += p.peso
        // The lookbehind stops a shortener from matching inside a longer domain. Each shortener
        // counts once, however often it appears.
        puntaje += acortadores.count { Regex("""(?<![a-z0-9.-])${Regex.escape(it)}""").containsMatchIn(t) } * pesoAcortador
        return puntaje
    }

    fun vecesReportado(numero: String?): Int = telefono(numero)?.let { reportados[it] } ?: 0
}
