/*
 * Sends a note to a server over a raw socket, using hand-built XML and a fixed port. EnviarNota
 * first repeats a type 3 request for the note key until the reply code is 5. It then repeats a
 * type 1 request that carries the content until the reply code is 1, pausing between attempts.
 * EnviarRequisicao opens a new connection for each request and returns the first reply line that
 * holds a dadosRetorno element.
 */
package clientesocket;

import comum.JAXBUtils;

import java.io.PrintStream;
import java.net.Socket;
import java.util.Random;
import java.util.Scanner;

import javax.xml.bind.JAXBException;

public class ControleCliente {

    /**
     * The server address, CNPJ and identifier must be assigned before sending; otherwise the
     * defaults of empty strings and zero are used in the XML.
     */
    String isIP = "";
    String isCNPJ = "";
    long ilNumeroSerie;

    public Boolean EnviarNota(String asChave, String asConteudo) throws InterruptedException {
        boolean lbRetorno = false;
        boolean lbEnviarNota = false;
        String lsXml;
        Random gerador = new Random();
        // nextInt(7) yields 0 to 6, and 0 is replaced by 2, so the pause ranges from 1 to 6
        // seconds; for example, a draw of 0 gives 2 seconds.
        long llSegundos = gerador.nextInt(7);
        if (llSegundos < 1) {
            llSegundos = 2;
        }
        // The method returns only after a content reply with code 1; every other outcome,
        // including unparseable replies, leads to another attempt.
        while (true) {
            if (!lbEnviarNota) {
                lsXml = "<?xml version=\"1.0\" encoding=\"windows-1252\" standalone=\"yes\"?><dadosRequisicaoCliente><tipo>3</tipo><codigoIdentificador>"
                        + ilNumeroSerie + "</codigoIdentificador><numeroSerie>"
                        + ilNumeroSerie + "</numeroSerie><cnpj>" + isCNPJ + "</cnpj><chaveNota>" + asChave + "</chaveNota></dadosRequisicaoCliente>";

            } else {
                lsXml = "<?xml version=\"1.0\" encoding=\"windows-1252\" standalone=\"yes\"?><dadosRequisicaoCliente><tipo>1</tipo><codigoIdentificador>"
                        + ilNumeroSerie + "</codigoIdentificador><numeroSerie>"
                        + ilNumeroSerie + "</numeroSerie><cnpj>" + isCNPJ + "</cnpj><chaveNota>" + asChave + "</chaveNota><conteudo>"
                        + asConteudo + "</conteudo></dadosRequisicaoCliente>";
            }
            String lsRetornoRequisicao = EnviarRequisicao(lsXml);
            System.out.println("Terminou requisicao : " + lsRetornoRequisicao);
            try {
                int liCodigo = JAXBUtils.xmlToDadosRetorno(lsRetornoRequisicao).getCodigo();
                // Until code 5 arrives, only the key query is sent; after that, the request
                // switches permanently to the content request.
                if (!lbEnviarNota) {
                    lbEnviarNota = liCodigo == 5;
                } else {
                    lbRetorno = liCodigo == 1;
                }
            } catch (JAXBException ex) {
                System.out.println("Retorno invalido : " + ex.getMessage());
            }
            if (lbRetorno) {
                break;
            }
            // Content retries wait 1.5 seconds; key queries wait the random delay chosen above.
            if (lbEnviarNota) {
                Thread.sleep(1500);
            } else {
                Thread.sleep(llSegundos * 1000);
            }
        }
        return lbRetorno;
    }

    public String EnviarRequisicao(String asXml) {
        String lsRetorno = "";
        try {
            // A new connection to port 12345 is made for every request.
            Socket cliente = new Socket(isIP, 12345);
            System.out.println("O cliente se conectou ao servidor!");
            PrintStream saida = new PrintStream(cliente.getOutputStream());
            Scanner s = new Scanner(cliente.getInputStream());
            long tempInicial = System.currentTimeMillis();
            saida.println("POST / HTTP/1.1");
            // The XML is wrapped in a custom tag after a POST request line.
            saida.println("<conteudopostchupacabrahttp>" + asXml + "</conteudopostchupacabrahttp>");
            if (saida.checkError()) {
                System.out.println("Erro enviando informação.");
            } else {
                // Reads lines until one contains "<dadosRetorno" or the stream ends, so the result
                // is that line or the last line read.
                while (s.hasNextLine() && !lsRetorno.contains("<dadosRetorno")) {
                    lsRetorno = s.nextLine();
                }
                long tempFinal = System.currentTimeMillis();
                long llTotal = tempFinal - tempInicial;
                // The elapsed milliseconds are zero-padded to five digits, for example 42 ms
                // prints as 00042.
                System.out.println("tempo : " + (String.format("%05d", llTotal)) + " : " + lsRetorno);
            }
            s.reset();
            s.close();
            saida.close();
            cliente.close();
        } catch (Exception ex) {
            // On any error, whatever was read so far is returned, which is an empty string if
            // nothing arrived.
            System.out.println("Erro :" + ex.getMessage());
        }
        return lsRetorno;
    }
}
