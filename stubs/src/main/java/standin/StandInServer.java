// Stand-in for a Minecraft server, not the real thing: loads one plug-in and plays its jobs from typed lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final File workFolder;
    private final PrintStream out;
    private final CommandSender console;
    private JavaPlugin plugin;
    private Map<?, ?> commands;

    public StandInServer(File workFolder, PrintStream out) {
        this.workFolder = workFolder;
        this.out = out;
        this.console = new CommandSender() {
            @Override
            public String getName() {
                return "CONSOLE";
            }

            @Override
            public void sendMessage(String message) {
                out.println("[CONSOLE] " + message);
            }
        };
        Bukkit.setServer(this);
    }

    /** Loads the plug-in from a jar or a classes folder: reads its plugin.yml, makes plugins/<name>/, creates main, enables it. */
    public JavaPlugin load(File pluginFile) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, getClass().getClassLoader());
        URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) throw new IllegalArgumentException(pluginFile + " holds no plugin.yml");
        Map<?, ?> description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new Yaml().load(in);
        }
        commands = description.get("commands") instanceof Map<?, ?> named ? named : Map.of();
        File dataFolder = new File(workFolder, "plugins/" + description.get("name"));
        dataFolder.mkdirs();
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, dataFolder);
        plugin.onEnable();
        out.println("Enabled " + description.get("name") + " " + description.get("version"));
        return plugin;
    }

    /** Takes one typed line, then one tick passes; false once the line is stop. */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "stop":
                return false;
            case "":
                break;
            case "join":
                Location spot = words.length >= 5 ? location(words, 2, words.length > 5 ? words[5] : "world") : new Location(world("world"), 0, 0, 0);
                players.put(words[1].toLowerCase(Locale.ROOT), new Player(words[1], spot, out));
                out.println(words[1] + " joined the game");
                break;
            case "give":
                give(player(words[1]), words);
                break;
            case "as":
                dispatch(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
                break;
            case "block":
                dispatch(new BlockCommandSender(new Block(location(words, 1, "world")), out), Arrays.copyOfRange(words, 4, words.length));
                break;
            case "click":
                click(player(words[1]), Integer.parseInt(words[2]));
                break;
            case "close":
                player(words[1]).closeInventory();
                break;
            case "look":
                InventoryView view = openView(player(words[1]));
                out.println(view.getTitle());
                list(view.getTopInventory());
                break;
            case "inv":
                Player player = player(words[1]);
                list(player.getInventory());
                if (player.getItemOnCursor() != null) out.println("cursor: " + describe(player.getItemOnCursor()));
                break;
            default:
                dispatch(console, words);
        }
        // Time advances only here, once for each line that gets this far, so runTaskLater delays
        // count typed lines; a real server ticks twenty times a second whatever is typed.
        scheduler.tick();
        return true;
    }

    private void dispatch(CommandSender sender, String[] words) {
        String name = words[0].toLowerCase(Locale.ROOT);
        if (!commands.containsKey(name)) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        // The boolean from onCommand is dropped, whereas Bukkit sends the command's usage text
        // from plugin.yml when it returns false; aliases are not looked up either, only the
        // command names themselves.
        plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void give(Player player, String[] words) {
        Material material = Material.getMaterial(words[2].toUpperCase(Locale.ROOT));
        if (material == null) throw new IllegalArgumentException("No material " + words[2]);
        int slot = player.getInventory().firstEmpty();
        if (slot < 0) throw new IllegalArgumentException(player.getName() + " has no empty slot");
        ItemStack item = new ItemStack(material);
        // The amount is used as typed, with no cap at the material's maximum stack size and no
        // merging into a stack already held, unlike the game's give command.
        item.setAmount(words.length > 3 ? Integer.parseInt(words[3]) : 1);
        player.getInventory().setItem(slot, item);
        out.println("Gave " + item.getAmount() + " " + material + " to " + player.getName());
    }

    /** Raw slots below the open inventory's size are its slots; the rest are the player's own, from 0. */
    private void click(Player player, int rawSlot) {
        InventoryView view = openView(player);
        Inventory top = view.getTopInventory();
        Inventory clicked = rawSlot < top.getSize() ? top : player.getInventory();
        // Player slots are counted from 0 straight after the top inventory, while a real view puts
        // the main inventory (player slots 9 to 35) first and the hotbar (0 to 8) last; with a
        // 27-slot chest open, raw slot 27 is player slot 0 here but slot 9 in Bukkit.
        int slot = rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
        if (slot < 0 || slot >= clicked.getSize()) throw new IllegalArgumentException("No raw slot " + rawSlot);
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        // Every click that is not cancelled swaps the cursor and the slot, unlike the game, which
        // merges matching stacks and picks up or places items according to the click type.
        ItemStack cursor = player.getItemOnCursor();
        player.setItemOnCursor(clicked.getItem(slot));
        clicked.setItem(slot, cursor);
    }

    private InventoryView openView(Player player) {
        if (player.getOpenInventory() == null) throw new IllegalArgumentException(player.getName() + " has nothing open");
        return player.getOpenInventory();
    }

    private void list(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) out.println(slot + ": " + describe(inventory.getItem(slot)));
        }
    }

    private static String describe(ItemStack item) {
        String name = item.getItemMeta().getDisplayName();
        return item.getType() + " x" + item.getAmount() + (name != null ? " \"" + name + "\"" : "")
                + (item.getItemMeta().getLore() != null ? " " + item.getItemMeta().getLore() : "");
    }

    private Location location(String[] words, int from, String world) {
        return new Location(world(world), Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, named -> new World(named, out));
    }

    private Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("No player " + name + " online");
        return player;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** java -jar bukkit-standin.jar <plug-in jar>: the working folder holds plugins/, lines come from standard input. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-standin.jar <plug-in jar>");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("."), out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                if (!server.handle(line)) break;
            } catch (RuntimeException e) {
                out.println("Could not run \"" + line + "\": " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }
}
