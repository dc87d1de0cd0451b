package no.dravivio.il.cyberons;

import com.netaphor.mibcompiler.MIBCompiler;
import com.netaphor.mibcompiler.SyntaxError;
import com.netaphor.snmp.OID;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import no.dravivio.common.ResourceRepository;
import no.dravivio.common.config.ConfigManager;

import org.apache.log4j.Category;

/**
 * Singleton instance takes responsibility for filename/path computation, loading and storing
 * of mib dictionaries and lookup of oids.
 * <p>
 * @todo add ability to watch for mib file changes, similar to property file changes (more refresh support)
 *
 */
public final class MIBContainer {
    /**
     * Two levels, equipment type to mib id to dictionary, so several equipment types can share one
     * loaded dictionary. Each call locks its map, as the blocks below do.
     */
    private Map<String,String> eqId_to_mibId = Collections.synchronizedMap(new HashMap<String, String>());
    private Map<String,MIBDictionary> mibId_to_dict = Collections.synchronizedMap(new HashMap<String,MIBDictionary>());

    private static MIBContainer INSTANCE = null;
    /**
     * Reference to logging category of the mib session
     */
    static Category cat = Category.getInstance( "il.cyberons.CybAdapter" );
    /**
     * Constant root directory for mib files. Mib files are located in subdirectories
     * for each element type.
     */
    public static final String MIB_DIRECTORY = "../res/mibs/";
    /**
     * Constant extension for mib files used This extension is appended to the mib
     * filename in the filefetching logic
     */
    public static final String MIB_FILE_EXTENSION = ".my";
    private ConfigManager confmgr;
    /**
     * Custom mib directory, used instead of the default when set.
     */
    private String customMibDirectory = null;

    /**
     * The config manager is looked up once. getStreamFor uses it to decide whether to try the
     * classloader.
     */
    private MIBContainer() {
        this.confmgr = ConfigManager.Default.lookup();
    }

    /**
     * Get the singleton mib container instance.
     *
     */
    public static MIBContainer getInstance() {
        // Created on first call and kept for the life of the class.
        if (INSTANCE == null){
            INSTANCE = new MIBContainer();
        }
        return INSTANCE;
    }

    private String getMibDirectory() {
        if (this.customMibDirectory != null) {
            return this.customMibDirectory;
        }
        return MIB_DIRECTORY;
    }

    /** Customize the mib directory location
     */
    void setMibDirectory(String newpath){
        this.customMibDirectory = newpath;
    }

    synchronized void flushDictionaries() {
        this.eqId_to_mibId.clear();
        this.mibId_to_dict.clear();
    }

    /**
     * Set the mibs used for a given equipment type.
     * Loads a precompiled dictionary if one is given, else compiles the provided mib files.
     *
     * @param eqId symbolic name of the equipment type
     * @param mibList list of mibs that will be compiled into a dictionary for use with the equipment
     */
    void setMibs(String eqId, List<String> mibList) {
        String mibId = null;
        // An equipment type that already has a dictionary is left unchanged. Remapping it needs
        // flushDictionaries first.
        MIBDictionary md = getMIBDictionary(eqId);
        if (md == null) {
            // A single file reference with a slash and a dot gives its base name as the mib id;
            // otherwise the mib id is eqId.
            mibId = extractMibId(eqId, mibList);
            // A dictionary already loaded under this mib id is reused, and only the equipment
            // mapping is added.
            if (this.mibId_to_dict.get(mibId) == null) {
                String dictionaryFile;
                //load complete dictionary if hints exist
                if (mibList.size() == 1) {
                    // With the default directory, eqId "abc" and file "x.axd" give
                    // "../res/mibs/abc/x.axd".
                    dictionaryFile = this.getMibDirectory() + eqId + "/" + mibList.get(0);
                    // A name without either suffix is compiled from raw files.
                    if (dictionaryFile.endsWith(".axd")) {
                        md = this.loadFileAXD(dictionaryFile, mibId);
                    } else if (dictionaryFile.endsWith(".gzip")) {
                        md = this.loadFileGZIP(dictionaryFile);
                    }
                }
                //load the hard way
                if (md == null) {
                    md = this.loadAndCompileRawFiles(eqId, mibList);
                }

                synchronized(mibId_to_dict) {
                    mibId_to_dict.put (mibId, md);
                }
            }
            synchronized(eqId_to_mibId){
                eqId_to_mibId.put (eqId, mibId);
            }
        }
    }

    /**
     * Register a mib with the container
     * @param eqId the equipment type this mib should be used for
     * @param mibId the id the dictionary is registered under
     * @param dictionary the pre-loaded mib dictionary
     */
    void setMib(String eqId, String mibId, MIBDictionary dictionary) {
        synchronized(mibId_to_dict) {
            mibId_to_dict.put (mibId, dictionary);
        }
        synchronized(eqId_to_mibId){
            eqId_to_mibId.put (eqId, mibId);
        }
    }

    private MIBDictionary loadFileAXD(String dictionaryFile, String mibId){
        MIBDictionary md = null;
        InputStream stream = null;
        ObjectInputStream in = null;
        try {
            File f = new File(dictionaryFile);
            System.out.println(f.getAbsolutePath());
            in = new ObjectInputStream(stream = getStreamFor(dictionaryFile));

            md = (SimpleMIBDictionary)in.readObject();
            // A version 0 dictionary is still used, with only a warning.
            int version = ((SimpleMIBDictionary)md).getVersion();
            if (version == 0) {
                cat.warn (mibId + ".axd MIB is compiled without including the Access Type attribute, this can lead to tables with \"not-accessible\" index collums not being read properly.");
            }
        } catch(ClassNotFoundException ex){
            cat.error("setMibs caught ClassNotFoundException : " + dictionaryFile, ex);
            md = new SimpleMIBDictionary();
        } catch(IOException ex){
            cat.error("setMibs caught IOException : " + ex.getMessage(), ex);
            md = new SimpleMIBDictionary();
        } finally {
            try {
                if (in != null) {
                    in.close();
                } else if (stream != null) {
                    stream.close();
                }
            } catch(IOException ioe){

            }
        }
        return md;
    }

    private MIBDictionary loadFileGZIP(String dictionaryFile){
        MIBDictionary md = null;
        InputStream stream = null;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new GZIPInputStream(stream = getStreamFor(dictionaryFile)));
            // The gzip file holds a serialized MIBCompiler, which is wrapped the same way as a
            // freshly compiled one.
            md = new MIBCompilerWrapper((MIBCompiler)in.readObject());
        } catch(ClassNotFoundException ex){
            cat.error("setMibs caught ClassNotFoundException : " + dictionaryFile, ex);
            md = new MIBCompilerWrapper(new MIBCompiler());
        } catch(IOException ex){
            cat.error("setMibs caught IOException : " + ex.getMessage(), ex);
            md = new MIBCompilerWrapper(new MIBCompiler());
        } finally {
            try {
                if (in != null) {
                    in.close();
                } else if (stream != null) {
                    stream.close();
                }
            } catch(IOException ex){
                cat.error("setMibs caught IOException : " + ex.getMessage(), ex);
            }
        }
        return md;
    }

    private MIBDictionary loadAndCompileRawFiles(String eqId, List<String> mibList){
        MIBCompiler mc = new MIBCompiler();
        for (int i=0; i<mibList.size(); i++) {
            // List entries are given without extension, and ".my" is appended. A file that fails
            // is logged and skipped, and the rest are still compiled into the same compiler.
            String mibFile = this.getMibDirectory() + eqId + "/" + mibList.get(i) + MIB_FILE_EXTENSION;
            try {
                mc.compileFromFile(mibFile);
            } catch(SyntaxError ex) {
                cat.error("setMibs got exception", ex);
            } catch (IOException ex) {
                cat.error("setMibs got exception", ex);
            }
        }
        return new MIBCompilerWrapper(mc);
    }

    private String extractMibId(String eqId, List<String> mibList) {
        if (mibList.size() == 1) {
            String fileRef = mibList.get(0);
            if (fileRef != null) {
                int start = fileRef.lastIndexOf("/");
                // "dir/foo.axd" gives "foo". "foo.axd" has no slash and falls through to eqId.
                int end = fileRef.lastIndexOf(".");
                if (start != -1 && end != -1) {
                    fileRef = fileRef.substring(start+1, end);
                    return fileRef;
                }
            }
        }
        return eqId;
    }

    private InputStream getStreamFor(String mibpath) throws IOException {
        InputStream result = null;

        // try classpath resource first when configured to use the classloader
        if (this.confmgr != null && this.confmgr.getSourceFactory().isUsingClassloader()) {
            // strip leading ../ to get a classpath relative path
            String cpPath = mibpath;
            if (cpPath != null && cpPath.startsWith("../")) {
                // Only one leading "../" is stripped: "../res/mibs/abc/x.axd" becomes
                // "res/mibs/abc/x.axd".
                cpPath = cpPath.substring(3);
            }
            result = this.getClass().getClassLoader().getResourceAsStream(cpPath);
        }
        // fall back to the resource repository
        if (result == null) {
            // Used when the classloader is not configured or did not find the resource.
            result = ResourceRepository.getInstance().getResourceInputStream(mibpath);
        }
        return result;
    }

    MIBDictionary getMIBDictionary(String eqId) {
        String key = eqId_to_mibId.get(eqId);
        if (key != null) {
            return mibId_to_dict.get(key);
        }
        return null;
    }

    /**
     * Lookup a node defined in mib
     * @param eqId the equipment type of interest
     * @param oid the oid to look up
     */
    public DictionaryEntry lookupOID(String eqId, String oid) {
        MIBDictionary mibDictionary = getMIBDictionary(eqId);
        if (mibDictionary == null) {
            return null;
        }
        return mibDictionary.lookupOID(oid);
    }

    /**
     * Lookup a node defined in mib
     * @param eqId the equipment type of interest
     * @param oid the oid to look up
     */
    public DictionaryEntry lookupNode(String eqId, String oid) {
        // Unlike lookupOID, this rejects null arguments with IllegalArgumentException.
        if (eqId == null || oid == null) {
            String msg = "Some argument was null! EqId:" + eqId + ",Oid:" + oid;
            throw new IllegalArgumentException(msg);
        }
        MIBDictionary mibDictionary = getMIBDictionary(eqId);
        if (mibDictionary == null) {
            return null;
        }
        // The index suffix is stripped before the lookup: "ifDescr.3" becomes "ifDescr".
        return mibDictionary.lookupNode (oid.substring(0,oid.indexOf(".")>=0?oid.indexOf("."):oid.length()));
    }

    /**
     * Resolve a named oid, with optional index suffix, to a numeric OID
     */
    OID lookup (String eqId, String oid){
        // A null eqId or oid throws in lookupNode before oid is read below.
        DictionaryEntry node = lookupNode(eqId,oid);
        // The suffix keeps its leading dot: "ifDescr.3" gives ".3". An oid without a dot gives "".
        String indexes = oid.indexOf(".")>=0?oid.substring(oid.indexOf(".")):"";
        if (node != null) {
            OID snmpoid = new OID (node.getOID());
            snmpoid.append(indexes);
            return snmpoid;
        } else {
            cat.warn ("lookup failed for "+ oid + ", [" + eqId + "] @todo consider this message");
            return null;
        }
    }
}
