/*
 * Forwards Gradle build progress to a local listener as JSON over UDP on the given port. It
 * receives task-graph, task start and finish, and parsed-source callbacks, builds a map for each
 * with tool, event-type, a random id and a properties map, and sends it through track. The socket
 * and address are set up in the constructor, and a setup failure leaves the logger disabled so
 * events are silently dropped. buildFinished closes the socket, and events after that are dropped
 * the same way.
 */
package io.moderne.gradle.cli;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.gradle.BuildAdapter;
import org.gradle.BuildResult;
import org.gradle.api.Task;
import org.gradle.api.execution.TaskExecutionGraph;
import org.gradle.api.execution.TaskExecutionGraphListener;
import org.gradle.api.execution.TaskExecutionListener;
import org.gradle.api.tasks.TaskState;
import org.dorlerio.Parser;
import org.dorlerio.SourceFile;
import org.dorlerio.tree.ParsingEventListener;

public class ModerneCLIProgressLogger extends BuildAdapter implements TaskExecutionListener, TaskExecutionGraphListener, ParsingEventListener {

    /**
     * Destination port; the no-argument DatagramSocket binds to an ephemeral local port of its
     * own.
     */
    private final int port;
    private DatagramSocket socket;
    private InetAddress address;
    private ObjectMapper mapper;

    /**
     * Setup errors are printed rather than thrown, so construction always succeeds and the mapper
     * is created either way.
     */
    public ModerneCLIProgressLogger(int port) {
        this.port = port;
        try {
            socket = new DatagramSocket();
            address = InetAddress.getByName("localhost");
        } catch (SocketException | UnknownHostException e) {
            System.err.println("It is not possible connect to localhost:"+port);
            e.printStackTrace();
        }
        mapper = new ObjectMapper();
    }

    public boolean isEnabled() {
        // Both fields must be present: socket is null after a setup failure or after
        // buildFinished, and address is null if localhost could not be resolved.
        return socket != null && address != null;
    }

    /**
     * Send failures are logged and swallowed so the build continues; UDP gives no delivery
     * confirmation, so a missing listener goes unnoticed.
     */
    public void track(Object event) {
        if(isEnabled()) {
            try {
                String msg = mapper.writeValueAsString(event);
                System.out.println("Writting message: "+msg);
                // getBytes without arguments encodes with the platform default charset.
                byte[] buf = msg.getBytes();
                socket.send(new DatagramPacket(buf, buf.length, address, port));
            } catch (Exception e) {
                System.err.println("It is not possible send message to localhost:"+port);
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the socket once the build is done, so a long-lived daemon does not keep one per
     * build. Later events are dropped as when setup failed.
     */
    @Override
    public void buildFinished(BuildResult result) {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    @Override
    public void beforeExecute(Task task) {
        track(mapEvent("before-execute", task));
    }
    @Override
    public void afterExecute(Task task, TaskState taskState) {
        track(mapEvent("after-execute", task, taskState));
    }

    @Override
    public void graphPopulated(TaskExecutionGraph taskExecutionGraph) {
        Map<String, Object> properties = new HashMap<>();
        // One map per task in the graph; toArray yields an Object[] that Jackson writes as a JSON
        // array.
        properties.put("tasks",
                taskExecutionGraph.getAllTasks()
                        .stream()
                        .map(task -> {
                            HashMap<String, String> taskObject = new HashMap<>();
                            taskObject.put("project", task.getProject().getName());
                            taskObject.put("name", task.getName());
                            taskObject.put("path", task.getPath());
                            taskObject.put("group", task.getGroup());
                            taskObject.put("description", task.getDescription());
                            return taskObject;
                        }).toArray());
        track(mapEvent("graph-populated", properties));
    }

    private Map<String, Object> mapEvent(String eventType, Task task) {
        return mapEvent(eventType, task, null);
    }

    /**
     * A null state marks a start event; after-execute passes the real TaskState, which is reported
     * as "finished".
     */
    private Map<String, Object> mapEvent(String eventType, Task task, TaskState state) {
        Map<String, Object> properties = new HashMap<>();

        properties.put("project", task.getProject().getName());
        properties.put("name", task.getName());
        properties.put("path", task.getPath());
        properties.put("group", task.getGroup());
        properties.put("state", getState(state));

        return mapEvent(eventType, properties);
    }

    private Map<String, Object> mapEvent(String eventType, Map<String, Object> properties) {
        Map<String, Object> event = new HashMap<>();
        event.put("tool", "gradle");
        event.put("event-type", eventType);
        // Each event gets a fresh random UUID, which Jackson serializes as its string form.
        event.put("id", UUID.randomUUID());
        event.put("properties", properties);

        return event;
    }

    private String getState(TaskState state) {
        // Only nullness is checked; the contents of the TaskState, such as failure or skipped
        // status, are not reported.
        if(state==null) {
            return "started";
        }
        return "finished";
    }

    @Override
    public void parsed(Parser.Input input, SourceFile sourceFile) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("source", sourceFile.getSourcePath().toString());
        track(mapEvent("parser-source", properties));
    }
}
