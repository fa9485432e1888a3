/*
 * Describes one input field: a type code that can be combined with mode bits, a name, the current
 * value and, for choice inputs, a list of title/value pairs. The helper methods map the value
 * either to display text or to a position in the choice list, comparing choice values with equals.
 */
package com.lanretec.framework.ui;

public class InputItemWrapper
{

	public final static int INPUT_TYPE_NONE = 0;
	public final static int INPUT_TYPE_TEXT = 1;
	public final static int INPUT_TYPE_NUMBER = 2;
	public final static int INPUT_TYPE_PHONE = 4;
	public final static int INPUT_TYPE_CHOICE = 8;

	/**
	 * Mode bits lie above the type values so they can be OR-ed into type; getDisplayableValue
	 * tests INPUT_MODE_SECRET that way.
	 */
	public final static int INPUT_MODE_SECRET = 4096;
	public final static int INPUT_MODE_BOOLEAN = 8192;

	public static class Choice
	{
		public String title;
		public Object value;
		public Choice(String title, Object value)
		{
			this.title = title;
			this.value = value;
		}
		public String toString()
		{
			return title;
		}
	}
	
	public int type;
	public String name;

	public Object userData;
	public Object value;
	public Choice[] choices;
	
	public InputItemWrapper(int type, String name, Object defaultValue)
	{
		this.type = type;
		this.name = name;
		this.value = defaultValue;
	}
	public InputItemWrapper(int type, String name, Choice[] choices, Object selected)
	{
		this.type = type;
		this.name = name;
		this.value = selected;
		this.choices = choices;
	}
	
	/**
	 * A secret field always shows "****" whatever its value. Otherwise a null value shows as
	 * empty, and a matching choice's title is preferred over value.toString().
	 */
	public String getDisplayableValue()
	{
		String s;
		if ((type & INPUT_MODE_SECRET) != 0)
			s = "****";
		else if (value == null)
			s = "";
		else
		{
			if (choices != null)
			{
				for (int i=0; i<choices.length; i++)
					if (choices[i].value.equals(value))
						return choices[i].title;
			}
			s = value.toString();
		}
		return s;
	}
	
	/**
	 * Returns null, not an empty array, when no choices are set.
	 */
	public String[] getChoiceTitles()
	{
		String[] titles = null;
		if (choices != null)
		{
			titles = new String[choices.length];
			for (int i=0; i<choices.length; i++)
				titles[i] = choices[i].title;
		}
		return titles;
	}
	
	/**
	 * Returns -1 when there are no choices or none equals the current value.
	 */
	public int getChoiceIndex()
	{
		if (choices != null)
		{
			for (int i=0; i<choices.length; i++)
				if (choices[i].value.equals(value))
					return i;
		}
		return -1;
	}
	
}
