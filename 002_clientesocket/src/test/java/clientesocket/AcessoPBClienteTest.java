/*
 * Exercises AcessoPBCliente through a whole note round trip. ambiente starts a manager and a
 * server, registers the server and configures office 123455 with company A on it. cliente points
 * both manager addresses of a new client at that single manager. The test checks identifier
 * validation, identification and company lookup, then the send codes 5, 1, 3 (with the pending
 * key) and 2. An office-side ClasseAcessoPB then downloads and marks the note, and the hourly
 * account thread finally makes both the account check and the next send answer -7. The codes and
 * version set on AcessoPBCliente and ClasseAcessoPB are static, so they carry over to other tests
 * in the same JVM.
 */
package clientesocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import comunicacao.SocketUtils;

import dados.DadosRequisicao;
import dados.DadosRequisicaoCliente;
import dados.DadosRetorno;

import escritorio.ClasseAcessoPB;

import java.time.Duration;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import servidorsocket.ApoioTeste;
import stubs.Gerenciador;

/** The client library as its desktop program calls it, with a server and the manager stand-in. */
class AcessoPBClienteTest {

    /**
     * Builds the XML of a client request for office 123455 and company A. Type 3 goes without
     * content and type 1 with the note body, as the test uses them.
     */
    static String nota(int aiTipo, String asChave, String asConteudo) throws Exception {
        DadosRequisicaoCliente lDados = new DadosRequisicaoCliente();
        lDados.setTipo(aiTipo);
        lDados.setCodigoIdentificador(123455);
        lDados.setCnpj("A");
        lDados.setChaveNota(asChave);
        lDados.setConteudo(asConteudo);
        return lDados.toXML();
    }

    /** A server registered at the manager, and office 123455 (versao) with company A configured there. */
    static Gerenciador ambiente(String asVersaoEscritorio, java.io.File aPastaAtualizacao) throws Exception {
        Gerenciador lGerenciador = new Gerenciador(0, aPastaAtualizacao);
        int liServidor = ApoioTeste.iniciarServidor();
        ApoioTeste.registrarServidor(lGerenciador.getPorta(), liServidor);
        DadosRequisicao lEscritorio = new DadosRequisicao();
        // A type 3 request tells the manager the office's version; AcessoPBClienteVersaoTest
        // passes a newer one to make the client fall behind.
        lEscritorio.setTipo(3);
        lEscritorio.setCodigoIdentificador(123455);
        lEscritorio.setVersao(asVersaoEscritorio);
        SocketUtils.enviarRequisicao(lEscritorio, "127.0.0.1", lGerenciador.getPorta());
        // The company configuration goes straight to the server's port, not through the manager.
        SocketUtils.enviarRequisicao(ApoioTeste.configuracao(123455, "A"), "127.0.0.1", liServidor);
        return lGerenciador;
    }

    static AcessoPBCliente cliente(int aiPortaGerenciador) {
        AcessoPBCliente lCliente = new AcessoPBCliente();
        lCliente.setHostGerenciadorPrincipal("127.0.0.1");
        lCliente.setPortaGerenciadorPrincipal(aiPortaGerenciador);
        // Both manager addresses name the same manager, so a switch to the secondary still reaches
        // it.
        lCliente.setHostGerenciadorSecundario("127.0.0.1");
        lCliente.setPortaGerenciadorSecundario(aiPortaGerenciador);
        AcessoPBCliente.setCodigoIdentificador(123455);
        AcessoPBCliente.setVersao("1.0");
        return lCliente;
    }

    @Test
    void enviaNotaAoEscritorio() throws Exception {
        Gerenciador lGerenciador = ambiente("1.0", null);
        AcessoPBCliente lCliente = cliente(lGerenciador.getPorta());
        // Under the mod-11 rule of ControleNumeroSerie, 12345 weighted 6,5,4,3,2 from the left
        // sums to 50. Since 50 % 11 = 6 and 11 - 6 = 5, 123455 carries a valid check digit and
        // 123456 does not.
        assertTrue(lCliente.validarIdentificador("123455"));
        assertFalse(lCliente.validarIdentificador("123456"));

        assertEquals(7, lCliente.identificarServidor().getCodigo());
        assertEquals("A", lCliente.converterRetorno(lCliente.consultarEmpresa("A")).getCnpj());
        // An unknown company gives a return that converterRetorno turns into null.
        assertNull(lCliente.converterRetorno(lCliente.consultarEmpresa("X")));

        assertEquals(5, lCliente.enviarXml(nota(3, "k1", null)).getCodigo());
        // The accented body passes through prepararNotaEnvio here and must come back unchanged
        // from ajustarNotaBaixada on the office side below.
        assertEquals(1, lCliente.enviarXml(nota(1, "k1", lCliente.prepararNotaEnvio("<nfe>ação</nfe>"))).getCodigo());
        // A second note while k1 is still pending is answered 3, with the pending key as its
        // message.
        DadosRetorno lRetorno = lCliente.enviarXml(nota(1, "k2", "x"));
        assertEquals(3, lRetorno.getCodigo());
        assertEquals("k1", lRetorno.getMensagem());
        // Before the office downloads k1, consulting it gives 2; after download and marking, it
        // gives 5 again.
        assertEquals(2, lCliente.enviarXml(nota(3, "k1", null)).getCodigo());

        // the office downloads and marks the note
        ClasseAcessoPB lEscritorio = new ClasseAcessoPB();
        // These settings are static on ClasseAcessoPB, and identificarServidor must run before
        // BuscarNota reaches the server.
        ClasseAcessoPB.setCodigoIdentificador(123455);
        ClasseAcessoPB.setMetodoComunicacao(ClasseAcessoPB.COMUNICACAO_WEB);
        ClasseAcessoPB.getComunicacaoEscritorio().identificarServidor();
        DadosRequisicaoCliente lBaixada = lEscritorio.ConverterClasses(lEscritorio.BuscarNota());
        assertEquals("<nfe>ação</nfe>", lEscritorio.ajustarNotaBaixada(lBaixada.getConteudo()));
        assertTrue(lEscritorio.MarcarNotaBaixada("k1"));
        assertEquals(5, lCliente.enviarXml(nota(3, "k1", null)).getCodigo());

        assertEquals(-1, lCliente.verificarSituacaoBoxE().getCodigo());

        // the account check runs in the hourly thread and at once on demand
        assertEquals(1, lCliente.iniciarThreadAlive().getCodigo());
        // Once the account thread has run, both the account check and a later send answer -7.
        assertEquals(-7, lCliente.verificarSituacaoEscritorio().getCodigo());
        assertEquals(-7, lCliente.enviarXml(nota(3, "k2", null)).getCodigo());
        // interromperThreadAlive must return within 5 s, so stopping cannot wait out the thread's
        // hourly pause.
        Assertions.assertTimeoutPreemptively(Duration.ofSeconds(5), lCliente::interromperThreadAlive);
        lGerenciador.parar();
    }
}
