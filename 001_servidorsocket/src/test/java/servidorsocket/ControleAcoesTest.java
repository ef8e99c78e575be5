/*
 * Checks how a running server answers each request tipo, sending real HTTP requests to one server
 * started once for the whole class. The server's registry of offices is static and shared, so each
 * test uses its own office identifier (10, 20 or 30) to keep their queues and configurations
 * apart. The note queue test traces one office from configuration through sending, conflict,
 * download, confirmation and statistics.
 */
package servidorsocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dados.DadosEmpresa;
import dados.DadosRequisicaoCliente;
import dados.DadosRetorno;

import comum.JAXBUtils;

import comunicacao.SocketUtils;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The requests a server answers, over real HTTP (HttpCliente, ThreadCliente, ControleAcoes). */
class ControleAcoesTest {

    /**
     * Set once before all tests and shared by them.
     */
    static int porta;

    @BeforeAll
    static void iniciar() throws Exception {
        porta = ApoioTeste.iniciarServidor();
    }

    static int codigo(int aiTipo, long alEscritorio, String asCnpj, String asChave) {
        return ApoioTeste.enviar(porta, aiTipo, alEscritorio, asCnpj, asChave).getCodigo();
    }

    @Test
    void testeDeConexao() throws Exception {
        DadosRetorno lRetorno = ApoioTeste.enviar(porta, 9, 0, null, null);
        assertEquals(1, lRetorno.getCodigo());
        assertEquals("Conexão testada", lRetorno.getMensagem());
        // Nobody listens on a free port, so the request fails with -3.
        assertEquals(-3, ApoioTeste.enviar(ApoioTeste.portaLivre(), 9, 0, null, null).getCodigo());
        assertNotEquals(1, codigo(99, 0, null, null), "an unknown tipo gets no reply");
    }

    @Test
    void requisicaoEmVariasLinhasESemDados() throws Exception {
        // Raw text is sent with line breaks inside the wrapped XML, and the server still parses it
        // as tipo 9.
        assertTrue(ServidorSocketTest.trocar(porta, "POST / HTTP/1.1\r\n<conteudopostchupacabrahttp><dadosRequisicaoCliente>\r\n<tipo>9</tipo>"
                + "</dadosRequisicaoCliente></conteudopostchupacabrahttp>\r\n").contains("Conexão testada"));
        // A connection with no data at all still gets an answer.
        assertTrue(ServidorSocketTest.trocar(porta, "").contains("Requisição inválida."), "a connection closed with no data is answered and released");
    }

    @Test
    void semConfiguracao() {
        // Office 10 was never configured: tipos 2 and 7 answer -6, while sending (1) and tipo 3
        // answer -1.
        assertEquals(-6, codigo(2, 10, null, null));
        assertEquals(-6, codigo(7, 10, null, null));
        assertEquals(-1, codigo(1, 10, "A", "k"));
        assertEquals(-1, codigo(3, 10, "A", "k"));
    }

    @Test
    void filaDeNotasDoEscritorio() throws Exception {
        DadosRequisicaoCliente lConfiguracao = ApoioTeste.configuracao(20, "A");
        DadosEmpresa lSemPermissao = new DadosEmpresa();
        lSemPermissao.setCnpj("B");
        // B is added without download permission, so notes for it are refused.
        lConfiguracao.getListaEmpresas().add(lSemPermissao);
        assertEquals(1, SocketUtils.enviarRequisicao(lConfiguracao, "127.0.0.1", porta).getCodigo());

        assertEquals(-1, codigo(1, 20, "B", "b1"), "company without permission");
        assertEquals(-1, codigo(1, 20, "C", "c1"), "unknown company");
        // Before any note arrives, the queue is empty (4) and tipo 3 for k1 answers 5.
        assertEquals(4, codigo(2, 20, null, null));
        assertEquals(5, codigo(3, 20, "A", "k1"));
        assertEquals(1, codigo(1, 20, "A", "k1"));
        // With k1 still pending, a second note k2 is refused with 3, and the message names the
        // pending key k1.
        DadosRetorno lRetorno = ApoioTeste.enviar(porta, 1, 20, "A", "k2");
        assertEquals(3, lRetorno.getCodigo());
        assertEquals("k1", lRetorno.getMensagem());
        lRetorno = ApoioTeste.enviar(porta, 3, 20, "A", "k2");
        assertEquals(3, lRetorno.getCodigo());
        assertEquals("k1", lRetorno.getMensagem());
        // Tipo 3 for the pending key itself answers 2.
        assertEquals(2, codigo(3, 20, "A", "k1"));

        // Tipo 2 hands out the pending note as XML that holds its key and content.
        lRetorno = ApoioTeste.enviar(porta, 2, 20, null, null);
        assertEquals(1, lRetorno.getCodigo());
        assertTrue(lRetorno.getMensagem().contains("<chaveNota>k1</chaveNota><conteudo>conteudo-k1</conteudo>"), lRetorno.getMensagem());
        // Tipo 7 confirms the download and empties the queue. A second confirmation finds nothing
        // and answers -1.
        assertEquals(1, codigo(7, 20, null, null));
        assertEquals(4, codigo(2, 20, null, null));
        assertEquals(-1, codigo(7, 20, null, null));

        assertEquals(5, codigo(3, 20, "A", "k1"));
        // After confirmation k1 answers 5, the note list is empty, the statistics page counts one
        // transfer and a new note k2 is accepted.
        assertEquals(0, ServidorSocket.iControleEscritorios.getEscritorio(20).getListaDadosNota().size());
        assertTrue(ServidorSocketTest.get(porta, "dados").contains("\"totalNotasTransferidas\":1"));
        assertEquals(1, codigo(1, 20, "A", "k2"));
    }

    @Test
    void consultaDeEmpresaAliveERemocao() throws Exception {
        SocketUtils.enviarRequisicao(ApoioTeste.configuracao(30, "A"), "127.0.0.1", porta);
        // Tipo 8 returns the configured company as DadosEmpresa XML; an unconfigured CNPJ gives
        // -1.
        DadosRetorno lRetorno = ApoioTeste.enviar(porta, 8, 30, "A", null);
        assertEquals(1, lRetorno.getCodigo());
        assertEquals("A", JAXBUtils.xmlToDadosEmpresa(lRetorno.getMensagem()).getCnpj());
        assertEquals(-1, codigo(8, 30, "X", null));

        ServidorSocket.iControleEscritorios.getEscritorio(30).setUltimoKeepAlive(new Date(0));
        // Tipo 6 is the office's alive: it moves the last alive off the epoch.
        assertEquals(1, codigo(6, 30, null, null));
        assertTrue(ServidorSocket.iControleEscritorios.getEscritorio(30).getUltimoKeepAlive().getTime() > 0);

        // Tipo 5 removes the office together with its configuration, so a later tipo 3 answers -1.
        lRetorno = ApoioTeste.enviar(porta, 5, 30, null, null);
        assertEquals("Escritório removido.", lRetorno.getMensagem());
        assertEquals(-1, codigo(3, 30, "A", "k"), "the configuration left with the office");
    }
}
