/*
 * Stand-in for the server's SLP service, not the real thing: it answers the server search of the
 * login dialog's Browse... (markvision/SlpDialog) on this machine only, in the reply layout that
 * SlpDialog reads, naming the stand-in server of this machine.
 *
 * Start: java -cp target/classes purple.SlpResponder [port]   (port: Core SLP.Port, 427)
 */
package purple;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class SlpResponder implements Runnable {
   private final DatagramSocket _socket;

   public SlpResponder(DatagramSocket socket) {
      _socket = socket;
   }

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 427;
      new SlpResponder(new DatagramSocket(port, InetAddress.getByName("127.0.0.1"))).run();
   }

   /** Answers each service request until the socket is closed. */
   public void run() {
      byte[] buffer = new byte[1500];
      while (!_socket.isClosed()) {
         try {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            _socket.receive(request);
            byte[] reply = reply(request.getData(), "service:MVServer+" + System.getProperty("purple.objectModel", "1.0")
                  + ".Dranotia://localhost", perfmon());
            if (reply != null) {
               _socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            }
         } catch (IOException e) {
            // closed, or one bad packet: go on while the socket is open
         }
      }
   }

   /** The load figures of this server: memory in kilobytes, threads, open sessions. */
   static Map<String, String> perfmon() {
      Runtime runtime = Runtime.getRuntime();
      Map<String, String> values = new HashMap<String, String>();
      values.put("FreeMemory", String.valueOf(runtime.freeMemory() / 1024));
      values.put("TotalMemory", String.valueOf(runtime.totalMemory() / 1024));
      values.put("ThreadCount", String.valueOf(Thread.activeCount()));
      values.put("ConnectedUserCount", String.valueOf(Server.get().sessionCount()));
      return values;
   }

   /**
    * The service reply to a service request, or null for another packet: the server's URL, then
    * those of the given attributes that the request asks for, as "[name=value]".
    */
   public static byte[] reply(byte[] request, String url, Map<String, String> attributes) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
      in.readUnsignedByte(); // version
      if (in.readUnsignedByte() != 1) {
         return null;
      }
      in.readUnsignedShort(); // length
      in.readUnsignedByte(); // flags
      in.readUnsignedByte();
      in.skipBytes(2); // language
      in.skipBytes(6); // three fields of the request body
      in.skipBytes(in.readUnsignedShort()); // service type
      byte[] wanted = new byte[in.readUnsignedShort()];
      in.readFully(wanted);
      String query = new String(wanted, "US-ASCII");

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(1); // version
      out.writeByte(2); // service reply
      out.writeShort(0); // length, set below
      out.writeByte(0); // flags
      out.writeByte(0); // dialect
      out.writeBytes("en");
      out.writeShort(0); // character encoding
      out.writeShort(0); // transaction id
      out.writeShort(0); // error code
      out.writeShort(1); // one URL
      out.writeShort(0xffff); // lifetime
      out.writeShort(url.length());
      out.writeBytes(url);
      StringBuilder found = new StringBuilder();
      for (Map.Entry<String, String> attribute : attributes.entrySet()) {
         if (query.contains("[" + attribute.getKey() + "]")) {
            found.append('[').append(attribute.getKey()).append('=').append(attribute.getValue()).append(']');
         }
      }
      out.writeShort(found.length());
      out.writeBytes(found.toString());
      byte[] reply = bytes.toByteArray();
      reply[2] = (byte)(reply.length >> 8);
      reply[3] = (byte)reply.length;
      return reply;
   }
}
