package com.elberia.bc.jsse.provider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/** Wraps the socket factory of Bouncy Castle's JSSE provider; every call goes to the wrapped one. */
public class LegacySslSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory base;

    public LegacySslSocketFactory(SSLSocketFactory base) {
        this.base = base;
    }

    @Override public String[] getDefaultCipherSuites() { return base.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return base.getSupportedCipherSuites(); }
    @Override public Socket createSocket() throws IOException { return base.createSocket(); }
    @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return base.createSocket(s, host, port, autoClose); }
    @Override public Socket createSocket(String host, int port) throws IOException { return base.createSocket(host, port); }
    @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException { return base.createSocket(host, port, localHost, localPort); }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException { return base.createSocket(host, port); }
    @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException { return base.createSocket(address, port, localAddress, localPort); }
}
