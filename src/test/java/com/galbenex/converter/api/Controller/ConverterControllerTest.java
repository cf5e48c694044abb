/*
 * Drives the converter's main entry point end to end in each CONVERTER_MODE. An embedded MQTT
 * broker carries the commands. A loopback thread acts as the Bluetooth bridge: it reads each
 * command and answers on the reception port. A test client collects what the converter publishes
 * on both send topics. All tests share the static broker, queues, ports and one settings file in a
 * temporary folder, so each test calls writeSettings first, which rewrites that file and empties
 * the queues. A few tests call the service classes directly, and one resets the logger's static
 * fields by reflection.
 */
package com.galbenex.converter.api.Controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galbenex.converter.api.Services.MQTTHTTPBluetoothLoggerServices;
import com.galbenex.converter.api.Services.MQTTHTTPBluetoothVariablesServices;
import com.galbenex.converter.bluetooth.api.Services.BluetoothReceptionConnection;
import com.galbenex.converter.bluetooth.api.Services.BluetoothSendConnection;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Logger;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Runs the converter's jobs as the program starts them, against an embedded MQTT broker and a
 * Bluetooth bridge peer on loopback, with settings in a temporary Micro_Services folder.
 */
class ConverterControllerTest {

    static final Server broker = new Server();
    /**
     * Holds each raw command text the bridge peer read; tests poll it with a timeout, so a null
     * poll means nothing reached the bridge.
     */
    static final BlockingQueue<String> bridgeCommands = new LinkedBlockingQueue<>();
    /**
     * Each entry is "topic payload", split again on the first space in
     * assertBridgeAnsweredOnEverySendTopic.
     */
    static final BlockingQueue<String> sendTopicAnswers = new LinkedBlockingQueue<>();
    static Path settingsFolder;
    static int brokerPort;
    static int bridgePort;
    /**
     * Port on which the converter listens for the bridge's answer; answerConverter connects to it.
     */
    static int bluetoothReceptionPort;
    /**
     * Subscribed to both send topics and also used to publish commands onto the reception topics.
     */
    static MqttClient testClient;

    /**
     * Starts the broker and the bridge peer, and subscribes a test client to both send topics.
     */
    @BeforeAll
    static void startBrokerAndBridgePeer() throws Exception {
        settingsFolder = Files.createTempDirectory("converter");
        Files.createDirectory(settingsFolder.resolve("Micro_Services"));
        // The settings are looked up next to the jar that java.class.path names.
        System.setProperty("java.class.path", settingsFolder.resolve("MQTTToBluetooth.jar").toString());
        // Port 0 lets the system pick a free port; the socket stays open for the whole run and is
        // handed to the converter as BLUETOOTH_SOCKET.
        ServerSocket bridgeSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        bridgePort = bridgeSocket.getLocalPort();
        brokerPort = freePort();
        bluetoothReceptionPort = freePort();
        Properties brokerSettings = new Properties();
        brokerSettings.setProperty("host", "127.0.0.1");
        brokerSettings.setProperty("port", String.valueOf(brokerPort));
        brokerSettings.setProperty("persistence_enabled", "false");
        brokerSettings.setProperty("telemetry_enabled", "false");
        // Persistence and telemetry are off, so the broker keeps everything in memory.
        broker.startServer(new MemoryConfig(brokerSettings));

        // Each accept reads until the converter closes its side, because readAllBytes needs end of
        // stream. It then answers with JSON echoing the command: "start" gives
        // {"command":"start","state":"done"} and a line end. Any exception ends the thread, after
        // which later tests get no bridge answers.
        Thread bridgePeer = new Thread(() -> {
            while (true) {
                try (Socket converterSocket = bridgeSocket.accept()) {
                    String command = new String(converterSocket.getInputStream().readAllBytes());
                    bridgeCommands.add(command);
                    answerConverter("{\"command\":\"" + command + "\",\"state\":\"done\"}\n");
                } catch (Exception e) {
                    return;
                }
            }
        });
        // A daemon thread lets the JVM exit while the peer is blocked in accept.
        bridgePeer.setDaemon(true);
        bridgePeer.start();

        // The client id differs from the converter's ConverterUnderTest, since an MQTT broker
        // drops an older connection that reuses a client id.
        testClient = new MqttClient("tcp://127.0.0.1:" + brokerPort, "ConverterTestClient", new MemoryPersistence());
        testClient.connect();
        // These match MQTT_SEND_TOPIC_NAME in writeSettings.
        for (String sendTopic : new String[] {"robot/answers", "robot/archive"}) {
            testClient.subscribe(sendTopic, (topic, message) -> sendTopicAnswers.add(topic + " " + message));
        }
    }

    /**
     * Connects to the converter's answer listener, which opens only after the command was sent.
     * A null answer line resets the connection instead.
     */
    static Void answerConverter(String answerLine) throws Exception {
        // Up to 100 attempts 50 ms apart, about five seconds. If all of them fail, it returns
        // quietly and the test then fails on a poll timeout or a blocked read.
        for (int attempt = 0; attempt < 100; attempt++) {
            try (Socket answerSocket = new Socket(InetAddress.getLoopbackAddress(), bluetoothReceptionPort)) {
                // Linger on with timeout 0 makes close send a reset, so the converter's read fails
                // with a SocketException instead of seeing a clean end.
                if (answerLine == null)
                    answerSocket.setSoLinger(true, 0);
                else
                    answerSocket.getOutputStream().write(answerLine.getBytes());
                // The Void return makes the lambdas passed to ForkJoinPool.submit Callables, which
                // may throw the checked exceptions this method declares.
                return null;
            } catch (ConnectException converterNotListeningYet) {
                Thread.sleep(50);
            }
        }
        return null;
    }

    /**
     * Returns a port that is free on this machine.
     */
    static int freePort() throws IOException {
        // Closing the socket frees the port again for the broker, converter or HTTP server that is
        // given it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Writes the settings file with the given CONVERTER_MODE and empties the queues.
     */
    static void writeSettings(int converterMode) throws IOException {
        // Clearing drops messages left by earlier tests, so the polls see only this test's
        // traffic.
        bridgeCommands.clear();
        sendTopicAnswers.clear();
        // Lists use ';'. The tests expect the converter to listen on both reception topics,
        // publish on both send topics, and send only start or stop.
        Files.writeString(settingsFolder.resolve("Micro_Services/MQTTToBluetooth.cfg"), String.join("\n",
                "CONVERTER_MODE=" + converterMode,
                "MQTT_BROKER_HOST=tcp://127.0.0.1:" + brokerPort,
                "MQTT_CLIENT_ID=ConverterUnderTest",
                "LAST_WILL_TESTAMENT_TOPIC_NAME=robot/status",
                "LAST_WILL_TESTAMENT_MESSAGE=offline",
                "LAST_WILL_TESTAMENT_QOS=1",
                "MQTT_RECEPTION_TOPIC_NAME=robot/commands;robot/urgent",
                "MQTT_SEND_TOPIC_NAME=robot/answers;robot/archive",
                "BLUETOOTH_IP_ADRESS=localhost",
                "BLUETOOTH_SOCKET=" + bridgePort,
                "BLUETOOTH_RECEPTION_SOCKET=" + bluetoothReceptionPort,
                "BLUETOOTH_COMMANDS=start;stop",
                "MQTT_HTTP_BLUETOOTH_STREAM_LOGGER_MODE=1",
                "MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH=" + settingsFolder.resolve("converter.log")));
    }

    /**
     * Runs the action and returns what it appended to the log file.
     */
    static String logWrittenDuring(Executable action) throws Throwable {
        Path logFile = settingsFolder.resolve("converter.log");
        // Measuring the size first lets the result cover only this action: 120 bytes before and
        // 200 after returns the last 80 characters, which match as long as the log text is
        // single-byte.
        long logSizeBefore = Files.exists(logFile) ? Files.size(logFile) : 0;
        action.execute();
        return Files.readString(logFile).substring((int) logSizeBefore);
    }

    /**
     * Asserts that the bridge got the command and that its answer arrived on both send topics.
     */
    static void assertBridgeAnsweredOnEverySendTopic(String command) throws InterruptedException {
        // The bridge must see the plain command first; a null poll after 10 seconds fails this
        // equality.
        assertEquals(command, bridgeCommands.poll(10, TimeUnit.SECONDS));
        Set<String> answeredTopics = new TreeSet<>();
        // Two answers are expected, one per send topic. The TreeSet proves both topics appeared,
        // not one topic twice. A timed-out poll returns null, and split then throws, failing the
        // test.
        for (int i = 0; i < 2; i++) {
            String[] topicAndPayload = sendTopicAnswers.poll(10, TimeUnit.SECONDS).split(" ", 2);
            answeredTopics.add(topicAndPayload[0]);
            assertEquals(command, ((JSONObject) JSONValue.parse(topicAndPayload[1])).get("command"));
        }
        assertEquals(Set.of("robot/answers", "robot/archive"), answeredTopics);
    }

    /**
     * Posts a command to the HTTP endpoint and returns the status code.
     */
    static int postCommand(int serverPort, String command) throws Exception {
        // The body is {"command":"…"}; the response body is discarded and only the status code is
        // returned.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + serverPort + "/HTTPToBluetoothConverterApi"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"command\":\"" + command + "\"}")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void mqttCommandReachesTheBridgeAndItsAnswerIsPublishedOnEverySendTopic() throws Throwable {
        // Mode 0 is driven through MQTT only here.
        writeSettings(0);
        ConverterController.main(new String[0]);
        String log = logWrittenDuring(() -> {
            // Publishing on the second reception topic, robot/urgent, with QoS 1 and no retain
            // checks that the converter subscribes to every listed topic.
            testClient.publish("robot/urgent", "{\"command\":\"start\"}".getBytes(), 1, false);
            assertBridgeAnsweredOnEverySendTopic("start");
        });
        assertTrue(log.contains("{\"command\":\"start\"}"), log);
    }

    @Test
    void invalidJsonOrJsonThatIsNoObjectIsLoggedAndTheNextMessageIsStillServed() throws Throwable {
        writeSettings(0);
        ConverterController.main(new String[0]);
        String log = logWrittenDuring(() -> {
            // "not json" fails to parse and "[1]" parses to an array, not an object. The later
            // "stop" must still reach the bridge, so neither message may stop the listener.
            testClient.publish("robot/commands", "not json".getBytes(), 1, false);
            testClient.publish("robot/commands", "[1]".getBytes(), 1, false);
            testClient.publish("robot/commands", "{\"command\":\"stop\"}".getBytes(), 1, false);
            assertBridgeAnsweredOnEverySendTopic("stop");
        });
        assertTrue(log.contains("Please, use valid JSON."), log);
    }

    @Test
    void everyHttpCommandIsAnsweredOnEverySendTopic() throws Exception {
        writeSettings(1);
        int serverPort = freePort();
        // The argument carries the port the converter's HTTP endpoint listens on, which
        // postCommand then targets.
        ConverterController.main(new String[] {"--server.port=" + serverPort});
        for (String command : new String[] {"start", "stop"}) {
            assertEquals(200, postCommand(serverPort, command));
            assertBridgeAnsweredOnEverySendTopic(command);
        }
    }

    @Test
    void mqttIsStillServedAfterAnHttpCommandInBothMode() throws Exception {
        // Mode 2 serves HTTP and MQTT together, so an MQTT command must still work after an HTTP
        // one.
        writeSettings(2);
        int serverPort = freePort();
        ConverterController.main(new String[] {"--server.port=" + serverPort});
        assertEquals(200, postCommand(serverPort, "start"));
        assertBridgeAnsweredOnEverySendTopic("start");
        testClient.publish("robot/commands", "{\"command\":\"stop\"}".getBytes(), 1, false);
        assertBridgeAnsweredOnEverySendTopic("stop");
    }

    @Test
    void unknownConverterModeStartsNothingAndLogsItsConfigurationMessage() throws Throwable {
        // 3 is outside the modes 0 to 2 used by the other tests.
        writeSettings(3);
        int serverPort = freePort();
        String log = logWrittenDuring(() -> ConverterController.main(new String[] {"--server.port=" + serverPort}));
        assertTrue(log.contains("Please, select a valid 'CONVERTER_MODUS' inside the config file."), log);
        // A refused connection shows that no HTTP server was started on the given port.
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), serverPort).close());
    }

    @Test
    void unlistedOrMissingCommandIsNotSentAndIsLogged() throws Throwable {
        writeSettings(0);
        String log = logWrittenDuring(() -> {
            // "jump" is not in BLUETOOTH_COMMANDS, and the second object has no command key. Each
            // must log its own message.
            new BluetoothSendConnection().sendBluetoothCommand((JSONObject) JSONValue.parse("{\"command\":\"jump\"}"));
            new BluetoothSendConnection().sendBluetoothCommand((JSONObject) JSONValue.parse("{\"speed\":3}"));
        });
        // One second with nothing on the bridge shows neither command was sent.
        assertNull(bridgeCommands.poll(1, TimeUnit.SECONDS));
        assertTrue(log.contains("The JSON MQTT/HTTP String contains no start attribute."), log);
        assertTrue(log.contains("There is no matching 'command' attribute in the JSON MQTT/HTTP String."), log);
    }

    @Test
    void everyLoggedMessageIsAppendedOnceInOrder() throws Throwable {
        writeSettings(0);
        String log = logWrittenDuring(() -> {
            // The levels error, information and configuration appear in the log as SEVERE, INFO
            // and CONFIG.
            MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger("first error entry", "error");
            MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger("second information entry", "information");
            MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger("third configuration entry", "configuration");
        });
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
        // counts the matches: three entries give four parts, hence 3. A duplicate entry would give
        // more.
        assertEquals(3, log.split("SEVERE: first error entry|INFO: second information entry|CONFIG: third configuration entry", -1).length - 1, log);
        assertTrue(log.indexOf("first error") < log.indexOf("second information") && log.indexOf("second information") < log.indexOf("third configuration"), log);
    }

    @Test
    void aBridgeAnswerThatBreaksOffOrBringsNoLineIsThrownAndFreesTheAnswerPort() throws Exception {
        writeSettings(0);
        // The background task connects with a reset while the main thread waits in
        // reactToBluetoothAnswer on the reception port.
        ForkJoinPool.commonPool().submit(() -> answerConverter(null));
        assertThrows(SocketException.class, () -> new BluetoothReceptionConnection().reactToBluetoothAnswer());
        // An empty answer closes the connection without a line, which must surface as a JSON
        // ParseException.
        ForkJoinPool.commonPool().submit(() -> answerConverter(""));
        assertThrows(ParseException.class, () -> new BluetoothReceptionConnection().reactToBluetoothAnswer());
        // Success on the third call shows that each failed call released the reception port.
        ForkJoinPool.commonPool().submit(() -> answerConverter("{\"state\":\"done\"}\n"));
        assertEquals("done", new BluetoothReceptionConnection().reactToBluetoothAnswer().get("state"));
    }

    @Test
    void settingsLookupLeavesTheSettingsFileClosed() throws Exception {
        writeSettings(0);
        new MQTTHTTPBluetoothVariablesServices().getMQTTHTTPBluetoothVariables("CONVERTER_MODE");
        String settingsFile = settingsFolder.resolve("Micro_Services/MQTTToBluetooth.cfg").toFile().getCanonicalPath();
        // Each open descriptor of this process is listed under /proc/self/fd, which exists on
        // Linux. None may resolve to the settings file.
        for (File openDescriptor : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(settingsFile, openDescriptor.getCanonicalPath());
        }
    }

    @Test
    void emptyLogPathLogsEveryCallToTheLogFileNextToTheJar() throws Throwable {
        writeSettings(0);
        Path settingsFile = settingsFolder.resolve("Micro_Services/MQTTToBluetooth.cfg");
        // Since '.' does not match a line end, only the log path's value is emptied.
        Files.writeString(settingsFile, Files.readString(settingsFile).replaceFirst("LOGGER_PATH=.*", "LOGGER_PATH="));
        // The file must exist beforehand, and it is expected to receive the log when the path is
        // empty.
        Path logNextToJar = Files.createFile(settingsFolder.resolve("Micro_Services/MQTTToBluetoothLog.log"));
        // The logger makes its file handler on the first call of a run, so that call is made anew here.
        Field handlerMade = MQTTHTTPBluetoothLoggerServices.class.getDeclaredField("checkFileHandler");
        // getDeclaredField reaches the logger's private static flag and handler.
        Field fileHandler = MQTTHTTPBluetoothLoggerServices.class.getDeclaredField("fileHandler");
        handlerMade.setAccessible(true);
        fileHandler.setAccessible(true);
        // The current handler, which writes to converter.log, is kept so it can be restored for
        // later tests.
        Object logPathHandler = fileHandler.get(null);
        // Clearing both makes the next logging call build its file handler anew from the changed
        // settings.
        handlerMade.set(null, false);
        fileHandler.set(null, null);
        try {
            MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger("first", "error");
            MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger("second", "error");
        } finally {
            // The handler made here is detached from the logger and closed, so later tests log
            // only to converter.log. The flag is restored as true only if a handler existed
            // before.
            Handler logNextToJarHandler = (Handler) fileHandler.get(null);
            if (logNextToJarHandler != null) {
                Logger.getLogger("MQTTHTTPApacheKafkaLog").removeHandler(logNextToJarHandler);
                logNextToJarHandler.close();
            }
            fileHandler.set(null, logPathHandler);
            handlerMade.set(null, logPathHandler != null);
        }
        // Both calls must log the configuration message into the file next to the jar, so the
        // count is 2.
        assertEquals(2, Files.readString(logNextToJar).split("CONFIG: Please, select a valid 'MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH'", -1).length - 1);
    }
}
