package sec;

import org.nfunk.jep.JEP;
import org.nfunk.jep.ParseException;

/**
 * Compiles a function string f(x, t) once, for fast repeated evaluation. It reads the same syntax
 * as the game's JEP check (standard constants and functions, implicit multiplication), so the
 * drawn curve and the check agree.
 */
public class ExpressionCompiler {

	public CompiledExpression compile(String function) throws ParseException {
		JEP jep = new JEP();
		jep.addStandardConstants();
		jep.addStandardFunctions();
		jep.addVariable("x", 0);
		jep.addVariable("t", 0);
		jep.setImplicitMul(true);
		return new CompiledExpression(jep, jep.parse(function));
	}
}
