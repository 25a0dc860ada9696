package zero.cics.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This FileUtility.java is the file utility provider Class.
 * Provide the methods for checking, copying files and
 * deleting folders, also contains read text and properties
 * file methods.
 * 
 * 
 */
public class FileUtility {
	private static Logger LOGGER = UpdateLogger.getInstance();
	
	public static boolean checkExist(String filepath){
		File f = new File(filepath);
		if (f.exists()) {
			return true;
		}else{
			return false;
		}
	}
    /**
     * This method is used to delete a directory. It will delete 
     * recursively.
     * @param dirpath is the directory you want to delete.
     * @return should be true or false.
     */
    public static boolean deleteDirectory(String dirpath){
        // Returns false when deleteRecursive reports FileNotFoundException. That exception is
        // logged at INFO and not passed to the caller.
        boolean ret = false;
        try {
            ret = DeleteDirectory.deleteRecursive(new File(dirpath));
        } catch (FileNotFoundException e) {
			LOGGER.log(Level.INFO, "Updater.ExceptionCatched", e);
            ret = false;
        }
        return ret;
    }

    /**
	 * copyFile success return 0,not return 610
	 * 
	 * @param sourceFile
	 * @param destFile
	 * @return
	 */
	public static int copyFile(File sourceFile, File destFile) {
		int rc  = 0;
		if (!sourceFile.exists()) {
			LOGGER.log(Level.WARNING, "Updater.FileNotFound", sourceFile.getAbsolutePath());
			rc = ReturnCode.RC_UPDATER_COPY_FILE_FAILED;
			return rc;
		}
		
		// get the dest file's parent File
		File destdir = destFile.getParentFile();
		if(!destdir.exists()){
			//If not exist then create it
			destdir.mkdirs();
		}
		
		FileChannel source = null;
		FileInputStream instream = null;
		FileChannel destination = null;
		FileOutputStream outstream = null;

		try {
			if (!destFile.exists()) {
				destFile.createNewFile();
			}
			instream = new FileInputStream(sourceFile);
			source = instream.getChannel();
			outstream = new FileOutputStream(destFile);
			destination = outstream.getChannel();
			// The destination stream has already truncated destFile, so an existing file is
			// overwritten. Bytes are copied from position 0 up to the source size measured at this
			// point.
			destination.transferFrom(source, 0, source.size());
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Updater.ExceptionCatched", e);
			rc = ReturnCode.RC_UPDATER_COPY_FILE_FAILED;
		} finally {
			// Each close has its own try, so a failure closing one channel or stream still lets
			// the rest close. The return code is not changed by a close failure.
			if (source != null) {
				try {
					source.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Updater.ExceptionCatched", e);
				}
			}
			if (destination != null) {
				try {
					destination.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Updater.ExceptionCatched", e);
				}
			}
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Updater.ExceptionCatched", e);
				}
			}
			if (outstream != null) {
				try {
					outstream.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Updater.ExceptionCatched", e);
				}
			}
		}
		return rc;
	}
	
	/**
	 * read a file content, use default coding "ISO8859-1"
	 * @param file
	 * @return String
	 */
	public static String readFileContent(File file) {
		// ISO8859-1 maps every byte to exactly one char. The char count therefore equals
		// file.length(); for example, a 10-byte file yields 10 chars.
		return readFileContent(file,"ISO8859-1");
	}
	
	/**
	 * read a text file's content.
	 * @param file
	 * @param encoding
	 * @return the file content in a String
	 */
	public static String readFileContent(File file, String encoding) {
		InputStream instream = null;
		InputStreamReader reader = null;
		String ret = null;
		
		try {
			instream = new FileInputStream(file);
			reader = new InputStreamReader(instream,encoding);
			long srclength = file.length();
			// The buffer is sized from the byte length. With a multi-byte encoding fewer chars are
			// read: a 6-byte UTF-8 file holding one 2-byte char gives readlen 5. The mismatch is
			// logged, but the shorter content is still returned.
			char[] buffer = new char[(int) srclength];
			int readlen = read(reader, buffer);
			if (srclength != readlen) {
				LOGGER.log(Level.SEVERE, "Updater.ReadFileError", "Read " + file.getAbsolutePath() + " failed");
			}
			ret = new String(buffer, 0, readlen);
			reader.close();
			instream.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Updater.ReadFileError", e);
			// Any failure, including an unsupported encoding name, makes this method return null
			// rather than partial text.
			ret = null;
		}finally{
			try {
				if(reader != null){
					reader.close();
				}
				if(instream != null){
					instream.close();
				}
			} catch (IOException e) {
			}
		}
		return ret;
	}
	
	/**
	 * Reads until the buffer is full or the stream ends: one read may return fewer characters.
	 * @return the number of characters read
	 */
	public static int read(Reader reader, char[] buffer) throws IOException {
		int readlen = 0;
		int n;
		// Stops when the buffer is full or the stream ends. An empty buffer returns 0 without
		// reading.
		while (readlen < buffer.length && (n = reader.read(buffer, readlen, buffer.length - readlen)) != -1) {
			readlen += n;
		}
		return readlen;
	}
	
	public static Properties readProperties(File file) {
		return readProperties(file, "ISO8859-1");
	}
	
	public static Properties readProperties(File file,String encoding) {
		Properties ret = new Properties();
		InputStream instream = null;
		InputStreamReader reader = null;
		try {
			instream = new FileInputStream(file);
			reader = new InputStreamReader(instream,encoding);
			ret.load(reader);
			reader.close();
			instream.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Updater.ReadFileError", e);
			// Null, not an empty Properties, signals a read failure. Main checks for null to tell
			// a missing file from a file with no keys.
			return null;
		}finally{
			try {
				if(reader != null){
					reader.close();
				}
				if(instream != null){
					instream.close();
				}
			} catch (IOException e) {
			}
		}
		return ret;
	}
	
}
