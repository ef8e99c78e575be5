/*
 * Drives the client side of a note upload through AcessoPBCliente from the command line. It points
 * both the primary and the secondary manager at the same host and port, prints the result of
 * validating the identifier and then sets it, and looks up the company by CNPJ. It then sends a
 * request carrying only the file name as the note key, and reads and sends the file contents only
 * if that request answers code 5.
 */
package exemplos;

import clientesocket.AcessoPBCliente;

import dados.DadosEmpresa;
import dados.DadosRequisicaoCliente;
import dados.DadosRetorno;

import java.io.File;
import java.nio.file.Files;

/**
 * STAND-IN for the client's desktop program, which loads AcessoPBCliente: it plays that program's
 * part and no more. Usage:
 * ExemploCliente HOST_GERENCIADOR PORTA_GERENCIADOR IDENTIFICADOR VERSAO CNPJ ARQUIVO_NOTA
 */
public class ExemploCliente {

    public static void main(String[] args) throws Exception {
        AcessoPBCliente lAcesso = new AcessoPBCliente();
        lAcesso.setHostGerenciadorPrincipal(args[0]);
        lAcesso.setPortaGerenciadorPrincipal(Integer.parseInt(args[1]));
        lAcesso.setHostGerenciadorSecundario(args[0]);
        lAcesso.setPortaGerenciadorSecundario(Integer.parseInt(args[1]));
        lAcesso.setLinkAtualizacao("http://" + args[0] + ":" + args[1]);

        // The validation result is only printed; the identifier is set on the next line even when
        // it is false.
        System.out.println("validarIdentificador: " + lAcesso.validarIdentificador(args[2]));
        AcessoPBCliente.setCodigoIdentificador(Long.parseLong(args[2]));
        AcessoPBCliente.setVersao(args[3]);

        DadosRetorno lDadosRetorno = lAcesso.consultarEmpresa(args[4]);
        ExemploEscritorio.imprimir("consultarEmpresa", lDadosRetorno);
        // converterRetorno may give null, so the company line is printed only when it returns an
        // object.
        DadosEmpresa lEmpresa = lAcesso.converterRetorno(lDadosRetorno);
        if (lEmpresa != null) {
            System.out.println("Empresa " + lEmpresa.getCnpj() + ", permite baixar notas: " + lEmpresa.getPermiteBaixarNotas());
        }

        File lArquivo = new File(args[5]);
        DadosRequisicaoCliente lDados = new DadosRequisicaoCliente();
        // Tipo 3 carries the CNPJ and the file name as chaveNota with no content; a code of 5 in
        // the answer leads to a second request of tipo 1 with the note attached.
        lDados.setTipo(3);
        lDados.setCodigoIdentificador(AcessoPBCliente.getCodigoIdentificador());
        lDados.setCnpj(args[4]);
        lDados.setChaveNota(lArquivo.getName());
        lDadosRetorno = lAcesso.enviarXml(lDados.toXML());
        ExemploEscritorio.imprimir("enviarXml (consulta)", lDadosRetorno);
        if (lDadosRetorno.getCodigo() == 5) {
            lDados.setTipo(1);
            // The same object is reused, so cnpj and chaveNota match the first request; the file
            // is decoded as UTF-8 and passed through prepararNotaEnvio before it becomes conteudo.
            lDados.setConteudo(lAcesso.prepararNotaEnvio(new String(Files.readAllBytes(lArquivo.toPath()), "UTF-8")));
            ExemploEscritorio.imprimir("enviarXml (nota)", lAcesso.enviarXml(lDados.toXML()));
        }
    }
}
