/*
 * Connects one Paho client to the configured MQTT broker and subscribes it to each topic in the
 * semicolon-separated MQTT_RECEPTION_TOPIC_NAME setting. Every arriving payload is parsed as a
 * JSON object and handed, together with that same client, to a new
 * MQTTAndHTTPToBluetoothTranslatorServices. The client lives only in this method's locals and the
 * callback that captures it. Broker errors are logged and printed, after which the method returns
 * normally instead of throwing.
 */
package com.galbenex.converter.mqtt.api.Services;

import com.galbenex.converter.api.Services.MQTTAndHTTPToBluetoothTranslatorServices;
import com.galbenex.converter.api.Services.MQTTHTTPBluetoothLoggerServices;
import com.galbenex.converter.api.Services.MQTTHTTPBluetoothVariablesServices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MQTTReceptionConnectionServices {

    public static void pahoMqttFactoryColorSorterReceptionConnection() throws FileNotFoundException, IOException, ParseException {
        MQTTHTTPBluetoothVariablesServices mqttHTTPBluetoothVariableServices = new MQTTHTTPBluetoothVariablesServices();

        // Paho keeps in-flight QoS state in memory only, so that state is lost if the process
        // stops.
        MemoryPersistence persistence = new MemoryPersistence();
        try {
            MqttClient mqttClient = new MqttClient(mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("MQTT_BROKER_HOST").get("value").toString(), mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("MQTT_CLIENT_ID").get("value").toString(), persistence);
            MqttConnectOptions connOpts = new MqttConnectOptions();
            // With a clean session the broker keeps no subscriptions or queued messages for this
            // client ID between connections, so each run must subscribe afresh.
            connOpts.setCleanSession(true);

            // If the client drops without a clean disconnect, the broker publishes the configured
            // will message, not retained, on the will topic at the configured QoS. Paho rejects a
            // QoS outside 0 to 2 with IllegalArgumentException.
            connOpts.setWill(mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("LAST_WILL_TESTAMENT_TOPIC_NAME").get("value").toString(), mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("LAST_WILL_TESTAMENT_MESSAGE").get("value").toString().getBytes("UTF-8"), Integer.parseInt(mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("LAST_WILL_TESTAMENT_QOS").get("value").toString()), false);
            ArrayList<String> mqttTopicNameArrayList = new ArrayList<String>();
            // "a;b" becomes two topics, and a value without ';' is one topic.
            if (mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("MQTT_RECEPTION_TOPIC_NAME").get("value").toString().contains(";")) {
                mqttTopicNameArrayList = new ArrayList(Arrays.asList(mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("MQTT_RECEPTION_TOPIC_NAME").get("value").toString().split(";")));
            } else {
                mqttTopicNameArrayList.add(mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("MQTT_RECEPTION_TOPIC_NAME").get("value").toString());
            }

            for (int i = 0; i < mqttTopicNameArrayList.size(); i++) {
                // a single connection serves all configured topics
                if (!mqttClient.isConnected()) {
                    mqttClient.connect(connOpts);
                }
                // setCallback replaces the previous callback, so after the loop one callback
                // handles messages from all topics. The topic argument is not used to route them.
                mqttClient.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable throwable) {
                    }

                    // An exception thrown from here makes Paho drop the connection, so invalid
                    // JSON, or JSON that is not an object, is caught and logged instead of propagating.
                    @Override
                    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                        JSONParser mqttParser = new JSONParser();
                        
                        try {
                            // The payload text must be a single JSON object. Arrays, scalars and
                            // malformed text all end in the catch below.
                            JSONObject jsonMessage = (JSONObject) mqttParser.parse(mqttMessage.toString());
                            // The translator receives the same client that delivered the message.
                            // Each message gets its own translator instance.
                            MQTTAndHTTPToBluetoothTranslatorServices mqttAndHttpToBluetoothTranslatorServices = new MQTTAndHTTPToBluetoothTranslatorServices(jsonMessage,mqttClient);
                            mqttAndHttpToBluetoothTranslatorServices.start();

                        } catch (ParseException | ClassCastException e) {
                            MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger("Please, use valid JSON. " + e.getMessage(),"error");
                            System.err.println("Please, use valid JSON. ");
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                    }

                });
                // subscribe to topic, once the callback is set, so that a retained message is served too
                mqttClient.subscribe(mqttTopicNameArrayList.get(i));
            }
        } catch (MqttException me) {
            // Any MqttException while creating, connecting or subscribing leaves topics after the
            // failing one unsubscribed. The details go to both the logger and stderr.
            MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger("reason: {}" + me.getReasonCode(),"error");
            MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger("msg: {}" + me.getMessage(),"error");
            MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger("loc: {} " + me.getLocalizedMessage(),"error");
            MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger("cause: {}" + me.getCause(),"error");
            MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger("excep: {}" + me,"error");
            System.err.println("reason: {}" + me.getReasonCode());
            System.err.println("msg: {}" + me.getMessage());
            System.err.println("loc: {} " + me.getLocalizedMessage());
            System.err.println("cause: {}" + me.getCause());
            System.err.println("excep: {}" + me);
            me.printStackTrace();
        }
    }
}
