/*
 * Stand-in for the type inference compiler, which can't be had here. A method declared without a
 * return type gets the types of its return statements, or void; a parameter without a type gets a
 * fresh type variable. Only literals, new expressions and parameter names have a type.
 */
package typeinference;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TypeInference {

    /** A name whose type the source leaves out: its 0-based line and column, its types and which of them are type variables. */
    public record Result(String name, int line, int column, List<String> types, Set<String> typeVariables) {
    }

    private static final Pattern METHOD = Pattern.compile("(?m)(?:^|(?<=[;{}]))\\s*(?:(?:public|protected|private|static|final)\\s+)*(\\w+)\\s*\\(([^()]*)\\)\\s*\\{");
    private static final Pattern PARAMETER = Pattern.compile("([^,]*?)(\\w+)\\s*(?:,|$)");
    private static final Pattern RETURN = Pattern.compile("\\breturn\\b([^;]*);");
    private static final Pattern IMPORT = Pattern.compile("\\bimport\\s+([\\w.]*\\.(\\w+))\\s*;");
    private static final Pattern CLASS = Pattern.compile("\\b(?:class|interface|enum|record)\\s+(\\w+)");
    private static final Pattern NEW = Pattern.compile("new\\s+(\\w+)\\b.*", Pattern.DOTALL);
    private static final Set<String> KEYWORDS = Set.of("if", "for", "while", "switch", "catch", "synchronized", "try");

    private TypeInference() {
    }

    public static List<Result> infer(Path file) throws IOException {
        String text = Files.readString(file);
        String code = SyntaxChecker.mask(text, new ArrayList<>());
        Map<String, String> imports = new HashMap<>();
        for (Matcher m = IMPORT.matcher(code); m.find(); ) {
            imports.put(m.group(2), m.group(1));
        }
        Set<String> classes = new HashSet<>();
        for (Matcher m = CLASS.matcher(code); m.find(); ) {
            classes.add(m.group(1));
        }

        List<Result> results = new ArrayList<>();
        Set<String> typeVariables = new HashSet<>();
        for (Matcher method = METHOD.matcher(code); method.find(); ) {
            if (KEYWORDS.contains(method.group(1)) || classes.contains(method.group(1))) {
                continue;
            }
            Map<String, String> parameters = new HashMap<>();
            for (Matcher parameter = PARAMETER.matcher(method.group(2)); parameter.find(); ) {
                String type = parameter.group(1).trim();
                if (type.isEmpty()) {
                    type = "T" + (typeVariables.size() + 1);
                    typeVariables.add(type);
                    results.add(result(text, parameter.group(2), method.start(2) + parameter.start(2), List.of(type), typeVariables));
                } else {
                    type = type.substring(type.lastIndexOf(' ') + 1);
                    type = imports.getOrDefault(type, type);
                }
                parameters.put(parameter.group(2), type);
            }

            int end = method.end();
            for (int depth = 1; end < code.length() && depth > 0; end++) {
                depth += code.charAt(end) == '{' ? 1 : code.charAt(end) == '}' ? -1 : 0;
            }
            Set<String> types = new LinkedHashSet<>();
            boolean hasReturn = false;
            for (Matcher ret = RETURN.matcher(code.substring(method.end(), end)); ret.find(); hasReturn = true) {
                String type = typeOf(ret.group(1).trim(), imports, parameters);
                if (type != null) {
                    types.add(type);
                }
            }
            if (!hasReturn) {
                types.add("void");
            }
            if (!types.isEmpty()) {
                results.add(result(text, method.group(1), method.start(1), new ArrayList<>(types), typeVariables));
            }
        }
        return results;
    }

    private static String typeOf(String expression, Map<String, String> imports, Map<String, String> parameters) {
        Matcher instance = NEW.matcher(expression);
        if (expression.isEmpty()) {
            return "void";
        } else if (expression.matches("-?\\d+")) {
            return "java.lang.Integer";
        } else if (expression.matches("-?(\\d+\\.\\d*|\\.\\d+)")) {
            return "java.lang.Double";
        } else if (expression.startsWith("\"")) {
            return "java.lang.String";
        } else if (expression.startsWith("'")) {
            return "java.lang.Character";
        } else if (expression.equals("true") || expression.equals("false")) {
            return "java.lang.Boolean";
        } else if (instance.matches()) {
            return imports.getOrDefault(instance.group(1), instance.group(1));
        }
        return parameters.get(expression);
    }

    private static Result result(String text, String name, int offset, List<String> types, Set<String> typeVariables) {
        int[] position = SyntaxChecker.position(text, offset);
        Set<String> variables = new HashSet<>(types);
        variables.retainAll(typeVariables);
        return new Result(name, position[0], position[1], types, variables);
    }
}
