package clientesocket;

import comum.ControleLog;
import comum.ControleNumeroSerie;
import comum.Enderecos;
import comum.JAXBUtils;

import comunicacao.ControleProxy;
import comunicacao.InternetUtils;
import comunicacao.SocketUtils;

import dados.DadosEmpresa;
import dados.DadosRequisicao;
import dados.DadosRequisicaoCliente;
import dados.DadosRetorno;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBException;

public class AcessoPBCliente {

    private static final int TEMPO_SLEEP_CONEXAO = 15000;
    private static final int TEMPO_THREAD_ALIVE = 3600;
    private static long codigoIdentificador;
    private static String versao;
    private static boolean clienteRestrito = false;
    private static boolean comunicarServidorSecundario = true;
    private static String ip;
    private static int porta;
    private static boolean autenticarEnderecoComunicacao = true;
    private boolean servidorP2P = false;
    private boolean solicitouTesteComunicao = false;
    private int tentativasComunicacao;
    private static String arquivoBaixado;
    private final ThreadAlive threadAlive = new ThreadAlive();
    private final InternetUtils internetUtils = new InternetUtils();
    ControleLog iControleLog = new ControleLog();

    public static long getCodigoIdentificador() {
        return codigoIdentificador;
    }

    public static void setCodigoIdentificador(long codigoIdentificador) {
        AcessoPBCliente.codigoIdentificador = codigoIdentificador;
    }

    public static String getVersao() {
        return versao;
    }

    public static void setVersao(String asVersao) {
        versao = asVersao;
    }

    private String getIp() {
        return ip;
    }

    private void setIp(String ip) {
        AcessoPBCliente.ip = ip;
    }

    private int getPorta() {
        return porta;
    }

    private void setPorta(int porta) {
        AcessoPBCliente.porta = porta;
    }

    public static boolean isAutenticarEnderecoComunicacao() {
        return autenticarEnderecoComunicacao;
    }

    public static void setAutenticarEnderecoComunicacao(boolean autenticarEnderecoComunicacao) {
        AcessoPBCliente.autenticarEnderecoComunicacao = autenticarEnderecoComunicacao;
    }

    private boolean isServidorP2P() {
        return servidorP2P;
    }

    private void setServidorP2P(boolean servidorP2P) {
        this.servidorP2P = servidorP2P;
    }

    private int getTentativasComunicacao() {
        return tentativasComunicacao;
    }

    private void setTentativasComunicacao(int tentativasComunicacao) {
        this.tentativasComunicacao = tentativasComunicacao;
    }

    public boolean isSolicitouTesteComunicao() {
        return solicitouTesteComunicao;
    }

    public void setSolicitouTesteComunicao(boolean solicitouTesteComunicao) {
        this.solicitouTesteComunicao = solicitouTesteComunicao;
    }

    public static boolean isClienteRestrito() {
        return clienteRestrito;
    }

    public static void setClienteRestrito(boolean clienteRestrito) {
        AcessoPBCliente.clienteRestrito = clienteRestrito;
    }

    public void setUsaProxy(boolean usaProxy) {
        ControleProxy.setUsaProxy(usaProxy);
    }

    public void setDadosProxy(String endereco, int porta, String usuario, String senha) {
        ControleProxy.setEndereco(endereco);
        ControleProxy.setPorta(porta);
        ControleProxy.setUsuario(usuario);
        ControleProxy.setSenha(senha);
    }

    public static String getArquivoBaixado() {
        return arquivoBaixado;
    }

    public static void setArquivoBaixado(String arquivoBaixado) {
        AcessoPBCliente.arquivoBaixado = arquivoBaixado;
    }

    public static boolean isComunicarServidorSecundario() {
        return comunicarServidorSecundario;
    }

    public static void setComunicarServidorSecundario(boolean comunicarServidorSecundario) {
        AcessoPBCliente.comunicarServidorSecundario = comunicarServidorSecundario;
    }

    private DadosRetorno solicitaTesteComunicacaoP2P() {
        DadosRetorno dadosRetorno;
        if (!isSolicitouTesteComunicao()) {
            DadosRequisicao dadosRequisicao = new DadosRequisicao();
            dadosRequisicao.setTipo(2);
            dadosRequisicao.setCodigoIdentificador(AcessoPBCliente.getCodigoIdentificador());
            dadosRequisicao.setVersao(AcessoPBCliente.getVersao());
            dadosRetorno = SocketUtils.enviarRequisicaoGerenciador(dadosRequisicao);
            setSolicitouTesteComunicao(true);
        } else {
            dadosRetorno = new DadosRetorno(1);
        }
        dadosRetorno = verificaRetornoVersaoNaoSuportada(dadosRetorno);
        return dadosRetorno;
    }

    private boolean verificaDadosServidorIgual(DadosRetorno dadosRetorno) {
        boolean lbRetorno = false;
        if ((this.getIp() != null) && (this.getIp().equalsIgnoreCase(dadosRetorno.getIp())) && (getPorta() == dadosRetorno.getPorta())) {
            lbRetorno = true;
        }
        return lbRetorno;
    }

    /**
     * Método para realizar uma pausa.
     */
    private void sleepConexao() {
        try {
            iControleLog.log("Aguardando 15 segundos.");
            // aguarda um tempo e tenta novamente...
            Thread.sleep(TEMPO_SLEEP_CONEXAO);
        } catch (InterruptedException ex) {
            iControleLog.log("Erro na sleepConexao da Thread: " + ex.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Método para descobrir o endereço do servidor para a comunicação e com um
     * Id informado.
     *
     * @return Retorna o objeto do tipo DadosRetorno, onde pode conter o status
     * da operação, e em caso de sucesso mais os dados da comunicação (ip e
     * porta).
     */
    public DadosRetorno identificarServidor() {
        return identificarServidor(false);
    }

    /**
     * Método para descobrir o endereço do servidor para a comunicação e com um
     * Id informado.
     *
     * @param abConverterRetornoSucesso Boolean para validar se converte o
     * retorno de sucesso.
     * @return Retorna o objeto do tipo DadosRetorno, onde pode conter o status
     * da operação, e em caso de sucesso mais os dados da comunicação (ip e
     * porta).
     */
    public DadosRetorno identificarServidor(boolean abConverterRetornoSucesso) {
        DadosRequisicao dadosRequisicao;
        DadosRetorno dadosRetorno;
        int numeroTentativasConexao = 0;
        iControleLog.log("Inicio identificando servidor");
        if (AcessoPBCliente.isAutenticarEnderecoComunicacao()) {
            dadosRequisicao = new DadosRequisicao();
            dadosRequisicao.setTipo(1);
            dadosRequisicao.setCodigoIdentificador(AcessoPBCliente.getCodigoIdentificador());
            dadosRequisicao.setVersao(AcessoPBCliente.getVersao());
            dadosRetorno = Enderecos.definirAmbienteCliente(isComunicarServidorSecundario(), dadosRequisicao);
            if (dadosRetorno.getCodigo() == -3) {
                while (numeroTentativasConexao < 5) {
                    iControleLog.log(ControleLog.ERRO, "Erro na requisição ao Gerenciador");
                    sleepConexao();
                    numeroTentativasConexao++;
                    iControleLog.log("inicio tentativas identificarServidor: " + numeroTentativasConexao);
                    dadosRetorno = SocketUtils.enviarRequisicaoGerenciador(dadosRequisicao);
                    if (dadosRetorno.getCodigo() != -3) {
                        iControleLog.log("Sucesso na requisição ao Gerenciador: " + numeroTentativasConexao);
                        break;
                    }
                }
            }
            switch (dadosRetorno.getCodigo()) {
                case -9: {
                    dadosRetorno = verificaRetornoVersaoNaoSuportada(dadosRetorno);
                    break;
                }
                case -8: {
                    setAutenticarEnderecoComunicacao(true);
                    Enderecos.setAmbienteDefinido(false);
                    break;
                }
                case 1:
                case 7:
                case 8: {
                    if (verificaDadosServidorIgual(dadosRetorno)) {
                        if (dadosRetorno.isServidorp2p()) {
                            solicitaTesteComunicacaoP2P();
                        }
                        iControleLog.log("Servidor igual");
                        // aguarda um tempo e tenta novamente...
                        sleepConexao();
                    }
                    setIp(dadosRetorno.getIp());
                    setPorta(dadosRetorno.getPorta());
                    setAutenticarEnderecoComunicacao(false);
                    setServidorP2P(dadosRetorno.isServidorp2p());
                    if (abConverterRetornoSucesso) {
                        dadosRetorno.setCodigo(1);
                    }
                    break;
                }
            }
        } else {
            dadosRetorno = new DadosRetorno(1);
        }
        iControleLog.log("Fim identificando servidor");
        return dadosRetorno;
    }

    /**
     * Método para enviar ao servidor o XML em Base64 e obter o retorno num
     * objeto do tipo DadosRetorno.
     *
     * @param asXml XML a ser enviado.
     * @return Retorna o objeto do tipo DadosRetorno, com o status da operação.
     */
    public DadosRetorno enviarXml(String asXml) {
        DadosRetorno lDadosRetorno;
        iControleLog.setCodigoIdentificador(AcessoPBCliente.getCodigoIdentificador());
        iControleLog.log("Inicio envio : " + asXml);
        if (!AcessoPBCliente.isClienteRestrito()) {
            lDadosRetorno = this.identificarServidor(true);
            if (lDadosRetorno.getCodigo() == 1) {
                lDadosRetorno = SocketUtils.enviarRequisicaoServidor(asXml, this.getIp(), this.getPorta());
                if (lDadosRetorno.getCodigo() == -3) {
                    iControleLog.log("inicio tentativas: " + getTentativasComunicacao());
                    if (getTentativasComunicacao() < 5) {
                        setTentativasComunicacao(getTentativasComunicacao() + 1);
                        setAutenticarEnderecoComunicacao(true);
                        Enderecos.setAmbienteDefinido(false);
                        lDadosRetorno = enviarXml(asXml);
                        iControleLog.log("retorno tentativa : " + lDadosRetorno.getCodigo() + " : " + lDadosRetorno.getMensagem());
                    } else {
                        iControleLog.log("Passou de 10 tentativas sem sucesso." + asXml);
                    }
                }
                setTentativasComunicacao(0);
                setSolicitouTesteComunicao(false);
            }
            lDadosRetorno = verificaRetornoVersaoNaoSuportada(lDadosRetorno);
            iControleLog.log("Fim envio : " + asXml);
            iControleLog.log("Retorno : " + lDadosRetorno.getCodigo() + " : " + lDadosRetorno.getMensagem());
        } else {
            lDadosRetorno = new DadosRetorno(-7, "Cliente cancelado.");
        }
        return lDadosRetorno;
    }

    /**
     * Método para consultar empresa baseado no CNPJ
     *
     * @param cnpj
     * @return Retorna objeto do tipo DadosRetorno, com o código ou em caso de
     * sucesso, se houver dados, o XML em Base64.
     */
    public DadosRetorno consultarEmpresa(String cnpj) {
        DadosRequisicaoCliente dadosRequisicaoCliente = new DadosRequisicaoCliente();
        dadosRequisicaoCliente.setTipo(8);
        dadosRequisicaoCliente.setCodigoIdentificador(codigoIdentificador);
        dadosRequisicaoCliente.setCnpj(cnpj);
        DadosRetorno dadosRetorno;
        try {
            dadosRetorno = enviarXml(dadosRequisicaoCliente.toXML());
        } catch (JAXBException ex) {
            dadosRetorno = new DadosRetorno(-1, "Problema ao transformar o objeto de requisição em XML.");
        }
        return dadosRetorno;
    }

    /**
     * Método para converter o retorno XML da classeDadosEmpresa no objeto
     * <b>DadosEmpresa</b>.
     *
     * @param dadosRetorno
     * @return Retorna objeto do tipo DadosEmpresa.
     */
    public DadosEmpresa converterRetorno(DadosRetorno dadosRetorno) {
        DadosEmpresa dadosEmpresa;
        try {
            dadosEmpresa = JAXBUtils.xmlToDadosEmpresa(dadosRetorno.getMensagem());
        } catch (JAXBException ex) {
            dadosEmpresa = null;
        }
        return dadosEmpresa;
    }

    /**
     * Método para definir um endereço primário para consultar o servidor para
     * comunicação. Pode ser um IP ou um domínio.
     *
     * @param host
     */
    public void setHostGerenciadorPrincipal(String host) {
        Enderecos.setHostGerenciadorPrincipal(host);
    }

    /**
     * Método para obter o endereço primário para consultar o servidor para
     * comunicação. Pode ser um IP ou um domínio.
     *
     * @return Retorna o Host atual do manager.
     */
    public String getHostGerenciadorPrincipal() {
        return Enderecos.getHostGerenciadorPrincipal();
    }

    /**
     * Método para definir um endereço secundário para consultar o servidor para
     * comunicação. Pode ser um IP ou um domínio.
     *
     * @param host
     */
    public void setHostGerenciadorSecundario(String host) {
        Enderecos.setHostGerenciadorSecundario(host);
    }

    /**
     * Método para obter o endereço secundário para consultar o servidor para
     * comunicação. Pode ser um IP ou um domínio.
     *
     * @return Retorna o Host atual do manager.
     */
    public String getHostGerenciadorSecundario() {
        return Enderecos.getHostGerenciadorSecundario();
    }

    /**
     * Método para definir a porta do endereço primário para consultar o
     * servidor.
     *
     * @param porta
     */
    public void setPortaGerenciadorPrincipal(int porta) {
        Enderecos.setPortaGerenciadorPrincipal(porta);
    }

    /**
     * Método para obter a porta do endereço primário para consultar o servidor.
     *
     * @return Retorna a porta atual do manager.
     */
    public int getPortaGerenciadorPrincipal() {
        return Enderecos.getPortaGerenciadorPrincipal();
    }

    /**
     * Método para definir a porta do endereço secundário para consultar o
     * servidor.
     *
     * @param porta
     */
    public void setPortaGerenciadorSecundario(int porta) {
        Enderecos.setPortaGerenciadorSecundario(porta);
    }

    /**
     * Método para obter a porta do endereço secundário para consultar o
     * servidor.
     *
     * @return Retorna a porta atual do manager.
     */
    public int getPortaGerenciadorSecundario() {
        return Enderecos.getPortaGerenciadorSecundario();
    }

    /**
     * Método para definir o endereço para verificar se tem atualização.
     *
     * @param link Endereço do servidor de atualização.
     */
    public void setLinkAtualizacao(String link) {
        Enderecos.setLinkAtualizacao(link);
    }

    /**
     * Método para obter o endereço para verificar se tem atualização.
     *
     * @return Retorna o Host atual do link de atualização.
     */
    public String getLinkAtualizacao() {
        return Enderecos.getLinkAtualizacao();
    }

    /**
     * Método para iniciar a ThreadAlive.
     *
     * @return Retorna o objeto do tipo DadosRetorno, com o status da operação.
     */
    public DadosRetorno iniciarThreadAlive() {
        DadosRetorno dadosRetorno;
        try {
            this.threadAlive.setTempoSleep(TEMPO_THREAD_ALIVE);
            Thread t = new Thread(this.threadAlive);
            t.setName("Thread-Alive-Cliente");
            t.start();
            dadosRetorno = new DadosRetorno(1);
        } catch (Exception ex) {
            dadosRetorno = new DadosRetorno(-1, "Erro ao iniciar a ThreadAlive: " + ex.getMessage());
        }
        return dadosRetorno;
    }

    /**
     * Método para interromper a execução da Thread.
     */
    public void interromperThreadAlive() {
        this.threadAlive.setPararThread(true);
        this.threadAlive.aguardarThreadFinalizada();
    }

    /**
     * Método para preparar a nota de envio para o servidor.
     *
     * @param asNota - Conteudo da nota.
     * @return Nota preparada.
     */
    public String prepararNotaEnvio(String asNota) {
        String lsConteudoAjustado = "";
        try {
            // Compacta com GZIP e codifica em Base64
            ByteArrayOutputStream baostream = new ByteArrayOutputStream();
            OutputStream outStream = new GZIPOutputStream(baostream);
            outStream.write(asNota.getBytes("UTF-8"));
            outStream.close();
            byte[] compressedBytes = baostream.toByteArray();
            lsConteudoAjustado = DatatypeConverter.printBase64Binary(compressedBytes);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, "Erro : " + ex.getMessage());
        }
        return lsConteudoAjustado;
    }

    /**
     * Método para verificar a situação do escritório.
     *
     * @return Retorna o objeto do tipo DadosRetorno, onde pode conter o status
     * da operação, e em caso de sucesso a situação do escritório no objeto de
     * retorno.
     */
    public DadosRetorno verificarSituacaoEscritorio() {
        DadosRetorno dadosRetorno;
        iControleLog.log("Inicio AcessoPBCliente->verificarSituacaoEscritorio.");
        dadosRetorno = this.identificarServidor(true);
        if (dadosRetorno.getCodigo() == 1) {
            if (this.threadAlive.isThreadExecutando()) {
                this.threadAlive.setAguardarOperacaoSincrona(true);
                this.threadAlive.aguardarThreadPausada();
                dadosRetorno = this.threadAlive.verificarCancelamento();
                this.threadAlive.setAguardarOperacaoSincrona(false);
            } else {
                dadosRetorno = this.threadAlive.verificarCancelamento();
            }
        }
        if (dadosRetorno == null) {
            iControleLog.log("AcessoPBCliente->verificarSituacaoEscritorio dadosRetorno NULO!");
        } else {
            iControleLog.log("AcessoPBCliente->verificarSituacaoEscritorio dadosRetorno.getCodigo(): " + dadosRetorno.getCodigo());
            if (dadosRetorno.getMensagem() == null) {
                iControleLog.log("AcessoPBCliente->verificarSituacaoEscritorio dadosRetorno.getMensagem() NULO!");
            } else {
                iControleLog.log("AcessoPBCliente->verificarSituacaoEscritorio dadosRetorno.getMensagem(): " + dadosRetorno.getMensagem());
            }
        }
        iControleLog.log("Fim AcessoPBCliente->verificarSituacaoEscritorio");
        return dadosRetorno;
    }

    /**
     * Método para verificar a situação do Box-e associado ao escritório.
     *
     * @return Retorna o objeto do tipo DadosRetorno, com o status da operação.
     */
    public DadosRetorno verificarSituacaoBoxE() {
        DadosRequisicao dadosRequisicao = new DadosRequisicao();
        DadosRetorno dadosRetorno = this.identificarServidor(true);
        if (dadosRetorno.getCodigo() == 1) {
            dadosRequisicao.setTipo(14);
            dadosRequisicao.setCodigoIdentificador(AcessoPBCliente.getCodigoIdentificador());
            dadosRequisicao.setVersao(AcessoPBCliente.getVersao());
            dadosRetorno = SocketUtils.enviarRequisicaoGerenciador(dadosRequisicao);
            dadosRetorno = verificaRetornoVersaoNaoSuportada(dadosRetorno);
        }
        return dadosRetorno;
    }

    /**
     * Método para validar o Identificador.
     *
     * @param asIdentificador Identificador
     * @return Boolean, identificando se é valido ou não.
     */
    public boolean validarIdentificador(String asIdentificador) {
        ControleNumeroSerie controleNumeroSerie = new ControleNumeroSerie();
        boolean lbIdentificadorValido = controleNumeroSerie.ValidarIdentificador(asIdentificador);
        return lbIdentificadorValido;
    }

    /**
     * Método para verificar se a versão do sistema não é suportada, fazendo o
     * download da nova versão.
     *
     * @param aDadosRetorno Objeto do momento da chamada do Gerenciador.
     * @return Retorna o objeto do tipo DadosRetorno.
     */
    public DadosRetorno verificaRetornoVersaoNaoSuportada(DadosRetorno aDadosRetorno) {
        DadosRetorno dadosRetorno = null;
        if (aDadosRetorno.getCodigo() == -9) {
            if (downloadNovaVersao(aDadosRetorno.getMensagem()).getCodigo() == 1) {
                dadosRetorno = new DadosRetorno(6, AcessoPBCliente.getArquivoBaixado());
            }
        }
        if (dadosRetorno == null) {
            dadosRetorno = aDadosRetorno;
        }
        return dadosRetorno;
    }

    /**
     * Método para fazer o download da nova versão, através do SGD.
     *
     * @param asVersao Versão informada na requisição ao SGD.
     * @return Retorna o objeto do tipo DadosRetorno.
     */
    public DadosRetorno downloadNovaVersao(String asVersao) {
        iControleLog.log("Iniciando downloadNovaVersao...");
        DadosRetorno dadosRetorno;
        String lsLinkSGD = Enderecos.getLinkAtualizacao() + Enderecos.PARAMETROS_ATUALIZACAO_CLIENTE + asVersao;
        dadosRetorno = internetUtils.enviaRequisicao(lsLinkSGD);
        if (dadosRetorno.getCodigo() == 1) {
            String lsRetornoSGD = dadosRetorno.getMensagem();
            dadosRetorno = validaRetornoSGD(lsRetornoSGD);
            if (dadosRetorno.getCodigo() == 1) {
                String lsLinkDownload = dadosRetorno.getMensagem();
                dadosRetorno = internetUtils.realizarDownload(lsLinkDownload);
                if (dadosRetorno.getCodigo() == 1) {
                    setArquivoBaixado(dadosRetorno.getMensagem());
                    iControleLog.log("Arquivo baixado: " + dadosRetorno.getMensagem());
                } else {
                    iControleLog.log(ControleLog.ERRO, "Erro ao realizar download:" + dadosRetorno.getMensagem());
                }
            }
        } else {
            iControleLog.log(ControleLog.ERRO, "Erro ao enviar requisição para o SGD:" + dadosRetorno.getMensagem());
        }
        iControleLog.log("Fim downloadNovaVersao...");
        return dadosRetorno;
    }

    /**
     * Método para validar o retorno do SGD
     *
     * @param asRetornoSGD String com o retorno do serviço SGD
     * @return Retorna o objeto do tipo DadosRetorno.
     */
    private DadosRetorno validaRetornoSGD(String asRetornoSGD) {
        String lsMensagemErro = "";
        DadosRetorno dadosRetorno = null;
        if (asRetornoSGD != null) {
            int liPosPipe = asRetornoSGD.indexOf("|");
            if (liPosPipe > 0) {
                String lsLinkDownload = asRetornoSGD.substring(liPosPipe + 1, asRetornoSGD.length());
                if ((lsLinkDownload != null) && (!lsLinkDownload.trim().equals(""))) {
                    dadosRetorno = new DadosRetorno(1, lsLinkDownload);
                } else {
                    lsMensagemErro = "Link de download inválido.";
                }
            } else {
                lsMensagemErro = "Retorno do SGD inválido.";
            }
        } else {
            lsMensagemErro = "Retorno do SGD nulo.";
        }
        if (dadosRetorno == null) {
            dadosRetorno = new DadosRetorno(-1, lsMensagemErro);
            iControleLog.log(ControleLog.ERRO, lsMensagemErro);
        }
        return dadosRetorno;
    }
}
