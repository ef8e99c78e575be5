/*
 * Keeps one office's state on the server: its identifier, the companies configured for it, a queue
 * of notes waiting for it and the time of its last keep-alive. Every lookup is a linear scan that
 * returns the first match or null. getNota skips notes already marked as downloaded, but
 * getDadosNota, VerificaNotaEnviadaEscritorio and PossuiCNPJFila scan the same queue without that
 * check, so a downloaded note can still be found by key or CNPJ.
 */
package dados;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Um escritório no registro do servidor, com as empresas configuradas e as notas na fila.
 */
public class DadosEscritorio {

    private long codigoIdentificador;
    private long numeroSerie;
    /**
     * A plain ArrayList that setListaDadosEmpresa replaces as a whole; getDadosEmpresa scans
     * whichever list is current at the time of the call.
     */
    private List<DadosEmpresa> listaDadosEmpresa = new ArrayList<>();
    /**
     * Copy-on-write, so each scan below walks a snapshot and does not throw
     * ConcurrentModificationException if another thread adds a note during the scan; the reference
     * is final, so the queue is only changed through the list returned by getListaDadosNota.
     */
    private final List<DadosRequisicaoCliente> listaDadosNota = new CopyOnWriteArrayList<>();
    /**
     * Set to the construction time until setUltimoKeepAlive replaces it.
     */
    private Date ultimoKeepAlive = new Date();

    public long getCodigoIdentificador() {
        return codigoIdentificador;
    }

    public void setCodigoIdentificador(long codigoIdentificador) {
        this.codigoIdentificador = codigoIdentificador;
    }

    public long getNumeroSerie() {
        return numeroSerie;
    }

    public List<DadosEmpresa> getListaDadosEmpresa() {
        return listaDadosEmpresa;
    }

    public void setListaDadosEmpresa(List<DadosEmpresa> listaDadosEmpresa) {
        this.listaDadosEmpresa = listaDadosEmpresa;
    }

    public List<DadosRequisicaoCliente> getListaDadosNota() {
        return listaDadosNota;
    }

    public Date getUltimoKeepAlive() {
        return ultimoKeepAlive;
    }

    public void setUltimoKeepAlive(Date ultimoKeepAlive) {
        this.ultimoKeepAlive = ultimoKeepAlive;
    }

    public DadosEmpresa getDadosEmpresa(String asCnpj) {
        for (DadosEmpresa lDadosEmpresa : listaDadosEmpresa) {
            // Objects.equals matches a null argument to an entry whose CNPJ is null instead of
            // throwing.
            if (Objects.equals(lDadosEmpresa.getCnpj(), asCnpj)) {
                return lDadosEmpresa;
            }
        }
        return null;
    }

    /**
     * A primeira nota da fila ainda não marcada como baixada pelo escritório.
     */
    public DadosRequisicaoCliente getNota() {
        // The list keeps insertion order, so the oldest note not yet downloaded comes first; the
        // result is null when the queue is empty or every note is marked.
        for (DadosRequisicaoCliente lDadosNota : listaDadosNota) {
            if (!lDadosNota.isNotaBaixadaEscritorio()) {
                return lDadosNota;
            }
        }
        return null;
    }

    public DadosRequisicaoCliente getDadosNota(String asChaveNota) {
        for (DadosRequisicaoCliente lDadosNota : listaDadosNota) {
            if (Objects.equals(lDadosNota.getChaveNota(), asChaveNota)) {
                return lDadosNota;
            }
        }
        return null;
    }

    /**
     * Same lookup as getDadosNota, so a note counts as found whether or not it is marked as
     * downloaded.
     */
    public DadosRequisicaoCliente VerificaNotaEnviadaEscritorio(String asChaveNota) {
        return getDadosNota(asChaveNota);
    }

    /**
     * Returns the first queued note with this CNPJ, downloaded or not, or null if there is none.
     */
    public DadosRequisicaoCliente PossuiCNPJFila(String asCnpj) {
        for (DadosRequisicaoCliente lDadosNota : listaDadosNota) {
            if (Objects.equals(lDadosNota.getCnpj(), asCnpj)) {
                return lDadosNota;
            }
        }
        return null;
    }
}
