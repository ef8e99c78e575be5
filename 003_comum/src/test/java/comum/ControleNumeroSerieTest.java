/*
 * Fixes the modulo-11 check digit that ControleNumeroSerie appends, with weights starting at 2 on
 * the rightmost digit, and the validation that accepts exactly those outputs.
 */
package comum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ControleNumeroSerieTest {

    private final ControleNumeroSerie controle = new ControleNumeroSerie();

    @Test
    void digitoVerificadorModulo11() {
        // 1*7 + 2*6 + 3*5 + 4*4 + 5*3 + 6*2 = 77, 77 % 11 = 0 -> 11 -> 0
        assertEquals("1234560", controle.gerarIdentificador("123456"));
        // 1*2 = 2 -> 11 - 2 = 9
        assertEquals("19", controle.gerarIdentificador("1"));
        // weights cycle back to 2 after 9: 9 ones -> 2+3+...+9+2 = 46, 46 % 11 = 2 -> 9
        assertEquals("1111111119", controle.gerarIdentificador("111111111"));
        // 5*2 = 10, 10 % 11 = 10 -> 1
        assertEquals("51", controle.gerarIdentificador("5"));
    }

    @Test
    void validarIdentificador() {
        // The accepted values are outputs of gerarIdentificador above; the rejected ones cover a
        // wrong last digit, a lone character, a non-digit and an empty string.
        assertTrue(controle.ValidarIdentificador("1234560"));
        assertTrue(controle.ValidarIdentificador("1111111119"));
        assertFalse(controle.ValidarIdentificador("1234561"));
        assertFalse(controle.ValidarIdentificador("0"));
        assertFalse(controle.ValidarIdentificador("12a4560"));
        assertFalse(controle.ValidarIdentificador(""));
    }
}
