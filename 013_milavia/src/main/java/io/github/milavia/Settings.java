/*
 * Holds one mutable volume setting, starting at 1, with no range check on updates.
 */
package io.github.milavia;

public class Settings {
    private float volume = 1f;

    public Settings(){

    }

    public float getVolume(){
        return volume;
    }

    public void setVolume(float volume){
        this.volume = volume;
    }
}
