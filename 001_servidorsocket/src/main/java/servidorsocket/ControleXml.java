/*
 * Builds the response XML by string concatenation, inserting values as they are. Note content and
 * company XML are therefore wrapped with getSessaoCDATA before being embedded.
 */
package servidorsocket;

import dados.DadosRequisicaoCliente;

public class ControleXml {

    public static String getheaderXml() {
        String lsXml = "<?xml version=\"1.0\" encoding=\"windows-1252\" standalone=\"yes\"?>";
        return lsXml;
    }

    /**
     * For example, cnpj "1", key "k", content "c" and type 2 give
     * "<cnpj>1</cnpj><chaveNota>k</chaveNota><conteudo>c</conteudo><tipoNota>2</tipoNota>".
     */
    public static String getXmlConteudoNota(DadosRequisicaoCliente aDados) {
        String lsXml = "<cnpj>" + aDados.getCnpj() + "</cnpj><chaveNota>" + aDados.getChaveNota()
                + "</chaveNota><conteudo>" + aDados.getConteudo() + "</conteudo><tipoNota>" + aDados.getTipoNota() + "</tipoNota>";
        return lsXml;
    }

    /**
     * For example, (1, "") gives the header followed by <dadosRetorno
     * codigo="1"><mensagem></mensagem></dadosRetorno>.
     */
    public static String getXmlRetorno(int alRetorno, String asMensagem) {
        String lsXml = getheaderXml();
        lsXml += "<dadosRetorno codigo=\"" + alRetorno + "\">"
                + "<mensagem>" + asMensagem + "</mensagem>"
                + "</dadosRetorno>";
        return lsXml;
    }

    /**
     * asXml is placed after the mensagem element, inside dadosRetorno.
     */
    public static String getXmlRetorno(int alRetorno, String asMensagem, String asXml) {
        String lsXml = getheaderXml();
        lsXml += "<dadosRetorno codigo=\"" + alRetorno + "\">"
                + "<mensagem>" + asMensagem + "</mensagem>"
                + asXml
                + "</dadosRetorno>";
        return lsXml;
    }

    public static String getSessaoCDATA(String asXml) {
        String lsXml = "<![CDATA[" + asXml + "]]>";
        return lsXml;
    }
}
