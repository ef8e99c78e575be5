/*
 * Shows that when the manager keeps naming servers nobody listens on, EnviarXml gives up with -3
 * after a bounded number of lookups.
 */
package escritorio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import servidorsocket.ApoioTeste;

/** A server that can't be reached is asked for again at most 5 times. */
class EscritorioTentativasTest {

    @Test
    void limiteDeTentativasNoMenos3() throws Exception {
        // Every lookup is answered with a fresh loopback port nobody listens on, so each retry
        // fails again.
        try (ApoioTeste.GerenciadorGravador lGerenciador = new ApoioTeste.GerenciadorGravador(r -> ApoioTeste.servidorSemResposta())) {
            ClasseAcessoPB lAcesso = new ClasseAcessoPB();
            lAcesso.setHostGerenciadorPrincipal("127.0.0.1");
            lAcesso.setPortaGerenciadorPrincipal(lGerenciador.getPorta());
            ClasseAcessoPB.setDominioWeb(true);
            lAcesso.definirAmbiente(false);
            ClasseAcessoPB.setMetodoComunicacao(ClasseAcessoPB.COMUNICACAO_WEB);

            assertEquals(-3, lAcesso.EnviarXml(ApoioTeste.configuracao(1, "A").toXML()).getCodigo());
            // Counts the tipo 3 requests the manager recorded: the first lookup plus five retries
            // gives 6.
            assertEquals(6, lGerenciador.contar(3), "one identification and 5 retries");
        }
    }
}
