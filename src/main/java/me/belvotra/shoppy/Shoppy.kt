/*
 * Runs an in-game shop and money system kept in YAML files in the plugin data folder:
 * item_prices.yml holds each material's price and category, item_stock.yml holds how many of each
 * material the shop can sell, and player_balances.yml holds each player's money by UUID. The pay,
 * sell, money and worth commands read or change these files directly, while shop and a no-argument
 * sell open chest menus. The inner listener drives those menus, which it tells apart only by their
 * window titles, and turns clicks into page changes, buy-amount changes, purchases and bulk sales.
 * Each helper reloads its file from disk on every call and saves right after writing, so no file
 * contents are cached between calls.
 */
package me.belvotra.shoppy

import java.io.File
import java.util.Locale
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.command.BlockCommandSender
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.java.JavaPlugin

/**
 * onEnable must create the price file before commands are used; until it exists every price lookup
 * returns null, so nothing can be sold, bought or valued.
 */
class Shoppy : JavaPlugin() {

    // Default item prices with category
    private val defaultPricesWithCategories = mapOf(
        "DIAMOND" to Pair("ores", 100.0),
        "IRON_INGOT" to Pair("ores", 10.0),
        "GOLD_INGOT" to Pair("ores", 20.0),
        "EMERALD" to Pair("ores", 50.0),
        "COAL" to Pair("ores", 2.0),
        "OAK_LOG" to Pair("farming", 1.0),
        "STONE" to Pair("building", 0.5),
        "DIRT" to Pair("building", 0.1),
        "WHEAT" to Pair("farming", 0.5),
        "BREAD" to Pair("farming", 2.0),
        "APPLE" to Pair("farming", 1.0),
        "COBBLESTONE" to Pair("building", 0.2),
        "REDSTONE" to Pair("ores", 5.0),
        "LAPIS_LAZULI" to Pair("ores", 5.0),
        "NETHERITE_INGOT" to Pair("ores", 500.0),
        "COPPER_INGOT" to Pair("ores", 5.0),
        "SAND" to Pair("building", 0.1),
        "GLASS" to Pair("building", 0.5),
        "OAK_PLANKS" to Pair("building", 0.2),
        "BEEF" to Pair("farming", 1.0),
        "COOKED_BEEF" to Pair("farming", 3.0),
        "PORKCHOP" to Pair("farming", 1.0),
        "COOKED_PORKCHOP" to Pair("farming", 3.0),
        "CHICKEN" to Pair("farming", 1.0),
        "COOKED_CHICKEN" to Pair("farming", 3.0),
        "CARROT" to Pair("farming", 0.5),
        "POTATO" to Pair("farming", 0.5),
        "BAKED_POTATO" to Pair("farming", 1.0),
        "SUGAR_CANE" to Pair("farming", 0.5),
        "PAPER" to Pair("farming", 0.2),
        "BOOK" to Pair("farming", 2.0),
        "LEATHER" to Pair("farming", 2.0),
        "FEATHER" to Pair("farming", 0.5),
        "EGG" to Pair("farming", 0.5),

        "STRING" to Pair("mobdrops", 1.0),
        "BONE" to Pair("mobdrops", 1.0),
        "ARROW" to Pair("mobdrops", 0.2),
        "BOW" to Pair("mobdrops", 5.0),
        "FISHING_ROD" to Pair("mobdrops", 5.0),

        "SHIELD" to Pair("tools", 10.0),
        "BUCKET" to Pair("tools", 3.0),
        "WATER_BUCKET" to Pair("tools", 5.0),
        "LAVA_BUCKET" to Pair("tools", 10.0),
        "MILK_BUCKET" to Pair("tools", 5.0),

        "TORCH" to Pair("building", 0.1),
        "FURNACE" to Pair("building", 2.0),
        "CRAFTING_TABLE" to Pair("building", 1.0),
        "CHEST" to Pair("building", 2.0),

        "ENCHANTED_BOOK" to Pair("special", 50.0)
    )

    // Create item_prices.yml with categories if it doesn't exist
    private fun ensurePriceFile() {
        // Writes the file only when it is absent, so edits made to it survive restarts, but
        // defaults added here later never reach an existing file. Each entry becomes two keys
        // under the material name, e.g. DIAMOND.category = ores and DIAMOND.price = 100.0.
        val file = File(dataFolder, "item_prices.yml")
        if (!file.exists()) {
            val config = YamlConfiguration()
            defaultPricesWithCategories.forEach { (item, pair) ->
                val cat = pair.first
                val price = pair.second
                config.set("$item.category", cat)
                config.set("$item.price", price)
            }
            config.save(file)
        }
    }

    // Get price for a material
    private fun getPrice(material: Material): Double? {
        val file = File(dataFolder, "item_prices.yml")
        if (!file.exists()) return null
        val config = YamlConfiguration.loadConfiguration(file)
        // The -1.0 default marks a missing or non-numeric price. A stored 0.0 still counts as a
        // valid price, while any negative value is treated as unpriced.
        val price = config.getDouble("${material.name}.price", -1.0)
        return if (price >= 0.0) price else null
    }

    // Get category for a material
    private fun getCategory(material: Material): String? {
        val file = File(dataFolder, "item_prices.yml")
        if (!file.exists()) return null
        val config = YamlConfiguration.loadConfiguration(file)
        // Null when the material has no entry or its entry has no category key.
        return config.getString("${material.name}.category")
    }

    // Get and set player balances
    private fun getBalance(player: Player): Double {
        val file = File(dataFolder, "player_balances.yml")
        if (!file.exists()) return 0.0
        val config = YamlConfiguration.loadConfiguration(file)
        // Players with no entry start at 0.0. Balances are keyed by UUID string, so they stay with
        // a player across name changes.
        return config.getDouble(player.uniqueId.toString(), 0.0)
    }

    private fun setBalance(player: Player, amount: Double) {
        val file = File(dataFolder, "player_balances.yml")
        // Loading the existing file first keeps every other player's balance. A fresh
        // configuration is used only before the file exists, and save then creates it.
        val config = if (file.exists()) YamlConfiguration.loadConfiguration(file) else YamlConfiguration()
        config.set(player.uniqueId.toString(), amount)
        config.save(file)
    }

    // Stock management for buying/selling
    private fun addStock(material: Material, amount: Int) {
        val file = File(dataFolder, "item_stock.yml")
        val config = if (file.exists()) YamlConfiguration.loadConfiguration(file) else YamlConfiguration()
        // Materials with no entry count from 0, so the first sale of an item creates its entry;
        // e.g. stock 5 plus 3 sold writes 8.
        val current = config.getInt(material.name, 0)
        config.set(material.name, current + amount)
        config.save(file)
    }

    // Get all available categories from item_prices.yml
    private fun getAllCategories(): List<String> {
        val file = File(dataFolder, "item_prices.yml")
        if (!file.exists()) return listOf()
        val config = YamlConfiguration.loadConfiguration(file)
        // Reads only top-level keys, which are material names. Entries without a category are
        // dropped, and distinct keeps the first occurrence of each category.
        val keys = config.getKeys(false)
        return keys.mapNotNull { config.getString("$it.category") }
            .distinct()
    }

    private fun openShop(player: Player, page: Int, category: String? = null) {
        val stockFile = File(dataFolder, "item_stock.yml")
        val stockConfig = if (stockFile.exists()) YamlConfiguration.loadConfiguration(stockFile) else YamlConfiguration()
        // Items are taken from the stock file, not the price file. Only keys that are valid
        // Material names with a positive count are listed, filtered by category unless the
        // category is null or ALL (case-insensitive).
        val allItems = stockConfig.getKeys(false).mapNotNull { Material.getMaterial(it) }
            .filter { stockConfig.getInt(it.name, 0) > 0 &&
                (category == null || category.equals("ALL", true) || (getCategory(it)?.equals(category, true) == true)) }
        // Zero-based last page: 40 items give 39 / 36 = 1, so pages 0 and 1. An empty list gives
        // -1 / 36 = 0, because integer division truncates toward zero.
        val maxPage = (allItems.size - 1) / ITEMS_PER_PAGE

        // The title carries the one-based page and the category, and the listener parses both back
        // out of this text. Its shape, e.g. 'Shop - Page 2 - ores' for index 1 of ores, must stay
        // in step with the navigation code.
        val inv = Bukkit.createInventory(
            null,
            SHOP_SIZE,
            "$SHOP_TITLE - Page ${page + 1}${if (category != null && !category.equals("ALL", true)) " - $category" else ""}"
        )

        // Add categories to inventory (dynamically generated)
        val categories = getAllCategories().toMutableList()
        categories.sort()
        // Categories are sorted, then ALL goes first; only as many as there are top-row slots are
        // shown.
        categories.add(0, "ALL")
        val maxCatSlots = CATEGORY_SLOTS.size
        val shownCategories = if (categories.size > maxCatSlots) categories.subList(0, maxCatSlots) else categories
        // Center the categories in the slots
        val catCount = shownCategories.size
        val slotCount = CATEGORY_SLOTS.size
        // Centers the buttons: ALL plus the six default categories give (9 - 7) / 2 = 1, so slots
        // 1 to 7 hold categories and slots 0 and 8 get filler.
        val firstCatSlot = (slotCount - catCount) / 2
        for (i in 0 until slotCount) {
            if (i >= firstCatSlot && i < firstCatSlot + catCount) {
                val cat = shownCategories[i - firstCatSlot]
                val mat = when {
                    // The icon lookup lowercases the name, and categories missing from
                    // CATEGORY_ICONS fall back to a book.
                    cat.equals("ALL", true) -> Material.NETHER_STAR
                    else -> CATEGORY_ICONS[cat.lowercase()] ?: Material.BOOK
                }
                val catItem = ItemStack(mat)
                val meta = catItem.itemMeta
                // This display name is what a click passes back as the category, e.g. 'Ores'.
                // Category matching ignores case, so the capital letter still matches 'ores'.
                meta?.setDisplayName(if (cat.equals("ALL", true)) "Show All" else cat.replaceFirstChar { it.uppercase() })
                catItem.itemMeta = meta
                inv.setItem(CATEGORY_SLOTS[i], catItem)
            } else {
                val glass = ItemStack(Material.GRAY_STAINED_GLASS_PANE)
                val meta = glass.itemMeta
                // The click handler returns early on gray panes, so the filler does nothing when
                // clicked.
                meta?.setDisplayName("")
                glass.itemMeta = meta
                inv.setItem(CATEGORY_SLOTS[i], glass)
            }
        }

        // Add items for the current page (excluding category slots)
        val start = page * ITEMS_PER_PAGE
        val end = minOf(start + ITEMS_PER_PAGE, allItems.size)
        for (i in start until end) {
            val slot = i - start
            val mat = allItems[i]
            // An item without a price is skipped but keeps its index, which leaves its slot empty.
            val price = getPrice(mat) ?: continue
            val stock = stockConfig.getInt(mat.name, 0)
            val item = ItemStack(mat)
            val meta = item.itemMeta
            meta?.setDisplayName("$${mat.name.replaceFirstChar { it.uppercaseChar() }} : $${String.format("%.2f", price)}")
            meta?.lore = listOf("In stock: $stock", "Category: ${getCategory(mat) ?: "-"}")
            item.itemMeta = meta
            // Offset by one row for category slots
            inv.setItem(slot + 9, item)
        }

        // Add navigation buttons in the bottom row
        if (page > 0) {
            val prev = ItemStack(Material.ARROW)
            val meta = prev.itemMeta
            meta?.setDisplayName("Previous Page")
            prev.itemMeta = meta
            // Previous arrows go in slots 45 and 48 of the bottom row, and the listener treats
            // both the same.
            inv.setItem(45, prev)
            inv.setItem(48, prev)
        }
        // Next arrows appear only while a later page exists; e.g. with maxPage 1 they show on page
        // 0 only.
        if (page < maxPage) {
            val next = ItemStack(Material.ARROW)
            val meta = next.itemMeta
            meta?.setDisplayName("Next Page")
            next.itemMeta = meta
            inv.setItem(53, next)
            inv.setItem(50, next)
        }

        player.openInventory(inv)
    }

    private fun openBuyMenu(player: Player, material: Material, maxAmount: Int) {
        // No menu opens for an unpriced material.
        val price = getPrice(material) ?: return
        // The listener recognizes this 27-slot menu by BUY_TITLE and maps its exact slot numbers
        // to actions, so moving any button means changing both places.
        val inv = Bukkit.createInventory(null, 27, BUY_TITLE)

        // Item info
        val item = ItemStack(material)
        val meta = item.itemMeta
        meta?.setDisplayName(material.toString())
        meta?.lore = listOf("Price: $${String.format("%.2f", price)}", "In stock: $maxAmount")
        item.itemMeta = meta
        inv.setItem(1, item)

        // Buttons left and right
        val minus = ItemStack(Material.RED_WOOL)
        minus.itemMeta = minus.itemMeta?.apply { setDisplayName("-1") }
        // Minus buttons sit left of the center in slots 9 to 12 (-1, -16, -32, -64 going inward)
        // and plus buttons mirror them in slots 17 to 14.
        inv.setItem(9, minus)
        val plus = ItemStack(Material.LIME_WOOL)
        plus.itemMeta = plus.itemMeta?.apply { setDisplayName("+1") }
        inv.setItem(17, plus)

        // Additional amount buttons
        val minus16 = ItemStack(Material.RED_WOOL)
        minus16.itemMeta = minus16.itemMeta?.apply { setDisplayName("-16") }
        inv.setItem(10, minus16)
        val plus16 = ItemStack(Material.LIME_WOOL)
        plus16.itemMeta = plus16.itemMeta?.apply { setDisplayName("+16") }
        inv.setItem(16, plus16)
        val minus32 = ItemStack(Material.RED_WOOL)
        minus32.itemMeta = minus32.itemMeta?.apply { setDisplayName("-32") }
        inv.setItem(11, minus32)
        val plus32 = ItemStack(Material.LIME_WOOL)
        plus32.itemMeta = plus32.itemMeta?.apply { setDisplayName("+32") }
        inv.setItem(15, plus32)
        val minus64 = ItemStack(Material.RED_WOOL)
        minus64.itemMeta = minus64.itemMeta?.apply { setDisplayName("-64") }
        inv.setItem(12, minus64)
        val plus64 = ItemStack(Material.LIME_WOOL)
        plus64.itemMeta = plus64.itemMeta?.apply { setDisplayName("+64") }
        inv.setItem(14, plus64)

        // Back and buy buttons
        val back = ItemStack(Material.BARRIER)
        back.itemMeta = back.itemMeta?.apply { setDisplayName("Back") }
        inv.setItem(0, back)
        val buy = ItemStack(Material.EMERALD_BLOCK)
        buy.itemMeta = buy.itemMeta?.apply { setDisplayName("Buy") }
        inv.setItem(8, buy)

        // Amount button (represented by the item itself, amount set by user)
        val amountItem = ItemStack(material)
        // The stack size of this slot-13 item is the selected quantity. The listener reads it back
        // and rewrites it on every button click, starting from 1.
        amountItem.amount = 1
        val amountMeta = amountItem.itemMeta
        amountMeta?.setDisplayName("1 x ${material.name.replaceFirstChar { it.uppercaseChar() }} : $${String.format("%.2f", price)}")
        amountItem.itemMeta = amountMeta
        inv.setItem(13, amountItem)

        player.openInventory(inv)
    }

    private fun openSellUI(player: Player) {
        // The menu opens empty. Players place items into it, and the listener refreshes the
        // button's total after each click.
        val inv = Bukkit.createInventory(null, SELL_UI_SIZE, SELL_UI_TITLE)
        var total = 0.0
        // Sum the items in the sell menu, except the sell button slot
        for (i in 0 until SELL_UI_SIZE) {
            if (i == SELL_BUTTON_SLOT) continue
            val item = inv.getItem(i) ?: continue
            if (item.type == Material.AIR) continue
            val price = getPrice(item.type) ?: continue
            total += price * item.amount
        }
        // The button takes the last slot, so items fill slots 0 to 25.
        val sellButton = ItemStack(SELL_BUTTON_MATERIAL)
        val meta = sellButton.itemMeta
        meta?.setDisplayName("§aSell for $${String.format("%.2f", total)}")
        meta?.lore = listOf("§7Click to sell all items in this menu.")
        sellButton.itemMeta = meta
        inv.setItem(SELL_BUTTON_SLOT, sellButton)
        player.openInventory(inv)
    }

    // Commands
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {

        // Locale.ROOT keeps the lowercasing independent of the server's locale. Every path returns
        // true, so Bukkit never prints the command's usage text.
        when (command.name.lowercase(Locale.ROOT)) {

            "pay" -> {
                if (args.size < 2) {
                    sender.sendMessage("Usage: /pay <player|@p> <amount>")
                    return true
                }
                val targetName = args[0]
                val amount = args[1].toDoubleOrNull()
                // Rejects non-numbers, NaN, infinities, zero and negative values, so a payment can
                // never lower the target's balance.
                if (amount == null || !amount.isFinite() || amount <= 0.0) {
                    sender.sendMessage("§cInvalid amount.")
                    return true
                }

                // Find target player
                val target = if (targetName == "@p") {
                    // @p resolves to the online player nearest the sender's own location or
                    // command block. Console and other senders have no location, so the target
                    // becomes null.
                    val senderLocation = when (sender) {
                        is Player -> sender.location
                        is BlockCommandSender -> sender.block.location
                        else -> null
                    }
                    // Only players in the sender's world are compared, since Bukkit's
                    // Location.distance throws for locations in different worlds.
                    senderLocation?.let { loc ->
                        Bukkit.getOnlinePlayers().filter { it.world == loc.world }.minByOrNull { it.location.distance(loc) }
                    }
                } else {
                    Bukkit.getPlayerExact(targetName)
                }
                if (target == null) {
                    sender.sendMessage("§cPlayer not found.")
                    return true
                }

                // If sender is a player, check balance and deduct
                if (sender is Player) {
                    // Only player senders pay from their own balance. Console and command block
                    // senders skip this block, so the target is credited without any debit.
                    val senderBalance = getBalance(sender)
                    if (senderBalance < amount) {
                        sender.sendMessage("§cYou do not have enough money.")
                        return true
                    }
                    // The debit is saved before the credit. Paying yourself nets to zero: with 50
                    // and a payment of 20, 30 is saved, then the credit reads 30 back and saves
                    // 50.
                    setBalance(sender, senderBalance - amount)
                    sender.sendMessage("§cYou paid $${String.format("%.2f", amount)} to ${target.name}.")
                }

                // Add to target's balance
                setBalance(target, getBalance(target) + amount)
                // The receipt without a sender name goes only to a sender whose name is exactly
                // '@'. Any other different sender is named in the message, and paying yourself
                // sends no receipt.
                if (sender.name != target.name && sender.name == "@") {
                    target.sendMessage("§aYou received $${String.format("%.2f", amount)}")
                } else if (target.name != sender.name) {
                    target.sendMessage("§aYou received $${String.format("%.2f", amount)} from ${sender.name}.")
                }
                return true
            }

            "sell" -> {
                if (sender !is Player) {
                    sender.sendMessage("This command can only be used by players.")
                    return true
                }

                // No args: open sell menu
                if (args.isEmpty()) {
                    // With no arguments the sale happens through the menu instead of from the held
                    // stack.
                    openSellUI(sender)
                    return true
                }

                val item = sender.inventory.itemInMainHand
                if (item.type == Material.AIR) {
                    sender.sendMessage("You must hold an item in your hand to sell.")
                    return true
                }

                // If the argument is not a number, use the amount in hand
                val amount = args.getOrNull(0)?.toIntOrNull() ?: item.amount

                val price = getPrice(item.type)
                if (price == null) {
                    sender.sendMessage("This item cannot be sold.")
                    return true
                }
                // The amount must lie between 1 and the held stack size. A non-numeric argument
                // falls back to the whole stack, so holding 10, '/sell 4' sells 4 and '/sell x'
                // sells 10.
                if (amount <= 0 || amount > item.amount) {
                    sender.sendMessage("Invalid amount.")
                    return true
                }

                // Remove items and add money
                val type = item.type
                // The held stack is changed in place, and a stack that reaches zero is cleared
                // from the hand. The material was captured beforehand so it can still be named
                // after the clear. The sold items then join shop stock so other players can buy
                // them.
                item.amount = item.amount - amount
                if (item.amount <= 0) {
                    sender.inventory.setItemInMainHand(null)
                }
                setBalance(sender, getBalance(sender) + price * amount)
                addStock(type, amount)
                sender.sendMessage("Sold $amount x ${type.name.replaceFirstChar { it.uppercaseChar() }} for $${"%.2f".format(price * amount)}.")
                return true
            }

            "shop" -> {
                if (sender !is Player) {
                    sender.sendMessage("This command can only be used by players.")
                    return true
                }
                // Always opens the first page with no category filter.
                openShop(sender, 0)
                return true
            }

            "money" -> {
                if (sender !is Player) {
                    sender.sendMessage("This command can only be used by players.")
                    return true
                }
                val balance = getBalance(sender)
                sender.sendMessage("Your balance: $${String.format("%.2f", balance)}")
                return true
            }

            "worth" -> {
                if (sender !is Player) {
                    sender.sendMessage("This command can only be used by players.")
                    return true
                }
                if (args.isEmpty()) {
                    sender.sendMessage("Usage: /worth <hand|inventory>")
                    return true
                }
                when (args[0].lowercase()) {
                    "hand" -> {
                        val item = sender.inventory.itemInMainHand
                        // An empty hand and an unpriced item both get the same reply.
                        val price = getPrice(item.type)
                        if (item.type == Material.AIR || price == null) {
                            sender.sendMessage("No sellable item in hand.")
                        } else {
                            val total = price * item.amount
                            sender.sendMessage("Worth: $${String.format("%.2f", total)} for ${item.amount} x ${item.type.name.replaceFirstChar { it.uppercaseChar() }}")
                        }
                        return true
                    }
                    "inventory" -> {
                        var total = 0.0
                        // Each non-empty stack adds price times count, and unpriced items add
                        // nothing; e.g. 3 diamonds at 100.0 add 300.00.
                        for (item in sender.inventory.contents) {
                            if (item == null || item.type == Material.AIR) continue
                            val price = getPrice(item.type) ?: continue
                            total += price * item.amount
                        }
                        sender.sendMessage("Total worth of inventory: $${String.format("%.2f", total)}")
                        return true
                    }
                    else -> {
                        sender.sendMessage("Usage: /worth <hand|inventory>")
                        return true
                    }
                }
            }
        }

        return true
    }

    // Inventory events
    inner class ShopListener : Listener {
        @EventHandler
        fun onInventoryClick(e: InventoryClickEvent) {
            val player = e.whoClicked as? Player ?: return
            val inv = e.inventory
            val title = e.view.title

            when {
                // Shop titles carry page and category suffixes, hence the prefix test. The buy and
                // sell menus have fixed titles and are matched exactly.
                title.startsWith(SHOP_TITLE) -> {
                    // Shop UI
                    e.isCancelled = true
                    // Every shop click is cancelled, so nothing can be taken out of the menu.
                    // rawSlot numbers the top inventory from 0, so it lines up with the slot
                    // layout in openShop.
                    val slot = e.rawSlot

                    // Handle category selection
                    if (slot in CATEGORY_SLOTS) {
                        val item = inv.getItem(slot) ?: return
                        if (item.type == Material.GRAY_STAINED_GLASS_PANE) return
                        // The button's display name becomes the category filter, and 'Show All'
                        // maps to ALL.
                        val catName = item.itemMeta?.displayName ?: return
                        if (catName == "Show All") {
                            openShop(player, 0, "ALL")
                        } else openShop(player, 0, catName)
                        return
                    }

                    // Ignore clicks on empty slots for buying
                    if (slot >= 9 && slot < 9 + ITEMS_PER_PAGE && slot !in listOf(45, 48, 50, 53)) {
                        // Slots 9 to 44 hold the item icons; empty slots and filler are ignored.
                        val item = inv.getItem(slot) ?: return
                        if (item.type == Material.AIR || item.type == Material.GRAY_STAINED_GLASS_PANE) return
                        val mat = item.type
                        val stockFile = File(dataFolder, "item_stock.yml")
                        val stockConfig = if (stockFile.exists()) YamlConfiguration.loadConfiguration(stockFile) else YamlConfiguration()
                        // Stock is re-read from disk rather than from the icon's lore, so a count
                        // that changed after the page opened is the one used.
                        val stock = stockConfig.getInt(mat.name, 0)
                        if (stock <= 0) return
                        openBuyMenu(player, mat, stock)
                        return
                    }
                    // Handle navigation
                    when (slot) {
                        45, 48 -> { // Previous
                            // Takes the one-based page from the title and subtracts 2 to get the
                            // previous zero-based index: 'Shop - Page 3 - ores' gives 1, which is
                            // shown as page 2. The result is floored at 0, and an unparsable title
                            // also gives 0.
                            val page = title.substringAfter("Page ").substringBefore(" ").toIntOrNull()?.minus(2)?.coerceAtLeast(0) ?: 0
                            // The text after ' - ' is the category. Without a suffix the default
                            // ALL is used, which becomes null, i.e. no filter.
                            val cat = title.substringAfter("Page ").substringAfter(" - ", "ALL")
                            openShop(player, page, if (cat == "Show All" || cat == "ALL") null else cat)
                        }
                        50, 53 -> { // Next
                            // The one-based page number already equals the next zero-based index:
                            // 'Page 2' opens index 2, which is shown as page 3.
                            val page = title.substringAfter("Page ").substringBefore(" ").toIntOrNull() ?: 1
                            val cat = title.substringAfter("Page ").substringAfter(" - ", "ALL")
                            openShop(player, page, if (cat == "Show All" || cat == "ALL") null else cat)
                        }
                    }
                }
                title == BUY_TITLE -> {
                    e.isCancelled = true
                    val clicked = e.rawSlot
                    // The selected quantity is the stack size of slot 13. Returning here leaves
                    // the click cancelled with nothing changed.
                    val item = inv.getItem(13) ?: return // The amount item is in the center
                    val mat = item.type
                    var amount = item.amount
                    val stockFile = File(dataFolder, "item_stock.yml")
                    val stockConfig = if (stockFile.exists()) YamlConfiguration.loadConfiguration(stockFile) else YamlConfiguration()
                    // Upper bound for the plus buttons, re-read from disk on every click.
                    val maxAmount = stockConfig.getInt(mat.name, 0)

                    when (clicked) {
                        9 -> { // -1 button
                            if (amount > 1) amount -= 1
                        }
                        17 -> { // +1 button
                            if (amount < maxAmount) amount += 1
                        }
                        10 -> { // -16 button
                            // Minus steps never go below 1: 20 with -16 gives 4, and 10 with -16
                            // gives 1.
                            amount = if (amount > 16) amount - 16 else 1
                        }
                        16 -> { // +16 button
                            // Plus steps clamp to stock: 10 with +16 and a stock of 20 gives 20
                            // rather than 26.
                            amount = if (amount + 16 <= maxAmount) amount + 16 else maxAmount
                        }
                        11 -> { // -32 button
                            amount = if (amount > 32) amount - 32 else 1
                        }
                        15 -> { // +32 button
                            amount = if (amount + 32 <= maxAmount) amount + 32 else maxAmount
                        }
                        12 -> { // -64 button
                            amount = if (amount > 64) amount - 64 else 1
                        }
                        14 -> { // +64 button
                            amount = if (amount + 64 <= maxAmount) amount + 64 else maxAmount
                        }
                        0 -> { // Back
                            openShop(player, 0)
                            return
                        }
                        8 -> { // Buy
                            // Stock may have fallen since the amount was chosen, so it is checked
                            // again before charging.
                            if (amount > maxAmount) {
                                player.sendMessage("Not enough stock!")
                                return
                            }
                            val price = getPrice(mat) ?: return
                            val total = price * amount
                            val balance = getBalance(player)
                            if (balance < total) {
                                player.sendMessage("Not enough money!")
                                return
                            }
                            // Balance and stock are saved before the items are handed over.
                            // addItem returns whatever did not fit, and that is dropped at the
                            // player's location instead of being lost.
                            setBalance(player, balance - total)
                            stockConfig.set(mat.name, maxAmount - amount)
                            stockConfig.save(stockFile)
                            val bought = ItemStack(mat)
                            bought.amount = amount
                            player.inventory.addItem(bought).values.forEach { player.world.dropItem(player.location, it) }
                            player.sendMessage("You bought $amount x ${mat.name.replaceFirstChar { it.uppercaseChar() }} for $${"%.2f".format(total)}.")
                            // Reopens the first shop page, which rebuilds the listing from the new
                            // stock counts.
                            openShop(player, 0)
                            return
                        }
                        else -> {}
                    }
                    // Update the amount item display and amount
                    val price = getPrice(mat) ?: return
                    // Rebuilds slot 13 with the new stack size and total price, e.g. 5 items at
                    // 2.0 each show 10.00. Clicks on any other slot also reach this point and
                    // redraw the same amount.
                    val amountItem = ItemStack(mat)
                    amountItem.amount = amount
                    val amountMeta = amountItem.itemMeta
                    amountMeta?.setDisplayName("$amount x ${mat.name.replaceFirstChar { it.uppercaseChar() }} : $${String.format("%.2f", price * amount)}")
                    amountItem.itemMeta = amountMeta
                    inv.setItem(13, amountItem)
                }
                title == SELL_UI_TITLE -> {
                    // Only clicks on the sell button are cancelled
                    if (e.rawSlot == SELL_BUTTON_SLOT) {
                        // Only the button click is cancelled; the item slots stay usable so
                        // players can put items in and take them out.
                        e.isCancelled = true
                        // Sell all items in the sell UI except the button
                        var total = 0.0
                        val toRemove = mutableListOf<Int>()
                        for (i in 0 until SELL_UI_SIZE) {
                            if (i == SELL_BUTTON_SLOT) continue
                            val item = inv.getItem(i) ?: continue
                            // Unpriced items stay in the menu and are handed back on close. Priced
                            // items are added to shop stock here and cleared from the menu below.
                            val price = getPrice(item.type) ?: continue
                            total += price * item.amount
                            addStock(item.type, item.amount)
                            toRemove.add(i)
                        }
                        if (total == 0.0) {
                            player.sendMessage("No sellable items in the menu.")
                            return
                        }
                        // Remove items from inventory
                        for (i in toRemove) {
                            // Clearing the sold slots keeps the close handler from giving the sold
                            // items back.
                            inv.setItem(i, null)
                        }
                        setBalance(player, getBalance(player) + total)
                        player.sendMessage("Sold all items for $${"%.2f".format(total)}.")
                        // Update button display
                        val sellButton = ItemStack(SELL_BUTTON_MATERIAL)
                        val meta = sellButton.itemMeta
                        meta?.setDisplayName("§aSell for $0.00")
                        meta?.lore = listOf("§7Click to sell all items in this menu.")
                        sellButton.itemMeta = meta
                        inv.setItem(SELL_BUTTON_SLOT, sellButton)
                        return
                    } else {
                        // Allow other clicks and refresh the sell button on the next tick
                        e.isCancelled = false
                        // The click has not yet moved any items while this handler runs, so the
                        // total is recomputed one tick later, after the inventory reflects the
                        // change.
                        Bukkit.getScheduler().runTaskLater(this@Shoppy, Runnable {
                            // Update the button display with the current total
                            var total = 0.0
                            for (i in 0 until SELL_UI_SIZE) {
                                if (i == SELL_BUTTON_SLOT) continue
                                val item = inv.getItem(i) ?: continue
                                val price = getPrice(item.type) ?: continue
                                total += price * item.amount
                            }
                            val sellButton = ItemStack(SELL_BUTTON_MATERIAL)
                            val meta = sellButton.itemMeta
                            meta?.setDisplayName("§aSell for $${String.format("%.2f", total)}")
                            meta?.lore = listOf("§7Click to sell all items in this menu.")
                            sellButton.itemMeta = meta
                            inv.setItem(SELL_BUTTON_SLOT, sellButton)
                        }, 1L)
                    }
                }
            }
        }

        // Give back what is left in the sell menu when it closes
        @EventHandler
        fun onInventoryClose(e: InventoryCloseEvent) {
            // Everything left in the menu when it closes, including unpriced items, goes back to
            // the player, and anything that doesn't fit is dropped at the player's location.
            if (e.view.title != SELL_UI_TITLE) return
            val player = e.player as? Player ?: return
            for (i in 0 until SELL_UI_SIZE) {
                if (i == SELL_BUTTON_SLOT) continue
                val item = e.inventory.getItem(i) ?: continue
                player.inventory.addItem(item).values.forEach { player.world.dropItem(player.location, it) }
            }
        }
    }

    /**
     * The titles double as menu identifiers in the listener, so each must stay distinct, and
     * because SHOP_TITLE is matched by prefix, no other menu title may start with it.
     */
    companion object {
        private const val SHOP_SIZE = 54 // 6 rows
        private const val ITEMS_PER_PAGE = 36 // slots 9-44, the bottom row is for the page arrows
        private const val SHOP_TITLE = "Shop"
        private const val BUY_TITLE = "Buy Item"
        private const val SELL_UI_TITLE = "Sell Items"
        private const val SELL_UI_SIZE = 27 // 3 rows
        private const val SELL_BUTTON_SLOT = 26
        private val SELL_BUTTON_MATERIAL = Material.EMERALD_BLOCK

        /**
         * The listener checks raw slot numbers against this list to detect category clicks.
         */
        private val CATEGORY_SLOTS = listOf(0,1,2,3,4,5,6,7,8) // All top row
        /**
         * The keys are lowercase because openShop lowercases the category name before looking up
         * its icon.
         */
        private val CATEGORY_ICONS = mapOf(
            "ores" to Material.DIAMOND_ORE,
            "farming" to Material.WHEAT,
            "farm products" to Material.HAY_BLOCK,
            "building" to Material.BRICKS,
            "mobdrops" to Material.BONE,
            "tools" to Material.IRON_PICKAXE,
            "special" to Material.ENCHANTED_BOOK,
            "misc" to Material.TERRACOTTA
        )
    }

    /**
     * The price file is written before the listener is registered.
     */
    override fun onEnable() {
        ensurePriceFile()
        server.pluginManager.registerEvents(ShopListener(), this)
    }

    /**
     * Looks up a language code by UUID string in a nested file, falling back to 'en' when the file
     * or the entry is missing.
     */
    fun getPlayerLanguage(uid: String): String {
        val file = File(dataFolder, "languagethings/player_languages.yml")
        if (!file.exists()) {
            return "en"
        }
        val config = YamlConfiguration.loadConfiguration(file)
        return config.getString(uid) ?: "en"
    }
}
