/*
 * Exercises the run loop of ThreadBase through a subclass whose executar counts each call, can
 * block on a latch, and then always throws. The first test checks, in order, that
 * aguardarThreadPausada waits for a call already in progress, that no new call starts while
 * setAguardarOperacaoSincrona(true) holds, that each exception reaches acoesExcecao, that clearing
 * the flag resumes the loop, and that setPararThread with aguardarThreadFinalizada returns within
 * five seconds. The second test checks that both waits return at once when the thread has never
 * run.
 */
package comum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadBaseTest {

    static class ThreadContador extends ThreadBase {
        final AtomicInteger execucoes = new AtomicInteger();
        final AtomicInteger excecoes = new AtomicInteger();
        final CountDownLatch iniciou = new CountDownLatch(1);
        /**
         * volatile because the test thread swaps in a new latch that executar reads; the initial
         * count of zero makes await return immediately.
         */
        volatile CountDownLatch liberar = new CountDownLatch(0);

        @Override
        public void executar() {
            execucoes.incrementAndGet();
            iniciou.countDown();
            try {
                liberar.await();
            } catch (InterruptedException ex) {
            }
            // Every call ends in this exception, which lets the test compare the number of calls
            // with the number of acoesExcecao calls.
            throw new IllegalStateException("falha");
        }

        @Override
        public void acoesExcecao(Exception ex) {
            excecoes.incrementAndGet();
        }
    }

    @Test
    void pausaEsperaAExecucaoEmAndamentoEParadaAcordaDoSleep() throws Exception {
        ThreadContador lThread = new ThreadContador();
        lThread.setTempoSleep(0);
        lThread.liberar = new CountDownLatch(1);
        Thread lExecucao = new Thread(lThread);
        lExecucao.start();
        assertTrue(lThread.iniciou.await(5, TimeUnit.SECONDS));

        lThread.setAguardarOperacaoSincrona(true);
        Thread lAguardando = new Thread(lThread::aguardarThreadPausada);
        lAguardando.start();
        // Waits only 300 ms; the waiting thread must still be alive, because executar is held on
        // liberar.
        lAguardando.join(300);
        assertTrue(lAguardando.isAlive(), "aguardarThreadPausada returned while executar() was running");
        lThread.liberar.countDown();
        lAguardando.join(5000);
        assertFalse(lAguardando.isAlive());

        // Taken after the pause. 300 ms later the count must be unchanged and equal to the
        // exception count, which shows that the call in progress finished through acoesExcecao and
        // no new call began.
        int liExecucoes = lThread.execucoes.get();
        Thread.sleep(300);
        assertEquals(liExecucoes, lThread.execucoes.get(), "executar() ran during a synchronous operation");
        assertEquals(liExecucoes, lThread.excecoes.get(), "each exception reaches acoesExcecao");

        lThread.setAguardarOperacaoSincrona(false);
        // Polls for at most 50 × 100 ms = 5 s until one more executar call is seen after the flag
        // is cleared.
        for (int i = 0; i < 50 && lThread.execucoes.get() == liExecucoes; i++) {
            Thread.sleep(100);
        }
        assertTrue(lThread.execucoes.get() > liExecucoes);

        // A long sleep is set before stopping; the 5-second preemptive timeout limits how long
        // setPararThread and aguardarThreadFinalizada may take together.
        lThread.setTempoSleep(3600);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            lThread.setPararThread(true);
            lThread.aguardarThreadFinalizada();
        });
        assertFalse(lThread.isThreadExecutando());
    }

    @Test
    void aguardarRetornaLogoQuandoAThreadNuncaRodou() {
        ThreadContador lThread = new ThreadContador();
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> {
            lThread.aguardarThreadPausada();
            lThread.aguardarThreadFinalizada();
        });
    }
}
