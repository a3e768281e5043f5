/*
 * Stand-in for the 印宝 printer device, which is not here. Start it on its own with
 * `java stubs/InbaoDevice.java`: it listens on port 65011 of this machine, reads a Wi-Fi name and
 * password, each ended by CR (0x0D), prints them, answers "success" and closes the connection,
 * one connection after another until it is stopped.
 */

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class InbaoDevice {
    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        try (ServerSocket server = new ServerSocket(65011)) {
            out.println("印宝 stand-in listening on port 65011");
            while (true) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    out.println("name: " + readField(in));
                    out.println("password: " + readField(in));
                    socket.getOutputStream().write("success".getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    /**
     * The bytes up to the next CR, as UTF-8 text.
     */
    private static String readField(InputStream in) throws IOException {
        ByteArrayOutputStream field = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != 0x0D) {
            field.write(b);
        }
        return field.toString(StandardCharsets.UTF_8);
    }
}
