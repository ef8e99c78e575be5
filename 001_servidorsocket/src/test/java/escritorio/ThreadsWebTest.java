package escritorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import dados.DadosEscritorio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servidorsocket.ApoioTeste;
import servidorsocket.ServidorSocket;
import stubs.Gerenciador;

/** The office's threads in web mode: the alive reaches the server, the account check restricts, a new version is downloaded. */
class ThreadsWebTest {

    @Test
    void aliveRestricaoENovaVersao(@TempDir Path pasta) throws Exception {
        Files.createDirectories(pasta.resolve("1"));
        Files.writeString(pasta.resolve("1/2.0.zip"), "nova");
        Gerenciador lGerenciador = new Gerenciador(0, pasta.toFile());
        int liServidor = ApoioTeste.iniciarServidor();
        ApoioTeste.registrarServidor(lGerenciador.getPorta(), liServidor);
        ClasseAcessoPB lAcesso = new ClasseAcessoPB();
        lAcesso.setHostGerenciadorPrincipal("127.0.0.1");
        lAcesso.setPortaGerenciadorPrincipal(lGerenciador.getPorta());
        lAcesso.setLinkAtualizacao("http://127.0.0.1:" + lGerenciador.getPorta());
        ClasseAcessoPB.setCodigoIdentificador(123455);
        ClasseAcessoPB.setVersao("1.0");
        ClasseAcessoPB.setVersaoContabil("1");
        ClasseAcessoPB.setMetodoComunicacao(ClasseAcessoPB.COMUNICACAO_WEB);
        lAcesso.setExecutandoEscritorio(true);
        assertEquals(7, lAcesso.definirAmbiente(true).getCodigo());
        lAcesso.registrarEscritorio();
        String lsConfiguracao = ApoioTeste.configuracao(123455, "A").toXML();
        assertEquals(1, lAcesso.EnviarXml(lsConfiguracao).getCodigo());
        DadosEscritorio lEscritorio = ServidorSocket.iControleEscritorios.getEscritorio(123455);
        // Resetting the last alive to the epoch makes a fresh alive visible as a time above zero.
        lEscritorio.setUltimoKeepAlive(new Date(0));

        assertEquals(1, lAcesso.iniciarThreads().getCodigo());
        // Polls for up to 100 × 100 ms = 10 s until both the alive and the new version have been
        // seen.
        for (int i = 0; i < 100 && (lEscritorio.getUltimoKeepAlive().getTime() == 0 || !ClasseAcessoPB.isNovaVersaoDisponivel()); i++) {
            Thread.sleep(100);
        }
        assertEquals(true, lEscritorio.getUltimoKeepAlive().getTime() > 0, "the alive reached the server");
        assertEquals(true, ClasseAcessoPB.isNovaVersaoDisponivel());
        assertEquals(-7, lAcesso.EnviarXml(lsConfiguracao).getCodigo(), "the restriction comes before the new version");
        // Stopping the threads must not hang for more than 5 s.
        assertTimeoutPreemptively(Duration.ofSeconds(5), lAcesso::interromperThreads);
        lGerenciador.parar();
    }
}
