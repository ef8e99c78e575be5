package dados;

import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Base das mensagens trocadas em XML. O XML sai em uma única linha, pois a ThreadCliente lê a
 * requisição linha a linha.
 */
public abstract class DadosXML {

    private static final Map<Class<?>, JAXBContext> CONTEXTOS = new ConcurrentHashMap<>();

    /**
     * One JAXB context per message class, built on first use: building one is costly, and a
     * context is safe to share between threads.
     */
    public static JAXBContext getContexto(Class<?> aClasse) throws JAXBException {
        JAXBContext lContexto = CONTEXTOS.get(aClasse);
        if (lContexto == null) {
            lContexto = JAXBContext.newInstance(aClasse);
            CONTEXTOS.put(aClasse, lContexto);
        }
        return lContexto;
    }

    public String toXML() throws JAXBException {
        StringWriter lsWriter = new StringWriter();
        getContexto(getClass()).createMarshaller().marshal(this, lsWriter);
        return lsWriter.toString();
    }
}
