package comunicacao;

import dados.DadosRetorno;

import java.io.IOException;
import java.net.Proxy;

/**
 * Uma conexão que leva uma requisição ao servidor ou ao Gerenciador e traz a resposta.
 */
public interface Requisicao {

    void inicializaConexao(String ip, int porta, Proxy proxy);

    boolean enviarDados(String asDados);

    DadosRetorno getRetornoCompleto();

    void finalizarConexao() throws IOException;
}
