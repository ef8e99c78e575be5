/*
 * Tests InternetUtils against the JDK's HttpServer, started fresh for each test on a free loopback
 * port. Three contexts serve a one-line version answer, a 100,000-byte file sent in one write, and
 * the same file sent in two halves with a latch wait between them. The two latches let the cancel
 * test set the flag only after the server has flushed the first half.
 */
package comunicacao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.sun.net.httpserver.HttpServer;

import dados.DadosRetorno;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InternetUtilsTest {

    private HttpServer servidor;
    /**
     * Filled with each index cast to byte, so values cycle through 0..127 and -128..-1 and any
     * truncation or reordering makes assertArrayEquals fail.
     */
    private final byte[] arquivo = new byte[100_000];
    private final CountDownLatch metadeEnviada = new CountDownLatch(1);
    private final CountDownLatch liberarResto = new CountDownLatch(1);
    private String base;

    @BeforeEach
    void iniciar() throws Exception {
        for (int i = 0; i < arquivo.length; i++) {
            arquivo[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, which is read back into base after start.
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool keeps the slow handler, blocked on its latch, from holding up other
        // requests.
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.createContext("/versao", t -> {
            // The body ends in a newline that the expected message lacks, so enviaRequisicao must
            // return the line without it.
            byte[] lCorpo = "2.0|http://x/a.zip\n".getBytes();
            t.sendResponseHeaders(200, lCorpo.length);
            t.getResponseBody().write(lCorpo);
            t.close();
        });
        servidor.createContext("/arquivos/novo.zip", t -> {
            t.sendResponseHeaders(200, arquivo.length);
            t.getResponseBody().write(arquivo);
            t.close();
        });
        servidor.createContext("/arquivos/lento.zip", t -> {
            t.sendResponseHeaders(200, arquivo.length);
            OutputStream lSaida = t.getResponseBody();
            lSaida.write(arquivo, 0, 50_000);
            lSaida.flush();
            metadeEnviada.countDown();
            try {
                // Waits at most 10 s for the cancelling thread, then writes the second 50,000
                // bytes; a write that fails after cancellation is ignored.
                liberarResto.await(10, TimeUnit.SECONDS);
                lSaida.write(arquivo, 50_000, 50_000);
            } catch (Exception ex) {
            }
            t.close();
        });
        servidor.start();
        base = "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    @AfterEach
    void parar() {
        servidor.stop(0);
    }

    @Test
    void requisicaoEDownload() throws Exception {
        InternetUtils lUtils = new InternetUtils();
        DadosRetorno lRetorno = lUtils.enviaRequisicao(base + "/versao");
        // Code 1 is success for both calls here; an unmapped path, answered with 404 by the
        // server, must give any other code.
        assertEquals(1, lRetorno.getCodigo());
        assertEquals("2.0|http://x/a.zip", lRetorno.getMensagem());
        assertNotEquals(1, lUtils.enviaRequisicao(base + "/inexistente").getCodigo());

        lRetorno = lUtils.realizarDownload(base + "/arquivos/novo.zip");
        assertEquals(1, lRetorno.getCodigo(), lRetorno.getMensagem());
        // On success the message is the absolute path of the file, named after the last URL
        // segment and saved in java.io.tmpdir.
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "novo.zip").getAbsolutePath(), lRetorno.getMensagem());
        assertArrayEquals(arquivo, Files.readAllBytes(new File(lRetorno.getMensagem()).toPath()));
    }

    @Test
    void downloadCancelado() throws Exception {
        InternetUtils lUtils = new InternetUtils();
        // Sets the cancel flag only after the server has flushed the first 50,000 bytes, then
        // releases the rest, so realizarDownload is mid-transfer when the flag is set.
        Thread lCancelar = new Thread(() -> {
            try {
                metadeEnviada.await(10, TimeUnit.SECONDS);
                lUtils.setCancelarDownload(true);
                liberarResto.countDown();
            } catch (InterruptedException ex) {
            }
        });
        lCancelar.start();
        DadosRetorno lRetorno = lUtils.realizarDownload(base + "/arquivos/lento.zip");
        // A cancelled download must not report code 1.
        assertNotEquals(1, lRetorno.getCodigo());
    }
}
