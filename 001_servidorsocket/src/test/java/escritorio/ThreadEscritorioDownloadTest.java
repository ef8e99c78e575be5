/*
 * Drives ThreadEscritorio's update download against a loopback HttpServer that plays the update
 * site. /linkAtualizacao.jsp answers with a version and a file URL. /arquivos/ serves the file:
 * slowly the first time, all at once afterwards. The test interrupts the threads mid-download and
 * checks that no new version is flagged. It then restarts the threads and checks that the complete
 * file lands in the temp directory and that sends and downloads then answer 6 with its path.
 */
package escritorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dados.DadosRetorno;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import servidorsocket.ApoioTeste;

/**
 * ThreadEscritorio's new version. The manager can't be reached here, which leaves the
 * restriction as it was; interromperThreads stops a download in progress.
 */
class ThreadEscritorioDownloadTest {

    @Test
    void downloadInterrompidoEDepoisConcluido() throws Exception {
        // 200,000 zero bytes; only the size is checked.
        byte[] lArquivo = new byte[200_000];
        CountDownLatch lMetadeEnviada = new CountDownLatch(1);
        AtomicInteger lDownloads = new AtomicInteger();
        HttpServer lAtualizacao = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The thread pool lets the update site serve a new request while the slow first download's
        // handler is still sleeping.
        lAtualizacao.setExecutor(Executors.newCachedThreadPool());
        int liPorta = lAtualizacao.getAddress().getPort();
        lAtualizacao.createContext("/linkAtualizacao.jsp", t -> {
            // The reply has the form version|URL of the file to download.
            byte[] lResposta = ("9.0|http://127.0.0.1:" + liPorta + "/arquivos/versao-9.0.zip").getBytes();
            t.sendResponseHeaders(200, lResposta.length);
            t.getResponseBody().write(lResposta);
            t.close();
        });
        lAtualizacao.createContext("/arquivos/", t -> {
            t.sendResponseHeaders(200, lArquivo.length);
            OutputStream lSaida = t.getResponseBody();
            // Only the first download is throttled. It sends half the file, signals the test, then
            // trickles the rest.
            if (lDownloads.incrementAndGet() == 1) {
                lSaida.write(lArquivo, 0, 100_000);
                lSaida.flush();
                lMetadeEnviada.countDown();
                try {
                    // the rest arrives slowly: about 5 s
                    for (int i = 100_000; i < lArquivo.length; i += 1000) {
                        // 100 chunks of 1,000 bytes at 50 ms each comes to about 5 s.
                        Thread.sleep(50);
                        lSaida.write(lArquivo, i, 1000);
                        lSaida.flush();
                    }
                } catch (Exception ex) {
                }
            } else {
                // Every later download gets the whole file in one write.
                lSaida.write(lArquivo);
            }
            t.close();
        });
        lAtualizacao.start();

        ClasseAcessoPB lAcesso = new ClasseAcessoPB();
        lAcesso.setHostGerenciadorPrincipal("127.0.0.1");
        // Nobody listens on this port, so the manager can't be reached.
        lAcesso.setPortaGerenciadorPrincipal(ApoioTeste.portaLivre());
        lAcesso.definirAmbiente(false);
        lAcesso.setLinkAtualizacao("http://127.0.0.1:" + liPorta);
        ClasseAcessoPB.setVersao("1.0");

        lAcesso.iniciarThreads();
        // Waits until half the file has been sent, so that the download is surely in progress.
        assertTrue(lMetadeEnviada.await(10, TimeUnit.SECONDS));
        // interromperThreads must return within 5 s, sooner than the trickle would finish, and
        // must leave no new version flagged.
        assertTimeoutPreemptively(Duration.ofSeconds(5), lAcesso::interromperThreads);
        assertFalse(ClasseAcessoPB.isNovaVersaoDisponivel());

        lAcesso.iniciarThreads();
        // Polls for up to 100 × 100 ms = 10 s for the second download to finish.
        for (int i = 0; i < 100 && !ClasseAcessoPB.isNovaVersaoDisponivel(); i++) {
            Thread.sleep(100);
        }
        DadosRetorno lRetorno = lAcesso.EnviarXml("<dadosRequisicaoCliente/>");
        assertEquals(6, lRetorno.getCodigo());
        // The file is saved in java.io.tmpdir under the URL's last path segment.
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "versao-9.0.zip").getAbsolutePath(), lRetorno.getMensagem());
        assertEquals(lArquivo.length, Files.size(Path.of(lRetorno.getMensagem())));
        assertEquals(6, lAcesso.BuscarNota().getCodigo());
        lAcesso.interromperThreads();
        lAtualizacao.stop(0);
    }
}
