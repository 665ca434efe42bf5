/*
 * Opens files as streams and resolves absolute paths.
 */
package xone.interfaces;

import java.io.InputStream;

public interface IXoneFileLoader {
	
	InputStream LoadFile(String filePath);
	String getAbsolutePath(String contextSensitive);

}
