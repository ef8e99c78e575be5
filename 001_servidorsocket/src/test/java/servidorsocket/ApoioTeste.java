/*
 * Shared helpers for the server and office tests. portaLivre and aguardarPorta manage loopback
 * ports. iniciarServidor starts the static ServidorSocket on its own thread. enviar, configuracao
 * and registrarServidor build the request objects the tests send through SocketUtils.
 * GerenciadorGravador is an HttpServer that parses and records each request and answers with
 * whatever the test's function returns.
 */
package servidorsocket;

import com.sun.net.httpserver.HttpServer;

import comum.JAXBUtils;

import comunicacao.SocketUtils;

import dados.DadosEmpresa;
import dados.DadosRequisicao;
import dados.DadosRequisicaoCliente;
import dados.DadosRetorno;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Test helpers: free ports, a server thread on loopback, requests to it, and a manager that
 * records what it receives and answers as the test says.
 */
public class ApoioTeste {

    public static int portaLivre() throws IOException {
        // Port 0 makes the system pick a free port. The socket closes on return, so the port is
        // free for the caller to bind.
        try (ServerSocket lSocket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return lSocket.getLocalPort();
        }
    }

    public static void aguardarPorta(int aiPorta) throws InterruptedException {
        // Tries to connect up to 100 times, 100 ms apart (about 10 s). It returns on the first
        // connection and throws AssertionError if none succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket lSocket = new Socket("127.0.0.1", aiPorta)) {
                return;
            } catch (IOException ex) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("porta " + aiPorta + " não abriu");
    }

    /** A manager's answer that points at a loopback port nobody listens on, another each time. */
    public static DadosRetorno servidorSemResposta() {
        DadosRetorno lRetorno = new DadosRetorno(1);
        lRetorno.setIp("127.0.0.1");
        try {
            // The socket behind portaLivre is already closed, so nothing listens on the returned
            // port.
            lRetorno.setPorta(portaLivre());
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return lRetorno;
    }

    /** Starts ServidorSocket's accept loop on a free loopback port, as the office's P2P mode does. */
    public static int iniciarServidor() throws Exception {
        int liPorta = portaLivre();
        ServidorSocket.setHost("127.0.0.1");
        ServidorSocket.setPorta(liPorta);
        // The server runs on its own thread because its loop blocks while accepting connections.
        // The caller returns only once the port accepts connections.
        new Thread(new ServidorSocket()).start();
        aguardarPorta(liPorta);
        return liPorta;
    }

    public static DadosRetorno enviar(int aiPorta, int aiTipo, long alEscritorio, String asCnpj, String asChave) {
        DadosRequisicaoCliente lDados = new DadosRequisicaoCliente();
        lDados.setTipo(aiTipo);
        lDados.setCodigoIdentificador(alEscritorio);
        lDados.setCnpj(asCnpj);
        lDados.setChaveNota(asChave);
        // The content is derived from the key, so tests can check for texts such as "conteudo-k1".
        lDados.setConteudo("conteudo-" + asChave);
        return SocketUtils.enviarRequisicao(lDados, "127.0.0.1", aiPorta);
    }

    /**
     * Builds a tipo 4 configuration request for the office in which every CNPJ given may download
     * notes. With no CNPJ the company list stays empty.
     */
    public static DadosRequisicaoCliente configuracao(long alEscritorio, String... asCnpjsPermitidos) {
        DadosRequisicaoCliente lDados = new DadosRequisicaoCliente();
        lDados.setTipo(4);
        lDados.setCodigoIdentificador(alEscritorio);
        for (String lsCnpj : asCnpjsPermitidos) {
            DadosEmpresa lEmpresa = new DadosEmpresa();
            lEmpresa.setCnpj(lsCnpj);
            lEmpresa.setPermiteBaixarNotas(true);
            lDados.getListaEmpresas().add(lEmpresa);
        }
        return lDados;
    }

    public static DadosRetorno registrarServidor(int aiPortaGerenciador, int aiPortaServidor) {
        // Tipo 4 sent to the manager registers a server at this host and port.
        DadosRequisicao lDados = new DadosRequisicao();
        lDados.setTipo(4);
        lDados.setHost("127.0.0.1");
        lDados.setPorta(aiPortaServidor);
        return SocketUtils.enviarRequisicao(lDados, "127.0.0.1", aiPortaGerenciador);
    }

    /** A manager that records each request (null when it is not a dadosRequisicao). */
    public static class GerenciadorGravador implements AutoCloseable {
        public final List<DadosRequisicao> requisicoes = new CopyOnWriteArrayList<>();
        private final HttpServer servidor;

        public GerenciadorGravador(Function<DadosRequisicao, DadosRetorno> aResposta) throws IOException {
            servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            servidor.createContext("/", t -> {
                String lsCorpo = new String(t.getRequestBody().readAllBytes());
                DadosRequisicao lDados = null;
                try {
                    // Strips the outer wrapper element by taking the text between the first '>'
                    // and the last "</". For "<w><dadosRequisicao>…</dadosRequisicao></w>" this
                    // leaves the inner dadosRequisicao. Any parse failure leaves lDados null.
                    lDados = JAXBUtils.xmlToDadosRequisicao(lsCorpo.substring(lsCorpo.indexOf('>') + 1, lsCorpo.lastIndexOf("</")));
                } catch (Exception ex) {
                }
                // An empty DadosRequisicao is recorded in place of null, so contar can call
                // getTipo on every entry.
                requisicoes.add(lDados == null ? new DadosRequisicao() : lDados);
                byte[] lResposta;
                try {
                    // The answer function receives lDados, which may be null. If it throws, the
                    // exception's text becomes the reply body.
                    lResposta = aResposta.apply(lDados).toXML().getBytes();
                } catch (Exception ex) {
                    lResposta = ex.toString().getBytes();
                }
                t.sendResponseHeaders(200, lResposta.length);
                t.getResponseBody().write(lResposta);
                t.close();
            });
            servidor.start();
        }

        public int getPorta() {
            return servidor.getAddress().getPort();
        }

        public long contar(int aiTipo) {
            // Counts the recorded requests of the given tipo, unparsable ones included under the
            // empty object's tipo.
            return requisicoes.stream().filter(r -> r.getTipo() == aiTipo).count();
        }

        @Override
        public void close() {
            servidor.stop(0);
        }
    }
}
