package com.rsa.cryptoj.o;

/**
 * One registered security service: its type, name, aliases and the factory that creates it.
 */
public final class kh {

    private final String type;
    private final String name;
    private final kk factory;
    private final String[] aliases;

    public kh(String type, String name, kk factory) {
        this(type, name, factory, new String[0]);
    }

    public kh(String type, String name, kk factory, String[] aliases) {
        this.type = type;
        this.name = name;
        this.factory = factory;
        this.aliases = aliases;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** The factory; null when the service has none (an unknown default random name). */
    public kk getFactory() {
        return factory;
    }

    public String[] getAliases() {
        return aliases.clone();
    }
}
