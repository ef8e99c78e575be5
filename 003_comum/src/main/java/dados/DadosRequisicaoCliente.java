/*
 * One JAXB-mapped class, serialised under dadosRequisicaoCliente, is used both as the message a
 * client sends and as the note entry kept in an office's queue.
 */
package dados;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Requisição enviada ao servidor; também é a nota guardada na fila do escritório.
 */
@XmlRootElement(name = "dadosRequisicaoCliente")
@XmlAccessorType(XmlAccessType.FIELD)
public class DadosRequisicaoCliente extends DadosXML {

    private int tipo;
    private long codigoIdentificador;
    private long numeroSerie;
    private String cnpj;
    private String chaveNota;
    private String conteudo;
    private int tipoNota;
    /**
     * Starts as an empty list so callers can add companies through getListaEmpresas directly, as
     * ExemploEscritorio does; setListaEmpresas replaces it without a null check.
     */
    private List<DadosEmpresa> listaEmpresas = new ArrayList<>();
    /**
     * False on a new instance; DadosEscritorio.getNota skips entries once this is true, and the
     * flag is also serialised because every field goes into the XML.
     */
    private boolean notaBaixadaEscritorio;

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

    public void setNumeroSerie(long numeroSerie) {
        this.numeroSerie = numeroSerie;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getChaveNota() {
        return chaveNota;
    }

    public void setChaveNota(String chaveNota) {
        this.chaveNota = chaveNota;
    }

    public String getConteudo() {
        return conteudo;
    }

    public void setConteudo(String conteudo) {
        this.conteudo = conteudo;
    }

    public int getTipoNota() {
        return tipoNota;
    }

    public List<DadosEmpresa> getListaEmpresas() {
        return listaEmpresas;
    }

    public void setListaEmpresas(List<DadosEmpresa> listaEmpresas) {
        this.listaEmpresas = listaEmpresas;
    }

    public boolean isNotaBaixadaEscritorio() {
        return notaBaixadaEscritorio;
    }

    public void setNotaBaixadaEscritorio(boolean notaBaixadaEscritorio) {
        this.notaBaixadaEscritorio = notaBaixadaEscritorio;
    }
}
