package de.dhbw.helper;

import de.dhbw.model.LSPVariable;
import de.dhbw.model.Type;
import de.dhbw.service.typedeployment.PlaceholderVariable;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import typeinference.TypeInference;

public class TypeResolver {

    private static final Pattern IMPORT = Pattern.compile("(?m)^\\s*import\\s+([\\w.*]+)\\s*;");

    private HashMap<String, List<PlaceholderVariable>> inserts = new HashMap<>();

    /**
     * Infers the types that the file at the uri leaves out; the inference reads the file, not the
     * text. Records the insert points under "line char" keys, line 1-based and char 0-based, in
     * place of those of the run before. No caller sets the flag, and it has no effect.
     */
    public ArrayList<LSPVariable> infereInput(String uri, String input, boolean flag) throws IOException {
        ArrayList<LSPVariable> variables = new ArrayList<>();
        HashMap<String, List<PlaceholderVariable>> newInserts = new HashMap<>();

        for (TypeInference.Result result : TypeInference.infer(Path.of(URI.create(uri)))) {
            List<Type> types = result.types().stream().map(type -> new Type(type, result.typeVariables().contains(type))).toList();
            variables.add(new LSPVariable(result.name(), result.line(), result.column(), types));
            List<PlaceholderVariable> placeholders = newInserts.computeIfAbsent((result.line() + 1) + " " + result.column(), key -> new ArrayList<>());
            result.types().forEach(type -> placeholders.add(new PlaceholderVariable(type, result.line(), result.column())));
        }
        inserts = newInserts;
        return variables;
    }

    public HashMap<String, List<PlaceholderVariable>> getInserts() {
        return inserts;
    }

    /**
     * True when the text imports the type, type arguments removed, by name or by its package's
     * wildcard.
     */
    public boolean isTypeImported(String input, String type) {
        String name = type.contains("<") ? type.substring(0, type.indexOf('<')) : type;
        String wildcard = name.substring(0, name.lastIndexOf('.') + 1) + "*";
        for (Matcher imported = IMPORT.matcher(input); imported.find(); ) {
            if (imported.group(1).equals(name) || imported.group(1).equals(wildcard)) {
                return true;
            }
        }
        return false;
    }

    public void reset() {
        inserts = new HashMap<>();
    }
}
