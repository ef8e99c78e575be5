package comum;

import dados.DadosEmpresa;
import dados.DadosRequisicao;
import dados.DadosRequisicaoCliente;
import dados.DadosRetorno;
import dados.DadosXML;

import java.io.StringReader;

import javax.xml.bind.JAXBException;

/**
 * Converte o XML recebido nos objetos de dados. O XML é lido como texto, então a codificação
 * declarada no cabeçalho não o decodifica de novo.
 */
public class JAXBUtils {

    public static DadosRequisicaoCliente xmlToDadosRequisicaoCliente(String asXml) throws JAXBException {
        return xmlToClasse(asXml, DadosRequisicaoCliente.class);
    }

    public static DadosRequisicao xmlToDadosRequisicao(String asXml) throws JAXBException {
        return xmlToClasse(asXml, DadosRequisicao.class);
    }

    public static DadosRetorno xmlToDadosRetorno(String asXml) throws JAXBException {
        return xmlToClasse(asXml, DadosRetorno.class);
    }

    public static DadosEmpresa xmlToDadosEmpresa(String asXml) throws JAXBException {
        return xmlToClasse(asXml, DadosEmpresa.class);
    }

    private static <T> T xmlToClasse(String asXml, Class<T> aClasse) throws JAXBException {
        return aClasse.cast(DadosXML.getContexto(aClasse).createUnmarshaller().unmarshal(new StringReader(asXml)));
    }
}
