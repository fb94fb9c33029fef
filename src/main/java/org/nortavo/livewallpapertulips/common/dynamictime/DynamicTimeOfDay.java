/*
 * Turns a chosen time-of-day mode into one concrete phase. setTimeOfDay stores the mode and
 * recomputes at once. updateTimeOfDay copies a fixed mode as it is; for Auto it reads the device
 * clock, turns hour and minute into a fraction of the day and buckets that fraction.
 * getDynamicTimeOfDay returns null until the first update runs.
 */
package org.nortavo.livewallpapertulips.common.dynamictime;

import android.text.format.Time;

public class DynamicTimeOfDay
{
	private TimeOfDay timeOfDay = TimeOfDay.Auto;
	private TimeOfDay dynamicTimeOfDay;
	private Time t = new Time();
	
	public DynamicTimeOfDay()
	{
		
	}
	
	public void setTimeOfDay(TimeOfDay value)
	{
		timeOfDay = value;
		updateTimeOfDay();
	}
	
	public TimeOfDay getDynamicTimeOfDay()
	{
		return dynamicTimeOfDay;
	}
	
	private float getTimeCoefficient()
	{
		switch (timeOfDay) 
		{
		case Auto:
			t.setToNow();
			break;

		case Dawn:
			t.set(0,0,8,11,11,2000);
			break;

		case Day:
			t.set(0,0,12,11,11,2000);
			break;

		case Dusk:
			t.set(0,0,18,11,11,2000);
			break;

		case Night:
			t.set(0,0,0,11,11,2000);
			break;
		}

		// Fraction of the day in [0, 1); for example 18:30 gives 18.5 / 24 ≈ 0.771.
		return (t.hour + t.minute / 60f) / 24f;
	}
	
	public boolean updateTimeOfDay()
	{
		
		if (timeOfDay != TimeOfDay.Auto)
		{
			dynamicTimeOfDay = timeOfDay;
			return false;
		}
		
		TimeOfDay previousTimeOfDay = dynamicTimeOfDay;

        float timeCoefficient = getTimeCoefficient();

        // The bounds fall at 6:00, 9:00, 17:00 and 19:00, so 0.771 (18:30) lands in Dusk.
        if (timeCoefficient < 0.25f)
            dynamicTimeOfDay = TimeOfDay.Night;

        if (timeCoefficient >= 0.25f && timeCoefficient < 0.375f)
            dynamicTimeOfDay = TimeOfDay.Dawn;

        if (timeCoefficient >= 0.375f && timeCoefficient < 0.7083333f)
            dynamicTimeOfDay = TimeOfDay.Day;

        if (timeCoefficient >= 0.7083333f && timeCoefficient < 0.7916667f)
            dynamicTimeOfDay = TimeOfDay.Dusk;

        if (timeCoefficient >= 0.7916667f)
            dynamicTimeOfDay = TimeOfDay.Night;

        return previousTimeOfDay != dynamicTimeOfDay;
	}
}
