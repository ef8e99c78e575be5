/*
 * Starts ServidorSocket directly on the fixed port 12345 and configures office 123455 with company
 * A there. ControleCliente then sends note k1 over a raw socket, and the note is expected in that
 * office's entry in the shared ServidorSocket.iControleEscritorios.
 */
package clientesocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import comunicacao.SocketUtils;

import org.junit.jupiter.api.Test;

import servidorsocket.ApoioTeste;
import servidorsocket.ServidorSocket;

/** The raw-socket sender consults, then sends the note to the server on port 12345. */
class ControleClienteTest {

    @Test
    void enviarNota() throws Exception {
        ServidorSocket.setHost("127.0.0.1");
        ServidorSocket.setPorta(12345);
        // The server runs on its own thread, so the test waits on aguardarPorta before sending the
        // configuration.
        new Thread(new ServidorSocket()).start();
        ApoioTeste.aguardarPorta(12345);
        SocketUtils.enviarRequisicao(ApoioTeste.configuracao(123455, "A"), "127.0.0.1", 12345);

        ControleCliente lControle = new ControleCliente();
        lControle.isIP = "127.0.0.1";
        lControle.isCNPJ = "A";
        lControle.ilNumeroSerie = 123455;
        assertTrue(lControle.EnviarNota("k1", "conteudo"));
        assertEquals("k1", ServidorSocket.iControleEscritorios.getEscritorio(123455).getNota().getChaveNota());
    }
}
