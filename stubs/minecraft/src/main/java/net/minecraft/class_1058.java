// Stand-in for Minecraft's Sprite (intermediary class_1058), a texture atlas region; only a field
// type here.
package net.minecraft;

public class class_1058 {
}
