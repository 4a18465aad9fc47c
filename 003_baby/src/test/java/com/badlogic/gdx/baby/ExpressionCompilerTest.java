/*
 * Checks ExpressionCompiler results against plain Math: the game syntax with x and t, implicit
 * multiplication, e and pi, %, and the two failures, a parse error and a non-real result.
 */
package com.badlogic.gdx.baby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import sec.CompiledExpression;
import sec.ExpressionCompiler;

class ExpressionCompilerTest {

	@Test
	void compilesTheGameSyntaxAndEvaluatesWithXAndT() throws Exception {
		ExpressionCompiler ec = new ExpressionCompiler();
		CompiledExpression menu = ec.compile("-abs(cos(x + 1*pi/4)) + sin(x+t*5)");
		assertEquals(-Math.abs(Math.cos(2 + Math.PI / 4)) + Math.sin(2 + 0.5 * 5), menu.evaluate(2, 0.5), 1e-9);
		// 2x+1 at x=3 gives 7 only if the juxtaposed 2x is read as 2*x.
		assertEquals(7, ec.compile("2x+1").evaluate(3, 0), 1e-9);
		assertEquals(Math.exp(1), ec.compile("e^(x/3)").evaluate(3, 0), 1e-9);
		// At x=25 the result is -5 whether the minus applies before or after the remainder by 20.
		assertEquals(-5, ec.compile("-x%20").evaluate(25, 0), 1e-9);
	}

	@Test
	void rejectsWrongInputAndNonRealResults() throws Exception {
		ExpressionCompiler ec = new ExpressionCompiler();
		assertThrows(Exception.class, () -> ec.compile("2+*"));
		// sqrt(x) compiles, but evaluating it at -1 throws because the result is not real.
		assertThrows(Exception.class, () -> ec.compile("sqrt(x)").evaluate(-1, 0));
	}
}
