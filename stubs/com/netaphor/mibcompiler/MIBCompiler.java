/* Stand-in for the commercial MIB compiler: only the members this project calls, handing on to
 * jsmiparser. */
package com.netaphor.mibcompiler;

import com.netaphor.snmp.OID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;
import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.phase.xref.RFC1155_SMISymbolDefiner;
import org.jsmiparser.phase.xref.RFC_1212SymbolDefiner;
import org.jsmiparser.phase.xref.RFC_1215SymbolDefiner;
import org.jsmiparser.phase.xref.SNMPv2_CONFSymbolDefiner;
import org.jsmiparser.phase.xref.SNMPv2_SMISymbolDefiner;
import org.jsmiparser.phase.xref.SNMPv2_TCSymbolDefiner;
import org.jsmiparser.smi.SmiImports;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiObjectType;
import org.jsmiparser.smi.SmiOidNode;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiPrimitiveType;
import org.jsmiparser.smi.SmiType;
import org.jsmiparser.util.location.Location;
import org.jsmiparser.util.problem.AbstractProblemEventHandler;
import org.jsmiparser.util.problem.ProblemEvent;
import org.jsmiparser.util.problem.annotations.ProblemSeverity;

/**
 * Compiles MIB files into one dictionary of named nodes. Each call of
 * {@link #compileFromFile(String)} parses every file compiled so far plus the new one with
 * jsmiparser (which wants a whole set of modules at once); a module imported from a file that was
 * not given is taken from <code>&lt;MODULE&gt;.my</code> in the folder of the importing file. The
 * result is copied into serializable {@link MIBNode}s, so a compiler can be stored and read back.
 */
public class MIBCompiler implements Serializable {

    private static final long serialVersionUID = 1L;

    private static Category cat = Category.getInstance("com.netaphor.mibcompiler.MIBCompiler");

    /** Extension of the files an imported module is looked for in. */
    private static final String MIB_FILE_EXTENSION = ".my";

    /** Name returned by baseSyntax for nodes without a syntax. */
    private static final String NO_SYNTAX = "NA";

    /** Canonical paths of the files compiled so far, in the order given. */
    private List<String> files = new ArrayList<String>();
    /** Node by textual name. */
    private Map<String, MIBNode> nodesByName = new HashMap<String, MIBNode>();
    /** Node by dotted numeric OID. */
    private Map<String, MIBNode> nodesByOid = new HashMap<String, MIBNode>();
    /** Parser messages already logged, so re-parsing the set does not log them again. */
    private transient Set<String> reported;

    /**
     * Creates a compiler with no MIB loaded.
     */
    public MIBCompiler() {
    }

    /**
     * Adds a MIB file to this compiler and recompiles the whole set.
     *
     * @param path the MIB file, e.g. "../res/mibs/STD/IF-MIB.my"
     * @throws IOException if the file cannot be read
     * @throws SyntaxError if the parser reports errors in the file itself or fails on it; the
     *         file is then left out and the nodes compiled before stay as they were
     */
    public void compileFromFile(String path) throws SyntaxError, IOException {
        File file = new File(path).getCanonicalFile();
        new FileInputStream(file).close();

        List<File> set = new ArrayList<File>();
        for (String f : files) {
            set.add(new File(f));
        }
        if (!set.contains(file)) {
            set.add(file);
        }

        ProblemLog problems;
        SmiMib mib;
        Map<String, File> sources;
        try {
            while (true) {
                sources = sourcesOf(set);
                problems = new ProblemLog();
                mib = parse(sources, problems);
                File imported = findImportedFile(mib, sources);
                if (imported == null) {
                    break;
                }
                cat.debug("taking module file " + imported + " for an import");
                set.add(imported);
            }
        } catch (RuntimeException ex) {
            throw new SyntaxError("jsmiparser failed on " + path + ": " + ex, ex);
        }

        String fileErrors = problems.report(sourceOf(file));
        if (fileErrors.length() > 0) {
            throw new SyntaxError("errors in " + path + ":" + fileErrors);
        }

        Map<String, MIBNode> byName = new HashMap<String, MIBNode>();
        Map<String, MIBNode> byOid = new HashMap<String, MIBNode>();
        copy(mib.getRootNode(), byName, byOid);
        nodesByName = byName;
        nodesByOid = byOid;
        if (!files.contains(file.getPath())) {
            files.add(file.getPath());
        }
        cat.debug("compiled " + path + ": " + byOid.size() + " nodes from " + files.size() + " files");
    }

    /**
     * @param name textual name without index, e.g. "ifDescr"
     * @return the node, null if the name is unknown
     */
    public MIBNode lookup(String name) {
        return nodesByName.get(name);
    }

    /**
     * Finds the node with the longest OID that is a prefix of the given one, so an instance OID
     * such as 1.3.6.1.2.1.1.3.0 gives sysUpTime.
     *
     * @param oid numeric OID, with or without instance part
     * @return the node, null if no prefix of the OID is known
     */
    public MIBNode lookupOID(OID oid) {
        int[] value = oid.getValue();
        for (int length = value.length; length > 0; length--) {
            MIBNode node = nodesByOid.get(new OID(Arrays.copyOf(value, length)).toString());
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * Names the SMI base type of a syntax as SnmpValueConverterImpl knows it: INTEGER, INTEGER32,
     * UNSIGNEDINTEGER32, OCTETSTRING (also BITS), OID, COUNTER32, COUNTER64, GAUGE, TIMETICKS,
     * OPAQUE. IpAddress gives IPADDRESS, which the converter has no base conversion for (its
     * values go through a configured value converter). A null syntax gives "NA".
     *
     * @param syntax the syntax of a node's object type, may be null
     * @return the base type name
     */
    public String baseSyntax(Syntax syntax) {
        if (syntax == null || syntax.primitiveType == null) {
            return NO_SYNTAX;
        }
        switch (SmiPrimitiveType.valueOf(syntax.primitiveType)) {
            case INTEGER:
            case ENUM:
                return "INTEGER";
            case INTEGER_32:
                return "INTEGER32";
            case UNSIGNED_32:
                return "UNSIGNEDINTEGER32";
            case OCTET_STRING:
            case BITS:
                return "OCTETSTRING";
            case OBJECT_IDENTIFIER:
                return "OID";
            case COUNTER_32:
                return "COUNTER32";
            case COUNTER_64:
                return "COUNTER64";
            case GAUGE_32:
                return "GAUGE";
            case TIME_TICKS:
                return "TIMETICKS";
            case OPAQUE:
                return "OPAQUE";
            case IP_ADDRESS:
                return "IPADDRESS";
            default:
                return NO_SYNTAX;
        }
    }

    /**
     * Parses the files with jsmiparser, with its own definitions of the SMI base modules' macros
     * and of the SMIv1 modules.
     */
    private SmiMib parse(Map<String, File> sources, ProblemLog problems) throws IOException {
        List<URL> urls = new ArrayList<URL>();
        for (File f : sources.values()) {
            urls.add(f.toURI().toURL());
        }
        SmiDefaultParser parser = new SmiDefaultParser(problems);
        parser.setFailOnError(false);
        parser.getFileParserPhase().setInputUrls(urls);
        parser.getXRefPhase().addSymbolDefiners(new SNMPv2_SMISymbolDefiner(),
                new SNMPv2_TCSymbolDefiner(), new SNMPv2_CONFSymbolDefiner(),
                new RFC1155_SMISymbolDefiner(), new RFC_1212SymbolDefiner(),
                new RFC_1215SymbolDefiner());
        return parser.parse();
    }

    /**
     * Returns a file for a module that a parsed file imports but no given file defines:
     * &lt;MODULE&gt;.my in the importing file's folder, if there is one not yet in the set.
     */
    private File findImportedFile(SmiMib mib, Map<String, File> sources) {
        Set<String> defined = new HashSet<String>();
        for (SmiModule module : mib.getModules()) {
            if (sources.containsKey(sourceOf(module))) {
                defined.add(module.getId());
            }
        }
        for (SmiModule module : mib.getModules()) {
            File file = sources.get(sourceOf(module));
            if (file == null) {
                continue;
            }
            for (SmiImports imports : module.getImports()) {
                String name = imports.getModuleToken().getId();
                File candidate = new File(file.getParentFile(), name + MIB_FILE_EXTENSION);
                if (!defined.contains(name) && candidate.isFile() && !sources.containsValue(candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Copies the named nodes at and below an OID node; returns them (the node itself if it has a
     * name, else its nearest named descendants) so the caller can hang them under its own node.
     */
    private List<MIBNode> copy(SmiOidNode oidNode, Map<String, MIBNode> byName, Map<String, MIBNode> byOid) {
        List<MIBNode> below = new ArrayList<MIBNode>();
        for (SmiOidNode child : oidNode.getChildren()) {
            below.addAll(copy(child, byName, byOid));
        }
        List<SmiOidValue> values = oidNode.getValues();
        if (values.isEmpty()) {
            return below;
        }
        // One OID can be named by several modules; an OBJECT-TYPE definition is preferred.
        SmiOidValue main = values.get(0);
        for (SmiOidValue value : values) {
            if (value instanceof SmiObjectType) {
                main = value;
                break;
            }
        }
        MIBNode node = new MIBNode(main.getId(), new OID(oidNode.getOid()), new ObjectType(syntaxOf(main)));
        node.setChildren(below.toArray(new MIBNode[below.size()]));
        byOid.put(node.getOID().toString(), node);
        for (SmiOidValue value : values) {
            if (!byName.containsKey(value.getId())) {
                byName.put(value.getId(), node);
            }
        }
        return Collections.singletonList(node);
    }

    /**
     * @return the base type of an OBJECT-TYPE's syntax, null for other nodes, tables and rows
     */
    private Syntax syntaxOf(SmiOidValue value) {
        if (!(value instanceof SmiObjectType)) {
            return null;
        }
        SmiType type = ((SmiObjectType) value).getType();
        if (type == null || type.getPrimitiveType() == null) {
            return null;
        }
        return new Syntax(type.getPrimitiveType().name());
    }

    /**
     * Maps each file to the source name jsmiparser gives the modules and problems it reads from
     * it.
     */
    private Map<String, File> sourcesOf(List<File> set) throws IOException {
        Map<String, File> sources = new LinkedHashMap<String, File>();
        for (File f : set) {
            sources.put(sourceOf(f), f);
        }
        return sources;
    }

    /** jsmiparser names the source of a file URL "file://" plus the URL path. */
    private static String sourceOf(File file) throws IOException {
        return "file://" + file.toURI().toURL().getPath();
    }

    private static String sourceOf(SmiModule module) {
        if (module.getIdToken() == null || module.getIdToken().getLocation() == null) {
            return null;
        }
        return module.getIdToken().getLocation().getSource();
    }

    /**
     * Collects the problems jsmiparser reports during one parse.
     */
    private class ProblemLog extends AbstractProblemEventHandler {
        private List<ProblemEvent> events = new ArrayList<ProblemEvent>();

        public void handle(ProblemEvent event) {
            super.handle(event);
            events.add(event);
        }

        /**
         * Logs the problems not logged before and returns the errors located in the given source,
         * one per line.
         */
        String report(String source) {
            if (reported == null) {
                reported = new HashSet<String>();
            }
            StringBuilder errors = new StringBuilder();
            for (ProblemEvent event : events) {
                Location location = event.getLocation();
                String text = (location != null ? location + " " : "") + event.getLocalizedMessage();
                boolean error = event.getSeverity().compareTo(ProblemSeverity.ERROR) >= 0;
                if (error && location != null && source.equals(location.getSource())) {
                    errors.append("\n").append(text);
                } else if (reported.add(text)) {
                    if (error) {
                        cat.warn(text);
                    } else {
                        cat.debug(text);
                    }
                }
            }
            return errors.toString();
        }
    }
}
