/*
 * Checks that a client on version 1.0, facing an office on 2.0, fetches the newer archive through
 * the manager's update link and answers 6 with the local path. The temporary folder holds archives
 * 1.5 and 2.0 under subfolder 3, and only 2.0.zip is expected. It is saved in java.io.tmpdir under
 * its own file name, matching how InternetUtils.realizarDownload names files.
 */
package clientesocket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dados.DadosRetorno;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Gerenciador;

/** A client older than its office downloads the new version and answers 6. */
class AcessoPBClienteVersaoTest {

    @Test
    void versaoNaoSuportadaBaixaANova(@TempDir Path pasta) throws Exception {
        Files.createDirectories(pasta.resolve("3"));
        Files.writeString(pasta.resolve("3/1.5.zip"), "antiga");
        Files.writeString(pasta.resolve("3/2.0.zip"), "nova versao");
        Gerenciador lGerenciador = AcessoPBClienteTest.ambiente("2.0", pasta.toFile());
        AcessoPBCliente lCliente = AcessoPBClienteTest.cliente(lGerenciador.getPorta());
        // The update link targets the manager's port, which serves the archives from the folder
        // above.
        lCliente.setLinkAtualizacao("http://127.0.0.1:" + lGerenciador.getPorta());

        DadosRetorno lRetorno = lCliente.enviarXml(AcessoPBClienteTest.nota(3, "k1", null));
        assertEquals(6, lRetorno.getCodigo());
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "2.0.zip").getAbsolutePath(), lRetorno.getMensagem());
        // The file content proves the 2.0 archive was fetched rather than the 1.5 one.
        assertEquals("nova versao", Files.readString(Path.of(lRetorno.getMensagem())));
        lGerenciador.parar();
    }
}
