/*
 * Wraps a local file as a playable source. The constructor resolves its canonical path, which
 * getUri returns and delete removes.
 */
package com.torvotro.source;

import java.io.File;
import java.io.IOException;

/**
 * 提供多媒体在本地运行的接口
 * 
 * 
 */
public class FileSource extends Source implements PlayableSource {
	private String filePath = "";

	public FileSource(final File file) {
		try {
			// If resolving the path throws IOException, filePath stays empty.
			filePath = file.getCanonicalPath();
		} catch (IOException e) {
			// ignore it
		}
	}

	@Override
	public boolean delete() {
		return new File(filePath).delete();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvotro.source.PlayableSource#getUri()
	 */
	@Override
	public String getUri() {
		return filePath;
	}

}
