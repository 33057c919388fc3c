package com.rsa.cryptoj.o;

/**
 * One registered security service: its type, name, aliases and the factory that creates it.
 */
public final class ServiceEntry {

    private final String type;
    private final String name;
    private final ServiceFactory factory;
    private final String[] aliases;

    public ServiceEntry(String type, String name, ServiceFactory factory) {
        // An empty array rather than null, so getAliases can always clone it.
        this(type, name, factory, new String[0]);
    }

    public ServiceEntry(String type, String name, ServiceFactory factory, String[] aliases) {
        this.type = type;
        this.name = name;
        this.factory = factory;
        // The array is stored by reference; only getAliases makes a copy.
        this.aliases = aliases;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** The factory; null when the service has none (an unknown default random name). */
    public ServiceFactory getFactory() {
        return factory;
    }

    public String[] getAliases() {
        // A copy, so callers cannot change the aliases this entry matches on.
        return aliases.clone();
    }
}
