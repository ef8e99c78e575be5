package dados;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Base das mensagens trocadas em XML. O XML sai em uma única linha, pois a ThreadCliente lê a
 * requisição linha a linha.
 */
public abstract class DadosXML {

    public String toXML() throws JAXBException {
        StringWriter lsWriter = new StringWriter();
        JAXBContext.newInstance(getClass()).createMarshaller().marshal(this, lsWriter);
        return lsWriter.toString();
    }
}
