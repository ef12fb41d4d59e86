package ru.alrivio.launcher.network;

/**
 * A game server of the list. The counters and ping stay null until the first successful query.
 */
public class Server {
    public String name;
    public String ip;
    public Integer port;

    public Integer numplayers;
    public Integer maxplayers;
    public Integer ping;
    public boolean online;

    public Server(String name, String ip, Integer port) {
        this.name = name;
        this.ip = ip;
        this.port = port;
    }
}
