/*
 * Loads key=value pairs from <name>.properties into one Properties object and reads them back,
 * giving an empty string for any missing key.
 */
package comum;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Lê um arquivo &lt;nome&gt;.properties da pasta de trabalho.
 */
public class ControleArquivoPropriedades {

    private final Properties propriedades = new Properties();

    public boolean carregarArquivo(String asNome) {
        // A missing or unreadable file returns false and keeps keys loaded earlier. Loading twice
        // merges the files, with later values replacing earlier ones.
        try (InputStream lArquivo = new FileInputStream(asNome + ".properties")) {
            propriedades.load(lArquivo);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public String lerPropriedade(String asChave) {
        return propriedades.getProperty(asChave, "");
    }
}
