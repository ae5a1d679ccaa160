/*
 * Exercises the Shoppy plug-in end to end: each test gets a fresh StandInServer rooted in a JUnit
 * temporary folder, loads the compiled plug-in from target/classes, and joins Steve and Alex
 * before it runs. Tests drive the server only through typed lines passed to handle, then check
 * what was printed or the YAML files the plug-in keeps under plugins/Shoppy. Each printed message
 * starts with its receiver's name in brackets, which is how assertions tell Steve's, Alex's and
 * the console's messages apart. Shop stock is seeded by overwriting item_stock.yml before the shop
 * is opened.
 */
package me.belvotra.shoppy

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.bukkit.configuration.file.YamlConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInServer

// The plug-in loaded from its plugin.yml by the stand-in server, in a temporary working folder, driven by typed lines
class ShoppyTest {
    /**
     * JUnit gives each test a new empty folder, so nothing the plug-in writes carries over from
     * one test to the next.
     */
    @TempDir
    lateinit var folder: File
    /**
     * Shared by every server a test makes, so run can clear it and read back only the lines
     * printed since.
     */
    private val output = ByteArrayOutputStream()
    private lateinit var server: StandInServer
    private lateinit var plugin: Shoppy
    private val data get() = File(folder, "plugins/Shoppy")

    @BeforeEach
    fun start() {
        // Autoflush is on, so every println reaches the buffer before run reads it.
        server = StandInServer(folder, PrintStream(output, true, Charsets.UTF_8))
        plugin = server.load(File("target/classes")) as Shoppy
        // Steve stands at 0 0 0 and Alex at 10 0 0 in the default world; the @p test depends on
        // these spots.
        run("join Steve 0 0 0", "join Alex 10 0 0")
    }

    // Runs the lines and gives what they printed
    private fun run(vararg lines: String): String {
        // Cleared first so the returned text holds only this call's output, not the joins from
        // start or earlier runs.
        output.reset()
        lines.forEach { server.handle(it) }
        return output.toString(Charsets.UTF_8)
    }

    private fun yaml(name: String) = YamlConfiguration.loadConfiguration(File(data, name))

    /**
     * Replaces the whole stock file, so items stocked by an earlier call are gone; every listed
     * material gets the same amount.
     */
    private fun stock(items: Collection<String>, amount: Int) {
        val config = YamlConfiguration()
        items.forEach { config.set(it, amount) }
        config.save(File(data, "item_stock.yml"))
    }

    /**
     * Steve's open view; this fails if no menu is open, so slot needs a menu opened first.
     */
    private fun open() = server.getPlayerExact("Steve").openInventory

    private fun slot(slot: Int) = open().topInventory.getItem(slot)

    @Test
    fun `start writes the default prices once`() {
        val prices = yaml("item_prices.yml")
        // 49 is the number of materials in the priced-by-default group of Material.
        assertEquals(49, prices.getKeys(false).size)
        assertEquals("ores", prices.getString("DIAMOND.category"))
        assertEquals(100.0, prices.getDouble("DIAMOND.price", 0.0))

        File(data, "item_prices.yml").writeText("DIAMOND:\n  price: 7.0\n")
        // A second server over the same folder loads the plug-in again; the edited file must come
        // through byte for byte, not be refilled with defaults.
        server = StandInServer(folder, PrintStream(output, true, Charsets.UTF_8))
        server.load(File("target/classes"))
        assertEquals("DIAMOND:\n  price: 7.0\n", File(data, "item_prices.yml").readText())
        // The new server has no players, so Steve joins again; 2 x 7.0 gives $14.00, which shows
        // the edited price is used.
        assertTrue(run("join Steve", "give Steve DIAMOND 2", "as Steve worth hand").contains("Worth: $14.00 for 2 x DIAMOND"))
    }

    @Test
    fun `money shows a player's balance and is for players only`() {
        assertTrue(run("as Steve money").contains("[Steve] Your balance: $0.00"))
        assertTrue(run("money").contains("[CONSOLE] This command can only be used by players."))
    }

    @Test
    fun `pay moves money between players, and the console pays without being charged`() {
        // The console pays from nothing; Steve then holds 50, pays 20 to Alex, and keeps 30.
        assertTrue(run("pay Steve 50").contains("[Steve] §aYou received $50.00 from CONSOLE."))
        val said = run("as Steve pay Alex 20")
        assertTrue(said.contains("[Steve] §cYou paid $20.00 to Alex."))
        assertTrue(said.contains("[Alex] §aYou received $20.00 from Steve."))
        assertTrue(run("as Steve money").contains("Your balance: $30.00"))
        assertTrue(run("as Alex money").contains("Your balance: $20.00"))
    }

    @Test
    fun `pay @p from a command block pays the player nearest to it in its world`() {
        run("join Nether 9 0 0 world_nether")
        // The block at 9 0 0 is 1 from Alex and 9 from Steve; Nether stands on that spot but in
        // world_nether, so Alex is chosen. The message must end right after $5.00, with no payer
        // name.
        assertTrue(run("block 9 0 0 pay @p 5").contains("[Alex] §aYou received $5.00\n"))
        assertTrue(run("as Alex money").contains("Your balance: $5.00"))
        assertTrue(run("as Steve money").contains("Your balance: $0.00"))
    }

    @Test
    fun `pay refuses missing arguments, bad amounts, unknown players and too little money`() {
        assertTrue(run("as Steve pay Alex").contains("Usage: /pay <player|@p> <amount>"))
        assertTrue(run("as Steve pay Alex -3").contains("§cInvalid amount."))
        assertTrue(run("as Steve pay Alex lots").contains("§cInvalid amount."))
        // NaN and Infinity parse as numbers but must still be refused.
        assertTrue(run("as Steve pay Alex NaN").contains("§cInvalid amount."))
        assertTrue(run("pay Alex Infinity").contains("§cInvalid amount."))
        assertTrue(run("as Steve pay Nobody 5").contains("§cPlayer not found."))
        assertTrue(run("pay @p 5").contains("§cPlayer not found."))
        // Steve holds $0.00, so paying 5 fails, and Alex's balance shows nothing moved.
        assertTrue(run("as Steve pay Alex 5").contains("§cYou do not have enough money."))
        assertTrue(run("as Alex money").contains("Your balance: $0.00"))
    }

    @Test
    fun `sell sells n or the whole stack from the hand`() {
        // 4 x $100.00 = $400.00, and the sold items go into the shop's stock.
        assertTrue(run("give Steve DIAMOND 10", "as Steve sell 4").contains("Sold 4 x DIAMOND for $400.00."))
        assertEquals(6, server.getPlayerExact("Steve").inventory.itemInMainHand.amount)
        assertEquals(4, yaml("item_stock.yml").getInt("DIAMOND", 0))
        // all takes the remaining 6: 6 x 100 = 600, stock 4 + 6 = 10, balance 400 + 600 = 1000.
        assertTrue(run("as Steve sell all").contains("Sold 6 x DIAMOND for $600.00."))
        assertNull(server.getPlayerExact("Steve").inventory.getItem(0))
        assertEquals(10, yaml("item_stock.yml").getInt("DIAMOND", 0))
        assertTrue(run("as Steve money").contains("Your balance: $1000.00"))
    }

    @Test
    fun `sell refuses an empty hand, an item without a price and a bad amount`() {
        assertTrue(run("as Steve sell 1").contains("You must hold an item in your hand to sell."))
        assertTrue(run("give Alex NETHER_STAR", "as Alex sell 1").contains("[Alex] This item cannot be sold."))
        run("give Steve COAL 3")
        assertTrue(run("as Steve sell 0").contains("Invalid amount."))
        // Asking for 0, or for more than the 3 held, is refused.
        assertTrue(run("as Steve sell 4").contains("Invalid amount."))
        assertTrue(run("sell 1").contains("This command can only be used by players."))
    }

    @Test
    fun `the sell menu sells the priced items moved into it`() {
        run("give Steve DIAMOND 3", "give Steve NETHER_STAR", "as Steve sell")
        // The button shows what the menu holds, not what the player holds
        assertEquals("§aSell for $0.00", slot(26).itemMeta.displayName)
        // Raw slots 27 and 28 lie below the menu, in Steve's own inventory; each click there picks
        // a stack up, and the next click puts it into menu slot 0 or 1.
        run("click Steve 27", "click Steve 0", "click Steve 28", "click Steve 1")
        // Only the three diamonds count, 3 x $100.00; the star has no price.
        assertEquals("§aSell for $300.00", slot(26).itemMeta.displayName)
        assertTrue(run("click Steve 26").contains("Sold all items for $300.00."))
        assertNull(slot(0))
        assertEquals("NETHER_STAR", slot(1).type.name)
        assertEquals(3, yaml("item_stock.yml").getInt("DIAMOND", 0))
        assertTrue(run("as Steve money").contains("Your balance: $300.00"))
        assertTrue(run("click Steve 26").contains("No sellable items in the menu."))
        // Closing gives back what is left
        assertTrue(run("close Steve", "inv Steve").contains("0: NETHER_STAR x1"))
    }

    @Test
    fun `shop lists the stocked items under the category row`() {
        stock(listOf("DIAMOND", "BREAD"), 5)
        val look = run("as Steve shop", "look Steve")
        // Row 0 is the category bar, with glass panes at 0 and 8; stocked items start at slot 9.
        assertTrue(look.startsWith("Shop - Page 1\n0: GRAY_STAINED_GLASS_PANE x1 \"\"\n1: NETHER_STAR x1 \"Show All\"\n"))
        assertTrue(look.contains("2: BRICKS x1 \"Building\"\n3: WHEAT x1 \"Farming\"\n4: BONE x1 \"Mobdrops\"\n5: DIAMOND_ORE x1 \"Ores\"\n"))
        assertTrue(look.contains("7: IRON_PICKAXE x1 \"Tools\"\n8: GRAY_STAINED_GLASS_PANE"))
        assertTrue(look.contains("9: DIAMOND x1 \"\$DIAMOND : \$100.00\" [In stock: 5, Category: ores]\n"))
        assertTrue(look.contains("10: BREAD x1 \"\$BREAD : \$2.00\" [In stock: 5, Category: farming]\n"))

        // Slot 5 is the Ores category, which holds only DIAMOND of the two stocked items.
        run("click Steve 5")
        assertEquals("Shop - Page 1 - Ores", open().title)
        assertEquals("DIAMOND", slot(9).type.name)
        assertNull(slot(10))
        // Show All lifts the filter and brings BREAD back.
        run("click Steve 1")
        assertEquals("BREAD", slot(10).type.name)
    }

    @Test
    fun `Next and Previous page through every stocked item, arrows covering none`() {
        val priced = yaml("item_prices.yml").getKeys(false)
        stock(priced, 1)
        // Items in slots 9 to 53, leaving out the arrow buttons whose names end in Page.
        fun shown() = (9 until 54).mapNotNull { slot(it) }.filter { !it.itemMeta.displayName.endsWith("Page") }.map { it.type.name }
        run("as Steve shop")
        val first = shown()
        assertEquals("Next Page", slot(53).itemMeta.displayName)
        run("click Steve 53")
        assertEquals("Shop - Page 2", open().title)
        // Comparing sorted lists shows that the two pages together hold each priced item exactly
        // once.
        assertEquals(priced.sorted(), (first + shown()).sorted())
        // Slot 45 is the Previous Page arrow on page 2; page 1 must come back in the same order.
        run("click Steve 45")
        assertEquals("Shop - Page 1", open().title)
        assertEquals(first, shown())
    }

    @Test
    fun `buying takes the price and the amount, within 1 and the stock`() {
        stock(listOf("DIAMOND"), 100)
        run("pay Steve 1000", "as Steve shop", "click Steve 9")
        assertEquals("Buy Item", open().title)
        // Two raises stop at 100, the stock, and two lowerings stop at 1.
        run("click Steve 14", "click Steve 14")
        assertEquals(100, slot(13).amount)
        run("click Steve 12", "click Steve 12")
        assertEquals(1, slot(13).amount)
        run("click Steve 15", "click Steve 16", "click Steve 11")
        // The name carries the amount and total: 17 x $100.00 = $1700.00.
        assertEquals("17 x DIAMOND : \$1700.00", slot(13).itemMeta.displayName)
        run("click Steve 10", "click Steve 17", "click Steve 17", "click Steve 9", "click Steve 17")
        assertEquals(3, slot(13).amount)
        // Slot 8 buys: 3 x $100.00 leaves 1000 - 300 = 700 and stock 100 - 3 = 97, and the shop
        // opens again.
        assertTrue(run("click Steve 8").contains("[Steve] You bought 3 x DIAMOND for \$300.00."))
        assertEquals("Shop - Page 1", open().title)
        assertEquals(97, yaml("item_stock.yml").getInt("DIAMOND", 0))
        assertEquals(3, server.getPlayerExact("Steve").inventory.getItem(0).amount)
        assertTrue(run("as Steve money").contains("Your balance: \$700.00"))
    }

    @Test
    fun `buying with too little money or stock says so, what does not fit drops, and Back returns to the shop`() {
        stock(listOf("DIAMOND"), 5)
        // Steve holds $0.00, so buying one DIAMOND fails and stock stays at 5.
        assertTrue(run("as Steve shop", "click Steve 9", "click Steve 8").contains("Not enough money!"))
        assertEquals(5, yaml("item_stock.yml").getInt("DIAMOND", 0))
        run("pay Steve 1000", "click Steve 14")
        // Stock is cut to 2 on disk after the amount was raised, so the buy must read the file
        // again and refuse.
        stock(listOf("DIAMOND"), 2)
        assertTrue(run("click Steve 8").contains("Not enough stock!"))
        assertEquals(2, yaml("item_stock.yml").getInt("DIAMOND", 0))
        // 36 stacks of 64 STONE fill every slot of Steve's inventory.
        repeat(36) { run("give Steve STONE 64") }
        // Slot 10 lowers the amount so one DIAMOND is bought; with no room it is dropped in the
        // world, and 1000 - 100 leaves 900.
        assertTrue(run("click Steve 10", "click Steve 8").contains("1 DIAMOND dropped in world"))
        assertTrue(run("as Steve money").contains("Your balance: \$900.00"))
        run("as Steve shop", "click Steve 9")
        // Slot 0 of the buy menu is Back.
        run("click Steve 0")
        assertEquals("Shop - Page 1", open().title)
    }

    @Test
    fun `wheat, bones and enchanted books can be bought`() {
        stock(listOf("WHEAT", "BONE", "ENCHANTED_BOOK"), 2)
        for (slot in 9..11) {
            run("as Steve shop", "click Steve $slot")
            assertEquals("Buy Item", open().title)
        }
    }

    @Test
    fun `worth of the hand and of the inventory`() {
        run("give Steve DIAMOND 2", "give Steve COAL 5", "give Steve NETHER_STAR")
        assertTrue(run("as Steve worth hand").contains("Worth: $200.00 for 2 x DIAMOND"))
        // 2 x 100 + 5 COAL = 210, so COAL is $2.00 each and the star adds nothing; INVENTORY in
        // capitals is accepted.
        assertTrue(run("as Steve worth INVENTORY").contains("Total worth of inventory: $210.00"))
    }

    @Test
    fun `worth gives the usage without hand or inventory, and an empty hand has nothing sellable`() {
        assertTrue(run("as Steve worth").contains("Usage: /worth <hand|inventory>"))
        assertTrue(run("as Steve worth chest").contains("Usage: /worth <hand|inventory>"))
        assertTrue(run("as Steve worth hand").contains("No sellable item in hand."))
    }

    @Test
    fun `a player's language is en unless stored`() {
        assertEquals("en", plugin.getPlayerLanguage("someone"))
        File(data, "languagethings").mkdirs()
        // Written after the plug-in loaded, so the language file is read when asked, not only at
        // start.
        File(data, "languagethings/player_languages.yml").writeText("someone: de\n")
        assertEquals("de", plugin.getPlayerLanguage("someone"))
        assertEquals("en", plugin.getPlayerLanguage("another"))
    }
}
