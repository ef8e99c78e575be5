/*
 * Handles one decoded client request. The caller sets the request and output stream, then calls
 * ProcessarRequisicao, which registers the office in the shared
 * ServidorSocket.iControleEscritorios and dispatches on request type 1–9. Notes are queued per
 * office: type 1 queues a note, 2 hands the queued note to the office, 7 marks it as downloaded,
 * and 3 tells the sender whether it may send. Handlers answer through EnviarResposta with a status
 * code (1 ok, -1 error, -6 no companies, 4 no note, 2 wait, 3 another note pending, 5 may send)
 * and return whether the action succeeded.
 */
package servidorsocket;

import comum.ControleLog;

import dados.DadosEmpresa;
import dados.DadosEscritorio;
import dados.DadosRequisicaoCliente;

import java.io.PrintStream;
import java.util.Date;
import java.util.Objects;

import javax.xml.bind.JAXBException;

public class ControleAcoes {

    /**
     * Must be set before ProcessarRequisicao, which reads its identifier first.
     */
    private DadosRequisicaoCliente iDadosRequisicaoCliente;
    /**
     * When this is null, EnviarResposta writes nothing and reports success, so handlers behave as
     * if every answer was delivered.
     */
    private PrintStream iPrintStream;
    private final ControleLog controleLog = new ControleLog();

    /**
     * VerificaEscritorio inserts the office when it is missing, so the handlers' getEscritorio
     * lookups find it. An unknown type only logs and returns false, without sending any response.
     */
    public boolean ProcessarRequisicao() {
        boolean lbRetorno = false;
        ServidorSocket.iControleEscritorios.VerificaEscritorio(iDadosRequisicaoCliente.getCodigoIdentificador());
        controleLog.setCodigoIdentificador(iDadosRequisicaoCliente.getCodigoIdentificador());

        switch (iDadosRequisicaoCliente.getTipo()) {
            case 1:
                lbRetorno = InserirNota();
                break;
            case 2:
                lbRetorno = BaixarNota();
                break;
            case 3:
                lbRetorno = ConsultarNota();
                break;
            case 4:
                lbRetorno = CarregarEmpresas();
                break;
            case 5:
                lbRetorno = removerEscritorio();
                break;
            case 6:
                lbRetorno = atualizarAliveEscritorio();
                break;
            case 7:
                lbRetorno = marcarNotaBaixada();
                break;
            case 8:
                lbRetorno = consultarEmpresa();
                break;
            case 9:
                lbRetorno = testeConexao();
                break;
            default:
                controleLog.log("Tipo da requisição não informada.");
                break;
        }

        return lbRetorno;
    }

    /**
     * The note is flagged as downloaded only after status 1 was written without error, so a failed
     * write leaves it unmarked and ConsultarNota keeps answering 2.
     */
    private boolean marcarNotaBaixada() {
        boolean lbRetorno = false;
        DadosEscritorio lDadosEscritorio = ServidorSocket.iControleEscritorios.getEscritorio(iDadosRequisicaoCliente.getCodigoIdentificador());
        // Companies arrive through type 4 (CarregarEmpresas). While the office's list is empty,
        // note requests are answered with -6.
        if (!lDadosEscritorio.getListaDadosEmpresa().isEmpty()) {
            DadosRequisicaoCliente lDadosNota = lDadosEscritorio.getNota();

            if (lDadosNota != null) {
                controleLog.log("Nota marcada como baixada");
                if (EnviarResposta(1)) {
                    lDadosNota.setNotaBaixadaEscritorio(true);
                    lbRetorno = true;
                }
            } else {
                controleLog.log("Erro marcando nota como baixada");
                EnviarResposta(-1);
            }
        } else {
            controleLog.log("Configuração não de empresas encontrada.");
            EnviarResposta(-6);
        }
        return lbRetorno;
    }

    /**
     * Replaces the office's whole company list with the one in the request. It returns true even
     * if writing the response fails.
     */
    private boolean CarregarEmpresas() {
        boolean lbRetorno = false;
        controleLog.log("Inicio receber empresas.");
        DadosEscritorio lDadosEscritorio = ServidorSocket.iControleEscritorios.getEscritorio(iDadosRequisicaoCliente.getCodigoIdentificador());
        lDadosEscritorio.setListaDadosEmpresa(this.iDadosRequisicaoCliente.getListaEmpresas());

        EnviarResposta(1);
        controleLog.log("Fim receber empresas.");
        lbRetorno = true;
        return lbRetorno;
    }

    /**
     * Sends the note's cnpj, key, content and type wrapped in CDATA. The note stays queued and is
     * removed only later, by ConsultarNota, after it is marked.
     */
    private boolean BaixarNota() {
        boolean lbRetorno = false;
        DadosEscritorio lDadosEscritorio = ServidorSocket.iControleEscritorios.getEscritorio(iDadosRequisicaoCliente.getCodigoIdentificador());

        if (!lDadosEscritorio.getListaDadosEmpresa().isEmpty()) {
            DadosRequisicaoCliente lDadosNota = lDadosEscritorio.getNota();

            if (lDadosNota != null) {
                if (EnviarResposta(1, ControleXml.getSessaoCDATA(ControleXml.getXmlConteudoNota(lDadosNota)))) {
                    lbRetorno = true;
                }
                controleLog.log("Nota enviada.");
            } else {
                controleLog.log("Sem notas.");
                // Status 4 tells the office there is no note to download.
                EnviarResposta(4);
            }
        } else {
            controleLog.log("Configuração não de empresas encontrada.");
            EnviarResposta(-6);
        }
        return lbRetorno;
    }

    /**
     * Decides whether the sender may send. If the note with this key is queued and marked
     * downloaded, the answer is 5 and the note is removed and counted. If it is queued but
     * unmarked, the answer is 2. If it is not queued and nothing is queued for the CNPJ, the
     * answer is 5. If another note for the CNPJ is queued, the answer is 3 with that note's key.
     * Exceptions are only logged, leaving no response and returning false.
     */
    private boolean ConsultarNota() {
        boolean lbRetorno = false;
        DadosEscritorio lDadosEscritorio = ServidorSocket.iControleEscritorios.getEscritorio(iDadosRequisicaoCliente.getCodigoIdentificador());
        DadosEmpresa lDadosEmpresa = lDadosEscritorio.getDadosEmpresa(iDadosRequisicaoCliente.getCnpj());

        DadosRequisicaoCliente lDadosNota;

        controleLog.log("consulta nota.");
        try {

            if (lDadosEmpresa != null) {

                lDadosNota = lDadosEscritorio.VerificaNotaEnviadaEscritorio(iDadosRequisicaoCliente.getChaveNota());

                if (lDadosNota != null) {
                    if (lDadosNota.isNotaBaixadaEscritorio()) {
                        if (EnviarResposta(5)) {
                            controleLog.log("consulta nota: pode enviar");
                            // Removal and counting happen only after status 5 was written, so
                            // after a failed write the note is still found on retry.
                            lDadosEscritorio.getListaDadosNota().remove(lDadosNota);
                            ServidorSocket.iControleEscritorios.adicionarNotaTransferida();
                            lbRetorno = true;
                        }
                    } else {
                        controleLog.log("consulta nota: aguardar");
                        EnviarResposta(2);
                    }
                } else {
                    lDadosNota = lDadosEscritorio.PossuiCNPJFila(iDadosRequisicaoCliente.getCnpj());

                    if (lDadosNota == null) {
                        controleLog.log("consulta nota: pode enviar 2");
                        EnviarResposta(5);
                        lbRetorno = true;
                    } else {
                        controleLog.log("consulta nota: aguardar outra nota");
                        EnviarResposta(3, lDadosNota.getChaveNota());
                    }
                }
            } else {
                EnviarResposta(-1, "Configuração não encontrada");
            }
        } catch (Exception ex) {
            controleLog.log("Erro consultado nota: " + ex.getMessage());
        }
        return lbRetorno;
    }

    /**
     * Allows one queued note per CNPJ. A different key for a CNPJ that already has a note gets 3
     * with the queued key. Resending the same key is acknowledged without adding it again.
     */
    private boolean InserirNota() {
        boolean lbRetorno = false;
        DadosEscritorio lDadosEscritorio = ServidorSocket.iControleEscritorios.getEscritorio(iDadosRequisicaoCliente.getCodigoIdentificador());

        DadosEmpresa lDadosEmpresa = lDadosEscritorio.getDadosEmpresa(iDadosRequisicaoCliente.getCnpj());
        DadosRequisicaoCliente lDadosNota;

        controleLog.log("Inicio inserir Nota");

        if (lDadosEmpresa != null) {

            if (lDadosEmpresa.getPermiteBaixarNotas()) {
                lDadosNota = lDadosEscritorio.PossuiCNPJFila(iDadosRequisicaoCliente.getCnpj());

                if (lDadosNota != null && !Objects.equals(iDadosRequisicaoCliente.getChaveNota(), lDadosNota.getChaveNota())) {
                    controleLog.log("Tentou enviar duas notas.");
                    EnviarResposta(3, lDadosNota.getChaveNota());
                } else {

                    // Logs the content size in bytes, using the platform default charset.
                    controleLog.log("thread " + Thread.currentThread().getName() + " recebeu nota: " + iDadosRequisicaoCliente.getConteudo().getBytes().length);

                    // The note is queued only after the acknowledgement was written, so a client
                    // that never received status 1 has not had its note queued.
                    if (EnviarResposta(1)) {
                        // a mesma nota reenviada ja esta na fila
                        if (lDadosNota == null) {
                            lDadosEscritorio.getListaDadosNota().add(iDadosRequisicaoCliente);
                        }
                        lbRetorno = true;
                    }

                }
            } else {
                EnviarResposta(-1, "Empresa sem permissão.");
            }
        } else {
            EnviarResposta(-1, "Configuração não encontrada");
        }

        return lbRetorno;
    }

    /**
     * Both outcomes answer with status 1 and differ only in the message and the returned value.
     */
    private boolean removerEscritorio() {
        controleLog.log("Inicio remover escritorio");

        boolean lbRetorno = ServidorSocket.iControleEscritorios.removerEscritorio(this.getDadosRequisicaoCliente().getCodigoIdentificador());

        if (lbRetorno) {
            controleLog.log("Escritorio removido.");
            EnviarResposta(1, "Escritório removido.");
        } else {
            controleLog.log("Escritorio inexistente.");
            EnviarResposta(1, "Escritório inexistente.");
        }

        return lbRetorno;
    }

    private boolean atualizarAliveEscritorio() {
        controleLog.log("Inicio alive escritorio");
        DadosEscritorio dadosEscritorio = ServidorSocket.iControleEscritorios.getEscritorio(this.getDadosRequisicaoCliente().getCodigoIdentificador());
        boolean lbRetorno;

        if (dadosEscritorio != null) {
            // Records the current time as the office's last keep-alive.
            dadosEscritorio.setUltimoKeepAlive(new Date());
            controleLog.log("Alive escritorio: " + dadosEscritorio.getCodigoIdentificador() + " - " + dadosEscritorio.getUltimoKeepAlive());
            EnviarResposta(1);
            lbRetorno = true;
        } else {
            EnviarResposta(-1, "Escritório não encontrado.");
            lbRetorno = false;
        }

        return lbRetorno;
    }

    private boolean consultarEmpresa() {
        boolean lbRetorno = false;
        controleLog.log("Inicio consultarEmpresa");
        DadosEscritorio dadosEscritorio = ServidorSocket.iControleEscritorios.getEscritorio(this.getDadosRequisicaoCliente().getCodigoIdentificador());

        if (dadosEscritorio != null) {
            DadosEmpresa dadosEmpresa = dadosEscritorio.getDadosEmpresa(this.getDadosRequisicaoCliente().getCnpj());

            if (dadosEmpresa != null) {
                String lsXmlEmpresa;
                try {
                    // The company is serialised with toXML and wrapped in CDATA. A JAXBException
                    // is answered with -1 and its message.
                    lsXmlEmpresa = ControleXml.getSessaoCDATA(dadosEmpresa.toXML());
                    lbRetorno = EnviarResposta(1, lsXmlEmpresa);
                } catch (JAXBException ex) {
                    EnviarResposta(-1, "Problema ao transformar o objeto de empresa em XML: " + ex.getMessage());
                }
            } else {
                EnviarResposta(-1, "Empresa não encontrada.");
            }
        } else {
            EnviarResposta(-1, "Escritório não encontrado.");
        }
        controleLog.log("Fim consultarEmpresa");

        return lbRetorno;
    }

    private boolean testeConexao() {
        return EnviarResposta(1, "Conexão testada");
    }

    private boolean EnviarResposta(int aiStatus, String asMensagem) {
        return EnviarResposta(aiStatus, asMensagem, "");
    }

    private boolean EnviarResposta(int aiStatus) {
        return EnviarResposta(aiStatus, "", "");
    }

    /**
     * The response is a fixed HTTP/1.0 200 status line and a blank line, followed by the XML. An
     * empty asXml selects the form without extra content.
     */
    private boolean EnviarResposta(int aiStatus, String asMensagem, String asXml) {
        boolean lbRetorno = false;
        String lsXmlResposta = "HTTP/1.0 200 OK\r\n\r\n";

        // The other overloads pass "" here, never null.
        if (asXml.length() == 0) {
            lsXmlResposta += ControleXml.getXmlRetorno(aiStatus, asMensagem);
        } else {
            lsXmlResposta += ControleXml.getXmlRetorno(aiStatus, asMensagem, asXml);
        }

        if (iPrintStream != null) {
            iPrintStream.println(lsXmlResposta);

            // checkError flushes the stream and reports whether any write so far has failed, and
            // that result becomes the return value.
            if (!iPrintStream.checkError()) {
                controleLog.log("Envio de responta com sucesso. resposta: " + lsXmlResposta);
                lbRetorno = true;
            } else {
                controleLog.log("Envio de responta com erro. resposta: " + lsXmlResposta);
            }

        } else {
            lbRetorno = true;
        }
        return lbRetorno;
    }

    public DadosRequisicaoCliente getDadosRequisicaoCliente() {
        return iDadosRequisicaoCliente;
    }

    public void setDadosRequisicaoCliente(DadosRequisicaoCliente aDadosRequisicaoCliente) {
        this.iDadosRequisicaoCliente = aDadosRequisicaoCliente;
    }

    public PrintStream getPrintStream() {
        return iPrintStream;
    }

    public void setPrintStream(PrintStream aPrintStream) {
        this.iPrintStream = aPrintStream;
    }
}
