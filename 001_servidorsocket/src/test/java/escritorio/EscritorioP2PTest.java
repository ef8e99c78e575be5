package escritorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dados.DadosRetorno;

import org.junit.jupiter.api.Test;

import servidorsocket.ApoioTeste;
import servidorsocket.ServidorSocket;
import stubs.Gerenciador;

/** The office library in P2P mode: the office is its own server. */
class EscritorioP2PTest {

    @Test
    void escritorioComServidorProprio() throws Exception {
        Gerenciador lGerenciador = new Gerenciador(0, null);
        int liPorta = ApoioTeste.portaLivre();
        ClasseAcessoPB lAcesso = new ClasseAcessoPB();
        lAcesso.setHostGerenciadorPrincipal("127.0.0.1");
        lAcesso.setPortaGerenciadorPrincipal(lGerenciador.getPorta());
        ClasseAcessoPB.setDominioWeb(true);
        lAcesso.definirAmbiente(true);
        ClasseAcessoPB.setCodigoIdentificador(7773);
        ClasseAcessoPB.setVersao("1.0");
        ClasseAcessoPB.setPortaInterna(liPorta);
        ClasseAcessoPB.setPortaExterna(liPorta);
        ClasseAcessoPB.setMetodoComunicacao(ClasseAcessoPB.COMUNICACAO_P2P_NAT);
        ServidorSocket.setHost("127.0.0.1");

        // The port is still free here, so the opening test succeeds.
        assertEquals(1, ClasseAcessoPB.testarAberturaSocket(liPorta).getCodigo());
        assertEquals(1, ClasseAcessoPB.inicializaServidorSocket().getCodigo());
        ApoioTeste.aguardarPorta(liPorta);
        assertTrue(ClasseAcessoPB.isServidorIniciado());
        // With the server now listening, the same port can't be opened again and the test answers
        // -1.
        assertEquals(-1, ClasseAcessoPB.testarAberturaSocket(liPorta).getCodigo());
        assertEquals(1, ClasseAcessoPB.testarComunicacaoP2P().getCodigo());

        DadosRetorno lRegistro = lAcesso.registrarEscritorio();
        assertEquals(1, lRegistro.getCodigo());
        // Registration reports the office as a P2P server on the port it listens on.
        assertTrue(lRegistro.isServidorp2p());
        assertEquals(liPorta, lRegistro.getPorta());

        assertEquals(1, lAcesso.EnviarXml(ApoioTeste.configuracao(7773, "A").toXML()).getCodigo());
        // Tipo 1 sends a note for key k1 straight to the office's own server, as a client would.
        assertEquals(1, ApoioTeste.enviar(liPorta, 1, 7773, "A", "k1").getCodigo());
        DadosRetorno lNota = lAcesso.BuscarNota();
        assertEquals(1, lNota.getCodigo());
        assertEquals("conteudo-k1", lAcesso.ConverterClasses(lNota).getConteudo());
        // An unknown key can't be marked as downloaded; only the queued key k1 can.
        assertFalse(lAcesso.MarcarNotaBaixada("outra"));
        assertTrue(lAcesso.MarcarNotaBaixada("k1"));
        // Once k1 is marked, the queue is empty and BuscarNota answers 4.
        assertEquals(4, lAcesso.BuscarNota().getCodigo());
        // Tipo 3 for a key that is no longer queued answers 5.
        assertEquals(5, ApoioTeste.enviar(liPorta, 3, 7773, "A", "k1").getCodigo());

        assertEquals(1, ClasseAcessoPB.PararServidorSocket().getCodigo());
        assertFalse(ClasseAcessoPB.isServidorIniciado());
        // Once the server has stopped, the P2P communication test fails.
        assertEquals(-1, ClasseAcessoPB.testarComunicacaoP2P().getCodigo());

        // after limparDados the office no longer reads its own registry but asks the manager,
        // which has no web server to give
        lAcesso.limparDados();
        assertEquals("Nenhum servidor registrado.", lAcesso.BuscarNota().getMensagem());
        lGerenciador.parar();
    }
}
