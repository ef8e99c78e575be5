package exemplos;

import dados.DadosEmpresa;
import dados.DadosRequisicaoCliente;
import dados.DadosRetorno;

import escritorio.ClasseAcessoPB;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import servidorsocket.ServidorSocket;

/**
 * STAND-IN for the office's desktop program, which loads ClasseAcessoPB: it plays that program's
 * part and no more. Usage:
 * ExemploEscritorio HOST_GERENCIADOR PORTA_GERENCIADOR CAMINHO_LOG NUMERO_SERIE CNPJ[,CNPJ...] [PORTA_P2P [METODO [PORTA_EXTERNA]]]
 * With PORTA_P2P the office runs in P2P mode (metodo 1, or 2 for UPnP) with its own server on that
 * port, also its external port unless PORTA_EXTERNA is given. The manager stand-in also serves the
 * new versions. With -DiniciarThreads=true it starts the background threads as the desktop does.
 * After each round of notes it waits for a line on standard input; "sair" or its end stops it.
 */
public class ExemploEscritorio {

    public static void main(String[] args) throws Exception {
        ClasseAcessoPB lAcesso = new ClasseAcessoPB();
        lAcesso.setHostGerenciadorPrincipal(args[0]);
        lAcesso.setPortaGerenciadorPrincipal(Integer.parseInt(args[1]));
        lAcesso.setHostGerenciadorSecundario(args[0]);
        lAcesso.setPortaGerenciadorSecundario(Integer.parseInt(args[1]));
        lAcesso.setLinkAtualizacao("http://" + args[0] + ":" + args[1]);
        ClasseAcessoPB.setVersaoContabil("1");
        ClasseAcessoPB.setCaminhoLog(args[2]);

        String lsIdentificador = lAcesso.gerarCodigoIdentificador(args[3]);
        System.out.println("Código identificador: " + lsIdentificador);
        String[] lsCnpjs = args[4].split(",");
        ClasseAcessoPB.setCodigoIdentificador(Long.parseLong(lsIdentificador));
        ClasseAcessoPB.setNumeroSerie(Long.parseLong(args[3]));
        ClasseAcessoPB.setVersao("1.0");
        ClasseAcessoPB.setQuantidadeEmpresas(lsCnpjs.length);
        boolean lbP2P = args.length > 5;
        if (lbP2P) {
            int liPorta = Integer.parseInt(args[5]);
            ClasseAcessoPB.setPortaInterna(liPorta);
            ClasseAcessoPB.setPortaExterna(args.length > 7 ? Integer.parseInt(args[7]) : liPorta);
            ClasseAcessoPB.setMetodoComunicacao(args.length > 6 ? Integer.parseInt(args[6]) : ClasseAcessoPB.COMUNICACAO_P2P_NAT);
            // the office's own server listens on loopback only here
            ServidorSocket.setHost("127.0.0.1");
        } else {
            ClasseAcessoPB.setMetodoComunicacao(ClasseAcessoPB.COMUNICACAO_WEB);
        }
        lAcesso.setExecutandoEscritorio(true);

        imprimir("definirAmbiente", lAcesso.definirAmbiente(true));
        if (lbP2P) {
            imprimir("testarAberturaSocket", ClasseAcessoPB.testarAberturaSocket(ClasseAcessoPB.getPortaInterna()));
            imprimir("inicializaServidorSocket", ClasseAcessoPB.inicializaServidorSocket());
            Thread.sleep(500);
            System.out.println("isServidorIniciado: " + ClasseAcessoPB.isServidorIniciado());
            imprimir("testarComunicacaoP2P", ClasseAcessoPB.testarComunicacaoP2P());
        }
        imprimir("registrarEscritorio", lAcesso.registrarEscritorio());

        DadosRequisicaoCliente lConfiguracao = new DadosRequisicaoCliente();
        lConfiguracao.setTipo(4);
        lConfiguracao.setCodigoIdentificador(ClasseAcessoPB.getCodigoIdentificador());
        for (String lsCnpj : lsCnpjs) {
            DadosEmpresa lEmpresa = new DadosEmpresa();
            lEmpresa.setCnpj(lsCnpj);
            lEmpresa.setPermiteBaixarNotas(true);
            lConfiguracao.getListaEmpresas().add(lEmpresa);
        }
        ClasseAcessoPB.setXmlConfiguracaoEmpresas(lConfiguracao.toXML());
        imprimir("EnviarXml (configuração)", lAcesso.EnviarXml(lConfiguracao.toXML()));
        if (Boolean.getBoolean("iniciarThreads")) {
            imprimir("iniciarThreads", lAcesso.iniciarThreads());
        }

        BufferedReader lEntrada = new BufferedReader(new InputStreamReader(System.in));
        String lsLinha;
        do {
            DadosRetorno lNota = lAcesso.BuscarNota();
            imprimir("BuscarNota", lNota);
            while (lNota.getCodigo() == 1) {
                DadosRequisicaoCliente lDadosNota = lAcesso.ConverterClasses(lNota);
                System.out.println("Nota " + lDadosNota.getChaveNota() + " da empresa " + lDadosNota.getCnpj() + ":");
                System.out.println(lAcesso.ajustarNotaBaixada(lDadosNota.getConteudo()));
                System.out.println("MarcarNotaBaixada: " + lAcesso.MarcarNotaBaixada(lDadosNota.getChaveNota()));
                lNota = lAcesso.BuscarNota();
                imprimir("BuscarNota", lNota);
            }
            System.out.println("Enter busca as notas de novo; 'sair' encerra.");
            lsLinha = lEntrada.readLine();
        } while (lsLinha != null && !lsLinha.equals("sair"));
        lAcesso.interromperThreads();
        System.exit(0);
    }

    static void imprimir(String asOperacao, DadosRetorno aDadosRetorno) {
        System.out.println(asOperacao + ": " + aDadosRetorno.getCodigo() + " - " + aDadosRetorno.getMensagem());
    }
}
