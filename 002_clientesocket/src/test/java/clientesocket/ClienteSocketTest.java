/*
 * Runs the command-line ClienteSocket with an IP, office 123455, company A and a folder of two
 * notes, capturing System.out to read the outcome. The program reaches the manager through the
 * default addresses in Enderecos, which are set here to the test's manager. Each line starting
 * with "Retorno: " yields one code; the first note is expected to go through (1) and the second to
 * meet the still-pending first one (3).
 */
package clientesocket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import comum.Enderecos;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Gerenciador;

/** ClienteSocket: every file of a folder goes as a note of one company; the second waits for the first. */
class ClienteSocketTest {

    @Test
    void enviaAPasta(@TempDir Path pasta) throws Exception {
        Gerenciador lGerenciador = AcessoPBClienteTest.ambiente("1.0", null);
        // the manager's default port, here the stand-in's
        Enderecos.setPortaGerenciadorPrincipal(lGerenciador.getPorta());
        Enderecos.setHostGerenciadorSecundario("127.0.0.1");
        Files.writeString(pasta.resolve("nota1.xml"), "<nfe>1</nfe>");
        Files.writeString(pasta.resolve("nota2.xml"), "<nfe>2</nfe>");

        PrintStream lSaidaOriginal = System.out;
        ByteArrayOutputStream lSaida = new ByteArrayOutputStream();
        System.setOut(new PrintStream(lSaida, true));
        try {
            ClienteSocket.main(new String[] {"127.0.0.1", "123455", "A", pasta.toString()});
        } finally {
            System.setOut(lSaidaOriginal);
        }
        // substring(9, 11) takes the two characters after the 9-character prefix "Retorno: ", and
        // trim drops the space after a one-digit code, so "Retorno: 1 ..." gives "1".
        List<String> lRetornos = lSaida.toString().lines().filter(l -> l.startsWith("Retorno: "))
                .map(l -> l.substring(9, 11).trim()).collect(Collectors.toList());
        assertEquals(List.of("1", "3"), lRetornos, lSaida.toString());
        lGerenciador.parar();
    }
}
