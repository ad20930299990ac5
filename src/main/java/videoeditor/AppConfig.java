package videoeditor;

public class AppConfig {
    /** Debug logging of the attribution SDK. */
    public static boolean debugLog = false;
}
