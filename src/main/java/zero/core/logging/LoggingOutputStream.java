/*
 * Buffers bytes written through a PrintStream and, on each flush, sends the buffered text to an
 * anonymous java.util.logging logger as one record at a set level. Any write or flush made while a
 * Handler, LogManager or Logger (or a subclass) is on the call stack is dropped, so a handler
 * printing to the console cannot feed its own output back into logging. The factories wrap the
 * stream in an autoflushing UTF-8 PrintStream that makes the same check.
 */
package zero.core.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * This class must record the output of System.out and System.err
 *
 *
 */
public class LoggingOutputStream extends ByteArrayOutputStream {
	
	/** Declare fully qualified classname constant for use in Logger */
	private static final String CLASS_NAME = LoggingOutputStream.class.getName();
	
	/** The Logger responsible for this class */ 
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");
	
	/**
	 * Shared by every instance; both constructors set it to ALL, so filtering is left to
	 * loggingLevel and the attached handlers.
	 */
	private static final Logger outputLogger = Logger.getAnonymousLogger();
	
	/**
	 * Matched with isAssignableFrom, so subclasses of these types are refused too.
	 */
	private static final Class<?>[] classesToRefuse = {Handler.class,LogManager.class,Logger.class};
	
	/** The Constant DEFAULT_BUFFER_SIZE. */
	private static final int DEFAULT_BUFFER_SIZE = 256;
	
	/** The line separator for later use */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * Level given to each record; the one-argument constructor replaces this default.
	 */
	private Level loggingLevel = Level.FINE; 
	
	public LoggingOutputStream() {
		super(DEFAULT_BUFFER_SIZE);
		outputLogger.setLevel(Level.ALL);
	}
	
	public LoggingOutputStream(Level loggingLevel) {
		super(DEFAULT_BUFFER_SIZE);
		this.loggingLevel = loggingLevel;
		
		outputLogger.setLevel(Level.ALL);
		
		if(logger.isLoggable(Level.FINE)){
			LogHelper.log(logger, Level.FINE,CLASS_NAME,
					"LoggingOutputStream", "Initializing LoggingOutputStream with Level=" + loggingLevel);
		}
	}

	@Override
	public void write(byte[] buf, int off, int len) {
		// Avoid logging output coming from java.util.logging itself
		if (isFromALoggingClass()) return;
		synchronized (this) {
			super.write(buf, off, len);
		}
	}

	@Override
	public void flush() throws IOException {
		// Avoid logging output coming from java.util.logging itself
		if (isFromALoggingClass()) return;
		
		String message = null;
		// Copying and resetting under the same lock as write keeps bytes from a concurrent write
		// from being lost between toString and reset.
		synchronized (this) {
			super.flush();
			// Decoded as UTF-8, the same encoding both factories give the PrintStream.
			message = this.toString("UTF-8");
			super.reset();
		}
		// An empty buffer, or one holding only the line separator, is discarded rather than logged
		// as a blank record.
		if (message.length() != 0 && ! LINE_SEPARATOR.equals(message)) {
			
			outputLogger.logp(loggingLevel, "", "", message);
		}
	}
	
	
	public static PrintStream createPrintStream(){
		try {
			return new LoggingSystemRefusedPrintStream(new LoggingOutputStream(),true,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The caller gets null in this case and must check for it.
			return null;
		}
	}
	
	public static PrintStream createPrintStream(Level loggingLevel){
		try {
			return new LoggingSystemRefusedPrintStream(new LoggingOutputStream(loggingLevel),true,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	/**
	 * Subclassing exposes the protected getClassContext, which lists the class of each method on
	 * the current stack.
	 */
	private static class StackRetreiver extends SecurityManager {
		 
	    Class<?>[] getCurrentStack() {
	      return getClassContext();
	    }	 
	}
	
	private static boolean isFromALoggingClass(){
		boolean result = false;
	
		StackRetreiver stackRetreiver = new StackRetreiver(); 
		Class<?>[] clazzes = stackRetreiver.getCurrentStack();
		
		// Stops at the first stack class that is a refused type or a subtype of one.
		outer_loop : for(Class<?> clazzToRefuse : classesToRefuse){
			for(Class<?> aClass : clazzes){
				if(clazzToRefuse.isAssignableFrom(aClass)){
					result = true;
					break outer_loop;
				}
			}
		}
		return result;
	}

	/**
	 * print and println are not overridden here; their bytes reach LoggingOutputStream.write,
	 * which makes the same stack check.
	 */
	private static class LoggingSystemRefusedPrintStream extends PrintStream {
		public LoggingSystemRefusedPrintStream(OutputStream out,
				boolean autoFlush, String enc)
				throws UnsupportedEncodingException {
			super(out, autoFlush, enc);
		}

		@Override public PrintStream append(char c) {
			if (isFromALoggingClass()) return this;
			return super.append(c);
		}

		@Override public PrintStream append(CharSequence csq, int start, int end) {
			if (isFromALoggingClass()) return this;
			return super.append(csq, start, end);
		}

		@Override public PrintStream append(CharSequence csq) {
			if (isFromALoggingClass()) return this;
			return super.append(csq);
		}

		@Override public void close() {
			if (isFromALoggingClass()) return;
			super.close();
		}

		@Override public void flush() {
			if (isFromALoggingClass()) return;
			super.flush();
		}

		@Override public void write(byte[] buf, int off, int len) {
			if (isFromALoggingClass()) return;
			super.write(buf, off, len);
		}

		@Override public void write(int b) {
			if (isFromALoggingClass()) return;
			super.write(b);
		}

		@Override public void write(byte[] b) throws IOException {
			if (isFromALoggingClass()) return;
			super.write(b);
		}
	}
	
}
