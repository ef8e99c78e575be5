/*
 * Holds a company's CNPJ and whether it may download notes, mapped to the XML element
 * dadosEmpresa. FIELD access binds the private fields directly, so the XML names are cnpj and
 * permiteBaixarNotas whatever the getters are called.
 */
package dados;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dadosEmpresa")
@XmlAccessorType(XmlAccessType.FIELD)
public class DadosEmpresa extends DadosXML {

    private String cnpj;
    /**
     * Stays false when the element is absent from the XML.
     */
    private boolean permiteBaixarNotas;

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public boolean getPermiteBaixarNotas() {
        return permiteBaixarNotas;
    }

    public void setPermiteBaixarNotas(boolean permiteBaixarNotas) {
        this.permiteBaixarNotas = permiteBaixarNotas;
    }
}
