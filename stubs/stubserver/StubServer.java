// Stands in for the app's backend server: a websocket server on 127.0.0.1 speaking the app's packet framing.
package stubserver;

import com.google.protobuf.TextFormat;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import ru.selnetec.configuration.proto.Application;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.DatasetResponse;
import ru.selnetec.configuration.proto.DatasetRow;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.ElementResponse;
import ru.selnetec.configuration.proto.ErrorRequest;
import ru.selnetec.configuration.proto.ErrorResponse;
import ru.selnetec.configuration.proto.PostRequest;
import ru.selnetec.configuration.proto.PostResponse;
import ru.selnetec.configuration.proto.SendCookiesRequest;
import ru.selnetec.configuration.proto.SendCookiesResponse;
import ru.selnetec.configuration.proto.StartRequest;
import ru.selnetec.configuration.proto.StartResponse;
import ru.selnetec.net.sis.Packet;

public class StubServer extends WebSocketServer {

    private static final short STATUS_UNKNOWN = 1;

    private final File dataFile;
    private final Application application;
    private final CountDownLatch listening = new CountDownLatch(1);
    private volatile Exception startError;
    private final Map<String, Map<String, String>> cookies = new ConcurrentHashMap<>();
    private final Map<Long, Dataset> posted = new ConcurrentHashMap<>();
    private final List<Map<String, String>> errorInfos = new CopyOnWriteArrayList<>();
    private final List<Packet> requests = new CopyOnWriteArrayList<>();
    /** Commands whose replies are dropped (the request is still recorded). */
    public final Set<Integer> dropReplies = ConcurrentHashMap.newKeySet();

    public StubServer(int port, File dataFile) throws IOException {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        this.dataFile = dataFile;
        Application.Builder builder = Application.newBuilder();
        TextFormat.merge(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), builder);
        application = builder.build();
    }

    /** Starts and blocks until the server listens. */
    @Override
    public void start() {
        super.start();
        try {
            listening.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (startError != null) throw new IllegalStateException("stub server did not start", startError);
    }

    @Override
    public void stop() {
        try {
            super.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public Map<String, String> getCookies(String deviceUid) {
        return cookies.get(deviceUid);
    }

    public List<Map<String, String>> getErrorInfos() {
        return errorInfos;
    }

    public List<Packet> getRequests() {
        return requests;
    }

    @Override
    public void onStart() {
        listening.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(handshake.getFieldValue("Synapps-Device-UID"));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            listening.countDown();
        }
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        Packet request = new Packet(message);
        requests.add(request);
        long id = request.getOptional_a();
        try {
            switch (request.getCommand_ID()) {
                case Packet.COMMAND_START:
                    keepCookies(conn, StartRequest.parseFrom(request.getPayload()).getCookiesMap());
                    reply(conn, request, 0, StartResponse.newBuilder().setApplication(application).build().toByteArray());
                    return;
                case Packet.COMMAND_SCREEN:
                    for (Element element : application.getElementsList()) {
                        if (element.getElementId() == id) {
                            reply(conn, request, 0, ElementResponse.newBuilder().setElement(element).build().toByteArray());
                            return;
                        }
                    }
                    break;
                case Packet.COMMAND_DATASET:
                    Dataset dataset = posted.containsKey(id) ? posted.get(id) : findDataset(id);
                    if (dataset != null) {
                        reply(conn, request, 0, DatasetResponse.newBuilder().setDataset(dataset).build().toByteArray());
                        return;
                    }
                    break;
                case Packet.COMMAND_IMAGE:
                    File[] images = new File(dataFile.getAbsoluteFile().getParentFile(), "images").listFiles();
                    for (File image : images == null ? new File[0] : images) {
                        if (image.getName().startsWith(id + ".")) {
                            reply(conn, request, 0, Files.readAllBytes(image.toPath()));
                            return;
                        }
                    }
                    break;
                case Packet.COMMAND_POST:
                    PostRequest post = PostRequest.parseFrom(request.getPayload());
                    Dataset base = findDataset(post.getDatasetId());
                    posted.put(post.getDatasetId(), (base != null ? base.toBuilder().clearRows() : Dataset.newBuilder().setDatasetId(post.getDatasetId()))
                            .addRows(DatasetRow.newBuilder().addAllFields(post.getParametersList())).build());
                    reply(conn, request, 0, PostResponse.newBuilder().setResult(0).build().toByteArray());
                    return;
                case Packet.COMMAND_COOKIE:
                    keepCookies(conn, SendCookiesRequest.parseFrom(request.getPayload()).getCookiesMap());
                    reply(conn, request, 0, SendCookiesResponse.getDefaultInstance().toByteArray());
                    return;
                case Packet.COMMAND_ERROR:
                    errorInfos.add(ErrorRequest.parseFrom(request.getPayload()).getInfoMap());
                    reply(conn, request, 0, ErrorResponse.getDefaultInstance().toByteArray());
                    return;
            }
            reply(conn, request, STATUS_UNKNOWN, ErrorResponse.newBuilder()
                    .setMessage("unknown id " + id + " for command " + request.getCommand_ID()).build().toByteArray());
        } catch (IOException e) {
            reply(conn, request, STATUS_UNKNOWN, ErrorResponse.newBuilder().setMessage(String.valueOf(e)).build().toByteArray());
        }
    }

    private Dataset findDataset(long id) {
        for (Dataset dataset : application.getDatasetsList()) {
            if (dataset.getDatasetId() == id) return dataset;
        }
        return null;
    }

    private void keepCookies(WebSocket conn, Map<String, String> sent) {
        String device = sent.containsKey("device_uid") ? sent.get("device_uid") : conn.<String>getAttachment();
        cookies.computeIfAbsent(device == null ? "" : device, k -> new ConcurrentHashMap<>()).putAll(sent);
    }

    private void reply(WebSocket conn, Packet request, int status, byte[] payload) {
        if (dropReplies.contains(request.getCommand_ID())) return;
        Packet response = new Packet();
        response.setCommand_ID((short) request.getCommand_ID());
        response.setCommand_status((short) status);
        response.setSequence_number((short) request.getSequence_number());
        response.setRequest_id(request.getRequest_id());
        response.setPayload(payload);
        try {
            conn.send(response.getStream().toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("stub server on 127.0.0.1:" + server.getPort());
    }
}
