package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import comum.JAXBUtils;

import comunicacao.SocketUtils;

import dados.DadosRequisicao;
import dados.DadosRequisicaoCliente;
import dados.DadosRetorno;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not part of the product: a plain in-memory replacement for the manager server (the
 * "Gerenciador") that tells servers, offices and clients which server to use, and for the update
 * server behind Enderecos.linkAtualizacao. It listens on loopback only.
 *
 * Usage: java -jar stubs/target/stubs.jar PORT [UPDATE_FOLDER]
 * The update folder offers FOLDER/TIPO/VERSAO.EXT, answered as "versao|link".
 * The account check (tipos 11 and 13) always answers -7 and the Box-e check (12 and 14) -1.
 */
public class Gerenciador {

    private static class Servidor {
        long identificador;
        String host;
        int porta;
        long quantidadeThreadsConcorrentes;
    }

    private static class Escritorio {
        String ip;
        int porta;
        boolean servidorp2p;
        String versao;
    }

    private final List<Servidor> servidores = new CopyOnWriteArrayList<>();
    private final Map<Long, Escritorio> escritorios = new ConcurrentHashMap<>();
    private final Set<Long> testesP2PSolicitados = ConcurrentHashMap.newKeySet();
    private final File pastaAtualizacao;
    private final HttpServer servidorHttp;

    public Gerenciador(int aiPorta, File aPastaAtualizacao) throws IOException {
        pastaAtualizacao = aPastaAtualizacao;
        servidorHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aiPorta), 0);
        servidorHttp.createContext("/", this::tratarRequisicao);
        servidorHttp.createContext("/linkAtualizacao.jsp", this::tratarLinkAtualizacao);
        servidorHttp.createContext("/arquivos/", this::tratarArquivo);
        servidorHttp.setExecutor(Executors.newCachedThreadPool());
        servidorHttp.start();
    }

    public static void main(String[] args) throws IOException {
        new Gerenciador(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("Gerenciador (stand-in) ouvindo em 127.0.0.1:" + args[0]);
    }

    public int getPorta() {
        return servidorHttp.getAddress().getPort();
    }

    public void parar() {
        servidorHttp.stop(0);
    }

    private void tratarRequisicao(HttpExchange aTroca) throws IOException {
        String lsCorpo = new String(aTroca.getRequestBody().readAllBytes());
        int liInicio = lsCorpo.indexOf("<conteudopostchupacabrahttp>");
        int liFim = lsCorpo.indexOf("</conteudopostchupacabrahttp>");
        DadosRetorno lDadosRetorno;
        try {
            DadosRequisicao lDados = JAXBUtils.xmlToDadosRequisicao(lsCorpo.substring(liInicio + "<conteudopostchupacabrahttp>".length(), liFim));
            lDadosRetorno = processar(lDados, aTroca.getRemoteAddress().getAddress().getHostAddress());
        } catch (Exception ex) {
            lDadosRetorno = new DadosRetorno(-1, "Requisição inválida: " + ex);
        }
        try {
            responder(aTroca, 200, lDadosRetorno.toXML().getBytes());
        } catch (javax.xml.bind.JAXBException ex) {
            responder(aTroca, 500, ex.toString().getBytes());
        }
    }

    private DadosRetorno processar(DadosRequisicao aDados, String asIpOrigem) {
        Escritorio lEscritorio = escritorios.get(aDados.getCodigoIdentificador());
        switch (aDados.getTipo()) {
            case 4: {
                Servidor lServidor = new Servidor();
                lServidor.identificador = servidores.size() + 1;
                lServidor.host = aDados.getHost();
                lServidor.porta = aDados.getPorta();
                servidores.add(lServidor);
                return new DadosRetorno(1, String.valueOf(lServidor.identificador));
            }
            case 9:
                for (Servidor lServidor : servidores) {
                    if (lServidor.identificador == aDados.getIdentificadorServidor()) {
                        lServidor.quantidadeThreadsConcorrentes = aDados.getQuantidadeThreadsConcorrentes();
                        return new DadosRetorno(1);
                    }
                }
                return new DadosRetorno(-1, "Servidor não registrado.");
            case 15: {
                List<String> lLista = new ArrayList<>();
                for (Servidor lServidor : servidores) {
                    lLista.add(lServidor.host + "%t" + lServidor.porta);
                }
                return lLista.isEmpty() ? new DadosRetorno(-1, "Nenhum servidor registrado.") : new DadosRetorno(1, String.join("%n", lLista));
            }
            case 3:
                lEscritorio = new Escritorio();
                lEscritorio.versao = aDados.getVersao();
                if (aDados.isComunicacaop2p()) {
                    lEscritorio.ip = asIpOrigem;
                    lEscritorio.porta = aDados.getPorta();
                    lEscritorio.servidorp2p = true;
                } else {
                    Servidor lMenosOcupado = null;
                    for (Servidor lServidor : servidores) {
                        if (lMenosOcupado == null || lServidor.quantidadeThreadsConcorrentes < lMenosOcupado.quantidadeThreadsConcorrentes) {
                            lMenosOcupado = lServidor;
                        }
                    }
                    if (lMenosOcupado == null) {
                        return new DadosRetorno(-1, "Nenhum servidor registrado.");
                    }
                    lEscritorio.ip = lMenosOcupado.host;
                    lEscritorio.porta = lMenosOcupado.porta;
                }
                escritorios.put(aDados.getCodigoIdentificador(), lEscritorio);
                return enderecoEscritorio(lEscritorio);
            case 10:
                if (lEscritorio == null) {
                    return new DadosRetorno(-1, "Escritório não registrado.");
                }
                lEscritorio.versao = aDados.getVersao();
                return new DadosRetorno(1);
            case 7:
                escritorios.remove(aDados.getCodigoIdentificador());
                return new DadosRetorno(1);
            case 8:
                return new DadosRetorno(1);
            case 1:
                if (lEscritorio == null) {
                    return new DadosRetorno(-1, "Escritório não registrado.");
                }
                if (aDados.getVersao() != null && lEscritorio.versao != null && aDados.getVersao().compareToIgnoreCase(lEscritorio.versao) < 0) {
                    return new DadosRetorno(-9, lEscritorio.versao);
                }
                return enderecoEscritorio(lEscritorio);
            case 2:
                testesP2PSolicitados.add(aDados.getCodigoIdentificador());
                return new DadosRetorno(1);
            case 6:
                return new DadosRetorno(1, String.valueOf(testesP2PSolicitados.remove(aDados.getCodigoIdentificador())));
            case 5: {
                DadosRequisicaoCliente lTeste = new DadosRequisicaoCliente();
                lTeste.setTipo(9);
                DadosRetorno lDadosRetorno = SocketUtils.enviarRequisicao(lTeste, asIpOrigem, aDados.getPorta());
                if (lDadosRetorno != null && lDadosRetorno.getCodigo() == 1) {
                    return new DadosRetorno(1);
                }
                return new DadosRetorno(-1, "Sem comunicação com " + asIpOrigem + ":" + aDados.getPorta()
                        + (lDadosRetorno == null ? "" : " - " + lDadosRetorno.getMensagem()));
            }
            case 11:
            case 13:
                return new DadosRetorno(-7, "Conta com restrição.");
            case 12:
            case 14:
                return new DadosRetorno(-1, "Nenhum Box-e contratado.");
            default:
                return new DadosRetorno(-1, "Tipo de requisição desconhecido: " + aDados.getTipo());
        }
    }

    private static DadosRetorno enderecoEscritorio(Escritorio aEscritorio) {
        DadosRetorno lDadosRetorno = new DadosRetorno(1);
        lDadosRetorno.setIp(aEscritorio.ip);
        lDadosRetorno.setPorta(aEscritorio.porta);
        lDadosRetorno.setServidorp2p(aEscritorio.servidorp2p);
        return lDadosRetorno;
    }

    /**
     * GET /linkAtualizacao.jsp?tipo=T&amp;sistemaVersao=S&amp;versao=V: "versao|link" of the newest
     * file offered for tipo T, or an empty answer.
     */
    private void tratarLinkAtualizacao(HttpExchange aTroca) throws IOException {
        String lsTipo = "";
        for (String lsParametro : aTroca.getRequestURI().getQuery().split("&")) {
            if (lsParametro.startsWith("tipo=")) {
                lsTipo = lsParametro.substring(5);
            }
        }
        File[] lArquivos = pastaAtualizacao == null ? null : new File(pastaAtualizacao, lsTipo).listFiles(File::isFile);
        String lsResposta = "";
        String lsVersaoMaior = null;
        for (File lArquivo : lArquivos == null ? new File[0] : lArquivos) {
            String lsVersao = lArquivo.getName().replaceFirst("\\.[^.]*$", "");
            if (lsVersaoMaior == null || lsVersao.compareToIgnoreCase(lsVersaoMaior) > 0) {
                lsVersaoMaior = lsVersao;
                lsResposta = lsVersao + "|http://" + aTroca.getRequestHeaders().getFirst("Host") + "/arquivos/" + lsTipo + "/" + lArquivo.getName();
            }
        }
        responder(aTroca, 200, lsResposta.getBytes());
    }

    private void tratarArquivo(HttpExchange aTroca) throws IOException {
        File lArquivo = new File(pastaAtualizacao, aTroca.getRequestURI().getPath().substring("/arquivos/".length()));
        if (pastaAtualizacao != null && lArquivo.isFile() && !aTroca.getRequestURI().getPath().contains("..")) {
            responder(aTroca, 200, Files.readAllBytes(lArquivo.toPath()));
        } else {
            responder(aTroca, 404, new byte[0]);
        }
    }

    private static void responder(HttpExchange aTroca, int aiStatus, byte[] aCorpo) throws IOException {
        aTroca.sendResponseHeaders(aiStatus, aCorpo.length == 0 ? -1 : aCorpo.length);
        try (OutputStream lSaida = aTroca.getResponseBody()) {
            lSaida.write(aCorpo);
        }
    }
}
