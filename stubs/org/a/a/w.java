// Stand-in for the calculator's expression evaluator: hands the expression on to exp4j.
package org.a.a;

import net.objecthunter.exp4j.ExpressionBuilder;

public class w {
    /** Evaluates + - * / with decimals and precedence; throws (IllegalArgumentException, ArithmeticException) on a malformed expression. */
    public double a(String expression) {
        return new ExpressionBuilder(expression).build().evaluate();
    }
}
