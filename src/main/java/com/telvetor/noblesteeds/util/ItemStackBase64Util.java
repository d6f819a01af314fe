/*
 * Converts an item array to and from a Base64 string using Bukkit's object streams. The format is
 * a count followed by each item in order, with null slots written as null. Neither direction
 * throws: an empty string or empty array covers both empty input and failure.
 */
package com.telvetor.noblesteeds.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class ItemStackBase64Util {
    private ItemStackBase64Util() {
    }

    public static String serialize(ItemStack[] items) {
        if (items == null || items.length == 0) {
            return "";
        }

        try {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            BukkitObjectOutputStream objectOutput = new BukkitObjectOutputStream(byteOutput);
            // The length prefix lets deserialize size its array before reading any items.
            objectOutput.writeInt(items.length);

            for (ItemStack item : items) {
                objectOutput.writeObject(item);
            }

            objectOutput.close();
            // Closing flushes the object stream, so every byte is in the buffer before it is
            // encoded.
            return Base64.getEncoder().encodeToString(byteOutput.toByteArray());
        } catch (IOException exception) {
            return "";
        }
    }

    public static ItemStack[] deserialize(String data) {
        // Input over 1,048,576 characters is rejected before decoding, and the count read below
        // must lie in 0–512; otherwise an empty array is returned.
        if (data == null || data.trim().isEmpty() || data.length() > 1_048_576) {
            return new ItemStack[0];
        }

        try {
            ByteArrayInputStream byteInput = new ByteArrayInputStream(Base64.getDecoder().decode(data));
            BukkitObjectInputStream objectInput = new BukkitObjectInputStream(byteInput);

            int size = objectInput.readInt();
            if (size < 0 || size > 512) {
                objectInput.close();
                return new ItemStack[0];
            }

            ItemStack[] items = new ItemStack[size];
            for (int i = 0; i < size; i++) {
                Object object = objectInput.readObject();
                // Any entry that is not an ItemStack, including a null written for an empty slot,
                // becomes null, so slot positions are kept.
                items[i] = object instanceof ItemStack item ? item : null;
            }

            objectInput.close();
            return items;
        } catch (IOException | ClassNotFoundException | IllegalArgumentException exception) {
            return new ItemStack[0];
        }
    }
}
