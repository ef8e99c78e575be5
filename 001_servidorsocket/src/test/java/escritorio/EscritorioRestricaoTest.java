/*
 * Pins the order of checks in the library's send and download calls. A flagged new version with a
 * downloaded file makes both calls answer 6 and hand back the file's path. Once the office's
 * situation check has answered -7, both calls answer -7 even though the new version is still
 * flagged.
 */
package escritorio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import stubs.Gerenciador;

/** DominioWeb, and the stops before sending and downloading: the restriction comes before a new version. */
class EscritorioRestricaoTest {

    @Test
    void restricaoAntesDaNovaVersao() throws Exception {
        Gerenciador lGerenciador = new Gerenciador(0, null);
        ClasseAcessoPB lAcesso = new ClasseAcessoPB();
        lAcesso.setHostGerenciadorPrincipal("127.0.0.1");
        lAcesso.setPortaGerenciadorPrincipal(lGerenciador.getPorta());
        ClasseAcessoPB.setCodigoIdentificador(123455);

        ClasseAcessoPB.setDominioWeb(true);
        // no server is registered, so asking the manager would fail
        assertEquals(7, lAcesso.definirAmbiente(true).getCodigo());

        ClasseAcessoPB.setNovaVersaoDisponivel(true);
        ClasseAcessoPB.setArquivoBaixado("/tmp/versao.zip");
        // With a new version flagged, EnviarXml stops at 6 without sending.
        assertEquals(6, lAcesso.EnviarXml("<dadosRequisicaoCliente/>").getCodigo());
        // BuscarNota returns the downloaded file's path as its message.
        assertEquals("/tmp/versao.zip", lAcesso.BuscarNota().getMensagem());

        assertEquals(-7, lAcesso.verificarSituacaoEscritorio().getCodigo());
        assertEquals(-7, lAcesso.EnviarXml("<dadosRequisicaoCliente/>").getCodigo());
        assertEquals(-7, lAcesso.BuscarNota().getCodigo());
        assertEquals(-1, lAcesso.verificarSituacaoBoxE().getCodigo());
        lGerenciador.parar();
    }
}
