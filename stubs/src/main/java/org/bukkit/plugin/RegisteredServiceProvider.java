// Stand-in: Bukkit's RegisteredServiceProvider (written for this project from the plugin's calls; not the real API).
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    public RegisteredServiceProvider(T provider, ServicePriority priority, Plugin plugin) {
        this.provider = provider;
        this.priority = priority;
        this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }

    public T getProvider() { return provider; }

    /** Higher priority first. */
    @Override
    public int compareTo(RegisteredServiceProvider<?> other) { return other.priority.compareTo(priority); }
}
