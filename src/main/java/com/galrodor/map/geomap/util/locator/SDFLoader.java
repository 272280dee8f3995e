/*
 * Builds SDF configuration trees from one or more files located through an ordered, combined list
 * of resource locators. Paths given as strings become URL, HTTP or file locators depending on
 * their prefix. getSDFNode starts from a copy of the optional profile node, merges an optional
 * base node, and then parses each file into that same node in order. Static helpers split a theme
 * string into its directory part and its name.
 */
package com.galrodor.map.geomap.util.locator;

import com.galrodor.debug.Debug;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;

import java.io.File;
import java.util.StringTokenizer;

public class SDFLoader {

    /**
     * Read only when an "http:" path is turned into an HttpResourceLocator, so it must be set
     * before such paths are appended or prepended.
     */
    protected String referer = null;
    protected SDFNode profile = null;
    /**
     * Holds the locators in the order built by append and prepend. Both profile parsing and
     * getSDFNode use it as a single locator.
     */
    protected CombinedResourceLocator default_locators = null;

    public SDFLoader() {
        default_locators = new CombinedResourceLocator();
    }

    /**
     * The constructor does not call this, so the classpath and file locators exist only after this
     * is called.
     */
    public void appendDefaultResourceLocators() {
        default_locators.append(new ClasspathResourceLocator());
        default_locators.append(new FileResourceLocator());
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    protected StreamLocator createResourceLocator(String path) {
        // Example: a path starting with "file:" gives a URLResourceLocator, one starting with
        // "http:" gives an HttpResourceLocator with the current referer, and "maps/theme" gives a
        // FileResourceLocator.
        return (path.startsWith("file:") ?
                (StreamLocator) new URLResourceLocator(path) :
                path.startsWith("http:") ?
                        (StreamLocator) new HttpResourceLocator(path, referer) :
                        (StreamLocator) new FileResourceLocator(path));
    }

    public void appendResourceLocator(StreamLocator resource_locator) {
        default_locators.append(resource_locator);
    }

    public void prependResourceLocator(StreamLocator resource_locator) {
        default_locators.prepend(resource_locator);
    }

    public void appendResourcePath(String path) {
        appendResourceLocator(createResourceLocator(path));
    }

    public void prependResourcePath(String path) {
        prependResourceLocator(createResourceLocator(path));
    }

    /**
     * The profile file itself is found through default_locators, so add the locators before
     * calling this.
     */
    public void setProfile(String profile_str) throws Exception {
        SDFParser parser = new SDFParser();
        profile = parser.parseResource(profile_str, default_locators);
    }

    public void setProfile(SDFNode node) throws Exception {
        profile = node;
    }

    public void removeProfile() {
        profile = null;
    }

    public SDFNode getProfile() {
        return profile;
    }

    /**
     * Example: "themes/city/main.sdf" gives "themes/city". "/" is tried before the platform
     * separator, and a string with no separator gives "".
     */
    public static String getThemePath(String theme) {
        String s;
        int sep_pos = theme.lastIndexOf("/");
        if (sep_pos >= 0) s = theme.substring(0, sep_pos);
        else {
            sep_pos = theme.lastIndexOf(File.separator);
            if (sep_pos >= 0) s = theme.substring(0, sep_pos);
            else s = "";
        }
        return s;
    }

    /**
     * Counterpart of getThemePath: "themes/city/main.sdf" gives "main.sdf", and a string with no
     * separator is returned whole.
     */
    public static String getThemeName(String theme) {
        String s;
        int sep_pos = theme.lastIndexOf("/");
        if (sep_pos >= 0) s = theme.substring(sep_pos + 1);
        else {
            sep_pos = theme.lastIndexOf(File.separator);
            if (sep_pos >= 0) s = theme.substring(sep_pos + 1);
            else s = theme;
        }
        return s;
    }

    public StreamLocator getDefaultResourceLocator() throws Exception {
        return default_locators;
    }

    public SDFNode getSDFNode(String files) throws Exception {
        // Splits on commas without trimming, so "a.sdf, b.sdf" yields " b.sdf" with a leading
        // space. StringTokenizer drops empty segments.
        StringTokenizer tokenizer = new StringTokenizer(files, ",");
        String[] file_array = new String[tokenizer.countTokens()];
        for (int i = 0; i < file_array.length; i++)
            file_array[i] = tokenizer.nextToken();

        return getSDFNode(file_array);
    }

    public SDFNode getSDFNode(String[] files) throws Exception {
        return getSDFNode(files, default_locators, null);
    }

    protected SDFNode getSDFNode(String files[], StreamLocator locator, SDFNode base) throws Exception {
        // start reading
        SDFParser parser = new SDFParser();

        SDFNode props = getProfile();

        // The profile is cloned so that parsing into props never changes the stored profile
        // between calls.
        if (props != null) props = getProfile().cloneSDFNode();
        else props = new SDFNode();

        // The base node is merged after the profile copy and before any file is parsed.
        if (base != null) props.merge(base);

        // parse theme configuration files
        for (int i = 0; i < files.length; i++) {
            Debug.output("loading sdf file '" + files[i] + "'");

            // Every file is parsed into the same props, in array order.
            parser.parseResourceIncrement(files[i], locator, props);
        }

        return props;
    }

}
