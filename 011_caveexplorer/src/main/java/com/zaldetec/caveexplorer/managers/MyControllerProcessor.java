/*
 * Turns gamepad events into the shared MyController state that other code polls. Buttons 0–9
 * become key flags, the directional pad value is stored as it is, and axis 4 becomes two trigger
 * flags. Every handler returns true, so each event counts as handled.
 */
package com.zaldetec.caveexplorer.managers;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.PovDirection;

public class MyControllerProcessor extends ControllerAdapter {
	
	public boolean buttonDown(Controller controller, int buttonIndex) {
        
        // Button indices outside 0–9 are not recorded but are still reported as handled; each
        // index is passed through unchanged.
        if(buttonIndex == 0) MyController.setKey(0, true);
		if(buttonIndex == 1) MyController.setKey(1, true);
		if(buttonIndex == 2) MyController.setKey(2, true);
		if(buttonIndex == 3) MyController.setKey(3, true);
		if(buttonIndex == 4) MyController.setKey(4, true);
		if(buttonIndex == 5) MyController.setKey(5, true);
		if(buttonIndex == 6) MyController.setKey(6, true);
		if(buttonIndex == 7) MyController.setKey(7, true);
		if(buttonIndex == 8) MyController.setKey(8, true);
		if(buttonIndex == 9) MyController.setKey(9, true);
        
		return true;
	}
	
	/**
	 * Mirrors buttonDown, so releasing a button clears the flag that pressing it set.
	 */
	public boolean buttonUp(Controller controller, int buttonIndex) {
        
        if(buttonIndex == 0) MyController.setKey(0, false);
		if(buttonIndex == 1) MyController.setKey(1, false);
		if(buttonIndex == 2) MyController.setKey(2, false);
		if(buttonIndex == 3) MyController.setKey(3, false);
		if(buttonIndex == 4) MyController.setKey(4, false);
		if(buttonIndex == 5) MyController.setKey(5, false);
		if(buttonIndex == 6) MyController.setKey(6, false);
		if(buttonIndex == 7) MyController.setKey(7, false);
		if(buttonIndex == 8) MyController.setKey(8, false);
		if(buttonIndex == 9) MyController.setKey(9, false);
        
		return true;
	}
	
	public boolean povMoved (Controller controller, int povIndex, PovDirection value)  {
		
		MyController.setDPAD(value);
		
		return true;
	}
	
	public boolean axisMoved (Controller controller, int axisIndex, float value) {
		
		// Axis 4 carries both triggers: positive for one, negative for the other
		if (axisIndex == 4) {
			// A dead zone of 0.02 treats small readings as rest. For example, 0.01 clears both
			// triggers, 0.5 sets trigger 0 and -0.5 sets trigger 1.
			if (Math.abs(value) <= 0.02f)  {
				MyController.setTrigger(0, false);
				MyController.setTrigger(1, false);
			}
			else if (value > 0.02f) {
				// Setting one trigger leaves the other flag untouched, so both are cleared only
				// once the axis returns inside the dead zone.
				MyController.setTrigger(0, true);
			}
			else if (value < -0.02f) {
				MyController.setTrigger(1, true);
			}
		}
		
		return true;
	}
	
}
