/*
 * Serves one accepted connection with a minimal HTTP-like protocol. run waits up to about ten
 * seconds for data, then reads the first line: a POST / HTTP/1.1 request has its body between
 * conteudopostchupacabrahttp tags unmarshalled into DadosRequisicaoCliente and handed to
 * ControleAcoes, which gets the same PrintStream; a GET for /painel returns painel.html with the
 * Host header value inserted, and /dados returns the shared office registry as JSON. Each run
 * increments the ServidorSocket connection counter on entry and, in finally, closes the streams
 * and socket and decrements it.
 */
package servidorsocket;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import comum.ControleLog;
import comum.JAXBUtils;

import dados.DadosRequisicaoCliente;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Scanner;

import javax.xml.bind.JAXBException;

public class ThreadCliente implements Runnable {

    // Tempo maximo de espera pelos dados do cliente, em milisegundos
    private static final int TEMPO_ESPERA_DADOS = 10000;

    /**
     * Accepted socket; run closes it in its finally block.
     */
    private final Socket icliente;
    private final ControleLog controleLog = new ControleLog();

    public ThreadCliente(Socket cliente) {
        icliente = cliente;
    }

    @Override
    public void run() {

        Scanner lScaner = null;
        PrintStream lPrintStream = null;
        String lsTexto = "";
        ControleAcoes lControleAcoes = new ControleAcoes();

        // Counted before the try so the decrement in finally always has a matching increment.
        ServidorSocket.addQuantidadeThreadsConcorrentes();

        try {
            lScaner = new Scanner(icliente.getInputStream());
            lPrintStream = new PrintStream(icliente.getOutputStream());
            lControleAcoes.setPrintStream(lPrintStream);

            // Aguarda ate que existam dados disponiveis no InputStream, por no maximo TEMPO_ESPERA_DADOS
            icliente.setSoTimeout(TEMPO_ESPERA_DADOS);
            int liEspera = 0;
            // Polls every 100 ms while nothing is available, at most TEMPO_ESPERA_DADOS / 100 =
            // 100 times, so about 10 s, the same span as the socket read timeout set above.
            while (icliente.getInputStream().available() == 0 && liEspera++ < TEMPO_ESPERA_DADOS / 100) {
                Thread.sleep(100);
            }

            // A client that sends no line at all goes to the Requisição inválida branch.
            if (lScaner.hasNextLine()) {
                lsTexto = lScaner.nextLine();
                // Only this exact request line, ignoring case, is handled as a POST; any other
                // POST line matches neither branch and gets no reply.
                if (lsTexto.equalsIgnoreCase("POST / HTTP/1.1")) {
                    int timeoutLeitura = 0;
                    while (true) {
                        if (lScaner.hasNextLine()) {
                            lsTexto += "\r\n" + lScaner.nextLine();
                        }
                        // Lines are joined with CRLF until the closing tag appears. Each time no
                        // further line is available the loop sleeps 50 ms and counts; after 10
                        // such waits it gives up, leaving the raw request text in lsTexto.
                        if (!lsTexto.contains("</conteudopostchupacabrahttp>")) {
                            if (!lScaner.hasNextLine()) {
                                if (timeoutLeitura >= 10) {
                                    controleLog.log("Conteúdo recebido inválido.");
                                    break;
                                }
                                // Aguarda 50 milisegundos
                                Thread.sleep(50);
                                controleLog.log("Aguardando 50ms...");
                                timeoutLeitura += 1;
                            }
                        } else {
                            // conteudo extraido entre as tags do xml
                            lsTexto = lsTexto.substring(lsTexto.indexOf("<conteudopostchupacabrahttp>") + "<conteudopostchupacabrahttp>".length(), lsTexto.indexOf("</conteudopostchupacabrahttp>"));
                            // lsTexto now holds only the text between the tags, e.g.
                            // ...<conteudopostchupacabrahttp><x/></conteudopostchupacabrahttp>
                            // becomes <x/>.
                            controleLog.log("Conteúdo parseado: " + lsTexto);
                            break;
                        }
                    }

                    // If the closing tag never arrived, the whole accumulated request is parsed
                    // here.
                    DadosRequisicaoCliente lDados = JAXBUtils.xmlToDadosRequisicaoCliente(lsTexto);

                    lControleAcoes.setDadosRequisicaoCliente(lDados);

                    // A null result is only logged; nothing is written back to the client in that
                    // case.
                    if (lDados != null) {
                        //inicia a Ação a ser processada
                        lControleAcoes.ProcessarRequisicao();
                    } else {
                        controleLog.log(ControleLog.ERRO, "xml invalido: " + lsTexto);
                    }
                }

                // After a POST, lsTexto holds the extracted body, so this branch serves GET
                // request lines.
                if (lsTexto.toUpperCase().startsWith("GET")) {
                    String lsTextoUrl = "";

                    // Appends header lines until the accumulated text contains Host:, then keeps
                    // what follows Host: plus one space, which is the Host header value because
                    // that line was the last appended.
                    while (lScaner.hasNextLine()) {
                        if (lsTextoUrl.contains("Host:")) {
                            lsTextoUrl = lsTextoUrl.substring(lsTextoUrl.indexOf("Host:") + 6, lsTextoUrl.length());
                            break;
                        } else {
                            lsTextoUrl += "\r\n" + lScaner.nextLine();
                        }
                    }

                    // Path after "GET /" up to the next space: for GET /painel HTTP/1.1, indexes 5
                    // to 11 give painel.
                    String lsParametro = lsTexto.substring(5, lsTexto.indexOf(" ", 5)).toLowerCase();

                    if (lsParametro.equalsIgnoreCase("painel")) {
                        lPrintStream.println(RetornaGrafico(lsTextoUrl));
                        controleLog.log("Buscando painel.");

                    } else if (lsParametro.equalsIgnoreCase("dados")) {
                        lPrintStream.println(classtoJSON());
                        controleLog.log("Buscando dados.");

                    } else {
                        lPrintStream.println("Página inválida.");
                        controleLog.log("Página inválida.");
                    }
                }
            } else {
                controleLog.log("Requisição inválida.");
                lPrintStream.println("Requisição inválida.");
            }

        } catch (IOException ex) {
            controleLog.log(ControleLog.ERRO, "Erro na ThreadCliente IOException: " + lsTexto + " : " + ex.getMessage());
        } catch (InterruptedException ex) {
            controleLog.log(ControleLog.ERRO, "Erro na ThreadCliente InterruptedException: " + lsTexto + " : " + ex.getMessage());
        } catch (JAXBException ex) {
            controleLog.log(ControleLog.ERRO, "Erro na ThreadCliente JAXBException: " + lsTexto + " : " + ex.getMessage());
        } finally {

            // Closes the writer, the scanner and then the socket; a failure closing the socket is
            // printed to standard output rather than logged.
            if (lPrintStream != null) {
                lPrintStream.close();
            }
            if (lScaner != null) {
                lScaner.close();
            }
            if (icliente != null) {
                try {
                    icliente.close();
                } catch (IOException ex) {
                    System.out.println(ex);
                }
            }
            controleLog.log("transmissão interrompida.");
            ServidorSocket.removeQuantidadeThreadsConcorrentes();
        }
    }

    /**
     * Builds a raw HTTP/1.0 200 response from painel.html in the working directory, replacing each
     * @#caminhodinamico#@ marker with the HTML-escaped Host value and rejoining lines with CRLF.
     */
    private String RetornaGrafico(String asTextoUrl) throws JAXBException {
        String lsHtml = "HTTP/1.0 200 OK\r\n";
        lsHtml += "\r\n";
        StringBuilder stringBuilder = new StringBuilder();

        try (BufferedReader bufferedReader = new BufferedReader(new FileReader("painel.html"))) {
            String str;

            while ((str = bufferedReader.readLine()) != null) {
                if (str.contains("@#caminhodinamico#@")) {
                    str = str.replace("@#caminhodinamico#@", escaparHtml(asTextoUrl));
                }
                stringBuilder.append(str + "\r\n");
            }
        } catch (IOException ex) {
            // A read failure puts the exception message in the body after the 200 status line,
            // followed by any lines already read.
            lsHtml += ex.getMessage();
        }

        lsHtml += stringBuilder.toString();
        return lsHtml;
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. a<b becomes a&lt;b; every
     * other character is copied unchanged.
     */
    private static String escaparHtml(String asTexto) {
        StringBuilder lsb = new StringBuilder(asTexto.length());
        for (char c : asTexto.toCharArray()) {
            switch (c) {
                case '&': lsb.append("&amp;"); break;
                case '<': lsb.append("&lt;"); break;
                case '>': lsb.append("&gt;"); break;
                case '"': lsb.append("&quot;"); break;
                case '\'': lsb.append("&#39;"); break;
                default: lsb.append(c);
            }
        }
        return lsb.toString();
    }

    /**
     * Serializes the shared ServidorSocket.iControleEscritorios with Gson after a 200 status line;
     * if serialization throws, the exception's text is sent in place of the JSON.
     */
    private String classtoJSON() {
        String lsXml = "HTTP/1.0 200 OK\r\n";
        lsXml += "\r\n";

        try {
            Gson gson = new GsonBuilder().create();
            String json = gson.toJson(ServidorSocket.iControleEscritorios);
            lsXml += json;

        } catch (Exception ex) {
            lsXml += ex;
        }

        return lsXml;
    }
}
