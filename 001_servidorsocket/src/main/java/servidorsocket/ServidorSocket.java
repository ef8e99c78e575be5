/*
 * Starts a socket server that registers itself with a remote manager and then serves each accepted
 * connection on its own ThreadCliente thread. main reads the configuracao properties into the
 * static host and port, registers with the manager (request type 4) to get an identifier, then
 * starts ThreadAlive, ThreadServidor and finally the accept loop in run, each step only when the
 * previous one returned code 1. The static fields hold state shared with the other threads: the
 * connection counter and identifier feed the keep-alive, and iControleEscritorios is read by
 * ThreadServidor and serialized by ThreadCliente. When the accept loop ends, for any reason, both
 * helper threads are asked to stop.
 */
package servidorsocket;

import comum.ControleArquivoPropriedades;
import comum.ControleLog;
import comum.Enderecos;

import comunicacao.SocketUtils;

import dados.DadosRequisicao;
import dados.DadosRetorno;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ServidorSocket implements Runnable {

    /**
     * Sleep intervals handed to ThreadAlive and ThreadServidor through setTempoSleep before each
     * is started.
     */
    private static final int TEMPO_THREAD_ALIVE = 60;
    private static final int TEMPO_THREAD_SERVIDOR = 300;

    /**
     * Port used when porta_servidor is blank, is not an integer, or the configuration file cannot
     * be loaded.
     */
    private static final int PORTA_PADRAO = 80;

    private static final String PREFIXO_LOG = "log_servidor_";
    /**
     * Shared office registry: ThreadServidor removes stale entries from its list and the dados
     * page returns it as JSON; limparDados sets it to null.
     */
    public static ControleEscritorios iControleEscritorios = new ControleEscritorios();
    public static ServerSocket servidor;
    /**
     * Selects the keep-alive shape in ThreadAlive: false, as set in main, sends type 9 with the
     * server identifier, and true sends type 8 with the office data.
     */
    private static boolean executandoEscritorio;
    private static int porta;
    /**
     * Identifier the manager returned at registration, parsed from its reply message.
     */
    private static long identificador;
    /**
     * Open client connections: each ThreadCliente adds one when it starts and removes one in its
     * finally block; the count is sent to the manager in the type 9 keep-alive.
     */
    private static long quantidadeThreadsConcorrentes;
    private static String host;

    private static final ThreadAlive threadAlive = new ThreadAlive();
    private static final ThreadServidor threadServidor = new ThreadServidor();

    private static final ControleLog controleLog = new ControleLog();

    public static long getQuantidadeThreadsConcorrentes() {
        return quantidadeThreadsConcorrentes;
    }

    public static void addQuantidadeThreadsConcorrentes() {
        quantidadeThreadsConcorrentes += 1;
    }

    public static void removeQuantidadeThreadsConcorrentes() {
        quantidadeThreadsConcorrentes -= 1;
    }

    public static String getHost() {
        return host;
    }

    public static void setHost(String host) {
        ServidorSocket.host = host;
    }

    public static int getPorta() {
        return porta;
    }

    public static void setPorta(int porta) {
        ServidorSocket.porta = porta;
    }

    public static boolean isExecutandoEscritorio() {
        return executandoEscritorio;
    }

    public static void setExecutandoEscritorio(boolean executandoEscritorio) {
        ServidorSocket.executandoEscritorio = executandoEscritorio;
    }

    public static long getIdentificador() {
        return identificador;
    }

    public static void setIdentificador(long identificador) {
        ServidorSocket.identificador = identificador;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args){
        //Define o nome do arquivo de Log
        ControleLog.setPrefixoLog(PREFIXO_LOG);

        ServidorSocket servidorSocket = new ServidorSocket();
        setExecutandoEscritorio(false);

        //Carrega arquivo de configuracao
        lerArquivoConfiguracao();

        //Faz o registro do servidor para o Gerenciador
        DadosRetorno dadosRetorno = registrarServidor();

        //Inicia a threadAlive
        if (dadosRetorno.getCodigo() == 1) {
            dadosRetorno = iniciarThreadAlive();
        }

        //Inicia a threadServidor
        if (dadosRetorno.getCodigo() == 1) {
            dadosRetorno = iniciarThreadServidor();
        }

        //Inicia servidor
        if (dadosRetorno.getCodigo() == 1) {
            // Reached only if registration and both helper threads returned code 1; otherwise the
            // failing step's message is logged at ERRO level and no port is opened.
            Thread thread = new Thread(servidorSocket);
            thread.setName("Thread-Principal-Servidor");
            thread.start();
        } else {
            controleLog.log(ControleLog.ERRO, dadosRetorno.getMensagem());
        }
    }

    @Override
    public void run() {

        //inicia servidor de socket
        try {
            // Backlog 0 makes ServerSocket use its default queue length; a null host binds to
            // every local address, which happens when host_servidor is blank or the configuration
            // was not loaded.
            servidor = new ServerSocket(getPorta(), 0, getHost() == null ? null : InetAddress.getByName(getHost()));
            controleLog.log("Porta " + getPorta() + " aberta!");
            while (true) {
                Socket cliente = servidor.accept();
                // Ends the loop once the listening socket has been closed, so no new client thread
                // is started.
                if (servidor.isClosed()) {
                    break;
                }

                controleLog.log("Nova conexão com o cliente " + cliente.getInetAddress().getHostAddress());
                ThreadCliente tc = new ThreadCliente(cliente);
                // Each client runs on its own unnamed thread and the loop does not wait for it.
                new Thread(tc).start();
            }
            controleLog.log("Servidor parado!");
        } catch (Exception ex) {
            // Catches bind failures, such as a port already in use, as well as accept errors;
            // either way finally stops the helper threads.
            controleLog.log("Servidor parado :" + ex.getMessage());
        } finally {
            //para a threadAlive
            interromperThreadAlive();

            //para a threadServidor
            interromperThreadServidor();
        }
    }

    /**
     * Sends request type 4 with this server's host and port. On code 1 the reply message must be a
     * decimal number: otherwise Long.parseLong throws NumberFormatException, which is caught
     * neither here nor in main.
     */
    private static DadosRetorno registrarServidor() {
        DadosRequisicao lDadosRequisicao = new DadosRequisicao();
        lDadosRequisicao.setHost(getHost());
        lDadosRequisicao.setPorta(getPorta());
        lDadosRequisicao.setTipo(4);

        DadosRetorno dadosRetorno = SocketUtils.enviarRequisicaoGerenciador(lDadosRequisicao);

        if (dadosRetorno.getCodigo() == 1) {
            setIdentificador(Long.parseLong(dadosRetorno.getMensagem()));
            controleLog.log("Servidor registrado.");
        } else {
            controleLog.log("Servidor não registrado.");
        }
        return dadosRetorno;
    }

    /**
     * Resets shared state when ThreadAlive switches to client mode; host and identificador keep
     * their values.
     */
    public static void limparDados() {
        iControleEscritorios = null;
        executandoEscritorio = false;
        porta = 0;
    }

    /**
     * Starts ThreadAlive on a named thread; any exception while starting becomes a code -1 reply
     * so main skips the remaining steps.
     */
    private static DadosRetorno iniciarThreadAlive() {
        try {
            threadAlive.setTempoSleep(TEMPO_THREAD_ALIVE);
            Thread thread = new Thread(threadAlive);
            thread.setName("Thread-Alive-Servidor");
            thread.start();
            return new DadosRetorno(1);
        } catch (Exception ex) {
            controleLog.log("Erro ao iniciar a ThreadAlive: " + ex.getMessage());
            return new DadosRetorno(-1, "Erro ao iniciar a ThreadAlive: " + ex.getMessage());
        }
    }

    /**
     * Sets the stop flag on the shared ThreadAlive instance and then calls
     * aguardarThreadFinalizada, so run returns only after that call returns.
     */
    private static void interromperThreadAlive() {
        if (threadAlive != null) {
            threadAlive.setPararThread(true);
            threadAlive.aguardarThreadFinalizada();
        }
    }

    /**
     * Same pattern as iniciarThreadAlive, applied to the ThreadServidor instance.
     */
    private static DadosRetorno iniciarThreadServidor() {
        try {
            threadServidor.setTempoSleep(TEMPO_THREAD_SERVIDOR);
            Thread thread = new Thread(threadServidor);
            thread.setName("Thread-Servidor");
            thread.start();
            return new DadosRetorno(1);
        } catch (Exception ex) {
            controleLog.log("Erro ao iniciar a ThreadServidor: " + ex.getMessage());
            return new DadosRetorno(-1, "Erro ao iniciar a ThreadServidor: " + ex.getMessage());
        }
    }

    private static void interromperThreadServidor() {
        if (threadServidor != null) {
            threadServidor.setPararThread(true);
            threadServidor.aguardarThreadFinalizada();
        }
    }

    private static void lerArquivoConfiguracao() {
        //Le arquivo de configuracao
        ControleArquivoPropriedades controleArquivoPropriedades = new ControleArquivoPropriedades();
        if (controleArquivoPropriedades.carregarArquivo("configuracao")) {
            String lsHostServidor = controleArquivoPropriedades.lerPropriedade("host_servidor");
            String lsPortaServidor = controleArquivoPropriedades.lerPropriedade("porta_servidor");
            String lsUrlGerenciador = controleArquivoPropriedades.lerPropriedade("url_gerenciador");
            String lsPortaGerenciador = controleArquivoPropriedades.lerPropriedade("porta_gerenciador");

            // Each property is applied only when it is non-blank after trimming; a blank host
            // leaves it null.
            if (!lsHostServidor.trim().isEmpty()) {
                setHost(lsHostServidor);
            }

            // The port text is parsed without trimming, so a value such as " 8080" fails parseInt,
            // is logged, and port 80 is used instead.
            if (!lsPortaServidor.trim().isEmpty()) {
                try {
                    setPorta(Integer.parseInt(lsPortaServidor));

                } catch (NumberFormatException nfex) {
                    controleLog.log(ControleLog.ERRO, "Propriedade 'porta_servidor' está em um formato inválido.");
                    setPorta(PORTA_PADRAO);
                }
            } else {
                setPorta(PORTA_PADRAO);
            }

            if (!lsUrlGerenciador.trim().isEmpty()) {
                Enderecos.setIpGerenciador(lsUrlGerenciador);
                controleLog.log("URL do Gerenciador: " + lsUrlGerenciador);
            }

            // An invalid porta_gerenciador is only logged, which leaves the Enderecos port
            // unchanged.
            if (!lsPortaGerenciador.trim().isEmpty()) {
                try {
                    Enderecos.setPortaGerenciador(Integer.parseInt(lsPortaGerenciador));
                    controleLog.log("Porta do Gerenciador: " + lsPortaGerenciador);

                } catch (NumberFormatException nfex) {
                    controleLog.log(ControleLog.ERRO, "Propriedade 'porta_gerenciador' está em um formato inválido.");
                }
            }

        } else {
            // When the file cannot be loaded, only the port is set; host stays null and the
            // manager address is left as it was.
            setPorta(PORTA_PADRAO);
        }
    }
}
