/*
 * Drives AcessoPBCliente against a recording manager whose answer depends on the request. A null
 * request, the probe, gets code 1. Type 15 gets this manager's own loopback address and port.
 * Version "velha" gets -8, and anything else gets ApoioTeste.servidorSemResposta. The test expects
 * each -8 to make the client ask for the environment again, and an unanswered note to end in -3
 * after a bounded number of retries.
 */
package clientesocket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dados.DadosRetorno;

import org.junit.jupiter.api.Test;

import servidorsocket.ApoioTeste;

/** -8 resets the environment; an unreachable server is asked for again at most 5 times. */
class AcessoPBClienteGerenciadorTest {

    /**
     * Static so the answer lambda, built before the manager exists, can read the port once it is
     * assigned below.
     */
    static int portaGerenciador;

    @Test
    void menos8EMenos3() throws Exception {
        try (ApoioTeste.GerenciadorGravador lGerenciador = new ApoioTeste.GerenciadorGravador(r -> {
            if (r == null) {
                return new DadosRetorno(1, "servidor sondado");
            } else if (r.getTipo() == 15) {
                return new DadosRetorno(1, "127.0.0.1%t" + portaGerenciador);
            } else if (r.getVersao().equals("velha")) {
                return new DadosRetorno(-8, "ambiente mudou");
            }
            return ApoioTeste.servidorSemResposta();
        })) {
            portaGerenciador = lGerenciador.getPorta();
            AcessoPBCliente lCliente = AcessoPBClienteTest.cliente(portaGerenciador);
            AcessoPBCliente.setComunicarServidorSecundario(false);

            AcessoPBCliente.setVersao("velha");
            assertEquals(-8, lCliente.identificarServidor().getCodigo());
            assertEquals(-8, lCliente.identificarServidor().getCodigo());
            // Two -8 answers lead to two type 15 requests, so the environment is fetched again
            // after each reset.
            assertEquals(2, lGerenciador.contar(15), "after -8 the manager is asked for the environment again");

            AcessoPBCliente.setVersao("1.0");
            assertEquals(-3, lCliente.enviarXml(AcessoPBClienteTest.nota(3, "k1", null)).getCodigo());
            // The retry loop is capped at five, so a sixth retry would raise this count to 9.
            assertEquals(8, lGerenciador.contar(1), "2 refused, then one identification and 5 retries");
        }
    }
}
