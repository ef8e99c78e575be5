/*
 * Checks that ControleLog writes to a file named per day under a prefix that can be set, first in
 * the server naming and then in the desktop naming after reconfiguration.
 */
package comum;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControleLogTest {

    @Test
    void arquivoDoDiaNosDoisFormatos(@TempDir Path pasta) throws Exception {
        // Getting a logger initialises Log4j; the assertion then checks that no file named after
        // the unresolved ${sys:logFilename} lookup was created in the working directory before any
        // prefix was set.
        LogManager.getLogger(ControleLog.class);
        assertFalse(new File("${sys:logFilename}").exists(), "a log file was created before its name was set");

        ControleLog.setPrefixoLog(pasta + "/log_servidor_");
        ControleLog lLog = new ControleLog();
        lLog.setCodigoIdentificador(42);
        lLog.log("mensagem do servidor");
        // The server file name puts the date between the prefix and _buscanfe.log, as day, month
        // and year separated by dashes.
        Path lServidor = pasta.resolve("log_servidor_" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "_buscanfe.log");
        assertTrue(Files.readString(lServidor).contains("42 : mensagem do servidor"));

        ControleLog.setFormatoLogAplicacaoDesktop(true);
        // This prefix has no trailing underscore, yet the expected name has one before the
        // yyyyMMdd date; configuraArquivoLog is called after both setters so the new file uses
        // them.
        ControleLog.setPrefixoLog(pasta + "/escritorio");
        ControleLog.configuraArquivoLog();
        lLog.log(ControleLog.ERRO, "mensagem do escritorio");
        Path lDesktop = pasta.resolve("escritorio_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_buscanfe.log");
        assertTrue(Files.readString(lDesktop).contains("ERROR"));
        assertTrue(Files.readString(lDesktop).contains("mensagem do escritorio"));
    }
}
