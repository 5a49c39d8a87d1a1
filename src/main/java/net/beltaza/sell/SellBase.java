/*
 * Fixes the plugin's enable and disable order for its subclass. Enabling loads settings.yml,
 * creates and hooks the economy, and then runs the subclass's start; a failure there is logged and
 * the plugin disables itself. Disabling only calls stop.
 */
package net.beltaza.sell;

import net.beltaza.sell.lib.SKModule;
import net.beltaza.sell.lib.config.ConfigFile;
import net.beltaza.sell.lib.economy.EconomyHook;
import net.beltaza.sell.lib.platform.Startup;

/**
 * Base of the plugin's main class: loads the settings, hooks the economy and
 * disables the plugin if startup fails.
 */
public abstract class SellBase extends SKModule {

    private ConfigFile config;
    private EconomyHook economy;

    /** Anything that needs the plugin fully loaded goes here. */
    protected abstract void start() throws Exception;

    /** Called when the plugin is disabled. */
    protected void stop() {}

    @Override
    public final void onEnable() {
        // Settings and economy are set up before start, so a subclass can rely on config() and
        // economy() there.
        config = new ConfigFile(this, "settings.yml").load(true);
        economy = new EconomyHook(this);
        economy.hook();
        try {
            start();
            Startup.melde(this);
        } catch (Exception e) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
            e.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    protected EconomyHook economy() {
        return economy;
    }
}
