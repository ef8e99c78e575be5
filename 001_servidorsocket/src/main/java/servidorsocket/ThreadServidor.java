package servidorsocket;

import comum.ControleLog;
import comum.ThreadBase;

import dados.DadosEscritorio;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ThreadServidor extends ThreadBase {

    //Segundos
    private final int TEMPO_LIMITE_ALIVE = 600;
    private final ControleLog controleLog = new ControleLog();

    @Override
    public void acoesExcecao(Exception ex) {
        controleLog.log(ControleLog.ERRO, "Erro na ThreadServidor: " + ex.getMessage());
    }

    @Override
    public void executar() {
        verificarEscritoriosOnline();
    }

    /**
     * Logica que compara a data atual com a data do ultimo keepAlive recebido pelo escritório.
     * Caso o tempo ultrapasse o limite estabelecido, o escritório é removido da lista de
     * escritórios ativos.
     */
    public void verificarEscritoriosOnline() {
        Date dataAtual = new Date();
        for (DadosEscritorio dadosEscritorio : ServidorSocket.iControleEscritorios.getListaEscritorios()) {
            long diferencaMilisegundos = dataAtual.getTime() - dadosEscritorio.getUltimoKeepAlive().getTime();
            long diferencaSegundos = TimeUnit.SECONDS.convert(diferencaMilisegundos, TimeUnit.MILLISECONDS);
            if (diferencaSegundos > TEMPO_LIMITE_ALIVE) {
                controleLog.log("Escritorio de codigo identificador " + dadosEscritorio.getCodigoIdentificador() + " removido por inatividade.");
                ServidorSocket.iControleEscritorios.getListaEscritorios().remove(dadosEscritorio);
            }
        }
    }

}
