/*
 * Task run through ThreadBase that keeps this process known to the manager and, in P2P mode,
 * checks that P2P communication works. Each executar call first asks the manager (type 6) whether
 * a P2P test is wanted; if so, it ensures the UPnP port mapping when UPnP is the method, asks the
 * manager to test the connection (type 5), and on a failed test switches to web communication
 * through reiniciarModoCliente. It then sends the keep-alive, whose request type depends on
 * ServidorSocket.isExecutandoEscritorio, a flag that reiniciarModoCliente sets to true.
 */
package servidorsocket;

import comum.ControleLog;
import comum.ThreadBase;

import comunicacao.SocketUtils;

import dados.DadosRequisicao;
import dados.DadosRetorno;

import escritorio.ClasseAcessoPB;
import escritorio.ControleUPnP;

public class ThreadAlive extends ThreadBase {

    private final ControleLog controleLog = new ControleLog();

    @Override
    public void acoesExcecao(Exception ex) {
        controleLog.log(ControleLog.ERRO, "Exceção na ThreadAlive: " + ex);
    }

    @Override
    public void executar() {
        //Consulta o Gerenciador para saber se deve ser testada a comunicacao P2P
        verificarComunicacaoP2P();

        //Mantem o servidor ativo no Gerenciador
        keepAlive();
    }

    /**
     * Logica para verificacao da necessidade de comunicacao em modo P2P,
     * caso o modo de comunicacao selecionado seja o P2P
     */
    public void verificarComunicacaoP2P() {
        // The manager is asked only when P2P mode is on; a failed or negative answer skips both
        // the mapping and the test.
        if (ClasseAcessoPB.isModoP2P() && verificarNecessidadeTesteP2P()) {
            verificarMapeamentoUPnP();

            if (testarComunicacaoP2P().getCodigo() != 1) {
                reiniciarModoCliente();
            }
        }
    }

    /**
     * Request type 6 identifies this office by code, serial number and version.
     * Boolean.parseBoolean yields true only for the text true in any case, so any other reply
     * message, and every non-1 code, means no test.
     */
    public boolean verificarNecessidadeTesteP2P() {
        DadosRequisicao lDadosRequisicao = new DadosRequisicao();
        lDadosRequisicao.setTipo(6);
        lDadosRequisicao.setCodigoIdentificador(ClasseAcessoPB.getCodigoIdentificador());
        lDadosRequisicao.setNumeroSerie(ClasseAcessoPB.getNumeroSerie());
        lDadosRequisicao.setVersao(ClasseAcessoPB.getVersao());
        DadosRetorno dadosRetorno = SocketUtils.enviarRequisicaoGerenciador(lDadosRequisicao);

        boolean lbRetorno;
        if (dadosRetorno.getCodigo() == 1) {
            lbRetorno = Boolean.parseBoolean(dadosRetorno.getMensagem());
        } else {
            lbRetorno = false;
            controleLog.log(ControleLog.ERRO, "Erro ao verificar a solicitação de teste P2P: " + dadosRetorno.getMensagem());
        }
        return lbRetorno;
    }

    public void verificarMapeamentoUPnP() {
        // Applies only to the UPnP variant of P2P. A mapping is added only if the external port
        // check returns code 1, and only code -1 is logged, so other failure codes pass silently.
        if (ClasseAcessoPB.getMetodoComunicacao() == ClasseAcessoPB.COMUNICACAO_P2P_UPNP) {
            ControleUPnP controleUPnP = new ControleUPnP();
            DadosRetorno dadosRetorno = controleUPnP.verificaPortaDisponivel(ClasseAcessoPB.getPortaExterna());
            if (dadosRetorno.getCodigo() == 1) {
                dadosRetorno = controleUPnP.adicionarMapeamento(ClasseAcessoPB.getPortaExterna(), ClasseAcessoPB.getPortaInterna(), "UPnPDominioSistemas");
            }
            if (dadosRetorno.getCodigo() == -1) {
                controleLog.log(ControleLog.ERRO, "Erro ao verificar o mapeamento UPNP: " + dadosRetorno.getMensagem());
            }
        }
    }

    /**
     * Type 5 request carrying the external port and communication method; the manager's reply is
     * returned unchanged, and the caller treats any code other than 1 as a failed test.
     */
    public DadosRetorno testarComunicacaoP2P() {

        DadosRequisicao lDadosRequisicao = new DadosRequisicao();
        lDadosRequisicao.setTipo(5);
        lDadosRequisicao.setCodigoIdentificador(ClasseAcessoPB.getCodigoIdentificador());
        lDadosRequisicao.setNumeroSerie(ClasseAcessoPB.getNumeroSerie());
        lDadosRequisicao.setPorta(ClasseAcessoPB.getPortaExterna());
        lDadosRequisicao.setMetodocomunicacao(ClasseAcessoPB.getMetodoComunicacao());
        lDadosRequisicao.setVersao(ClasseAcessoPB.getVersao());

        DadosRetorno dadosRetorno = SocketUtils.enviarRequisicaoGerenciador(lDadosRequisicao);
        return dadosRetorno;
    }

    /**
     * Runs only when the local server has started; aguardarOperacao stays raised for the whole
     * switch and is cleared in finally even if a step throws.
     */
    public boolean reiniciarModoCliente() {
        boolean lbRetorno = false;
        if (ClasseAcessoPB.isServidorIniciado()) {
            try {
                ClasseAcessoPB.setAguardarOperacao(true);

                // The server socket is stopped and the office removed before the method becomes
                // web and the P2P company configuration is resent.
                ClasseAcessoPB.PararServidorSocket();
                ClasseAcessoPB.getComunicacaoEscritorio().removerEscritorio();

                ClasseAcessoPB.setMetodoComunicacao(ClasseAcessoPB.COMUNICACAO_WEB);
                ClasseAcessoPB.getComunicacaoEscritorio().reenviarConfiguracaoEmpresasP2P();

                // Clearing ServidorSocket state and setting executandoEscritorio makes the next
                // keepAlive send type 8 instead of type 9.
                ServidorSocket.limparDados();
                ServidorSocket.setExecutandoEscritorio(true);
            } catch (Exception ex) {
                controleLog.log(ControleLog.ERRO, "Erro reiniciarModoCliente:" + ex.getMessage());
            } finally {
                ClasseAcessoPB.setAguardarOperacao(false);
            }
        }
        return lbRetorno;
    }

    /**
     * Envia as informacoes para manter o servidor online no Gerenciador
     */
    public void keepAlive() {
        try {
            DadosRequisicao dadosRequisicao = new DadosRequisicao();

            // Type 8 carries the office identification; type 9 carries the registered server
            // identifier and the open connection count.
            if (ServidorSocket.isExecutandoEscritorio()) {
                dadosRequisicao.setVersao(ClasseAcessoPB.getVersao());
                dadosRequisicao.setTipo(8);
                dadosRequisicao.setCodigoIdentificador(ClasseAcessoPB.getCodigoIdentificador());
                dadosRequisicao.setNumeroSerie(ClasseAcessoPB.getNumeroSerie());
            } else {
                dadosRequisicao.setTipo(9);
                dadosRequisicao.setIdentificadorServidor(ServidorSocket.getIdentificador());
                dadosRequisicao.setQuantidadeThreadsConcorrentes(ServidorSocket.getQuantidadeThreadsConcorrentes());
            }

            DadosRetorno dadosRetorno = SocketUtils.enviarRequisicaoGerenciador(dadosRequisicao);

            //executando escritório fora do modo P2P: atualiza o alive do escritório
            if (dadosRetorno.getCodigo() == 1 && ServidorSocket.isExecutandoEscritorio() && !ClasseAcessoPB.isModoP2P()) {
                dadosRetorno = ClasseAcessoPB.getComunicacaoEscritorio().atualizarAliveEscritorio();
            }

            if (dadosRetorno.getCodigo() != 1) {
                controleLog.log(ControleLog.ERRO, "Erro na função KeepAlive: " + dadosRetorno.getMensagem());
            }

        } catch (Exception err) {
            // Exceptions are logged here instead of reaching acoesExcecao.
            controleLog.log(ControleLog.ERRO, "Erro durante execução do KeepAlive: " + err.getMessage());
        }
    }

}
