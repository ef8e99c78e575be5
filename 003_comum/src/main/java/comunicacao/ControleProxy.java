/*
 * Holds one process-wide proxy setting in static fields. getProxy builds an HTTP Proxy from
 * endereco and porta when usaProxy is on, and returns NO_PROXY otherwise. The static block
 * installs the JVM's default Authenticator once, when the class loads. It reads usuario and senha
 * at each challenge, so later setter calls take effect without reinstalling it.
 */
package comunicacao;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

/**
 * Dados do proxy HTTP usado nas requisições, quando usaProxy está ligado.
 */
public class ControleProxy {

    private static boolean usaProxy;
    private static String endereco;
    private static int porta;
    private static String usuario;
    private static String senha;

    // Answers a proxy's authentication request with the credentials set at that moment.
    static {
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Only proxy challenges are answered, and only when a user is set; a null password
                // becomes an empty one. Returning null declines any other challenge, such as one
                // from the server itself.
                if (getRequestorType() == RequestorType.PROXY && usuario != null) {
                    return new PasswordAuthentication(usuario, senha == null ? new char[0] : senha.toCharArray());
                }
                return null;
            }
        });
    }

    public static void setUsaProxy(boolean usaProxy) {
        ControleProxy.usaProxy = usaProxy;
    }

    public static void setEndereco(String endereco) {
        ControleProxy.endereco = endereco;
    }

    public static void setPorta(int porta) {
        ControleProxy.porta = porta;
    }

    public static void setUsuario(String usuario) {
        ControleProxy.usuario = usuario;
    }

    public static void setSenha(String senha) {
        ControleProxy.senha = senha;
    }

    public static Proxy getProxy() {
        if (!usaProxy) {
            return Proxy.NO_PROXY;
        }
        // A new Proxy is built on each call, so changed fields apply to the next connection;
        // InetSocketAddress resolves endereco when it is created.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(endereco, porta));
    }
}
