/*
 * Prices item stacks from the plugin's price table and pays players for them. The price checks
 * refuse renamed, enchanted, damaged or foreign-tagged items as configured, and value filled
 * containers by what they hold, down to a fixed depth. A sale caps the number of stacks, opens
 * containers on clones, may offer stacks to orders first, then prices each stack at the multiplier
 * reached so far in its category plus the permission bonus. It pays once through the economy hook
 * and only then books every stack into SellData. Unsold stacks, container shells and over-cap
 * stacks go into a given inventory first, then to the player, then onto the ground. applySettings
 * fills the fields that the pricing, multiplier, progress and placeholder methods read.
 */
package net.beltaza.sell;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.beltaza.sell.lib.economy.EconomyHook;
import net.beltaza.sell.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Container;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Prices the items a player sells, applies the multipliers, pays the player and books the sale.
 */
public final class SellService
{
	/**
	 * Locale.ROOT symbols give a dot as the decimal separator whatever the server locale. The two
	 * format factories build a new DecimalFormat on every call, so callers never share one
	 * formatter.
	 */
	private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.ROOT);

	/** How many container levels deep the contents are priced. */
	private static final int MAX_TIEFE = 3;

	/**
	 * A permission nobody is given on purpose. A player who has it holds a wildcard, so
	 * {@link #permissionBonus(Player)} grants no bonus.
	 */
	static final String WILDCARD_PROBE = "sksell.wildcard-probe";

	/** Multiplier format, always with a dot as decimal separator. */
	private static DecimalFormat multiplierFormat()
	{
		// Trailing zeros are dropped: 1.1 prints as "1.1", 1.25 as "1.25" and 2.0 as "2".
		return new DecimalFormat("0.##", SYMBOLS);
	}

	/** See {@link #multiplierFormat()}. */
	private static DecimalFormat percentFormat()
	{
		// 50.0 prints as "50" and 33.333 as "33.3".
		return new DecimalFormat("0.#", SYMBOLS);
	}

	private final SellPlugin plugin;
	/**
	 * Only its namespace is used, by hasForeignData, to recognise this plugin's own persistent
	 * data keys.
	 */
	private final NamespacedKey worthKey;

	private boolean allowRenamed, allowEnchanted;

	private boolean refusePluginItems;

	/**
	 * Holds lowercase namespaces only; namespaces() lowercases and strips every configured entry
	 * before it lands here.
	 */
	private Set<String> ignoredNamespaces = Set.of("antidupepro");

	private boolean refuseDamaged, scaleDamaged, roundDown;

	/** How many stacks one sale takes at most; the surplus is returned. */
	private int maxStacks;

	private EnchantBonus enchantBonus = EnchantBonus.OFF;

	/** See {@code selling.filled-containers}. */
	public enum ContainerMode { REFUSE, CONTENTS, ALL }

	/**
	 * REFUSE prices filled containers at 0 and leaves them closed; CONTENTS values them by their
	 * contents alone; ALL adds their own price to the contents.
	 */
	private ContainerMode containerMode = ContainerMode.CONTENTS;

	/** Whether stacks are offered to orders before the category sale. Off by default. */
	private boolean ordersEnabled;

	/** Whether orders only take stacks they pay more for than the category rate. */
	private boolean ordersOnlyBetter = true;

	/**
	 * One bridge lives as long as the service and is reset on every reload of the settings.
	 */
	private final OrdersBridge orders;

	/** Multipliers: the base plus one step for every threshold reached. */
	private boolean multipliersEnabled;
	private double multiplierBase, multiplierStep;
	/**
	 * Read in configuration order and never sorted. multiplierFor and levelOf stop at the first
	 * threshold not reached, so a lower threshold listed after a higher one only counts once the
	 * higher one is passed.
	 */
	private double[] thresholds = new double[0];

	/** Whether {@code multiplier-up} is sent when a multiplier rises. */
	private boolean announceUpgrade;

	/** {@code progress-bar.*}: length, symbols and colours of the bar. */
	private int barLength;
	private String barFilled, barEmpty, barFilledColour, barEmptyColour;

	public SellService(SellPlugin plugin, NamespacedKey worthKey)
	{
		this.plugin = plugin;
		this.worthKey = worthKey;
		this.orders = new OrdersBridge(plugin.getLogger());
	}

	/** Reads the settings from the configuration. */
	public void applySettings(YamlConfiguration yaml)
	{
		allowRenamed = yaml.getBoolean("selling.allow-renamed", false);
		allowEnchanted = yaml.getBoolean("selling.allow-enchanted", true);

		refusePluginItems = yaml.getBoolean("selling.refuse-plugin-items", true);
		ignoredNamespaces = namespaces(yaml, "selling.ignore-data-from");

		refuseDamaged = yaml.getBoolean("selling.refuse-damaged", false);
		scaleDamaged = yaml.getBoolean("selling.scale-damaged-price", true);
		roundDown = yaml.getBoolean("selling.round-payout-down", true);

		// Stores the decimal count that formatPrice reads back through EconomyHook.nachkomma().
		EconomyHook.nachkomma(yaml.getInt("selling.money-decimals", 0));
		// A value of zero or below still lets one stack through, so kappen always keeps at least
		// one.
		maxStacks = Math.max(1, yaml.getInt("selling.max-stacks-per-sale", 108));

		enchantBonus = EnchantBonus.read(yaml, plugin.getLogger());

		// Trimming and lowercasing let entries such as " ALL " match the cases below.
		String mode = yaml.getString("selling.filled-containers", "contents").trim().toLowerCase(Locale.ROOT);

		containerMode = switch (mode)
		{
			case "refuse" -> ContainerMode.REFUSE;
			case "contents" -> ContainerMode.CONTENTS;
			case "all" -> ContainerMode.ALL;
			default ->
			{
				plugin.getLogger().warning("selling.filled-containers: '"
					+ mode + "' kenne ich nicht. "
					+ "Erlaubt sind refuse, contents und all. Ich nehme contents.");
				yield ContainerMode.CONTENTS;
			}
		};

		ordersEnabled = yaml.getBoolean("sell-to-orders.enabled", false);
		ordersOnlyBetter = yaml.getBoolean("sell-to-orders.only-when-better", true);
		orders.reset();

		multipliersEnabled = yaml.getBoolean("multipliers.enabled", true);
		multiplierBase = yaml.getDouble("multipliers.base", 1.0);
		multiplierStep = yaml.getDouble("multipliers.step", 0.1);
		announceUpgrade = yaml.getBoolean("multipliers.announce-upgrade", true);

		// The values are copied into a primitive array so the multiplier loops read no boxed
		// values.
		List<Double> raw = yaml.getDoubleList("multipliers.thresholds");
		thresholds = new double[raw.size()];
		for (int i = 0; i < raw.size(); i++)
		{
			thresholds[i] = raw.get(i);
		}

		// At least one segment, so progressBar always draws something.
		barLength = Math.max(1, yaml.getInt("progress-bar.length", 10));
		barFilled = yaml.getString("progress-bar.filled-symbol", "■");
		barEmpty = yaml.getString("progress-bar.empty-symbol", "■");
		barFilledColour = yaml.getString("progress-bar.filled-color", "&#71F521");
		barEmptyColour = yaml.getString("progress-bar.empty-color", "&8");
	}

	// What an item is worth

	/** What one item of the stack is worth, or {@code 0} if it cannot be sold. */
	public double unitPrice(final ItemStack it)
	{
		// Null and air are worth nothing, whatever the tables say.
		if (it == null || it.getType().isAir())
		{
			return 0;
		}

		// A stack without meta can be neither renamed, enchanted, damaged nor filled, so only the
		// table price matters.
		if (!it.hasItemMeta())
		{
			return preisOhneMeta(it.getType());
		}

		return unitPrice(it.getType(), it.getItemMeta());
	}

	/** The price of an item without meta; potions are priced from the potion table. */
	private double preisOhneMeta(final Material m)
	{
		// Potions without meta go to the potion table with a null meta.
		return PriceTable.isPotion(m) ? plugin.prices().potionPrice(m, null) : plugin.prices().price(m);
	}

	/** {@link #unitPrice(ItemStack)} for callers that already hold the meta. */
	public double unitPrice(final Material type, final ItemMeta meta)
	{
		return unitPrice(type, meta, 0);
	}

	/** {@link #unitPrice(Material,ItemMeta)} with the depth of the container the item sits in. */
	private double unitPrice(final Material type, final ItemMeta meta, final int tiefe)
	{
		// The table price may be 0 or below; that means the material has no price of its own.
		double preis = plugin.prices().price(type);

		// Potions are priced by their effect.
		if (preis > 0 && PriceTable.isPotion(type))
		{
			// The potion table is only consulted when the material itself has a positive price.
			preis = plugin.prices().potionPrice(type, meta instanceof PotionMeta potionMeta ? potionMeta : null);
		}

		// Any item with a block state counts here, but only a Container or a bundle with items is
		// valued by contents; anything else without its own price ends at the second price check
		// below.
		boolean box = meta instanceof BlockStateMeta || meta instanceof BundleMeta;

		// Containers may be worth their contents even without a price of their own.
		if (preis <= 0 && !box)
		{
			return 0;
		}

		// Reached only through the public two-argument overload, when a caller passes null meta.
		if (meta == null)
		{
			return preis;
		}

		// These checks run before the contents are valued, so a renamed or foreign-tagged
		// container is worth 0 even when full.
		if (!allowRenamed && meta.hasDisplayName())
		{
			return 0;
		}

		if (!allowEnchanted && isEnchanted(meta))
		{
			return 0;
		}

		if (refusePluginItems && hasForeignData(meta))
		{
			return 0;
		}

		// inhaltswert gives -1 for empty containers too, so an empty shulker box or bundle is
		// priced like an ordinary item.
		double inhalt = inhaltswert(meta, tiefe);

		if (inhalt >= 0)
		{
			if (containerMode == ContainerMode.REFUSE)
			{
				return 0;
			}

			if (containerMode == ContainerMode.ALL)
			{
				// Example: own price 10 plus 64 items at 0.5 each gives 10 + 32 = 42. A container
				// without a price contributes 0 rather than a negative amount.
				return Math.max(preis, 0) + inhalt;
			}

			// CONTENTS: the container's own price is ignored.
			return inhalt;
		}

		if (preis <= 0)
		{
			return 0;
		}

		// The enchant bonus is added before damage scaling, so scaling reduces the bonus as well.
		double price = preis + enchantBonus.of(meta, preis, plugin.prices().factor());

		if (meta instanceof Damageable damageable && damageable.hasDamage())
		{
			if (refuseDamaged)
			{
				return 0;
			}

			short max = type.getMaxDurability();

			if (scaleDamaged && max > 0)
			{
				// Example: max durability 250 and damage 50 give price * 200 / 250, that is 80
				// percent. Damage above the maximum clamps the price to 0, never below.
				price = price * Math.max(0, max - damageable.getDamage()) / max;
			}
		}

		return price;
	}

	/**
	 * What the contents of a container are worth, or {@code -1} when it is no filled container.
	 * Below {@link #MAX_TIEFE} levels the contents count as {@code 0}.
	 */
	private double inhaltswert(final ItemMeta meta, final int tiefe)
	{
		// The top-level item is valued at depth 0 and every nested level adds one. For a shulker
		// box at depth 0 holding bundles at depths 1, 2 and 3, the contents of the bundle at depth
		// 3 count as 0.
		List<ItemStack> inhalt = inhalt(meta);

		if (inhalt == null)
		{
			return -1;
		}

		if (tiefe >= MAX_TIEFE)
		{
			return 0;
		}

		double summe = 0;

		for (ItemStack it : inhalt)
		{
			// Nested items with meta go through the full rule set again, including the rename,
			// enchant and foreign-data checks and their own contents.
			double price = it.hasItemMeta() ? unitPrice(it.getType(), it.getItemMeta(), tiefe + 1)
				: preisOhneMeta(it.getType());

			// Unsellable contents are skipped so they never lower the sum.
			if (price > 0)
			{
				summe += price * it.getAmount();
			}
		}

		return summe;
	}

	/** The non-empty contents one level deep, or {@code null} when there are none. */
	private static List<ItemStack> inhalt(final ItemMeta meta)
	{
		// A null result covers both a non-container and an empty container, and callers treat both
		// alike.
		List<ItemStack> inhalt = new ArrayList<>();

		// hasBlockState is checked first so no block state is created for items that carry none.
		if (meta instanceof BlockStateMeta blockStateMeta && blockStateMeta.hasBlockState()
			&& blockStateMeta.getBlockState() instanceof Container container)
		{
			for (ItemStack it : container.getInventory().getContents())
			{
				// Empty slots of the container inventory come back as null or air and are left
				// out.
				if (it != null && !it.getType().isAir())
				{
					inhalt.add(it);
				}
			}
		}
		else if (meta instanceof BundleMeta bundleMeta && bundleMeta.hasItems())
		{
			inhalt.addAll(bundleMeta.getItems());
		}
		else
		{
			return null;
		}

		return inhalt.isEmpty() ? null : inhalt;
	}

	/** Enchanted items and enchanted books. */
	private static boolean isEnchanted(final ItemMeta meta)
	{
		// Enchanted books keep their enchantments as stored enchants, not as regular enchants, so
		// both are checked.
		if (meta.hasEnchants())
		{
			return true;
		}

		return meta instanceof EnchantmentStorageMeta esm && esm.hasStoredEnchants();
	}

	/** Whether the item carries data of another plugin. */
	private boolean hasForeignData(final ItemMeta meta)
	{
		// Any single key outside this plugin's namespace and the ignored set makes the item
		// foreign.
		PersistentDataContainer pdc = meta.getPersistentDataContainer();

		if (pdc.isEmpty())
		{
			return false;
		}

		for (NamespacedKey key : pdc.getKeys())
		{
			// This plugin's own namespace.
			if (key.getNamespace().equals(worthKey.getNamespace()))
			{
				continue;
			}

			// Namespaces the configuration ignores.
			if (ignoredNamespaces.contains(key.getNamespace().toLowerCase(Locale.ROOT)))
			{
				continue;
			}

			return true;
		}

		return false;
	}

	/**
	 * Reads the ignored namespaces, {@code antidupepro} when the path is absent. A full key is cut
	 * down to its namespace.
	 */
	private static Set<String> namespaces(final YamlConfiguration yaml, final String path)
	{
		// An absent path gives the built-in default, while a present but empty list ignores no
		// namespace at all.
		List<String> liste = yaml.contains(path) ? yaml.getStringList(path) : List.of("antidupepro");

		Set<String> ergebnis = new HashSet<>();

		for (String eintrag : liste)
		{
			if (eintrag == null)
			{
				continue;
			}

			String namespace = eintrag.trim().toLowerCase(Locale.ROOT);

			// A full key is reduced to its namespace: "Foo:bar" becomes "foo".
			int stelle = namespace.indexOf(':');

			if (stelle >= 0)
			{
				namespace = namespace.substring(0, stelle).trim();
			}

			// Blank entries and entries such as ":bar" are dropped.
			if (!namespace.isEmpty())
			{
				ergebnis.add(namespace);
			}
		}

		return ergebnis;
	}

	// Multipliers

	public boolean multipliersEnabled()
	{
		return multipliersEnabled;
	}

	/** The player's multiplier in the category. */
	public double multiplier(final SellData data, final String categoryId)
	{
		// data.value(categoryId) is the accumulated sale value of the category that decides the
		// level.
		return multiplierFor(data.value(categoryId));
	}

	/**
	 * The multiplier for a category value: the base plus one step per threshold reached, or
	 * {@code 1} when multipliers are off.
	 */
	public double multiplierFor(final double value)
	{
		if (!multipliersEnabled)
		{
			return 1;
		}

		// Example: base 1.0, step 0.1, thresholds 100, 500 and 2000, value 600: two thresholds are
		// reached, so the multiplier is 1.2.
		double multiplikator = multiplierBase;

		for (double schwelle : thresholds)
		{
			if (value < schwelle)
			{
				break;
			}

			multiplikator += multiplierStep;
		}

		return multiplikator;
	}

	/**
	 * The bonus from the highest {@code sksell.multiplier.<n>} permission, as a fraction. Only
	 * permissions that are set explicitly count, and a player who holds {@link #WILDCARD_PROBE}
	 * gets none.
	 */
	public double permissionBonus(final Player player)
	{
		if (!multipliersEnabled || player == null)
		{
			return 0;
		}

		// Wildcard holders pass this check as well, so they fall out here before the loop sees
		// their inherited multiplier permissions.
		if (player.hasPermission(WILDCARD_PROBE))
		{
			return 0;
		}

		// Read from the live configuration on every call. With the default ceiling this can cost
		// up to 100 permission checks, and sell calls this method once per stack.
		int stufen = Math.max(0, plugin.yaml().getInt("multipliers.permission-ceiling", 100));

		// Counting down means the first match is the highest level; a player with
		// sksell.multiplier.10 and sksell.multiplier.25 gets 0.25.
		for (int i = stufen; i > 0; i--)
		{
			String permission = "sksell.multiplier." + i;

			// isPermissionSet leaves out permissions the player only has by default.
			if (player.isPermissionSet(permission) && player.hasPermission(permission))
			{
				return i / 100.0;
			}
		}

		return 0;
	}

	/** The full rate for a material: the category multiplier plus the permission bonus. */
	public double rateFor(final Player player, final Material material)
	{
		if (!multipliersEnabled || player == null)
		{
			return 1;
		}

		// Without a category, or when find gives null, the value counts as 0 and the rate is
		// multiplierFor(0) plus the bonus.
		SellCategory cat = material == null ? null : plugin.prices().categoryOf(material);
		SellData data = cat == null ? null : plugin.store().find(player.getUniqueId());

		return multiplierFor(data == null ? 0 : data.value(cat.id())) + permissionBonus(player);
	}

	/** The next multiplier, or the current one when the highest level is reached. */
	public double nextMultiplier(final SellData data, final String categoryId)
	{
		double multiplier = multiplier(data, categoryId);

		// Adds one step, which matches the next level because every reached threshold adds exactly
		// one step.
		return atCap(data, categoryId) ? multiplier : multiplier + multiplierStep;
	}

	/**
	 * The value of the next threshold, the last one at the cap, or {@code 0} without thresholds.
	 */
	public double target(final SellData data, final String categoryId)
	{
		if (thresholds.length == 0)
		{
			return 0;
		}

		double wert = data.value(categoryId);

		// Example: thresholds 100 and 500, value 120: the target is 500.
		for (double schwelle : thresholds)
		{
			if (wert < schwelle)
			{
				return schwelle;
			}
		}

		// At or above the last threshold the last one is returned, so target never exceeds it.
		return thresholds[thresholds.length - 1];
	}

	/** How many levels are configured. */
	public int levelCount()
	{
		return thresholds.length;
	}

	/** The threshold of a level, or {@code 0} when out of range. */
	public double thresholdAt(final int level)
	{
		return level >= 0 && level < thresholds.length ? thresholds[level] : 0;
	}

	/** The multiplier once the level is reached. */
	public double multiplierAtLevel(final int level)
	{
		// Levels count from zero like thresholdAt: level 0 is the first threshold and gives base +
		// step. Base 1.0, step 0.1 and level 2 give 1.3.
		return multiplierBase + multiplierStep * (level + 1);
	}

	/** How many thresholds the player has reached in the category. */
	public int levelOf(final SellData data, final String categoryId)
	{
		// The same loop as multiplierFor, so with multipliers on multiplierFor(value) equals base
		// + step * levelOf.
		double wert = data.value(categoryId);

		int n = 0;

		for (double schwelle : thresholds)
		{
			if (wert < schwelle)
			{
				break;
			}

			n++;
		}

		return n;
	}

	/** Whether the highest level of the category is reached; always true without thresholds. */
	public boolean atCap(final SellData data, final String categoryId)
	{
		// Only the last threshold is compared, which matches the other methods when the thresholds
		// ascend.
		return thresholds.length == 0 || data.value(categoryId) >= thresholds[thresholds.length - 1];
	}

	// Progress

	/** Progress towards the next threshold, from 0 to 100. */
	public double percent(final SellData data, final String categoryId)
	{
		if (atCap(data, categoryId))
		{
			return 100;
		}

		double ziel = target(data, categoryId);

		if (ziel <= 0)
		{
			return 0;
		}

		// Progress is measured from zero, not from the previous threshold: with thresholds 100 and
		// 500 and a value of 300 this gives 60, not 50.
		double prozent = data.value(categoryId) / ziel * 100;

		return Math.max(0, Math.min(100, prozent));
	}

	/** The progress bar for {@code %progress_bar%}; filled segments are rounded down. */
	public String progressBar(final double percent)
	{
		// Example: 67 percent with a length of 10 gives floor(6.7) = 6 filled and 4 empty
		// segments.
		int gefuellt = (int) Math.floor(percent / 100 * barLength);

		// The clamp keeps the repeat counts valid for percentages below 0 or above 100.
		gefuellt = Math.max(0, Math.min(barLength, gefuellt));

		// Each part is prefixed with its colour code, so the bar reads filled colour, filled
		// symbols, empty colour, empty symbols.
		StringBuilder bar = new StringBuilder(barFilledColour);

		bar.append(barFilled.repeat(gefuellt));
		bar.append(barEmptyColour);
		bar.append(barEmpty.repeat(barLength - gefuellt));

		return bar.toString();
	}

	/** A multiplier with at most two decimals. */
	public static String formatMultiplier(final double multiplier)
	{
		return multiplierFormat().format(multiplier);
	}

	/**
	 * Amounts between 0 and 1 are shown with two decimals when {@code money-decimals} is below two,
	 * so they do not show as zero.
	 */
	public static String formatPrice(final double amount)
	{
		// Example: 0.456 with money-decimals 0 prints as "0.45". Amounts of 1 or more, and of 0 or
		// less, go to EconomyHook.format.
		if (amount > 0 && amount < 1 && EconomyHook.nachkomma() < 2)
		{
			DecimalFormat format = new DecimalFormat("0.00", SYMBOLS);

			// Rounded down, so the shown amount is never more than the value.
			format.setRoundingMode(RoundingMode.DOWN);

			return format.format(amount);
		}

		return EconomyHook.format(amount);
	}

	/** A percentage with at most one decimal. */
	public static String formatPercent(final double percent)
	{
		return percentFormat().format(percent);
	}

	public int maxStacks()
	{
		return maxStacks;
	}

	// Selling

	/**
	 * How a sale turned out.
	 * 
	 * @param earned the money paid
	 * @param itemsSold how many items were sold
	 * @param itemsRejected how many items were returned unsold
	 * @param itemsOverCap how many items were returned for being over the stack cap
	 * @param noEconomy whether no economy was available
	 * @param refused why the payment was refused, or {@code null}
	 */
	public record Result(double earned, long itemsSold, long itemsRejected, long itemsOverCap,
		boolean noEconomy, String refused)
	{
		/** Whether the payment was refused. */
		public boolean wasRefused()
		{
			return refused != null;
		}
	}

	/** One sold stack, booked once the payment went through. */
	private record Sale(Material material, String categoryId, int amount, double value, double earned)
	{
	}

	/** Sells the items; what is not sold goes back to the player. */
	public Result sell(final Player player, final List<ItemStack> items)
	{
		return sell(player, items, null);
	}

	/**
	 * Sells the items; what is not sold goes back into {@code back} first, the rest to the player.
	 * {@code back} may be {@code null}.
	 */
	public Result sell(final Player player, final List<ItemStack> items, final Inventory back)
	{
		// The player's data is fetched up front; it is only changed after the payment succeeds.
		SellData data = plugin.store().get(player.getUniqueId());

		// Without an economy everything goes back.
		if (!plugin.economy().available())
		{
			// Nothing is capped or opened here, so the input list goes back exactly as given.
			long rejected = returnEverything(player, items, back);
			return new Result(0, 0, rejected, 0, true, null);
		}

		List<ItemStack> over = new ArrayList<>();

		// The cap runs before containers are opened, so a filled container counts as one stack,
		// not by its contents.
		List<ItemStack> batch = kappen(items, over);

		List<ItemStack> huellen = new ArrayList<>();
		// auspacken works on clones of the containers, so the original stacks in items stay
		// untouched and can still be returned whole on a failed payment.
		List<ItemStack> flat = auspacken(batch, huellen);

		// Orders get the stacks before the category sale.
		Umleitung umleitung = ordersEnabled ? anBestellungen(player, data, flat) : null;

		// The orders pay through their own bridge; their money is not part of the credit made
		// below.
		List<ItemStack> zuVerkaufen = umleitung == null ? flat : umleitung.rest();
		boolean umgeleitet = umleitung != null && umleitung.items() > 0;
		long bestellItems = umgeleitet ? umleitung.items() : 0;
		double bestellBetrag = umgeleitet ? umleitung.paid() : 0;

		List<ItemStack> ruecklauf = new ArrayList<>();
		List<Sale> sales = new ArrayList<>();

		double earned = 0;
		long sold = 0, rejected = 0;

		// Multipliers as they stood before the sale, for the upgrade message.
		Map<String, Double> multis = new HashMap<>();
		// Insertion order keeps the upgrade messages in the order the categories first appear in
		// the sale.
		Map<String, SellCategory> kategorien = new LinkedHashMap<>();

		// Value gained in this sale per category, so each stack is paid at the rate reached so far.
		Map<String, Double> fortschritt = new HashMap<>();

		for (ItemStack item : zuVerkaufen)
		{
			if (item == null || item.getType().isAir())
			{
				continue;
			}

			// Opened containers are priced again on their shells and items, and anything priced at
			// 0 or without a category goes back unsold.
			double price = unitPrice(item);

			SellCategory category = plugin.prices().categoryOf(item.getType());

			if (price <= 0 || category == null)
			{
				ruecklauf.add(item);
				rejected += item.getAmount();
				continue;
			}

			String categoryId = category.id();

			// putIfAbsent keeps the multiplier from before the sale; later stacks of the same
			// category do not overwrite it.
			multis.putIfAbsent(categoryId, multiplier(data, categoryId));
			kategorien.putIfAbsent(categoryId, category);

			int amount = item.getAmount();
			double roh = price * amount;
			// The category progress and the booked value use the price without the table factor,
			// while payment uses the price with it.
			double rohwert = plugin.prices().withoutFactor(roh);

			// Example: one threshold at 100, base 1.0, step 0.1, value 90, two stacks of raw value
			// 20 each (factor 1): the first is paid at 1.0 for 20, progress reaches 110, so the
			// second is paid at 1.1 for 22.
			double earn = roh * (multiplierFor(data.value(categoryId) + fortschritt.getOrDefault(categoryId, 0D))
				+ permissionBonus(player));

			earned += earn;
			sold += amount;

			fortschritt.merge(categoryId, rohwert, Double::sum);
			// Each Sale keeps the unrounded earnings of its stack, so the booked earnings may add
			// up to slightly more than the floored payment.
			sales.add(new Sale(item.getType(), categoryId, amount, rohwert, earn));
		}

		if (roundDown)
		{
			// Example: 41.7 becomes 41; a total below 1 becomes 0 and counts as nothing sold.
			earned = Math.floor(earned);
		}

		// Also guards against NaN and infinite totals from odd prices or multipliers.
		if (earned <= 0 || !Double.isFinite(earned))
		{
			if (umgeleitet)
			{
				// The orders already took part of the input, so only the leftovers, shells and
				// over-cap stacks go back, not the original list.
				long zurueck = rueckgabeNachBestellungen(player, zuVerkaufen, huellen, over, back);
				// The order money was already paid, so it is still reported as earned.
				return new Result(bestellBetrag, bestellItems, zurueck, zaehle(over), false, null);
			}

			long zurueck = returnEverything(player, items, back);
			return new Result(0, 0, zurueck, 0, false, null);
		}

		// Pay first; the sale is only booked once the money went through.
		EconomyHook.Booking booking = plugin.economy().credit(player, earned);

		// Nothing has been booked yet, so a failed payment leaves SellData unchanged.
		if (!booking.done())
		{
			boolean noEconomy = booking.outcome() == EconomyHook.Outcome.NO_ECONOMY;

			// A null reason means no economy; any other failure gets a reason text so wasRefused()
			// reports it.
			String grund = noEconomy ? null : (booking.reason() == null ? "no reason given" : booking.reason());

			if (umgeleitet)
			{
				long zurueck = rueckgabeNachBestellungen(player, zuVerkaufen, huellen, over, back);
				return new Result(bestellBetrag, bestellItems, zurueck, zaehle(over), noEconomy, grund);
			}

			long zurueck = returnEverything(player, items, back);
			return new Result(0, 0, zurueck, 0, noEconomy, grund);
		}

		for (Sale sale : sales)
		{
			// Booking after the payment means the category value only grows for money actually
			// paid.
			data.addValue(sale.categoryId(), sale.value());
			data.record(sale.material(), sale.amount(), sale.earned());
		}

		// Returned in this order: unsold stacks, emptied or unopened container shells, then the
		// over-cap stacks.
		returnItems(player, ruecklauf, back);
		returnItems(player, huellen, back);
		returnItems(player, over, back);

		// Runs after booking, so multiplier(data, ...) already sees the new values and can be
		// compared with the values from before.
		announceUpgrades(player, data, multis, kategorien);

		return new Result(earned + bestellBetrag, sold + bestellItems, rejected, zaehle(over), false, null);
	}

	/** The stacks left after the orders, with the items and money the orders took. */
	private record Umleitung(List<ItemStack> rest, long items, double paid)
	{
	}

	/** Offers each priced stack to the orders and returns what is left. */
	private Umleitung anBestellungen(final Player player, final SellData data, final List<ItemStack> items)
	{
		List<ItemStack> rest = new ArrayList<>(items.size());
		long verkauft = 0;
		double paid = 0;

		// Fetched once for the whole batch instead of once per stack.
		double bonus = permissionBonus(player);

		for (ItemStack item : items)
		{
			// Containers still filled at this point are never offered; they stay in the rest.
			if (item == null || item.getType().isAir() || istGefuellterBehaelter(item))
			{
				rest.add(item);
				continue;
			}

			double price = unitPrice(item);

			SellCategory category = plugin.prices().categoryOf(item.getType());

			if (price <= 0 || category == null)
			{
				rest.add(item);
				continue;
			}

			// The rate the category sale would pay per item; orders must beat it when only-when-better is on.
			double minimum = price * (multiplierFor(data.value(category.id())) + bonus);

			// [0] is the amount the orders took, [1] the money they paid.
			double[] angebot = orders.offer(player, item, ordersOnlyBetter ? minimum : 0);

			// The taken amount is rounded and clamped to 0 through the stack size. An offer of
			// 40.4 on a stack of 64 takes 40 and leaves 24.
			int gehandelt = (int) Math.max(0, Math.min(item.getAmount(), Math.round(angebot[0])));

			if (gehandelt > 0)
			{
				verkauft += gehandelt;
				// Negative payments are ignored.
				paid += Math.max(0, angebot[1]);
			}

			int frei = item.getAmount() - gehandelt;

			if (frei > 0)
			{
				// A clone with the remaining amount goes on, so the offered stack itself is not
				// changed.
				ItemStack rueck = item.clone();
				rueck.setAmount(frei);
				rest.add(rueck);
			}
		}

		if (verkauft > 0)
		{
			plugin.send(player, "sold-to-orders", Map.of(
				"items", String.valueOf(verkauft),
				"price", EconomyHook.format(paid)));
		}

		return new Umleitung(rest, verkauft, paid);
	}

	/** Returns everything left after the orders took their share and counts the unsold items. */
	private long rueckgabeNachBestellungen(final Player player, final List<ItemStack> vorrat,
		final List<ItemStack> huellen, final List<ItemStack> over, final Inventory back)
	{
		// Only the leftover stacks are counted; shells and over-cap stacks are given back but not
		// included in this count.
		long items = zaehle(vorrat);

		returnItems(player, vorrat, back);
		returnItems(player, huellen, back);
		returnItems(player, over, back);

		return items;
	}

	// Stack cap

	/** Keeps at most {@link #maxStacks} stacks; the rest goes to {@code over}. */
	private List<ItemStack> kappen(final List<ItemStack> items, final List<ItemStack> over)
	{
		// At or below the cap the list is returned as is, nulls and air included; the sale loop
		// skips those later.
		if (items.size() <= maxStacks)
		{
			return items;
		}

		List<ItemStack> ergebnis = new ArrayList<>(maxStacks);

		int gefunden = 0;

		for (ItemStack it : items)
		{
			if (it == null || it.getType().isAir())
			{
				continue;
			}

			// Null and air do not use up a place. Example: a cap of 108 and 120 real stacks keeps
			// the first 108 and moves 12 to over.
			if (gefunden++ < maxStacks)
			{
				ergebnis.add(it);
			}
			else
			{
				over.add(it);
			}
		}

		return ergebnis;
	}

	// Containers

	/**
	 * Opens filled containers, one item at a time.
	 * 
	 * @param items the stacks of the batch
	 * @param hulle collects the containers that go back to the player
	 * @return the stacks to sell after opening
	 */
	private List<ItemStack> auspacken(final List<ItemStack> items, final List<ItemStack> hulle)
	{
		// In REFUSE mode filled containers stay closed, unitPrice prices them at 0 and they go
		// back unsold.
		if (containerMode == ContainerMode.REFUSE)
		{
			return items;
		}

		List<ItemStack> ergebnis = new ArrayList<>(items.size());

		for (ItemStack it : items)
		{
			if (!istGefuellterBehaelter(it))
			{
				ergebnis.add(it);
				continue;
			}

			// Each item of the stack is opened separately on its own one-item clone, so each shell
			// is handled on its own.
			for (int i = 0; i < it.getAmount(); i++)
			{
				ItemStack einzeln = it.clone();
				einzeln.setAmount(1);

				oeffne(einzeln, ergebnis, hulle);
			}
		}

		return ergebnis;
	}

	/** Whether filled containers are refused outright instead of being sold or opened. */
	public boolean refusesFilledContainers()
	{
		return containerMode == ContainerMode.REFUSE;
	}

	/** Whether the stack is a container with contents. */
	public static boolean istGefuellterBehaelter(final ItemStack stack)
	{
		// Empty containers do not count, since inhalt gives null for them.
		return stack != null && !stack.getType().isAir() && stack.hasItemMeta() && inhalt(stack.getItemMeta()) != null;
	}

	/**
	 * Takes the sellable contents out of one container.
	 * 
	 * @param kiste the container, changed in place
	 * @param verkauf receives the items to sell, and the container itself in ALL mode once it is empty
	 * @param hulle receives the container otherwise, to go back to the player
	 */
	private void oeffne(final ItemStack kiste, final List<ItemStack> verkauf, final List<ItemStack> hulle)
	{
		List<ItemStack> rausgenommen = new ArrayList<>();
		boolean leer;

		ItemMeta meta = kiste.getItemMeta();

		// Callers only pass filled containers, so the block state is present here.
		if (meta instanceof BlockStateMeta bsm && bsm.getBlockState() instanceof Container container)
		{
			Inventory inventory = container.getInventory();

			for (int i = 0; i < inventory.getSize(); i++)
			{
				ItemStack it = inventory.getItem(i);

				// Unpriced items and nested filled containers stay inside; only directly sellable
				// items are taken out.
				if (it == null || it.getType().isAir()
					|| unitPrice(it) <= 0 || istGefuellterBehaelter(it))
				{
					continue;
				}

				rausgenommen.add(it.clone());
				// The slot is emptied on the clone's inventory, which is only stored on the item
				// by the write-back below.
				inventory.setItem(i, null);
			}

			// Taken before the write-back; leftovers mean the shell is not empty.
			leer = inventory.isEmpty();

			// The changed block state has to be written back into the meta.
			bsm.setBlockState(container);
			kiste.setItemMeta(bsm);
		}
		else if (meta instanceof BundleMeta bundle)
		{
			List<ItemStack> bleibt = new ArrayList<>();

			for (ItemStack it : bundle.getItems())
			{
				// The negated comparison also treats a NaN price as unsellable.
				if (it == null || it.getType().isAir()
					|| !(unitPrice(it) > 0) || istGefuellterBehaelter(it))
				{
					if (it != null)
					{
						bleibt.add(it);
					}

					continue;
				}

				rausgenommen.add(it.clone());
			}

			// The bundle counts as empty only when every item was taken out.
			leer = bleibt.isEmpty();

			bundle.setItems(bleibt);
			kiste.setItemMeta(bundle);
		}
		else
		{
			verkauf.add(kiste);
			return;
		}

		// Nothing could be taken out, so the container goes to the sale whole and unitPrice values
		// whatever it still holds, nested contents included.
		if (rausgenommen.isEmpty() && containerMode != ContainerMode.ALL)
		{
			verkauf.add(kiste);
			return;
		}

		verkauf.addAll(rausgenommen);

		// In ALL mode an emptied shell is sold for its own price; a shell that still holds
		// something goes back to the player.
		if (containerMode == ContainerMode.ALL && leer)
		{
			verkauf.add(kiste);
		}
		else
		{
			hulle.add(kiste);
		}
	}

	// Returning items

	/** Gibt ALLES zurueck und meldet es — fuer die WEGE, auf denen KEINE Auszahlung stattfindet. */
	private long returnEverything(final Player player, final List<ItemStack> items, final Inventory back)
	{
		// Counted before returning.
		long rejected = zaehle(items);

		returnItems(player, items, back);

		return rejected;
	}

	/** Wie viele Items in der Liste stecken. */
	private static long zaehle(final List<ItemStack> items)
	{
		long anzahl = 0;

		for (ItemStack it : items)
		{
			if (it != null && !it.getType().isAir())
			{
				// Null and air entries add nothing to the count.
				anzahl += it.getAmount();
			}
		}

		return anzahl;
	}

	/** Meldet jede Kategorie, deren Multiplikator durch den Verkauf gestiegen ist. */
	private void announceUpgrades(final Player player, final SellData data,
		final Map<String, Double> vorher, final Map<String, SellCategory> kategorien)
	{
		// Announcements depend on both settings.
		if (!multipliersEnabled || !announceUpgrade)
		{
			return;
		}

		for (Map.Entry<String, SellCategory> e : kategorien.entrySet())
		{
			double multi = multiplier(data, e.getKey());

			// A category with no earlier value defaults to the current one and is skipped. Only a
			// real rise, such as 1.1 to 1.2, sends the message and plays the sound.
			if (multi <= vorher.getOrDefault(e.getKey(), multi))
			{
				continue;
			}

			plugin.send(player, "multiplier-up", Map.of(
				"category", e.getValue().colour() + e.getValue().displayName(),
				"multiplier", formatMultiplier(multi)));

			plugin.sound("multiplier-up").play(player);
		}
	}

	/** Puts the items into {@code back}; what does not fit goes to the player. */
	private void returnItems(final Player player, final List<ItemStack> items, final Inventory back)
	{
		// Without a target inventory everything goes straight to the player.
		if (back == null)
		{
			returnItems(player, items);
			return;
		}

		List<ItemStack> ueberbleibsel = new ArrayList<>();

		for (ItemStack it : items)
		{
			if (it == null || it.getType().isAir())
			{
				continue;
			}

			// A clone is given to the inventory, so the listed stack is not the one stored there;
			// addItem returns what did not fit, and that goes to the player.
			ueberbleibsel.addAll(back.addItem(it.clone()).values());
		}

		returnItems(player, ueberbleibsel);
	}

	/**
	 * Gives the items to the player. What does not fit is dropped at the player's location, and an
	 * online player is told how much.
	 */
	public void returnItems(final Player player, final List<ItemStack> items)
	{
		if (items.isEmpty())
		{
			return;
		}

		int dropped = 0;

		// Read once, so the choice between giving and dropping holds for the whole list.
		boolean online = player.isOnline();

		for (ItemStack it : items)
		{
			if (it == null || it.getType().isAir())
			{
				continue;
			}

			if (!online)
			{
				// An offline player gets everything dropped at the last location.
				player.getWorld().dropItemNaturally(player.getLocation(), it);
				// Dropped items are counted, but an offline player gets no message.
				dropped += it.getAmount();
				continue;
			}

			// Whatever does not fit in the inventory is dropped at the player's feet and counted.
			for (ItemStack drop : player.getInventory().addItem(it).values())
			{
				player.getWorld().dropItemNaturally(player.getLocation(), drop);
				dropped += drop.getAmount();
			}
		}

		if (dropped > 0 && online)
		{
			plugin.send(player, "items-dropped", Map.of("items", String.valueOf(dropped)));
		}
	}

	// The placeholders

	/** The placeholders of one category. */
	public Map<String, String> categoryPlaceholders(final SellData data, final SellCategory category)
	{
		// Computed once and used for both the bar and the percent text.
		double percent = percent(data, category.id());

		Map<String, String> map = new HashMap<>();

		map.put("category", category.displayName());
		map.put("color", category.colour());
		// "color" and "category_color" carry the same value, so either key works in messages.
		map.put("category_color", category.colour());
		map.put("noun", category.noun());
		map.put("multiplier", formatMultiplier(multiplier(data, category.id())));
		map.put("next_multiplier", formatMultiplier(nextMultiplier(data, category.id())));
		map.put("progress_bar", progressBar(percent));
		map.put("percent", formatPercent(percent));
		map.put("value", EconomyHook.format(data.value(category.id())));
		map.put("target", EconomyHook.format(target(data, category.id())));
		// The number of items listed in the category, not the number sold.
		map.put("items", String.valueOf(category.items().size()));

		return map;
	}

	/** The placeholders for a category id without a known category. */
	public Map<String, String> categoryPlaceholders(final SellData data, final String categoryId)
	{
		// Progress and multipliers still come from the player's data under this id, so only the
		// display values fall back.
		double percent = percent(data, categoryId);

		Map<String, String> map = new HashMap<>();

		map.put("category", categoryId);
		// Grey is used as the colour, since there is no category colour to take.
		map.put("color", "&7");
		map.put("category_color", "&7");
		map.put("noun", categoryId);
		map.put("multiplier", formatMultiplier(multiplier(data, categoryId)));
		map.put("next_multiplier", formatMultiplier(nextMultiplier(data, categoryId)));
		map.put("progress_bar", progressBar(percent));
		map.put("percent", formatPercent(percent));
		map.put("value", EconomyHook.format(data.value(categoryId)));
		map.put("target", EconomyHook.format(target(data, categoryId)));
		// No category is known, so no items are listed.
		map.put("items", "0");

		return map;
	}

	/** Removes the colour codes. */
	public static String plain(final String text)
	{
		// Delegates to Text.strip.
		return Text.strip(text);
	}
}
