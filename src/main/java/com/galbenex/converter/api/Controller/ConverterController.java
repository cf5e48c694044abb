package com.galbenex.converter.api.Controller;

import com.galbenex.converter.api.Services.MQTTAndHTTPToBluetoothTranslatorServices;
import com.galbenex.converter.api.Services.MQTTHTTPBluetoothLoggerServices;
import com.galbenex.converter.api.Services.MQTTHTTPBluetoothVariablesServices;
import com.galbenex.converter.mqtt.api.Services.MQTTReceptionConnectionServices;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 
 * The purpose of this class is to let the main program run and to get values of the external HTTP RESTFul Service.
 *
 */
@RestController
@EnableAutoConfiguration
public class ConverterController {

    /**
     * When the external HTTP Service sends a JSON message to /HTTPToBluetoothConverterApi, 
     * the JSON message will be forwarded to Bluetooth.
     *
     * @param  jsonMessage the JSON message received over HTTP
     * @throws ParseException 
     * @throws IOException 
     * @throws FileNotFoundException 
     * @throws MqttException 
     */
    @RequestMapping(value = "/HTTPToBluetoothConverterApi", method = RequestMethod.POST)
    protected void httpToBluetoothConverterAPI (@RequestBody JSONObject jsonMessage) 
    		throws FileNotFoundException, IOException, ParseException, MqttException {
  
        // Class Service Call and Initialisation in this Function
        MQTTHTTPBluetoothVariablesServices mqttHTTPBluetoothVariableServices = new MQTTHTTPBluetoothVariablesServices();
        
        // Paho Mqtt Client Declaration, with a client id of its own per request, so that the MQTT
        // reception client of CONVERTER_MODE 2 is not disconnected by the broker
        MqttClient mqttClient = new MqttClient(
        		mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("MQTT_BROKER_HOST").get("value").toString(),
        		mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("MQTT_CLIENT_ID").get("value").toString()
        		+ MqttClient.generateClientId(), new MemoryPersistence());
        mqttClient.connect();
        
        // Function call of the class MQTTAndHTTPToBluetoothTranslatorServices
        MQTTAndHTTPToBluetoothTranslatorServices mqttAndHttpToBluetoothTranslatorServices = new MQTTAndHTTPToBluetoothTranslatorServices(
        		jsonMessage, mqttClient);
        // The Bluetooth send, the answer read and the MQTT publish all run inside the constructor
        // above, so they finish on the request thread before start() is called.
        mqttAndHttpToBluetoothTranslatorServices.start();
        mqttClient.disconnect();
        mqttClient.close();
    }
    
    /**
     * Starts the converter in the mode selected by 'CONVERTER_MODE' in the configuration file:
     * 0 = MQTT reception, 1 = HTTP API through Spring Boot, 2 = both.
     * 
     * @param  args the arguments, which are needed inside the method
  	 * @throws Exception 
     */
    public static void main(String[] args) 
    		throws Exception {
    	
    	//Variable Services from variable input class
    	MQTTHTTPBluetoothVariablesServices mqttHTTPBluetoothVariableServices = new MQTTHTTPBluetoothVariablesServices();
    	
    	// Call of the main method of the Mqtt Client as Receive Connection
    	if (Integer.parseInt(
    			mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("CONVERTER_MODE").get("value").toString())
    			== 0) {
    		// Mode 0 starts only MQTT reception, so Spring is never started and the HTTP endpoint
    		// is not served.
    		MQTTReceptionConnectionServices.pahoMqttFactoryColorSorterReceptionConnection();
    	}
    	
    	// Call of the main method of the RESTful HTTP API as Receive Connection
    	else if (Integer.parseInt(
    			mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("CONVERTER_MODE").get("value").toString())
    			== 1) {
    		// Mode 1 serves only the HTTP endpoint.
    		SpringApplication.run(ConverterController.class, args);
    	}
    	
    	// Call of the main method of the Mqtt Client as Receive Connection and the main method of the RESTful HTTP API as
    	// Receive Connection
    	else if (Integer.parseInt(
    			mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("CONVERTER_MODE").get("value").toString())
    			== 2) {
    		// MQTT reception is called first, and Spring starts only once that call returns.
    		MQTTReceptionConnectionServices.pahoMqttFactoryColorSorterReceptionConnection();
    		SpringApplication.run(ConverterController.class, args);
    	}
    	
    	// Else branch to log that selection of the converter is wrong
    	else {
    		// Any integer other than 0, 1 or 2 lands here. A non-numeric or empty value makes
    		// parseInt throw before any branch is reached. If no config file is found,
    		// get("value") returns null and toString() throws.
    		MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger(
    				"Please, select a valid 'CONVERTER_MODUS' inside the config file.", "configuration");
    		// The message is written to the log file and also printed to stderr.
    		System.err.println("Please, select a valid 'CONVERTER_MODUS' inside the config file.");
    	}
    }
}
