package de.prinevex.npc.plugin.objects.parser;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Map;
import java.util.function.Function;

/**
 * A parser for evaluating mathematical and logical expressions.
 * <p>
 * This class can parse and evaluate expressions with the following features:
 * <ul>
 *   <li>Arithmetic operations: +, -, *, /, ^ (power)</li>
 *   <li>Comparison operations: ==, !=, <, >, <=, >=</li>
 *   <li>Logical operations: ||, &&, !</li>
 *   <li>Parentheses for grouping</li>
 *   <li>Named constants and single-argument functions supplied by the caller</li>
 *   <li>String literals in single quotes that are converted to their hashcode values</li>
 * </ul>
 */
class ExpressionParser
{
    /**
     * Every arithmetic step and number literal is rounded to 34 significant digits, half up. With
     * this context, divide finishes on non-terminating quotients instead of throwing, e.g. 1/3
     * gives 0.333… with 34 threes. Division by zero still throws ArithmeticException.
     */
    private static final MathContext MATH_CONTEXT = new MathContext(34, RoundingMode.HALF_UP);

    private final String expression;
    private final Map<String, BigDecimal> mathConstants;
    private final Map<String, Function<BigDecimal, BigDecimal>> mathFunctions;

    /**
     * Starts one before the first character so the first nextChar() in parse() lands on index 0.
     */
    private int pos = -1;
    private char ch;

    /**
     * Constructs a new ExpressionParser with the given expression string and mathematical definitions.
     *
     * @param expression     the mathematical or logical expression to parse
     * @param mathConstants  map of named constants
     * @param mathFunctions  map of named single-argument functions
     */
    public ExpressionParser(String expression, Map<String, BigDecimal> mathConstants, Map<String, Function<BigDecimal, BigDecimal>> mathFunctions)
    {
        this.expression = expression;
        this.mathConstants = mathConstants;
        this.mathFunctions = mathFunctions;
    }

    /**
     * Parses and evaluates the expression.
     *
     * @return the result of the expression as a BigDecimal
     * @throws UnexpectedCharacterException if an unexpected character is encountered
     * @throws ExpressionException          for other parsing errors
     */
    public BigDecimal parse()
    {
        nextChar();
        BigDecimal x = parseOr();
        // Trailing spaces are already skipped by eat, so anything left here is unparsed input and
        // is reported.
        if (pos < expression.length())
        {
            throw new UnexpectedCharacterException(expression.charAt(pos), pos);
        }
        return x;
    }

    /**
     * Parses and evaluates the expression as a boolean.
     * A non-zero result is considered true.
     *
     * @return the boolean result of the expression
     */
    public boolean parseBoolean()
    {
        BigDecimal result = parse();
        return result.compareTo(BigDecimal.ZERO) != 0;
    }

    /**
     * Moves to the next character in the expression string.
     */
    private void nextChar()
    {
        // Past the end, ch becomes 0, which no token or operator test matches, so it serves as the
        // end marker.
        ch = (++pos < expression.length()) ? expression.charAt(pos) : 0;
    }

    /**
     * Attempts to consume a specific character, skipping any spaces.
     *
     * @param charToEat the character to consume
     * @return true if the character was successfully consumed, false otherwise
     */
    private boolean eat(int charToEat)
    {
        // Only plain spaces are skipped. A tab or newline reaches the token tests and ends up as
        // an unexpected character.
        while (ch == ' ')
            nextChar();
        if (ch == charToEat)
        {
            nextChar();
            return true;
        }
        return false;
    }

    /**
     * Parses logical OR expressions (||).
     *
     * @return the result of the OR operation
     */
    private BigDecimal parseOr()
    {
        BigDecimal x = parseAnd();
        // The result is always 0 or 1, whatever the operand values were.
        while (eat('|') && eat('|'))
            x = (parseAnd().compareTo(BigDecimal.ZERO) == 0 && x.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : BigDecimal.ONE;
        return x;
    }

    /**
     * Parses logical AND expressions (&&).
     *
     * @return the result of the AND operation
     */
    private BigDecimal parseAnd()
    {
        BigDecimal x = parseNot();
        while (eat('&') && eat('&'))
            x = (parseNot().compareTo(BigDecimal.ZERO) != 0 && x.compareTo(BigDecimal.ZERO) != 0) ? BigDecimal.ONE : BigDecimal.ZERO;
        return x;
    }

    /**
     * Parses logical NOT expressions (!).
     *
     * @return the result of the NOT operation
     */
    private BigDecimal parseNot()
    {
        // NOT binds looser than comparisons, so "!1 == 2" is !(1 == 2) = 1. Recursing allows
        // "!!x".
        if (eat('!'))
        {
            BigDecimal x = parseNot();
            return x.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return parseComparison();
    }

    /**
     * Parses comparison expressions (==, !=, >, <, >=, <=).
     *
     * @return the result of the comparison operation
     */
    private BigDecimal parseComparison()
    {
        // Comparisons do not chain: in "1 < 2 < 3" the trailing "< 3" is left unconsumed and
        // parse() reports it.
        BigDecimal x = parseExpression();

        if (eat('=') && eat('='))
        {
            BigDecimal y = parseExpression();
            // compareTo ignores scale, so 1.0 == 1 yields 1.
            return x.compareTo(y) == 0 ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        else if (eat('!') && eat('='))
        {
            BigDecimal y = parseExpression();
            return x.compareTo(y) != 0 ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        else if (eat('>'))
        {
            if (eat('='))
            {
                BigDecimal y = parseExpression();
                return x.compareTo(y) >= 0 ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            else
            {
                BigDecimal y = parseExpression();
                return x.compareTo(y) > 0 ? BigDecimal.ONE : BigDecimal.ZERO;
            }
        }
        else if (eat('<'))
        {
            if (eat('='))
            {
                BigDecimal y = parseExpression();
                return x.compareTo(y) <= 0 ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            else
            {
                BigDecimal y = parseExpression();
                return x.compareTo(y) < 0 ? BigDecimal.ONE : BigDecimal.ZERO;
            }
        }

        return x;
    }

    /**
     * Parses addition and subtraction expressions (+, -).
     *
     * @return the result of the addition or subtraction operation
     */
    private BigDecimal parseExpression()
    {
        // Left associative: 8 - 3 - 2 = 3.
        BigDecimal x = parseTerm();
        while (true)
        {
            if (eat('+'))
                x = x.add(parseTerm(), MATH_CONTEXT);
            else if (eat('-'))
                x = x.subtract(parseTerm(), MATH_CONTEXT);
            else
                return x;
        }
    }

    /**
     * Parses multiplication and division expressions (*, /).
     *
     * @return the result of the multiplication or division operation
     */
    private BigDecimal parseTerm()
    {
        // Left associative: 8 / 4 / 2 = 1.
        BigDecimal x = parseFactor();
        while (true)
        {
            if (eat('*'))
                x = x.multiply(parseFactor(), MATH_CONTEXT);
            else if (eat('/'))
                x = x.divide(parseFactor(), MATH_CONTEXT);
            else
                return x;
        }
    }

    /**
     * Parses the fundamental building blocks of the expression:
     * numbers, string literals, parentheses, functions, and constants.
     *
     * @return the result of evaluating the factor
     * @throws UnexpectedCharacterException if an unexpected character is encountered
     * @throws ExpressionException          for other parsing errors
     */
    private BigDecimal parseFactor()
    {
        // A sign applies to the whole factor including its power, so -2^2 = -4 and --2 = 2.
        if (eat('+'))
            return parseFactor();
        if (eat('-'))
            return parseFactor().negate();

        BigDecimal x;
        // The sign checks above already skipped leading spaces, so this is the first character of
        // a number literal.
        int startPos = this.pos;

        if (eat('('))
        {
            x = parseOr();
            // A missing ')' here throws a plain RuntimeException, not an ExpressionException.
            if (!eat(')'))
                throw new RuntimeException("Missing ')'");
        }
        else if ((ch >= '0' && ch <= '9') || ch == '.')
        {
            // Digits, dots, exponent letters and a sign right after an exponent letter are
            // collected as they come. BigDecimal rejects
            // malformed text such as "1.2.3" with NumberFormatException rather than an
            // ExpressionException.
            while ((ch >= '0' && ch <= '9') || ch == '.' || ch == 'e' || ch == 'E'
                    || ((ch == '+' || ch == '-') && (expression.charAt(this.pos - 1) == 'e' || expression.charAt(this.pos - 1) == 'E')))
                nextChar();
            x = new BigDecimal(expression.substring(startPos, this.pos), MATH_CONTEXT);
        }
        else if (ch == '\'')
        {
            nextChar();
            StringBuilder sb = new StringBuilder();
            while (ch != '\'')
            {
                // ch is 0 past the end, so this position check, not the quote test, stops an
                // unterminated literal. There are no escape sequences.
                if (this.pos >= expression.length())
                    throw new ExpressionException("Missing closing quote for string literal", this.pos);
                sb.append(ch);
                nextChar();
            }
            nextChar();
            // Quoted text evaluates to its String hash: 'a' is 97, so 'abc' == 'abc' is 1.
            // Different strings can share a hash.
            x = BigDecimal.valueOf(sb.toString().hashCode());
        }
        else if (Character.isLetter(ch))
        {
            StringBuilder sb = new StringBuilder();
            // Names are a letter followed by letters or digits, so they never contain '%' and
            // cannot disturb the format string of ExpressionException.
            while (Character.isLetterOrDigit(ch))
            {
                sb.append(ch);
                nextChar();
            }
            String name = sb.toString();

            // Constants are looked up first, so a name present in both maps resolves as the
            // constant.
            if (mathConstants.containsKey(name))
                x = mathConstants.get(name);
            else if (mathFunctions.containsKey(name))
            {
                if (!eat('('))
                    throw new ExpressionException("Expected '(' after function name: " + name, this.pos);

                // The argument is a full expression, logical and comparison operators included.
                BigDecimal arg = parseOr();
                if (!eat(')'))
                    throw new ExpressionException("Expected ')' after function argument: " + name, this.pos);

                x = mathFunctions.get(name).apply(arg);
            }
            else
                throw new ExpressionException("Unknown constant or function: " + name, this.pos - name.length());
        }
        else
        {
            char offendingChar = this.pos < expression.length() ? expression.charAt(this.pos) : ' ';
            throw new UnexpectedCharacterException(offendingChar, this.pos);
        }

        if (eat('^'))
        {
            // The exponent is parsed as a factor, so powers are right associative: 2^3^2 = 2^9 =
            // 512.
            BigDecimal exponent = parseFactor();
            // intValue drops the fraction, so 2^0.5 evaluates as 2^0 = 1. Negative exponents work
            // through the context: 2^-1 = 0.5.
            x = x.pow(exponent.intValue(), MATH_CONTEXT);
        }

        return x;
    }

    /**
     * Custom exception class for expression Parsing errors.
     */
    static class ExpressionException extends RuntimeException
    {
        final String message;
        int pos;

        /**
         * Constructs a new ExpressionException with a message and position.
         *
         * @param message the error message
         * @param pos     the position of the error in the expression
         */
        public ExpressionException(String message, int pos)
        {
            this.message = message;
            this.pos = pos;
        }

        @Override
        public String getMessage()
        {
            // The message is used as a format string with pos as its argument. Messages without a
            // specifier ignore it, so their text shows no position.
            return message.formatted(pos);
        }
    }

    /**
     * Exception thrown when an unexpected character is encountered during parsing.
     */
    static class UnexpectedCharacterException extends ExpressionException
    {
        final char c;

        /**
         * Constructs a new UnexpectedCharacterException with an offending character and position.
         *
         * @param c   the offending character
         * @param pos the position of the character in the expression
         */
        public UnexpectedCharacterException(char c, int pos)
        {
            super("Unexpected character: '%s' at position %s", pos);
            this.c = c;
        }

        @Override
        public String getMessage()
        {
            // Built directly rather than from the format string passed to the superclass.
            return "Unexpected character: '" + c + "' at position " + pos;
        }
    }
}
