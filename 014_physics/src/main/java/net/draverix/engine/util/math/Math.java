package net.draverix.engine.util.math;

public class Math {

	/**
	 * Maps value from the range inMin..inMax linearly onto outMin..outMax.
	 */
	public static double remap(double value, double inMin, double inMax, double outMin, double outMax)
	{
		return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
	}

	public static double clamp(double value, double min, double max)
	{
		return value < min ? min : (value > max ? max : value);
	}

}
