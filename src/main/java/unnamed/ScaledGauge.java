package unnamed;

import javax.microedition.lcdui.Gauge;

/**
 * A Gauge whose positions map onto a value range between a minimum
 * and a maximum, with a step size that need not be a whole number.
 * The step is kept multiplied by scale.
 */
public final class ScaledGauge extends Gauge {

	private int minValue, maxValue;

	private static int scale = 100;
	private int step;
	private int stepCount;
	
	public ScaledGauge(String labelText, int gaugeSteps, int value, int min, int max){
		
		super(labelText, true, gaugeSteps - 1, 0);
		
		stepCount = gaugeSteps;
		minValue = min;
		maxValue = max;

		step = ((max - min) * scale)/(gaugeSteps - 1);

		setMappedValue(value);
	}
	
	private int toGaugeValue(int value){
		int result;
		result = ((value - minValue) * scale + (step >> 1))/(step);
		
		return result;
	}
	
	public final int getValue(){
		int result;

		result = (step * super.getValue() + (scale >> 1))/scale + minValue;

		return result;

	}

	public final void setValue(int value){
		super.setValue(value);
	}

	public final void setMappedValue(int value){
		super.setValue(toGaugeValue(value));
	}
	
	public final ScaledGauge copy(){
		return new ScaledGauge(getLabel(), stepCount, getValue(), minValue, maxValue);
	}
}
