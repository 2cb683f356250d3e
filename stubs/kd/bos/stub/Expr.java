// Stand-in for the host platform (kd.bos): the expression evaluator behind select lists, DataSet and QFilter.of.
package kd.bos.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Evaluates SQL-like expressions: numbers, 'strings', field paths, + - * /, comparisons, and / or /
 * not, is [not] null, case when, TO_CHAR, TO_DATE and DATEDIF. Comparisons with null are unknown
 * (null), and a null counts as 0 in + and -.
 */
public final class Expr {

    /** A parsed expression, evaluated against a resolver of field paths. */
    public interface Node {
        Object eval(Function<String, Object> fields);
    }

    private static final Map<String, Node> PARSED = new ConcurrentHashMap<>();
    private static final List<String> COMPARISONS = Arrays.asList("=", "<>", "!=", "<", "<=", ">", ">=");

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Expr(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < text.length() && !(text.charAt(i) == '\'' && (i + 1 >= text.length() || text.charAt(i + 1) != '\''))) {
                    sb.append(text.charAt(i));
                    i += text.charAt(i) == '\'' ? 2 : 1;
                }
                i++;
                tokens.add(sb.toString());
                continue;
            }
            if (Character.isLetterOrDigit(c) || c == '_') {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) {
                    i++;
                }
            } else if (i + 1 < text.length() && Arrays.asList("<=", ">=", "<>", "!=").contains(text.substring(i, i + 2))) {
                i += 2;
            } else {
                i++;
            }
            tokens.add(text.substring(start, i));
        }
    }

    public static Node parse(String text) {
        return PARSED.computeIfAbsent(text, t -> {
            Expr parser = new Expr(t);
            Node node = parser.or();
            if (parser.pos < parser.tokens.size()) {
                throw new IllegalArgumentException("Unexpected '" + parser.tokens.get(parser.pos) + "' in: " + t);
            }
            return node;
        });
    }

    public static Object eval(String text, Function<String, Object> fields) {
        return parse(text).eval(fields);
    }

    public static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("Expected '" + word + "' but found '" + peek() + "' in " + tokens);
        }
    }

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node l = left;
            Node r = and();
            left = f -> {
                Object a = l.eval(f);
                Object b = r.eval(f);
                return isTrue(a) || isTrue(b) ? Boolean.TRUE : a == null || b == null ? null : Boolean.FALSE;
            };
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("and")) {
            Node l = left;
            Node r = not();
            left = f -> {
                Object a = l.eval(f);
                Object b = r.eval(f);
                return Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b) ? Boolean.FALSE
                        : a == null || b == null ? null : Boolean.TRUE;
            };
        }
        return left;
    }

    private Node not() {
        if (accept("not")) {
            Node inner = not();
            return f -> {
                Object v = inner.eval(f);
                return v == null ? null : !isTrue(v);
            };
        }
        return comparison();
    }

    private Node comparison() {
        Node left = additive();
        if (COMPARISONS.contains(peek())) {
            String op = tokens.get(pos++);
            Node right = additive();
            return f -> {
                Integer c = Values.compare(left.eval(f), right.eval(f));
                return c == null ? null : Values.holds(c, op);
            };
        }
        if (accept("is")) {
            boolean negate = accept("not");
            expect("null");
            return f -> (left.eval(f) == null) != negate;
        }
        return left;
    }

    private Node additive() {
        Node left = multiplicative();
        while (peek().equals("+") || peek().equals("-")) {
            char op = tokens.get(pos++).charAt(0);
            Node l = left;
            Node r = multiplicative();
            left = f -> arithmetic(op, l.eval(f), r.eval(f));
        }
        return left;
    }

    private Node multiplicative() {
        Node left = unary();
        while (peek().equals("*") || peek().equals("/")) {
            char op = tokens.get(pos++).charAt(0);
            Node l = left;
            Node r = unary();
            left = f -> arithmetic(op, l.eval(f), r.eval(f));
        }
        return left;
    }

    private Node unary() {
        if (accept("-")) {
            Node inner = unary();
            // A negated null gives 0 here, because arithmetic turns the null into 0 (0 - null
            // becomes 0 - 0), whereas in SQL the negation of a null stays null.
            return f -> arithmetic('-', 0L, inner.eval(f));
        }
        return primary();
    }

    private Node primary() {
        String token = peek();
        pos++;
        if (token.equals("(")) {
            Node inner = or();
            expect(")");
            return inner;
        }
        if (token.startsWith("'")) {
            String text = token.substring(1);
            return f -> text;
        }
        if (!token.isEmpty() && Character.isDigit(token.charAt(0))) {
            Object number = token.contains(".") ? new BigDecimal(token) : (Object) Long.valueOf(token);
            return f -> number;
        }
        switch (token.toLowerCase()) {
            case "null":
                return f -> null;
            case "true":
                return f -> Boolean.TRUE;
            case "false":
                return f -> Boolean.FALSE;
            case "case":
                return caseWhen();
            default:
                break;
        }
        if (token.isEmpty() || !(Character.isLetter(token.charAt(0)) || token.charAt(0) == '_')) {
            throw new IllegalArgumentException("Unexpected '" + token + "' in " + tokens);
        }
        if (accept("(")) {
            List<Node> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(or());
                } while (accept(","));
                expect(")");
            }
            return function(token.toUpperCase(), args);
        }
        return f -> f.apply(token);
    }

    private Node caseWhen() {
        List<Node[]> branches = new ArrayList<>();
        while (accept("when")) {
            Node condition = or();
            expect("then");
            branches.add(new Node[]{condition, or()});
        }
        Node otherwise = accept("else") ? or() : f -> null;
        expect("end");
        return f -> {
            for (Node[] branch : branches) {
                if (isTrue(branch[0].eval(f))) {
                    return branch[1].eval(f);
                }
            }
            return otherwise.eval(f);
        };
    }

    private static Node function(String name, List<Node> args) {
        switch (name) {
            case "TO_CHAR":
                return f -> {
                    Date date = Values.toDate(args.get(0).eval(f));
                    return date == null ? null : new SimpleDateFormat(String.valueOf(args.get(1).eval(f))).format(date);
                };
            case "TO_DATE":
                return f -> {
                    Object text = args.get(0).eval(f);
                    try {
                        return text == null ? null : new SimpleDateFormat(String.valueOf(args.get(1).eval(f))).parse(text.toString());
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                };
            case "DATEDIF":
                return f -> {
                    Date start = Values.toDate(args.get(0).eval(f));
                    Date end = Values.toDate(args.get(1).eval(f));
                    if (start == null || end == null) {
                        return null;
                    }
                    return ChronoUnit.DAYS.between(start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                            end.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
                };
            default:
                throw new IllegalArgumentException("Unknown function " + name);
        }
    }

    /** Whole numbers stay Long except in division; a null counts as 0 in + and -. */
    public static Object arithmetic(char op, Object left, Object right) {
        if (op == '+' || op == '-') {
            if (left == null && right == null) {
                return null;
            }
            // So 5 + null gives 5 and null - 3 gives -3 here, whereas in SQL any null operand
            // makes the sum or difference null; only when both operands are null is the result
            // null.
            left = left == null ? 0L : left;
            right = right == null ? 0L : right;
        } else if (left == null || right == null) {
            return null;
        }
        if ((left instanceof Long || left instanceof Integer) && (right instanceof Long || right instanceof Integer) && op != '/') {
            long a = ((Number) left).longValue();
            long b = ((Number) right).longValue();
            return op == '+' ? a + b : op == '-' ? a - b : a * b;
        }
        BigDecimal a = Values.toDecimal(left);
        BigDecimal b = Values.toDecimal(right);
        switch (op) {
            case '+':
                return a.add(b);
            case '-':
                return a.subtract(b);
            case '*':
                return a.multiply(b);
            default:
                return b.signum() == 0 ? null : a.divide(b, 10, RoundingMode.HALF_UP);
        }
    }
}
