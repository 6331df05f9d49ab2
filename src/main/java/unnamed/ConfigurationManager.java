/*
 * Loads the active ProviderInfo configuration once into a static singleton.
 * loadActiveConfiguration must run before getInstance returns anything but null, and calling it
 * again without reset throws IllegalStateException. It first reads the stored data file and falls
 * back to parsing the bundled /default.cfg resource, with image formats enabled. If neither source
 * gives a configuration, it throws.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads the active configuration, either from the stored configuration
 * file or from the default configuration resource.
 */
public class ConfigurationManager {
  private static ConfigurationManager instance;
  private ProviderInfo config;
  /**
   * Both Class objects are resolved through loadClass on first use and then reused.
   */
  private static Class configClass = null;
  private static Class managerClass = null;
    
  private ConfigurationManager() {
  }

  public static ConfigurationManager loadActiveConfiguration() {
    if (instance != null) throw new IllegalStateException();
    instance = new ConfigurationManager(); 
    Vector storedObjects = new Vector();
    ConfigurationManager manager = instance;
    // The default is used when loading fails, or when the file does not hold exactly one non-null
    // object.
    if (!SerializableUtils.loadObjects("configuration_file.dat", storedObjects, configClass == null ? configClass = loadClass("unnamed.ProviderInfo") : configClass ) || storedObjects.size() != 1 || storedObjects.elementAt(0)==null) {
      Log.debug("[ConfigurationManager.loadActiveConfiguration] loading default cfg");
      // loads the default
      InputStream resourceAsStream = null;
      try {
        resourceAsStream = (managerClass == null ? managerClass = loadClass("unnamed.ConfigurationManager") : managerClass).getResourceAsStream("/default.cfg");
        ProviderInfo internalPrivInfo = new ProviderInfo();
        internalPrivInfo.useImageFormats(true); 
        internalPrivInfo.parse(resourceAsStream);
        manager.config = internalPrivInfo;
      } catch (Exception e) {
        Log.error("[ConfigurationManager.loadActiveConfiguration] " + e);
        manager.config = null;
      } finally {
        if (resourceAsStream != null) {
          try {
            resourceAsStream.close();
          } catch (IOException e) {}
        }
      }
    } else {
      manager.config = (ProviderInfo) storedObjects.elementAt(0);
    }
    // instance is already set here, so after this throw a further load attempt also throws until
    // reset is called.
    if (manager.config == null) throw new IllegalStateException();
    return instance;
  }
  
  public static ConfigurationManager getInstance() {
    return instance;
  }
  
  public final void reset() {
    config = null;
    // Clearing instance lets the next loadActiveConfiguration call reload.
    instance = null;
  }
  
  /**
   * Returns the active configuration.
   *
   * @return the active configuration.
   */
  public final ProviderInfo getConfiguration() {
    return(config);
  }

  private static Class loadClass(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          // The checked ClassNotFoundException becomes an unchecked error, so callers need no try
          // block.
          throw new NoClassDefFoundError(e.getMessage());
      }
  }

}
