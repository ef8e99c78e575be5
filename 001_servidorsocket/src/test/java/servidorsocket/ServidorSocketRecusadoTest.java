package servidorsocket;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** S1: a refused registration opens no port. */
class ServidorSocketRecusadoTest {

    @Test
    void semRegistroNaoAbreAPorta() throws Exception {
        int liPorta = ApoioTeste.portaLivre();
        Files.writeString(Path.of("configuracao.properties"), "host_servidor=127.0.0.1\nporta_servidor=" + liPorta
                + "\nurl_gerenciador=127.0.0.1\nporta_gerenciador=" + ApoioTeste.portaLivre() + "\n");
        ServidorSocket.main(new String[0]);
        Thread.sleep(500);
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", liPorta).close());
    }
}
