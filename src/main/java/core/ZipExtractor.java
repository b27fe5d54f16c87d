package core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipExtractor
{
	private ZipExtractor()
	{
	}

	/**
	 * Copies one entry of the archive into destFolder under the entry's own file name. An entry
	 * the archive lacks leaves nothing written; an unreadable archive or an unwritable folder
	 * throws.
	 */
	public static void extractFile(String zipPath, String entryName, String destFolder)
		throws IOException
	{
		try (ZipFile zip = new ZipFile(zipPath))
		{
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null)
				return;
			File dest = new File(destFolder, new File(entryName).getName());
			try (InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(dest))
			{
				byte[] buffer = new byte[65536];
				int count;
				while ((count = in.read(buffer)) > 0)
					out.write(buffer, 0, count);
			}
		}
	}
}
