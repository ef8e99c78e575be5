/*
 * All state sits behind one monitor. run calls executar, hands any exception to acoesExcecao, then
 * waits tempoSleep seconds on the monitor so that setPararThread can wake it at once.
 * setAguardarOperacaoSincrona(true) holds the loop before its next pass. A caller then uses
 * aguardarThreadPausada to wait out any pass in progress, does its own work and clears the flag.
 * aguardarThreadFinalizada blocks until run has left, and every setter calls notifyAll so that
 * each waiter rechecks its condition.
 */
package comum;

/**
 * Base das threads periódicas: executa executar() a cada tempoSleep segundos até ser parada.
 * Uma operação síncrona pode pausá-la entre duas execuções.
 */
public abstract class ThreadBase implements Runnable {

    private final Object monitor = new Object();
    private int tempoSleep;
    private boolean pararThread;
    private boolean aguardarOperacaoSincrona;
    /**
     * True from the start of run until it exits, including while it waits.
     */
    private boolean threadExecutando;
    /**
     * True only while executar runs, so a pause waits only for the pass in progress.
     */
    private boolean executando;

    public abstract void executar();

    public abstract void acoesExcecao(Exception ex);

    public void setTempoSleep(int segundos) {
        tempoSleep = segundos;
    }

    @Override
    public void run() {
        synchronized (monitor) {
            threadExecutando = true;
        }
        // run clears pararThread on entry, so the same object can be run again after a stop.
        setPararThread(false);
        try {
            while (true) {
                synchronized (monitor) {
                    // A pause holds the loop here, before executar and never in the middle of a
                    // pass; a stop request breaks the wait.
                    while (aguardarOperacaoSincrona && !pararThread) {
                        monitor.wait();
                    }
                    if (pararThread) {
                        break;
                    }
                    executando = true;
                }
                try {
                    // executar runs outside the monitor, so setters and waiters are not blocked
                    // while a pass runs.
                    executar();
                } catch (Exception ex) {
                    // An exception from executar does not end the loop; the next pass still runs
                    // after the pause.
                    acoesExcecao(ex);
                } finally {
                    synchronized (monitor) {
                        executando = false;
                        monitor.notifyAll();
                    }
                }
                synchronized (monitor) {
                    // 1000L makes the product a long, so a large tempoSleep cannot overflow int.
                    // The deadline loop re-waits after unrelated notifies: with tempoSleep 3600, a
                    // notify at 10 s waits the remaining 3590 s. A tempoSleep of 0 skips the wait.
                    long llFim = System.currentTimeMillis() + tempoSleep * 1000L;
                    long llRestante;
                    while (!pararThread && (llRestante = llFim - System.currentTimeMillis()) > 0) {
                        monitor.wait(llRestante);
                    }
                }
            }
        } catch (InterruptedException ex) {
            // An interrupt during any wait ends the thread and is passed to acoesExcecao.
            acoesExcecao(ex);
        } finally {
            synchronized (monitor) {
                // Cleared in finally and followed by notifyAll, so aguardarThreadFinalizada is
                // released on every exit path.
                threadExecutando = false;
                monitor.notifyAll();
            }
        }
    }

    public void setPararThread(boolean pararThread) {
        synchronized (monitor) {
            this.pararThread = pararThread;
            monitor.notifyAll();
        }
    }

    public void aguardarThreadFinalizada() {
        aguardarEnquanto(() -> threadExecutando);
    }

    public void setAguardarOperacaoSincrona(boolean aguardarOperacaoSincrona) {
        synchronized (monitor) {
            this.aguardarOperacaoSincrona = aguardarOperacaoSincrona;
            monitor.notifyAll();
        }
    }

    public void aguardarThreadPausada() {
        // Returns at once when no pass is running or run has exited. Called after
        // setAguardarOperacaoSincrona(true), it guarantees that no pass is running and none can
        // start until the flag is cleared.
        aguardarEnquanto(() -> threadExecutando && executando);
    }

    public boolean isThreadExecutando() {
        synchronized (monitor) {
            return threadExecutando;
        }
    }

    private void aguardarEnquanto(java.util.function.BooleanSupplier aCondicao) {
        synchronized (monitor) {
            try {
                while (aCondicao.getAsBoolean()) {
                    monitor.wait();
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag; the wait ends without the condition being met.
                Thread.currentThread().interrupt();
            }
        }
    }
}
