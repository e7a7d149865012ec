/*
 * Stand-in for pac1.Bean.Config, outside code that can't be had: only the three members this
 * project calls. Settings come from <work path>/scheduler.properties, read on each call.
 */
package pac1.Bean;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

public class Config {

    /** NS_WDIR, or the home path that Log falls back to when it is unset. */
    public static String getWorkPath() {
        String workPath = System.getenv("NS_WDIR");
        return workPath == null ? "/home/scheduser/work" : workPath;
    }

    /** The trimmed setting, or "" when the key or the settings file is missing. */
    public static String getValue(String key) {
        Properties props = new Properties();
        try (Reader reader = new FileReader(new File(getWorkPath(), "scheduler.properties"))) {
            props.load(reader);
        } catch (Exception e) {
            return "";
        }
        return props.getProperty(key, "").trim();
    }

    /** The setting resolved against the work path; a blank one stays "". */
    public static String getValueWithPath(String key) {
        String value = getValue(key);
        if (value.equals("") || new File(value).isAbsolute())
            return value;
        return getWorkPath() + "/" + value;
    }
}
