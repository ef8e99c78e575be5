/*
 * Writes tagged messages to log4j and keeps the log file named after the current day. Each
 * instance prefixes its messages with its own identifier. The file prefix, the desktop naming flag
 * and the date of the current file are static and shared by all instances. Before every write, log
 * checks whether the calendar day has changed. On a new day, including the very first check, it
 * stores the new date, builds a new file name and reconfigures log4j.
 */
package comum;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public class ControleLog {
    public static final int INFORMACAO = 1;
    public static final int ERRO = 2;
    private long codigoIdentificador;
    private static String prefixoLog;
    private static Date dataLog = null; //armazenar a data para recriar o arquivo no dia seguinte
    private static boolean formatoLogAplicacaoDesktop = false;
    
    Logger log4j = LogManager.getLogger(ControleLog.class.getName());

    public static boolean isFormatoLogAplicacaoDesktop() {
        return formatoLogAplicacaoDesktop;
    }

    public static void setFormatoLogAplicacaoDesktop(boolean formatoLogAplicacaoDesktop) {
        ControleLog.formatoLogAplicacaoDesktop = formatoLogAplicacaoDesktop;
    }
    
    public void log(String mensagem) {
        log(INFORMACAO, mensagem);
    }

    public void log(int tipo, String mensagem) {
        // Identifier 0 is shown as the text "Sem código identificador", so an instance whose
        // setCodigoIdentificador was never called logs under that label.
        mensagem = getCodigoIdentificadorString() + " : " + mensagem;
        
        validarDataLog();
        switch (tipo) {
            case INFORMACAO:
                log4j.info(mensagem);
                break;
            case ERRO:
                log4j.error(mensagem);
                break;
            // Any tipo other than INFORMACAO (1) or ERRO (2), for example 0 or 3, is written at
            // debug level.
            default:
                log4j.debug(mensagem);
        }
        
    }
    
    public String getCodigoIdentificadorString() {
        String lsCodigoIdentificador = "Sem código identificador";
        if (getCodigoIdentificador() != 0) {
            lsCodigoIdentificador = Long.toString(getCodigoIdentificador());
        }
        return lsCodigoIdentificador;
    }

    public long getCodigoIdentificador() {
        return codigoIdentificador;
    }

    public void setCodigoIdentificador(long codigoIdentificador) {
        this.codigoIdentificador = codigoIdentificador;
    }
    
    /**
     * Relies on dataLog already being set, as validarDataLog does just before calling it, because
     * the formatter cannot format a null date. With the default prefix, the desktop format yields
     * "log_java__" + yyyyMMdd + "_buscanfe.log", with two underscores. The other format yields
     * "log_java_" + dd-MM-yyyy + "_buscanfe.log".
     */
    public static void configuraArquivoLog() { 
        String lsPrefixoLog = prefixoLog;
        
        if (lsPrefixoLog == null || lsPrefixoLog.isEmpty()) {
            lsPrefixoLog = "log_java_";
        }
        
        String lsArquivoLog;
        if (isFormatoLogAplicacaoDesktop()) {
            lsArquivoLog = lsPrefixoLog + "_" + new SimpleDateFormat("yyyyMMdd").format(dataLog) + "_buscanfe.log";
        } else {
            lsArquivoLog = lsPrefixoLog + new SimpleDateFormat("dd-MM-yyyy").format(dataLog) + "_buscanfe.log";
        }
        
        // The property has to be set before reconfigure, since reconfigure makes log4j read its
        // configuration again.
        System.setProperty("logFilename", lsArquivoLog);
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext (false);
        loggerContext.reconfigure ();
    }
    
    /**
     * The new prefix only reaches the file name when validarDataLog finds a new day, so a prefix
     * changed later on the same day waits until the next day's first write.
     */
    public static void setPrefixoLog(String aPrefixoLog) {
        prefixoLog = aPrefixoLog;
        
        validarDataLog();
    }

    /**
     * Compares calendar year and day of year in the default time zone. On the first call dataLog
     * is null, so the file is configured once. Example: the last file dated day 365 and the
     * current date on day 1 of the next year differ, so a new file is set up.
     */
    private static void validarDataLog() {
        Date lDataAtual = new Date();

        boolean diaIgual = false;
        if (dataLog != null) {
            Calendar calendarioDataLog = Calendar.getInstance();
            calendarioDataLog.setTime(dataLog);

            Calendar calendarioDataAtual = Calendar.getInstance();
            calendarioDataAtual.setTime(lDataAtual);

            diaIgual = (calendarioDataLog.get(Calendar.YEAR) == calendarioDataAtual.get(Calendar.YEAR)) &&
                            (calendarioDataLog.get(Calendar.DAY_OF_YEAR) == calendarioDataAtual.get(Calendar.DAY_OF_YEAR));
        }

        if (!diaIgual) {
            dataLog = lDataAtual;

            configuraArquivoLog();
        }  
    }
}
