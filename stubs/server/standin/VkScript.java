// Test-side stand-in for VK's `execute`: evaluates VKScript over Rhino's parser AST (Rhino's interpreter is not used).
package standin;

import java.util.*;
import org.json.*;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.*;

final class VkScript {
    /** Runs one API method; answers its JSON "response" value or throws VkApi.VkError. */
    interface Api { Object call(String method, Map<String, String> params) throws Exception; }

    /** A VKScript array; once it has named properties VK answers it as an object of just those. */
    static final class Arr extends ArrayList<Object> {
        final Map<String, Object> props = new LinkedHashMap<>();
    }

    private record Return(Object value) { }

    private static final int MAX_API_CALLS = 25, MAX_STEPS = 100_000;
    private final Map<String, Object> vars = new LinkedHashMap<>();
    private final Api api;
    private int apiCalls, steps;

    private VkScript(Api api) { this.api = api; }

    /** Runs the code; answers its return value (Long, Double, String, Boolean, Arr, Map or null). */
    static Object run(String code, Api api) throws Exception {
        AstRoot root;
        try {
            CompilerEnvirons env = new CompilerEnvirons();
            env.setLanguageVersion(Context.VERSION_ES6);
            root = new Parser(env).parse("function __vk__(){\n" + code + "\n}", "execute", 0);
        } catch (RhinoException e) {
            throw new VkApi.VkError(12, "Unable to compile code: " + e.details() + " in line " + e.lineNumber());
        }
        Return r = new VkScript(api).exec(((FunctionNode) root.getFirstChild()).getBody());
        return r == null ? null : r.value();
    }

    private Return exec(AstNode n) throws Exception {
        if (n instanceof WhileLoop w) {
            while (truthy(eval(w.getCondition()))) {
                if (++steps > MAX_STEPS) throw fail("Too many operations");
                Return r = exec(w.getBody());
                if (r != null) return r;
            }
        } else if (n instanceof IfStatement s) {
            AstNode branch = truthy(eval(s.getCondition())) ? s.getThenPart() : s.getElsePart();
            if (branch != null) return exec(branch);
        } else if (n instanceof ReturnStatement s) {
            return new Return(s.getReturnValue() == null ? null : eval(s.getReturnValue()));
        } else if (n instanceof Block || n instanceof Scope) {
            for (Node child : n) {
                Return r = exec((AstNode) child);
                if (r != null) return r;
            }
        } else if (n instanceof VariableDeclaration d) {
            for (VariableInitializer v : d.getVariables())
                vars.put(((Name) v.getTarget()).getIdentifier(), v.getInitializer() == null ? null : eval(v.getInitializer()));
        } else if (n instanceof ExpressionStatement s) {
            eval(s.getExpression());
        } else if (!(n instanceof EmptyStatement)) {
            throw fail("Unsupported statement " + n.shortName());
        }
        return null;
    }

    private Object eval(AstNode e) throws Exception {
        if (e instanceof NumberLiteral x) return number(x.getNumber());
        if (e instanceof StringLiteral x) return x.getValue();
        if (e instanceof KeywordLiteral x) return x.getType() == Token.TRUE ? Boolean.TRUE : x.getType() == Token.FALSE ? Boolean.FALSE : null;
        if (e instanceof Name x) return vars.get(x.getIdentifier());
        if (e instanceof ParenthesizedExpression x) return eval(x.getExpression());
        if (e instanceof FunctionCall x) return call(x);
        if (e instanceof PropertyGet x) return get(eval(x.getTarget()), x.getProperty().getIdentifier());
        if (e instanceof ElementGet x) return get(eval(x.getTarget()), eval(x.getElement()));
        if (e instanceof Assignment x) return assign(x);
        if (e instanceof InfixExpression x) return infix(x.getType(), x.getLeft(), x.getRight());
        if (e instanceof UnaryExpression x) {
            Object v = eval(x.getOperand());
            if (x.getType() == Token.NOT) return !truthy(v);
            if (x.getType() == Token.NEG) return arith(Token.SUB, 0L, v);
            if (x.getType() == Token.POS) return arith(Token.ADD, 0L, v);
        }
        if (e instanceof ArrayLiteral x) {
            Arr a = new Arr();
            for (AstNode item : x.getElements()) if (!(item instanceof EmptyExpression)) a.add(eval(item));
            return a;
        }
        if (e instanceof ObjectLiteral x) {
            Map<String, Object> o = new LinkedHashMap<>();
            for (ObjectProperty p : x.getElements()) o.put(key(p.getLeft()), eval(p.getRight()));
            return o;
        }
        throw fail("Unsupported expression " + e.shortName());
    }

    private static String key(AstNode k) {
        if (k instanceof Name n) return n.getIdentifier();
        if (k instanceof StringLiteral s) return s.getValue();
        return String.valueOf(number(((NumberLiteral) k).getNumber()));
    }

    /** API.section.method({...}) and array.push(x). */
    private Object call(FunctionCall c) throws Exception {
        if (c.getTarget() instanceof PropertyGet fn) {
            String name = fn.getProperty().getIdentifier();
            if (fn.getTarget() instanceof PropertyGet section && section.getTarget() instanceof Name n && n.getIdentifier().equals("API")) {
                Map<String, String> params = new LinkedHashMap<>();
                Object arg = c.getArguments().isEmpty() ? null : eval(c.getArguments().get(0));
                if (arg instanceof Map<?, ?> m)
                    for (Map.Entry<?, ?> p : m.entrySet()) if (p.getValue() != null) params.put(String.valueOf(p.getKey()), param(p.getValue()));
                if (++apiCalls > MAX_API_CALLS) throw fail("Too many API calls");
                return fromJson(api.call(section.getProperty().getIdentifier() + "." + name, params));
            }
            if (name.equals("push") && eval(fn.getTarget()) instanceof Arr a) {
                for (AstNode arg : c.getArguments()) a.add(eval(arg));
                return (long) a.size();
            }
        }
        // Only API.section.method(...) calls and push on an array are run here; any other call,
        // including other array methods that VKScript offers such as pop, ends in error 13 in this
        // stub, unlike VK, which runs them.
        throw fail("Unsupported call " + c.getTarget().toSource());
    }

    private Object assign(Assignment a) throws Exception {
        if (a.getType() != Token.ASSIGN) throw fail("Unsupported assignment " + a.toSource());
        Object v = eval(a.getRight());
        AstNode target = a.getLeft();
        if (target instanceof Name n) vars.put(n.getIdentifier(), v);
        else if (target instanceof PropertyGet p) set(eval(p.getTarget()), p.getProperty().getIdentifier(), v);
        else if (target instanceof ElementGet g) set(eval(g.getTarget()), eval(g.getElement()), v);
        else throw fail("Unsupported assignment " + a.toSource());
        return v;
    }

    private Object infix(int op, AstNode left, AstNode right) throws Exception {
        Object l = eval(left);
        if (op == Token.AND) return truthy(l) ? eval(right) : l;
        if (op == Token.OR) return truthy(l) ? l : eval(right);
        Object r = eval(right);
        switch (op) {
            case Token.ADD: return add(l, r);
            case Token.SUB: case Token.MUL: case Token.DIV: return arith(op, l, r);
            case Token.EQ: case Token.SHEQ: return same(l, r);
            case Token.NE: case Token.SHNE: return !same(l, r);
            case Token.LT: return compare(l, r) < 0;
            case Token.GT: return compare(l, r) > 0;
            case Token.LE: return compare(l, r) <= 0;
            case Token.GE: return compare(l, r) >= 0;
            default: throw fail("Unsupported operator " + AstNode.operatorToString(op));
        }
    }

    /** Strings concatenate, arrays join into a new array (null adds nothing), numbers add. */
    private static Object add(Object l, Object r) throws Exception {
        if (l instanceof String || r instanceof String) return String.valueOf(l) + r;
        if (l instanceof Arr || r instanceof Arr) {
            Arr a = new Arr();
            for (Object x : new Object[] {l, r}) {
                if (x instanceof Arr xs) a.addAll(xs);
                else if (x != null) a.add(x);
            }
            return a;
        }
        return arith(Token.ADD, l, r);
    }

    private static Object arith(int op, Object l, Object r) throws Exception {
        if (l instanceof Long a && r instanceof Long b && op != Token.DIV)
            return op == Token.ADD ? a + b : op == Token.SUB ? a - b : a * b;
        double a = toDouble(l), b = toDouble(r);
        if (op == Token.DIV && b == 0) throw fail("Division by zero");
        return number(op == Token.ADD ? a + b : op == Token.SUB ? a - b : op == Token.MUL ? a * b : a / b);
    }

    private static boolean same(Object l, Object r) {
        if (l instanceof Number a && r instanceof Number b) return a.doubleValue() == b.doubleValue();
        return Objects.equals(l, r);
    }

    private static int compare(Object l, Object r) throws Exception {
        if (l instanceof String a && r instanceof String b) return a.compareTo(b);
        return Double.compare(toDouble(l), toDouble(r));
    }

    private static double toDouble(Object v) throws Exception {
        if (v == null) return 0;
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof Boolean b) return b ? 1 : 0;
        throw fail("Not a number: " + v);
    }

    private static boolean truthy(Object v) {
        if (v instanceof Boolean b) return b;
        if (v instanceof Number n) return n.doubleValue() != 0;
        if (v instanceof String s) return !s.isEmpty();
        return v != null;
    }

    /** Property read; missing properties and properties of null are null (VK is lenient). */
    private static Object get(Object target, Object key) {
        if (target instanceof Arr a) {
            if (key instanceof Number n) return n.intValue() >= 0 && n.intValue() < a.size() ? a.get(n.intValue()) : null;
            if ("length".equals(key) && !a.props.containsKey("length")) return (long) a.size();
            return a.props.get(String.valueOf(key));
        }
        if (target instanceof Map<?, ?> m) return m.get(String.valueOf(key));
        if (target instanceof String s && "length".equals(key)) return (long) s.length();
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void set(Object target, Object key, Object value) throws Exception {
        if (target instanceof Arr a && key instanceof Number n && n.intValue() >= 0) {
            while (a.size() <= n.intValue()) a.add(null);
            a.set(n.intValue(), value);
        } else if (target instanceof Arr a) {
            a.props.put(String.valueOf(key), value);
        } else if (target instanceof Map<?, ?> m) {
            ((Map<String, Object>) m).put(String.valueOf(key), value);
        } else {
            throw fail("Cannot set property " + key + " of " + target);
        }
    }

    /** Whole numbers stay long, so ids print as 123, not 123.0. */
    private static Object number(double d) {
        return d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15 ? (Object) (long) d : (Object) d;
    }

    /** A value as an API parameter: numbers as their text, arrays comma-joined, strings as they are. */
    private static String param(Object v) throws JSONException {
        if (v instanceof Arr a) {
            StringBuilder s = new StringBuilder();
            for (Object x : a) s.append(s.length() > 0 ? "," : "").append(x == null ? "" : param(x));
            return s.toString();
        }
        if (v instanceof Boolean b) return b ? "1" : "0";
        return String.valueOf(v instanceof Map ? toJson(v) : v);
    }

    /** A script value as JSON (JSONObject.NULL for null). */
    static Object toJson(Object v) throws JSONException {
        if (v instanceof Arr a && !a.props.isEmpty()) return toJson(a.props);
        if (v instanceof Arr a) {
            JSONArray out = new JSONArray();
            for (Object x : a) out.put(toJson(x));
            return out;
        }
        if (v instanceof Map<?, ?> m) {
            JSONObject out = new JSONObject();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            return out;
        }
        return v == null ? JSONObject.NULL : v;
    }

    /** A JSON value as a script value (a deep copy). */
    static Object fromJson(Object v) {
        if (v instanceof JSONObject o) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                out.put(k, fromJson(o.opt(k)));
            }
            return out;
        }
        if (v instanceof JSONArray a) {
            Arr out = new Arr();
            for (int i = 0; i < a.length(); i++) out.add(fromJson(a.opt(i)));
            return out;
        }
        if (v instanceof Number n && !(v instanceof Long)) return number(n.doubleValue());
        return v == JSONObject.NULL ? null : v;
    }

    private static VkApi.VkError fail(String what) {
        return new VkApi.VkError(13, "Runtime error occurred during code invocation: " + what);
    }
}
