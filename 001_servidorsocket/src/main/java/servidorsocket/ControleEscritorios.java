/*
 * Keeps the registry of offices, each looked up by a linear scan on its numeric identifier. The
 * list is a CopyOnWriteArrayList, so lookups iterate over a snapshot without locking. Insertion
 * and removal are synchronized on this instance.
 */
package servidorsocket;

import dados.DadosEscritorio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ControleEscritorios {
    
    private List<DadosEscritorio> iListaEscritorios = new CopyOnWriteArrayList<>();   
    /**
     * Incremented by adicionarNotaTransferida each time ConsultarNota releases a downloaded note.
     */
    private long totalNotasTransferidas = 0;

    public DadosEscritorio getEscritorio(long codigoIdentificador) {
        DadosEscritorio lDadosEscritorio = null;

        for (DadosEscritorio item : this.getListaEscritorios()) {
            if (item.getCodigoIdentificador() == codigoIdentificador) {
                lDadosEscritorio = item;
                break;
            }

        }
        return lDadosEscritorio;
    }

    /**
     * Re-checks under the lock, so two threads calling VerificaEscritorio for the same identifier
     * add only one entry.
     */
    private synchronized void InserirEscritorio(long codigoIdentificador) {

        if (!ExisteEscritorioLista(codigoIdentificador)) {
            DadosEscritorio lEscritorio = new DadosEscritorio();
            lEscritorio.setCodigoIdentificador(codigoIdentificador);
            this.getListaEscritorios().add(lEscritorio);
        }

    }
    
    /**
     * Returns false when no office has this identifier. It shares the lock with InserirEscritorio.
     */
    public synchronized boolean removerEscritorio(long codigoIdentificador) {
        boolean lbRetorno = false;
        DadosEscritorio lEscritorio = this.getEscritorio(codigoIdentificador);
        
        if (lEscritorio != null) {
            this.getListaEscritorios().remove(lEscritorio);
            lbRetorno = true;
        }
        
        return lbRetorno;
    }

    public boolean ExisteEscritorioLista(long codigoIdentificador) {
        boolean lbExisteEscritorio = false;

        for (DadosEscritorio item : this.getListaEscritorios()) {
            if (item.getCodigoIdentificador() == codigoIdentificador) {
                lbExisteEscritorio = true;
                break;
            }
        }

        return lbExisteEscritorio;
    }

    /**
     * A cheap unsynchronized check runs first, and the lock is taken only when the office seems to
     * be missing.
     */
    public void VerificaEscritorio(long codigoIdentificador) {
        boolean lbExisteEscritorio = false;

        lbExisteEscritorio = this.ExisteEscritorioLista(codigoIdentificador);

        if (!lbExisteEscritorio) {
            this.InserirEscritorio(codigoIdentificador);
        }
    }

    public List<DadosEscritorio> getListaEscritorios() {
        return iListaEscritorios;
    }

    /**
     * Lookups iterate over whatever list is supplied here, so their behaviour under concurrent
     * changes depends on that list's type.
     */
    public void setListaEscritorios(List<DadosEscritorio> aListaEscritorios) {
        this.iListaEscritorios = aListaEscritorios;
    }
    
    public void adicionarNotaTransferida() {
        this.totalNotasTransferidas++;
    }
}
