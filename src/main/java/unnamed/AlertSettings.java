/*
 * Keeps seven alert settings as integer strings in the parameter map returned by getStore, keyed
 * by lowercased names. getSettings parses each one and setSettings writes each one back.
 */
package unnamed;

public final class AlertSettings extends RecordSet 
{
	private final static String[] settingNames =  new String[]{"Vibrate","Countdown","Volume","Repeat","Backlight","Background","End Sound"};
	public  static int settingCount=settingNames.length;
	
	/**
	 * Parallel to settingNames: index n holds the default for name n.
	 */
	public  final static int defaultSettingValues[] =  new int[]{1,1,50,1,1,1,0};
	
	public AlertSettings(RecordStoreCache RSCache,ItemCodec codec,int max)
	{
		super(RSCache,codec,max);
	}
	
	public final static String getSettingName(int n)
	{
		return settingNames[n].toLowerCase();
	}
	
	public final int[] getSettings()
	{
		int n;
		int[] values=new int[settingNames.length];
		
		ParameterMap setting=super.getStore(); 

		for(n=0;n<values.length;n++)
		{
			try
			{
				String value=setting.getParam(getSettingName(n));
				values[n]=Integer.parseInt(value);
			}
			catch(Exception ex)
			{
				// A missing or unparsable value falls back to that setting's default, so one bad
				// entry does not fail the whole read.
				values[n]=defaultSettingValues[n];
			}
		}
		return values;
	}
	
	public final void setSettings(int[] values)
	{
		ParameterMap setup=super.getStore(); 
		
		String settingKey;
		String settingValue;
		for(int n=0;n<settingNames.length;n++)
		{
			settingKey  =getSettingName(n);
			settingValue=""+values[n];
			setup.setParam(settingKey,settingValue);
		}
	}
	
	public final void close()
	{
		super.close();
	}
}
