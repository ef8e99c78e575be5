package escritorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import comunicacao.SocketUtils;

import dados.DadosRequisicao;
import dados.DadosRetorno;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servidorsocket.ApoioTeste;
import servidorsocket.ServidorSocket;
import servidorsocket.ThreadAlive;
import stubs.Gerenciador;

/** The office's alive in P2P mode: the test runs only when a client asked; a failed test goes back to web mode, where the alive goes on. */
class ThreadAliveP2PTest {

    static void solicitarTeste(int aiPortaGerenciador) {
        DadosRequisicao lDados = new DadosRequisicao();
        lDados.setTipo(2);
        lDados.setCodigoIdentificador(7773);
        SocketUtils.enviarRequisicao(lDados, "127.0.0.1", aiPortaGerenciador);
    }

    @Test
    void testeP2PEVoltaAoModoWeb(@TempDir Path pasta) throws Exception {
        Gerenciador lGerenciador = new Gerenciador(0, null);
        // the web server runs in its own process, as it is deployed
        int liServidor = ApoioTeste.portaLivre();
        Files.writeString(pasta.resolve("configuracao.properties"), "host_servidor=127.0.0.1\nporta_servidor=" + liServidor
                + "\nurl_gerenciador=127.0.0.1\nporta_gerenciador=" + lGerenciador.getPorta() + "\n");
        Process lProcessoServidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "servidorsocket.ServidorSocket")
                .directory(pasta.toFile()).redirectOutput(new File("servidor-p2p-teste.out")).redirectErrorStream(true).start();
        try {
            ApoioTeste.aguardarPorta(liServidor);
            ClasseAcessoPB lAcesso = new ClasseAcessoPB();
            lAcesso.setExecutandoEscritorio(true);
            lAcesso.setHostGerenciadorPrincipal("127.0.0.1");
            lAcesso.setPortaGerenciadorPrincipal(lGerenciador.getPorta());
            assertEquals(7, lAcesso.definirAmbiente(false).getCodigo());
            int liPorta = ApoioTeste.portaLivre();
            int liPortaSemServidor = ApoioTeste.portaLivre();
            ClasseAcessoPB.setCodigoIdentificador(7773);
            ClasseAcessoPB.setPortaInterna(liPorta);
            ClasseAcessoPB.setPortaExterna(liPortaSemServidor);
            ClasseAcessoPB.setMetodoComunicacao(ClasseAcessoPB.COMUNICACAO_P2P_NAT);
            ServidorSocket.setHost("127.0.0.1");
            ClasseAcessoPB.inicializaServidorSocket();
            ApoioTeste.aguardarPorta(liPorta);
            assertEquals(1, lAcesso.registrarEscritorio().getCodigo());
            assertEquals(1, lAcesso.EnviarXml(ApoioTeste.configuracao(7773, "A").toXML()).getCodigo());
            ThreadAlive lThreadAlive = new ThreadAlive();

            // no client asked for a test: none runs, though the external port is unreachable
            lThreadAlive.verificarComunicacaoP2P();
            assertTrue(ClasseAcessoPB.isServidorIniciado());

            // a client asked and the office is reachable: it stays in P2P mode
            ClasseAcessoPB.setPortaExterna(liPorta);
            solicitarTeste(lGerenciador.getPorta());
            lThreadAlive.verificarComunicacaoP2P();
            assertTrue(ClasseAcessoPB.isServidorIniciado());
            assertTrue(ClasseAcessoPB.isModoP2P());

            // unreachable: back to web mode, the configuration goes to the web server
            ClasseAcessoPB.setPortaExterna(liPortaSemServidor);
            solicitarTeste(lGerenciador.getPorta());
            lThreadAlive.verificarComunicacaoP2P();
            assertFalse(ClasseAcessoPB.isServidorIniciado());
            assertEquals(ClasseAcessoPB.COMUNICACAO_WEB, ClasseAcessoPB.getMetodoComunicacao());
            assertEquals(1, ApoioTeste.enviar(liServidor, 1, 7773, "A", "k1").getCodigo());
            DadosRetorno lNota = lAcesso.BuscarNota();
            assertEquals(1, lNota.getCodigo());
            assertEquals("k1", lAcesso.ConverterClasses(lNota).getChaveNota());

            // it goes on as an office in web mode: its next alive reaches the web server
            lThreadAlive.keepAlive();
            String lsLogServidor = "";
            try (DirectoryStream<Path> lLogs = Files.newDirectoryStream(pasta, "log_servidor_*")) {
                for (Path lLog : lLogs) {
                    lsLogServidor += Files.readString(lLog);
                }
            }
            assertTrue(lsLogServidor.contains("Alive escritorio: 7773"), lsLogServidor);
        } finally {
            lProcessoServidor.destroy();
            lGerenciador.parar();
        }
    }
}
