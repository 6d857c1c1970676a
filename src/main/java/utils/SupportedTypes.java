package utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The document types that may be sent as file messages.
 */
public class SupportedTypes {
    private static final Set<String> DOCUMENTS = new HashSet<>(Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "txt",
            "csv", "zip", "rar", "7z", "apk"));

    /**
     * Whether a file with this extension (without the dot, any case) may be sent.
     */
    public static boolean isSupported(String extension) {
        // Null gives false. Locale.ROOT lowercases the same way under every device language, so
        // entries here must stay lowercase.
        return extension != null && DOCUMENTS.contains(extension.toLowerCase(Locale.ROOT));
    }
}
