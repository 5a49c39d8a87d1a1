// Stand-in server part (no registry serves Bukkit here): the console sender (an operator) that records its messages.
package standin.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.ConsoleCommandSender;

public final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    public List<String> messages() {
        return messages;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.output("CONSOLE chat: " + message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return server.permitted(Map.of(), true, name);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return server.permissionSet(Map.of(), true, name);
    }
}
