/*
 * Tracks a time in seconds that update moves by the frame delta. COUNT_UP adds from zero,
 * COUNT_DOWN subtracts past zero into negatives, and COUNT_TO_ZERO subtracts, then stops and
 * clamps at zero. stop and start gate update through the count flag, and getTime formats the value
 * as minutes and seconds.
 */
package com.zaldetec.caveexplorer.managers;

public class Timer {
	
    public enum TimerType {
        COUNT_UP, COUNT_DOWN, COUNT_TO_ZERO
    }
	
	// Timer state
	private TimerType type;
	private float currentTime;
	private boolean count;

	// Constructor
	public Timer(float startTime, TimerType type) {
		init(startTime, type);
	}
	
	// Init
	private void init(float startTime, TimerType type) {
        
		// Set up the type
		this.type = type;
        
        // Set count or not
        count = true;
        
        if(this.type == TimerType.COUNT_DOWN) {
            currentTime = startTime;
        }
        else if (this.type == TimerType.COUNT_UP) {
            // COUNT_UP ignores startTime and starts at zero.
            currentTime = 0;
        }
        else if (this.type == TimerType.COUNT_TO_ZERO) {
            currentTime = startTime;
        }
        
	}

	// Update
	public void update(float dt) {
		
        if(!count) return;
		
		if(type == TimerType.COUNT_DOWN) {
			currentTime -= dt;
		}
		
		else if(type == TimerType.COUNT_UP) {
			currentTime += dt;
		}
        
        else if(type == TimerType.COUNT_TO_ZERO) {
            currentTime -= dt;
            if(currentTime <= 0) {
                stop();
                currentTime = 0;
            }
        }
	}

	// Get
	public float getCurrentTime() {
		return currentTime;
	}
    
    // Set
    public void setCurrentTime(float newTime) {
        currentTime = newTime;
    }
	
	// Format
	public String getTime() {
		
		// Format to MM:SS
		float time = currentTime;
		float minutes = time / 60f;
		float seconds = time % 60f;
		String timeS;
		// Java's % keeps the sign, so negative times skip this branch. 125 gives 2:05, 75 gives
		// 1:15, and -5 gives -0:05.
		if(seconds >= 10) timeS = (int)minutes + ":" + (int)seconds;
		else if (time < 0) timeS = "-" + (int)Math.abs(minutes) + (Math.abs(seconds) < 10 ? ":0" : ":") + (int)Math.abs(seconds);
		else timeS = (int)minutes + ":0" + (int)seconds;
		
		return timeS;
	}

	// Stop
	public void stop() {
		count = false;
	}
    
    // Start
    public void start() {
        // Resumes only while the time is above zero, so a COUNT_UP timer still at 0, or any timer
        // at or below 0, stays stopped.
        if(currentTime > 0) count = true;
    }
    
    // Boolean
    public boolean isCounting() {
        return count;
    }

}
