// Stand-in for the calculator's expression evaluator: hands the expression on to exp4j.
package org.a.a;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.operator.Operator;

public class w {
    /** "/" divides as doubles do: a zero divisor gives Infinity or NaN. */
    private static final Operator DIVIDE = new Operator("/", 2, true, Operator.PRECEDENCE_DIVISION) {
        @Override
        public double apply(double... args) {
            return args[0] / args[1];
        }
    };

    /** Evaluates + - * / with decimals and precedence; throws (IllegalArgumentException, ArithmeticException) on a malformed expression. */
    public double a(String expression) {
        return new ExpressionBuilder(expression).operator(DIVIDE).build().evaluate();
    }
}
