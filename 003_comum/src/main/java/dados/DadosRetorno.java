/*
 * Reply message that JAXB writes as dadosRetorno, with codigo as an XML attribute and the other
 * fields as child elements; ip, porta and servidorp2p are set only through setters, when a reply
 * carries an address.
 */
package dados;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dadosRetorno")
@XmlAccessorType(XmlAccessType.FIELD)
public class DadosRetorno extends DadosXML {

    /**
     * Stays 0 with the no-argument constructor, which JAXB uses when parsing; callers in this
     * document treat 1 as success.
     */
    @XmlAttribute
    private int codigo;
    private String mensagem;
    private String ip;
    private int porta;
    private boolean servidorp2p;

    public DadosRetorno() {
    }

    public DadosRetorno(int codigo) {
        this.codigo = codigo;
    }

    public DadosRetorno(int codigo, String mensagem) {
        this.codigo = codigo;
        this.mensagem = mensagem;
    }

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPorta() {
        return porta;
    }

    public void setPorta(int porta) {
        this.porta = porta;
    }

    public boolean isServidorp2p() {
        return servidorp2p;
    }

    public void setServidorp2p(boolean servidorp2p) {
        this.servidorp2p = servidorp2p;
    }
}
