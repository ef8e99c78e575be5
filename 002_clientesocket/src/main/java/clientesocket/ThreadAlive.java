/*
 * Asks the manager, over a socket request of type 13 carrying this client's identifier and
 * version, whether the client's status changed, then logs the reply and updates shared static
 * flags in AcessoPBCliente and Enderecos from its code.
 */
package clientesocket;

import comum.ControleLog;
import comum.Enderecos;
import comum.ThreadBase;

import comunicacao.SocketUtils;

import dados.DadosRequisicao;
import dados.DadosRetorno;

public class ThreadAlive extends ThreadBase {
	
	ControleLog iControleLog = new ControleLog();
	
	public void acoesExcecao(Exception p_poException){
		iControleLog.log("Thread alive cliente : "+p_poException.getMessage());
	}
	
	/**
	 * The returned reply is discarded here; only the flag changes made by verificarCancelamento
	 * matter to this path.
	 */
	@ Override public void executar(){
		verificarCancelamento();
	}
	
	public DadosRetorno verificarCancelamento(){
		
		DadosRequisicao dadosRequisicao     = new DadosRequisicao();
		
		iControleLog.log("Inicio ThreadAlive->verificarCancelamento");
		
		dadosRequisicao.setCodigoIdentificador(AcessoPBCliente.getCodigoIdentificador());
		dadosRequisicao.setTipo(13);	
		dadosRequisicao.setVersao(AcessoPBCliente.getVersao());	
		
		DadosRetorno dadosRetorno           = SocketUtils.enviarRequisicaoGerenciador(dadosRequisicao);
		
		// A null reply is only logged: no flag changes, and null is returned to the caller.
		if(dadosRetorno == null)
			iControleLog.log("ThreadAlive->verificarCancelamento dadosRetorno NULO!");
		else{
			iControleLog.log("ThreadAlive->verificarCancelamento dadosRetorno.getCodigo(): "+dadosRetorno.getCodigo());
			if(dadosRetorno.getMensagem() == null)
				iControleLog.log("ThreadAlive->verificarCancelamento dadosRetorno.getMensagem() NULO!");
			else
				iControleLog.log("ThreadAlive->verificarCancelamento dadosRetorno.getMensagem(): "+dadosRetorno.getMensagem());
		}
		
		if(dadosRetorno != null){
			// Only codes -8, -7 and 1 change state; any other code leaves every flag as it was.
			// For example, a reply of -7 marks the client restricted until a later reply of 1
			// clears it.
			switch (dadosRetorno.getCodigo()) {
			case -8:
				// ambiente deixa de estar definido e o endereço de comunicação volta a ser autenticado
				Enderecos.setAmbienteDefinido(false);
				AcessoPBCliente.setAutenticarEnderecoComunicacao(true);
				break;
			case -7:
				AcessoPBCliente.setClienteRestrito(true);
				break;
			case 1:
				AcessoPBCliente.setClienteRestrito(false);
				break;
			default:
				break;
			}
		}
		iControleLog.log("Fim ThreadAlive->verificarCancelamento");
		
		return dadosRetorno;
	}
	
}
