/*
 * Expects one pass of ThreadServidor.executar to drop, from the shared
 * ServidorSocket.iControleEscritorios, only offices whose last keep-alive is more than 600 s old.
 * Office 1 at 601 s is removed, office 2 at 590 s stays, and office 3, never back-dated, stays.
 */
package servidorsocket;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** Offices silent for over 600 s are dropped. */
class ThreadServidorTest {

    @Test
    void removeEscritorioSemAliveHaMaisDe600Segundos() {
        ControleEscritorios lEscritorios = ServidorSocket.iControleEscritorios;
        // Makes sure offices 1 to 3 are present before their keep-alive times are set through
        // getEscritorio.
        lEscritorios.VerificaEscritorio(1);
        lEscritorios.VerificaEscritorio(2);
        lEscritorios.VerificaEscritorio(3);
        lEscritorios.getEscritorio(1).setUltimoKeepAlive(new Date(System.currentTimeMillis() - 601_000));
        lEscritorios.getEscritorio(2).setUltimoKeepAlive(new Date(System.currentTimeMillis() - 590_000));

        new ThreadServidor().executar();

        assertNull(lEscritorios.getEscritorio(1));
        assertNotNull(lEscritorios.getEscritorio(2));
        assertNotNull(lEscritorios.getEscritorio(3));
    }
}
