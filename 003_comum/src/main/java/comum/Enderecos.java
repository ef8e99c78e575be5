/*
 * Holds the manager addresses and chooses which one the program talks to. The static pair
 * ipGerenciador and portaGerenciador is the current target, read by SocketUtils for every manager
 * request, and starts as the primary address. definirAmbiente asks the chosen manager for its
 * server list, contacts each server and optionally sends an extra request to the manager. On
 * success it marks the environment as defined, so later calls return at once. If the primary check
 * fails, it can repeat the whole sequence once against the secondary address.
 */
package comum;

import comunicacao.SocketUtils;

import dados.DadosRequisicao;
import dados.DadosRequisicaoCliente;
import dados.DadosRetorno;

public class Enderecos {

    private static String hostGerenciadorSecundario = "gerenciador-b.example";
    private static int portaGerenciadorSecundario = 4000;
    
    private static String hostGerenciadorPrincipal = "gerenciador-a.example";
    private static int portaGerenciadorPrincipal = 80;
    
    private static String ipGerenciador = hostGerenciadorPrincipal;
    private static int portaGerenciador = portaGerenciadorPrincipal;
    
    public static String linkAtualizacao = "http://www.atualizacao.example";
    
    public static final String PARAMETROS_ATUALIZACAO_CLIENTE = "/linkAtualizacao.jsp?tipo=3&sistemaVersao=0&versao=";
    public static final String PARAMETROS_ATUALIZACAO_ESCRITORIO = "/linkAtualizacao.jsp?tipo=1&sistemaVersao=1&versao=";
    
    /**
     * Once true, definirAmbiente skips all communication and returns code 1, so setting it back to
     * false is the only way to run the checks again.
     */
    private static boolean ambienteDefinido;
    
    /**
     * Never given an identifier, so its lines carry the "Sem código identificador" label.
     */
    static ControleLog iControlelog = new ControleLog();

    public Enderecos() {
    }

    public static String getHostGerenciadorPrincipal() {
        return hostGerenciadorPrincipal;
    }

    public static void setHostGerenciadorPrincipal(String hostGerenciadorPrincipal) {
        Enderecos.hostGerenciadorPrincipal = hostGerenciadorPrincipal;
    }

    public static int getPortaGerenciadorPrincipal() {
        return portaGerenciadorPrincipal;
    }

    public static void setPortaGerenciadorPrincipal(int portaGerenciadorPrincipal) {
        Enderecos.portaGerenciadorPrincipal = portaGerenciadorPrincipal;
    }

    public static String getHostGerenciadorSecundario() {
        return hostGerenciadorSecundario;
    }

    public static void setHostGerenciadorSecundario(String hostGerenciadorSecundario) {
        Enderecos.hostGerenciadorSecundario = hostGerenciadorSecundario;
    }

    public static int getPortaGerenciadorSecundario() {
        return portaGerenciadorSecundario;
    }

    public static void setPortaGerenciadorSecundario(int portaGerenciadorSecundario) {
        Enderecos.portaGerenciadorSecundario = portaGerenciadorSecundario;
    }

    public static String getIpGerenciador() {
        return ipGerenciador;
    }

    /**
     * Changes the target of every later manager request made through SocketUtils, not only those
     * of definirAmbiente.
     */
    public static void setIpGerenciador(String IP) {
        ipGerenciador = IP;
    }

    public static void setPortaGerenciador(int PORTA) {
        portaGerenciador = PORTA;
    }

    public static int getPortaGerenciador() {
        return portaGerenciador;
    }
    
    public static String getLinkAtualizacao() {
        return linkAtualizacao;
    }

    public static void setLinkAtualizacao(String linkAtualizacaoBuscaNFE) {
        Enderecos.linkAtualizacao = linkAtualizacaoBuscaNFE;
    }

    public static boolean isAmbienteDefinido() {
        return ambienteDefinido;
    }

    public static void setAmbienteDefinido(boolean ambienteDefinido) {
        Enderecos.ambienteDefinido = ambienteDefinido;
    }
    
    /**
     * Always starts with the primary manager; the flag only decides whether a failure falls back
     * to the secondary one.
     */
    public static DadosRetorno definirAmbiente(boolean abComunicarServidorSecundario) {
        return definirAmbiente(abComunicarServidorSecundario, true, null);
    }
    
    /**
     * The extra request goes to the manager only after every listed server answered with code 1,
     * and its reply becomes the returned result.
     */
    public static DadosRetorno definirAmbienteCliente(boolean abComunicarServidorSecundario, DadosRequisicao dadosRequisicao) {
        return definirAmbiente(abComunicarServidorSecundario, true, dadosRequisicao);
    }
    
    private static DadosRetorno definirAmbiente(boolean abComunicarServidorSecundario, boolean abServidorPrincipal, DadosRequisicao dadosRequisicaoAdicionalGerenciador) {
        DadosRequisicaoCliente dadosRequisicaoCliente = new DadosRequisicaoCliente();
        DadosRequisicao dadosRequisicao = new DadosRequisicao();
        DadosRetorno dadosRetorno;
        
        if (!isAmbienteDefinido()) {
            Enderecos.iControlelog.log("Início definirAmbiente");
            
            dadosRequisicao.setTipo(15);

            // The current manager address is overwritten here, so after a failed secondary attempt
            // it stays pointing at the secondary host.
            if (abServidorPrincipal) {
                setIpGerenciador(getHostGerenciadorPrincipal());
                setPortaGerenciador(getPortaGerenciadorPrincipal());
            } else {
                setIpGerenciador(getHostGerenciadorSecundario());
                setPortaGerenciador(getPortaGerenciadorSecundario());
            }

            dadosRetorno = SocketUtils.enviarRequisicaoGerenciador(dadosRequisicao);

            if (dadosRetorno.getCodigo() == 1) {
                Enderecos.iControlelog.log("definirAmbiente: Comunicação do Gerenciador " + getIpGerenciador() + " realizada com sucesso.");
                // servidores separados por %n; host e porta de cada servidor separados por %t
                String[] lsServidores = dadosRetorno.getMensagem().split("%n");

                // Example: the message "h1%t9000%nh2%t9001" yields two servers, h1 on port 9000
                // and h2 on port 9001.
                for (String lsServidor : lsServidores) {

                    dadosRequisicaoCliente.setTipo(9);

                    // Each entry must contain %t followed by a decimal port; otherwise the split
                    // or parseInt throws out of this method. The same client request object is
                    // reused for every server.
                    String lsHost = lsServidor.split("%t")[0];
                    int liPorta = Integer.parseInt(lsServidor.split("%t")[1]);
                    
                    dadosRetorno = SocketUtils.enviarRequisicao(dadosRequisicaoCliente, lsHost, liPorta);

                    if (dadosRetorno.getCodigo() == 1) {
                        Enderecos.iControlelog.log("definirAmbiente: Comunicação do Servidor " + lsHost + " realizada com sucesso.");
                    } else {
                        Enderecos.iControlelog.log("definirAmbiente: Comunicação do Servidor " + lsHost + " não realizada: " + dadosRetorno.getCodigo() + " - " + dadosRetorno.getMensagem());
                        // Stops at the first server that does not answer with code 1, leaving that
                        // reply in dadosRetorno so neither the extra request nor the success
                        // branch runs.
                        break;
                    }
                }

                if (dadosRequisicaoAdicionalGerenciador != null && dadosRetorno.getCodigo() == 1) {
                    dadosRetorno = SocketUtils.enviarRequisicaoGerenciador(dadosRequisicaoAdicionalGerenciador);

                    Enderecos.iControlelog.log("definirAmbiente Cliente: " + dadosRetorno.getCodigo() + " - " + dadosRetorno.getMensagem());
                }

            } else {
                Enderecos.iControlelog.log("definirAmbiente: Comunicação do Gerenciador " + getIpGerenciador() + " não realizada: " + dadosRetorno.getMensagem());
            }
            
            // Here dadosRetorno holds the failed manager reply, else the last server reply, else
            // the extra request's reply, so a failed extra request also counts as failure. Success
            // replaces code 1 with 7 for primary or 8 for secondary.
            if (dadosRetorno.getCodigo() == 1) {
                if (abServidorPrincipal) {
                    Enderecos.iControlelog.log("definirAmbiente: Ambiente principal utilizado: " + getIpGerenciador());
                    
                    dadosRetorno.setCodigo(7);
                    setAmbienteDefinido(true);
                } else {
                    Enderecos.iControlelog.log("definirAmbiente: Ambiente secundário utilizado: " + getIpGerenciador());
                    
                    dadosRetorno.setCodigo(8);
                    setAmbienteDefinido(true);
                }
            } else if(abComunicarServidorSecundario){
                // Passing false as the first argument allows only one fallback. The recursive call
                // returns directly, so only its own closing line is logged.
                return definirAmbiente(false, false, dadosRequisicaoAdicionalGerenciador);
            }
        } else {
            // A fresh code 1 result, distinct from 7 or 8, tells the caller the environment had
            // already been defined.
            dadosRetorno = new DadosRetorno(1);            
        }
        
        Enderecos.iControlelog.log("Fim definirAmbiente: " + getIpGerenciador());
        
        return dadosRetorno;
    }
}
