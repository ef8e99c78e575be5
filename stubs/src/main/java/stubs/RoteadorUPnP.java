/*
 * Imitates a UPnP gateway: it keeps port mappings in memory, answers SSDP searches, serves a
 * description and handles three SOAP actions; main starts the HTTP server, then blocks in the
 * search loop.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, not part of the product: a plain replacement for an Internet gateway device (a
 * router) with UPnP port mapping, mappings kept in memory. It answers SSDP M-SEARCH on
 * 239.255.255.250:1900 on the interface of the given address, serves its description and answers
 * the SOAP actions GetStatusInfo, GetSpecificPortMappingEntry and AddPortMapping.
 *
 * Usage: java -cp stubs/target/stubs.jar stubs.RoteadorUPnP ADDRESS HTTP_PORT
 * Multicast goes out of real interfaces: run it only inside a network namespace you created.
 */
public class RoteadorUPnP {

    private static final String SERVICO_IP = "urn:schemas-upnp-org:service:WANIPConnection:1";

    private final Map<String, String[]> mapeamentos = new ConcurrentHashMap<>();
    private final String localizacao;

    public RoteadorUPnP(String asEndereco, int aiPorta) throws IOException {
        localizacao = "http://" + asEndereco + ":" + aiPorta + "/descricao.xml";
        HttpServer lHttp = HttpServer.create(new InetSocketAddress(asEndereco, aiPorta), 0);
        lHttp.createContext("/descricao.xml", t -> responder(t, 200, descricao()));
        lHttp.createContext("/controle", this::tratarAcao);
        lHttp.start();
    }

    public static void main(String[] args) throws IOException {
        RoteadorUPnP lRoteador = new RoteadorUPnP(args[0], Integer.parseInt(args[1]));
        System.out.println("Roteador UPnP (stand-in) em " + lRoteador.localizacao);
        lRoteador.atenderBuscas(InetAddress.getByName(args[0]));
    }

    /** Answers every M-SEARCH with a unicast reply that echoes its ST. */
    private void atenderBuscas(InetAddress aEndereco) throws IOException {
        try (MulticastSocket lSocket = new MulticastSocket(1900)) {
            lSocket.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(aEndereco));
            while (true) {
                DatagramPacket lPacote = new DatagramPacket(new byte[1536], 1536);
                lSocket.receive(lPacote);
                String lsBusca = new String(lPacote.getData(), 0, lPacote.getLength());
                Matcher lSt = Pattern.compile("(?im)^ST:\\s*(.+?)\\s*$").matcher(lsBusca);
                // Any M-SEARCH with an ST line gets a reply echoing that ST, with no MX delay,
                // whereas a real gateway answers only the search targets it supports.
                if (!lsBusca.startsWith("M-SEARCH") || !lSt.find()) {
                    continue;
                }
                byte[] lResposta = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\nST: " + lSt.group(1)
                        + "\r\nUSN: uuid:roteador-stand-in::" + lSt.group(1) + "\r\nLOCATION: " + localizacao + "\r\n\r\n").getBytes();
                lSocket.send(new DatagramPacket(lResposta, lResposta.length, lPacote.getSocketAddress()));
            }
        }
    }

    private static String descricao() {
        // The SCPD and event URLs listed here have no handler, so HttpServer answers 404 for them,
        // unlike a real device, which serves both.
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
                + "<friendlyName>Roteador (stand-in)</friendlyName><serviceList>"
                + "<service><serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:WANCommonIFC1</serviceId><controlURL>/controle</controlURL>"
                + "<eventSubURL>/evento</eventSubURL><SCPDURL>/cif.xml</SCPDURL></service>"
                + "<service><serviceType>" + SERVICO_IP + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId><controlURL>/controle</controlURL>"
                + "<eventSubURL>/evento</eventSubURL><SCPDURL>/ip.xml</SCPDURL></service>"
                + "</serviceList></device></root>";
    }

    private void tratarAcao(HttpExchange aTroca) throws IOException {
        String lsAcao = aTroca.getRequestHeaders().getFirst("SOAPAction").replace("\"", "");
        lsAcao = lsAcao.substring(lsAcao.indexOf('#') + 1);
        String lsCorpo = new String(aTroca.getRequestBody().readAllBytes());
        String lsChave = argumento(lsCorpo, "NewExternalPort") + "/" + argumento(lsCorpo, "NewProtocol");
        System.out.println(lsAcao + " " + lsChave);
        switch (lsAcao) {
            case "GetStatusInfo":
                responder(aTroca, 200, envelope(lsAcao, "<NewConnectionStatus>Connected</NewConnectionStatus>"
                        + "<NewLastConnectionError>ERROR_NONE</NewLastConnectionError><NewUptime>1</NewUptime>"));
                break;
            case "GetSpecificPortMappingEntry": {
                String[] lMapeamento = mapeamentos.get(lsChave);
                if (lMapeamento == null) {
                    responder(aTroca, 500, falha(714, "NoSuchEntryInArray"));
                } else {
                    // Enabled is always 1 and the lease is always 0, whatever was requested.
                    responder(aTroca, 200, envelope(lsAcao, "<NewInternalPort>" + lMapeamento[1] + "</NewInternalPort>"
                            + "<NewInternalClient>" + lMapeamento[0] + "</NewInternalClient><NewEnabled>1</NewEnabled>"
                            + "<NewPortMappingDescription>" + lMapeamento[2] + "</NewPortMappingDescription>"
                            + "<NewLeaseDuration>0</NewLeaseDuration>"));
                }
                break;
            }
            case "AddPortMapping": {
                // NewRemoteHost, NewEnabled and NewLeaseDuration are ignored, so an entry is keyed
                // only by external port and protocol.
                String[] lMapeamento = {argumento(lsCorpo, "NewInternalClient"), argumento(lsCorpo, "NewInternalPort"),
                    argumento(lsCorpo, "NewPortMappingDescription")};
                mapeamentos.put(lsChave, lMapeamento);
                System.out.println("Mapeamento " + lsChave + " -> " + lMapeamento[0] + ":" + lMapeamento[1] + " (" + lMapeamento[2] + ")");
                responder(aTroca, 200, envelope(lsAcao, ""));
                break;
            }
            default:
                responder(aTroca, 500, falha(401, "Invalid Action"));
        }
    }

    private static String argumento(String asCorpo, String asNome) {
        Matcher lValor = Pattern.compile("<" + asNome + ">(.*?)</" + asNome + ">").matcher(asCorpo);
        return lValor.find() ? lValor.group(1) : "";
    }

    private static String envelope(String asAcao, String asConteudo) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + asAcao + "Response xmlns:u=\"" + SERVICO_IP + "\">" + asConteudo + "</u:" + asAcao + "Response>"
                + "</s:Body></s:Envelope>";
    }

    private static String falha(int aiCodigo, String asDescricao) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + aiCodigo + "</errorCode>"
                + "<errorDescription>" + asDescricao + "</errorDescription></UPnPError></detail>"
                + "</s:Fault></s:Body></s:Envelope>";
    }

    private static void responder(HttpExchange aTroca, int aiStatus, String asCorpo) throws IOException {
        byte[] lCorpo = asCorpo.getBytes();
        aTroca.getResponseHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
        aTroca.sendResponseHeaders(aiStatus, lCorpo.length);
        try (OutputStream lSaida = aTroca.getResponseBody()) {
            lSaida.write(lCorpo);
        }
    }
}
