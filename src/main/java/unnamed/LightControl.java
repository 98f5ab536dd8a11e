/*
 * Sets the level of device light 0 through Nokia DeviceControl, discarding any exception.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

public final class LightControl 
{
	public static void setLights(int value)
	{ 
		try 
		{
			DeviceControl.setLights(0,value);
		}
		catch(Exception ex)
		{}
	}	
}
