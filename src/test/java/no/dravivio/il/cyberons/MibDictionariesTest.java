/*
 * Builds each kind of precompiled MIB dictionary in an equipment type's folder of the test MIB
 * directory, names it in that type's MIB list property, and checks through an adapter and
 * MIBContainer that it answers as the STD type's compiled MIB files do. An .axd file holds a
 * serialized SimpleMIBDictionary, a .gzip file a gzipped serialized MIBCompiler, and a reference
 * without a dot names one MIB file to compile. The @After method sets the MIB directory back to
 * null after each test.
 */
package no.dravivio.il.cyberons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.netaphor.mibcompiler.MIBCompiler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpProperties;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The precompiled dictionary kinds, .axd and .gzip, answer as the MIB files the STD equipment
 * type compiles.
 */
public class MibDictionariesTest {

    @ClassRule
    public static final SnmpAgent AGENT = new SnmpAgent();

    private static final String[] COLUMNS = new String[] {"ifIndex", "ifDescr"};

    /**
     * JUnit creates a new instance per test, so each test gets its own STD adapter as the
     * reference.
     */
    private SnmpAdapter std = TestHost.adapter("public");

    @After
    public void defaultMibDirectory() {
        MIBContainer.getInstance().setMibDirectory(null);
    }

    @Test
    public void anAxdDictionaryIsASerializedSimpleMibDictionary() throws Exception {
        SimpleMIBDictionary dictionary = new SimpleMIBDictionary();
        // Only sysDescr and sysUpTime are registered, which is all the reads and lookups below
        // touch.
        dictionary.register("sysDescr", "1.3.6.1.2.1.1.1", "OCTETSTRING", new String[0], "read-only");
        dictionary.register("sysUpTime", "1.3.6.1.2.1.1.3", "TIMETICKS", new String[0], "read-only");
        File mibs = TestHost.mibDirectory("AXD");
        write(dictionary, new FileOutputStream(new File(mibs, "AXD/AXD.axd")));

        SnmpAdapter adapter = adapter("AXD", "AXD.axd");
        assertEquals("cyberons test agent", adapter.getAttributes(Arrays.asList("sysDescr.0"), false, null).get("sysDescr.0"));
        assertLooksUpAsStd("AXD");
    }

    @Test
    public void aGzipDictionaryIsAGzippedCompilerThatTypesShare() throws Exception {
        MIBCompiler compiler = new MIBCompiler();
        // Compiles the STD MIB files in the order STD lists them, so the gzipped compiler knows
        // what STD knows.
        for (String name : TestHost.properties("public").getMibList()) {
            compiler.compileFromFile("../res/mibs/STD/" + name + ".my");
        }
        File mibs = TestHost.mibDirectory("GZIP");
        write(compiler, new GZIPOutputStream(new FileOutputStream(new File(mibs, "GZIP/GZIP.gzip"))));

        SnmpAdapter adapter = adapter("GZIP", "GZIP.gzip");
        // The whole ifTable read through GZIP must print the same as through STD.
        assertEquals(std.getTable("ifTable", COLUMNS, -1, null).toString(), adapter.getTable("ifTable", COLUMNS, -1, null).toString());
        assertLooksUpAsStd("GZIP");
        // a file reference with a folder gives the mib id, so GZIP's dictionary is used again
        adapter("SHARED", "../GZIP/GZIP.gzip");
        MIBContainer mibContainer = MIBContainer.getInstance();
        // assertSame proves SHARED reuses GZIP's dictionary object instead of loading the file a
        // second time.
        assertSame(mibContainer.getMIBDictionary("GZIP"), mibContainer.getMIBDictionary("SHARED"));
    }

    @Test
    public void aSingleMibFileIsCompiledFromAFolderWithoutADot() throws Exception {
        TestHost.mibDirectory("ONE");
        adapter("ONE", "SNMPv2-SMI");
        // Only SNMPv2-SMI is compiled, so the nearest node it defines above sysDescr.0 is mib-2.
        assertEquals("mib-2", MIBContainer.getInstance().lookupOID("ONE", "1.3.6.1.2.1.1.1.0").getName());
    }

    private static void write(Object dictionary, OutputStream file) throws Exception {
        // Closing the stream also finishes a GZIPOutputStream, which writes its trailer only then;
        // without it the .gzip file would be cut short.
        try (ObjectOutputStream out = new ObjectOutputStream(file)) {
            out.writeObject(dictionary);
        }
    }

    private static SnmpAdapter adapter(String eqId, String mibs) {
        SnmpProperties props = TestHost.properties("public", eqId);
        props.setProperty(SnmpProperties.MIBS_PREFIX + eqId, mibs);
        return TestHost.factory().getAdapter(props);
    }

    /**
     * The instance name with ".0" must resolve to the same OID and syntax as STD's bare node, and
     * the instance OID must map back to the bare name.
     */
    private static void assertLooksUpAsStd(String eqId) {
        MIBContainer mibContainer = MIBContainer.getInstance();
        DictionaryEntry expected = mibContainer.lookupNode("STD", "sysUpTime");
        DictionaryEntry byName = mibContainer.lookupNode(eqId, "sysUpTime.0");
        assertEquals(expected.getOID(), byName.getOID());
        assertEquals(expected.getSyntax(), byName.getSyntax());
        assertEquals("sysUpTime", mibContainer.lookupOID(eqId, "1.3.6.1.2.1.1.3.0").getName());
    }
}
