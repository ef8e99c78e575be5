package escritorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import comunicacao.SocketUtils;

import dados.DadosRequisicaoCliente;
import dados.DadosRetorno;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import servidorsocket.ApoioTeste;
import servidorsocket.ServidorSocket;
import stubs.Gerenciador;

/** The office library in web mode, against a server and the manager stand-in. */
class EscritorioWebTest {

    @Test
    void fluxoDaNotaEmModoWeb() throws Exception {
        Gerenciador lGerenciador = new Gerenciador(0, null);
        int liServidor = ApoioTeste.iniciarServidor();
        ApoioTeste.registrarServidor(lGerenciador.getPorta(), liServidor);

        ClasseAcessoPB lAcesso = new ClasseAcessoPB();
        lAcesso.setHostGerenciadorPrincipal("127.0.0.1");
        // Nobody listens on this free port, so every call to the principal manager fails.
        lAcesso.setPortaGerenciadorPrincipal(ApoioTeste.portaLivre());
        lAcesso.setHostGerenciadorSecundario("127.0.0.1");
        lAcesso.setPortaGerenciadorSecundario(lGerenciador.getPorta());
        // The test pins that the serial "12345" yields the identifier 123455.
        long llIdentificador = Long.parseLong(lAcesso.gerarCodigoIdentificador("12345"));
        assertEquals(123455, llIdentificador);
        ClasseAcessoPB.setCodigoIdentificador(llIdentificador);
        ClasseAcessoPB.setNumeroSerie(12345);
        ClasseAcessoPB.setVersao("1.0");
        ClasseAcessoPB.setMetodoComunicacao(ClasseAcessoPB.COMUNICACAO_WEB);

        // Code 8 shows that the secondary manager answered after the principal failed.
        assertEquals(8, lAcesso.definirAmbiente(true).getCodigo(), "the principal is down: the secondary answers");
        assertEquals(1, lAcesso.registrarEscritorio().getCodigo());
        assertEquals(1, lAcesso.atualizarDadosEscritorio().getCodigo());
        String lsConfiguracao = ApoioTeste.configuracao(llIdentificador, "A").toXML();
        // Stored in the library so that it can send the configuration again when the server
        // reports it has none.
        ClasseAcessoPB.setXmlConfiguracaoEmpresas(lsConfiguracao);
        assertEquals(1, lAcesso.EnviarXml(lsConfiguracao).getCodigo());

        DadosRequisicaoCliente lNota = new DadosRequisicaoCliente();
        lNota.setTipo(1);
        lNota.setCodigoIdentificador(llIdentificador);
        lNota.setCnpj("A");
        lNota.setChaveNota("k1");
        // The note content is built as UTF-8 text, gzip-compressed and Base64-encoded.
        // ajustarNotaBaixada must reverse all three steps, and the accented characters check that
        // the charset survives the round trip.
        ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
        try (GZIPOutputStream lGzip = new GZIPOutputStream(lBytes)) {
            lGzip.write("<nfe>ação</nfe>".getBytes("UTF-8"));
        }
        lNota.setConteudo(Base64.getEncoder().encodeToString(lBytes.toByteArray()));
        assertEquals(1, SocketUtils.enviarRequisicao(lNota, "127.0.0.1", liServidor).getCodigo());

        DadosRetorno lBaixada = lAcesso.BuscarNota();
        assertEquals(1, lBaixada.getCodigo());
        DadosRequisicaoCliente lDadosNota = lAcesso.ConverterClasses(lBaixada);
        assertEquals("k1", lDadosNota.getChaveNota());
        assertEquals("<nfe>ação</nfe>", lAcesso.ajustarNotaBaixada(lDadosNota.getConteudo()));
        assertTrue(lAcesso.MarcarNotaBaixada("k1"));
        assertEquals(4, lAcesso.BuscarNota().getCodigo());
        // After the note is marked downloaded, tipo 3 for k1 answers 5.
        assertEquals(5, ApoioTeste.enviar(liServidor, 3, llIdentificador, "A", "k1").getCodigo());

        assertEquals("Escritório removido.", lAcesso.removerEscritorio().getMensagem());
        // the server no longer has the configuration: -6, sent again, call repeated
        assertEquals(4, lAcesso.BuscarNota().getCodigo());
        // The resent configuration restored company A in the server's registry of offices.
        assertEquals("A", ServidorSocket.iControleEscritorios.getEscritorio(llIdentificador).getListaDadosEmpresa().get(0).getCnpj());
        lGerenciador.parar();
    }
}
