/*
 * Decorates another SSLSocketFactory. Every createSocket overload delegates the call and passes
 * the result through patch, which adds TLSv1.2 to the socket's enabled protocols. Cipher suite
 * queries go straight to the delegate.
 */
package com.raltatia.ui.helper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory so that every socket it makes has TLS v1.2 enabled, which older
 * platforms leave off by default.
 */
public class TLS12SocketFactory extends SSLSocketFactory {

    private static final String TLS_V12 = "TLSv1.2";

    /**
     * The delegate creates every socket; this class only adjusts what it returns.
     */
    private final SSLSocketFactory mDelegate;

    public TLS12SocketFactory(SSLSocketFactory delegate) {
        mDelegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s, and the returned socket is patched like
        // the others.
        return patch(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return patch(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return patch(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return patch(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return patch(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket patch(Socket s) {
        if (s instanceof SSLSocket) {
            SSLSocket socket = (SSLSocket) s;
            // The enabled list is copied so that the protocols already on stay on. TLSv1.2 is
            // appended only when absent, so a socket that already has it is left as it is.
            List<String> protocols = new ArrayList<>(Arrays.asList(socket.getEnabledProtocols()));
            if (!protocols.contains(TLS_V12)) {
                protocols.add(TLS_V12);
                // Per SSLSocket, a protocol the socket does not support makes setEnabledProtocols
                // throw IllegalArgumentException, which would reach the caller of createSocket.
                socket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
        }
        return s;
    }
}
