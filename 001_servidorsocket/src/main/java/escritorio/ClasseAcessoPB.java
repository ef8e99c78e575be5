package escritorio;

import comum.ControleLog;
import comum.ControleNumeroSerie;
import comum.Enderecos;
import comum.JAXBUtils;

import comunicacao.ControleProxy;

import dados.DadosEscritorio;
import dados.DadosRequisicaoCliente;
import dados.DadosRetorno;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBException;

import servidorsocket.ControleAcoes;
import servidorsocket.ControleXml;
import servidorsocket.ServidorSocket;
import servidorsocket.ThreadAlive;

/**
 * Almost all state is static, so every instance shares the same ports, identifiers, flags and
 * background threads. Only the log helper belongs to each instance.
 */
public class ClasseAcessoPB {

	/**
	 * Values for metodoComunicacao. NAT and UPNP both count as P2P in isModoP2P, and any other
	 * value uses ComunicacaoEscritorio.
	 */
	public static final int COMUNICACAO_P2P_NAT = 1;
	public static final int COMUNICACAO_P2P_UPNP = 2;
	public static final int COMUNICACAO_WEB = 3;

	//Intervalo em segundos para verificar se o usuario ainda está utilizando - 3min
	private static final int TEMPO_THREAD_ALIVE = 180;
	//Intervalo em segundos para verificar se o Escritorio está ativo
	private static final int TEMPO_THREAD_ESCRITORIO = 60 * 60;

	private static int portaExterna;
	private static int portaInterna;
	private static int metodoComunicacao;
	private static long codigoIdentificador;
	private static long numeroSerie;
	private static long quantidadeEmpresas;
	private static boolean aguardarOperacao;
	private static boolean clienteRestrito;
	private static boolean novaVersaoDisponivel;
	private static boolean dominioWeb;
	private static String versao;
	private static String xmlConfiguracaoEmpresas;
	private static String arquivoBaixado;
	private static String versaoContabil;
	private static String caminhoLog;
	/**
	 * Single shared instances. iniciarThreads and interromperThreads always act on these same
	 * objects.
	 */
	private static final ThreadAlive threadAlive = new ThreadAlive();
	private static final ThreadEscritorio threadEscritorio = new ThreadEscritorio();
	private static final ComunicacaoEscritorio comunicacaoEscritorio = new ComunicacaoEscritorio();

	ControleLog iControleLog = new ControleLog();

	public static ComunicacaoEscritorio getComunicacaoEscritorio() {
		return comunicacaoEscritorio;
	}

	public static String getVersao() {
		return versao;
	}

	public static void setVersao(String asVersao) {
		versao = asVersao;
	}

	public static int getPortaInterna() {
		return portaInterna;
	}

	public static void setPortaInterna(int portaInterna) {
		ClasseAcessoPB.portaInterna = portaInterna;
	}

	public static int getPortaExterna() {
		return portaExterna;
	}

	public static void setPortaExterna(int portaExterna) {
		ClasseAcessoPB.portaExterna = portaExterna;
	}

	public static int getMetodoComunicacao() {
		return metodoComunicacao;
	}

	public static void setMetodoComunicacao(int metodoComunicacao) {
		ClasseAcessoPB.metodoComunicacao = metodoComunicacao;
	}

	public static long getCodigoIdentificador() {
		return codigoIdentificador;
	}

	public static void setCodigoIdentificador(long codigoIdentificador) {
		ClasseAcessoPB.codigoIdentificador = codigoIdentificador;
	}

	public static long getNumeroSerie() {
		return numeroSerie;
	}

	public static void setNumeroSerie(long numeroSerie) {
		ClasseAcessoPB.numeroSerie = numeroSerie;
	}

	public static long getQuantidadeEmpresas() {
		return quantidadeEmpresas;
	}

	public static void setQuantidadeEmpresas(long quantidadeEmpresas) {
		ClasseAcessoPB.quantidadeEmpresas = quantidadeEmpresas;
	}

	public static boolean isAguardarOperacao() {
		return aguardarOperacao;
	}

	public static void setAguardarOperacao(boolean aguardarOperacao) {
		ClasseAcessoPB.aguardarOperacao = aguardarOperacao;
	}

	public static boolean isClienteRestrito() {
		return clienteRestrito;
	}

	public static void setClienteRestrito(boolean clienteRestrito) {
		ClasseAcessoPB.clienteRestrito = clienteRestrito;
	}

	public static boolean isNovaVersaoDisponivel() {
		return novaVersaoDisponivel;
	}

	public static void setNovaVersaoDisponivel(boolean novaVersaoDisponivel) {
		ClasseAcessoPB.novaVersaoDisponivel = novaVersaoDisponivel;
	}

	public static boolean isDominioWeb() {
		return dominioWeb;
	}

	public static void setDominioWeb(boolean dominioWeb) {
		ClasseAcessoPB.dominioWeb = dominioWeb;
	}

	/**
	 * Se deve utilizar proxy
	 *
	 * @param usaProxy
	 */
	public static void setUsaProxy(boolean usaProxy) {
		ControleProxy.setUsaProxy(usaProxy);
	}

	/**
	 * Seta os dados para usar o proxy
	 *
	 * @param endereco
	 * @param porta
	 * @param usuario
	 * @param senha
	 */
	public static void setDadosProxy(String endereco, int porta, String usuario, String senha) {
		// This only stores the proxy settings. Whether they are used depends on setUsaProxy.
		ControleProxy.setEndereco(endereco);
		ControleProxy.setPorta(porta);
		ControleProxy.setUsuario(usuario);
		ControleProxy.setSenha(senha);
	}

	/**
	 * Xml de resposta ao enviar dados de configuração das empresas
	 *
	 * @param xmlConfiguracaoEmpresas
	 */
	public static void setXmlConfiguracaoEmpresas(String xmlConfiguracaoEmpresas) {
		ClasseAcessoPB.xmlConfiguracaoEmpresas = xmlConfiguracaoEmpresas;
	}

	public static String getXmlConfiguracaoEmpresas() {
		return xmlConfiguracaoEmpresas;
	}

	public static void setArquivoBaixado(String arquivoBaixado) {
		ClasseAcessoPB.arquivoBaixado = arquivoBaixado;
	}

	public static String getArquivoBaixado() {
		return arquivoBaixado;
	}

	/**
	 * Definir o host do gerenciador principal
	 *
	 * @param host
	 */
	public void setHostGerenciadorPrincipal(String host) {
		Enderecos.setHostGerenciadorPrincipal(host);
	}

	/**
	 * Retorna host do gerenciador principal
	 *
	 * @return
	 */
	public String getHostGerenciadorPrincipal() {
		return Enderecos.getHostGerenciadorPrincipal();
	}

	/**
	 * Definir o host do gerenciador secundario
	 *
	 * @param host
	 */
	public void setHostGerenciadorSecundario(String host) {
		Enderecos.setHostGerenciadorSecundario(host);
	}

	/**
	 * Retorna host do gerenciador secundario
	 *
	 * @return
	 */
	public String getHostGerenciadorSecundario() {
		return Enderecos.getHostGerenciadorSecundario();
	}

	/**
	 * Definir a porta do gerenciador principal
	 *
	 * @param porta
	 */
	public void setPortaGerenciadorPrincipal(int porta) {
		Enderecos.setPortaGerenciadorPrincipal(porta);
	}

	/**
	 * Retorna porta do gerenciador principal
	 *
	 * @return
	 */
	public int getPortaGerenciadorPrincipal() {
		return Enderecos.getPortaGerenciadorPrincipal();
	}

	/**
	 * Definir a porta do gerenciador secundario
	 *
	 * @param porta
	 */
	public void setPortaGerenciadorSecundario(int porta) {
		Enderecos.setPortaGerenciadorSecundario(porta);
	}

	/**
	 * Retorna a porta do gerenciador secundario
	 *
	 * @return
	 */
	public int getPortaGerenciadorSecundario() {
		return Enderecos.getPortaGerenciadorSecundario();
	}

	/**
	 * Definir o link de atualização
	 *
	 * @param link
	 */
	public void setLinkAtualizacao(String link) {
		Enderecos.setLinkAtualizacao(link);
	}

	/**
	 * Retorna o link de atualização
	 *
	 * @return
	 */
	public String getLinkAtualizacao() {
		return Enderecos.getLinkAtualizacao();
	}

	/**
	 * Definir a versão contabil
	 *
	 * @param versaoContabil
	 */
	public static void setVersaoContabil(String versaoContabil) {
		ClasseAcessoPB.versaoContabil = versaoContabil;
	}

	/**
	 * Retorna a versão da contabilidade
	 *
	 * @return
	 */
	public static String getVersaoContabil() {
		return versaoContabil;
	}

	/**
	 * Retorna o caminho do log.
	 * @return 
	 */
	public static String getCaminhoLog() {
		return caminhoLog;
	}

	/**
	 * Caminho para gravar o arquivo de log
	 *
	 * @param caminhoLog
	 */
	public static void setCaminhoLog(String caminhoLog) {
		ClasseAcessoPB.caminhoLog = caminhoLog;
		//Configurar log
		ControleLog.setFormatoLogAplicacaoDesktop(true);
		ControleLog.setPrefixoLog(caminhoLog);
		ControleLog.configuraArquivoLog();
	}

	/**
	 * Gerar o código do identificador a partir do número de série do
	 * banco.
	 *
	 * @param asNumeroSerieBanco
	 * @return
	 */
	public String gerarCodigoIdentificador(String asNumeroSerieBanco) {
		ControleNumeroSerie controleNumeroSerie = new ControleNumeroSerie();
		String lsCodigoIdentificador = controleNumeroSerie.gerarIdentificador(asNumeroSerieBanco);
		return lsCodigoIdentificador;
	}

	/**
	 * Inicia o servidor socket
	 *
	 * @return Retorna o código do resultado. 1 - OK, -1 - Erro
	 */
	public static DadosRetorno inicializaServidorSocket() {
		DadosRetorno dadosRetorno;
		try {
			ServidorSocket servidorSocket = new ServidorSocket();
			// The port is static on ServidorSocket and must be set before the thread starts,
			// because the thread reads it when it opens the socket.
			ServidorSocket.setPorta(getPortaInterna());
			// The server runs on its own thread, so code 1 only means the thread started. A bind
			// failure inside ServidorSocket is not reported here.
			Thread thread = new Thread(servidorSocket);
			thread.setName("Thread-Servidor-Escritorio-P2P");
			thread.start();
			dadosRetorno = new DadosRetorno(1);
		} catch (Exception ex) {
			dadosRetorno = new DadosRetorno(-1, "Erro ao iniciar o servidor: " + ex.getMessage());
		}
		return dadosRetorno;
	}

	/**
	 * Para o servidor socket
	 *
	 * @return Retorna o código do resultado. 1 - OK, -1 - Erro
	 */
	public static DadosRetorno PararServidorSocket() {
		DadosRetorno dadosRetorno;
		try {
			// servidor stays null until the server thread has created it, so stopping before then
			// still returns 1.
			if (ServidorSocket.servidor != null) {
				ServidorSocket.servidor.close();
			}
			dadosRetorno = new DadosRetorno(1);
		} catch (Exception ex) {
			dadosRetorno = new DadosRetorno(-1, "Erro ao parar o servidor: " + ex.getMessage());
		}
		return dadosRetorno;
	}

	/**
	 * Se o servidor socket está iniciado
	 *
	 * @return
	 */
	public static boolean isServidorIniciado() {
		boolean lbRetorno = false;
		// Returns false when the socket was never created as well as when it is closed.
		if (ServidorSocket.servidor != null) {
			lbRetorno = !ServidorSocket.servidor.isClosed();
		}
		return lbRetorno;
	}

	/**
	 * Se o método de comunicação é de P2P
	 *
	 * @return
	 */
	public static boolean isModoP2P() {
		return (getMetodoComunicacao() == COMUNICACAO_P2P_NAT) || (getMetodoComunicacao() == COMUNICACAO_P2P_UPNP);
	}

	/**
	 * Testa a comunicação P2P.
	 *
	 * @return
	 */
	public static DadosRetorno testarComunicacaoP2P() {
		// The alive thread is paused for the test so its periodic work does not run alongside it.
		// The flag is set, the pause is awaited, then the test runs, then the flag is cleared.
		threadAlive.setAguardarOperacaoSincrona(true);
		threadAlive.aguardarThreadPausada();
		DadosRetorno dadosRetorno = threadAlive.testarComunicacaoP2P();
		threadAlive.setAguardarOperacaoSincrona(false);
		return dadosRetorno;
	}

	/**
	 * Testa a abertura do servidor socket na porta informada
	 *
	 * @param portaInterna
	 * @return
	 */
	public static DadosRetorno testarAberturaSocket(int portaInterna) {
		ServerSocket servidor = null;
		DadosRetorno dadosRetorno;
		try {
			// Opening and closing at once only checks that the port can be bound now. A failure to
			// close replaces a successful result with -1.
			servidor = new ServerSocket(portaInterna);
			dadosRetorno = new DadosRetorno(1);
		} catch (Exception ex) {
			dadosRetorno = new DadosRetorno(-1, "Não foi possível abrir o servidor socket na porta "
					+ portaInterna + " : " + ex.getMessage());
		} finally {
			try {
				if (servidor != null) {
					servidor.close();
				}
			} catch (Exception ex) {
				dadosRetorno = new DadosRetorno(-1, "Ocorreu um erro ao fechar o servidor socket: " + ex.getMessage());
			}
		}
		return dadosRetorno;
	}

	/**
	 * Método que registra o escritorio no servidor Web
	 *
	 * @return
	 */
	public DadosRetorno registrarEscritorio() {
		return comunicacaoEscritorio.identificarServidor();
	}

	/**
	 * Método que atualiza os dados do escritorio no servidor Web
	 *
	 * @return
	 */
	public DadosRetorno atualizarDadosEscritorio() {
		return comunicacaoEscritorio.atualizarDadosEscritorio();
	}

	/**
	 * Método que remover o escritorio no servidor Web
	 *
	 * @return
	 */
	public DadosRetorno removerEscritorio() {
		return comunicacaoEscritorio.removerEscritorio();
	}

	/**
	 * Verifica se deve definir o ambiente ou usar o principal
	 *
	 * @return
	 */
	public DadosRetorno definirAmbiente(boolean abComunicarServidorSecundario) {
		DadosRetorno dadosRetorno;
		// A DominioWeb installation always uses the principal host and port and returns code 7,
		// ignoring abComunicarServidorSecundario.
		if (!isDominioWeb()) {
			dadosRetorno = Enderecos.definirAmbiente(abComunicarServidorSecundario);
		} else {
			iControleLog.log("definirAmbiente-> Utilizar ambiente principal por ser DomínioWeb.");
			dadosRetorno = new DadosRetorno(7);
			Enderecos.setIpGerenciador(getHostGerenciadorPrincipal());
			Enderecos.setPortaGerenciador(getPortaGerenciadorPrincipal());
		}
		return dadosRetorno;
	}

	/**
	 * Limpa os dados de conexão.
	 */
	public void limparDados() {
		// Only connection state is reset. Serial number, restriction, new-version flag,
		// DominioWeb, log path and proxy address stay as they were.
		iControleLog.log("Limpando dados ClasseAcessoPB...");
		setPortaExterna(0);
		setPortaInterna(0);
		// Zero matches none of the COMUNICACAO_* constants, so after clearing, isModoP2P is false
		// and traffic goes through the web path.
		setMetodoComunicacao(0);
		setCodigoIdentificador(0);
		setQuantidadeEmpresas(0);
		setAguardarOperacao(false);
		setVersao("");
		setXmlConfiguracaoEmpresas("");
		comunicacaoEscritorio.setIp("");
		comunicacaoEscritorio.setPorta(0);
		comunicacaoEscritorio.setAutenticarEnderecoComunicacao(true);
		ControleProxy.setUsaProxy(false);
	}

	/**
	 * Inicializa as threads AliveUsuario e ThreadEscritorio
	 *
	 * @return Retorna o código do resultado. 1 - OK, -1 - Erro
	 */
	public DadosRetorno iniciarThreads() {
		DadosRetorno dadosRetorno;
		try {
			// Thread AliveUsuario
			threadAlive.setTempoSleep(TEMPO_THREAD_ALIVE);
			Thread tAlive = new Thread(threadAlive);
			tAlive.setName("Thread-Alive-Escritorio");
			tAlive.start();
			// Thread Escritorio
			threadEscritorio.setTempoSleep(TEMPO_THREAD_ESCRITORIO);
			Thread tEscritorio = new Thread(threadEscritorio);
			tEscritorio.setName("Thread-Escritorio");
			tEscritorio.start();
			dadosRetorno = new DadosRetorno(1);
		} catch (Exception ex) {
			dadosRetorno = new DadosRetorno(-1, "Erro ao iniciar thread: " + ex.getMessage());
		}
		return dadosRetorno;
	}

	/**
	 * Interrompe todas as threads
	 */
	public void interromperThreads() {
		// Aguardar interromper a thread alive
		threadAlive.setPararThread(true);
		threadAlive.aguardarThreadFinalizada();
		// Aguardar interromper a thread do escritorio
		threadEscritorio.setPararThread(true);
		threadEscritorio.aguardarThreadFinalizada();
	}

	/**
	 * Método utilizado para enviar o xml ao servidor
	 *
	 * @param asXml
	 * @return
	 */
	public DadosRetorno EnviarXml(String asXml) {
		iControleLog.log("Inicio EnviarXml");
		DadosRetorno dadosRetorno = verificaParadaProcesso();
		//Verificar se deve parar o processo
		if (dadosRetorno.getCodigo() == 1) {
			//Aguardar atualizar ou gerando notas
			while (isAguardarOperacao()) {
				iControleLog.log("aguardando EnviarXml...");
				try {
					Thread.sleep(500);
				} catch (Exception ex) {
				}
			}
			iControleLog.log("Depois aguardar");
			try {
				// In P2P mode the request is processed locally through ControleAcoes instead of
				// being sent to the web server. Only JAXB parsing errors are turned into a -1
				// result, and other exceptions reach the caller.
				if (isModoP2P()) {
					ControleAcoes lControleAcoes = new ControleAcoes();
					DadosRequisicaoCliente lDados = JAXBUtils.xmlToDadosRequisicaoCliente(asXml);
					lControleAcoes.setDadosRequisicaoCliente(lDados);
					if (lControleAcoes.ProcessarRequisicao()) {
						dadosRetorno = new DadosRetorno(1);
					} else {
						dadosRetorno = new DadosRetorno(-1);
					}
				} else {
					dadosRetorno = comunicacaoEscritorio.enviarXml(asXml);
				}
			} catch (JAXBException ex) {
				dadosRetorno = new DadosRetorno(-1, "Erro ao montar o objeto de dados: " + ex.getMessage());
			}
		}
		iControleLog.log("Fim EnviarXml");
		return dadosRetorno;
	}

	/**
	 * Método utilizado para baixar a nota.
	 *
	 * @return Retorna a nota disponível para o escritório.
	 */
	public DadosRetorno BuscarNota() {
		iControleLog.log("Inicio BuscarNota");
		DadosRetorno dadosRetorno = verificaParadaProcesso();
		//Verificar se deve parar o processo
		if (dadosRetorno.getCodigo() == 1) {
			//Aguardar atualizar ou gerando notas
			while (isAguardarOperacao()) {
				try {
					iControleLog.log("aguardando BuscarNota...");
					Thread.sleep(500);
				} catch (Exception ex) {
				}
			}
			//Verifica se está utilizando P2P
			if (isModoP2P()) {
				//Verificar se o identificador está na lista de escritorios
				ServidorSocket.iControleEscritorios.VerificaEscritorio(getCodigoIdentificador());
				//Retorna os dados do escritorio de acordo com o identificador.
				DadosEscritorio lDadosEscritorio = ServidorSocket.iControleEscritorios.getEscritorio(getCodigoIdentificador());
				//Retornar a requisicao de acordo com o escritorio
				DadosRequisicaoCliente dadosRetornoNota = lDadosEscritorio.getNota();
				if (dadosRetornoNota != null) {
					String lsRetorno = ControleXml.getXmlConteudoNota(dadosRetornoNota);
					dadosRetorno = new DadosRetorno(1, lsRetorno);
				} else {
					// Code 4 means no note is waiting for this identifier. It is not an error.
					dadosRetorno = new DadosRetorno(4, "Sem notas.");
				}
			} else {
				dadosRetorno = comunicacaoEscritorio.baixarNota();
			}
		}
		iControleLog.log("Fim BuscarNota");
		return dadosRetorno;
	}

	/**
	 * Método que irá marcar a nota como baixada.
	 *
	 * @param asChaveNota
	 * @return
	 */
	public boolean MarcarNotaBaixada(String asChaveNota) {
		// Unlike EnviarXml and BuscarNota, this does not call verificaParadaProcesso, so it still
		// runs for a restricted client or when a new version is pending.
		boolean lbRetorno = false;
		iControleLog.log("Inicio MarcarNotaBaixada");
		//Aguardar atualizar ou gerando notas
		while (isAguardarOperacao()) {
			try {
				iControleLog.log("aguardando MarcarNotaBaixada...");
				Thread.sleep(500);
			} catch (Exception ex) {
			}
		}
		// In P2P mode the note is only flagged in memory. It returns false when no note matches
		// the key.
		if (isModoP2P()) {
			//Retorna os dados do escritorio de acordo com o identificador.
			DadosEscritorio lDadosEscritorio = ServidorSocket.iControleEscritorios.getEscritorio(codigoIdentificador);
			//Retornar os dados da requisicao de acordo com o escritorio e a chave da nota.
			DadosRequisicaoCliente lDadosNota = lDadosEscritorio.getDadosNota(asChaveNota);
			//Se encontrou a nota marca como baixada
			if (lDadosNota != null) {
				lDadosNota.setNotaBaixadaEscritorio(true);
				lbRetorno = true;
			}
		} else {
			lbRetorno = comunicacaoEscritorio.marcarNotaBaixada(asChaveNota).getCodigo() == 1;
		}
		iControleLog.log("Fim MarcarNotaBaixada");
		return lbRetorno;
	}

	/**
	 * Converter o conteúdo retorno do servidor por parâmetro.
	 *
	 * @param aDados
	 * @return
	 * @throws JAXBException
	 */
	public DadosRequisicaoCliente ConverterClasses(DadosRetorno aDados) throws JAXBException {
		// The server message carries only the inner elements of a dadosRequisicaoCliente. The XML
		// header and root tag are added here so JAXB can unmarshal it, so a message that already
		// has its own root would end up nested inside a second one.
		// adiciona o cabeçalho e a tag raiz ao conteúdo
		String lsXML = ControleXml.getheaderXml() + "<dadosRequisicaoCliente>" + aDados.getMensagem() + "</dadosRequisicaoCliente>";
		return JAXBUtils.xmlToDadosRequisicaoCliente(lsXML);
	}

	/**
	 * Ajusta o conteúdo da nota baixada para um conteudo legivel.
	 *
	 * @param asConteudoNota
	 * @return
	 */
	public String ajustarNotaBaixada(String asConteudoNota) {
		// Decodes Base64, gunzips the result and reads it as UTF-8 text. The buffer holds one
		// byte, so the loop copies one byte per read and stops when read returns -1. On any
		// failure, such as bad Base64 or data that is not GZIP, it shows a dialog and returns an
		// empty string, so callers cannot tell a failure from an empty note.
		String lsConteudoNota = "";
		byte[] buffer = new byte[1];
		try {
			//decode BASE64 em array de bytes
			byte[] compressedBytesBase64 = DatatypeConverter.parseBase64Binary(asConteudoNota);
			try (InputStream inStream = new GZIPInputStream(new ByteArrayInputStream(compressedBytesBase64))) {
				ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
				int len;
				while ((len = inStream.read(buffer)) > 0) {
					baoStream.write(buffer, 0, len);
				}
				lsConteudoNota = baoStream.toString("UTF-8");
			}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage());
		}
		//fim ajuste da nota
		return lsConteudoNota;
	}

	/**
	 * Inicia ou para a execução do escritório.
	 *
	 * @param executandoEscritorio
	 */
	public void setExecutandoEscritorio(boolean executandoEscritorio) {
		ServidorSocket.setExecutandoEscritorio(executandoEscritorio);
	}

	/**
	 * Verificar a situação do escritório.
	 *
	 * @return
	 */
	public DadosRetorno verificarSituacaoEscritorio() {
		return getComunicacaoEscritorio().verificaSituacaoEscritorio();
	}

	public DadosRetorno verificarSituacaoBoxE() {
		return getComunicacaoEscritorio().verificarSituacaoBoxE();
	}

	/**
	 * Verificar se deve parar não realizar uma ação
	 */
	private DadosRetorno verificaParadaProcesso() {
		// Code 1 means carry on. A restricted client (-7) takes precedence over a pending new
		// version (6), and for code 6 the message field holds the downloaded file path, not text.
		DadosRetorno dadosRetorno = new DadosRetorno(1);
		if (isClienteRestrito()) {
			dadosRetorno = new DadosRetorno(-7, "Cliente com restrição.");
		} else if (isNovaVersaoDisponivel()) {
			dadosRetorno = new DadosRetorno(6, getArquivoBaixado());
		}
		return dadosRetorno;
	}
}
