package com.galbenex.converter.bluetooth.api.Services;

import com.galbenex.converter.api.Services.MQTTHTTPBluetoothVariablesServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BluetoothReceptionConnection {
    
    /**
     * Listens once on the BLUETOOTH_RECEPTION_SOCKET port, blocks until one peer connects and
     * returns only its first line. A new listener is opened on every call.
     */
    protected String waitOnTheBackNextBluetoothMessage() throws IOException, NumberFormatException, ParseException {
        MQTTHTTPBluetoothVariablesServices mqttHTTPBluetoothVariableServices = new MQTTHTTPBluetoothVariablesServices();
        ServerSocket welcomeSocket = new ServerSocket(Integer.parseInt(mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("BLUETOOTH_RECEPTION_SOCKET").get("value").toString()));
        // Both sockets are closed even when reading fails, so the port is free for the next answer.
        try (welcomeSocket; Socket connectionSocket = welcomeSocket.accept()) {
            BufferedReader inFromServer = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream()));
            return inFromServer.readLine();
        }
    }
    
    /**
     * Blocks until one line arrives. Because of the cast, that line must hold a JSON object, not
     * an array or a scalar. A peer that closes without a line gives a ParseException.
     */
    public JSONObject reactToBluetoothAnswer() throws NumberFormatException, IOException, ParseException {
        String answer = waitOnTheBackNextBluetoothMessage();
        if (answer == null)
            throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN);
        JSONParser jsonParser = new JSONParser();
        return (JSONObject) jsonParser.parse(answer);
    }
    
}
