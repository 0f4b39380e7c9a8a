/*
 * Decides whether a dropped file belongs to a category and names that category by its id. The base
 * test is a case-insensitive suffix match on the file name. The three factory methods return
 * subclasses that instead test for an existing regular file, an existing directory, or a
 * whole-name regex match.
 */
package pl.kl.tools.quicktools.dnd;

import java.io.File;
import java.util.regex.Pattern;

/**
 * The dragged item will match a droptype.
 * Special drop types defined statically.
 */
public class DropType {
    private String id;
    private String extension;

    public DropType(String extension) {
        this.id = extension;
        this.extension = extension;
    }

    /**
     * The extension is trimmed and lowercased here because accept lowercases only the file name,
     * so a mixed-case suffix given here would otherwise never match.
     */
    public DropType(String id, String extension) {
        this.id = id;
        this.extension = extension.trim().toLowerCase();
    }

    /**
     * @param file
     * @return true if the file name matches with the extension
     */
    public boolean accept(File file) {
        if (file.getName().toLowerCase().endsWith(extension)) {
            return true;
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public static DropType createAnyFileType() {
        return new DropType("ANY_FILE") {
            @Override
            public boolean accept(File file) {
                return file.exists() && file.isFile() && !file.isDirectory();
            }
        };
    }

    public static DropType createAnyDirectoryType() {
        return new DropType("DIRECTORY") {
            @Override
            public boolean accept(File file) {
                return file.exists() && !file.isFile() && file.isDirectory();
            }
        };
    }

    public static DropType createRegexType(Pattern pattern) {
        return new DropType("REGEX") {
            @Override
            public boolean accept(File file) {
                // matches() needs the whole file name to fit the pattern, not just a part of it.
                return pattern.matcher(file.getName()).matches();
            }
        };
    }
}
