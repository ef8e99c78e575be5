/*
 * Shows that SocketUtils sends requests through the proxy set in ClasseAcessoPB and answers the
 * proxy's authentication challenge with Basic credentials. A loopback HttpServer acts as the proxy
 * and records the Proxy-Authorization header of each request.
 */
package escritorio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import comunicacao.SocketUtils;

import dados.DadosRequisicaoCliente;
import dados.DadosRetorno;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import servidorsocket.ApoioTeste;

/** The proxy settings reach every request, credentials included. */
class ProxyTest {

    @Test
    void requisicaoPassaPeloProxyComCredenciais() throws Exception {
        List<String> lAutorizacoes = new CopyOnWriteArrayList<>();
        // Basic scheme: the word Basic followed by the Base64 of "usuario:senha".
        String lsEsperado = "Basic " + Base64.getEncoder().encodeToString("usuario:senha".getBytes());
        HttpServer lProxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Without the expected header the proxy answers 407 with a Basic challenge. With it, the
        // proxy answers 200 and echoes the request URI inside a dadosRetorno, so the test can see
        // which target was requested.
        lProxy.createContext("/", t -> {
            String lsAutorizacao = t.getRequestHeaders().getFirst("Proxy-Authorization");
            // String.valueOf records a missing header as the text "null".
            lAutorizacoes.add(String.valueOf(lsAutorizacao));
            if (!lsEsperado.equals(lsAutorizacao)) {
                t.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                t.sendResponseHeaders(407, -1);
            } else {
                byte[] lResposta = ("<dadosRetorno codigo=\"1\"><mensagem>" + t.getRequestURI() + "</mensagem></dadosRetorno>").getBytes();
                t.sendResponseHeaders(200, lResposta.length);
                t.getResponseBody().write(lResposta);
            }
            t.close();
        });
        lProxy.start();
        int liDestino = ApoioTeste.portaLivre();
        DadosRequisicaoCliente lTeste = new DadosRequisicaoCliente();
        lTeste.setTipo(9);

        ClasseAcessoPB.setUsaProxy(true);
        ClasseAcessoPB.setDadosProxy("127.0.0.1", lProxy.getAddress().getPort(), "usuario", "senha");
        DadosRetorno lRetorno = SocketUtils.enviarRequisicao(lTeste, "127.0.0.1", liDestino);
        assertEquals(1, lRetorno.getCodigo());
        // The URI arrives in absolute form naming the destination, which shows the request was
        // addressed through the proxy.
        assertEquals("http://127.0.0.1:" + liDestino + "/", lRetorno.getMensagem());
        // The first attempt carries no credentials; after the 407 the second attempt carries the
        // expected header.
        assertEquals(List.of("null", lsEsperado), lAutorizacoes);

        ClasseAcessoPB.setUsaProxy(false);
        // With the proxy off, the request goes straight to the destination port, where nobody
        // listens, so it fails with -3.
        assertEquals(-3, SocketUtils.enviarRequisicao(lTeste, "127.0.0.1", liDestino).getCodigo());
        lProxy.stop(0);
    }
}
