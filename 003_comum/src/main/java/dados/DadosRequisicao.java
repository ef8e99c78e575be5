/*
 * Request to the manager that JAXB maps field by field to child elements of dadosRequisicao, which
 * toXML in DadosXML serialises; numbers left unset go out as zero, the boolean as false, and null
 * strings are omitted.
 */
package dados;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Requisição enviada ao Gerenciador.
 */
@XmlRootElement(name = "dadosRequisicao")
@XmlAccessorType(XmlAccessType.FIELD)
public class DadosRequisicao extends DadosXML {

    /**
     * With FIELD access, JAXB reads and writes these private fields directly instead of using the
     * accessors below, so any logic added to a setter is bypassed when XML is parsed.
     */
    private int tipo;
    private long codigoIdentificador;
    private long numeroSerie;
    private String versao;
    private String host;
    private int porta;
    private int metodocomunicacao;
    private boolean comunicacaop2p;
    /**
     * JAXB names each element after its field, so the underscore appears in the XML and renaming
     * the field changes the message format.
     */
    private long quantidade_empresas;
    private long identificadorServidor;
    private long quantidadeThreadsConcorrentes;

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public long getCodigoIdentificador() {
        return codigoIdentificador;
    }

    public void setCodigoIdentificador(long codigoIdentificador) {
        this.codigoIdentificador = codigoIdentificador;
    }

    public long getNumeroSerie() {
        return numeroSerie;
    }

    public void setNumeroSerie(long numeroSerie) {
        this.numeroSerie = numeroSerie;
    }

    public String getVersao() {
        return versao;
    }

    public void setVersao(String versao) {
        this.versao = versao;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPorta() {
        return porta;
    }

    public void setPorta(int porta) {
        this.porta = porta;
    }

    public int getMetodocomunicacao() {
        return metodocomunicacao;
    }

    public void setMetodocomunicacao(int metodocomunicacao) {
        this.metodocomunicacao = metodocomunicacao;
    }

    public boolean isComunicacaop2p() {
        return comunicacaop2p;
    }

    public void setComunicacaop2p(boolean comunicacaop2p) {
        this.comunicacaop2p = comunicacaop2p;
    }

    public long getQuantidade_empresas() {
        return quantidade_empresas;
    }

    public void setQuantidade_empresas(long quantidade_empresas) {
        this.quantidade_empresas = quantidade_empresas;
    }

    public long getIdentificadorServidor() {
        return identificadorServidor;
    }

    public void setIdentificadorServidor(long identificadorServidor) {
        this.identificadorServidor = identificadorServidor;
    }

    public long getQuantidadeThreadsConcorrentes() {
        return quantidadeThreadsConcorrentes;
    }

    public void setQuantidadeThreadsConcorrentes(long quantidadeThreadsConcorrentes) {
        this.quantidadeThreadsConcorrentes = quantidadeThreadsConcorrentes;
    }
}
