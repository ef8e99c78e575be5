/*
 * Runs the server program end to end against a recording manager on loopback. main reads
 * configuracao.properties and registers itself with type 4. Once the manager answers with
 * identifier 7, it sends keep-alives of type 9 carrying that identifier. The test then registers
 * office 55 through ApoioTeste.enviar and fetches the panel, its data page and an unknown page
 * with raw HTTP/1.1 GETs built by get and sent by trocar. The panel file is copied from the parent
 * directory into the working directory before main starts, so the server can find it there.
 */
package servidorsocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dados.DadosRequisicao;
import dados.DadosRetorno;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The server program as it is started, with a manager on loopback. */
class ServidorSocketTest {

    /** Sends the raw request, closes the sending side and returns everything the server answers. */
    static String trocar(int aiPorta, String asRequisicao) throws Exception {
        try (Socket lSocket = new Socket("127.0.0.1", aiPorta)) {
            // The 25 s read timeout keeps a server that never closes from hanging the test;
            // readAllBytes returns only when the server closes its side.
            lSocket.setSoTimeout(25000);
            lSocket.getOutputStream().write(asRequisicao.getBytes());
            // Half-closing the output sends end-of-stream, so a server that reads until EOF sees
            // the request as complete.
            lSocket.shutdownOutput();
            return new String(lSocket.getInputStream().readAllBytes());
        }
    }

    static String get(int aiPorta, String asPagina) throws Exception {
        // Builds a minimal GET with Host and Accept headers and the blank line that ends the
        // headers; for example, get(p, "dados") sends "GET /dados HTTP/1.1".
        return trocar(aiPorta, "GET /" + asPagina + " HTTP/1.1\r\nHost: 127.0.0.1:" + aiPorta + "\r\nAccept: */*\r\n\r\n");
    }

    @Test
    void registraAbreAPortaMantemVivoEServeOPainel() throws Exception {
        try (ApoioTeste.GerenciadorGravador lGerenciador = new ApoioTeste.GerenciadorGravador(
                r -> r.getTipo() == 4 ? new DadosRetorno(1, "7") : new DadosRetorno(1))) {
            int liPorta = ApoioTeste.portaLivre();
            Files.writeString(Path.of("configuracao.properties"), "host_servidor=127.0.0.1\nporta_servidor=" + liPorta
                    + "\nurl_gerenciador=127.0.0.1\nporta_gerenciador=" + lGerenciador.getPorta() + "\n");
            Files.copy(Path.of("../painel.html"), Path.of("painel.html"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

            ServidorSocket.main(new String[0]);
            ApoioTeste.aguardarPorta(liPorta);

            DadosRequisicao lRegistro = lGerenciador.requisicoes.get(0);
            assertEquals(4, lRegistro.getTipo());
            assertEquals("127.0.0.1", lRegistro.getHost());
            assertEquals(liPorta, lRegistro.getPorta());
            // Polls up to 50 times at 100 ms, about 5 s in all, until the first keep-alive (type
            // 9) has been recorded.
            for (int i = 0; i < 50 && lGerenciador.contar(9) == 0; i++) {
                Thread.sleep(100);
            }
            DadosRequisicao lAlive = lGerenciador.requisicoes.stream().filter(r -> r.getTipo() == 9).findFirst().get();
            // The keep-alive must carry the identifier 7 that the registration answer handed back.
            assertEquals(7, lAlive.getIdentificadorServidor());

            ApoioTeste.enviar(liPorta, 4, 55, null, null);
            String lsPainel = get(liPorta, "painel");
            // The answer opens with an HTTP/1.0 status line even though the request said HTTP/1.1.
            // The page must point at this server's own /dados URL.
            assertTrue(lsPainel.startsWith("HTTP/1.0 200 OK"));
            assertTrue(lsPainel.contains("http://127.0.0.1:" + liPorta + "/dados"), lsPainel);
            String lsDados = get(liPorta, "dados");
            // Office 55 is the one registered by ApoioTeste.enviar above, and no note has been
            // sent for it yet.
            assertTrue(lsDados.contains("\"codigoIdentificador\":55"), lsDados);
            assertTrue(lsDados.contains("\"totalNotasTransferidas\":0"), lsDados);
            assertTrue(get(liPorta, "outra").contains("Página inválida."));
        }
    }
}
