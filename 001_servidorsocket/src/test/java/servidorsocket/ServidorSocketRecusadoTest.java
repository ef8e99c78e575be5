/*
 * Checks that the server program leaves its configured port closed when registration with the
 * manager fails, in two ways. First the manager port is a free port with no listener. Then it is a
 * small HTTP server that answers every path with an HTML page. Each round rewrites
 * configuracao.properties in the working directory, runs ServidorSocket.main, waits half a second
 * and expects a connection to the server port to be refused.
 */
package servidorsocket;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** A refused registration opens no port, nor does a manager's answer that is not a reply. */
class ServidorSocketRecusadoTest {

    @Test
    void semRegistroNaoAbreAPorta() throws Exception {
        // Both rounds use this one port, so a listener left open by the first round would also
        // fail the second check.
        int liPorta = ApoioTeste.portaLivre();
        Files.writeString(Path.of("configuracao.properties"), "host_servidor=127.0.0.1\nporta_servidor=" + liPorta
                + "\nurl_gerenciador=127.0.0.1\nporta_gerenciador=" + ApoioTeste.portaLivre() + "\n");
        ServidorSocket.main(new String[0]);
        // The pause lets a listener that opens late still be caught by the probe below.
        Thread.sleep(500);
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", liPorta).close());

        // Bound to loopback on an ephemeral port (0), so the manager port written below is read
        // back from getAddress.
        HttpServer lPagina = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        lPagina.createContext("/", t -> {
            byte[] lCorpo = "<html><body>Pagina de acesso</body></html>".getBytes();
            t.sendResponseHeaders(200, lCorpo.length);
            t.getResponseBody().write(lCorpo);
            t.close();
        });
        lPagina.start();
        Files.writeString(Path.of("configuracao.properties"), "host_servidor=127.0.0.1\nporta_servidor=" + liPorta
                + "\nurl_gerenciador=127.0.0.1\nporta_gerenciador=" + lPagina.getAddress().getPort() + "\n");
        ServidorSocket.main(new String[0]);
        // The page server stops as soon as main returns; the probe below only checks the server's
        // own port.
        lPagina.stop(0);
        Thread.sleep(500);
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", liPorta).close());
    }
}
