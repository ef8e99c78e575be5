/*
 * Implements Requisicao over HTTP. inicializaConexao stores the target URL and proxy, enviarDados
 * opens a fresh POST connection and writes the wrapped body, getRetornoCompleto reads that same
 * connection's status and body, and finalizarConexao disconnects it. The calls must come in that
 * order, because getRetornoCompleto reads the connection that enviarDados left in conexao.
 * InternetUtils reuses lerTexto.
 */
package comunicacao;

import dados.DadosRetorno;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * Envia o XML num POST HTTP, entre as tags que a ThreadCliente procura, numa linha só.
 */
public class HttpCliente implements Requisicao {

    private String url;
    private Proxy proxy;
    /**
     * Replaced on each enviarDados and kept for the later read and disconnect calls.
     */
    private HttpURLConnection conexao;

    @Override
    public void inicializaConexao(String ip, int porta, Proxy proxy) {
        this.url = "http://" + ip + ":" + porta + "/";
        this.proxy = proxy;
    }

    @Override
    public boolean enviarDados(String asDados) {
        try {
            // Encoded with the platform default charset, the same one lerTexto uses to decode the
            // answer.
            byte[] lBytes = ("<conteudopostchupacabrahttp>" + asDados + "</conteudopostchupacabrahttp>\r\n").getBytes();
            conexao = (HttpURLConnection) new URL(url).openConnection(proxy);
            conexao.setRequestMethod("POST");
            conexao.setDoOutput(true);
            try (OutputStream lSaida = conexao.getOutputStream()) {
                lSaida.write(lBytes);
            }
            // true only means the body was written; the request's outcome comes from
            // getRetornoCompleto.
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public DadosRetorno getRetornoCompleto() {
        try {
            int liStatus = conexao.getResponseCode();
            // Any status other than 200 becomes code -5 with the status and its message, for
            // example "Resposta HTTP 500 Internal Server Error".
            if (liStatus != HttpURLConnection.HTTP_OK) {
                return new DadosRetorno(-5, "Resposta HTTP " + liStatus + " " + conexao.getResponseMessage());
            }
            return new DadosRetorno(1, lerTexto(conexao.getInputStream()).trim());
        } catch (IOException ex) {
            return new DadosRetorno(-5, "Erro ao ler a resposta: " + ex.getMessage());
        }
    }

    @Override
    public void finalizarConexao() throws IOException {
        if (conexao != null) {
            conexao.disconnect();
        }
    }

    static String lerTexto(InputStream aEntrada) throws IOException {
        // Closes the stream it is given once it has been read to the end.
        try (InputStream lEntrada = aEntrada) {
            return new String(lEntrada.readAllBytes());
        }
    }
}
