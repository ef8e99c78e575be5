/*
 * Checks and creates TCP port mappings on the local UPnP router through the weupnp library, and
 * reports every outcome as a DadosRetorno code instead of throwing. Both public methods first call
 * descobrirGateway, which runs discovery only while no router is cached and then reuses it. Code 1
 * means success or a free port. Code 2 means the port is already mapped. Code -1 means no router,
 * a refusal or an exception, and carries a message.
 */
package escritorio;

import dados.DadosRetorno;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.bitlet.weupnp.PortMappingEntry;

/**
 * Mapeamento de porta no roteador por UPnP (weupnp).
 */
public class ControleUPnP {

    /**
     * The router found by the last successful discovery. It stays null after a discovery that
     * finds none, so the next call runs discovery again.
     */
    private GatewayDevice gateway;

    public DadosRetorno verificaPortaDisponivel(int aiPortaExterna) {
        try {
            if (!descobrirGateway()) {
                return new DadosRetorno(-1, "Nenhum roteador UPnP encontrado.");
            }
            // Returns true when the router already holds a TCP entry for this external port. The
            // entry object it fills is not read afterwards.
            if (gateway.getSpecificPortMappingEntry(aiPortaExterna, "TCP", new PortMappingEntry())) {
                return new DadosRetorno(2, "Porta " + aiPortaExterna + " já mapeada.");
            }
            return new DadosRetorno(1);
        } catch (Exception ex) {
            return new DadosRetorno(-1, "Erro ao verificar a porta " + aiPortaExterna + ": " + ex.getMessage());
        }
    }

    public DadosRetorno adicionarMapeamento(int aiPortaExterna, int aiPortaInterna, String asDescricao) {
        try {
            if (!descobrirGateway()) {
                return new DadosRetorno(-1, "Nenhum roteador UPnP encontrado.");
            }
            // The mapping points at this machine's address on the interface through which the
            // router was reached.
            if (gateway.addPortMapping(aiPortaExterna, aiPortaInterna, gateway.getLocalAddress().getHostAddress(), "TCP", asDescricao)) {
                return new DadosRetorno(1);
            }
            return new DadosRetorno(-1, "O roteador recusou o mapeamento da porta " + aiPortaExterna + ".");
        } catch (Exception ex) {
            return new DadosRetorno(-1, "Erro ao mapear a porta " + aiPortaExterna + ": " + ex.getMessage());
        }
    }

    private boolean descobrirGateway() throws Exception {
        // Caches the result so that repeated checks and mappings don't pay for network discovery
        // each time.
        if (gateway == null) {
            GatewayDiscover lDiscover = new GatewayDiscover();
            lDiscover.discover();
            gateway = lDiscover.getValidGateway();
        }
        return gateway != null;
    }
}
