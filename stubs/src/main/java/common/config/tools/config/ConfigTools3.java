package common.config.tools.config;

/**
 * Stand-in for an outside configuration library that no registry serves: reads Java system
 * properties (-Dkey=value) and gives back the default where a key is not set.
 */
public class ConfigTools3 {

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
