/*
 * Finds game rooms on a local network over UDP. A host runs a Responder on PORT that answers each
 * exact QUERY datagram with a line from its supplier, normally built by encode. A client calls
 * search, which sends QUERY to one named host or to every broadcast target, collects replies until
 * its wait expires and turns each into a Room with decode. Both sides depend on the pipe-separated
 * format and VERSION matching, so a change to either must reach both ends.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.utils.Array;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.function.Supplier;

public final class LanDiscovery
{
   public static final int PORT = 27962;
   public static final String QUERY = "GWM?";
   static final byte[] QUERY_BYTES = QUERY.getBytes(StandardCharsets.UTF_8);

   private LanDiscovery() { }

   public static class Responder implements AutoCloseable
   {
      private final DatagramSocket socket;
      private final Thread thread;

      public Responder (Supplier<String> response) throws IOException
      {
         // The socket is created unbound so address reuse can be enabled before binding, letting
         // several responders on one machine share PORT where the platform allows it.
         socket = new DatagramSocket(null);
         try
         {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(PORT));
         }
         catch (IOException e)
         {
            socket.close();
            throw e;
         }
         thread = new Thread(() ->
         {
            byte[] buffer = new byte[64];
            while (!socket.isClosed())
            {
               try
               {
                  DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                  socket.receive(packet);
                  if (!QUERY.equals(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)))
                     continue;
                  // The supplier runs on the background thread once per valid query, so whatever
                  // it reads must be safe to read from that thread.
                  byte[] reply = response.get().getBytes(StandardCharsets.UTF_8);
                  socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
               }
               catch (IOException e)
               {
                  // Closing the socket makes the blocked receive throw, which ends the thread; any
                  // other I/O error is ignored and listening continues.
                  if (socket.isClosed()) return;
               }
            }
         }, "LanDiscovery");
         thread.setDaemon(true);
         thread.start();
      }

      @Override
      public void close ()
      {
         socket.close();
      }
   }

   private static final int VERSION = 36;

   /**
    * Example: encode("A|B", "m", 2, 3, 8, 7777, 1, 0, true) gives GWM|36|A/B|m|2|3|8|7777|1|0|1,
    * eleven fields; pipes in the name become slashes so the field positions decode relies on stay
    * fixed.
    */
   static String encode (String name, String map, int mode, int players, int maxPlayers, int tcpPort,
      int state, int clients, boolean locked)
   {
      return "GWM" + "|" + VERSION + "|" + name.replace('|', '/') + "|" + map + "|" + mode + "|" + players + "|"
         + maxPlayers + "|" + tcpPort + "|" + state + "|" + clients + "|" + (locked ? 1 : 0);
   }

   public static class Room
   {
      public String name;
      public String map;
      public int mode, players, maxPlayers, tcpPort, state, clients = -1;
      /**
       * host comes from the sender address in search (loopback for this machine), not from the
       * payload; decode leaves country, udpPort and owner at their defaults.
       */
      public String country = "", host;
      public long pingMs;
      public int udpPort;
      public boolean locked;
      public String owner;
   }

   public static Array<Room> search (String host, int waitMs)
   {
      return search(host, PORT, waitMs);
   }

   private static final int TIMEOUT_MS = 150;

   /**
    * Never throws: any I/O or runtime failure ends the search and returns whatever rooms were
    * already collected.
    */
   public static Array<Room> search (String host, int port, int waitMs)
   {
      Array<Room> rooms = new Array<>();
      try (DatagramSocket socket = new DatagramSocket())
      {
         socket.setBroadcast(true);
         // The short receive timeout wakes the loop so the deadline is checked even when nothing
         // arrives.
         socket.setSoTimeout(TIMEOUT_MS);
         byte[] query = QUERY.getBytes(StandardCharsets.UTF_8);
         // Taken before sending, so pingMs also includes the time spent sending to every target.
         long start = System.currentTimeMillis();
         for (InetAddress address : targets(host))
         {
            try
            {
               socket.send(new DatagramPacket(query, query.length, address, port));
            }
            catch (IOException ignored) { }
         }
         long deadline = start + waitMs;
         byte[] buffer = new byte[512];
         while (System.currentTimeMillis() < deadline)
         {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try { socket.receive(packet); }
            catch (SocketTimeoutException e) { continue; }
            Room room = decode(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            if (room == null) continue;
            // A room on this machine answers from loopback and from each of its own addresses,
            // so those replies all stand under loopback and merge as one room.
            InetAddress from = packet.getAddress();
            room.host = (NetworkInterface.getByInetAddress(from) != null ? InetAddress.getLoopbackAddress() : from).getHostAddress();
            room.pingMs = System.currentTimeMillis() - start;
            boolean known = false;
            // One room may answer once per broadcast address that reaches it, so replies are
            // merged by host and TCP port and the first, fastest one is kept.
            for (Room r : rooms)
               if (r.host.equals(room.host) && r.tcpPort == room.tcpPort) { known = true; }
            if (!known) rooms.add(room);
         }
      }
      catch (IOException | RuntimeException ignored) { }
      return rooms;
   }

   private static Room decode (String line)
   {
      String[] parts = line.split("\\|");
      // Fewer than eight fields or a wrong tag or VERSION gives null; fields 8 to 10 are optional
      // and default to state 1, clients -1 and unlocked.
      if (parts.length < 8 || !parts[0].equals("GWM")) return null;
      try
      {
         if (Integer.parseInt(parts[1]) != VERSION) return null;
         Room room = new Room();
         room.name = parts[2];
         room.map = parts[3];
         room.mode = Integer.parseInt(parts[4]);
         room.players = Integer.parseInt(parts[5]);
         room.maxPlayers = Integer.parseInt(parts[6]);
         room.tcpPort = Integer.parseInt(parts[7]);
         room.state = parts.length > 8 ? Integer.parseInt(parts[8]) : 1;
         room.clients = parts.length > 9 ? Integer.parseInt(parts[9]) : -1;
         room.locked = parts.length > 10 && parts[10].equals("1");
         return room;
      }
      catch (NumberFormatException e)
      {
         return null;
      }
   }

   /**
    * With a host only that address is queried; otherwise the limited broadcast address, loopback
    * for a room on this machine, and the directed broadcast of every active non-loopback
    * interface, which only IPv4 addresses have.
    */
   private static Array<InetAddress> targets (String host) throws IOException
   {
      Array<InetAddress> out = new Array<>();
      if (host != null)
      {
         out.add(InetAddress.getByName(host));
         return out;
      }
      out.add(InetAddress.getByName("255.255.255.255"));
      out.add(InetAddress.getLoopbackAddress());
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      if (interfaces == null) return out;
      for (NetworkInterface ni : Collections.list(interfaces))
      {
         if (!ni.isUp() || ni.isLoopback()) continue;
         for (InterfaceAddress address : ni.getInterfaceAddresses())
            if (address.getBroadcast() != null) out.add(address.getBroadcast());
      }
      return out;
   }
}
