/*
 * Command-line sender that uploads every file in a directory as a note through AcessoPBCliente.
 * Each file's text is GZIP-compressed and Base64-encoded by prepararNotaEnvio, wrapped in a type 1
 * DadosRequisicaoCliente, and sent with enviarXml. Each result is printed to the console.
 */
package clientesocket;

import dados.DadosRequisicaoCliente;
import dados.DadosRetorno;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class ClienteSocket {

    public static void main(String[] args) throws JAXBException {
        // Expects four arguments in order: manager host, numeric identifier, CNPJ and the
        // directory to send; fewer than four fail here, before the try block.
        String lsIP = args[0];
        String lsCnpj = args[2];
        String lsDiretorio = args[3];
        String lsConteudo;
        long llNumeroSerie = Long.parseLong(args[1]);
        AcessoPBCliente acessoPBCliente = new AcessoPBCliente();
        try {
            // The identifier and host must be set before enviarXml, because server discovery reads
            // these static settings.
            AcessoPBCliente.setCodigoIdentificador(llNumeroSerie);
            acessoPBCliente.setHostGerenciadorPrincipal(lsIP);
            File diretorio = new File(lsDiretorio);
            File[] arquivos = diretorio.listFiles();
            // Any exception, including a path that lists no files, ends the whole loop in the
            // catch below, so later files are not sent.
            for (int i = 0; i < arquivos.length; i++) {
                System.out.println("Arquivo:" + arquivos[i].getName());
                BufferedReader br = new BufferedReader(new FileReader(arquivos[i].getAbsoluteFile()));
                lsConteudo = "";
                while (br.ready()) {
                    // Rebuilds the content line by line and ends every line with CRLF, whatever
                    // the file used.
                    lsConteudo += br.readLine() + "\r\n";
                }
                br.close();
                DadosRequisicaoCliente lDadosNota = new DadosRequisicaoCliente();
                lDadosNota.setTipo(1);
                lDadosNota.setCodigoIdentificador(llNumeroSerie);
                lDadosNota.setCnpj(lsCnpj);
                // The file name itself is sent as the note key.
                lDadosNota.setChaveNota(arquivos[i].getName());
                lDadosNota.setConteudo(acessoPBCliente.prepararNotaEnvio(lsConteudo));
                DadosRetorno lDadosRetorno = acessoPBCliente.enviarXml(lDadosNota.toXML());
                System.out.println("Retorno: " + lDadosRetorno.getCodigo() + " - " + lDadosRetorno.getMensagem());
            }
        } catch (Exception ex) {
            System.out.println("Erro :" + ex.getMessage());
        }
    }

    /**
     * Turns a DadosRetorno XML string back into an object; the bytes use the platform default
     * charset.
     */
    public static DadosRetorno xmlToClass(String asXml) throws JAXBException {
        JAXBContext context = JAXBContext.newInstance(DadosRetorno.class);
        Unmarshaller un = context.createUnmarshaller();
        DadosRetorno dadosRetorno = (DadosRetorno) un.unmarshal(new ByteArrayInputStream(asXml.getBytes()));
        return dadosRetorno;
    }
}
