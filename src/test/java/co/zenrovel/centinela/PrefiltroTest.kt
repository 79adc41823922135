/*
 * Checks Prefiltro against a fixed setup: one reported number, weighted keywords, one shortener
 * and one exclusion phrase. A keyword score of umbral 3 or more makes a message SOSPECHOSO.
 */
package co.zenrovel.centinela

import co.zenrovel.centinela.Prefiltro.Resultado.*
import org.junit.Assert.*
import org.junit.Test

class PrefiltroTest {
    private val p = Prefiltro(
        umbral = 3,
        palabras = listOf(Prefiltro.Palabra("urgente", 2), Prefiltro.Palabra("premio", 1)),
        acortadores = listOf("bit.ly"),
        pesoAcortador = 2,
        reportados = mapOf("+573001234567" to 2),
        excluir = listOf("tu codigo es"),
    )

    @Test fun evaluar() {
        // The sender normalizes to +573001234567, which is reported twice, so the result is
        // ROJO_LOCAL whatever the text says.
        assertEquals(ROJO_LOCAL, p.evaluar("300 123 4567", "hola"))
        // Case and accents are folded: urgente 2 + premio 1 = 3, which reaches umbral.
        assertEquals(SOSPECHOSO, p.evaluar("Banco", "¡URGENTE! Reclama tu PRÉMIO"))
        // Urgente alone scores 2, which is below 3.
        assertEquals(VERDE, p.evaluar("Banco", "urgente"))
        // The exclusion phrase matches once the accent is dropped, so the keywords do not count.
        assertEquals(VERDE, p.evaluar(null, "Tu código es 1234, urgente premio"))
        // A domain such as pago.co in the text makes it SOSPECHOSO despite the exclusion.
        assertEquals(SOSPECHOSO, p.evaluar(null, "Tu código es 1234, urgente premio en pago.co"))
    }

    @Test fun conSenales() {
        assertTrue(p.conSenales("mira pago.co"))
        assertTrue(p.conSenales("premio"))
        assertFalse(p.conSenales("hola"))
        assertFalse(p.conSenales("Tu código es premio"))
    }

    @Test fun acortadorCuentaUnaVezYNoDentroDeOtroDominio() {
        // Premio 1 + pesoAcortador 2 = 3.
        assertEquals(SOSPECHOSO, p.evaluar(null, "premio bit.ly/a"))
        // Two links still add pesoAcortador only once, so the score is 2 and stays below 3.
        assertEquals(VERDE, p.evaluar(null, "bit.ly/a y bit.ly/b"))
        assertEquals(VERDE, p.evaluar(null, "premio rabbit.ly/a"))
    }

    @Test fun telefonoYVecesReportado() {
        // Ten digits get +57, twelve digits starting with 57 get only +, seven digits get +, and
        // six digits give null.
        assertEquals("+576012345678", Prefiltro.telefono("601 234 5678"))
        assertEquals("+573001234567", Prefiltro.telefono("57 300 123 4567"))
        assertEquals("+1234567", Prefiltro.telefono("123-4567"))
        assertNull(Prefiltro.telefono("123456"))
        assertEquals(2, p.vecesReportado("+57 300 123 4567"))
        assertEquals(0, p.vecesReportado(null))
        // A sender with letters is not read as a number, so its count is 0.
        assertEquals(0, p.vecesReportado("Banco 3001234567"))
    }
}
