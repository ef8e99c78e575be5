/*
 * Sends request objects over HTTP and turns the replies into DadosRetorno objects. The XML-string
 * entry points parse the text into a request object and pass it on. The manager variants take
 * their address from Enderecos at call time. Every path that sends anything ends in
 * enviarRequisicao, which opens a connection, sends the XML, parses the reply body and closes the
 * connection. Most failures come back as negative codes with a message instead of exceptions.
 */
package comunicacao;

import comum.ControleLog;
import comum.Enderecos;
import comum.JAXBUtils;

import dados.DadosRequisicao;
import dados.DadosRequisicaoCliente;
import dados.DadosRetorno;
import dados.DadosXML;

import java.io.IOException;

import javax.xml.bind.JAXBException;

public class SocketUtils {
    
    /**
     * Has no identifier, so every line it writes starts with "Sem código identificador".
     */
    static ControleLog iControlelog = new ControleLog();
    
    /**
     * If the XML does not parse into a client request, nothing is sent: the full XML is logged and
     * the result has code -2 with the exception text.
     */
    public static DadosRetorno enviarRequisicaoServidor(String asXml, String ip, int porta) {
        DadosRetorno dadosRetorno;
        
        try {
            DadosRequisicaoCliente dadosRequisicaoCliente = JAXBUtils.xmlToDadosRequisicaoCliente(asXml);
            dadosRetorno = enviarRequisicao(dadosRequisicaoCliente, ip, porta);
        } catch (JAXBException ex) {
            iControlelog.log(ControleLog.ERRO, "xml com problema servidor" + asXml);
            dadosRetorno = new DadosRetorno(-2, "Erro ao transformar o XML em um objeto de requisição para o servidor:" + ex);
        }
        
        return dadosRetorno;
    }
    
    /**
     * Same as enviarRequisicaoServidor, but parses into a manager request and sends it to the
     * current manager address.
     */
    public static DadosRetorno enviarRequisicaoGerenciador(String asXml) {
        DadosRetorno dadosRetorno;
        
        try {
            DadosRequisicao dadosRequisicao = JAXBUtils.xmlToDadosRequisicao(asXml);
            dadosRetorno = enviarRequisicaoGerenciador(dadosRequisicao);
        } catch (JAXBException ex) {
            iControlelog.log(ControleLog.ERRO, "xml com problema gerenciador" + asXml);
            dadosRetorno = new DadosRetorno(-2, "Erro ao transformar o XML em um objeto de requisição para o gerenciador:" + ex);
        }
        
        return dadosRetorno;
    }
    
    public static DadosRetorno enviarRequisicaoGerenciador(DadosXML dadosXML){       
        // The address is read at each call, so the target is whatever definirAmbiente or
        // setIpGerenciador last set, initially the primary host and port.
        return enviarRequisicao(dadosXML, Enderecos.getIpGerenciador(), Enderecos.getPortaGerenciador());
    }
    
    /**
     * Returns -3 when sending fails, -2 when a transport code 1 body is not a DadosRetorno, or -4
     * when closing fails with no result yet. Otherwise it returns the server's reply. It returns
     * null if any other exception is caught and closing succeeds.
     */
    public static DadosRetorno enviarRequisicao(DadosXML dadosXML, String ip, int porta){
        DadosRetorno dadosRetorno = null;
        Requisicao socket = null;
        
        try {
            socket = new HttpCliente();
            socket.inicializaConexao(ip, porta, ControleProxy.getProxy());
            
            iControlelog.log("antes enviar");
            
            // A false return from enviarDados means no reply can be read, so the -3 result is
            // built locally.
            if(socket.enviarDados(dadosXML.toXML())){
                dadosRetorno = socket.getRetornoCompleto();
                if (dadosRetorno.getCodigo() == 1) {
                    iControlelog.log("Retorno: " + dadosRetorno.getMensagem());
                    // A transport code 1 means the body is itself an XML DadosRetorno, which
                    // replaces the wrapper. Any other transport code is returned unchanged with
                    // the transport's message.
                    dadosRetorno = JAXBUtils.xmlToDadosRetorno(dadosRetorno.getMensagem());

                    iControlelog.log("enviar ok");
                } else {
                    iControlelog.log(ControleLog.ERRO, "Erro ao obter o retorno da requisição: " + dadosRetorno.getMensagem());
                }
            }else{
                iControlelog.log("enviar erro");
                dadosRetorno = new DadosRetorno(-3, "Erro ao enviar a requisição.");                
            }
                        
            iControlelog.log("depois enviar");
        } catch (Exception ex) {
            // Only the parse of the body comes after the transport result is assigned, so a result
            // here is a body that is not a DadosRetorno; before it, dadosRetorno is still null.
            iControlelog.log(ControleLog.ERRO, "enviarRequisicao exception : " + ex.getClass().getName() + " mensagem : " + ex.getMessage());            
            if (dadosRetorno != null) {
                dadosRetorno = new DadosRetorno(-2, "Erro ao transformar o retorno em um objeto: " + dadosRetorno.getMensagem());
            }
        } finally {
            if (socket != null) {
                try {
                    socket.finalizarConexao();
                } catch (IOException ex) {
                    if (dadosRetorno != null) {
                        // A close failure does not replace an existing result: its text is
                        // appended and the code, even a success code, is kept.
                        dadosRetorno.setMensagem(dadosRetorno.getMensagem() + " - Erro ao finalizar o socket: " + ex.getMessage());
                    } else {
                        dadosRetorno = new DadosRetorno(-4, "Erro ao finalizar o socket: " + ex.getMessage());
                    }
                }
            }
        }
        
        return dadosRetorno;
    }
}
