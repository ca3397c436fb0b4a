package net.sf.ralnorex.io;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.ralnorex.util.TextUtil;

/**
 * Generic input from files.
 * 
 * @param <T> data type being read
 */
public class ParametrizedFileInput<T>  implements SimpleInput<T> {
    private final static Logger LOG = Logger.getLogger(ParametrizedFileInput.class.getName());
    public static final String DEFAULT_KEY_NAME = "frame";
    private final String fileNameTemplate;
    private final String keyFormat;
    private final Map<?,?> properties;

    /**
     * @param fileNameTemplate non null in case of real file inputs
     * @param frameFormat follows Formatter specs (s, d, 5d, 8.3f, etc..), can be null
     * @param properties arbitrary properties can be specified or null
     */
    public ParametrizedFileInput(final String fileNameTemplate, final String frameFormat, final Map<?,?> properties) {
        this.fileNameTemplate = fileNameTemplate;
        this.keyFormat = frameFormat;
        // A null map becomes an empty map, so substitution always has a map to use.
        this.properties = properties!=null?properties:Collections.emptyMap();
    }
    
    public ParametrizedFileInput(final String fileNameTemplate, final String frameFormat) {
        this(fileNameTemplate, frameFormat, null);
    }
    
    public ParametrizedFileInput(final String fileNameTemplate) {
        this(fileNameTemplate, null);
    }
    
    public ParametrizedFileInput() {
        this((String) null);
    }

    public String getFileNameTemplate() {
        return fileNameTemplate;
    }

    public String getKeyName() {
        return DEFAULT_KEY_NAME;
    }

    public String getKeyFormat() {
        return keyFormat;
    }

    public Map<?, ?> getProperties() {
        return properties;
    }
    
    /**
     * Pairs a file-name test with the input that reads accepted names. read receives the file
     * name, not the original key.
     */
    private static class ConditionalHandler<T> implements Predicate<String>, Input<T> {
        final Predicate<String> acceptor;
        final Input<T> handler;
        
        ConditionalHandler(Predicate<String> acceptor, Input<T> handler) {
            this.handler = handler;
            this.acceptor = acceptor;
        }

        @Override
        public boolean test(String t) {
            return this.acceptor.test(t);
        }

        @Override
        public T read(Object fileName) throws IOException {
            return this.handler.read(fileName);
        }

        @Override
        public void close() throws IOException {
            this.handler.close();
        }
        
    }
    
    /**
     * Handlers are tried in the order they were added; the first one that accepts the name reads
     * it.
     */
    private final List<ConditionalHandler<T>> handlers = new LinkedList<>();
    
    public void addInputHandler(Predicate<String> acceptor, Input<T> handler) {
        handlers.add(new ConditionalHandler<>(acceptor, handler));
    }

    public void addInputHandler(Predicate<String> acceptor, SimpleInput<T> handler) {
        // Without the cast, this call would pick this overload again and recurse forever.
        addInputHandler(acceptor,(Input<T>) handler);
    }
    
    /**
     * Substitutes values into the file name template.
     * @param key the key, formatted with the key format if one is set
     * @return the file name, or null if there is no template
     */
    protected String makeFileName(Object key) {
        String template = getFileNameTemplate();
        String kf = getKeyFormat();
        // The key is formatted even without a template. A format that does not fit the key's type
        // throws IllegalFormatException. With no format, a null key becomes "null".
        String keyValue = kf != null && !kf.isEmpty()? String.format(kf, key) : String.valueOf(key);
        if (template==null) {
            return null;
        } else {
            // Properties are substituted first, then the formatted key under the name "frame".
            return TextUtil.subst(
                    TextUtil.subst(template, getProperties()),
                    getKeyName(), keyValue);
        }
    }

    @Override
    public T simpleRead(Object key) throws Exception {
        // Without a template the name is null, and each handler is tested with null.
        String fileName = makeFileName(key);
        LOG.log(Level.FINE, "Input: {0}", fileName);
        for (ConditionalHandler<T> h : handlers) {
            if (h.test(fileName)) {
                return h.read(fileName);
            }
        }
        // Also reached when no handler was added.
        throw new Exception("Could not handle "+fileName);
    }
}
