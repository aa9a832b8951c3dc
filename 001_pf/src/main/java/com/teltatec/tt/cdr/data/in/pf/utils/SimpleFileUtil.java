/*
 * Provides static file-system helpers used across the package: writing, reading, copying, deleting
 * and renaming files, creating temp directories, and finding config file paths under the JBoss
 * data or config directory. The "Silent" variants wrap the throwing versions and log IOExceptions
 * instead of passing them on. Most helpers report failures they do not throw only at debug level.
 * The private close helper releases streams in finally blocks.
 */
package com.teltatec.tt.cdr.data.in.pf.utils;

import com.teltatec.configservice.impl.JbossSysDirInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleFileUtil {

	private final static Log LOGGER = LogFactory.getLog(SimpleFileUtil.class);

	/**
	 * Falls back to "\n" when the line.separator property is unset; readFileToString uses it to
	 * rebuild line endings.
	 */
	public static final String LINE_BREAK = System.getProperty("line.separator", "\n");
	
	public static void writeFileSilent(File file, byte[] content) {
		try {
			writeFile(file, content);
		}
		catch (IOException e) {
			LOGGER.error("Unable to write file", e);
		}
	}
	
	/**
	 * Resolves the canonical path and creates missing parent folders. It then opens a
	 * FileOutputStream, which truncates any existing file. So null or empty content leaves an
	 * empty file. If the path names a directory, nothing is opened or written, and no error is
	 * raised.
	 */
	public static void writeFile(File file, byte[] content)
		throws IOException
	{
		file = file.getCanonicalFile();
		File parentFile = file.getParentFile();
		if (parentFile != null && !parentFile.exists()){
			if (! parentFile.mkdirs()){
				throw new IOException ("Cannot create parent folder: " + parentFile.getAbsolutePath());
			}
		}

		FileOutputStream fileOutputStream = null;
		try {
			if (!file.exists()) {
				if (! file.createNewFile()){
					throw new IOException ("Cannot create file: " + file.getAbsolutePath());
				}
			}

			if (! file.isDirectory()){
				fileOutputStream = new FileOutputStream(file);
				if (content != null && content.length > 0){
					fileOutputStream.write(content);
				}
			}
		}
		finally {
			close(fileOutputStream);
		}
	}

	/**
	 * Does the same steps as the File overload, starting from a path string.
	 */
	public static void writeFile (String pathToFile, byte[] content)
		throws IOException
	{
		File file = new File(pathToFile);
		file = file.getCanonicalFile();
		File parentFile = file.getParentFile();
		if (parentFile != null && !parentFile.exists()){
			if (! parentFile.mkdirs()){
				throw new IOException ("Cannot create parent folder: " + parentFile.getAbsolutePath());
			}
		}

		FileOutputStream fileOutputStream = null;
		try{
			if (!file.exists()) {
				if (! file.createNewFile()){
					throw new IOException ("Cannot create file: " + file.getAbsolutePath());
				}
			}

			if (! file.isDirectory()){
				fileOutputStream = new FileOutputStream(file);
				if (content != null && content.length > 0){
					fileOutputStream.write(content);
				}
			}
		}
		finally {
			close(fileOutputStream);
		}
	}
	
	/**
	 * Unlike the byte[] overloads, this does not create parent folders. The result of
	 * createNewFile is not checked, so a file that could not be created then fails the isFile
	 * check. FileWriter encodes the text in the platform default charset and truncates the file
	 * first.
	 */
	public static void writeFile (File aFile, String aContents)
	throws FileNotFoundException, IOException
	{
		if (aFile == null) {
			throw new IllegalArgumentException("File should not be null.");
		}
		if (!aFile.exists()) {
			aFile.createNewFile();
		}
		if (!aFile.isFile()) {
			throw new IllegalArgumentException("Should not be a directory: " + aFile);
		}
		if (!aFile.canWrite()) {
			throw new IllegalArgumentException("File cannot be written: " + aFile);
		}

		Writer output = new BufferedWriter(new FileWriter(aFile));
		try {
			output.write( aContents );
		}
		finally {
			output.close();
		}
	}

	/**
	 * Reads line by line, so every line, including the last, ends with LINE_BREAK. Example:
	 * "a\r\nb" becomes "a" + LINE_BREAK + "b" + LINE_BREAK on any platform. Characters are decoded
	 * with the default charset.
	 */
	public static String readFileToString(File file) throws IOException{
		FileReader inStream = null;
		StringBuilder sb = new StringBuilder();
		try {
			inStream = new FileReader(file);
			BufferedReader buffedIn = new BufferedReader(inStream);
			String line = null;
			while((line = buffedIn.readLine()) != null){
				sb.append(line).append(LINE_BREAK);
			}
		} finally {
			close(inStream);
		}
		return sb.toString();
	}

	/**
	 * Returns an empty string on any IOException, so callers cannot tell an unreadable file from
	 * an empty one.
	 */
	public static String readFileToStringSilent(File file){
		try {
			return readFileToString(file);
		} catch (IOException e) {
			LOGGER.error("Unable to read file", e);
			return "";
		}
	}

	/**
	 * Neither a missing file nor a failed delete is thrown; each is only logged at debug level.
	 */
	public static void deleteFile(String directory, String filename) {
		File f = new File(directory, filename);
		if (f.exists()){
			if (f.delete()){
				if (LOGGER.isDebugEnabled()){
					LOGGER.debug("deleted file: " + f.getAbsolutePath());
				}
			}
			else {
				if (LOGGER.isDebugEnabled()){
					LOGGER.debug("Cannot delete file: " + f.getAbsolutePath());
				}
			}
		}
		else {
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug("file " + f.getAbsolutePath() + " does not exist. Skipping.");
			}
		}

	}

	/**
	 * The pattern uses kk, an hour from 1 to 24. For example, "x.log" becomes
	 * "x.log.MM-dd-yyyy.kk.mm.ss" with the current time filled in. The rename stays in the same
	 * folder because it is built from the absolute path.
	 */
	public static void renameWithDateExt(File file) {
		String formatPattern = "MM-dd-yyyy.kk.mm.ss";
        SimpleDateFormat format = new SimpleDateFormat(formatPattern);
        String dateStr = format.format( new Date());
		File newName = new File(file.getAbsolutePath() + "." + dateStr);
		
		if (! file.renameTo(newName)) {
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug("Cannot rename file " + file.getAbsolutePath() + " to " + newName.getAbsolutePath());
			}
		}
	}
	
	/*
	 * Delete all the files and directories in
	 * the specified diretory
	 */
	public static void deleteDirectoryFiles(String dirname) {
		deleteDirectoryFiles(dirname, false, null);
	}

	/*
	 * Delete all the files and directories in
	 * the specified diretory. If deleteDirectory is true,
	 * directory is deleted too
	 */
	public static void deleteDirectoryFiles(String dirname, boolean deleteDirectory){
		deleteDirectoryFiles(dirname, deleteDirectory, null);
	}

	/*
	 * Delete all the files and directories in
	 * the specified diretory. If deleteDirectory is true,
	 * directory is deleted too
	 * If exceptions contains a file's absolute path, the file won't be deleted
	 * Directories are deleted if they don't contain any files listed in
	 * exceptions
	 */
	public static void deleteDirectoryFiles(String dirname, boolean deleteDirectory, List<String> exceptions){
		// Entries are matched against exceptions by absolute path, so the list must hold absolute
		// paths built the same way. Subdirectories are emptied recursively and then removed. A
		// subdirectory that holds an excepted entry is kept, but the flag here is not raised for
		// it. The outer delete then fails on the non-empty directory and is only logged.
		File clearDir = new File(dirname);
		if (clearDir.exists()){
			boolean directoryContainsExceptions = false;
			String[] farr = clearDir.list();
			//farr is null if you don't have read access to directory
			if (farr != null){
				for (String aFarr : farr) {
					File tmp = new File(clearDir, aFarr);
					if(exceptions != null && exceptions.contains(tmp.getAbsolutePath())){
						directoryContainsExceptions = true;
					}else {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("deleting file: " + tmp.getAbsolutePath() + " " + aFarr);
						}
						// Every entry, whether file or directory, is also printed to standard
						// output, apart from debug logging.
						System.out.println("deleting file: " + tmp.getAbsolutePath() + " " + aFarr);
						if (tmp.isDirectory()) {
							deleteDirectoryFiles(tmp.getAbsolutePath(), true, exceptions);
						} else {
							if (tmp.delete()) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("deleted file: " + tmp.getAbsolutePath());
								}
							} else {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Cannot delete file: " + tmp.getAbsolutePath());
								}
							}
						}
					}
				}
			}

			if(deleteDirectory && !directoryContainsExceptions) {
				if (clearDir.delete()) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("deleted directory: " + clearDir.getAbsolutePath());
					}
				} else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Cannot delete directory: " + clearDir.getAbsolutePath());
					}
				}
			}
		}
	}

	public static File createTempDirectory(String prefix)
		throws IOException
	{
		return createTempDirectory(prefix, null, null);
	}

	public static File createTempDirectory(String prefix, String suffix)
		throws IOException
	{
		return createTempDirectory(prefix, suffix, null);
	}

	public static File createTempDirectory(String prefix, String suffix, File parent)
		throws IOException
	{
		// createTempFile reserves a unique name, by default in the system temp directory and with
		// a ".tmp" suffix when suffix is null. That file is deleted and a directory is made under
		// the same name.
		final File tempDir = File.createTempFile(prefix, suffix, parent);
		if (! tempDir.delete()){
			throw new IOException("Cannot delete temp file: " + tempDir.getAbsolutePath());
		}
		if (! tempDir.mkdir()){
			throw new IOException("Cannot create temp directory: " + tempDir.getAbsolutePath());
		}
		return tempDir;
	}

	/**
	 * Each key is a path relative to directory. Entries with an empty byte array are skipped, so
	 * no file is created for them. Write errors are logged per file and do not stop the loop.
	 */
	public static void deployToFilesystem (String directory, Map<String, byte[]> archiveToImport){
		for(Map.Entry<String, byte[]> archiveFile : archiveToImport.entrySet()) {
			File file = new File(directory, archiveFile.getKey());

			if(archiveFile.getValue().length > 0) {
				writeFileSilent(file, archiveFile.getValue());
			}
		}
	}

	/**
	 * Resolves path through Class.getResourceAsStream, so a path without a leading '/' is looked
	 * up relative to this class's package. dst is overwritten, not appended to, and errors while
	 * closing either stream are ignored.
	 */
	public static void copyResource(String path, File dst) throws IOException {
		InputStream in = SimpleFileUtil.class.getResourceAsStream(path);
		if (in == null) {
			throw new FileNotFoundException("Resource not found: " + path);
		}
		OutputStream out = new FileOutputStream(dst,false);
		byte[] buf = new byte[1024];
		int len;
		try{
			while((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
		}finally{
			try {
				in.close();
			} catch (IOException ignore) {}
			try {
				out.close();
			} catch (IOException ignore) {}
		}
	}

	/**
	 * Does nothing when src does not exist. Open, read and write errors are logged, not thrown, so
	 * callers cannot see a failed copy. An existing dest is overwritten.
	 */
	public static void copyfile(String src, String dest) {

		InputStream in = null;
		OutputStream out = null;

		File srcFile = null;
		File destFile = null;

		srcFile = new File(src);
		destFile = new File(dest);

		if (srcFile.exists()) {
			try {
				in = new FileInputStream(srcFile);
				out = new FileOutputStream(destFile);

				byte[] buf = new byte[2048];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} catch (FileNotFoundException ex) {
				LOGGER.error(ex.getMessage() + " in the specified directory.",ex);
			} catch (IOException e) {
				LOGGER.error("Unable to copy file.", e);
			} finally {
				close(in);
				close(out);
			}

		}
	}
	
	public static boolean fileExists (String pathToFile)  {
		return new File (pathToFile).exists ();
	}

	/**
	 * pathToFile is joined directly to the name, so it must end with a separator. Numbering starts
	 * at 1 even when the bare name is free. Example: with report.1 and report.2 present, this
	 * returns "report.3".
	 */
	public static String getUniqueFileName (String pathToFile, String fileName)  {
		int uniqueFactor = 1;
		String uniqueFileName = fileName + "." + Integer.toString (uniqueFactor);
		while (SimpleFileUtil.fileExists (pathToFile + uniqueFileName)){
			++uniqueFactor;
			uniqueFileName = fileName + "." + Integer.toString (uniqueFactor);
		}	
		return uniqueFileName;
	}

	/**
	 * Tolerates null, so finally blocks can close streams that were never opened.
	 */
	private static void close(Closeable closeable){
		if (closeable != null){
			try {
				closeable.close();
			} catch (IOException e) {
				LOGGER.error("Could not close.", e);
			}
		}
	}
	

	/**
	 * Returns the location of the data config file relative to the
	 * jboss data directory.
	 */
	public static String getDataHolderConfigFileNameWithPath(String dataHolderConfigFileName) {
	    // The returned path is built without checking that the file exists.
	    JbossSysDirInfo jbossDir = new JbossSysDirInfo();
	    String dataFileName = jbossDir.getDataDirectory() + File.separator + dataHolderConfigFileName;
	    if (LOGGER.isDebugEnabled()){
	        LOGGER.debug("Returning: " + dataFileName);
	    }
	    return dataFileName;
	}

	/**
	 * If there is a data config file located in the jboss data directory,
	 * that location is returned first. If there is no data config in
	 * the jboss data directory, then the location of the data config
	 * in the pf conf directory is returned.
	 */
	public static String findDataHolderConfigFileNameWithPath(String dataHolderConfigFileName) {
	    JbossSysDirInfo jbossDir = new JbossSysDirInfo();
	    String dataFileName = jbossDir.getDataDirectory() + File.separator + dataHolderConfigFileName;
	    if (new File (dataFileName).exists()) {
	        if (LOGGER.isDebugEnabled()){
	            LOGGER.debug("Data config found, returning: " + dataFileName);
	        }
	        return dataFileName;
	    }
	    if (LOGGER.isDebugEnabled()){
	        LOGGER.debug("Data config not found: " + dataFileName);
	    }
	    // This fallback path is returned without checking that the file exists.
	    String confFileName = jbossDir.getConfigDirectory() + File.separator + dataHolderConfigFileName;

	    if (LOGGER.isDebugEnabled()){
	        LOGGER.debug("Attemping to read config from conf folder: " + confFileName);
	    }
	    return confFileName;
	}
	
	
}
