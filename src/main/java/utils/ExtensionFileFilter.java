package utils;

import java.io.File;
import java.util.Arrays;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and the files whose extension is one of the given ones, in any case.
 */
public class ExtensionFileFilter extends FileFilter {
	private final String description;
	private final String[] extensions;

	public ExtensionFileFilter(String description, String[] extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	@Override
	public boolean accept(File f) {
		String name = f.getName().toLowerCase();
		return f.isDirectory() || Arrays.stream(extensions).anyMatch(e -> name.endsWith("." + e.toLowerCase()));
	}

	@Override
	public String getDescription() {
		return description;
	}
}
