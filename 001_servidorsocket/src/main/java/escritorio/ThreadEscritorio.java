/*
 * Checks the office's status and then looks for a newer version of the program to download.
 * executar first asks ClasseAcessoPB's office communication object to verify the office's status.
 * Unless the web-domain flag is set, it then asks the update service for the latest version. The
 * reply is text in the form "version|link". validaRetornoSGD extracts the link and
 * getVersaoRetornoSGD extracts the version, and a successful download is recorded in
 * ClasseAcessoPB. A stop request is also passed to the InternetUtils instance that performs both
 * the request and the download.
 */
package escritorio;

import comum.ControleLog;
import comum.Enderecos;
import comum.ThreadBase;

import comunicacao.InternetUtils;

import dados.DadosRetorno;

public class ThreadEscritorio extends ThreadBase
{

   private final ControleLog controleLog = new ControleLog();
   private final InternetUtils internetUtils = new InternetUtils();

   /**
    * Keeps the thread's stop flag and the download cancel flag on the shared InternetUtils in
    * step, so stopping the thread also cancels the transfer.
    */
   @Override
   public void setPararThread(boolean pararThread)
   {
      super.setPararThread(pararThread);
      internetUtils.setCancelarDownload(pararThread);
   }

   /**
    * Exceptions are only logged at error level; nothing is rethrown or retried.
    */
   public void acoesExcecao(Exception ex)
   {
      controleLog.log(ControleLog.ERRO, "Exceção na ThreadEscritorio: " + ex);
   }

   /**
    * The status check always runs before the version check, and neither returns a result to the
    * caller.
    */
   public void executar()
   {
      this.verificaSituacaoEscritorio();
      this.verificaVersaoDisponivel();
   }

   public void verificaSituacaoEscritorio()
   {

      ClasseAcessoPB.getComunicacaoEscritorio().verificaSituacaoEscritorio();
   }

   private void verificaVersaoDisponivel()
   {
      if (!ClasseAcessoPB.isDominioWeb())
      {
         controleLog.log("Iniciando verificaVersaoDisponivel...");

         String lsVersaoBuscaNFe = ClasseAcessoPB.getVersao();
         String lsVersaoContabil = ClasseAcessoPB.getVersaoContabil();
         // The request URL is the update link, then the office parameters, then the accounting
         // version, so the reply is relative to the installed accounting version.
         String lsLinkSGD = Enderecos.getLinkAtualizacao() + Enderecos.PARAMETROS_ATUALIZACAO_ESCRITORIO
                 + lsVersaoContabil;

         controleLog.log("Versão do Busca NF-e atual: " + lsVersaoBuscaNFe);
         controleLog.log("Versão do Contábil: " + lsVersaoContabil);

         DadosRetorno dadosRetorno = internetUtils.enviaRequisicao(lsLinkSGD);

         // Only code 1 is treated as success. Its message carries the raw reply text that is
         // parsed below.
         if (dadosRetorno.getCodigo() == 1)
         {
            String lsRetornoSGD = dadosRetorno.getMensagem();

            dadosRetorno = validaRetornoSGD(lsRetornoSGD);
            // If validation fails, the error has already been logged inside validaRetornoSGD, and
            // the new-version flag is left as it was.
            if (dadosRetorno.getCodigo() == 1)
            {
               String lsLinkDownload = dadosRetorno.getMensagem();
               // This is called only after validation returned 1, which guarantees a pipe after
               // the first character, so the substring cannot fail.
               String lsVersaoBuscaNFeDisponivel = getVersaoRetornoSGD(lsRetornoSGD);

               controleLog.log("Versão do Busca NF-e disponível no FTP: " + lsVersaoBuscaNFeDisponivel);

               // The comparison is lexical and ignores case. For example, available "2.1" against
               // current "2.0" differs at index 2, where '1' > '0', so the download starts. Equal
               // strings give 0 and take the up-to-date branch.
               if (lsVersaoBuscaNFeDisponivel.compareToIgnoreCase(lsVersaoBuscaNFe) > 0)
               {
                  controleLog.log("Iniciando download da versão " + lsVersaoBuscaNFeDisponivel + " do Busca NF-e.");

                  dadosRetorno = internetUtils.realizarDownload(lsLinkDownload);

                  if (dadosRetorno.getCodigo() == 1)
                  {
                     // On success, the message returned by realizarDownload is stored as the
                     // downloaded file, together with the flag.
                     ClasseAcessoPB.setNovaVersaoDisponivel(true);
                     ClasseAcessoPB.setArquivoBaixado(dadosRetorno.getMensagem());
                  }
                  else
                  {
                     controleLog.log(ControleLog.ERRO, "Erro ao realizar download:" + dadosRetorno.getMensagem());
                  }
               }
               else
               {
                  controleLog.log("Versão do Busca NF-e atualizado.");
                  ClasseAcessoPB.setNovaVersaoDisponivel(false);
               }
            }
         }
         else
         {
            controleLog.log(ControleLog.ERRO, "Erro ao enviar requisição para o SGD: "
                    + dadosRetorno.getMensagem());
         }

         controleLog.log("Fim verificaVersaoDisponivel...");
      }
      else
      {
         controleLog.log("Verificação de nova versão não realizada por ser DomínioWeb...");
      }
   }

   // O retorno do SGD tem o formato "versao|linkDownload"
   private DadosRetorno validaRetornoSGD(String asRetornoSGD)
   {
      String lsMensagemErro = "";
      DadosRetorno dadosRetorno = null;

      if (asRetornoSGD != null)
      {
         int liPosPipe = asRetornoSGD.indexOf("|");
         // A value > 0 rejects both a missing pipe (-1) and a pipe at index 0, so the version part
         // is never empty. For example, "1.5|arq" has its pipe at 3 and yields link "arq".
         if (liPosPipe > 0)
         {
            String lsLinkDownload = asRetornoSGD.substring(liPosPipe + 1, asRetornoSGD.length());
            // A link made only of whitespace is rejected, just like an empty one.
            if (lsLinkDownload != null && !lsLinkDownload.trim().equals(""))
            {
               dadosRetorno = new DadosRetorno(1, lsLinkDownload);
            }
            else
            {
               lsMensagemErro = "Link de download inválido.";
            }
         }
         else
         {
            lsMensagemErro = "Retorno do SGD inválido.";
         }
      }
      else
      {
         lsMensagemErro = "Retorno do SGD nulo.";
      }

      // Every branch that produced no result ends here with code -1 and its message, which is also
      // logged.
      if (dadosRetorno == null)
      {
         dadosRetorno = new DadosRetorno(-1, lsMensagemErro);
         controleLog.log(ControleLog.ERRO, lsMensagemErro);
      }

      return dadosRetorno;
   }

   /**
    * Assumes a pipe is present and returns everything before the first one. For example, "1.5|arq"
    * gives "1.5".
    */
   private String getVersaoRetornoSGD(String asRetornoSGD)
   {
      int liPosPipe = asRetornoSGD.indexOf("|");
      String lsVersaoDisponivel = asRetornoSGD.substring(0, liPosPipe);

      return lsVersaoDisponivel;
   }
}
