package cynotor.sn.immnavigatorexlite;

import java.io.File;
import java.io.FileFilter;

/**
 * Lists directories and readable files, skipping hidden (dot) entries. Files are not filtered by
 * extension, because the stored payloads under IMM/ have none.
 */
public class FileListFilter implements FileFilter
{
	public FileListFilter()
	{
	}

	@Override
	public boolean accept(File file)
	{
		if (file.getName().startsWith("."))
			return false;
		return file.isDirectory() || (file.isFile() && file.canRead());
	}
}
