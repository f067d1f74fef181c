package javaapplication20;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class JavaApplication20Test
{
    final static String STANDING = "0.3,9.7,0.5,0,0,0,0,0,0,0,0,0,0,0,0";
    final static String LYING = "0.4,0.6,9.7,0,0,0,0,0,0,0,0,0,0,0,0";

    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    int count = 0;      // lines the program has printed so far

    // Waits for the program's next line, up to 30 seconds, and returns it.
    private String awaitLine() throws InterruptedException {
        count++;
        long deadline = System.currentTimeMillis() + 30000;
        while(out.toString().split("\n").length < count && System.currentTimeMillis() < deadline)
            Thread.sleep(5);
        String[] lines = out.toString().split("\n");
        assertEquals(count, lines.length);
        return lines[count-1];
    }

    private void send(String line) throws Exception {
        byte[] data = (line + "\n").getBytes();
        try(DatagramSocket socket = new DatagramSocket()){
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 7777));
        }
    }

    // Sends a steady stream of one packet, waiting for each activity, and returns the last one.
    private String stream(String packet, int packets) throws Exception {
        String line = null;
        for(int i=0; i<packets; i++){
            send(packet);
            line = awaitLine();
        }
        return line;
    }

    @Test
    public void startsThenClassifiesTheStreamAndDropsBadPackets() throws Exception {
        System.setOut(new PrintStream(out, true));
        Thread program = new Thread(() -> {
            try{
                JavaApplication20.main(new String[0]);
            }catch(Exception e){
                e.printStackTrace();
            }
        });
        program.setDaemon(true);
        program.start();
        count = 1;
        awaitLine();    // the start's two lines
        assertEquals("Loading database...\nWaiting for signal...\n", out.toString());

        assertEquals("Standing", stream(STANDING, 60));
        // A short, a non-numeric and an empty packet print nothing and leave the filters alone.
        for(String bad : new String[]{"1,2,3", "0,-900,900,0,0,0,0,0,0,0,0,0,0,0,x", ""}){
            send(bad);
            assertEquals("Standing", stream(STANDING, 1));
        }
        // Every packet reads the template again, and no file is left open by it.
        int files = new File("/proc/self/fd").list().length;
        assertEquals("Lying", stream(LYING, 60));
        assertEquals(files, new File("/proc/self/fd").list().length);
    }
}
