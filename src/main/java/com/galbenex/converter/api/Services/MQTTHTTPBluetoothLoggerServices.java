package com.galbenex.converter.api.Services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.simple.parser.ParseException;

/**
 * 
 * The Purpose of this Class is to write a Logger for an individual Path with informations.
 *
 */
public class MQTTHTTPBluetoothLoggerServices {
	/**
	 * Static flag shared by every call in the JVM, so the FileHandler is created only on the first
	 * call.
	 */
	static Boolean checkFileHandler = false;
    static Logger logger = Logger.getLogger("MQTTHTTPApacheKafkaLog");  
    /**
     * Null until the first call creates a handler.
     */
    static FileHandler fileHandler = null;  
    static SimpleFormatter formatter = new SimpleFormatter();  
	
    /**
     * The purpose of the method is to write a message with the given mode in a logger file.  
     *   
     * @param errorMessage 
     * @param errorMode 
	 * @throws ParseException 
     * @throws IOException 
     * @throws FileNotFoundException 
     * @throws SecurityException 
     */
	public static synchronized void getMQTTHTTPBluetoothLogger(String errorMessage, String errorMode)
			throws FileNotFoundException, SecurityException, IOException, ParseException {
   
		// Class services call for configuration variables
		MQTTHTTPBluetoothVariablesServices mqttHTTPBluetoothVariableServices = 
				new MQTTHTTPBluetoothVariablesServices();
		
		// If and Else branch to avoid errors fro empty path
		if (mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables(
				"MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH").get("value").toString().equals("") 
				|| mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables(
						"MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH").get("value").toString() == null) {
			if(checkFileHandler == false) {
				// Initialization of the variables for the File Handler
				String jarFile = null;
				String jarDirectory = null;
				int cutFileSeperator = 0; 
				int cutSemicolon = -1;
				
				// Determine the log file location next to the jar from the class path
				jarFile = System.getProperty("java.class.path");
				cutFileSeperator = jarFile.lastIndexOf(System.getProperty("file.separator"));
				jarDirectory = jarFile.substring(0, cutFileSeperator);
				cutSemicolon = jarDirectory.lastIndexOf(';');
				jarDirectory = jarDirectory.substring(cutSemicolon+1, jarDirectory.length());
				File file = new File(jarDirectory + System.getProperty("file.separator") 
					+ "/Micro_Services/MQTTToBluetoothLog.log");
				
				// Fall back to ../Micro_Services if the log file is not next to the jar
				if (file.exists() && !file.isDirectory())
					fileHandler = new FileHandler(jarDirectory + 
							System.getProperty("file.separator") + "/Micro_Services/MQTTToBluetoothLog.log", true);
				else {
					System.setProperty("user.home", "../Micro_Services");
					file = new File(System.getProperty("user.home") 
							+ "/MQTTToBluetoothLog.log");
					if (file.exists() && !file.isDirectory())
						fileHandler = new FileHandler(System.getProperty("user.home") + "/MQTTToBluetoothLog.log", true);
					else {
						System.err.println("Please, place the config folder and file at the correct site.");
					}
				}
				// Only when neither log file exists is one made next to the jar
				if (fileHandler == null)
					fileHandler = new FileHandler(jarDirectory + 
							System.getProperty("file.separator")	+ "/Micro_Services/MQTTToBluetoothLog.log", true);
				checkFileHandler = true;
			    logger.addHandler(fileHandler); 
			}

			// Construct the Logger
		    logger.setLevel(Level.ALL); 
		    fileHandler.setFormatter(formatter); 
			
			// The Logger print information of type configuration
			logger.config("Please, select a valid 'MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH' inside the config file.");
		}
		else {
			// The log path is read only on the first call and reused for the rest of the run.
			// Later edits to the config take effect only after a restart. The handler opens the
			// file in append mode, so existing entries are kept.
			if(checkFileHandler == false) {
				// Initialization of the variables for the File Handler
				fileHandler = new FileHandler(mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables(
						"MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH").get("value").toString(), true); 
			  	checkFileHandler = true;
			    // The handler is added once and stays open, so every later message is appended too.
			    logger.addHandler(fileHandler); 
			}
			
			// Construct the Logger
		    logger.setLevel(Level.ALL); 
		    // SimpleFormatter gives plain text lines instead of FileHandler's default XML records.
		    fileHandler.setFormatter(formatter); 
			
	    	// The Logger print Information with different debug modes
			if (errorMode.equals("error"))
				logger.severe(errorMessage);
			else if(errorMode.equals("information"))
				logger.info(errorMessage);
			else if(errorMode.equals("configuration"))
				logger.config(errorMessage);
			else 
				logger.severe("Error by Error creation. Unknown Error Mode."); 
		}
    }
}
