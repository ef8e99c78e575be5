/*
 * Sends an office's requests either to a manager service (identification, data update, removal,
 * status checks) or to a server address the manager assigns, and caches that address in ip and
 * porta so later sends skip the lookup. Each send method builds a request from values read from
 * ClasseAcessoPB, hands it to SocketUtils and reads the numeric code of the returned DadosRetorno,
 * treating 1 as success and -3 as a failed exchange worth retrying. The flag
 * autenticarEnderecoComunicacao decides whether a send first asks the manager for the address; a
 * -3 from the assigned server sets it again and the send method calls itself, counted by
 * tentativasComunicacao. Two flags order concurrent work: enviandoDados marks a send in progress
 * and makes internal control messages wait, while ClasseAcessoPB's aguardarOperacao marks an
 * internal control message in flight and makes configuration resends wait.
 */
package escritorio;

import comum.ControleLog;

import comunicacao.SocketUtils;

import dados.DadosEscritorio;
import dados.DadosRequisicao;
import dados.DadosRequisicaoCliente;
import dados.DadosRetorno;

import javax.xml.bind.JAXBException;

import servidorsocket.ServidorSocket;

/**
 * ********************************************************************************
 * Classe responsável por efetuar as mais diversas Requisições para os Servidores
 * da nuvem....
 * Esta Class fica na busca do melhor servidor para o cliente....
 * Ela controla tambem a questão de reenvio para nuvem....
 *********************************************************************************
 */
public class ComunicacaoEscritorio {

    // Servidor para onde o cliente vai se conectar
    private int porta;
    /**
     * Counts re-identification retries within one nested chain of baixarNota, enviarXml or
     * marcarNotaBaixada; each of these resets it to 0 before returning, so one chain allows at
     * most 5 retries.
     */
    private int tentativasComunicacao;
    /**
     * Together with porta, the server address that identificarServidor stored from the manager's
     * reply; null until the first successful identification, which verificaDadosServidorIgual
     * relies on.
     */
    private String ip;
    /**
     * True while a send to the assigned server is under way; enviarXmlControlesInternos polls it
     * before sending, and sleepConexao clears it during its pause so waiting work can proceed.
     */
    private boolean enviandoDados = false;
    /**
     * Starts true so the first send asks the manager for a server; identificarServidor clears it
     * on code 1 and a -3 retry sets it again.
     */
    private boolean autenticarEnderecoComunicacao = true;
    /**
     * Pause in milliseconds between manager retries and after a repeated server address.
     */
    private static final int TEMPO_SLEEP_CONEXAO = 15000; // 15 segundos
    ControleLog iControleLog = new ControleLog();

    public int getPorta() {
        return porta;
    }

    public void setPorta(int porta) {
        this.porta = porta;
    }

    public int getTentativasComunicacao() {
        return tentativasComunicacao;
    }

    public void setTentativasComunicacao(int tentativasComunicacao) {
        this.tentativasComunicacao = tentativasComunicacao;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isEnviandoDados() {
        return enviandoDados;
    }

    public void setEnviandoDados(boolean aoEnviandoDados) {
        this.enviandoDados = aoEnviandoDados;
    }

    public boolean isAutenticarEnderecoComunicacao() {
        return autenticarEnderecoComunicacao;
    }

    public void setAutenticarEnderecoComunicacao(boolean aoAutenticarEnderecoComunicacao) {
        this.autenticarEnderecoComunicacao = aoAutenticarEnderecoComunicacao;
    }

    /**
     * Pauses 15 seconds with enviandoDados false so a waiting enviarXmlControlesInternos can send,
     * then sets it true, whatever its value before the call. On interruption it logs, restores the
     * thread's interrupt status and leaves the flag false.
     */
    private void sleepConexao() {
        try {
            //Nao irá enviar comando...
            setEnviandoDados(false);
            iControleLog.log("Aguardando 0 minutos.");
            Thread.sleep(TEMPO_SLEEP_CONEXAO);
            //Voltar a enviar comando...
            setEnviandoDados(true);
        } catch (InterruptedException iException) {
            iControleLog.log("Erro na sleepConexao da Thread: " + iException.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Asks the manager (request type 3) which server to use. A -3 reply is retried up to 5 times
     * with a 15-second pause before each, so the worst case is 6 requests and 75 seconds of
     * sleeping; any other code ends the loop. On code 1 the reply's address is stored unless it
     * matches the cached one, in which case the method only pauses; either way
     * autenticarEnderecoComunicacao is cleared. Other codes are returned unchanged and leave the
     * flag as it was.
     */
    public DadosRetorno identificarServidor() {
        int liTentativasServidores = 0;
        DadosRequisicao iDadosRequisicao = new DadosRequisicao();
        DadosRetorno iDadosRetorno;
        iControleLog.log("Inicio identificando servidor.");
        iDadosRequisicao.setTipo(3);
        iDadosRequisicao.setCodigoIdentificador(ClasseAcessoPB.getCodigoIdentificador());
        iDadosRequisicao.setNumeroSerie(ClasseAcessoPB.getNumeroSerie());
        iDadosRequisicao.setQuantidade_empresas(ClasseAcessoPB.getQuantidadeEmpresas());
        iDadosRequisicao.setMetodocomunicacao(ClasseAcessoPB.getMetodoComunicacao());
        iDadosRequisicao.setComunicacaop2p(ClasseAcessoPB.isModoP2P());
        iDadosRequisicao.setVersao(ClasseAcessoPB.getVersao());
        // The external port is sent only in P2P mode; otherwise the request carries no port.
        if (ClasseAcessoPB.isModoP2P()) {
            iDadosRequisicao.setPorta(ClasseAcessoPB.getPortaExterna());
        }
        // The manager call takes no address, so it does not depend on ip and porta and works
        // before any address is known.
        iDadosRetorno = SocketUtils.enviarRequisicaoGerenciador(iDadosRequisicao);
        if (iDadosRetorno.getCodigo() == -3) {
            //Tenta reconectar ao servidor 5 vezes
            while (liTentativasServidores < 5) {
                iControleLog.log(ControleLog.ERRO, "Erro na requisição ao Gerenciador");
                sleepConexao();
                liTentativasServidores++;
                iControleLog.log("inicio tentativas identificarServidor " + liTentativasServidores);
                iDadosRetorno = SocketUtils.enviarRequisicaoGerenciador(iDadosRequisicao);
                if (iDadosRetorno.getCodigo() != -3) {
                    iControleLog.log("Sucesso na requisição ao Gerenciador: " + liTentativasServidores);
                    break;
                }
            }
        }
        if (iDadosRetorno.getCodigo() == 1) {
            if (!verificaDadosServidorIgual(iDadosRetorno)) {
                setIp(iDadosRetorno.getIp());
                setPorta(iDadosRetorno.getPorta());
                iControleLog.log(ControleLog.ERRO, "Servidor: " + getIp() + ":" + getPorta());
            } else {
                iControleLog.log(ControleLog.ERRO, "Servidor igual");
                sleepConexao();
            }
            // Cleared for both new and repeated addresses, so callers send to ip and porta without
            // asking again until a -3 sets it back.
            setAutenticarEnderecoComunicacao(false);
        }
        iControleLog.log("Fim identificando servidor.");
        return iDadosRetorno;
    }

    //Verifica se o servidor é igual
    private boolean verificaDadosServidorIgual(DadosRetorno aoDadosRetorno) {
        boolean lbRetorno = false;
        if (getIp() != null
                && getIp().equalsIgnoreCase(aoDadosRetorno.getIp())
                && getPorta() == aoDadosRetorno.getPorta()) {
            lbRetorno = true;
        }
        return lbRetorno;
    }

    /**
     * Sends the manager a type 10 request carrying the same office fields as identification, once
     * and without retry, and returns the reply as is; the cached address and the flags are not
     * touched.
     */
    public DadosRetorno atualizarDadosEscritorio() {
        DadosRetorno iDadosRetorno;
        DadosRequisicao iDadosRequisicao = new DadosRequisicao();
        iControleLog.log("Inicio atualizarDadosEscritorio");
        iDadosRequisicao.setTipo(10);
        iDadosRequisicao.setCodigoIdentificador(ClasseAcessoPB.getCodigoIdentificador());
        iDadosRequisicao.setNumeroSerie(ClasseAcessoPB.getNumeroSerie());
        iDadosRequisicao.setQuantidade_empresas(ClasseAcessoPB.getQuantidadeEmpresas());
        iDadosRequisicao.setMetodocomunicacao(ClasseAcessoPB.getMetodoComunicacao());
        iDadosRequisicao.setComunicacaop2p(ClasseAcessoPB.isModoP2P());
        iDadosRequisicao.setVersao(ClasseAcessoPB.getVersao());
        if (ClasseAcessoPB.isModoP2P()) {
            iDadosRequisicao.setPorta(ClasseAcessoPB.getPortaExterna());
        }
        iDadosRetorno = SocketUtils.enviarRequisicaoGerenciador(iDadosRequisicao);
        iControleLog.log("Fim atualizarDadosEscritorio : " + iDadosRetorno.getCodigo() + ":" + iDadosRetorno.getMensagem());
        return iDadosRetorno;
    }

    /**
     * Asks the manager to remove the office (type 7). Outside P2P mode, and only if the manager
     * answers 1, a type 5 message also goes to the assigned server through
     * enviarXmlControlesInternos, and its reply replaces the manager's. A JAXB failure while
     * building that XML yields code -1 with the error message.
     */
    public DadosRetorno removerEscritorio() {
        DadosRequisicao iDadosRequisicao = new DadosRequisicao();
        DadosRequisicaoCliente iDadosRequisicaoCliente;
        DadosRetorno iDadosRetorno;
        iDadosRequisicao.setTipo(7);
        iDadosRequisicao.setCodigoIdentificador(ClasseAcessoPB.getCodigoIdentificador());
        iDadosRequisicao.setNumeroSerie(ClasseAcessoPB.getNumeroSerie());
        iDadosRequisicao.setVersao(ClasseAcessoPB.getVersao());
        iDadosRetorno = SocketUtils.enviarRequisicaoGerenciador(iDadosRequisicao);
        if (!ClasseAcessoPB.isModoP2P()) {
            if (iDadosRetorno.getCodigo() == 1) {

                iDadosRequisicaoCliente = new DadosRequisicaoCliente();
                iDadosRequisicaoCliente.setTipo(5);
                iDadosRequisicaoCliente.setCodigoIdentificador(ClasseAcessoPB.getCodigoIdentificador());
                iDadosRequisicaoCliente.setNumeroSerie(ClasseAcessoPB.getNumeroSerie());
                try {
                    iDadosRetorno = enviarXmlControlesInternos(iDadosRequisicaoCliente.toXML());
                } catch (JAXBException ex) {
                    iDadosRetorno = new DadosRetorno(-1, "Erro ao montar objeto de requisição para remover o escritório: " + ex.getMessage());
                }
            }
        }
        return iDadosRetorno;
    }

    /**
     * Waits in 500 ms steps while an internal control message is in flight, so the configuration
     * XML is not sent through enviarXml at the same time, then sends it and returns the server's
     * reply. An exception during the sleep is logged and the loop keeps polling.
     */
    private DadosRetorno reenviarConfiguracaoEmpresas() {
        DadosRetorno iDadosRetorno;
        iControleLog.log("Inicio reenviarConfiguracaoEmpresas...");
        while (ClasseAcessoPB.isAguardarOperacao()) {
            iControleLog.log("aguardando reenviarConfiguracaoEmpresas...");
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
                iControleLog.log("Erro no sleep reenviarConfiguracaoEmpresas...");
            }
        }
        iDadosRetorno = enviarXml(ClasseAcessoPB.getXmlConfiguracaoEmpresas());
        iControleLog.log("Fim reenviarConfiguracaoEmpresas...");
        return iDadosRetorno;
    }

    /**
     * Builds a type 4 message from the office record that ServidorSocket.iControleEscritorios
     * keeps under the current identifier, including its company list, and sends it as an internal
     * control message. With no such record nothing is sent and code -1 is returned.
     */
    public DadosRetorno reenviarConfiguracaoEmpresasP2P() {
        DadosRequisicaoCliente iDadosRequisicaoCliente = new DadosRequisicaoCliente();
        DadosRetorno iDadosRetorno;
        DadosEscritorio iDadosEscritorio = ServidorSocket.iControleEscritorios.getEscritorio(ClasseAcessoPB.getCodigoIdentificador());
        if (iDadosEscritorio != null) {
            iDadosRequisicaoCliente.setTipo(4);
            iDadosRequisicaoCliente.setCodigoIdentificador(iDadosEscritorio.getCodigoIdentificador());
            iDadosRequisicaoCliente.setNumeroSerie(iDadosEscritorio.getNumeroSerie());
            iDadosRequisicaoCliente.setListaEmpresas(iDadosEscritorio.getListaDadosEmpresa());
            try {
                iDadosRetorno = enviarXmlControlesInternos(iDadosRequisicaoCliente.toXML());
            } catch (JAXBException ex) {
                iDadosRetorno = new DadosRetorno(-1, "Erro ao montar objeto de configuração de empresas: " + ex.getMessage());
            }
        } else {
            iDadosRetorno = new DadosRetorno(-1, "Escritório não encontrado no servidor P2P.");
        }
        return iDadosRetorno;
    }

    /**
     * envia a mensagem de alive do escritorio
     */
    public DadosRetorno atualizarAliveEscritorio() {
        // Sends a type 6 keep-alive through enviarXmlControlesInternos, so it waits for any
        // running send; a JAXB failure gives code -1 instead.
        DadosRetorno iDadosRetorno;
        DadosRequisicaoCliente iDadosRequisicao = new DadosRequisicaoCliente();
        iControleLog.log("Inicio atualizarAliveEscritorio");
        iDadosRequisicao.setTipo(6);
        iDadosRequisicao.setCodigoIdentificador(ClasseAcessoPB.getCodigoIdentificador());
        iDadosRequisicao.setNumeroSerie(ClasseAcessoPB.getNumeroSerie());
        try {
            iDadosRetorno = enviarXmlControlesInternos(iDadosRequisicao.toXML());
        } catch (JAXBException ex) {
            iDadosRetorno = new DadosRetorno(-1, "Erro ao montar objeto de requisição para o keep alive: " + ex.getMessage());
        }
        iControleLog.log("Fim atualizarAliveEscritorio");
        return iDadosRetorno;
    }

    /**
     * Marks an internal control message in flight, waits while enviandoDados is true, then sends
     * through enviarXml. The wait counter is raised before each check, so sleeps happen at counts
     * 1 to 59 and the loop breaks at 60, which caps the wait at about 59 seconds. The finally
     * block clears aguardarOperacao on every path, including exceptions, which
     * reenviarConfiguracaoEmpresas and the -6 handling need in order to stop waiting. An exception
     * leaves the default-constructed DadosRetorno as the result.
     */
    private DadosRetorno enviarXmlControlesInternos(String asXml) {
        DadosRetorno lDadosRetorno = new DadosRetorno();
        final int limiteSegundos = 60;
        int segundosAtual = 0;
        try {
            iControleLog.log("Inicio enviarXmlControlesInternos");
            // Set before the wait so configuration resends queued behind this message keep polling
            // until the finally block runs.
            ClasseAcessoPB.setAguardarOperacao(true);
            iControleLog.log("isAguradarOperacao : " + ClasseAcessoPB.isAguardarOperacao());
            while (isEnviandoDados()) {
                iControleLog.log("sleep.");
                try {
                    segundosAtual++;
                    if (segundosAtual < limiteSegundos) {
                        iControleLog.log("enviarXmlControlesInternos -> segundosAtual : " + segundosAtual);
                        Thread.sleep(1000);
                    } else {
                        iControleLog.log("enviarXmlControlesInternos -> atingiu o limite de " + limiteSegundos + " segundos");
                        break;
                    }
                } catch (InterruptedException ex) {
                }
            }
            iControleLog.log("depois sleep.");
            lDadosRetorno = enviarXml(asXml);
            iControleLog.log("Fim enviarXmlControlesInternos " + lDadosRetorno.getCodigo() + " : " + lDadosRetorno.getMensagem());
        } catch (Exception e) {
            iControleLog.log("enviarXmlControlesInternos Exception : " + e.getClass().getName() + " mensagem : " + e.getMessage());
        } finally {
            ClasseAcessoPB.setAguardarOperacao(false);
            iControleLog.log("isAguradarOperacao : " + ClasseAcessoPB.isAguardarOperacao());
        }
        return lDadosRetorno;
    }

    /**
     * baixar a nota
     */
    public DadosRetorno baixarNota() {
        // Requests a note from the assigned server (type 2), identifying the server first when the
        // flag asks for it. enviandoDados is held true for the whole call so internal control
        // messages wait.
        DadosRetorno lDadosRetorno;
        setEnviandoDados(true);
        iControleLog.log("isEnviandoDados => " + isEnviandoDados());
        iControleLog.log("inicio baixarNota");
        if (isAutenticarEnderecoComunicacao()) {
            lDadosRetorno = identificarServidor();
        } else {
            lDadosRetorno = new DadosRetorno(1);
        }
        if (lDadosRetorno.getCodigo() == 1) {
            DadosRequisicaoCliente lDadosRequisicao = new DadosRequisicaoCliente();
            lDadosRequisicao.setTipo(2);
            lDadosRequisicao.setCodigoIdentificador(ClasseAcessoPB.getCodigoIdentificador());
            lDadosRequisicao.setNumeroSerie(ClasseAcessoPB.getNumeroSerie());
            lDadosRetorno = SocketUtils.enviarRequisicao(lDadosRequisicao, getIp(), getPorta());
            // On -3 from the cached address the method re-arms identification and calls itself;
            // each level raises the counter, so calls seeing 0 to 4 retry and the sixth call,
            // seeing 5, stops, giving at most 6 attempts. On -6 (configuration not found) it
            // resends the company configuration, waits for internal messages to finish and, if the
            // resend returned 1, calls itself again. Other codes are returned directly.
            switch (lDadosRetorno.getCodigo()) {
                case -3:
                    if (!isAutenticarEnderecoComunicacao()) {
                        iControleLog.log("inicio tentativas buscarNota");
                        if (getTentativasComunicacao() < 5) {
                            setTentativasComunicacao(getTentativasComunicacao() + 1);
                            setAutenticarEnderecoComunicacao(true);
                            lDadosRetorno = baixarNota();
                            iControleLog.log("retorno tentativa : " + lDadosRetorno.getCodigo() + " : " + lDadosRetorno.getMensagem());
                        } else {
                            iControleLog.log("Passou de 10 tentativas sem sucesso buscarNota");
                        }
                    }
                    break;
                case -6:
                    iControleLog.log("baixarNota " + "RETORNO_CONFIGURACAO_NAO_ENCONTRADA" + ": " + lDadosRequisicao.getCodigoIdentificador());
                    setEnviandoDados(false);
                    // Cleared first so an internal control message waiting on this flag can run;
                    // reenviarConfiguracaoEmpresas then waits for that message to finish before
                    // sending.
                    lDadosRetorno = reenviarConfiguracaoEmpresas();
                    if (lDadosRetorno.getCodigo() == 1) {
                        // After the resend, waits in 500 ms steps until no internal control
                        // message is in flight before repeating the download.
                        while (ClasseAcessoPB.isAguardarOperacao()) {
                            try {
                                iControleLog.log("aguardando segunda chamada BuscarNota...");
                                Thread.sleep(500);
                            } catch (Exception ex) {
                            }
                        }
                        lDadosRetorno = baixarNota();
                    }
                    break;
            }
        }
        // Reset on every exit, inner recursive calls included, so the next independent send starts
        // counting from 0 and the send flag is released.
        setTentativasComunicacao(0);
        setEnviandoDados(false);
        iControleLog.log("isEnviandoDados => " + isEnviandoDados());
        iControleLog.log("depois baixarNota " + lDadosRetorno.getCodigo() + " : " + lDadosRetorno.getMensagem());
        return lDadosRetorno;
    }

    /**
     * Sends a ready-made XML to the assigned server with the same identify-first, retry-on-minus-3
     * recursion as baixarNota, up to 5 retries. There is no -6 handling here, so that code comes
     * back to the caller; reenviarConfiguracaoEmpresas and enviarXmlControlesInternos both send
     * through this method.
     */
    public DadosRetorno enviarXml(String asXml) {
        DadosRetorno lDadosRetorno;
        setEnviandoDados(true);
        iControleLog.log("isEnviandoDados => " + isEnviandoDados());
        iControleLog.log("antes enviarXml");
        if (isAutenticarEnderecoComunicacao()) {
            lDadosRetorno = identificarServidor();
        } else {
            lDadosRetorno = new DadosRetorno(1);
        }
        if (lDadosRetorno.getCodigo() == 1) {
            // Sent to the ip and porta cached by identificarServidor.
            lDadosRetorno = SocketUtils.enviarRequisicaoServidor(asXml, getIp(), getPorta());
            if (lDadosRetorno.getCodigo() == -3) {
                if (!isAutenticarEnderecoComunicacao()) {
                    iControleLog.log("inicio tentativas enviarXml " + asXml);
                    if (getTentativasComunicacao() < 5) {
                        setTentativasComunicacao(getTentativasComunicacao() + 1);
                        setAutenticarEnderecoComunicacao(true);
                        lDadosRetorno = enviarXml(asXml);
                        iControleLog.log("retorno tentativa : " + lDadosRetorno.getCodigo() + " : " + lDadosRetorno.getMensagem());
                    } else {
                        iControleLog.log("Passou de 10 tentativas sem sucesso. enviarXml " + asXml);
                    }
                }
            }
        }
        setTentativasComunicacao(0);
        setEnviandoDados(false);
        iControleLog.log("isEnviandoDados => " + isEnviandoDados());
        iControleLog.log("depois enviarXml");
        return lDadosRetorno;
    }

    /**
     * Tells the assigned server (type 7) that the note with the given key was downloaded,
     * following the same -3 retry and -6 configuration-resend steps as baixarNota; each retry
     * passes the same key.
     */
    public DadosRetorno marcarNotaBaixada(String asChaveNota) {
        DadosRequisicaoCliente lDadosRequisicao;
        DadosRetorno lDadosRetorno;
        setEnviandoDados(true);
        iControleLog.log("isEnviandoDados => " + isEnviandoDados());
        iControleLog.log("inicio marcarNotaBaixada");
        if (isAutenticarEnderecoComunicacao()) {
            lDadosRetorno = identificarServidor();
        } else {
            lDadosRetorno = new DadosRetorno(1);
        }
        if (lDadosRetorno.getCodigo() == 1) {
            lDadosRequisicao = new DadosRequisicaoCliente();
            lDadosRequisicao.setTipo(7);
            lDadosRequisicao.setCodigoIdentificador(ClasseAcessoPB.getCodigoIdentificador());
            lDadosRequisicao.setNumeroSerie(ClasseAcessoPB.getNumeroSerie());
            lDadosRequisicao.setChaveNota(asChaveNota);
            lDadosRetorno = SocketUtils.enviarRequisicao(lDadosRequisicao, getIp(), getPorta());
            switch (lDadosRetorno.getCodigo()) {
                case -3:
                    if (!isAutenticarEnderecoComunicacao()) {
                        iControleLog.log("inicio tentativas marcarNotaBaixada " + asChaveNota);
                        if (getTentativasComunicacao() < 5) {
                            setTentativasComunicacao(getTentativasComunicacao() + 1);
                            setAutenticarEnderecoComunicacao(true);
                            lDadosRetorno = marcarNotaBaixada(asChaveNota);
                            iControleLog.log("retorno tentativa : " + lDadosRetorno.getCodigo() + " : " + lDadosRetorno.getMensagem());
                        } else {
                            iControleLog.log("Passou de 10 tentativas sem sucesso. marcarNotaBaixada " + asChaveNota);
                        }
                    }
                    break;
                case -6:
                    iControleLog.log("marcarNotaBaixada " + "RETORNO_CONFIGURACAO_NAO_ENCONTRADA" + ": " + lDadosRequisicao.getCodigoIdentificador());
                    // Cleared before the resend for the same reason as in baixarNota, so a waiting
                    // internal control message can run first.
                    setEnviandoDados(false);
                    lDadosRetorno = reenviarConfiguracaoEmpresas();
                    if (lDadosRetorno.getCodigo() == 1) {
                        while (ClasseAcessoPB.isAguardarOperacao()) {
                            try {
                                iControleLog.log("aguardando segunda chamada BuscarNota...");
                                Thread.sleep(500);
                            } catch (Exception ex) {
                            }
                        }
                        lDadosRetorno = marcarNotaBaixada(asChaveNota);
                    }
                    break;
            }

        }
        setTentativasComunicacao(0);
        setEnviandoDados(false);
        iControleLog.log("isEnviandoDados => " + isEnviandoDados());
        iControleLog.log("depois marcarNotaBaixada");
        return lDadosRetorno;
    }

    /**
     * utilizado para verificar se necessita bloquear o cliente ou desbloquear o cliente
     */
    public DadosRetorno verificaSituacaoEscritorio() {
        // Asks the manager (type 11) for the office's status and updates ClasseAcessoPB's
        // restricted-client flag: -7 sets it, 1 clears it, and any other code leaves it unchanged.
        // The reply's code and message are logged, with separate messages for a null reply or a
        // null message.
        DadosRetorno iDadosRetorno;
        DadosRequisicao iDadosRequisicao = new DadosRequisicao();
        iControleLog.log("Inicio ComunicacaoEscritorio->verificaSituacaoEscritorio");
        iDadosRequisicao.setTipo(11);
        iDadosRequisicao.setCodigoIdentificador(ClasseAcessoPB.getCodigoIdentificador());
        iDadosRequisicao.setNumeroSerie(ClasseAcessoPB.getNumeroSerie());
        iDadosRequisicao.setVersao(ClasseAcessoPB.getVersao());
        iDadosRetorno = SocketUtils.enviarRequisicaoGerenciador(iDadosRequisicao);
        if (iDadosRetorno == null) {
            iControleLog.log("ComunicacaoEscritorio->verificaSituacaoEscritorio dadosRetorno NULO!");
        } else {
            iControleLog.log("ComunicacaoEscritorio->verificaSituacaoEscritorio dadosRetorno.getCodigo(): " + iDadosRetorno.getCodigo());
            if (iDadosRetorno.getMensagem() == null) {
                iControleLog.log("ComunicacaoEscritorio->verificaSituacaoEscritorio dadosRetorno.getMensagem() NULO!");
            } else {
                iControleLog.log("ComunicacaoEscritorio->verificaSituacaoEscritorio dadosRetorno.getMensagem(): " + iDadosRetorno.getMensagem());
            }
        }
        switch (iDadosRetorno.getCodigo()) {
            case -7:
                ClasseAcessoPB.setClienteRestrito(true);
                break;
            case 1:
                ClasseAcessoPB.setClienteRestrito(false);
                break;
        }
        iControleLog.log("Fim ComunicacaoEscritorio->verificaSituacaoEscritorio");
        return iDadosRetorno;
    }

    /**
     * Sends a type 12 status request to the manager with the office's identifier, serial number
     * and version, then only logs and returns the reply; no state in this class or in
     * ClasseAcessoPB changes.
     */
    public DadosRetorno verificarSituacaoBoxE() {
        DadosRetorno iDadosRetorno;
        DadosRequisicao iDadosRequisicao = new DadosRequisicao();
        iControleLog.log("Inicio ComunicacaoEscritorio->verificarSituacaoBoxE");
        iDadosRequisicao.setTipo(12);
        iDadosRequisicao.setCodigoIdentificador(ClasseAcessoPB.getCodigoIdentificador());
        iDadosRequisicao.setVersao(ClasseAcessoPB.getVersao());
        iDadosRequisicao.setNumeroSerie(ClasseAcessoPB.getNumeroSerie());
        iDadosRetorno = SocketUtils.enviarRequisicaoGerenciador(iDadosRequisicao);
        if (iDadosRetorno == null) {
            iControleLog.log("ComunicacaoEscritorio->verificarSituacaoBoxE dadosRetorno NULO!");
        } else {
            iControleLog.log("ComunicacaoEscritorio->verificarSituacaoBoxE dadosRetorno.getCodigo(): " + iDadosRetorno.getCodigo());
            if (iDadosRetorno.getMensagem() == null) {
                iControleLog.log("ComunicacaoEscritorio->verificarSituacaoBoxE dadosRetorno.getMensagem() NULO!");
            } else {
                iControleLog.log("ComunicacaoEscritorio->verificarSituacaoBoxE dadosRetorno.getMensagem(): " + iDadosRetorno.getMensagem());
            }
        }

        iControleLog.log("Fim ComunicacaoEscritorio->verificarSituacaoBoxE");
        return iDadosRetorno;
    }

}
