package com.adventnet.me.opmanager.server.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates a collector's expression over WMI property values. Operators + - * / % ^ and ',' (a,b
 * gives b: the part before the comma only names the row, as in "Name,FreeSpace/1024"); functions
 * sum, max and min over a property's values; "$DELTA X" stands for the change of X since the last
 * poll (the caller replaces X's value), $DELTA_TIME and $POLL_PERIOD are values the caller puts in.
 */
public class ExpressionEvaluator
{
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?|[A-Za-z_$][\\w$.]*|[-+*/%^,()])");
    private static final List<String> FUNCTIONS = Arrays.asList("sum", "max", "min");
    private static final List<String> OPERATORS = Arrays.asList(",", "+", "-", "*", "/", "%", "^");

    /**
     * The expression's tokens in postfix order; "$DELTA" stays just before its variable.
     */
    public Vector convert_toPostFix(String expression)
    {
        Vector<String> out = new Vector<String>();
        Deque<String> ops = new ArrayDeque<String>();
        Matcher m = TOKEN.matcher(expression);
        int pos = 0;
        while (!expression.substring(pos).trim().isEmpty())
        {
            if (!m.find(pos) || m.start() != pos)
            {
                throw new IllegalArgumentException("Invalid expression " + expression + " at " + pos);
            }
            pos = m.end();
            String token = m.group(1);
            if (FUNCTIONS.contains(token) || token.equals("("))
            {
                ops.push(token);
            }
            else if (token.equals(")"))
            {
                while (!ops.peek().equals("("))
                {
                    out.add(ops.pop());
                }
                ops.pop();
                if (!ops.isEmpty() && FUNCTIONS.contains(ops.peek()))
                {
                    out.add(ops.pop());
                }
            }
            else if (OPERATORS.contains(token))
            {
                while (!ops.isEmpty() && OPERATORS.contains(ops.peek()) && (precedence(ops.peek()) > precedence(token) || (precedence(ops.peek()) == precedence(token) && !token.equals("^"))))
                {
                    out.add(ops.pop());
                }
                ops.push(token);
            }
            else
            {
                out.add(token);
            }
        }
        while (!ops.isEmpty())
        {
            out.add(ops.pop());
        }
        return out;
    }

    private int precedence(String op)
    {
        return op.equals(",") ? 0 : "+-".contains(op) ? 1 : op.equals("^") ? 3 : 2;
    }

    /**
     * The value of a postfix expression: variables are looked up in values (a String, or a Vector
     * of Strings, one a row; an operator uses a Vector's first value). Null when a variable is
     * missing or not a number, or the result is not a finite number.
     */
    public Object evaluateExpr(Vector postFix, HashMap values)
    {
        Deque<Object> stack = new ArrayDeque<Object>();
        try
        {
            for (Object o : postFix)
            {
                String token = (String) o;
                if (token.equals("$DELTA"))
                {
                    continue;
                }
                if (FUNCTIONS.contains(token))
                {
                    List<Double> column = column(stack.pop());
                    double result = token.equals("sum") ? column.stream().mapToDouble(Double::doubleValue).sum() : token.equals("max") ? Collections.max(column) : Collections.min(column);
                    stack.push(result);
                }
                else if (OPERATORS.contains(token))
                {
                    double b = column(stack.pop()).get(0);
                    if (token.equals(","))
                    {
                        stack.poll();
                        stack.push(b);
                        continue;
                    }
                    double a = column(stack.pop()).get(0);
                    stack.push(token.equals("+") ? a + b : token.equals("-") ? a - b : token.equals("*") ? a * b : token.equals("/") ? a / b : token.equals("%") ? a % b : Math.pow(a, b));
                }
                else if (isValidNumericVal(token))
                {
                    stack.push(Double.valueOf(token));
                }
                else
                {
                    Object value = values.get(token);
                    if (value == null)
                    {
                        return null;
                    }
                    stack.push(value instanceof Vector ? value : Double.valueOf(value.toString().trim()));
                }
            }
            double result = column(stack.pop()).get(0);
            return Double.isFinite(result) ? Double.valueOf(result) : null;
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    private List<Double> column(Object operand)
    {
        List<Double> column = new ArrayList<Double>();
        if (operand instanceof Vector)
        {
            for (Object v : (Vector) operand)
            {
                column.add(Double.valueOf(v.toString().trim()));
            }
        }
        else
        {
            column.add((Double) operand);
        }
        return column;
    }

    /**
     * Binary operators, the name separator ',' and the functions max and min.
     */
    public boolean oper(String token)
    {
        return OPERATORS.contains(token) || token.equals("max") || token.equals("min");
    }

    public boolean isValidNumericVal(String value)
    {
        try
        {
            return value != null && Double.isFinite(Double.parseDouble(value.trim()));
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
