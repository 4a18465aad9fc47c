/*
 * Guards KryoNet deserialization against packets whose declared string or array lengths exceed the
 * bytes actually received. Serialization makes every incoming packet read through GuardedInput,
 * and protect wraps each registered array serializer in LengthGuard. Both peek at the length
 * prefix on a duplicate of the buffer and throw KryoException before the normal reader runs, so
 * array checks only happen when both are installed.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.KryoSerialization;

import java.nio.ByteBuffer;

public final class NetGuard
{
   static final int MAX_LENGTH = 1_048_576;

   private NetGuard () { }

   public static class Serialization extends KryoSerialization
   {
      private final GuardedInput guarded = new GuardedInput();

      /**
       * Synchronized because one GuardedInput is shared by every call; the connection is put in
       * the Kryo context so serializers can look it up.
       */
      @Override
      public synchronized Object read (Connection connection, ByteBuffer buffer)
      {
         guarded.setBuffer(buffer);
         getKryo().getContext().put("connection", connection);
         return getKryo().readClassAndObject(guarded);
      }
   }

   static final class GuardedInput extends ByteBufferInput
   {
      int remaining ()
      {
         return niobuffer == null ? 0 : niobuffer.remaining();
      }

      @Override
      public String readString ()
      {
         if (niobuffer != null && niobuffer.remaining() > 0)
         {
            // The duplicate lets the prefix be read without moving the real position, so
            // super.readString still sees the whole string.
            ByteBuffer peek = niobuffer.duplicate();
            int b = peek.get();
            // Only the length-prefixed UTF-8 form has the high bit set on its first byte. The
            // prefix holds character count plus one, hence length - 1, and each character needs at
            // least one byte, so a count above the remaining bytes cannot be valid.
            if ((b & 0x80) != 0)
            {
               int length = utf8Length(peek, b);
               if (length - 1 > peek.remaining() || length - 1 > MAX_LENGTH)
                  throw new KryoException("texto de " + (length - 1) + " caracteres num pacote com "
                     + peek.remaining() + " bytes");
            }
         }
         return super.readString();
      }

      private static int utf8Length (ByteBuffer peek, int b)
      {
         // Six bits from the first byte with 0x40 flagging another byte, then seven bits per byte
         // with 0x80 as the flag, stopping early if the buffer runs out.
         int length = b & 0x3F;
         if ((b & 0x40) != 0 && peek.hasRemaining())
         {
            b = peek.get();
            length |= (b & 0x7F) << 6;
            if ((b & 0x80) != 0 && peek.hasRemaining())
            {
               b = peek.get();
               length |= (b & 0x7F) << 13;
               if ((b & 0x80) != 0 && peek.hasRemaining())
               {
                  b = peek.get();
                  length |= (b & 0x7F) << 20;
                  if ((b & 0x80) != 0 && peek.hasRemaining())
                  {
                     b = peek.get();
                     length |= (b & 0x7F) << 27;
                  }
               }
            }
         }
         return length;
      }

      int peekVarInt ()
      {
         // Returns -1 on a missing buffer or a value cut off mid-way; LengthGuard turns that into
         // -2, which passes its check.
         if (niobuffer == null) return -1;
         ByteBuffer peek = niobuffer.duplicate();
         int value = 0;
         for (int shift = 0; shift < 35; shift += 7)
         {
            if (!peek.hasRemaining()) return -1;
            byte b = peek.get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
         }
         return value;
      }
   }

   /** Rejects array lengths larger than the remaining packet bytes before deserializing. */
   static final class LengthGuard extends Serializer<Object>
   {
      final Serializer<Object> inner;

      LengthGuard (Serializer<Object> inner)
      {
         this.inner = inner;
         setAcceptsNull(inner.getAcceptsNull());
      }

      @Override
      public void write (Kryo kryo, Output output, Object object)
      {
         inner.write(kryo, output, object);
      }

      @Override
      public Object read (Kryo kryo, Input input, Class<Object> type)
      {
         if (input instanceof GuardedInput guarded)
         {
            int length = guarded.peekVarInt();
            // Array lengths are also written plus one, zero meaning null. Example: with 10 bytes
            // remaining, a prefix of 1000 claims 999 elements and is rejected.
            if (length - 1 > guarded.remaining() || length - 1 > MAX_LENGTH)
               throw new KryoException("lista de " + (length - 1) + " itens num pacote com "
                  + guarded.remaining() + " bytes");
         }
         return inner.read(kryo, input, type);
      }

      @Override
      public Object copy (Kryo kryo, Object original)
      {
         return inner.copy(kryo, original);
      }
   }

   @SuppressWarnings({"unchecked", "rawtypes"})
   public static void protect (Kryo kryo)
   {
      // Only registrations present at call time are wrapped, so call this after all classes are
      // registered; already wrapped ones are skipped, so repeated calls do not stack guards.
      for (int i = 0; i < kryo.getNextRegistrationId(); i++)
      {
         Registration registration = kryo.getRegistration(i);
         if (registration != null && registration.getType().isArray() && !(registration.getSerializer() instanceof LengthGuard))
            registration.setSerializer(new LengthGuard(registration.getSerializer()));
      }
   }
}
