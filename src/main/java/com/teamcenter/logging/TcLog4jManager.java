package com.teamcenter.logging;

import java.io.File;
import java.io.FileFilter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.lookup.StrSubstitutor;

/**
 * Log4J configuration manager.
 * <p>
 * Additional and multiple appenders for output files or consoles can be easily added.<br>
 * Some sample code below:<br>
 * <p>
 * <blockquote>
 * <pre>TcLog4jManager.addLogger( "auditLogger", TcLog4jManager.createFileAppender("RestProc", "Audit", 8), Level.INFO );
 *
 * // create a new rolling file appender and attach it to a logger
 * Appender version2Appender = TcLog4jManager.createRollingFileAppender("RestProc", "V2Logger", 8);
 * Logger version2Logger =  LogManager.getLogger( "V2RestLogger" );
 * TcLog4jManager.addAppender( version2Logger, version2Appender );
 *
 * // create a new file appender and attach it to a logger
 * Appender appender = TcLog4jManager.createFileAppender("RestProc", "RestProc", 8);
 * Logger predictorLogger = LogManager.getLogger( "RestLogger" );
 * TcLog4jManager.addAppender( predictorLogger, appender );</pre>
 * </blockquote>  
 * </p>
 */
public class TcLog4jManager {
	
	
	/**
	 * Label for the console appender.
	 */
	public static final String  COMMONLOGGER_CONSOLEAPPENDER = "SIEMENS_CONSOLE_APPENDER";
	
	/**
	 * Layout string used by the loggers.
	 */
	public static final String COMMONLOGGER_LAYOUT = "%d{yyyy/MM/dd-HH:mm:ss.SSS}{GMT+0} UTC - %-5p - %X{" + LogCorrelation.CORRELATION_ID_STRING + "} %m%ex%n";

	/**
	 * Layout string used by the loggers, including the logger name.
	 */
	public static final String  COMMONLOGGER_LAYOUT_WITH_LOGGERNAME = "%d{yyyy/MM/dd-HH:mm:ss.SSS}{GMT+0} UTC - %-5p - %c %X{" + LogCorrelation.CORRELATION_ID_STRING + "} %m%ex%n";

	
	/**
	 * Reference to the console appender instance.
	 */
	private static ConsoleAppender consoleAppender = null;
	
	/**
	 * Reference to the loggerContext and configuration that are used by the TcLog4jManager.
	 */
	private static LoggerContext  context = null;
	/**
	 * The context and configuration are captured once, and every appender and logger method below
	 * uses these references.
	 */
	private static Configuration  configuration = null;
	
	
	/**
	 * static constructor
	 */
	static {
		// retrieve the logger context and configuration (to use in subsequent add methods)
		context = (LoggerContext) LogManager.getContext(false);
		configuration = context.getConfiguration();
	}
	
	
	/**
	 * Internal flag to set the log4j pattern used in subsequent calls to include the loggerName
	 */
	private static boolean includeLoggerName = true;

	/**
	 * Sets the includeLoggerName flag (which controls whether the logger name is included in the Layput for newly created Appenders).
	 * The default value of this setting is TRUE.
	 * @param includeLoggerName (boolean) - TRUE to include the logger name.
	 */
	static public void includeLoggerName( boolean includeLoggerName ) {
		// This only affects appenders created afterwards. An existing console appender keeps the
		// layout it was built with.
		TcLog4jManager.includeLoggerName = includeLoggerName;
	}


	/**
	 * Creates and retrieves the console appender for managing the console logging.
	 * <p>
	 * Creates and adds the appender to the configuration.  
	 * @see TcLog4jManager#COMMONLOGGER_LAYOUT
	 * @see TcLog4jManager#COMMONLOGGER_LAYOUT_WITH_LOGGERNAME
	 * @return (ConsoleAppender)
	 */
	static public synchronized Appender getConsoleAppender() {
		// The method is synchronized so the appender is built and added to the configuration only
		// once.
		if( consoleAppender == null ) {
			String appenderPattern = (TcLog4jManager.includeLoggerName ? COMMONLOGGER_LAYOUT_WITH_LOGGERNAME : COMMONLOGGER_LAYOUT);
			PatternLayout layout = setupLayout( appenderPattern );
			
			// create the appender
			ConsoleAppender.Builder<?> builder = ConsoleAppender.newBuilder();
			consoleAppender = 
					builder
					  .setName(COMMONLOGGER_CONSOLEAPPENDER)
					  .setLayout(layout)
					  .setConfiguration( configuration )
					  .build();
			
			// add it to the basic configuration and loggerconfig instances.
			configuration.addAppender(consoleAppender);
			// The appender is added but not attached to any logger; callers have to attach it with
			// addLogger or addAppender.
			configuration.start();
		}
		
		return consoleAppender;
	}
	
	
	/**
	 * Creates a rolling file appender (time based rollover) and adds it to the configuration.
	 * When an appender with the input name already exists, it is started and returned instead.
	 * <p>
	 * The log file is written to &lt;logging root&gt;/subDirectoryPath/inputAppenderName.log
	 * (see {@link #setupLogFileFullPathName(String, String, boolean)} for the logging root).
	 *
	 * @param subDirectoryPath (String) - the File appender will be created in this directory under the logging root directory.</p>
	 * @param inputAppenderName (String) - The appender name to use, also used as the log file base name.
	 * @param maxNumberOfLogFiles (int) - the max value of the rollover strategy.
	 * @return (RollingFileAppender)
	 */

	public static Appender createRollingFileAppender(String subDirectoryPath, String inputAppenderName, int maxNumberOfLogFiles)  {

		// When an appender with this name already exists, it is reused and the directory and
		// file-count arguments are ignored.
		if (inputAppenderName != null) {
			Appender appender = configuration.getAppender(inputAppenderName);
			if( appender != null ) {  // the same appender is being created again
				appender.start();
				return appender;
			}
		}
		// A rolling file has no timestamp in its name: "<root>/sub/Name.log".
		String strLogFilenameFullPath = setupLogFileFullPathName(subDirectoryPath, inputAppenderName, false);

		
		// create the layout
		String appenderPattern = (TcLog4jManager.includeLoggerName ? COMMONLOGGER_LAYOUT_WITH_LOGGERNAME : COMMONLOGGER_LAYOUT);
		PatternLayout layout = setupLayout( appenderPattern );

		// create the policy
		TimeBasedTriggeringPolicy policy = TimeBasedTriggeringPolicy.newBuilder().withInterval(1).build();
		
		// create the default rollover strategy
		int compressionLevel = -1;  // disabled when level < 0, 0 minimal, 9 maximal
		String fileIndex = "min";
		// File index "min" together with a maximum keeps at most maxNumberOfLogFiles rolled files,
		// and a compression level of -1 leaves them uncompressed.
		DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(maxNumberOfLogFiles)).withCompressionLevelStr(String.valueOf(compressionLevel)).withFileIndex(fileIndex).build();
                                                                                      
		RollingFileAppender.Builder<?> builder = RollingFileAppender.newBuilder();
		// The file is created only when the first event is written. Buffered IO means lines may
		// reach the file later than they were logged.
		RollingFileAppender rollingFileAppender = builder
		  .setName(inputAppenderName)
		  .withFileName(strLogFilenameFullPath)
		  .setLayout(layout)
		  .setConfiguration( configuration )
		  .withFilePattern( setupLogFileFullPathName(subDirectoryPath, inputAppenderName + "-%d{MM-dd-yy}", false) )     // this indicates how the files are *renamed* 
		  .withCreateOnDemand(true)
		  .withPolicy(policy)
		  .withStrategy(strategy)
		  .withAppend(true)
		  .withBufferedIo(true)
		  .build();
		
		// Like the console appender, this is added to the configuration but not attached to any
		// logger.
		configuration.addAppender( rollingFileAppender );
		configuration.start();
		
		return rollingFileAppender;
	}
	

	/**
	 * Creates a file appender and adds it to the configuration.
	 * When an appender with the input name already exists, it is started and returned instead.
	 * <p>
	 * The log file is written to &lt;logging root&gt;/subDirectoryPath/inputAppenderName_&lt;timestamp&gt;.log
	 * (see {@link #setupLogFileFullPathName(String, String, boolean)} for the logging root).
	 * Older log files beyond maxNumberOfLogFiles are deleted.
	 *
	 * @param subDirectoryPath (String) - the File appender will be created in this directory under the logging root directory.</p>
	 * @param inputAppenderName (String) - The appender name to use. e.g. "RestProc" will be "RestProc_<datetimestamp>.log" 
	 * @param maxNumberOfLogFiles (int) - how many log files should be kept in the directory.
	 * @return (FileAppender)
	 */
	public static Appender createFileAppender(String subDirectoryPath, String inputAppenderName, int maxNumberOfLogFiles )  {
		
		// Reusing by name means a second call creates no new timestamped file and runs no
		// clean-up.
		if (inputAppenderName != null) {
			Appender appender = configuration.getAppender(inputAppenderName);
			if( appender != null ) {  // the same appender is being created again
				appender.start();
				return appender;
			}
		}
		// The timestamp makes each new appender write its own file, e.g. "RestProc_<14
		// digits>.log".
		String strLogFilenameFullPath = setupLogFileFullPathName(subDirectoryPath, inputAppenderName, true);
		
		// create the layout
		String appenderPattern = (TcLog4jManager.includeLoggerName ? COMMONLOGGER_LAYOUT_WITH_LOGGERNAME : COMMONLOGGER_LAYOUT);
		PatternLayout layout = setupLayout( appenderPattern );

		// create the appender
		FileAppender.Builder<?> builder = FileAppender.newBuilder();
		FileAppender fileAppender = 
		       builder
			     .setName(inputAppenderName)
				 .withFileName(strLogFilenameFullPath)
			     .setLayout(layout)
			     .setConfiguration(configuration)     
			     .withCreateOnDemand(true)
			     .withAppend(true)
			     .withBufferedIo(true) 	
 			     .build();
			
		// add it to the basic configuration and loggerconfig instances.
		configuration.addAppender(fileAppender);
		// Clean-up runs after the appender is built. Because the file is created on demand, the
		// new file may not exist yet, so up to maxNumberOfLogFiles earlier files can remain beside
		// it.
		configuration.start();
		
		// delete older files past the specified max number of log files limit.
		TcLog4jManager.deleteOlderFiles(subDirectoryPath, inputAppenderName, ".log", maxNumberOfLogFiles );
			
		return fileAppender;
	}
	
	
	/**
	 * Registers the appender to be used with the named logger.
	 * @param loggerName    (String) - The name of the logger to attach the appender.
	 * @param appender      (Appender) - The appender to register
     * @param logLevel      (Level) -  Indicates what the logging level for the new logger should be. 
	 * @return void
	 */
	public static void addLogger(String loggerName, Appender appender, Level logLevel ) {
		// Additivity is false, so events logged here are not repeated in the parent loggers'
		// appenders. The appender is given the same level as the logger.
		LoggerConfig loggerConfig = new LoggerConfig(loggerName, logLevel, false );
        loggerConfig.addAppender(appender, logLevel, null);
        loggerConfig.start();
        configuration.addLogger(loggerName, loggerConfig );
        
		// synchronize the Log4j
        LogCorrelation.get();
	}

	
	/**
	 * Adds the "newAppender" to the named logger in the configuration.
	 * <p>
	 * @param loggerName (String)
	 * @param newAppender (Appender) - The newly created appender
	 * @return void
	 */
	public static void addLogger(String loggerName, Appender newAppender) {
		// The cast requires the Log4j core implementation behind LogManager; any other logger type
		// throws ClassCastException.
		Logger loggerObject = LogManager.getLogger(loggerName);
		configuration.addLoggerAppender((org.apache.logging.log4j.core.Logger) loggerObject, newAppender);
        configuration.start();
        
		// synchronize the Log4j
        LogCorrelation.get();
	}
	

	/**
	 * Registers the appender to the input loggerObject.
	 * @param loggerObject (Logger)
	 * @param appender     (Appender)
	 */
	public static void addAppender( Logger loggerObject, Appender appender ) {
		((org.apache.logging.log4j.core.Logger)loggerObject).addAppender( appender );
	}
	
	
	/**
	 * Removes the appender from the input loggerObject.
	 * @param loggerObject (Logger)
	 * @param appender     (Appender)
	 */
	public static void removeAppender( Logger loggerObject, Appender appender ) {
		((org.apache.logging.log4j.core.Logger)loggerObject).removeAppender( appender );
	}
	
	
	/**
	 * Dumps the Log4j configuration information to Std Out.
	 * This is a developer utility method to help understand the current configuration.
	 * It dumps the information into the console to take a look at the content of each of appenders.
	 * <p>
	 * This lists out all the loggers and their appender configuration. And it lists out
	 * all the appender and their properties.
	 */
	public static void dumpConfiguration() {
	      // Analyze the loggers (including the root logger).
	      Map<String, LoggerConfig> loggers = configuration.getLoggers();
	      
	      System.out.println("All the loggers:");
	      System.out.println("----------------");
	      
	      for( String loggerName : loggers.keySet() ) {
	          LoggerConfig logger = loggers.get( loggerName );
	          // The root logger's config is stored under the empty name, so it is printed as
	          // "{root}".
	          if( loggerName.isEmpty() ) {
	              loggerName = "{root}";
	          }
	          
	          System.out.print( "name: " + loggerName + " | " 
	                  + "state: " + logger.getState() + " "
                      + "| appenders: "
                      );
	          
	          // list the appenders.
	          Map<String, Appender> appenders = logger.getAppenders();
	          for( String appenderName : appenders.keySet() ) {
	              Appender appender = appenders.get(appenderName);	              
	              System.out.print( appender.toString() + " " );
	          }
	          
	          System.out.print( " | level: " + logger.getLevel() + " | "
	                  + "additivity: " + logger.isAdditive()
	                  );
	          
	          System.out.println();	          
	      }
	      
	      
	      // List all the appenders.
          Map<String, Appender> appenders = configuration.getAppenders();

          System.out.println("All the appenders:");
          System.out.println("------------------");
          
          for( String appenderName : appenders.keySet() ) {
              Appender appender = appenders.get(appenderName);
              
              System.out.println( "name: " + appenderName + " | " 
                                  + "state: " + appender.getState() + " "
                                  + "| layout: " + appender.getLayout()
                                );
          }
          System.out.println();
	}
	
	
	/**
	 * Sets the default layout for the loggers.
	 * @param strPattern
	 * @return (PatternLayout)
	 */
	static private PatternLayout setupLayout( String strPattern ) {
		// With alwaysWriteExceptions false, throwables are printed only where the pattern's %ex
		// asks for them, which avoids printing them twice.
		PatternLayout layout = PatternLayout.newBuilder()
				  .withPattern(strPattern)
				  .withCharset(Charset.defaultCharset())
				  .withAlwaysWriteExceptions(false)
				  .withNoConsoleNoAnsi(false)
				  .build();
		
		return layout;
	}


	/**
	 * Sets up the location of the log file relative to the logging root directory:<br>
	 * &lt;logging root&gt;/&lt;subDirectoryPath&gt;/fileBaseName<br>
	 * The logging root is read from the system property, then from the environment variable
	 * of the same name, and otherwise defaults to a logs folder under the user home directory.
	 * <p>
	 * Used to create file appender names (and used to create rolling file appenders).
	 * @param subDirectoryPath          the subdirectory path inside the logging root directory.
	 * @param fileBaseName              (String) - the base file NAME. i.e. ".log" will be appended.					
	 * @param bAppendTimestamp          (boolean) - TRUE to append the 'date' to the fileBaseName.
	 * @return (String) - Generated filename.
	 */
	private static String setupLogFileFullPathName( String subDirectoryPath, String fileBaseName, boolean bAppendTimestamp) {
		// The system property takes precedence over the environment variable of the same name, and
		// the user.home default applies only when both are null or empty.
		String rootLoggingDirectory = System.getProperty( "SIEMENS_LOGGING_ROOT" );
		if (rootLoggingDirectory == null || rootLoggingDirectory.isEmpty()  ) {
			rootLoggingDirectory = System.getenv( "SIEMENS_LOGGING_ROOT" );
			
			if (rootLoggingDirectory == null || rootLoggingDirectory.isEmpty() ) {
				rootLoggingDirectory = System.getProperty("user.home") + "/Siemens" + "/logs";
			}
		}

		// append the subdirectory path to the root logging directory
		String combinedLoggingDirectory = rootLoggingDirectory + "/" + subDirectoryPath;
		
		// Only plain file appenders get the timestamp; rolling appenders pass false and keep a
		// fixed name.
		if( bAppendTimestamp ) {
			final StrSubstitutor strSubstInstance = configuration.getStrSubstitutor();
			String strFilename = fileBaseName + "_${date:yyyyMMddHHmmss}.log";
			// The Log4j date lookup is resolved once, when the appender is created, not for each
			// log event.
			strFilename = strSubstInstance.replace( strFilename );   // apply the date
	
			combinedLoggingDirectory = combinedLoggingDirectory + "/" + strFilename;
			return combinedLoggingDirectory;
		} 
		else {
			combinedLoggingDirectory = combinedLoggingDirectory + "/" + fileBaseName + ".log";
			return combinedLoggingDirectory;
		}	
		
	}
	
	
	
	/**
	 * Cleans the folder of older files in the prescribed
	 * logging directory (same root directory as in setupLogFileFullPathName).
	 * <p>
	 * The oldest files (by last modification time) are deleted so that at most maxFileCount remain.
	 * Nothing is deleted when maxFileCount is 1 or less.
	 * 
	 * @param subDirectoryPath (String) - the subdirectory path inside the logging root directory.</p>
	 * @param startsWith   (String) - File name must start with this string, then '_' and the 14-digit timestamp
	 * @param endsWith     (String) - File name must end with this string
	 * @param maxFileCount (int) - the max number of matching files in the log file directory to keep.
	 */
	private static void deleteOlderFiles( String subDirectoryPath, final String startsWith, final String endsWith, int maxFileCount ) {
		
		// This resolution has to match setupLogFileFullPathName, or the clean-up would scan a
		// different directory.
		String rootLoggingDirectory = System.getProperty( "SIEMENS_LOGGING_ROOT" );
		if (rootLoggingDirectory == null || rootLoggingDirectory.isEmpty()  ) {
			rootLoggingDirectory = System.getenv( "SIEMENS_LOGGING_ROOT" );
			
			if (rootLoggingDirectory == null || rootLoggingDirectory.isEmpty() ) {
				rootLoggingDirectory = System.getProperty("user.home") + "/Siemens" + "/logs";
			}
		}

		// append the subdirectory path to the root logging directory
		String combinedLoggingDirectory = rootLoggingDirectory + "/" + subDirectoryPath;
		 

		// get the existing list of matching files
		File fileStartLocation= new File(combinedLoggingDirectory);
		// Only the timestamped files of this base name match, so base name "Rest" leaves
		// "RestProc_..." files and rolling "Rest.log" files alone.
		final Pattern fileNamePattern = Pattern.compile( Pattern.quote( startsWith ) + "_\\d{14}" + Pattern.quote( endsWith ) );
		File[] existingLogFiles = fileStartLocation.listFiles( new FileFilter() {
				@Override
				public boolean accept( File file ) {
					// Only the names with the pattern <startsWith>_<14-digit timestamp><endsWith>
					if( fileNamePattern.matcher( file.getName() ).matches() ) {
						return true;
					}
					return false;
				}
			} );
		
		// listFiles() returns null when the directory does not exist or cannot be read, and
		// nothing is deleted then.
		if( existingLogFiles != null ) {
			// A limit of 1 or less turns clean-up off rather than deleting every file but one.
			if( (maxFileCount > 1) && (existingLogFiles.length > maxFileCount) ) {
				Arrays.sort( existingLogFiles, Comparator.comparingLong( File::lastModified ) );
				
				// After sorting oldest first, only the surplus is deleted: 10 files with a limit
				// of 8 delete indexes 0 and 1.
				for( int i = 0 ; i < (existingLogFiles.length - maxFileCount) ; i++ ) {
					// A failed delete is ignored, so the directory can end up with more files than
					// the limit.
					existingLogFiles[i].delete();
				}
			}
		}
	}

    
}
