package no.dravivio.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens resources by path: a file relative to the working folder, else a classpath resource.
 */
public class ResourceRepository {

    private static final ResourceRepository instance = new ResourceRepository();

    private ResourceRepository() {
    }

    /**
     * Returns the single instance.
     */
    public static ResourceRepository getInstance() {
        return instance;
    }

    /**
     * Opens the file at path, else the classpath resource at path with a leading "../" removed.
     *
     * @throws FileNotFoundException if neither exists
     */
    public InputStream getResourceInputStream(String path) throws IOException {
        File file = new File(path);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        String cpPath = path.startsWith("../") ? path.substring(3) : path;
        InputStream in = ResourceRepository.class.getClassLoader().getResourceAsStream(cpPath);
        if (in == null) {
            throw new FileNotFoundException("no file or classpath resource: " + path);
        }
        return in;
    }
}
