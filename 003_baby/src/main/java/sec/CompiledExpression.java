package sec;

import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;

/**
 * A function of x and t compiled by {@link ExpressionCompiler}. A result that is not a real
 * number (e.g. sqrt(-1)) throws, as it does in the game's check.
 */
public class CompiledExpression {

	private final JEP jep;
	private final Node node;

	CompiledExpression(JEP jep, Node node) {
		this.jep = jep;
		this.node = node;
	}

	public double evaluate(double x, double t) throws ParseException {
		jep.addVariable("x", x);
		jep.addVariable("t", t);
		return (Double) jep.evaluate(node);
	}
}
