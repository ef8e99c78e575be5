package comum;

/**
 * O código identificador do escritório é o número de série seguido de um dígito verificador
 * (módulo 11, pesos de 2 a 9 da direita para a esquerda; restos que dariam 10 ou 11 dão 0).
 */
public class ControleNumeroSerie {

    public String gerarIdentificador(String asNumeroSerieBanco) {
        String lsDigitos = asNumeroSerieBanco.replaceAll("\\D", "");
        return lsDigitos + calcularDigito(lsDigitos);
    }

    public boolean ValidarIdentificador(String asIdentificador) {
        if (asIdentificador == null || !asIdentificador.matches("\\d{2,}")) {
            return false;
        }
        int liUltimo = asIdentificador.length() - 1;
        return calcularDigito(asIdentificador.substring(0, liUltimo)) == asIdentificador.charAt(liUltimo) - '0';
    }

    private int calcularDigito(String asDigitos) {
        int liSoma = 0;
        int liPeso = 2;
        for (int i = asDigitos.length() - 1; i >= 0; i--) {
            liSoma += (asDigitos.charAt(i) - '0') * liPeso;
            liPeso = liPeso == 9 ? 2 : liPeso + 1;
        }
        int liDigito = 11 - liSoma % 11;
        return liDigito >= 10 ? 0 : liDigito;
    }
}
