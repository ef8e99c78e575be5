/*
 * Makes GET calls through the proxy chosen by ControleProxy. enviaRequisicao returns a URL's
 * trimmed body, and realizarDownload streams a file into java.io.tmpdir. Both return a
 * DadosRetorno with code 1 and the text or path on success, and code -1 with a message on any
 * IOException. cancelarDownload is volatile so another thread can set it during a download; it is
 * checked between buffer reads.
 */
package comunicacao;

import dados.DadosRetorno;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requisições ao servidor de atualização e download da nova versão, pelo proxy configurado.
 */
public class InternetUtils {

    private volatile boolean cancelarDownload;

    public void setCancelarDownload(boolean cancelarDownload) {
        this.cancelarDownload = cancelarDownload;
    }

    public DadosRetorno enviaRequisicao(String asUrl) {
        try {
            HttpURLConnection lConexao = abrirConexao(asUrl);
            try {
                return new DadosRetorno(1, HttpCliente.lerTexto(lConexao.getInputStream()).trim());
            } finally {
                lConexao.disconnect();
            }
        } catch (IOException ex) {
            return new DadosRetorno(-1, "Erro na requisição " + asUrl + ": " + ex.getMessage());
        }
    }

    public DadosRetorno realizarDownload(String asLink) {
        // The file name is the text after the last '/', so a link ending in /3/2.0.zip saves as
        // 2.0.zip in tmpdir. An existing file with that name is overwritten.
        File lArquivo = new File(System.getProperty("java.io.tmpdir"), asLink.substring(asLink.lastIndexOf('/') + 1));
        try {
            HttpURLConnection lConexao = abrirConexao(asLink);
            try (InputStream lEntrada = lConexao.getInputStream(); OutputStream lSaida = new FileOutputStream(lArquivo)) {
                byte[] lBuffer = new byte[8192];
                int liLidos;
                while ((liLidos = lEntrada.read(lBuffer)) != -1) {
                    // Cancelling stops between 8 KB reads. The flag is not reset here, so later
                    // downloads on this object also stop until it is cleared.
                    if (cancelarDownload) {
                        return new DadosRetorno(-1, "Download cancelado.");
                    }
                    lSaida.write(lBuffer, 0, liLidos);
                }
            } finally {
                // disconnect runs after the streams close, whether the copy finished, was
                // cancelled or failed.
                lConexao.disconnect();
            }
            return new DadosRetorno(1, lArquivo.getAbsolutePath());
        } catch (IOException ex) {
            return new DadosRetorno(-1, "Erro no download de " + asLink + ": " + ex.getMessage());
        }
    }

    private HttpURLConnection abrirConexao(String asUrl) throws IOException {
        return (HttpURLConnection) new URL(asUrl).openConnection(ControleProxy.getProxy());
    }
}
